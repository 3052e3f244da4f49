import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game controller built around one state number, c_4, used for input, update and paint. State
 * changes are requested with c() or d() and applied at the start of the next update.
 */
public class DCCrashers extends e {

  // tile slot states in a_21
  private static final byte TILE_WANTED = 1;
  private static final byte TILE_LOADED = 2;

  public static boolean b_6 = false;
  public static Image a_10;
  public static Image b_7;
  public static boolean c = false;
  public static boolean d_3 = false;
  public static int a_11;
  public static int b_8;
  public static boolean e_3 = true;
  private static Image hudImage;
  private static int introStage = 3;
  private static String introText;
  private static Image[] images;

  // =========== CHEATS =========== //

  public static boolean f_3 = false;
  private static int cheatPos;
  /**
   * Compared with raw key codes on menu 2, one entry per press. A mismatch restarts from the first
   * entry.
   */
  private static byte[] cheatCode = { 50, 54, 56, 50, 55, 50, 56, 52, 50 };

  private static int pendingState;
  public static int c_4;
  private static int prevState;
  private static int savedState;
  private static int returnState;
  private static int loadIndex;
  private static int loadedCount;
  private static int loadTotal;
  private static boolean loadReady;
  private static int loadTarget;
  private static int loadCounter;
  private static boolean pendingTransition;
  private static m[] menus;
  private static boolean levelMenusBuilt;
  private static int[] menuReturnState;
  private static int queuedMenu;
  private static int currentMenu = -1;
  private static b[] sprites;
  public static int d_6;
  private static n menuPanel;
  private static int stateTimer;
  /**
   * Shared slots: [1] stage counter 0 to 100, [3] settings-changed flag, [4] and [5] next state
   * and menu for switchTo, [6] and [7] panel target state and menu, [8] selection of menu 0.
   */
  public static int[] a_16 = new int[9];
  private static boolean fromSkip;
  private boolean needsRedraw;
  private static int frameTime;
  public static int e_4;
  public static int f_4;
  private static final int[][] FONT_SPECS = { { 0, 0, 8 }, { 0, 0, 8 }, { 0, 0, 8 } };
  public static Font[] a_18;
  public static c[] a_19;
  public static short[][] a_20;
  /**
   * Per tile slot: 0 empty, TILE_WANTED requested, TILE_LOADED decoded into a_20. Indices 1 to 99
   * are in use.
   */
  public static byte[] a_21;
  public static int[] b_9;
  public static int g_3;
  public static int h_2;
  public static long b_10;
  public static boolean g_4;
  public static boolean h_3;
  public static boolean i;
  public static boolean j;
  public static boolean k_2;
  public static boolean l_2;
  public static boolean m_2;
  public static byte[] b_11;
  public static int[] c_5;
  public static int i_2;
  public static int j_2;
  public static byte a_22;
  private static int animFrame;
  public static int k_3;
  public static int l_3;
  public static boolean n;
  private boolean introDone;
  private boolean drawNotice;
  private static String[] wrappedLines;
  private static Font noticeFont;
  private static boolean settingsShown = false;
  private boolean flagX = true;
  private boolean flagY = false;
  private static m unlockMenu;
  private static byte unlockState;
  private static int unlockTimer;
  private static int unlockSel;
  private static m unlockMenu2;
  public static int m_3 = -1;
  public static int n_2;
  public static int o = 0;
  public static boolean o_2;
  public static int p_2;
  public static m a_24;
  public static boolean[] a_25;
  private static b[] introSprites;
  private static b introSprite;
  public static String c_7 = "---";
  private static int progressCounter;
  public static String[] a_27;
  private static int camPos;
  private static int camSpeed;
  private static int camTarget;
  private static int camWidth;
  private static int camHeight;
  private static m mapMenu;
  private static int waveTime;
  private static int waveOffset;

  // =========== UNLOCKS =========== //

  public static final int c_2() {
    return (k_3 + 1) * 81 / 6 - 3;
  }

  /**
   * Unlocks are offered only while at most six have been taken.
   */
  public static final boolean a_6() {
    return k_3 <= 5;
  }

  public j a_4() {
    return new m();
  }

  public void a(int keyCode, int type)
  {
    int key = f.a_10(keyCode);

    switch (c_4)
    {
      case 0:
        System.out.println("GS_MENU#############");

        if (currentMenu == 2 && type == 0)
        {
          // Completing the sequence sets f_3, which turns off saving and enables the extra keys in
          // the map and play states, then opens menu 9.
          if (keyCode == cheatCode[cheatPos])
          {
            cheatPos++;
            if (cheatPos == cheatCode.length)
            {
              cheatPos = 0;
              f_3 = true;
              d(9);
            }
          }
          else
          {
            cheatPos = 0;
          }
        }
        if (a_16[0] == 0)
        {
          a_16[0] = 1;
        }
        if (currentMenu != -1)
        {
          menus[currentMenu].c(keyCode, type);
        }
        break;
      case 2:
        if (type == 0 && (key == 53 || key == 42))
        {
          d_6 |= 0x10;
        }
        break;
      case 3:
        if (type == 3 && keyCode == 14)
        {
          d_6 |= 0x10;
        }
        if (type == 0 && key == 53)
        {
          d_6 |= 0x10;
        }
        break;
      case 6:
      case 7:
      case 8:
      case 9:
        System.out.println("GS_CHAPTER_3_OUTRO_ALL_STARS#############");

        if (type == 3 && keyCode == 7)
        {
          d_6 |= 1;
          break;
        }
        if (type == 3 && keyCode == 2)
        {
          d_6 |= 0x10;
          break;
        }
        if (type == 3 && keyCode == 1)
        {
          d_6 |= 0x10;
          break;
        }
        if (c_4 == 6)
        {
          menus[16].c(keyCode, type);
        }
        else if (c_4 == 7)
        {
          menus[17].c(keyCode, type);
        }
        else if (c_4 == 9)
        {
          menus[19].c(keyCode, type);
        }
        else
        {
          menus[18].c(keyCode, type);
        }
        if (type == 0 && key == 53)
        {
          d_6 |= 0x10;
        }
        break;
      case 13:
        System.out.println("GS_MAP#############");

        mapMenu.c(keyCode, type);
        if (type == 0)
        {
          switch (key)
          {
            case 42:
              // cheat: complete the current level with all stars
              if (f_3 && b_11[g_3] < 2)
              {
                b_11[g_3] = 4;
                i_2 += 3;
                j_2 += 3;
                if (g_3 + 1 != 28)
                {
                  b_11[g_3 + 1] = 1;
                }
                e(13);
              }
              break;
            case 55:
              if (f_3)
              {
                if (l.b_7 == null)
                {
                  l.b_7 = new short[34];
                  l.c();
                }
                chooseEndState();
              }
              break;
            default:
              break;
          }
        }
        break;
      case 16:
        System.out.println("GS_GMG#############");
        if (g.a)
        {
          System.out.println("aKeyCode :" + keyCode);
        }
        break;
      case 18:
        menuPanel.a(keyCode, type);
        break;
      case 20:
      {
        System.out.println("GS_UNLOCKS#############");

        if (unlockState == 1)
        {
          unlockMenu.c(keyCode, type);
        }
        else if (unlockState == 3)
        {
        }
        if (type == 0)
        {
          switch (key)
          {
            case 53:
              p_2 = 0;
              n_2 = 0;
              f.d();
              h(unlockMenu.c());
              showProgressHint(3);
              e(13);
              break;
            default:
              break;
          }
        }
        if (type == 3 && keyCode != 0)
        {
          if (keyCode == 201)
          {
            p_2 = 0;
            n_2 = 0;
            f.d();
            h(unlockMenu.c());
            e(13);
          }
          else if (keyCode == 5 && unlockState == 1)
          {
            p_2 = 0;
            n_2 = 0;
            switchUnlock(5);
          }
        }
        int sel = unlockMenu.c();
        if (unlockSel != sel)
        {
          a_7(f.b_5(unlockTextId(sel)));
          p_2 = 1;
          unlockSel = sel;
        }
        break;
      }
      case 21:
        if (type == 3 && keyCode == 2)
        {
          d_6 |= 0x10;
          break;
        }
        if (type == 3 && keyCode == 7)
        {
          d_6 |= 8;
          break;
        }
        if (type == 0)
        {
          switch (key)
          {
            case 53:
              d_6 |= 0x10;
              d_6 |= 0x10;
              break;
            default:
              break;
          }
        }
        menus[21].c(keyCode, type);
        break;
      case 22:
        System.out.println("GS_CHAPTER_CAMERA_MOVE#############");

        if (type == 3 && keyCode == 14)
        {
          d_6 |= 0x10;
        }
        if (type == 0 && key == 53)
        {
          d_6 |= 0x10;
        }
        if (type == 3 && keyCode == 9)
        {
          d(4);
        }
        break;
      case 1001:
        System.out.println("GS_PLAY_CATAPULT###############");

        if (a.b_2 == 2)
        {
          a.a_6.c(keyCode, type);
        }
        else if (l.a_15 != null && a.b_2 == 5)
        {
          l.a_15.c(keyCode, type);
        }

        if (type == 0)
        {
          switch (key)
          {
            case 42:
              if (f_3 && !g_4)
              {
                g();
                h.f_2 = l.F = a.q;
                a.b_2 = 3;
              }
              break;
            case 50:
              d_6 |= 4;
              break;
            case 52:
              d_6 |= 1;
              break;
            case 53:
              d_6 |= 0x10;
              a.b_4 = true;
              break;
            case 54:
              d_6 |= 2;
              break;
            case 56:
              d_6 |= 8;
              break;
            default:
              break;
          }
        }
        // Press (type 0) sets a bit in d_6 and release (type 1) clears it, so d_6 holds the keys
        // currently down.
        if (type == 1)
        {
          switch (key)
          {
            case 50:
              d_6 &= ~4;
              break;
            case 52:
              d_6 &= ~1;
              break;
            case 53:
              d_6 &= ~0x10;
              a.b_4 = false;
              break;
            case 54:
              d_6 &= ~2;
              break;
            case 56:
              d_6 &= ~8;
              break;
            default:
              break;
          }
        }
        if (a.b_2 == 2)
        {
          if (type == 3 && keyCode == 202)
          {
            f.d();
            f.c(9, 0);
            a.a();
            d_6 &= ~0x10;
            break;
          }
          if (type == 3 && (keyCode == 203 || keyCode == 13))
          {
            f.d();
            f.c(9, 0);
            e(13);
          }
          break;
        }
        if (a.b_2 == 5)
        {
          if (keyCode == 1)
          {
            a.b_4 = true;
          }
          if (keyCode == 5)
          {
            l.Z = 0;
            l.Y = 0;
            l.a_15.a();
            a.b_2 = 5;
          }
          break;
        }
        if (type == 3 && keyCode == 9)
        {
          d(4);
        }
        break;
      case 1002:
        System.out.println("GS_PLAY_LEVEL###############");

        if (l.a_15 != null && h.b == 3)
        {
          l.a_15.c(keyCode, type);
        }

        if (h.b == 6)
        {
          if (type == 3 && keyCode == 202)
          {
            f.d();
            f.c(9, 0);
            e(1001);
            d_6 &= ~0x10;
          }
          else if (type == 3 && (keyCode == 203 || keyCode == 13))
          {
            f.d();
            f.c(9, 0);
            e(13);
          }
        }
        else if (type == 3)
        {
          if (keyCode == 9)
          {
            d(4);
          }
          if ((h.b == 3 || h.b == 7) && keyCode == 1)
          {
            h.b = 3;
            h.a_4 = true;
          }
        }
        if (type == 0)
        {
          switch (key)
          {
            case 42:
              if (f_3 && !g_4)
              {
                g();
                // all diamonds
                int itemCount = l.a_5();
                for (int i = 0; i < itemCount; i++)
                {
                  l.a_4(7, 1);
                }

                if (k_2)
                {
                  // go to boss
                  h.a_3 = 0;
                  h.b = 5;
                  int bossX = l.d_3.g;
                  int bossY = l.d_3.h;
                  // The boss is centred on screen: half the screen size is taken from its
                  // position.
                  l.a_8(bossX - (b_8 >> 1), bossY - (a_11 >> 1), 3500);
                  break;
                }
                h.b = 2;
              }
              break;
            case 50:
              d_6 |= 4;
              break;
            case 52:
              d_6 |= 1;
              break;
            case 53:
              d_6 |= 0x10;
              if (h.b == 7)
              {
                h.b = 3;
              }
              else if (h.b == 6)
              {
                f.d();
                f.c(9, 0);
                e(1001);
                d_6 &= ~0x10;
              }
              h.a_4 = true;
              break;
            case 54:
              d_6 |= 2;
              break;
            case 56:
              d_6 |= 8;
              break;
            default:
              break;
          }
        }
        if (type == 1)
        {
          switch (key)
          {
            case 50:
              d_6 &= ~4;
              break;
            case 52:
              d_6 &= ~1;
              break;
            case 53:
              d_6 &= ~0x10;
              h.a_4 = false;
              break;
            case 54:
              d_6 &= ~2;
              break;
            case 56:
              d_6 &= ~8;
              break;
            default:
              break;
          }
        }
        break;
      default:
        break;
    }
  }

  private static void chooseEndState()
  {
    if (i_2 >= 81)
    {
      e(9);
    }
    else
    {
      e(7);
    }
  }

  /**
   * Type 0 opens the pause menu unless in a start-up, menu or panel state, and the logo state
   * reopens menu 2 instead. Type 5 frees tiles and goes to the panel, returning to menu 2.
   */
  public void b(int touchActionType)
  {
    if (touchActionType == 2)
    {
      c(24);
    }
    if (touchActionType == 0)
    {
      a_16[0] = 0;
      m.a_3 = 0;
      if (c_4 != 1 && c_4 != 1000 && c_4 != 24)
      {
        if (c_4 != 0 && c_4 != 16 && c_4 != 14 && c_4 != 15 && c_4 != 1 && c_4 != 24 && c_4 != 18 && c_4 != 2)
        {
          d(4);
        }
        else if (c_4 == 2)
        {
          d(2);
        }
      }
    }
    if (touchActionType == 1)
    {
      introDone = false;
      drawNotice = false;
      if (c_4 == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0 && currentMenu != 3 || c_4 == 18)
      {
        a_16[0] = 1;
      }
      m.a_3 = 0;
      d_6 = 0;
    }
    if (touchActionType == 5)
    {
      releaseTiles();
      c(18);
      a_16[6] = 0;
      a_16[7] = 2;
    }
  }

  private static void enterDebug()
  {
  }

  public final void b_3() {
    b_10 = System.currentTimeMillis();
  }

  /**
   * Per-frame update, dispatched on c_4, with pending state and menu changes applied first. Any
   * exception is printed and the frame is dropped.
   */
  public void a(int anUpdateDelay)
  {
    if (c_4 != 1002 && c_4 != 13 && c_4 != 1004 && c_4 != 1001)
    {
      e.c();
    }
    try
    {
      applyState();
      processQueuedMenu();

      if (c_4 == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0 && currentMenu != 20 && currentMenu != 6 && currentMenu != 24 && currentMenu != 3
          && a_16[0] == 1 && d.a(196612, -1, false))
      {
        a_16[0] = 2;
      }

      switch (c_4)
      {
        case 0:
          if (currentMenu >= 2)
          {
            // Steps run only after more than 20 ms have built up, and one step never covers more
            // than 200 ms, so a stall cannot make the game jump far.
            frameTime += anUpdateDelay;
            if (frameTime > 20)
            {
              if (frameTime > 200)
              {
                frameTime = 200;
              }
              handleMenu();
              needsRedraw = true;
              frameTime = 0;
            }
            return;
          }
          handleMenu();
          needsRedraw = true;
          return;
        case 1:
          updateStartup(anUpdateDelay);
          return;
        case 2:
          stateTimer += anUpdateDelay;

          // Any key skips ahead. Before 3000 ms it ends the current logo, and after that it jumps
          // to 6000.
          if (d_6 != 0)
          {
            // a key skips ahead
            if (stateTimer < 3000)
            {
              stateTimer = 3000;
            }
            else
            {
              stateTimer = 6000;
            }
            d_6 = 0;
          }

          if (stateTimer >= 3000 && introStage < 3)
          {
            introStage++;
            stateTimer = 0;
          }
          // Images 0, 1, 2 and 4 are released here, while 3 and 5 stay in use.
          if (stateTimer >= 3000 && introStage == 3 || introStage == 4)
          {
            images[2] = null;
            images[4] = null;
            images[0] = null;
            images[1] = null;

            c(0);
            d(2);
          }
          return;
        case 3:
        {
          boolean msgExit = isMessageDone(anUpdateDelay);

          if (d_6 != 0)
          {
            msgExit = true;
          }
          if (msgExit)
          {
            e(13);
          }
          return;
        }
        case 6:
        case 7:
        case 8:
        case 9:
          frameTime += anUpdateDelay;

          if (frameTime > 20)
          {
            if (frameTime > 200)
            {
              frameTime = 200;
            }
            if (c_4 == 6)
            {
              menus[16].a(frameTime);
            }
            else if (c_4 == 9)
            {
              menus[19].a(frameTime);
            }
            else if (c_4 == 8)
            {
              menus[18].a(frameTime);
            }
            else
            {
              menus[17].a(frameTime);
            }
            updateCamera(frameTime);

            animFrame += frameTime;
            // Any held bit ends these screens. Bit 0x10 chooses the branch: reset and back to menu
            // 2 from state 6, or finish the level from states 7 and 9.
            if (d_6 != 0)
            {
              if (c_4 == 8)
              {
                chooseEndState();
              }
              else if (c_4 != 7 && c_4 != 9)
              {
                if (c_4 == 6)
                {
                  if ((d_6 & 0x10) != 0)
                  {
                    resetProgress();
                  }
                  d(2);
                }
                else
                {
                  e(22);
                }
              }
              else if ((d_6 & 0x10) != 0)
              {
                i(3);
              }
              else
              {
                c(6);
              }
            }
            needsRedraw = true;
            frameTime = 0;
          }
          return;
        case 13:
          break;
        case 16:
          if (g.a)
          {
            return;
          }
          return;
        case 17:
          restoreState();
          return;
        case 18:
        {
          int panelResult = menuPanel.a_4(anUpdateDelay);

          if (panelResult != 0)
          {
            // Result 4 marks the skip path, which suppresses saving progress and is passed on to
            // f.a in saveSettings.
            fromSkip = panelResult == 4;

            if (panelResult == 3 && a_16[6] == 13)
            {
              d(2);
              return;
            }
            if (a_16[6] == 17)
            {
              switchTo(1, 0);
              return;
            }
            if (a_16[6] == 0)
            {
              d(a_16[7]);
              return;
            }
            // A transition set from menu item 102 has to load tiles, so it goes through e() rather
            // than c().
            if (pendingTransition)
            {
              e(a_16[6]);
              pendingTransition = false;
              return;
            }
            c(a_16[6]);
          }
          return;
        }
        case 20:
          g(anUpdateDelay);
          return;
        case 21:
        {
          animFrame += anUpdateDelay;
          menus[21].a(anUpdateDelay);

          // Bit 0x10 replays the level with a fresh load. Any other key returns to the map without
          // reloading.
          if (d_6 != 0)
          {
            if ((d_6 & 0x10) != 0)
            {
              e(1001);
              return;
            }
            l.e_4 = true;
            c(13);
          }
          return;
        }
        case 22:
          // The camera pan skips the 512 ms input delay the map uses after entering.
          h_2 = 512;
          break;
        case 23:
          // Start-up for state 23 moves over frames through 25, 75 and 100, so the bar in the
          // paint method advances between the heavy steps.
          if (a_16[1] == 100)
          {
            switchTo(0, 5);
            return;
          }
          if (a_16[1] == 75)
          {
            buildMenus(true);
            a_16[1] = 100;
            return;
          }
          if (a_16[1] == 25)
          {
            registerItems();
            a_16[1] = 75;
            return;
          }
          a_16[1] = 25;
          return;
        case 24:
          initStep();
          return;
        case 1000:
          // Each update does at most one unit of work, either the intro sprite or one tile, so the
          // progress bar is repainted between decodes.
          if (loadReady)
          {
            if (loadedCount < loadTotal && loadIndex < 100)
            {
              // Slot 0 is never a tile. Its turn picks the random loading sprite, returns, and
              // moves on next frame once introSprite is set.
              if (loadIndex == 0)
              {
                if (introSprites == null)
                {
                  introSprites = new b[4];
                }

                if (loadTarget != 3)
                {
                  if (introSprite == null)
                  {
                    int rand = l.a_3(4);
                    switch (rand)
                    {
                      case 0:
                        introSprites[rand] = new b(b.a(b_9[94]), false);
                        break;
                      case 1:
                        introSprites[rand] = new b(b.a(b_9[95]), false);
                        break;
                      case 2:
                        introSprites[rand] = new b(b.a(b_9[96]), false);
                        break;
                      case 3:
                        introSprites[rand] = new b(b.a(b_9[97]), false);
                        break;
                      default:
                        break;
                    }
                    introSprite = introSprites[rand];
                    return;
                  }
                }
                else
                {
                  introSprite = null;
                }

                loadIndex++;
                return;
              }
              if (a_21[loadIndex] == TILE_WANTED)
              {
                // Tile data left in a_20 from an earlier load is reused. A slot is only decoded
                // from b_9 when its entry is null.
                if (a_20[loadIndex] == null)
                {
                  a_20[loadIndex] = b.a(b_9[loadIndex]);
                }
                loadedCount++;
                a_21[loadIndex] = TILE_LOADED;
              }
              // Skips ahead to the next wanted slot. Once all wanted slots are loaded, loadIndex
              // stays put and finishLoad starts on the following frame.
              if (loadedCount < loadTotal)
              {
                while (loadIndex < 100 && a_21[loadIndex] != TILE_WANTED)
                {
                  loadIndex++;
                }
              }
              return;
            }
            // finishLoad runs once per frame until loadCounter reaches 12. The bar counts this as
            // 12 extra units: with 15 tiles, total is 27 and a full bar needs loadedCount 15 plus
            // loadCounter 12.
            finishLoad(loadCounter);
          }
          return;
        case 1001:
          frameTime += anUpdateDelay;

          if (frameTime > 20)
          {
            if (frameTime > 200)
            {
              frameTime = 200;
            }
            a.b(frameTime);

            needsRedraw = true;
            frameTime = 0;
          }
          return;
        case 1002:
          frameTime += anUpdateDelay;

          if (frameTime > 20)
          {
            if (frameTime > 200)
            {
              frameTime = 200;
            }
            h.a_4(frameTime);

            // e_4 runs only when m_2 is set or the level type in column 3 is 2. f_4 always runs.
            if (m_2 || l.a_11[g_3][3] == 2)
            {
              e_4 += frameTime;
            }
            f_4 += frameTime;

            needsRedraw = true;
            frameTime = 0;
          }
          return;
        default:
          return;
      }

      // map and camera move
      frameTime += anUpdateDelay;

      if (frameTime > 20)
      {
        if (frameTime > 200)
        {
          frameTime = 200;
        }

        // For the first 512 ms after entering the map, input and camera are ignored.
        if (h_2 < 512)
        {
          h_2 += frameTime;
        }
        else
        {
          if (c_4 == 22)
          {
            updateCamera(frameTime);
          }
          if (c_4 == 22 && (camPos == camTarget || d_6 != 0))
          {
            c(13);
            camPos = camTarget;
          }

          if (c_4 == 13)
          {
            f(frameTime);
            if (m_3 > 0)
            {
              // When positive, m_3 counts up and switches itself off (-1) after 15000 ms.
              if (m_3 > 15000)
              {
                m_3 = -1;
              }
              else
              {
                m_3 += anUpdateDelay;
              }
            }
          }

          int[] mapMenuEvent = mapMenu.a(anUpdateDelay);
          if (mapMenuEvent != null)
          {
            if (mapMenuEvent[0] == 0)
            {
              d(4);
            }
            else
            {
              g_3 = mapMenu.c();
              // already played levels go to the level menu
              if (b_11[g_3] >= 2)
              {
                l.e_4 = true;
                c(21);
              }
              else
              {
                e(1001);
              }
            }
          }
        }

        needsRedraw = true;
        frameTime = 0;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private static void finishLoad(int loadTime)
  {
    // The map, unlock and intro targets finish in one call by jumping loadCounter to 12. States
    // 1001 and 1002 get twelve calls with loadTime 0 to 11 to spread their setup.
    boolean oneShot = true;

    switch (loadTarget)
    {
      case 3:
        prepareIntro();
        break;
      case 13:
      case 22:
        i();
        k();

        mapMenu = new m();
        mapMenu.a(0, a_27.length, 0);
        mapMenu.a(f.b_5(104), null, 1);
        // Map entries are levels 1 to 27. Index 0 of a_27 and b_11 is never a level, and levels
        // with status 0 are disabled.
        for (int i = 1; i != 28; i++)
        {
          mapMenu.a(i, 0, a_27[i], (Image[]) null, i);
          if (b_11[i] < 1)
          {
            mapMenu.d(i, 1);
          }
        }
        mapMenu.b(1, 0);
        mapMenu.b(9, 1);

        mapMenu.a(b_8, a_11);
        mapMenu.a(0, 0, b_8, a_11);
        mapMenu.d(g_3);
      // Cases 13 and 22 deliberately fall through, so the map also runs the shared setup below.
      case 20:
      case 1001:
        if (loadTime == 0)
        {
          try
          {
            l.a(f.a_11(131072), 44, false, 4);
            f.f(4);
          }
          catch (Exception ex)
          {
          }

          if (loadTarget != 1001)
          {
            l.j_2 = new b(a_20[99], false);
            if (l.l_3 == null || l.k_3 == null)
            {
              l.l_3 = new b(a_20[77], false);
              l.k_3 = new b(a_20[32], false);
            }
          }
        }

        if (loadTarget == 1001)
        {
          oneShot = false;
          if (loadTime == 0)
          {
            f.f(4);
          }
          a.a_3(loadTime);
        }
        else if (loadTarget == 20)
        {
          h();
        }
        else if (loadTarget == 22)
        {
          g_3 = 1;
          // camPos is 8.8 fixed point. With camWidth 180, this starts 8 * 206 = 1648 px in, stored
          // as 421888.
          camPos = 8 * (camWidth + 26) << 8;
          computeCameraTarget(9000, 1);
        }
        break;
      case 1002:
        oneShot = false;
        h.a(loadTime);
        break;
      default:
        break;
    }

    if (oneShot)
    {
      loadCounter = 12;
    }
    else
    {
      loadCounter++;
    }
    if (loadCounter >= 12)
    {
      f.e();
      pendingState = loadTarget;
      introSprite = null;
    }
  }

  public static final void c(int aState)
  {
    System.out.println("aGameState:" + aState);
    pendingState = aState;
  }

  /**
   * Opens menu aMenu through state 0. The current state is kept as the return point only when
   * coming from play, the map or a menu.
   */
  public static final void d(int aMenu)
  {
    if (prevState == 1001 || prevState == 1002 || prevState == 13 || prevState == 0)
    {
      returnState = prevState;
    }

    pendingState = 0;
    queuedMenu = aMenu;
  }

  /**
   * A queued menu opens only once state 0 is in effect, so d() can be called from any state.
   */
  private static final void processQueuedMenu()
  {
    if (queuedMenu != -1 && c_4 == 0)
    {
      currentMenu = queuedMenu;
      menus[currentMenu].a();
      queuedMenu = -1;

      if (currentMenu == 0)
      {
        a_16[8] = menus[currentMenu].c();
      }

      if (currentMenu != 1 && currentMenu != 0 && (currentMenu == 4 || currentMenu == 5 || currentMenu == 3))
      {
        d.a(false);
        a_16[0] = 1;
      }

      d_6 = 0;
      m.a_3 = 0;
    }
  }

  /**
   * Applies the state requested through c() or d(). A state change therefore takes effect at the
   * start of the next update, and the last request in a frame wins.
   */
  private static final void applyState()
  {
    if (pendingState == -1)
    {
      return;
    }

    d_6 = 0;
    prevState = c_4;
    c_4 = pendingState;
    pendingState = -1;

    // The pause menu is rebuilt on every change because its resume item depends on prevState.
    d();

    switch (c_4)
    {
      case 0:
        stateTimer = 0;
        d_6 = 0;
        if (n)
        {
          buildMenus(true);
          n = false;
        }

        if (prevState == 16 || prevState == 14 || (prevState == 18 && a_16[7] != 1))
        {
          d.a(196612, -1, false);
        }
        break;
      // 23 falls through to also run the start-up reset of case 1, and 5 falls through to case
      // 1000.
      case 23:
        d.a(false);
      case 1:
        a_16[1] = 0;
        stateTimer = 0;
        d_6 = 0;
        e.a().b_3();

        f.d();
        break;
      case 2:
        stateTimer = 0;
        d_6 = 0;
        break;
      case 3:
        prepareMessage();
        break;
      case 5:
        a_16[1] = 0;
      case 1000:
        d_6 = 0;
        f.d();
        d.a(false);
        break;
      case 6:
      case 7:
      case 8:
      case 9:
        stateTimer = 0;
        d_6 = 0;
        animFrame = 0;

        if (c_4 == 8)
        {
          menus[18].a();
        }
        else if (c_4 == 6)
        {
          menus[16].a();
        }
        else if (c_4 == 7)
        {
          menus[17].a();
        }
        else if (c_4 == 9)
        {
          menus[19].a();
        }
        break;
      case 13:
        l.a_15 = null;
        // Entering the map always saves progress first, so results from i() are stored before any
        // end screen is chosen.
        saveProgress();
        if (l.b_3)
        {
          l.b_3 = false;
          boolean mapComplete = true;
          // Level slot 0 is skipped. The map counts as complete only when levels 1 to 27 all have
          // status 4 or more.
          for (int i = 1; i != b_11.length; i++)
          {
            if (b_11[i] < 4)
            {
              mapComplete = false;
            }
          }

          if (l.c_3)
          {
            l.c_3 = false;
            chooseEndState();
          }
          else if (mapComplete)
          {
            e(9);
          }
        }

        if (prevState != 22)
        {
          d.a(196613, -1, false);
        }

        setMapBackground();
        break;
      case 16:
        if (g.a)
        {
          enterDebug();
        }
        break;
      case 18:
        d.a(true);
        f.d();
        break;
      case 20:
        if (unlockState == 1)
        {
          unlockMenu.a();
        }
        break;
      case 21:
        animFrame = 0;
        d_6 = 0;
        menus[21].a();
        break;
      case 22:
        cameraNoop(0);

        f.d();
        f.c(14, 0);

        stateTimer = 0;
        d_6 = 0;
        animFrame = 0;

        d.a(196613, -1, false);
        break;
      case 24:
        a_16[1] = 0;
        break;
      case 1001:
        if (prevState != 0 && prevState != 17 && prevState == 1001)
        {
        }
        if (a.b_2 == 2)
        {
          a.a_6.a();
        }
        else if (a.b_2 != 4 && a.b_2 != 5)
        {
          f.d();
          f.c(9, 0);
        }
        else
        {
          l.a_15.a();
        }

        d.a(262144, -1, false);
        break;
      case 1002:
        if (prevState != 0 && prevState != 17 && prevState == 1002)
        {
        }
        if (h.b != 2 && h.b != 3 && h.b != 7)
        {
          f.d();
          f.c(9, 0);
        }
        else
        {
          l.a_15.a();
        }
        d.a(262145, -1, false);
        break;
      default:
        break;
    }

    frameTime = 0;
    e.a().b_3();
  }

  /**
   * Record "g" layout, which loadProgress must read in the same order: byte a_22, byte i_2, int
   * k_3, int l_3, 28 status bytes, 28 score ints, 33 booleans, byte g_3. That is 184 bytes.
   */
  private static void saveProgress()
  {
    // Nothing is written while f_3 is set or when the session came in through the panel's skip
    // path.
    if (!f_3 && !fromSkip) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
        dos.writeByte(a_22);
        // i_2 is stored in one byte and read back sign-extended. It is at most 27 levels times 3 =
        // 81, so it fits.
        dos.writeByte(i_2);
        dos.writeInt(k_3);
        dos.writeInt(l_3);

        // progress
        for (int i = 0; i < b_11.length; i++)
          dos.writeByte(b_11[i]);

        // scores
        for (int i = 0; i < c_5.length; i++)
          dos.writeInt(c_5[i]);

        for (int i = 0; i < a_25.length; i++) {
          dos.writeBoolean(a_25[i]);
        }

        // last cursor
        dos.writeByte(g_3);

        f.a("g", baos.toByteArray());
      } catch (Exception ex) {
        // If writing fails, the stored record is cleared rather than left half-written.
        f.a("g", (byte[]) null);
      }
    }

    f.f(4);
  }

  /**
   * Level 1 becomes open (1) and all later levels locked (0). The stored record is cleared too, so
   * the reset persists.
   */
  private static void resetProgress()
  {
    b_11[1] = 1;
    c_5[1] = 0;

    for (int i = 2; i < b_11.length; i++) {
      b_11[i] = 0;
      c_5[i] = 0;
    }

    for (int i = 0; i < a_25.length; i++) {
      a_25[i] = false;
    }

    a_22 = 1;
    i_2 = 0;
    k_3 = 0;
    l_3 = 0;
    g_3 = 1;
    progressCounter = 0;

    f.a("g", (byte[]) null);
  }

  private static void loadProgress()
  {
    // The arrays are reallocated before reading. A short or missing record falls back to
    // resetProgress, which leaves level 1 open and the rest locked.
    b_11 = new byte[28];
    c_5 = new int[28];
    a_25 = new boolean[33];

    byte[] buffer = f.a("g");
    if (buffer != null) {
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);

        a_22 = dis.readByte();
        i_2 = dis.readByte();
        k_3 = dis.readInt();
        l_3 = dis.readInt();

        // level status
        for (int i = 0; i < b_11.length; i++)
          b_11[i] = dis.readByte();
        for (int i = 0; i < c_5.length; i++)
          c_5[i] = dis.readInt();
        for (int i = 0; i < a_25.length; i++) {
          a_25[i] = dis.readBoolean();
        }
        g_3 = dis.readByte();
      }
      catch (Exception ex)
      {
        resetProgress();
      }
    }
    else
    {
      resetProgress();
    }
    f.f(4);
  }

  /**
   * result[0] 1 means select: ids 1 to 31 open that menu, and larger ids are actions. result[0] 0
   * means back, using menuReturnState.
   */
  private static final void handleMenu()
  {
    int[] result = menus[currentMenu].a(e.a().b());

    if (c_4 == 0 && currentMenu != 1 && currentMenu != 0 && currentMenu != 6 && currentMenu != 4 && currentMenu != 5 && currentMenu != 20 && currentMenu != 3 && currentMenu != 24 && queuedMenu == -1
        && a_16[0] == 1)
    {
      d.a(196612, -1, false);
    }

    if (result != null)
    {
      if (result[0] == 1) {
        int gotoID = result[1];
        if (gotoID > 0 && gotoID < 32)
        {
          d(gotoID);

          if (menus[gotoID] != null)
            menus[gotoID].d(0);
        }

        if (g.a && gotoID == 104) {
          d_3 = true;
          System.out.println("IIIIIIIIIII");
        }

        if (gotoID == 111) {
          a_16[6] = 0;
          a_16[7] = 2;
          menuPanel.a_3(4);
          c(18);
        }
        if (gotoID == 109) {
          c(1);
        }

        if (gotoID == 106) {
          m menu = menus[currentMenu];
          f.g(menu.a_5(3));
          f.d(menu.a_5(3));
          f.b(262146, 1);

          a_16[3] = 1;

          refreshSoundItems();
        }

        // Start: a first visit (level 2 still locked) pans the camera from level 1, then the
        // unlock screen is shown if one is available, and otherwise the map. When the panel claims
        // the transition, the choice is stored in a_16[6] and runs after state 18.
        if (gotoID == 102) {
          if (menuPanel.a_3(3)) {
            pendingTransition = true;
            if (b_11[2] == 0) {
              g_3 = 1;
              a_16[6] = 22;
            }
            else if (a_6() && c_2() <= i_2) {
              a_16[6] = 20;
            }
            else {
              a_16[6] = 13;
            }

            c(18);
          }
          else if (b_11[2] == 0) {
            g_3 = 1;
            e(22);
          }
          else if (a_6() && c_2() <= i_2) {
            e(20);
          }
          else {
            e(13);
          }
        }

        if (gotoID == 113) {
          // Settings changed in the pause menu are saved through state 17, which then enters the
          // load (1000) that e(1001) has set up.
          e(1001);
          if (a_16[3] == 1)
          {
            switchTo(1000, -1);
          }
        }

        if (gotoID == 108) {
          if (a_16[3] == 1)
          {
            switchTo(prevState, -1);
          }
          else
          {
            c(prevState);
            savedState = -1;
            returnState = -1;
          }
        }
      }
      if (result[0] == 0)
      {
        int gotoID = result[1];

        if (gotoID == 5)
        {
          if (currentMenu != 4 && currentMenu != 5 || a_16[3] != 1)
          {
            d(menuReturnState[currentMenu]);
          }
          else
          {
            switchTo(0, menuReturnState[currentMenu]);
          }

          if (currentMenu == 5)
          {
            d.a(196612, -1, false);
            a_16[0] = 2;
          }
        }

        if (gotoID == 13) {
          n_2 = 0;
          p_2 = 0;
          o_2 = false;
          if (prevState != 1001 && prevState != 1002 && prevState != 13 && prevState != 0)
          {
            switchTo(0, 2);
          }
          else
          {
            savedState = prevState;
            d(24);
          }
        }

        switch (currentMenu) {
          case 1:
            if (gotoID == 2) {
              if (f.b_4() == 0)
                f.d(3);
            }
            else {
              f.d(0);
            }

            switchTo(1, 0);
            break;
          case 2:
            if (gotoID == 6) {
              b_6 = true;
              d(3);
            }
            break;
          case 3:
            if (gotoID == 2) {
              c = true;
              break;
            }
            b_6 = false;
            d(2);
            break;
          case 7:
            if (gotoID == 1) {
              d(5);
            }
            break;
          case 9:
            if (gotoID == 5) {
              d(menuReturnState[currentMenu]);
            }
            break;
          case 20:
            if (gotoID == 7) {
              d(menuReturnState[currentMenu]);
              break;
            }
            if (gotoID == 2) {
              resetProgress();
              d(2);
            }
            break;
          case 24:
          case 25:
            if (gotoID == 7) {
              d(menuReturnState[currentMenu]);

              prevState = savedState;
              d();
              break;
            }
            if (gotoID == 2) {
              switchTo(0, 2);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Start-up runs one stage per frame in the order 0, 25, 50, 75, 80, 100. drawLoading shows
   * a_16[1] as a percentage between stages.
   */
  private static final void updateStartup(int delay)
  {
    if (delay > 0)
      stateTimer += delay;

    if (a_16[1] == 0)
    {
      a_16[1] = 25;
    }
    else if (a_16[1] == 25)
    {
      introText = f.b_5(4);
      loadImages();
      prepareSounds();
      a_16[0] = 1;
      if (sprites == null)
      {
        sprites = new b[20];
        sprites[0] = a_9(262158);
        sprites[1] = a_9(458787);
        sprites[2] = a_9(262148);
        sprites[3] = a_9(458806);
        sprites[4] = a_9(458804);
        sprites[5] = a_9(327722);
        sprites[6] = a_9(393217);
        sprites[7] = a_9(458799);
        sprites[8] = a_9(393232);
        sprites[9] = a_9(327692);
        sprites[10] = a_9(393270);
        sprites[11] = a_9(393233);
        sprites[12] = a_9(393249);
        sprites[13] = a_9(393279);
        sprites[14] = a_9(458798);
        sprites[15] = a_9(327720);
        sprites[16] = a_9(458789);
        sprites[17] = a_9(458753);
        sprites[18] = a_9(524298);
        sprites[19] = a_9(524300);
        System.out.println("4");
      }
      a_16[1] = 50;
    }
    else if (a_16[1] == 50)
    {
      loadProgress();
      buildMenus(false);
      l.f();
      System.out.println("53");
      d_6 = 0;
      a_16[1] = 75;
      System.out.println("51");
    }
    else if (a_16[1] == 75)
    {
      System.out.println("6");

      buildLevelMenus();

      a_20 = new short[100][];
      a_21 = new byte[100];
      b_9 = new int[100];
      // Reads 99 data ids for tile slots 1 to 99. Slot 0 stays 0, and a read error leaves the rest
      // at 0.
      DataInputStream dis = f.a_11(1245187);
      try {
        for (int i = 1; i < 100; i++) {
          b_9[i] = dis.readInt();
        }
        dis.close();
      }
      catch (IOException ex) {
      }

      f.f(4);
      l.a();
      l.a(new b(new short[][] { b.a(327726) }, false));
      a_16[1] = 80;
      System.out.println("61");
    }
    else if (a_16[1] == 80)
    {
      a_16[1] = 100;
      c(2);
    }
  }

  /**
   * Goes through state 17, which saves settings. Afterwards aNext 0 opens menu afterNext and any
   * other value enters state aNext.
   */
  private static final void switchTo(int aNext, int afterNext)
  {
    a_16[4] = aNext;
    a_16[5] = afterNext;
    a_16[1] = 0;
    c(17);
  }

  private static final void restoreState()
  {
    // The first call only sets 50, so state 17 is shown for one frame before saving.
    if (a_16[1] == 0)
    {
      a_16[1] = 50;
    }
    else
    {
      if (a_16[4] == 0)
      {
        d(a_16[5]);
      }
      else
      {
        c(a_16[4]);
      }
      saveSettings();
    }
  }

  private static final void refreshSoundItems()
  {
    if (menus != null && menus[5] != null)
    {
      int val = f.b_4();
      menus[5].e(3, val);
      menus[4].e(3, val);
    }
  }

  /**
   * Record "s" holds one int, the f.b_4() value. Saving also clears the settings-changed flag
   * a_16[3].
   */
  private static final void saveSettings()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try
    {
      dos.writeInt(f.b_4());
    }
    catch (Exception ex)
    {
    }

    f.a(true);

    f.a("s", baos.toByteArray());

    a_16[3] = 0;

    f.a(!fromSkip);
  }

  private static final void loadSettings()
  {
    byte[] data = f.a("s");
    // Sets a default before reading, so a missing or broken record leaves it in place.
    f.d(3);

    if (data != null)
    {
      try
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        int val = new DataInputStream(bais).readInt();

        f.d(val);
        f.g(val);
      }
      catch (Exception ex)
      {
      }

      a_16[2] = 1;
      settingsShown = true;
    }

    if (f.a_7(7) != null)
      a_16[2] = 1;
  }

  private static void paintNotice(Graphics graphics)
  {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, f.a_5(), f.e_3());
    graphics.setColor(0x0);
    graphics.setFont(noticeFont);

    if (wrappedLines == null)
    {
      // Text is wrapped to 7/8 of the screen width, for example 210 px on 240, and centred line by
      // line.
      wrappedLines = wrap(f.a(f.b_5(-2), new String[] { f.b_5(4) }), f.a_5() - f.a_5() / 8, noticeFont);
    }
    int tempStartY = f.e_3() / 2 - wrappedLines.length * noticeFont.getHeight() / 2;

    for (int i = 0; i < wrappedLines.length; i++)
    {
      int startX = f.a_5() / 2 - noticeFont.stringWidth(wrappedLines[i]) / 2;

      graphics.drawString(wrappedLines[i], startX, tempStartY, Graphics.TOP | Graphics.LEFT);
      tempStartY += noticeFont.getHeight();
    }
  }

  /**
   * Splits on the two-character sequence backslash plus 'n', not on a newline, because the Java
   * literal "\\n" escapes the backslash. Each paragraph is then broken so that every line stays
   * under maxWidth pixels in the given font.
   */
  static String[] wrap(String txt, int maxWidth, Font font)
  {
    String delimiter = "\\n";
    int pos = 0;

    int endPos = 0;
    int textLength = txt.length();
    Vector lineList = new Vector();

    // If length is 0 then return the array with empty string
    if (txt.length() == 0)
    {
      // Empty text still yields one empty line, so callers always get at least one entry.
      lineList.addElement(txt);
    }
    while (endPos < textLength)
    {
      endPos = txt.indexOf(delimiter, pos);
      if (endPos == -1)
      {
        endPos = textLength;
      }
      boolean finished = false;
      while (!finished)
      {
        int i = pos;
        int w = 0;
        int lastSpace = -1;
        while (w < maxWidth && i < endPos)
        {
          char c = txt.charAt(i);
          w += font.charWidth(c);
          i++;
          if (c == ' ')
          {
            lastSpace = i;
          }
        }
        if (i == endPos && w <= maxWidth)
        {
          // the whole line fits
          finished = true;
        }
        else if (lastSpace != -1)
        {
          // the line can be shortened at a space
          i = lastSpace - 1;
        }
        else
        {
          // the line has no space but needs to be shortened
          i -= 1;
        }
        // At a space break, i points at the space, so the space is dropped and the next line
        // starts at the word after it. With no space, the last character is handed back to the
        // next line.
        lineList.addElement(txt.substring(pos, i));
        if (finished && i < textLength)
        {
          // skip the delimiter
          i += delimiter.length();
        }
        else if (lastSpace != -1)
        {
          i += 1;
        }
        pos = i;
      }
    }
    String[] lines = new String[lineList.size()];
    for (int j = 0; j < lines.length; j++)
    {
      lines[j] = (String) lineList.elementAt(j);
    }

    return lines;
  }

  public void a(Graphics graphics)
  {
    try {
      if (drawNotice)
      {
        paintNotice(graphics);
      }
      switch (c_4)
      {
        case 0:
          if (needsRedraw)
          {
            menus[currentMenu].a(graphics, 0, 0);
          }
          break;
        case 1:
          drawLoading(graphics);
          break;
        case 2:
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 0, b_8, a_11);

          if (images[introStage] != null)
          {
            graphics.drawImage(images[introStage], b_8 >> 1, a_11 >> 1, Graphics.VCENTER | Graphics.HCENTER);
          }
          break;
        case 3:
          drawMessageScreen(graphics);
          break;
        case 5:
        case 23:
        case 1000:
        {
          int progress = loadedCount + loadCounter;
          int total = loadTotal + 12;

          if (c_4 == 23)
          {
            progress = a_16[1];
            total = 100;
          }

          graphics.setColor(0xffba56);
          graphics.fillRect(0, 0, b_8, a_11);

          if (loadTarget == 3)
          {
            System.out.println("GS_INTRO");
            graphics.drawImage(images[5], b_8 >> 1, a_11 >> 1, Graphics.VCENTER | Graphics.HCENTER);
          }
          else if (introSprite != null)
          {
            introSprite.a(graphics, b_8 >> 1, a_11 >> 1);
          }

          // For a_11 320 the bar sits at y 276 with a 25 px margin at each side.
          int barY = a_11 - (a_11 >> 3) - 4;
          int boxX = 25;
          int boxH = 4;
          int barW = b_8 - (boxX * 2);

          graphics.setColor(0xffffff);
          graphics.drawRect(boxX, barY, barW, boxH);
          graphics.setColor(0xffefb7);
          graphics.fillRect(boxX + 1, barY + 1, (barW - 1) * progress / total, boxH - 1);
          // Loading in state 1000 only starts once this screen has been painted once, so the bar
          // is on screen before the first tile is decoded.
          loadReady = true;
          break;
        }
        case 6:
        case 7:
        case 8:
        case 9:
          if (needsRedraw)
          {
            graphics.setColor(0xf7f8e1);
            graphics.fillRect(0, 0, b_8, a_11);

            if (c_4 == 7)
            {
              l.a(graphics, menus[17], animFrame);
            }
            else if (c_4 == 6)
            {
              l.a(graphics, menus[16], animFrame);
            }
            else if (c_4 == 9)
            {
              l.a(graphics, menus[19], animFrame);
            }
            needsRedraw = false;
          }
          break;
        case 13:
        case 22:
          graphics.setColor(0xf1e9c1);
          graphics.fillRect(0, 0, b_8, a_11);
          mapMenu.a();
          mapMenu.a(graphics);
          c(graphics);
          break;
        case 16:
          if (g.a)
          {
            graphics.setColor(0x0);
            graphics.fillRect(0, 0, 240, 320);

            graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
            graphics.setColor(0xffffff);
          }
          break;
        case 18:
          drawPanelBackground(graphics);
          menuPanel.a(graphics);
          break;
        case 20:
          drawUnlocks(graphics);
          break;
        case 21:
          graphics.setColor(0x7db0c3);
          graphics.fillRect(0, 0, b_8, a_11);

          l.a(graphics, menus[21], animFrame);
          break;
        case 24:
          drawLoading(graphics);
          break;
        case 1001:
          if (needsRedraw)
          {
            a.a(graphics);
            needsRedraw = false;
          }
          break;
        case 1002:
          if (needsRedraw)
          {
            h.a(graphics);
            needsRedraw = false;
          }
          break;
        default:
          break;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private static void drawPanelBackground(Graphics graphics)
  {
    m.a(graphics, 0, 0, b_8, a_11, 0xff882a, 0xfff587, 10);
  }

  private static final void drawLoading(Graphics graphics)
  {
    int barW = 42;
    int barH = 6;

    int barX = (b_8 >> 1) - (barW >> 1);
    int barY = a_11 - 12;

    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, b_8, a_11);

    if (a_16[1] <= 100)
    {
      graphics.setColor(0x0);
      graphics.drawRect(barX, barY, barW, barH);
      // Fill width is 39 px times a_16[1] / 100 inside the 42 px box, so a value of 100 fills it.
      graphics.fillRect(barX + 2, barY + 2, (barW - (barH / 2)) * a_16[1] / 100, barH - (barH / 2));
    }
  }

  private static final void registerItems()
  {
    f.a(1, 32, null, 0);
    f.a(0, 34, null, 0);
    f.a(2, 35, null, 0);
    f.a(5, 36, null, 2);
    f.a(6, 37, null, 3);
    f.a(14, 17, null, 0);
    f.a(7, 38, null, 2);
    f.a(9, 39, b.a(458777, 0, 1), 2);
    f.a(13, 40, null, 2);
    f.a(200, 19, null, 0);
    f.a(201, 3, null, 0);
    f.a(202, 30, null, 0);
    f.a(203, 91, null, 2);
    f.a(205, 20, null, 0);
  }

  private static final void loadImages()
  {
    images[2] = f.a(196608);
    images[5] = f.a(196609);

    try {
      images[3] = Image.createImage("/title_screen.png");
      images[0] = Image.createImage("/logo_0.png");
      images[1] = Image.createImage("/logo_1_sp.png");
    }
    catch (Exception ex)
    {
    }
  }

  private static final void prepareSounds()
  {
    f.b(196612);
    f.b(196613);

    f.b(262144);
  }

  private static final void buildMenus(boolean withLevelMenus)
  {
    if (menus == null)
    {
      menus = new m[32];
    }
    try
    {
      images[5] = Image.createImage("/title.png");
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    // main menu
    menus[2] = new m();
    System.out.println("b");
    menus[2].a(0, 9, 0);
    System.out.println("a");
    if (images[5] != null)
    {
      menus[2].a(null, images[5], 1);
    }
    else
    {
      menus[2].a(f.b_5(4), images[5], 1);
    }
    System.out.println("c");
    menus[2].b(0, 0);
    menus[2].b(6, 1);
    System.out.println("d");
    String resumeText = menuPanel.a();
    if (resumeText != null)
    {
      menus[2].a(0, 0, resumeText, sprites[2], 111);
    }
    System.out.println("e");
    menus[2].a(1, 0, f.b_5(5), sprites[10], 102);
    System.out.println("f");
    menus[2].a(3, 0, f.b_5(7), sprites[3], 11);
    menus[2].a(5, 0, f.b_5(8), sprites[13], 5);
    System.out.println("g");
    if (g.a)
    {
      menus[2].a(2, 0, f.b_5(-11), sprites[2], 104);
    }
    System.out.println("a");
    menus[2].a(8, 0, f.b_5(14), sprites[0], 22);
    System.out.println("b");
    System.out.println("c");
    menus[2].a(f.a_5(), f.e_3());
    menus[2].d(0);
    System.out.println("1");

    // exit confirmation
    menus[3] = new m();
    menus[3].a(1, 1, 3);
    System.out.println("2");
    menus[3].b(2, 0);
    menus[3].b(7, 1);
    System.out.println("3");
    menus[3].a(0, 1, f.b_5(13), (Image[]) null, -1);
    menus[3].a(f.b_5(37), null, 1);
    System.out.println("4");
    menus[3].b(a_19[0], a_19[0], a_19[1]);
    System.out.println("5");
    menus[3].a(f.a_5(), f.e_3());
    System.out.println("6");
    System.out.println("d");

    if (menus[4] == null)
    {
      menus[4] = new m();
    }
    d();
    System.out.println("e");

    // options
    menus[5] = new m();
    menuReturnState[5] = 2;
    menus[5].a(0, 8, 0);
    menus[5].b(0, 0);
    menus[5].b(5, 1);
    menus[5].a(f.b_5(8), null, 1);
    decorateMenu(menus[5]);
    menus[5].a(f.a_5(), f.e_3());
    System.out.println("f");

    menus[22] = new m();
    menus[22].a(1, 3, 0);
    menus[22].a(f.b_5(14), null, 1);
    if (menuPanel.a() == null)
    {
      menus[22].a(0, 1, f.b_5(22), (Image[]) null, -1);
    }
    else
    {
      menus[22].a(0, 1, f.a(f.b_5(-2), new String[] { f.b_5(4) }), (Image[]) null, -1);
    }
    menus[22].b(5, 1);
    menus[22].b(a_19[0], a_19[0], a_19[1]);
    menuReturnState[22] = 2;
    menus[22].a(f.a_5(), f.e_3());

    if (withLevelMenus)
    {
      buildLevelMenus();
    }
    System.out.println("g");
  }

  private static void buildLevelMenus()
  {
    buildMessageMenus();

    menus[10] = new m();
    menus[10].a(0, 5, 0);
    menus[10].a(f.b_5(7), null, 1);
    menus[10].a(0, 0, f.b_5(67), (Image[]) null, 11);
    menus[10].a(1, 0, f.b_5(70), (Image[]) null, 12);
    menus[10].a(2, 0, f.b_5(68), (Image[]) null, 13);
    menus[10].a(3, 0, f.b_5(69), (Image[]) null, 14);
    menus[10].b(0, 0);
    menus[10].b(5, 1);
    menuReturnState[10] = 2;
    menus[10].a(f.a_5(), f.e_3());
    menus[10].d(0);

    menus[11] = new m();
    menus[11].a(1, 1, 0);
    String helpMsg = f.b_5(62);
    menus[11].a(0, 1, helpMsg, (Image[]) null, 0);
    menuReturnState[11] = 2;
    menus[11].b(5, 1);
    menus[11].b(a_19[0], a_19[0], a_19[1]);
    menus[11].a(f.a_5(), f.e_3());

    menus[12] = new m();
    menus[12].a(1, 1, 0);
    menus[12].a(f.b_5(70), null, 1);
    menus[12].a(0, 1, f.b_5(64), (Image[]) null, 0);
    menuReturnState[12] = 10;
    menus[12].b(5, 1);
    menus[12].b(a_19[0], a_19[0], a_19[1]);
    menus[12].a(f.a_5(), f.e_3());

    menus[13] = new m();
    menus[13].a(1, 1, 0);
    menus[13].a(f.b_5(68), null, 1);
    menus[13].a(0, 1, f.b_5(65), (Image[]) null, 0);
    menuReturnState[13] = 10;
    menus[13].b(5, 1);
    menus[13].b(a_19[0], a_19[0], a_19[1]);
    menus[13].a(f.a_5(), f.e_3());

    menus[14] = new m();
    menus[14].a(1, 1, 0);
    menus[14].a(f.b_5(69), null, 1);
    menus[14].a(0, 1, f.b_5(66), (Image[]) null, 0);
    menuReturnState[14] = 10;
    menus[14].b(5, 1);
    menus[14].b(a_19[0], a_19[0], a_19[1]);
    menus[14].a(f.a_5(), f.e_3());

    menus[26] = new m();
    menus[26].a(0, 5, 0);
    menus[26].a(f.b_5(7), null, 1);
    menus[26].a(0, 0, f.b_5(67), (Image[]) null, 27);
    menus[26].a(1, 0, f.b_5(70), (Image[]) null, 28);
    menus[26].a(2, 0, f.b_5(68), (Image[]) null, 29);
    menus[26].a(3, 0, f.b_5(69), (Image[]) null, 30);
    menus[26].b(0, 0);
    menus[26].b(5, 1);
    menuReturnState[26] = 4;
    menus[26].a(f.a_5(), f.e_3());
    menus[26].d(0);

    menus[27] = new m();
    menus[27].a(1, 1, 0);
    menus[27].a(0, 1, helpMsg, (Image[]) null, 0);
    menuReturnState[27] = 4;
    menus[27].b(5, 1);
    menus[27].b(a_19[0], a_19[0], a_19[1]);
    menus[27].a(f.a_5(), f.e_3());

    menus[28] = new m();
    menus[28].a(1, 1, 0);
    menus[28].a(f.b_5(70), null, 1);
    menus[28].a(0, 1, f.b_5(64), (Image[]) null, 0);
    menuReturnState[28] = 26;
    menus[28].b(5, 1);
    menus[28].b(a_19[0], a_19[0], a_19[1]);
    menus[28].a(f.a_5(), f.e_3());

    menus[29] = new m();
    menus[29].a(1, 1, 0);
    menus[29].a(f.b_5(68), null, 1);
    menus[29].a(0, 1, f.b_5(65), (Image[]) null, 0);
    menuReturnState[29] = 26;
    menus[29].b(5, 1);
    menus[29].b(a_19[0], a_19[0], a_19[1]);
    menus[29].a(f.a_5(), f.e_3());

    menus[30] = new m();
    menus[30].a(1, 1, 0);
    menus[30].a(f.b_5(69), null, 1);
    menus[30].a(0, 1, f.b_5(66), (Image[]) null, 0);
    menuReturnState[30] = 26;
    menus[30].b(5, 1);
    menus[30].b(a_19[0], a_19[0], a_19[1]);
    menus[30].a(f.a_5(), f.e_3());

    menus[20] = new m();
    menus[20].a(1, 1, 3);
    menus[20].a(f.b_5(15), null, 1);
    menus[20].a(0, 1, f.b_5(16), (Image[]) null, 0);
    menuReturnState[20] = 5;
    menus[20].b(2, 0);
    menus[20].b(7, 1);
    menus[20].b(a_19[0], a_19[0], a_19[1]);
    menus[20].a(f.a_5(), f.e_3());

    menus[21] = a(null, f.b_5(71));
    menus[21].b(2, 0);
    menus[21].b(7, 1);

    menus[9] = new m();
    menus[9].a(1, 3, 3);
    menus[9].a(0, 1, f.b_5(103), (Image[]) null, -1);
    menus[9].b(5, 1);
    menuReturnState[9] = 2;
    menus[9].a(f.a_5(), f.e_3());

    menus[24] = new m();
    menus[24].a(1, 1, 3);
    menus[24].a(f.b_5(10), null, 1);
    menus[24].a(0, 1, f.b_5(100), (Image[]) null, 0);
    menuReturnState[24] = 4;
    menus[24].b(2, 0);
    menus[24].b(7, 1);
    menus[24].b(a_19[0], a_19[0], a_19[1]);
    menus[24].a(f.a_5(), f.e_3());

    levelMenusBuilt = true;
    refreshSoundItems();
    f.d();
  }

  private static void buildMessageMenus()
  {
    menus[18] = a(null, "");
    menus[17] = a(null, f.b_5(106));
    menus[17].b(2, 0);
    menus[17].b(7, 1);

    menus[19] = a(null, f.b_5(61));

    menus[16] = a(null, f.b_5(16));
    menus[16].b(2, 0);
    menus[16].b(7, 1);
  }

  /**
   * Adds the sound item, item 113 only for the pause menu after play, and the unlock item only for
   * menus other than the pause menu.
   */
  private static final void decorateMenu(j menu)
  {
    if (menu == null)
      return;

    m tM = (m) menu;
    String[] credit = { f.b_5(25), f.b_5(24) };

    if (menu == menus[4])
    {
    }

    tM.a(3, f.b_5(27), sprites[8], 0, 5, 106);

    tM.e(3, f.b_4());

    if (menus[4] == tM && (prevState == 1001 || prevState == 1002))
    {
      menus[4].a(6, 0, f.b_5(9), sprites[12], 113);
    }

    if (menus[4] != tM)
    {
      tM.a(6, 0, f.b_5(15), sprites[11], 20);
    }
  }

  /**
   * Rebuilds the pause menu, but only once menus[4] exists. The resume item 108 is shown only when
   * there is a state to go back to.
   */
  public static final void d()
  {
    if (menus != null && menus[4] != null)
    {
      if (prevState == 0)
      {
        prevState = savedState;
        prevState = returnState;
      }

      // pause menu
      menus[4] = new m();
      menuReturnState[4] = 2;
      menus[4].a(0, 8, 0);
      menus[4].b(0, 0);
      menus[4].b(13, 1);
      menus[4].a(f.b_5(39), null, 1);

      if (prevState != 0)
      {
        menus[4].a(0, 0, f.b_5(6), sprites[1], 108);
      }

      menus[4].a(7, 0, f.b_5(7), sprites[3], 27);

      decorateMenu(menus[4]);

      menus[4].a(f.a_5(), f.e_3());

      refreshSoundItems();
    }
  }

  private static final void createStartMenus()
  {
    images = new Image[6];

    images[4] = b.a(393277, 0, 1);

    menus = new m[32];
    menuReturnState = new int[32];

    menus[1] = new m();
    menus[1].a(1, 2, 3);
    menus[1].b(2, 0);
    menus[1].b(7, 1);

    menus[1].a(0, 1, null, new Image[] { images[4] }, -1);
    menus[1].a(1, 1, f.b_5(29), (Image[]) null, -1);

    menus[1].a_3(1);
    menus[1].b(a_19[0], a_19[1], a_19[1]);
    menus[1].a(f.a_5(), f.e_3());
  }

  private static final void releaseTiles()
  {
    for (int i = 0; i < 100; i++)
    {
      if (a_21[i] != 0 && a_21[i] != TILE_WANTED)
      {
        a_21[i] = 0;
        a_20[i] = null;
      }
    }
    l.j_2 = null;
  }

  /**
   * Starts a load for the given state. The requested tile slots are marked, and either the target
   * is entered directly or the loading state 1000 is entered first.
   */
  public static void e(int state)
  {
    d.a(false);

    releaseTiles();

    // After releaseTiles no slot is LOADED, so this clears every slot. Only data already in a_20
    // survives, for reuse by the loader.
    for (int i = 0; i < 100; i++)
    {
      if (a_21[i] != TILE_LOADED)
      {
        a_21[i] = 0;
      }
    }

    switch (state)
    {
      // 22 loads the map's tiles and stays the load target, so finishLoad sets up the camera pan.
      case 22:
      case 13:
        j();
      case 20:
        h_2 = 0;

        l.e_4 = true;

        a_21[71] = TILE_WANTED;
        a_21[72] = TILE_WANTED;
        a_21[49] = TILE_WANTED;
        a_21[77] = TILE_WANTED;
        a_21[32] = TILE_WANTED;
        a_21[99] = TILE_WANTED;
        a_21[26] = TILE_WANTED;
        a_21[77] = TILE_WANTED;
        a_21[32] = TILE_WANTED;
        a_21[52] = TILE_WANTED;
        a_21[51] = TILE_WANTED;
        a_21[50] = TILE_WANTED;
        a_21[54] = TILE_WANTED;
        a_21[53] = TILE_WANTED;
        a_21[83] = TILE_WANTED;
        break;
      case 1001:
        a_21[18] = TILE_WANTED;
        a_21[77] = TILE_WANTED;
        a_21[32] = TILE_WANTED;
        a_21[22] = TILE_WANTED;
        a_21[21] = TILE_WANTED;
        a_21[72] = TILE_WANTED;
        a_21[55] = TILE_WANTED;
        a_21[56] = TILE_WANTED;
        a_21[60] = TILE_WANTED;
        a_21[44] = TILE_WANTED;
        a_21[68] = TILE_WANTED;
        a_21[74] = TILE_WANTED;
        a_21[75] = TILE_WANTED;
        a_21[58] = TILE_WANTED;
        a_21[60] = TILE_WANTED;
        a_21[61] = TILE_WANTED;
        a_21[57] = TILE_WANTED;
        a_21[49] = TILE_WANTED;
        a_21[78] = TILE_WANTED;
        a_21[79] = TILE_WANTED;
        a_21[69] = TILE_WANTED;
        a_21[70] = TILE_WANTED;
        a_21[71] = TILE_WANTED;
        a_21[84] = TILE_WANTED;
        a_21[86] = TILE_WANTED;
        a_21[85] = TILE_WANTED;
        a_21[36] = TILE_WANTED;
        a_21[67] = TILE_WANTED;
        a_21[62] = TILE_WANTED;
        a_21[66] = TILE_WANTED;
        a_21[47] = TILE_WANTED;
        a_21[30] = TILE_WANTED;
        a_21[19] = TILE_WANTED;
        a_21[33] = TILE_WANTED;
        a_21[1] = TILE_WANTED;
        a_21[29] = TILE_WANTED;
        a_21[28] = TILE_WANTED;
        a_21[27] = TILE_WANTED;
        a_21[23] = TILE_WANTED;
        a_21[73] = TILE_WANTED;
        a_21[92] = TILE_WANTED;
        a_21[93] = TILE_WANTED;
        a_21[99] = TILE_WANTED;
        a_21[31] = TILE_WANTED;
        a_21[52] = TILE_WANTED;
        a_21[51] = TILE_WANTED;
        a_21[50] = TILE_WANTED;
        a_21[54] = TILE_WANTED;
        a_21[53] = TILE_WANTED;
        break;
      case 1002:
        a_21[4] = TILE_WANTED;
        a_21[3] = TILE_WANTED;
        a_21[7] = TILE_WANTED;
        a_21[6] = TILE_WANTED;
        a_21[10] = TILE_WANTED;
        a_21[9] = TILE_WANTED;
        a_21[37] = TILE_WANTED;
        a_21[98] = TILE_WANTED;
        a_21[38] = TILE_WANTED;
        a_21[39] = TILE_WANTED;
        a_21[40] = TILE_WANTED;
        a_21[41] = TILE_WANTED;
        a_21[42] = TILE_WANTED;
        a_21[43] = TILE_WANTED;
        a_21[2] = TILE_WANTED;
        a_21[44] = TILE_WANTED;
        a_21[76] = TILE_WANTED;
        a_21[45] = TILE_WANTED;
        a_21[46] = TILE_WANTED;
        a_21[34] = TILE_WANTED;
        a_21[35] = TILE_WANTED;
        a_21[48] = TILE_WANTED;
        a_21[66] = TILE_WANTED;
        a_21[59] = TILE_WANTED;
        a_21[77] = TILE_WANTED;
        a_21[99] = TILE_WANTED;
        a_21[25] = TILE_WANTED;
        a_21[18] = TILE_WANTED;
        a_21[31] = TILE_WANTED;
        a_21[78] = TILE_WANTED;
        a_21[79] = TILE_WANTED;
        a_21[64] = TILE_WANTED;
        a_21[33] = TILE_WANTED;
        a_21[63] = TILE_WANTED;
        a_21[65] = TILE_WANTED;
        a_21[12] = TILE_WANTED;
        a_21[13] = TILE_WANTED;
        a_21[14] = TILE_WANTED;
        a_21[15] = TILE_WANTED;
        a_21[16] = TILE_WANTED;
        a_21[47] = TILE_WANTED;
        a_21[62] = TILE_WANTED;
        a_21[21] = TILE_WANTED;
        a_21[29] = TILE_WANTED;
        a_21[28] = TILE_WANTED;
        a_21[27] = TILE_WANTED;
        a_21[67] = TILE_WANTED;
        a_21[24] = TILE_WANTED;
        a_21[20] = TILE_WANTED;

        // Which extra tiles a level needs depends on column 3 of its row in l.a_11: 0 and 1 each
        // add a pair, any other value adds a single slot.
        if (l.a_11[g_3][3] == 0)
        {
          a_21[88] = TILE_WANTED;
          a_21[87] = TILE_WANTED;
        }
        else if (l.a_11[g_3][3] == 1)
        {
          a_21[90] = TILE_WANTED;
          a_21[89] = TILE_WANTED;
        }
        else
        {
          a_21[91] = TILE_WANTED;
        }

        a_21[17] = TILE_WANTED;
        a_21[5] = TILE_WANTED;
        a_21[8] = TILE_WANTED;
        a_21[11] = TILE_WANTED;
        break;
      default:
        break;
    }

    // loadTotal counts slots, not assignments, so a slot listed twice is loaded once.
    loadTotal = 0;
    for (int i = 0; i < 100; i++)
    {
      if (a_21[i] == TILE_WANTED)
      {
        loadTotal++;
      }
    }

    loadCounter = 0;
    loadedCount = 0;
    loadIndex = 0;
    loadReady = false;
    loadTarget = state;

    // With nothing to load, the target is entered at once and no loading screen is shown.
    if (loadTotal == 0)
    {
      c(loadTarget);
    }
    else
    {
      c(1000);
    }
  }

  /**
   * Column 0 of the level's row in l.a_11 is for 1001 and column 1 for 1002. Other targets give
   * -1.
   */
  public static int d_3()
  {
    switch (loadTarget)
    {
      case 1001:
        return l.a_11[g_3][0];
      case 1002:
        return l.a_11[g_3][1];
      default:
        return -1;
    }
  }

  public static m a(String title, String text)
  {
    m menu = new m();

    menu.a(1, 2, 0);
    if (title != null)
    {
      menu.a(title, null, 1);
    }

    menu.a(1, 1, text, (Image[]) null, -1);

    menu.a_3(2);
    menu.b(1, 0);
    menu.b(a_19[0], a_19[1], a_19[1]);

    a(menu, 5, a_11 >> 2, b_8 - 10, a_11 >> 1);

    return menu;
  }

  public static void e()
  {
    a_24 = new m();

    a_24.a(1, 0, 0);

    a_24.a("", null, 1);
    a_24.a_3(8);
    a_24.a(0, e_3(), b_8, a_11);
    a_24.b(a_19[1], null, null);

    o = a_19[1].b() + 10 + 2;

    a_24.c(0);

    n_2 = 0;
    p_2 = 0;
  }

  public static void a_7(String msg)
  {
    a_24.a(msg, null, 1);
    a_24.a(0, e_3(), b_8, a_11);
    a_24.c(0);
  }

  public static final void f()
  {
    p_2 = 0;
    n_2 = 1;
  }

  public static final void g()
  {
    if (n_2 == 1 || n_2 == 2)
    {
      n_2 = 3;
    }
  }

  public static final void c(Graphics graphics)
  {
    if (n_2 == 0)
    {
      return;
    }

    // amount 255 means fully in and is the only value that draws the panel's contents.
    a(graphics, a_24, n_2 != 2 ? p_2 >> 2 : 255);
  }

  /**
   * The panel's top edge is o, set in e() as font height plus 12, above a_11 less f.c_2().
   */
  public static final int e_3()
  {
    return a_11 - f.c_2() - o;
  }

  /**
   * Message panel states are 0 hidden, 1 sliding in, 2 shown and 3 sliding out. p_2 is the timer
   * for each.
   */
  public static final void f(int dt)
  {
    switch (n_2) {
      case 0:
        return;
      case 1: // slide in
        p_2 += dt;
        // The slide-in lasts 1020 ms because c(Graphics) draws p_2 >> 2, which reaches 255 at that
        // point.
        if (p_2 > 1020) {
          p_2 = 0;
          n_2 = 2;
        }
        break;
      case 2: // display
        // A nonzero p_2 while shown runs a 256 ms pulse. Setting p_2 to 1 starts one.
        if (p_2 != 0) {
          p_2 += dt;
          if (p_2 > 256)
            p_2 = 0;
        }
        break;
      case 3: // slide out
        p_2 -= dt;
        if (p_2 < 0) {
          p_2 = 0;
          n_2 = 0;
        }
        break;
      default:
        break;
    }
    a_24.a(dt);
  }

  public static final void a(Graphics graphics, m panel, int amount)
  {
    if (amount == 0)
      return;
    int width = panel.a_4();
    int height = o;
    int left = panel.d_3();
    int top = panel.e() - 5;

    l.g_3.a(0, 0, false);
    l.g_3.b(0);
    short frameW = l.g_3.a()[l.g_3.a_3() + 4];

    graphics.setClip(0, 0, b_8, a_11);

    int xPos = 0;

    if (amount != 255)
    {
      switch (n_2) {
        case 1: // slide in
          // amount is out of 256. With b_8 240 and amount 128 the panel sits at x 120 while
          // sliding in, and at x -120 while sliding out.
          xPos = b_8 - (b_8 * amount >> 8);
          break;
        case 3: // slide out
          xPos = -b_8 + (b_8 * amount >> 8);
          break;
        default:
          break;
      }
    }

    // pulse while displayed
    if (n_2 == 2 && p_2 != 0)
    {
      // Height dips to half at p_2 128 and returns to full at 0 and 256. amount is forced below
      // 255 so the contents stay hidden while it pulses.
      height = (height >> 1) + (Math.abs(p_2 - 128) * height >> 8);
      amount = 254;
    }

    graphics.setColor(0xffffff);
    graphics.fillRect(xPos + left, top + 1, width, height - 1);

    int right = left + width;
    for (int k = left; k < right; k += frameW)
    {
      // The last border piece is pulled left so it ends at right instead of overhanging.
      if (k + frameW > right)
        k = right - frameW;

      l.g_3.b(0);
      l.g_3.a(graphics, xPos + k, top);

      l.g_3.b(4);
      l.g_3.a(graphics, xPos + k, top + height);
    }

    if (amount == 255)
    {
      graphics.setClip(0, 0, b_8, a_11);
      panel.a(graphics);
    }
  }

  /**
   * Unlock states: 0 waits 500 ms then opens the menu (1). State 2 waits 1000 ms then goes to 3, 4
   * waits 1000 ms then goes back to 1, and 5 waits 500 ms then returns to the map.
   */
  public static final void g(int dt)
  {
    f(dt);
    switch (unlockState)
    {
      case 0:
        unlockTimer += dt;
        if (unlockTimer > 500)
        {
          switchUnlock(1);
        }
        break;
      case 1:
        unlockTimer += dt;
        unlockMenu.a(dt);
        break;
      case 2:
        unlockTimer += dt;
        if (unlockTimer > 1000)
        {
          switchUnlock(3);
        }
        unlockMenu2.a(dt);
        break;
      case 3:
        unlockTimer += dt;
        unlockMenu2.a(dt);
        break;
      case 4:
        unlockTimer += dt;
        if (unlockTimer > 1000)
        {
          switchUnlock(1);
        }
        unlockMenu2.a(dt);
        break;
      case 5:
        unlockTimer += dt;
        if (unlockTimer > 500)
        {
          c(13);
        }
        break;
      default:
        unlockMenu.a(dt);
        break;
    }
  }

  private static final void drawUnlocks(Graphics graphics)
  {
    graphics.setColor(0xf1e9c1);
    graphics.fillRect(0, 0, b_8, a_11);

    switch (unlockState)
    {
      case 2:
        l.a(graphics, unlockMenu2, 1001);
        break;
      case 3:
        l.a(graphics, unlockMenu2, unlockTimer);
        break;
      case 4:
        l.a(graphics, unlockMenu2, 10001 - unlockTimer);
        break;
      default:
        l.a(graphics, unlockMenu, 1001);
        break;
    }

    c(graphics);
  }

  /**
   * Each change shows the text for the current choice and restarts the timer that states 0, 2, 4
   * and 5 wait on.
   */
  private static final void switchUnlock(int aState)
  {
    f();
    a_7(f.b_5(unlockTextId(unlockMenu.c())));

    if (aState == 3)
    {
      unlockMenu2.a();
    }
    else if (aState == 1)
    {
      unlockMenu.a();
    }

    unlockTimer = 0;
    unlockState = (byte) aState;
  }

  /**
   * Passes bit 1 << aUnlock for ids 0 to 8 to h.a. k_3 counts taken unlocks and grows even for an
   * unknown id.
   */
  public static final void h(int aUnlock)
  {
    switch (aUnlock)
    {
      case 0:
        l_3 = h.a(l_3, 1);
        break;
      case 1:
        l_3 = h.a(l_3, 2);
        break;
      case 2:
        l_3 = h.a(l_3, 4);
        break;
      case 3:
        l_3 = h.a(l_3, 8);
        break;
      case 4:
        l_3 = h.a(l_3, 16);
        break;
      case 5:
        l_3 = h.a(l_3, 32);
        break;
      case 6:
        l_3 = h.a(l_3, 64);
        break;
      case 7:
        l_3 = h.a(l_3, 128);
        break;
      case 8:
        l_3 = h.a(l_3, 256);
        break;
      default:
        break;
    }
    k_3++;
  }

  // text id describing an unlock
  private static final int unlockTextId(int aUnlock)
  {
    switch (aUnlock)
    {
      case 0:
        return 44;
      case 1:
        return 46;
      case 2:
        return 48;
      case 3:
        return 52;
      case 4:
        return 50;
      case 5:
        return 54;
      case 6:
        return 56;
      case 7:
        return 60;
      case 8:
        return 58;
      default:
        return 0;
    }
  }

  public static final void h()
  {
    l.e_4 = true;

    unlockMenu = new m();
    unlockMenu.b_3 = 0xfffd28;

    unlockMenu.a(0, 9, 0);

    unlockMenu.a(f.b_5(42), null, 1);

    unlockMenu.b(a_19[0], null, null);

    // Each row offers the first of its pair not yet taken: 0 then 7, or 1 then 2.
    if (!h.a_3(l_3, 1))
    {
      unlockMenu.a(0, 0, f.b_5(43), a_9(1114139), 0);
    }
    else if (!h.a_3(l_3, 128))
    {
      unlockMenu.a(7, 0, f.b_5(59), a_9(1114145), 7);
    }

    if (!h.a_3(l_3, 2))
    {
      unlockMenu.a(1, 0, f.b_5(45), a_9(1114141), 1);
    }
    else if (!h.a_3(l_3, 4))
    {
      unlockMenu.a(2, 0, f.b_5(47), a_9(1114133), 2);
    }

    if (!h.a_3(l_3, 8))
    {
      unlockMenu.a(3, 0, f.b_5(51), a_9(1114137), 3);
    }

    if (!h.a_3(l_3, 16))
    {
      unlockMenu.a(4, 0, f.b_5(49), a_9(1114143), 4);
    }

    unlockMenu.a_3(2);
    unlockMenu.d(0);

    int sel = unlockMenu.c();

    unlockSel = sel;
    a_7(f.b_5(unlockTextId(sel)));

    // fit the menu above the message panel
    int height = a_11 >> 1;
    int available = e_3() - 5;

    if (available < height)
      height = available;

    int y = available == height ? 0 : (available - height) >> 1;

    a(unlockMenu, 5, y, b_8 - 10, height);

    unlockMenu.b(201, 0);
    unlockMenu.b(-1, 1);

    switchUnlock(1);
  }

  /**
   * Records a level result. aType 0 and 1 score with different formulas, and aType 2 only marks
   * status 5. Afterwards it opens the next level and moves to the unlock screen or the map.
   */
  public static void i(int aType)
  {
    // Turns stored status back into a best star count: 2 means 1 star, 4 means 3 stars, and 0 or 1
    // give 0 after the clamp.
    int prev = b_11[g_3] - 2 + 1;

    if (prev < 0)
    {
      prev = 0;
    }

    byte earned = 0;

    if (aType == 0)
    {
      earned = l.a_9(l.d(), l.L, l.c_3());

      if (earned > prev)
      {
        // i_2 holds the sum of best stars, so only the improvement is added. j_2 below grows with
        // every finish.
        i_2 -= prev;
        i_2 += earned;

        // Status encodes stars as 1 + earned, so earned 1 to 3 is stored as 2 to 4.
        b_11[g_3] = (byte) (2 + earned - 1);
      }

      j_2 += earned;

      int totalScore = l.d() * 5;

      if (totalScore > c_5[g_3])
      {
        c_5[g_3] = totalScore;

        int sum = 0;
        for (int i = 0; i < c_5.length; i++)
        {
          sum += c_5[i];
        }
      }
    }
    else if (aType == 1)
    {
      earned = l.a_9(l.b_4(), l.L, l.a_5());

      if (earned > prev)
      {
        i_2 -= prev;
        i_2 += earned;

        b_11[g_3] = (byte) (2 + earned - 1);
      }

      j_2 += earned;

      int totalScore = l.J * 1 + l.b_4() * 5 + l.G * 10 + l.H * 15 + l.I * 20 + h.f_2 * 10;

      if (totalScore > c_5[g_3])
      {
        c_5[g_3] = totalScore;

        int sum = 0;
        for (int i = 0; i < c_5.length; i++)
        {
          sum += c_5[i];
        }
      }
    }
    else if (aType == 2)
    {
      earned = l.a_9(l.b_4(), l.L, l.a_5());

      if (earned > 0)
      {
        b_11[g_3] = 5;
      }
    }

    progressCounter = 0;

    // open the next level and advance the cursor
    if (g_3 < b_11.length - 1 && b_11[g_3] >= 2 && b_11[g_3 + 1] == 0)
    {
      b_11[g_3 + 1] = 1;
      if (b_11[g_3] >= 4 || b_11[g_3] - 2 + 1 > prev)
      {
        g_3++;
      }
    }

    m_3 = -1;
    p_2 = 0;
    n_2 = 0;

    // The unlock screen takes priority over the map whenever an unlock is available.
    if (a_6() && c_2() <= i_2)
    {
      e(20);
    }
    else
    {
      showProgressHint(earned);
      e(13);
    }
  }

  private static final void showProgressHint(int earned)
  {
    if (b_11[1] < 2)
    {
      if (g_3 != 1)
      {
        a_7(f.b_5(76));
      }
      else
      {
        a_7(f.b_5(75));
      }

      f();
      o_2 = true;
    }
  }

  /**
   * Builds a four-frame sprite: three normal frames plus the selected frame, which differs for
   * three ids. -1 gives null.
   */
  public static final b a_9(int id)
  {
    if (id != -1)
    {
      int selIndex = id;
      if (id == 393232)
      {
        selIndex = 327692;
      }
      else if (id == 524298)
      {
        selIndex = 524300;
      }
      else if (id == 458798)
      {
        selIndex = 327720;
      }
      return new b(b.a(new int[] { id, id, id, selIndex }), false);
    }
    return null;
  }

  public static final void a(Graphics graphics, int aVisible, int aChapter)
  {
    int pattern = 0;
    int phase = 0;
    int amplitude = 20;
    int step = 3;

    if (aChapter == 1)
    {
      step = 2;
      amplitude = 40;
      phase = 256;
    }
    else if (aChapter == 2)
    {
      step = 10;
      amplitude = 10;
      phase = 24;
    }
    else if (aChapter == 3)
    {
      step = 1;
      amplitude = 60;
      phase = 43;
      pattern = 1;
    }
    else if (aChapter == 4)
    {
      step = 2;
      amplitude = 14;
      phase = 18;
    }

    int width = b_8;
    int height = a_11;
    int wave = phase;

    graphics.setColor(0xffba56);

    // Chapter 3 uses vertical bars, and every other chapter uses horizontal 5 px bars.
    switch (pattern)
    {
      case 0:
        // horizontal bars
        for (int i = 0; i < a_11; i += 5)
        {
          wave += step;
          // aVisible is out of 256. At 0 every bar is full width, and toward 256 the bars retract,
          // offset by the wave term.
          graphics.fillRect(0, i, width - (aVisible * (width + (l.b(wave) * amplitude >> 10)) >> 8), 5);
        }
        break;
      case 1:
        // vertical bars
        for (int i = 0; i < b_8; i += 4)
        {
          wave += step;
          int barTop = aVisible * (height + (l.b(wave) * amplitude >> 10)) >> 8;

          graphics.fillRect(i, barTop, 4, height - barTop);
        }
        break;
      default:
        break;
    }
  }

  private static final void setMapBackground()
  {
    f.d();
    if (c_4 == 22)
    {
      f.c(14, 0);
    }
    else
    {
      f.c(9, 0);
      // The extra track runs only when the current level is open.
      if (b_11[g_3] >= 1)
      {
        f.c(205, 0);
      }
    }
  }

  /**
   * Init runs one step per frame, adding 10 each time. Steps 50 and 70 do nothing but keep the bar
   * moving, and at 100 the next state is chosen.
   */
  private static final void initStep()
  {
    int step = a_16[1];
    if (step == 0)
    {
      b_8 = f.a_5();
      a_11 = f.e_3();
    }
    else if (step == 10)
    {
      try
      {
        b.a_6();
      }
      catch (Exception ex)
      {
      }
    }
    else if (step == 20)
    {
      loadSettings();
      registerItems();
      menuPanel = f.a_12();
    }
    else if (step == 30)
    {
      hudImage = f.a(196611);
      a_18 = new Font[3];
      a_18[0] = Font.getFont(FONT_SPECS[0][0], FONT_SPECS[0][1], FONT_SPECS[0][2]);
      a_18[1] = Font.getFont(FONT_SPECS[1][0], FONT_SPECS[1][1], FONT_SPECS[1][2]);
      a_18[2] = Font.getFont(FONT_SPECS[2][0], FONT_SPECS[2][1], FONT_SPECS[2][2]);
    }
    else if (step == 40)
    {
      short[] frame = b.a(458785);
      short[] frame1 = b.a(393219);
      b frameSprite = new b(new short[][] { frame, frame1, null }, false);
      short[] frame2 = b.a(524293);
      short[] frame3 = b.a(524314);
      m.a(frameSprite, new b(new short[][] { frame2, frame3, null }, false));
    }
    else if (step == 60)
    {
      a_19 = new c[4];
      Image image = f.a(-1);
      Image image1 = f.a(-1);
      try
      {
        a_19[0] = new c(image, f.a_11(-1), a_18[0], 0, 0);
        a_19[1] = new c(image1, f.a_11(-1), a_18[1], 0, 0);
        a_19[3] = new c(null, null, a_18[1], 0, -1);
      }
      catch (Exception ex)
      {
      }
      m.a(a_19[0], a_19[1], a_19[0]);
    }
    else if (step == 80)
    {
      createStartMenus();
    }
    else if (step == 90)
    {
      e();
    }

    a_16[1] += 10;
    if (a_16[1] >= 100)
    {
      if (menuPanel.a_3(2))
      {
        fromSkip = true;
        c(18);
        a_16[6] = 0;
        a_16[7] = 1;
      }
      else if (!settingsShown)
      {
        switchTo(1, 0);
        f.d(e.a_5.a_7.a_6 ? 3 : 0);
      }
      else
      {
        c(1);
      }
    }
  }

  public static void a(m menu, int x, int y, int w, int h)
  {
    menu.a(x, y, w, h);
  }

  /**
   * Moves camPos only toward camTarget, never past it. A zero speed, or one pointing away from the
   * target, leaves it unchanged.
   */
  private static void updateCamera(int dt)
  {
    if (camSpeed > 0 && camPos < camTarget)
    {
      camPos += camSpeed * dt;

      if (camPos > camTarget)
      {
        camPos = camTarget;
      }
    }
    else if (camSpeed < 0 && camPos > camTarget)
    {
      camPos += camSpeed * dt;

      if (camPos < camTarget)
      {
        camPos = camTarget;
      }
    }

    j(dt * 3);

    if (c_4 != 22)
    {
      scrollNoop(dt);
    }
  }

  /**
   * The target centres the column's group of three on screen, also in 8.8 fixed point. For column
   * 1 with b_8 240 and camWidth 180, the target is -30 << 8 = -7680.
   */
  private static final void computeCameraTarget(int duration, int column)
  {
    camTarget = ((column - 1) / 3 * (camWidth + 26) - (b_8 - camWidth) / 2) << 8;

    // The speed is truncated toward zero. From 421888 to -7680 over 9000 ms it is -47 per ms, so
    // arrival takes about 9140 ms; updateCamera clamps any overshoot.
    camSpeed = (camTarget - camPos) / duration;
  }

  /**
   * Names are split on '|' into a_27 from index 1. The text after the last '|' is the final entry,
   * and extra names are dropped. For example, "A|B" gives [1] "A" and [2] "B".
   */
  public static final void i()
  {
    a_27 = new String[28];
    int start = 0;
    int index = 1;
    String levelNames = f.b_5(105);

    // names are separated by '|'
    if (levelNames != null)
    {
      int i;
      for (i = 0; i != levelNames.length(); i++)
      {
        if (levelNames.charAt(i) == '|')
        {
          if (index < a_27.length)
          {
            a_27[index] = levelNames.substring(start, i);
          }
          index++;
          start = i + 1;
        }
      }
      if (index < a_27.length)
      {
        a_27[index] = levelNames.substring(start, i);
      }
    }
  }

  public static final void j()
  {
    // Clamped to [128, 180] and [160, 220]. For a 240x320 screen that gives 204 to 180 wide and
    // 288 to 220 high.
    camWidth = Math.min(Math.max(b_8 * 85 / 100, 128), 180);
    camHeight = Math.min(Math.max(a_11 * 90 / 100, 160), 220);
  }

  public static void k()
  {
  }

  private static void scrollNoop(int dt)
  {
  }

  private static void cameraNoop(int value)
  {
  }

  /**
   * waveOffset follows an 8000 ms trapezoid. It holds +2000 for the first 2 s, ramps to -2000 by 4
   * s, holds, then ramps back up. For example, waveTime 3000 gives 0.
   */
  public static void j(int dt)
  {
    waveTime += dt;

    // Only one period is removed per call. The caller passes dt * 3 with dt capped at 200, so at
    // most 600 is added.
    if (waveTime > 8000)
    {
      waveTime -= 8000;
    }

    if (waveTime > 6000)
    {
      waveOffset = (waveTime - 6000 << 1) - 2000;
    }
    else if (waveTime > 4000)
    {
      waveOffset = -2000;
    }
    else if (waveTime > 2000)
    {
      waveOffset = 2000 - (waveTime - 2000 << 1);
    }
    else
    {
      waveOffset = 2000;
    }
  }

  private static void prepareIntro()
  {
  }

  private static void prepareMessage()
  {
  }

  private static boolean isMessageDone(int dt)
  {
    return false;
  }

  private static void drawMessageScreen(Graphics graphics)
  {
  }
}
