/*
 * Runs the whole game as one canvas whose key handling, per-frame update and painting all switch
 * on a single state number. setState(), openMenu() and load() only record a pending state, which
 * applyState() installs at the start of the next update, so every change lands between frames.
 * load() marks the tile slots a target needs, and state 1000 decodes one slot per update while the
 * loading bar is painted. finishLoad() then builds the target's screen before handing over to it.
 * Start-up runs as numbered steps in states 24 and 1, with the shared array carrying step
 * counters, sound requests and return targets; progress lives in record "g" and the sound setting
 * in record "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game controller built around one state number, state, used for input, update and paint. State
 * changes are requested with setState() or openMenu() and applied at the start of the next update.
 */
public class DCCrashers extends LoopCanvas {

  // tile slot states in tileStates
  private static final byte TILE_WANTED = 1;
  private static final byte TILE_LOADED = 2;

  /**
   * Set when the main menu returns item 6 and the exit confirmation (page 3) opens; cleared when
   * that confirmation is answered with anything but item 2.
   */
  public static boolean exitAsked = false;
  public static Image a_10;
  public static Image b_7;
  /**
   * Set only when the exit confirmation (page 3) returns item 2; nothing in this class clears it
   * or acts on it.
   */
  public static boolean exitConfirmed = false;
  /**
   * Set when item 104 is chosen while g.debug holds; the main menu adds that item only under the
   * same condition.
   */
  public static boolean debugChosen = false;
  /**
   * Copied from Toolkit in start-up step 0 of initStep(); every layout and paint in this class
   * reads these two, so that step has to run before any menu or panel is built.
   */
  public static int screenHeight;
  public static int screenWidth;
  public static boolean e_3 = true;
  private static Image hudImage;
  /**
   * Index into images for the picture painted in state 2. It starts at 3 and update() advances it
   * only while it is below 3, so state 2 shows images[3] and ends after 3000 ms or a key.
   */
  private static int introStage = 3;
  private static String introText;
  /**
   * Six image slots made in createStartMenus(). Slots 0, 1 and 3 come from PNG resources and stay
   * null when loading fails; slots 0, 1, 2 and 4 are dropped when state 2 ends, while slot 5 is
   * kept for the loading screen of target 3 and is replaced by the title image in buildMenus().
   */
  private static Image[] images;

  // =========== CHEATS =========== //

  public static boolean cheats = false;
  /**
   * How many keys of cheatCode have matched in a row; any other key pressed on page 2 sets it back
   * to 0.
   */
  private static int cheatPos;
  /**
   * Compared with the raw key code rather than the game key. A mismatch resets the position
   * without trying that key again as a first key, so pressing 2, 2, 6 does not start a match at
   * the second 2.
   */
  private static byte[] cheatCode = { Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM2,
      Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM2 };

  /**
   * -1 means no change is waiting; any other value becomes state at the next applyState().
   * setState(), openMenu() and finishLoad() all write it, so a later write in the same frame
   * replaces an earlier one.
   */
  private static int pendingState;
  public static int state;
  /**
   * State left by the last applyState(). When it would be 0, buildPauseMenu() replaces it with
   * returnState, so after leaving a menu it can hold the play or map state the menu was opened
   * over.
   */
  private static int prevState;
  /**
   * Copy of prevState taken when the pause menu's command 13 opens page 24; cancelling page 24 or
   * 25 puts it back into prevState.
   */
  private static int savedState;
  /**
   * Written by openMenu() only when the state before the menu was 1001, 1002, 13 or 0, so a chain
   * of menus keeps pointing back at the last play or map state.
   */
  private static int returnState;
  /**
   * Next tile slot for state 1000 to look at; slot 0 stands for the updates spent choosing the
   * loading sprite rather than for a tile.
   */
  private static int loadIndex;
  private static int loadedCount;
  /**
   * Number of slots load() marked TILE_WANTED; with loadedCount and loadCounter it drives the
   * loading bar, which runs up to loadTotal + 12.
   */
  private static int loadTotal;
  /**
   * Set by draw() when it paints a loading state, so state 1000 starts decoding only after the
   * loading screen has been painted at least once.
   */
  private static boolean loadReady;
  /**
   * State that load() is preparing; finishLoad() and loadDataId() switch on it, and it becomes the
   * pending state when loading ends.
   */
  private static int loadTarget;
  /**
   * Counts finishLoad() calls for the staged targets 1001 and 1002, which run twelve setup steps;
   * every other target jumps straight to 12.
   */
  private static int loadCounter;
  /**
   * Set when start item 102 hands its transition to saveNotice, so the end of state 18 enters the
   * stored target through load() and its tiles are loaded.
   */
  private static boolean pendingTransition;
  /**
   * Menu pages by id, 32 slots; handleMenu() opens ids 1 to 31 directly when a page returns them.
   */
  private static MenuPage[] menus;
  private static boolean levelMenusBuilt;
  /**
   * For each page id, the page that opens when that page is backed out of with command 5 or 7.
   */
  private static int[] menuReturnState;
  /**
   * -1 means no menu is waiting; openMenu() sets it and processQueuedMenu() opens it once state 0
   * is in effect.
   */
  private static int queuedMenu;
  /**
   * Page that state 0 feeds keys, updates and paints; -1 until the first menu opens, and onKey()
   * skips forwarding while it is -1.
   */
  private static int currentMenu = -1;
  /**
   * Twenty menu icons built once in start-up stage 25 through itemSprite(); buildMenus() and the
   * other builders pick icons from it by index.
   */
  private static Sprite[] sprites;
  /**
   * Bit mask of keys: 1 for key 4, 2 for key 6, 4 for key 2, 8 for key 8 and 0x10 for key 5 or a
   * confirming command. Play states keep it as the set of keys held, while intro, message and end
   * screens only test it for nonzero as a sign that a key was pressed. applyState() and
   * processQueuedMenu() clear it.
   */
  public static int heldKeys;
  /**
   * Made in start-up step 20. open(n) reports whether it takes over the screen; callers then enter
   * state 18, where its update result decides what comes next.
   */
  private static SaveNotice saveNotice;
  /**
   * Milliseconds spent in the current timed state; state 2 uses it to hold each picture for 3000
   * ms.
   */
  private static int stateTimer;
  /**
   * Slots shared between states: [0] menu sound request (0 idle, 1 wanted, 2 started), [1] step or
   * percent counter for states 1, 17, 23 and 24, [2] set when stored settings exist, [3] settings
   * changed and not yet saved, [4] and [5] the state and menu for switchTo(), [6] and [7] the
   * state and menu to enter after state 18, [8] the focus of page 0 when it opened.
   */
  public static int[] shared = new int[9];
  /**
   * Set when the save notice ends with result 4 or when start-up hands over to the notice. While
   * set, saveProgress() writes nothing and saveSettings() leaves writes turned off after its own
   * write.
   */
  private static boolean fromSkip;
  /**
   * Set by update() each time a step runs; several draw cases paint and then clear it, so those
   * screens are repainted only after an update has changed them.
   */
  private boolean needsRedraw;
  /**
   * Delay gathered since the last step. A step runs once more than 20 ms has gathered and is
   * capped at 200 ms, so a 900 ms stall still advances the game by only 200 ms.
   */
  private static int frameTime;
  /**
   * Milliseconds spent in state 1002, counted only under the condition in update().
   */
  public static int levelTime;
  /**
   * Milliseconds spent in state 1002, counted for every level.
   */
  public static int playTime;
  /**
   * Three face, style and size rows that start-up step 30 turns into systemFonts.
   */
  private static final int[][] FONT_SPECS = { { Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL },
      { Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL },
      { Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL } };
  public static Font[] systemFonts;
  /**
   * Text renderers from start-up step 60; slots 0, 1 and 3 are filled there, and the menu pages
   * take slots 0 and 1.
   */
  public static TextRenderer[] fonts;
  /**
   * Decoded frame data per tile slot; state 1000 fills it from tileSpriteIds and releaseTiles()
   * drops it.
   */
  public static short[][] tileFrames;
  /**
   * Per tile slot: 0 empty, TILE_WANTED requested, TILE_LOADED decoded into tileFrames. Indices 1
   * to 99 are in use.
   */
  public static byte[] tileStates;
  /**
   * Sprite id per tile slot, read for slots 1 to 99 from a data resource in start-up stage 75;
   * slot 0 stays 0.
   */
  public static int[] tileSpriteIds;
  /**
   * Level under the map cursor and the level being played, 1 to 27; it is saved as one byte and
   * also picks the row used in World.levels.
   */
  public static int currentLevel;
  /**
   * Milliseconds since the map was loaded, up to 512; until it reaches 512 the map and camera code
   * in update() only counts time. load() sets it to 0 and state 22 sets it straight to 512.
   */
  public static int mapEntryTime;
  /**
   * Set by resetClock(), which applyState() calls after every state change.
   */
  public static long clockStart;
  public static boolean g_4;
  public static boolean h_3;
  public static boolean i;
  public static boolean j;
  /**
   * When set, the play cheat on key * pans to World.boss instead of ending the level.
   */
  public static boolean bossLevel;
  public static boolean l_2;
  /**
   * Makes levelTime count in state 1002 whatever the level's type column holds.
   */
  public static boolean forceLevelClock;
  /**
   * Per level 1 to 27: 0 locked, 1 open but not won, 2 to 4 won with 1 to 3 stars (stars plus 1),
   * and 5 for a type 2 result. Index 0 is not a level.
   */
  public static byte[] levelStatus;
  /**
   * Best score per level; recordResult() only ever raises an entry.
   */
  public static int[] levelScores;
  /**
   * Sum of the best star count of every level, at most 81. It decides when the unlock screen
   * appears and which end state chooseEndState() picks, and it is saved in one byte.
   */
  public static int totalStars;
  /**
   * Grows by the stars of every finish, repeats included, unlike totalStars; it is not part of the
   * saved record.
   */
  public static int starsEarned;
  public static byte a_22;
  /**
   * Milliseconds since the end screens or the level menu opened, passed to World.drawScreen as the
   * animation time.
   */
  private static int animFrame;
  /**
   * Unlocks taken so far; unlockThreshold() rises with it and unlocksOffered() stops after six.
   */
  public static int unlocksTaken;
  /**
   * Bit set of taken unlocks, written by takeUnlock() and read by buildUnlockMenu().
   */
  public static int unlockBits;
  /**
   * When set, the next entry into state 0 rebuilds all menus and clears it.
   */
  public static boolean rebuildMenus;
  private boolean introDone;
  private boolean drawNotice;
  /**
   * Notice text wrapped on first paint and then reused by later paints.
   */
  private static String[] wrappedLines;
  private static Font noticeFont;
  /**
   * True when a stored settings record was found; start-up then goes straight to state 1 instead
   * of through switchTo(1, 0).
   */
  private static boolean settingsShown = false;
  private boolean flagX = true;
  private boolean flagY = false;
  private static MenuPage unlockMenu;
  /**
   * Unlock screen phase: 0 waits 500 ms, 1 lets the player choose, 2 to 4 are timed phases on
   * unlockMenu2, and 5 leaves for the map after 500 ms.
   */
  private static byte unlockState;
  private static int unlockTimer;
  /**
   * Focus seen after the last key, so the panel text is replaced only when the focus actually
   * moves.
   */
  private static int unlockSel;
  private static MenuPage unlockMenu2;
  /**
   * -1 means idle. While it is positive the map adds each frame's delay to it and sets it back to
   * -1 once it passes 15000; recordResult() also resets it.
   */
  public static int m_3 = -1;
  public static int panelState;
  public static int panelHeight = 0;
  /**
   * Set when showProgressHint() puts up its hint; the pause menu's command 13 clears it.
   */
  public static boolean progressHintShown;
  public static int panelTimer;
  public static MenuPage messagePanel;
  public static boolean[] a_25;
  /**
   * Four candidate loading sprites; each load builds one at random into its own slot, and
   * introSprite points at it until finishLoad() ends the load.
   */
  private static Sprite[] introSprites;
  private static Sprite introSprite;
  public static String c_7 = "---";
  private static int progressCounter;
  /**
   * Level names by level number 1 to 27, filled by readLevelNames().
   */
  public static String[] levelTitles;
  /**
   * Camera position in 8.8 fixed point, that is pixels shifted left by 8, moved toward camTarget
   * by updateCamera().
   */
  private static int camPos;
  /**
   * Fixed-point units per millisecond; its sign gives the direction of the pan.
   */
  private static int camSpeed;
  private static int camTarget;
  /**
   * Camera window width clamped by sizeCamera(); it also sets the column spacing of camWidth + 26
   * pixels used for camera targets.
   */
  private static int camWidth;
  private static int camHeight;
  /**
   * Map page with one item per level, rebuilt by finishLoad() for targets 13 and 22.
   */
  private static MenuPage mapMenu;
  /**
   * Position in an 8000 ms cycle that updateWave() turns into waveOffset.
   */
  private static int waveTime;
  private static int waveOffset;

  // =========== UNLOCKS =========== //

  public static final int unlockThreshold() {
    // Stars needed for the next unlock, using integer division: for 0 to 5 unlocks taken this
    // gives 10, 24, 37, 51, 64 and 78. For example 2 taken gives 3 * 81 / 6 - 3 = 40 - 3 = 37.
    return (unlocksTaken + 1) * 81 / 6 - 3;
  }

  public static final boolean unlocksOffered() {
    // True while fewer than six unlocks have been taken, that is for counts 0 to 5.
    return unlocksTaken <= 5;
  }

  /**
   * Returns a new MenuPage on each call.
   */
  public Menu newMenu() {
    return new MenuPage();
  }

  /**
   * Routes a key event by state. type 0 is a press and type 1 a release; with type 3, keyCode is a
   * command id such as those registered in registerItems(). Most states only set heldKeys here and
   * leave the reaction to update().
   */
  public void onKey(int keyCode, int type)
  {
    // Game-key form of the code, compared below with the Canvas digit constants; the cheat
    // sequence compares the raw keyCode instead.
    int key = Toolkit.gameKey(keyCode);

    switch (state)
    {
      case 0:
        System.out.println("GS_MENU#############");

        // The cheat sequence is read only on the main menu (page 2) and only from presses.
        if (currentMenu == 2 && type == 0)
        {
          // Completing the sequence sets cheats, which turns off saving and enables the extra keys
          // in the map and play states, then opens menu 9.
          if (keyCode == cheatCode[cheatPos])
          {
            cheatPos++;
            if (cheatPos == cheatCode.length)
            {
              cheatPos = 0;
              cheats = true;
              openMenu(9);
            }
          }
          else
          {
            cheatPos = 0;
          }
        }
        // Any key re-arms the menu sound request after onEvent(0) set it to 0.
        if (shared[0] == 0)
        {
          shared[0] = 1;
        }
        if (currentMenu != -1)
        {
          menus[currentMenu].onKey(keyCode, type);
        }
        break;
      case 2:
        // Key 5 or * marks a key, and update() then ends the intro picture.
        if (type == 0 && (key == Canvas.KEY_NUM5 || key == Canvas.KEY_STAR))
        {
          heldKeys |= 0x10;
        }
        break;
      case 3:
        // Command 14 or key 5 marks a key, which ends the message state in update().
        if (type == 3 && keyCode == 14)
        {
          heldKeys |= 0x10;
        }
        if (type == 0 && key == Canvas.KEY_NUM5)
        {
          heldKeys |= 0x10;
        }
        break;
      case 6:
      case 7:
      case 8:
      case 9:
        System.out.println("GS_CHAPTER_3_OUTRO_ALL_STARS#############");

        // Commands 1 and 2 and key 5 set 0x10 and command 7 sets bit 1; update() reacts to any bit
        // and uses 0x10 to pick between each end screen's two actions.
        if (type == 3 && keyCode == 7)
        {
          heldKeys |= 1;
          break;
        }
        if (type == 3 && keyCode == 2)
        {
          heldKeys |= 0x10;
          break;
        }
        if (type == 3 && keyCode == 1)
        {
          heldKeys |= 0x10;
          break;
        }
        // Other keys go to the page of the current end screen: state 6 uses page 16, 7 page 17, 9
        // page 19 and 8 page 18.
        if (state == 6)
        {
          menus[16].onKey(keyCode, type);
        }
        else if (state == 7)
        {
          menus[17].onKey(keyCode, type);
        }
        else if (state == 9)
        {
          menus[19].onKey(keyCode, type);
        }
        else
        {
          menus[18].onKey(keyCode, type);
        }
        if (type == 0 && key == Canvas.KEY_NUM5)
        {
          heldKeys |= 0x10;
        }
        break;
      case 13:
        System.out.println("GS_MAP#############");

        // The map page sees every key first, so it moves its focus before any cheat key is
        // handled.
        mapMenu.onKey(keyCode, type);
        if (type == 0)
        {
          switch (key)
          {
            case Canvas.KEY_STAR:
              // cheat: complete the current level with all stars
              if (cheats && levelStatus[currentLevel] < 2)
              {
                // Only a level not yet won (status below 2) takes this cheat. Status 4 means three
                // stars, so totalStars gains 3 as if the level had been won with all stars.
                levelStatus[currentLevel] = 4;
                totalStars += 3;
                starsEarned += 3;
                // Level 27 is the last index of levelStatus, so no next level is opened after it.
                if (currentLevel + 1 != 28)
                {
                  levelStatus[currentLevel + 1] = 1;
                }
                // Reloading the map enters state 13, which saves progress; with cheats set that
                // save writes nothing.
                load(13);
              }
              break;
            case Canvas.KEY_NUM7:
              if (cheats)
              {
                // The end stars are placed once, on first use, into a 34-entry array.
                if (World.endStars == null)
                {
                  World.endStars = new short[34];
                  World.placeEndStars();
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
        if (g.debug)
        {
          System.out.println("aKeyCode :" + keyCode);
        }
        break;
      case 18:
        // State 18 hands every key to the save notice.
        saveNotice.onKey(keyCode, type);
        break;
      case 20:
      {
        System.out.println("GS_UNLOCKS#############");

        // Only phase 1 lets the unlock menu move its focus.
        if (unlockState == 1)
        {
          unlockMenu.onKey(keyCode, type);
        }
        else if (unlockState == 3)
        {
        }
        if (type == 0)
        {
          switch (key)
          {
            // Key 5 takes the focused unlock, puts up the progress hint and returns to the map.
            case Canvas.KEY_NUM5:
              panelTimer = 0;
              panelState = 0;
              Toolkit.clearSoftKeys();
              takeUnlock(unlockMenu.focus());
              showProgressHint(3);
              load(13);
              break;
            default:
              break;
          }
        }
        if (type == 3 && keyCode != 0)
        {
          // Command 201 is the unlock menu's first soft key and does the same as key 5 but without
          // the hint; command 5 in phase 1 leaves through phase 5 without taking anything.
          if (keyCode == 201)
          {
            panelTimer = 0;
            panelState = 0;
            Toolkit.clearSoftKeys();
            takeUnlock(unlockMenu.focus());
            load(13);
          }
          else if (keyCode == 5 && unlockState == 1)
          {
            panelTimer = 0;
            panelState = 0;
            switchUnlock(5);
          }
        }
        // If the focus moved, the panel shows the new unlock's text and panelTimer 1 starts the
        // 256 ms pulse in updatePanel().
        int sel = unlockMenu.focus();
        if (unlockSel != sel)
        {
          setPanelText(Toolkit.text(unlockTextId(sel)));
          panelTimer = 1;
          unlockSel = sel;
        }
        break;
      }
      case 21:
        // Command 2 and key 5 set 0x10, which makes update() load the level (1001); command 7 sets
        // 8, which sends update() back to the map.
        if (type == 3 && keyCode == 2)
        {
          heldKeys |= 0x10;
          break;
        }
        if (type == 3 && keyCode == 7)
        {
          heldKeys |= 8;
          break;
        }
        if (type == 0)
        {
          switch (key)
          {
            case Canvas.KEY_NUM5:
              heldKeys |= 0x10;
              heldKeys |= 0x10;
              break;
            default:
              break;
          }
        }
        menus[21].onKey(keyCode, type);
        break;
      case 22:
        System.out.println("GS_CHAPTER_CAMERA_MOVE#############");

        // Command 14 or key 5 ends the camera pan early; command 9 opens the pause menu.
        if (type == 3 && keyCode == 14)
        {
          heldKeys |= 0x10;
        }
        if (type == 0 && key == Canvas.KEY_NUM5)
        {
          heldKeys |= 0x10;
        }
        if (type == 3 && keyCode == 9)
        {
          openMenu(4);
        }
        break;
      case 1001:
        System.out.println("GS_PLAY_CATAPULT###############");

        // While the catapult shows its result (state 2) its result page gets the keys; in state 5
        // the message page does.
        if (Catapult.state == 2)
        {
          Catapult.resultPage.onKey(keyCode, type);
        }
        else if (World.messagePage != null && Catapult.state == 5)
        {
          World.messagePage.onKey(keyCode, type);
        }

        if (type == 0)
        {
          switch (key)
          {
            case Canvas.KEY_STAR:
              // Ends the catapult round at once unless g_4 is set, copying Catapult.hits into both
              // counters first.
              if (cheats && !g_4)
              {
                hidePanel();
                Level.catapultHits = World.broughtIn = Catapult.hits;
                Catapult.state = 3;
              }
              break;
            case Canvas.KEY_NUM2:
              heldKeys |= 4;
              break;
            case Canvas.KEY_NUM4:
              heldKeys |= 1;
              break;
            case Canvas.KEY_NUM5:
              heldKeys |= 0x10;
              Catapult.fire = true;
              break;
            case Canvas.KEY_NUM6:
              heldKeys |= 2;
              break;
            case Canvas.KEY_NUM8:
              heldKeys |= 8;
              break;
            default:
              break;
          }
        }
        // Press (type 0) sets a bit in heldKeys and release (type 1) clears it, so heldKeys holds
        // the keys currently down.
        if (type == 1)
        {
          switch (key)
          {
            case Canvas.KEY_NUM2:
              heldKeys &= ~4;
              break;
            case Canvas.KEY_NUM4:
              heldKeys &= ~1;
              break;
            case Canvas.KEY_NUM5:
              heldKeys &= ~0x10;
              Catapult.fire = false;
              break;
            case Canvas.KEY_NUM6:
              heldKeys &= ~2;
              break;
            case Canvas.KEY_NUM8:
              heldKeys &= ~8;
              break;
            default:
              break;
          }
        }
        // On the result screen command 202 restarts the round and 203 or 13 returns to the map;
        // the break keeps the pause command below from firing.
        if (Catapult.state == 2)
        {
          if (type == 3 && keyCode == 202)
          {
            Toolkit.clearSoftKeys();
            Toolkit.setSoftKey(9, 0);
            Catapult.restart();
            heldKeys &= ~0x10;
            break;
          }
          if (type == 3 && (keyCode == 203 || keyCode == 13))
          {
            Toolkit.clearSoftKeys();
            Toolkit.setSoftKey(9, 0);
            load(13);
          }
          break;
        }
        if (Catapult.state == 5)
        {
          // These two checks test keyCode alone, whatever the event type.
          if (keyCode == 1)
          {
            Catapult.fire = true;
          }
          if (keyCode == 5)
          {
            World.messageTime = 0;
            World.messageX = 0;
            World.messagePage.open();
            Catapult.state = 5;
          }
          break;
        }
        // Command 9 opens the pause menu.
        if (type == 3 && keyCode == 9)
        {
          openMenu(4);
        }
        break;
      case 1002:
        System.out.println("GS_PLAY_LEVEL###############");

        if (World.messagePage != null && Level.state == 3)
        {
          World.messagePage.onKey(keyCode, type);
        }

        // Level state 6 takes only two commands: 202 loads the catapult part again and 203 or 13
        // returns to the map.
        if (Level.state == 6)
        {
          if (type == 3 && keyCode == 202)
          {
            Toolkit.clearSoftKeys();
            Toolkit.setSoftKey(9, 0);
            load(1001);
            heldKeys &= ~0x10;
          }
          else if (type == 3 && (keyCode == 203 || keyCode == 13))
          {
            Toolkit.clearSoftKeys();
            Toolkit.setSoftKey(9, 0);
            load(13);
          }
        }
        else if (type == 3)
        {
          if (keyCode == 9)
          {
            openMenu(4);
          }
          // In level states 3 or 7 command 1 fires and sets the level back to state 3.
          if ((Level.state == 3 || Level.state == 7) && keyCode == 1)
          {
            Level.state = 3;
            Level.fire = true;
          }
        }
        if (type == 0)
        {
          switch (key)
          {
            case Canvas.KEY_STAR:
              // Collects each diamond, then either pans to the boss or sets level state 2.
              if (cheats && !g_4)
              {
                hidePanel();
                // all diamonds
                int itemCount = World.diamondCount();
                for (int i = 0; i < itemCount; i++)
                {
                  World.collect(7, 1);
                }

                if (bossLevel)
                {
                  // go to boss
                  Level.panTime = 0;
                  Level.state = 5;
                  // The boss is centred by subtracting half the screen from its position; the pan
                  // lasts 3500 ms.
                  World.panTo(World.boss.x - (screenWidth >> 1), World.boss.y - (screenHeight >> 1),
                      3500);
                  break;
                }
                Level.state = 2;
              }
              break;
            case Canvas.KEY_NUM2:
              heldKeys |= 4;
              break;
            case Canvas.KEY_NUM4:
              heldKeys |= 1;
              break;
            case Canvas.KEY_NUM5:
              heldKeys |= 0x10;
              // Key 5 moves level state 7 to 3 or restarts from state 6; fire is set in every
              // case, including after the restart.
              if (Level.state == 7)
              {
                Level.state = 3;
              }
              else if (Level.state == 6)
              {
                Toolkit.clearSoftKeys();
                Toolkit.setSoftKey(9, 0);
                load(1001);
                heldKeys &= ~0x10;
              }
              Level.fire = true;
              break;
            case Canvas.KEY_NUM6:
              heldKeys |= 2;
              break;
            case Canvas.KEY_NUM8:
              heldKeys |= 8;
              break;
            default:
              break;
          }
        }
        if (type == 1)
        {
          switch (key)
          {
            case Canvas.KEY_NUM2:
              heldKeys &= ~4;
              break;
            case Canvas.KEY_NUM4:
              heldKeys &= ~1;
              break;
            case Canvas.KEY_NUM5:
              heldKeys &= ~0x10;
              Level.fire = false;
              break;
            case Canvas.KEY_NUM6:
              heldKeys &= ~2;
              break;
            case Canvas.KEY_NUM8:
              heldKeys &= ~8;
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
    // 81 stars is 27 levels at 3 stars; that total chooses end state 9, anything less state 7.
    // Neither target marks tiles, so load() switches to it directly.
    if (totalStars >= 81)
    {
      load(9);
    }
    else
    {
      load(7);
    }
  }

  public void onEvent(int event)
  {
    // Event 2 starts the start-up steps of state 24.
    if (event == 2)
    {
      setState(24);
    }
    if (event == 0)
    {
      // Event 0 clears the menu sound request and key repeat, then opens the pause menu over play,
      // map and other screens, or the main menu during the intro (state 2); start-up, loading and
      // the listed menu states are left as they are.
      shared[0] = 0;
      MenuPage.repeatKey = 0;
      if (state != 1 && state != 1000 && state != 24)
      {
        if (state != 0 && state != 16 && state != 14 && state != 15 && state != 1 && state != 24 && state != 18 && state != 2)
        {
          openMenu(4);
        }
        else if (state == 2)
        {
          openMenu(2);
        }
      }
    }
    if (event == 1)
    {
      // Event 1 clears key state and re-arms the menu sound for state 18 and for pages other than
      // 0, 1, 3, 4 and 5.
      introDone = false;
      drawNotice = false;
      if (state == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0 && currentMenu != 3 || state == 18)
      {
        shared[0] = 1;
      }
      MenuPage.repeatKey = 0;
      heldKeys = 0;
    }
    if (event == 5)
    {
      // Event 5 frees decoded tiles and enters state 18; with shared[6] 0 and shared[7] 2 the main
      // menu opens when that state ends.
      releaseTiles();
      setState(18);
      shared[6] = 0;
      shared[7] = 2;
    }
  }

  private static void enterDebug()
  {
  }

  public final void resetClock() {
    clockStart = System.currentTimeMillis();
  }

  /**
   * Per-frame update, dispatched on state, with pending state and menu changes applied first. Any
   * exception is printed and the frame is dropped.
   */
  public void update(int anUpdateDelay)
  {
    // Menu throttling is skipped only in states 1001, 1002, 1004 and 13.
    if (state != 1002 && state != 13 && state != 1004 && state != 1001)
    {
      LoopCanvas.throttleMenu();
    }
    try
    {
      // The order matters: openMenu() requests state 0, and processQueuedMenu() opens its page
      // only once applyState() has made state 0 current.
      applyState();
      processQueuedMenu();

      // On most pages this asks for the menu sound; shared[0] moves from 1 to 2 only if Sound.play
      // accepts, otherwise the request is tried again next update.
      if (state == 0 && currentMenu != 4 && currentMenu != 5 && currentMenu != 1 && currentMenu != 0 && currentMenu != 20 && currentMenu != 6 && currentMenu != 24 && currentMenu != 3
          && shared[0] == 1 && Sound.play(196612, -1, false))
      {
        shared[0] = 2;
      }

      switch (state)
      {
        case 0:
          // Pages 2 and above step on the 20 ms tick with the step capped at 200; pages 0 and 1
          // step on every update.
          if (currentMenu >= 2)
          {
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

          if (heldKeys != 0)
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
            heldKeys = 0;
          }

          // A key at 1200 ms sets the timer to 3000, and with introStage already 3 the intro then
          // ends in the same update.
          if (stateTimer >= 3000 && introStage < 3)
          {
            introStage++;
            stateTimer = 0;
          }
          // The condition reads as (timer at least 3000 and stage 3) or stage 4. The intro
          // pictures are dropped before the main menu opens; images[3] and images[5] stay.
          if (stateTimer >= 3000 && introStage == 3 || introStage == 4)
          {
            images[2] = null;
            images[4] = null;
            images[0] = null;
            images[1] = null;

            setState(0);
            openMenu(2);
          }
          return;
        case 3:
        {
          // isMessageDone() returns false in this class, so only a key ends state 3, and it always
          // leads to the map.
          boolean msgExit = isMessageDone(anUpdateDelay);

          if (heldKeys != 0)
          {
            msgExit = true;
          }
          if (msgExit)
          {
            load(13);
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
            // Each end state steps its own page: 6 page 16, 9 page 19, 8 page 18 and 7 page 17.
            if (state == 6)
            {
              menus[16].update(frameTime);
            }
            else if (state == 9)
            {
              menus[19].update(frameTime);
            }
            else if (state == 8)
            {
              menus[18].update(frameTime);
            }
            else
            {
              menus[17].update(frameTime);
            }
            updateCamera(frameTime);

            animFrame += frameTime;
            // On a key, state 8 picks the final end state, state 6 returns to the main menu
            // (resetting progress first when 0x10 is set), and states 7 and 9 either record a type
            // 3 result (0x10) or move to state 6.
            if (heldKeys != 0)
            {
              if (state == 8)
              {
                chooseEndState();
              }
              else if (state != 7 && state != 9)
              {
                if (state == 6)
                {
                  if ((heldKeys & 0x10) != 0)
                  {
                    resetProgress();
                  }
                  openMenu(2);
                }
                else
                {
                  load(22);
                }
              }
              else if ((heldKeys & 0x10) != 0)
              {
                // Type 3 matches none of the scoring branches of recordResult(), so only its level
                // opening and the unlock or map load take effect.
                recordResult(3);
              }
              else
              {
                setState(6);
              }
            }
            needsRedraw = true;
            frameTime = 0;
          }
          return;
        case 13:
          break;
        case 16:
          if (g.debug)
          {
            return;
          }
          return;
        case 17:
          restoreState();
          return;
        case 18:
        {
          // A nonzero result ends the notice. shared[6] then names the next state, with 0 meaning
          // the page in shared[7] and 17 meaning a settings save followed by start-up.
          int panelResult = saveNotice.update(anUpdateDelay);

          if (panelResult != 0)
          {
            // Result 4 marks the skip path, which suppresses saving progress and is passed on to
            // Toolkit.allowWrites in saveSettings.
            fromSkip = panelResult == 4;

            // Result 3 for a map target returns to the main menu instead.
            if (panelResult == 3 && shared[6] == 13)
            {
              openMenu(2);
              return;
            }
            if (shared[6] == 17)
            {
              switchTo(1, 0);
              return;
            }
            if (shared[6] == 0)
            {
              openMenu(shared[7]);
              return;
            }
            // A transition set from menu item 102 has to load tiles, so it goes through load()
            // rather than setState().
            if (pendingTransition)
            {
              load(shared[6]);
              pendingTransition = false;
              return;
            }
            setState(shared[6]);
          }
          return;
        }
        case 20:
          updateUnlocks(anUpdateDelay);
          return;
        case 21:
        {
          animFrame += anUpdateDelay;
          menus[21].update(anUpdateDelay);

          if (heldKeys != 0)
          {
            if ((heldKeys & 0x10) != 0)
            {
              load(1001);
              return;
            }
            World.restartAnimation = true;
            setState(13);
          }
          return;
        }
        case 22:
          // Forcing mapEntryTime to 512 lets the pan begin at once; the break then runs the shared
          // map and camera code after the switch.
          mapEntryTime = 512;
          break;
        case 23:
          // One stage per update, checked from the highest value down so each runs in its own
          // frame: 0 becomes 25, then 25 registers commands, then 75 rebuilds the menus, then 100
          // saves settings and reopens page 5.
          if (shared[1] == 100)
          {
            switchTo(0, 5);
            return;
          }
          if (shared[1] == 75)
          {
            buildMenus(true);
            shared[1] = 100;
            return;
          }
          if (shared[1] == 25)
          {
            registerItems();
            shared[1] = 75;
            return;
          }
          shared[1] = 25;
          return;
        case 24:
          initStep();
          return;
        case 1000:
          // Decoding waits until draw() has shown the loading screen. Each update handles at most
          // one slot, so a load takes about one update per wanted tile plus a few for the loading
          // sprite and the first scan.
          if (loadReady)
          {
            if (loadedCount < loadTotal && loadIndex < 100)
            {
              // Slot 0 takes two updates when a loading sprite is needed: one builds a random
              // sprite from tile ids 94 to 97 and returns, the next sees introSprite set and moves
              // on. Target 3 paints images[5] instead and uses no sprite.
              if (loadIndex == 0)
              {
                if (introSprites == null)
                {
                  introSprites = new Sprite[4];
                }

                if (loadTarget != 3)
                {
                  if (introSprite == null)
                  {
                    int rand = World.random(4);
                    switch (rand)
                    {
                      case 0:
                        introSprites[rand] = new Sprite(Sprite.frames(tileSpriteIds[94]), false);
                        break;
                      case 1:
                        introSprites[rand] = new Sprite(Sprite.frames(tileSpriteIds[95]), false);
                        break;
                      case 2:
                        introSprites[rand] = new Sprite(Sprite.frames(tileSpriteIds[96]), false);
                        break;
                      case 3:
                        introSprites[rand] = new Sprite(Sprite.frames(tileSpriteIds[97]), false);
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
              // A wanted slot is decoded and marked loaded; loadedCount counts it toward the bar.
              if (tileStates[loadIndex] == TILE_WANTED)
              {
                // Tile data left in tileFrames from an earlier load is reused. A slot is only
                // decoded from tileSpriteIds when its entry is null.
                if (tileFrames[loadIndex] == null)
                {
                  tileFrames[loadIndex] = Sprite.frames(tileSpriteIds[loadIndex]);
                }
                loadedCount++;
                tileStates[loadIndex] = TILE_LOADED;
              }
              if (loadedCount < loadTotal)
              {
                // The scan moves on to the next wanted slot, stopping at 100.
                while (loadIndex < 100 && tileStates[loadIndex] != TILE_WANTED)
                {
                  loadIndex++;
                }
              }
              return;
            }
            // Called on every update once the tiles are done, until loadCounter reaches 12; each
            // call is one setup step for the staged targets.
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
            // Catapult.update gets the capped step, never more than 200 ms.
            Catapult.update(frameTime);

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
            Level.update(frameTime);

            // levelTime runs only when forceLevelClock is set or the level type in column 3 is 2.
            // playTime always runs.
            if (forceLevelClock || World.levels[currentLevel][3] == 2)
            {
              levelTime += frameTime;
            }
            playTime += frameTime;

            needsRedraw = true;
            frameTime = 0;
          }
          return;
        default:
          return;
      }

      // map and camera move
      frameTime += anUpdateDelay;

      // Shared by states 13 and 22, which leave the switch with break instead of return.
      if (frameTime > 20)
      {
        if (frameTime > 200)
        {
          frameTime = 200;
        }

        // For the first 512 ms after a load the map only counts time; the page and the camera
        // wait.
        if (mapEntryTime < 512)
        {
          mapEntryTime += frameTime;
        }
        else
        {
          if (state == 22)
          {
            updateCamera(frameTime);
          }
          // The pan ends when the camera reaches its target or a key has been marked, and the
          // position snaps to the target.
          if (state == 22 && (camPos == camTarget || heldKeys != 0))
          {
            setState(13);
            camPos = camTarget;
          }

          if (state == 13)
          {
            updatePanel(frameTime);
            // m_3 grows by the raw delay, not by the capped step.
            if (m_3 > 0)
            {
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

          // A page event with [0] 0 opens the pause menu; any other event picks the focused level,
          // sending won levels to the level menu (state 21) and others to the catapult part
          // (1001).
          int[] mapMenuEvent = mapMenu.update(anUpdateDelay);
          if (mapMenuEvent != null)
          {
            if (mapMenuEvent[0] == 0)
            {
              openMenu(4);
            }
            else
            {
              currentLevel = mapMenu.focus();
              // already played levels go to the level menu
              if (levelStatus[currentLevel] >= 2)
              {
                World.restartAnimation = true;
                setState(21);
              }
              else
              {
                load(1001);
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
      // An exception ends only this update; the next one starts normally.
      ex.printStackTrace();
    }
  }

  /**
   * Finishes a load for loadTarget; for 1001 and 1002 the argument is the setup step, 0 to 11.
   */
  private static void finishLoad(int loadTime)
  {
    boolean oneShot = true;

    // Cases 13 and 22 fall through into the code for 20 and 1001 after building the map page.
    switch (loadTarget)
    {
      case 3:
        prepareIntro();
        break;
      case 13:
      case 22:
        readLevelNames();
        k();

        mapMenu = new MenuPage();
        // Item slots follow level numbers, so slot 0 stays empty.
        mapMenu.init(0, levelTitles.length, 0);
        mapMenu.setTitle(Toolkit.text(104), null, 1);
        // Map entries are levels 1 to 27. Index 0 of levelTitles and levelStatus is never a level,
        // and levels with status 0 are disabled.
        for (int i = 1; i != 28; i++)
        {
          mapMenu.setItem(i, 0, levelTitles[i], null, i);
          if (levelStatus[i] < 1)
          {
            mapMenu.setSlotState(i, 1);
          }
        }
        mapMenu.setSoftKey(1, 0);
        mapMenu.setSoftKey(9, 1);

        mapMenu.layout(screenWidth, screenHeight);
        mapMenu.layout(0, 0, screenWidth, screenHeight);
        // The map opens with the cursor on currentLevel.
        mapMenu.setFocus(currentLevel);
      case 20:
      case 1001:
        // loadTime is 0 on the only call for one-shot targets and on the first of the twelve for
        // 1001, so the scenery is read once per load; read errors are ignored.
        if (loadTime == 0)
        {
          try
          {
            World.readScenery(Toolkit.data(131072), 44, false, 4);
            Toolkit.rest(4);
          }
          catch (Exception ex)
          {
          }

          // The star sprites use tile slots 99, 77 and 32, which load() marks for targets 13, 20
          // and 22. The full and empty stars are built only when missing.
          if (loadTarget != 1001)
          {
            World.starsIcon = new Sprite(tileFrames[99], false);
            if (World.fullStar == null || World.emptyStar == null)
            {
              World.fullStar = new Sprite(tileFrames[77], false);
              World.emptyStar = new Sprite(tileFrames[32], false);
            }
          }
        }

        if (loadTarget == 1001)
        {
          oneShot = false;
          if (loadTime == 0)
          {
            Toolkit.rest(4);
          }
          // Catapult.setUp runs once per step, twelve times in all.
          Catapult.setUp(loadTime);
        }
        else if (loadTarget == 20)
        {
          buildUnlockMenu();
        }
        else if (loadTarget == 22)
        {
          // Target 22 pans from eight column strides back to level 1. With camWidth 180 the camera
          // starts at 8 * 206 << 8 = 421888 and the target is -7680, so camSpeed is -429568 / 9000
          // = -47 after truncation and the pan takes a little over 9100 ms.
          currentLevel = 1;
          camPos = 8 * (camWidth + 26) << 8;
          computeCameraTarget(9000, 1);
        }
        break;
      case 1002:
        oneShot = false;
        Level.setUp(loadTime);
        break;
      default:
        break;
    }

    // One-shot targets jump loadCounter to 12 and finish now; staged targets advance one step per
    // update.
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
      // The target state is requested only after the last step, and the loading sprite is let go
      // here.
      Toolkit.collectGarbage();
      pendingState = loadTarget;
      introSprite = null;
    }
  }

  public static final void setState(int aState)
  {
    System.out.println("aGameState:" + aState);
    pendingState = aState;
  }

  public static final void openMenu(int aMenu)
  {
    // Only play, map and menu states are remembered, so a chain of menus keeps the state it
    // started from.
    if (prevState == 1001 || prevState == 1002 || prevState == 13 || prevState == 0)
    {
      returnState = prevState;
    }

    // Pages exist only in state 0, so opening one always asks for state 0.
    pendingState = 0;
    queuedMenu = aMenu;
  }

  /**
   * A queued menu opens only once state 0 is in effect, so openMenu() can be called from any state.
   */
  private static final void processQueuedMenu()
  {
    if (queuedMenu != -1 && state == 0)
    {
      currentMenu = queuedMenu;
      menus[currentMenu].open();
      queuedMenu = -1;

      // Page 0's focus is kept in shared[8] as it opens.
      if (currentMenu == 0)
      {
        shared[8] = menus[currentMenu].focus();
      }

      // The test reduces to pages 3, 4 and 5: opening one of them stops sound and re-arms the menu
      // sound request.
      if (currentMenu != 1 && currentMenu != 0 && (currentMenu == 4 || currentMenu == 5 || currentMenu == 3))
      {
        Sound.stop(false);
        shared[0] = 1;
      }

      // Keys held across the switch must not act on the new page.
      heldKeys = 0;
      MenuPage.repeatKey = 0;
    }
  }

  /**
   * Applies the state requested through setState() or openMenu(). A state change therefore takes
   * effect at the start of the next update, and the last request in a frame wins.
   */
  private static final void applyState()
  {
    if (pendingState == -1)
    {
      return;
    }

    // Keys pressed in the old state are not carried into the new one.
    heldKeys = 0;
    prevState = state;
    state = pendingState;
    pendingState = -1;

    // Rebuilt on every change because its resume item and its play item depend on prevState; this
    // call can also replace prevState with returnState.
    buildPauseMenu();

    switch (state)
    {
      case 0:
        stateTimer = 0;
        heldKeys = 0;
        if (rebuildMenus)
        {
          buildMenus(true);
          rebuildMenus = false;
        }

        // Returning from state 16 or 14, or from 18 unless shared[7] is 1, starts the menu sound
        // here.
        if (prevState == 16 || prevState == 14 || (prevState == 18 && shared[7] != 1))
        {
          Sound.play(196612, -1, false);
        }
        break;
      // State 23 stops sound and then shares state 1's reset; both restart their step counter at
      // 0.
      case 23:
        Sound.stop(false);
      case 1:
        shared[1] = 0;
        stateTimer = 0;
        heldKeys = 0;
        LoopCanvas.instance().resetClock();

        Toolkit.clearSoftKeys();
        break;
      case 2:
        stateTimer = 0;
        heldKeys = 0;
        break;
      case 3:
        prepareMessage();
        break;
      // State 5 clears the step counter and then shares state 1000's reset.
      case 5:
        shared[1] = 0;
      case 1000:
        heldKeys = 0;
        Toolkit.clearSoftKeys();
        Sound.stop(false);
        break;
      case 6:
      case 7:
      case 8:
      case 9:
        stateTimer = 0;
        heldKeys = 0;
        animFrame = 0;

        // Each end state opens its own page: 8 page 18, 6 page 16, 7 page 17 and 9 page 19.
        if (state == 8)
        {
          menus[18].open();
        }
        else if (state == 6)
        {
          menus[16].open();
        }
        else if (state == 7)
        {
          menus[17].open();
        }
        else if (state == 9)
        {
          menus[19].open();
        }
        break;
      case 13:
        World.messagePage = null;
        // Entering the map always saves progress first, so results from recordResult() are stored
        // before any end screen is chosen.
        saveProgress();
        // After a level has ended, the last level leads to chooseEndState(); otherwise status 4 or
        // more on every level 1 to 27 leads to end state 9.
        if (World.levelEnded)
        {
          World.levelEnded = false;
          boolean mapComplete = true;
          for (int i = 1; i != levelStatus.length; i++)
          {
            if (levelStatus[i] < 4)
            {
              mapComplete = false;
            }
          }

          if (World.lastLevelDone)
          {
            World.lastLevelDone = false;
            chooseEndState();
          }
          else if (mapComplete)
          {
            load(9);
          }
        }

        // Coming from the pan (22) the map sound is already playing.
        if (prevState != 22)
        {
          Sound.play(196613, -1, false);
        }

        setMapBackground();
        break;
      case 16:
        if (g.debug)
        {
          enterDebug();
        }
        break;
      case 18:
        Sound.stop(true);
        Toolkit.clearSoftKeys();
        break;
      case 20:
        if (unlockState == 1)
        {
          unlockMenu.open();
        }
        break;
      case 21:
        animFrame = 0;
        heldKeys = 0;
        menus[21].open();
        break;
      case 22:
        cameraNoop(0);

        Toolkit.clearSoftKeys();
        Toolkit.setSoftKey(14, 0);

        stateTimer = 0;
        heldKeys = 0;
        animFrame = 0;

        Sound.play(196613, -1, false);
        break;
      case 24:
        shared[1] = 0;
        break;
      case 1001:
        if (prevState != 0 && prevState != 17 && prevState == 1001)
        {
        }
        // The page the catapult part was showing before the menu is reopened; otherwise only the
        // pause command is offered.
        if (Catapult.state == 2)
        {
          Catapult.resultPage.open();
        }
        else if (Catapult.state != 4 && Catapult.state != 5)
        {
          Toolkit.clearSoftKeys();
          Toolkit.setSoftKey(9, 0);
        }
        else
        {
          World.messagePage.open();
        }

        Sound.play(262144, -1, false);
        break;
      case 1002:
        if (prevState != 0 && prevState != 17 && prevState == 1002)
        {
        }
        // Level states 2, 3 and 7 reopen the message page; the others offer only the pause
        // command.
        if (Level.state != 2 && Level.state != 3 && Level.state != 7)
        {
          Toolkit.clearSoftKeys();
          Toolkit.setSoftKey(9, 0);
        }
        else
        {
          World.messagePage.open();
        }
        Sound.play(262145, -1, false);
        break;
      default:
        break;
    }

    // The new state's first step starts from zero, and the clock restarts.
    frameTime = 0;
    LoopCanvas.instance().resetClock();
  }

  /**
   * Record "g" layout, which loadProgress must read in the same order: byte a_22, byte totalStars,
   * int unlocksTaken, int unlockBits, 28 status bytes, 28 score ints, 33 booleans, byte
   * currentLevel. That is 184 bytes.
   */
  private static void saveProgress()
  {
    // Nothing is written while cheats is set or when the session came in through the panel's skip
    // path.
    if (!cheats && !fromSkip) {
      // The record is built in memory and written whole, so a reader never sees part of a save.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
        dos.writeByte(a_22);
        // totalStars is stored in one byte and read back sign-extended. It is at most 27 levels
        // times 3 = 81, so it fits.
        dos.writeByte(totalStars);
        dos.writeInt(unlocksTaken);
        dos.writeInt(unlockBits);

        // progress
        for (int i = 0; i < levelStatus.length; i++)
          dos.writeByte(levelStatus[i]);

        // scores
        for (int i = 0; i < levelScores.length; i++)
          dos.writeInt(levelScores[i]);

        for (int i = 0; i < a_25.length; i++) {
          dos.writeBoolean(a_25[i]);
        }

        // last cursor
        dos.writeByte(currentLevel);

        Toolkit.writeRecord("g", baos.toByteArray());
      } catch (Exception ex) {
        // If any write throws, null is passed for "g" in place of the partial record.
        Toolkit.writeRecord("g", null);
      }
    }

    // Runs even when nothing is written.
    Toolkit.rest(4);
  }

  private static void resetProgress()
  {
    // Level 1 is always open after a reset; index 0 is not touched.
    levelStatus[1] = 1;
    levelScores[1] = 0;

    for (int i = 2; i < levelStatus.length; i++) {
      levelStatus[i] = 0;
      levelScores[i] = 0;
    }

    for (int i = 0; i < a_25.length; i++) {
      a_25[i] = false;
    }

    a_22 = 1;
    totalStars = 0;
    unlocksTaken = 0;
    unlockBits = 0;
    currentLevel = 1;
    progressCounter = 0;

    // Passes null for record "g" in place of the stored progress.
    Toolkit.writeRecord("g", null);
  }

  private static void loadProgress()
  {
    // Fresh arrays of 28 levels and 33 flags; their lengths fix how many values are read back.
    levelStatus = new byte[28];
    levelScores = new int[28];
    a_25 = new boolean[33];

    byte[] buffer = Toolkit.readRecord("g");
    if (buffer != null) {
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        DataInputStream dis = new DataInputStream(bais);

        a_22 = dis.readByte();
        totalStars = dis.readByte();
        unlocksTaken = dis.readInt();
        unlockBits = dis.readInt();

        // level status
        for (int i = 0; i < levelStatus.length; i++)
          levelStatus[i] = dis.readByte();
        for (int i = 0; i < levelScores.length; i++)
          levelScores[i] = dis.readInt();
        for (int i = 0; i < a_25.length; i++) {
          a_25[i] = dis.readBoolean();
        }
        // currentLevel comes back as a signed byte, which covers 1 to 27.
        currentLevel = dis.readByte();
      }
      catch (Exception ex)
      {
        // A short or broken record falls back to a full reset.
        resetProgress();
      }
    }
    else
    {
      resetProgress();
    }
    Toolkit.rest(4);
  }

  /**
   * Steps the current page and acts on its result: [0] 1 means an item with id [1] was chosen, and
   * [0] 0 means command [1] was given.
   */
  private static final void handleMenu()
  {
    int[] result = menus[currentMenu].update(LoopCanvas.instance().frameDelay());

    // Keeps asking for the menu sound on pages other than those listed while no menu is queued.
    if (state == 0 && currentMenu != 1 && currentMenu != 0 && currentMenu != 6 && currentMenu != 4 && currentMenu != 5 && currentMenu != 20 && currentMenu != 3 && currentMenu != 24 && queuedMenu == -1
        && shared[0] == 1)
    {
      Sound.play(196612, -1, false);
    }

    if (result != null)
    {
      if (result[0] == 1) {
        int gotoID = result[1];
        // Ids 1 to 31 name pages, opened with focus on the first item; larger ids are actions
        // handled below.
        if (gotoID > 0 && gotoID < 32)
        {
          openMenu(gotoID);

          if (menus[gotoID] != null)
            menus[gotoID].setFocus(0);
        }

        if (g.debug && gotoID == 104) {
          debugChosen = true;
          System.out.println("IIIIIIIIIII");
        }

        // Item 111 hands over to the save notice, after which the main menu opens.
        if (gotoID == 111) {
          shared[6] = 0;
          shared[7] = 2;
          saveNotice.open(4);
          setState(18);
        }
        // Item 109 enters start-up state 1.
        if (gotoID == 109) {
          setState(1);
        }

        // Item 106 is the sound value of pages 4 and 5: slot 3's value becomes both volume and
        // sound level, an effect is played, the settings are flagged as changed, and both pages
        // are updated to the new value.
        if (gotoID == 106) {
          MenuPage menu = menus[currentMenu];
          Toolkit.setVolume(menu.value(3));
          Toolkit.setSoundLevel(menu.value(3));
          Toolkit.playEffect(262146, 1);

          shared[3] = 1;

          refreshSoundItems();
        }

        // Start: a first visit (level 2 still locked) pans the camera from level 1, then the
        // unlock screen is shown if one is available, and otherwise the map. When the panel claims
        // the transition, the choice is stored in shared[6] and runs after state 18.
        if (gotoID == 102) {
          // When the notice does not take over, the same choice is made at once through load().
          if (saveNotice.open(3)) {
            pendingTransition = true;
            if (levelStatus[2] == 0) {
              currentLevel = 1;
              shared[6] = 22;
            }
            else if (unlocksOffered() && unlockThreshold() <= totalStars) {
              shared[6] = 20;
            }
            else {
              shared[6] = 13;
            }

            setState(18);
          }
          else if (levelStatus[2] == 0) {
            currentLevel = 1;
            load(22);
          }
          else if (unlocksOffered() && unlockThreshold() <= totalStars) {
            load(20);
          }
          else {
            load(13);
          }
        }

        if (gotoID == 113) {
          // Settings changed in the pause menu are saved through state 17, which then enters the
          // load (1000) that load(1001) has set up.
          load(1001);
          if (shared[3] == 1)
          {
            switchTo(1000, -1);
          }
        }

        // Item 108 resumes prevState; changed settings go through state 17 first to be saved.
        if (gotoID == 108) {
          if (shared[3] == 1)
          {
            switchTo(prevState, -1);
          }
          else
          {
            setState(prevState);
            // Clearing these keeps a later pause menu from pointing at the state just resumed.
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
          // Backing out of pages 4 or 5 with changed settings goes through state 17 so they are
          // saved; otherwise the page's return page opens at once. Leaving page 5 also restarts
          // the menu sound.
          if (currentMenu != 4 && currentMenu != 5 || shared[3] != 1)
          {
            openMenu(menuReturnState[currentMenu]);
          }
          else
          {
            switchTo(0, menuReturnState[currentMenu]);
          }

          if (currentMenu == 5)
          {
            Sound.play(196612, -1, false);
            shared[0] = 2;
          }
        }

        // Command 13 is the pause menu's second soft key. From play or map it asks for
        // confirmation on page 24 and remembers prevState; from elsewhere it saves settings and
        // returns to the main menu.
        if (gotoID == 13) {
          panelState = 0;
          panelTimer = 0;
          progressHintShown = false;
          if (prevState != 1001 && prevState != 1002 && prevState != 13 && prevState != 0)
          {
            switchTo(0, 2);
          }
          else
          {
            savedState = prevState;
            openMenu(24);
          }
        }

        switch (currentMenu) {
          // Page 1: item 2 turns sound on, at level 3 when it was off; any other item turns it
          // off. Both then save settings and go on to start-up state 1.
          case 1:
            if (gotoID == 2) {
              if (Toolkit.soundLevel() == 0)
                Toolkit.setSoundLevel(3);
            }
            else {
              Toolkit.setSoundLevel(0);
            }

            switchTo(1, 0);
            break;
          case 2:
            if (gotoID == 6) {
              exitAsked = true;
              openMenu(3);
            }
            break;
          // Page 3: item 2 confirms the exit; anything else returns to the main menu.
          case 3:
            if (gotoID == 2) {
              exitConfirmed = true;
              break;
            }
            exitAsked = false;
            openMenu(2);
            break;
          case 7:
            if (gotoID == 1) {
              openMenu(5);
            }
            break;
          case 9:
            if (gotoID == 5) {
              openMenu(menuReturnState[currentMenu]);
            }
            break;
          case 20:
            if (gotoID == 7) {
              openMenu(menuReturnState[currentMenu]);
              break;
            }
            // Page 20: item 2 wipes progress and returns to the main menu.
            if (gotoID == 2) {
              resetProgress();
              openMenu(2);
            }
            break;
          case 24:
          case 25:
            // Cancelling page 24 or 25 restores the play state and rebuilds the pause menu so its
            // resume item points there again.
            if (gotoID == 7) {
              openMenu(menuReturnState[currentMenu]);

              prevState = savedState;
              buildPauseMenu();
              break;
            }
            // Item 2 quits to the main menu through a settings save.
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
   * shared[1] as a percentage between stages.
   */
  private static final void updateStartup(int delay)
  {
    // Negative delays are ignored.
    if (delay > 0)
      stateTimer += delay;

    if (shared[1] == 0)
    {
      shared[1] = 25;
    }
    else if (shared[1] == 25)
    {
      // Stage 25 loads the images, prefetches sounds and builds the twenty menu icons once.
      introText = Toolkit.text(4);
      loadImages();
      prepareSounds();
      shared[0] = 1;
      if (sprites == null)
      {
        sprites = new Sprite[20];
        sprites[0] = itemSprite(262158);
        sprites[1] = itemSprite(458787);
        sprites[2] = itemSprite(262148);
        sprites[3] = itemSprite(458806);
        sprites[4] = itemSprite(458804);
        sprites[5] = itemSprite(327722);
        sprites[6] = itemSprite(393217);
        sprites[7] = itemSprite(458799);
        sprites[8] = itemSprite(393232);
        sprites[9] = itemSprite(327692);
        sprites[10] = itemSprite(393270);
        sprites[11] = itemSprite(393233);
        sprites[12] = itemSprite(393249);
        sprites[13] = itemSprite(393279);
        sprites[14] = itemSprite(458798);
        sprites[15] = itemSprite(327720);
        sprites[16] = itemSprite(458789);
        sprites[17] = itemSprite(458753);
        sprites[18] = itemSprite(524298);
        sprites[19] = itemSprite(524300);
        System.out.println("4");
      }
      shared[1] = 50;
    }
    else if (shared[1] == 50)
    {
      // Stage 50 reads saved progress, builds the menus without the level pages and calls
      // World.buildLevels().
      loadProgress();
      buildMenus(false);
      World.buildLevels();
      System.out.println("53");
      heldKeys = 0;
      shared[1] = 75;
      System.out.println("51");
    }
    else if (shared[1] == 75)
    {
      System.out.println("6");

      // Stage 75 builds the level pages, reads the tile sprite ids and sets up World and the panel
      // border.
      buildLevelMenus();

      tileFrames = new short[100][];
      tileStates = new byte[100];
      tileSpriteIds = new int[100];
      DataInputStream dis = Toolkit.data(1245187);
      try {
        for (int i = 1; i < 100; i++) {
          tileSpriteIds[i] = dis.readInt();
        }
        // An IOException leaves the remaining ids at 0.
        dis.close();
      }
      catch (IOException ex) {
      }

      Toolkit.rest(4);
      World.init();
      World.setPanelBorder(new Sprite(new short[][] { Sprite.frames(327726) }, false));
      shared[1] = 80;
      System.out.println("61");
    }
    else if (shared[1] == 80)
    {
      // Stage 80 ends start-up by entering the intro state 2.
      shared[1] = 100;
      setState(2);
    }
  }

  /**
   * Detours through state 17, which saves settings and then enters aNext, or opens page afterNext
   * when aNext is 0. For example switchTo(0, 5) saves and reopens page 5.
   */
  private static final void switchTo(int aNext, int afterNext)
  {
    shared[4] = aNext;
    shared[5] = afterNext;
    shared[1] = 0;
    setState(17);
  }

  private static final void restoreState()
  {
    // The first update only marks the step and the second acts. The next state is requested before
    // saving, which works because it takes effect only at the next update.
    if (shared[1] == 0)
    {
      shared[1] = 50;
    }
    else
    {
      if (shared[4] == 0)
      {
        openMenu(shared[5]);
      }
      else
      {
        setState(shared[4]);
      }
      saveSettings();
    }
  }

  private static final void refreshSoundItems()
  {
    // Copies the current sound level into slot 3 of pages 5 and 4 once page 5 exists.
    if (menus != null && menus[5] != null)
    {
      int val = Toolkit.soundLevel();
      menus[5].setValue(3, val);
      menus[4].setValue(3, val);
    }
  }

  /**
   * Record "s" holds one int, the Toolkit.soundLevel() value. Saving also clears the
   * settings-changed flag shared[3].
   */
  private static final void saveSettings()
  {
    // If writing the int fails, the record is written from whatever the buffer holds.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try
    {
      dos.writeInt(Toolkit.soundLevel());
    }
    catch (Exception ex)
    {
    }

    // Writes are turned on for this record even on the skip path, then set back as fromSkip
    // dictates.
    Toolkit.allowWrites(true);

    Toolkit.writeRecord("s", baos.toByteArray());

    shared[3] = 0;

    Toolkit.allowWrites(!fromSkip);
  }

  private static final void loadSettings()
  {
    byte[] data = Toolkit.readRecord("s");
    // The level defaults to 3 and is replaced when record "s" holds a value; a broken record keeps
    // 3.
    Toolkit.setSoundLevel(3);

    if (data != null)
    {
      try
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        int val = new DataInputStream(bais).readInt();

        Toolkit.setSoundLevel(val);
        Toolkit.setVolume(val);
      }
      catch (Exception ex)
      {
      }

      // Stored settings exist, which also sends start-up straight to state 1.
      shared[2] = 1;
      settingsShown = true;
    }

    // Record 7 being present also sets shared[2].
    if (Toolkit.readRecord(7) != null)
      shared[2] = 1;
  }

  /**
   * Paints the notice text centred in black on a white screen; the text is wrapped to seven
   * eighths of the width, 210 pixels on a 240 wide screen.
   */
  private static void paintNotice(Graphics graphics)
  {
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, Toolkit.screenWidth(), Toolkit.screenHeight());
    graphics.setColor(0x0);
    graphics.setFont(noticeFont);

    if (wrappedLines == null)
    {
      wrappedLines = wrap(Toolkit.format(Toolkit.text(-2), new String[] { Toolkit.text(4) }), Toolkit.screenWidth() - Toolkit.screenWidth() / 8, noticeFont);
    }
    // The block is centred vertically: half the screen height less half the block height.
    int tempStartY = Toolkit.screenHeight() / 2 - wrappedLines.length * noticeFont.getHeight() / 2;

    for (int i = 0; i < wrappedLines.length; i++)
    {
      int startX = Toolkit.screenWidth() / 2 - noticeFont.stringWidth(wrappedLines[i]) / 2;

      graphics.drawString(wrappedLines[i], startX, tempStartY, Graphics.TOP | Graphics.LEFT);
      tempStartY += noticeFont.getHeight();
    }
  }

  /**
   * Splits txt at the two-character sequence backslash and n (the Java literal "\\n", not a line
   * break), then breaks each part into lines no wider than maxWidth, breaking at the last space
   * where there is one.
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
        // Adds characters from pos until the width reaches maxWidth or the part ends; lastSpace
        // holds the index just after the latest space.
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
        // Reaching exactly maxWidth on the last character still fits. A delimiter at the very end
        // yields one more, empty line.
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
        // After a break at a space, i is that space's index, so the space ends up in neither line
        // and is stepped over below; without a space, the character that overflowed starts the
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

  /**
   * The notice is painted first, then the current state's screen over it; an exception is printed
   * and the frame keeps what was drawn so far.
   */
  public void draw(Graphics graphics)
  {
    try {
      if (drawNotice)
      {
        paintNotice(graphics);
      }
      switch (state)
      {
        case 0:
          // Page screens are painted only after an update has run.
          if (needsRedraw)
          {
            menus[currentMenu].draw(graphics, 0, 0);
          }
          break;
        case 1:
          drawLoading(graphics);
          break;
        case 2:
          graphics.setColor(0xffffff);
          graphics.fillRect(0, 0, screenWidth, screenHeight);

          if (images[introStage] != null)
          {
            graphics.drawImage(images[introStage], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
          }
          break;
        case 3:
          drawMessageScreen(graphics);
          break;
        case 5:
        case 23:
        case 1000:
        {
          // The twelve setup steps fill the last 12 units of the bar; in state 23 the step counter
          // is shown as a percentage instead.
          int progress = loadedCount + loadCounter;
          int total = loadTotal + 12;

          if (state == 23)
          {
            progress = shared[1];
            total = 100;
          }

          graphics.setColor(0xffba56);
          graphics.fillRect(0, 0, screenWidth, screenHeight);

          if (loadTarget == 3)
          {
            System.out.println("GS_INTRO");
            graphics.drawImage(images[5], screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
          }
          else if (introSprite != null)
          {
            introSprite.draw(graphics, screenWidth >> 1, screenHeight >> 1);
          }

          // For screenHeight 320 the bar sits at y 276 with a 25 px margin at each side.
          int barY = screenHeight - (screenHeight >> 3) - 4;
          int boxX = 25;
          int boxH = 4;
          // With screenWidth 240 the box is 190 px wide, and progress 31 of 62 fills (190 - 1) *
          // 31 / 62 = 94 px.
          int barW = screenWidth - (boxX * 2);

          graphics.setColor(0xffffff);
          graphics.drawRect(boxX, barY, barW, boxH);
          graphics.setColor(0xffefb7);
          graphics.fillRect(boxX + 1, barY + 1, (barW - 1) * progress / total, boxH - 1);
          // Tells state 1000 that the loading screen has been shown.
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
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            if (state == 7)
            {
              World.drawScreen(graphics, menus[17], animFrame);
            }
            else if (state == 6)
            {
              World.drawScreen(graphics, menus[16], animFrame);
            }
            else if (state == 9)
            {
              World.drawScreen(graphics, menus[19], animFrame);
            }
            needsRedraw = false;
          }
          break;
        case 13:
        case 22:
          graphics.setColor(0xf1e9c1);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
          mapMenu.open();
          mapMenu.draw(graphics);
          drawMessagePanel(graphics);
          break;
        case 16:
          if (g.debug)
          {
            graphics.setColor(0x0);
            // The debug screen clears a fixed 240 by 320 area.
            graphics.fillRect(0, 0, 240, 320);

            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(0xffffff);
          }
          break;
        case 18:
          drawPanelBackground(graphics);
          saveNotice.draw(graphics);
          break;
        case 20:
          drawUnlocks(graphics);
          break;
        case 21:
          graphics.setColor(0x7db0c3);
          graphics.fillRect(0, 0, screenWidth, screenHeight);

          World.drawScreen(graphics, menus[21], animFrame);
          break;
        case 24:
          drawLoading(graphics);
          break;
        case 1001:
          if (needsRedraw)
          {
            Catapult.draw(graphics);
            needsRedraw = false;
          }
          break;
        case 1002:
          if (needsRedraw)
          {
            Level.draw(graphics);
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
    MenuPage.gradient(graphics, 0, 0, screenWidth, screenHeight, 0xff882a, 0xfff587, 10);
  }

  private static final void drawLoading(Graphics graphics)
  {
    int barW = 42;
    int barH = 6;

    // The box is 42 by 6 px, centred, 12 px above the bottom edge; on a 240 wide screen it starts
    // at x 99.
    int barX = (screenWidth >> 1) - (barW >> 1);
    int barY = screenHeight - 12;

    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    // Values above 100 leave only the white screen.
    if (shared[1] <= 100)
    {
      graphics.setColor(0x0);
      graphics.drawRect(barX, barY, barW, barH);
      // Fill width is 39 px times shared[1] / 100 inside the 42 px box, so a value of 100 fills it.
      graphics.fillRect(barX + 2, barY + 2, (barW - (barH / 2)) * shared[1] / 100, barH - (barH / 2));
    }
  }

  /**
   * Ties each command id to a text id; the same ids arrive as type 3 keyCodes in onKey() and are
   * the soft keys set on the pages. Only command 9 gets an icon. It runs in start-up step 20 and
   * again in state 23.
   */
  private static final void registerItems()
  {
    Toolkit.registerCommand(1, 32, null, 0);
    Toolkit.registerCommand(0, 34, null, 0);
    Toolkit.registerCommand(2, 35, null, 0);
    Toolkit.registerCommand(5, 36, null, 2);
    Toolkit.registerCommand(6, 37, null, 3);
    Toolkit.registerCommand(14, 17, null, 0);
    Toolkit.registerCommand(7, 38, null, 2);
    Toolkit.registerCommand(9, 39, Sprite.image(458777, 0, 1), 2);
    Toolkit.registerCommand(13, 40, null, 2);
    Toolkit.registerCommand(200, 19, null, 0);
    Toolkit.registerCommand(201, 3, null, 0);
    Toolkit.registerCommand(202, 30, null, 0);
    Toolkit.registerCommand(203, 91, null, 2);
    Toolkit.registerCommand(205, 20, null, 0);
  }

  private static final void loadImages()
  {
    // Failures of the three PNG loads are ignored and leave null slots; state 2's paint checks for
    // null.
    images[2] = Toolkit.image(196608);
    images[5] = Toolkit.image(196609);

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
    // These are the ids later passed to Sound.play in the menu states, the map states and state
    // 1001.
    Toolkit.prefetchSound(196612);
    Toolkit.prefetchSound(196613);

    Toolkit.prefetchSound(262144);
  }

  private static final void buildMenus(boolean withLevelMenus)
  {
    // The array may already exist from createStartMenus(), which keeps page 1 in it.
    if (menus == null)
    {
      menus = new MenuPage[32];
    }
    try
    {
      // A failed load keeps the earlier images[5]; the title falls back to text only when that is
      // null.
      images[5] = Image.createImage("/title.png");
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }

    // main menu
    menus[2] = new MenuPage();
    System.out.println("b");
    menus[2].init(0, 9, 0);
    System.out.println("a");
    if (images[5] != null)
    {
      menus[2].setTitle(null, images[5], 1);
    }
    else
    {
      menus[2].setTitle(Toolkit.text(4), images[5], 1);
    }
    System.out.println("c");
    menus[2].setSoftKey(0, 0);
    menus[2].setSoftKey(6, 1);
    System.out.println("d");
    // The resume item exists only when saveNotice supplies a label.
    String resumeText = saveNotice.menuLabel();
    if (resumeText != null)
    {
      menus[2].setIconItem(0, 0, resumeText, sprites[2], 111);
    }
    System.out.println("e");
    menus[2].setIconItem(1, 0, Toolkit.text(5), sprites[10], 102);
    System.out.println("f");
    menus[2].setIconItem(3, 0, Toolkit.text(7), sprites[3], 11);
    menus[2].setIconItem(5, 0, Toolkit.text(8), sprites[13], 5);
    System.out.println("g");
    if (g.debug)
    {
      menus[2].setIconItem(2, 0, Toolkit.text(-11), sprites[2], 104);
    }
    System.out.println("a");
    menus[2].setIconItem(8, 0, Toolkit.text(14), sprites[0], 22);
    System.out.println("b");
    System.out.println("c");
    menus[2].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
    menus[2].setFocus(0);
    System.out.println("1");

    // exit confirmation
    menus[3] = new MenuPage();
    menus[3].init(1, 1, 3);
    System.out.println("2");
    menus[3].setSoftKey(2, 0);
    menus[3].setSoftKey(7, 1);
    System.out.println("3");
    menus[3].setItem(0, 1, Toolkit.text(13), null, -1);
    menus[3].setTitle(Toolkit.text(37), null, 1);
    System.out.println("4");
    menus[3].setFonts(fonts[0], fonts[0], fonts[1]);
    System.out.println("5");
    menus[3].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
    System.out.println("6");
    System.out.println("d");

    // Page 4 is made only when missing and rebuilt in place by buildPauseMenu(), which does
    // nothing while the slot is empty.
    if (menus[4] == null)
    {
      menus[4] = new MenuPage();
    }
    buildPauseMenu();
    System.out.println("e");

    // options
    menus[5] = new MenuPage();
    // The options page backs out to the main menu.
    menuReturnState[5] = 2;
    menus[5].init(0, 8, 0);
    menus[5].setSoftKey(0, 0);
    menus[5].setSoftKey(5, 1);
    menus[5].setTitle(Toolkit.text(8), null, 1);
    decorateMenu(menus[5]);
    menus[5].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
    System.out.println("f");

    menus[22] = new MenuPage();
    menus[22].init(1, 3, 0);
    menus[22].setTitle(Toolkit.text(14), null, 1);
    // Page 22 shows the notice text when saveNotice has a menu label, otherwise text 22.
    if (saveNotice.menuLabel() == null)
    {
      menus[22].setItem(0, 1, Toolkit.text(22), null, -1);
    }
    else
    {
      menus[22].setItem(0, 1, Toolkit.format(Toolkit.text(-2), new String[] { Toolkit.text(4) }), null, -1);
    }
    menus[22].setSoftKey(5, 1);
    menus[22].setFonts(fonts[0], fonts[0], fonts[1]);
    menuReturnState[22] = 2;
    menus[22].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    // Start-up passes false because its stage 75 builds these pages separately.
    if (withLevelMenus)
    {
      buildLevelMenus();
    }
    System.out.println("g");
  }

  private static void buildLevelMenus()
  {
    // Pages 10 to 14 serve the main menu's help path and back out to 2 or 10; pages 26 to 30
    // repeat them for the pause menu and back out to 4 or 26.
    buildMessageMenus();

    menus[10] = new MenuPage();
    menus[10].init(0, 5, 0);
    menus[10].setTitle(Toolkit.text(7), null, 1);
    menus[10].setItem(0, 0, Toolkit.text(67), null, 11);
    menus[10].setItem(1, 0, Toolkit.text(70), null, 12);
    menus[10].setItem(2, 0, Toolkit.text(68), null, 13);
    menus[10].setItem(3, 0, Toolkit.text(69), null, 14);
    menus[10].setSoftKey(0, 0);
    menus[10].setSoftKey(5, 1);
    menuReturnState[10] = 2;
    menus[10].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
    menus[10].setFocus(0);

    menus[11] = new MenuPage();
    menus[11].init(1, 1, 0);
    String helpMsg = Toolkit.text(62);
    menus[11].setItem(0, 1, helpMsg, null, 0);
    menuReturnState[11] = 2;
    menus[11].setSoftKey(5, 1);
    menus[11].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[11].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[12] = new MenuPage();
    menus[12].init(1, 1, 0);
    menus[12].setTitle(Toolkit.text(70), null, 1);
    menus[12].setItem(0, 1, Toolkit.text(64), null, 0);
    menuReturnState[12] = 10;
    menus[12].setSoftKey(5, 1);
    menus[12].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[12].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[13] = new MenuPage();
    menus[13].init(1, 1, 0);
    menus[13].setTitle(Toolkit.text(68), null, 1);
    menus[13].setItem(0, 1, Toolkit.text(65), null, 0);
    menuReturnState[13] = 10;
    menus[13].setSoftKey(5, 1);
    menus[13].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[13].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[14] = new MenuPage();
    menus[14].init(1, 1, 0);
    menus[14].setTitle(Toolkit.text(69), null, 1);
    menus[14].setItem(0, 1, Toolkit.text(66), null, 0);
    menuReturnState[14] = 10;
    menus[14].setSoftKey(5, 1);
    menus[14].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[14].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[26] = new MenuPage();
    menus[26].init(0, 5, 0);
    menus[26].setTitle(Toolkit.text(7), null, 1);
    menus[26].setItem(0, 0, Toolkit.text(67), null, 27);
    menus[26].setItem(1, 0, Toolkit.text(70), null, 28);
    menus[26].setItem(2, 0, Toolkit.text(68), null, 29);
    menus[26].setItem(3, 0, Toolkit.text(69), null, 30);
    menus[26].setSoftKey(0, 0);
    menus[26].setSoftKey(5, 1);
    menuReturnState[26] = 4;
    menus[26].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
    menus[26].setFocus(0);

    menus[27] = new MenuPage();
    menus[27].init(1, 1, 0);
    menus[27].setItem(0, 1, helpMsg, null, 0);
    menuReturnState[27] = 4;
    menus[27].setSoftKey(5, 1);
    menus[27].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[27].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[28] = new MenuPage();
    menus[28].init(1, 1, 0);
    menus[28].setTitle(Toolkit.text(70), null, 1);
    menus[28].setItem(0, 1, Toolkit.text(64), null, 0);
    menuReturnState[28] = 26;
    menus[28].setSoftKey(5, 1);
    menus[28].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[28].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[29] = new MenuPage();
    menus[29].init(1, 1, 0);
    menus[29].setTitle(Toolkit.text(68), null, 1);
    menus[29].setItem(0, 1, Toolkit.text(65), null, 0);
    menuReturnState[29] = 26;
    menus[29].setSoftKey(5, 1);
    menus[29].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[29].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[30] = new MenuPage();
    menus[30].init(1, 1, 0);
    menus[30].setTitle(Toolkit.text(69), null, 1);
    menus[30].setItem(0, 1, Toolkit.text(66), null, 0);
    menuReturnState[30] = 26;
    menus[30].setSoftKey(5, 1);
    menus[30].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[30].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    // Page 20 asks before wiping progress and backs out to options (page 5).
    menus[20] = new MenuPage();
    menus[20].init(1, 1, 3);
    menus[20].setTitle(Toolkit.text(15), null, 1);
    menus[20].setItem(0, 1, Toolkit.text(16), null, 0);
    menuReturnState[20] = 5;
    menus[20].setSoftKey(2, 0);
    menus[20].setSoftKey(7, 1);
    menus[20].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[20].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    menus[21] = textPage(null, Toolkit.text(71));
    menus[21].setSoftKey(2, 0);
    menus[21].setSoftKey(7, 1);

    // Page 9 is shown when the cheat sequence completes and backs out to the main menu.
    menus[9] = new MenuPage();
    menus[9].init(1, 3, 3);
    menus[9].setItem(0, 1, Toolkit.text(103), null, -1);
    menus[9].setSoftKey(5, 1);
    menuReturnState[9] = 2;
    menus[9].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    // Page 24 confirms quitting from play and backs out to the pause menu.
    menus[24] = new MenuPage();
    menus[24].init(1, 1, 3);
    menus[24].setTitle(Toolkit.text(10), null, 1);
    menus[24].setItem(0, 1, Toolkit.text(100), null, 0);
    menuReturnState[24] = 4;
    menus[24].setSoftKey(2, 0);
    menus[24].setSoftKey(7, 1);
    menus[24].setFonts(fonts[0], fonts[0], fonts[1]);
    menus[24].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

    levelMenusBuilt = true;
    refreshSoundItems();
    Toolkit.clearSoftKeys();
  }

  private static void buildMessageMenus()
  {
    // Pages 16 to 19 belong to the end states; 16 and 17 take commands 2 and 7, which onKey()
    // turns into heldKeys bits.
    menus[18] = textPage(null, "");
    menus[17] = textPage(null, Toolkit.text(106));
    menus[17].setSoftKey(2, 0);
    menus[17].setSoftKey(7, 1);

    menus[19] = textPage(null, Toolkit.text(61));

    menus[16] = textPage(null, Toolkit.text(16));
    menus[16].setSoftKey(2, 0);
    menus[16].setSoftKey(7, 1);
  }

  private static final void decorateMenu(Menu menu)
  {
    if (menu == null)
      return;

    // Items common to the options and pause pages: the sound value in slot 3 reports id 106, the
    // pause page over play gets item 113 in slot 6, and any other page gets item 20 there, which
    // opens the reset confirmation.
    MenuPage page = (MenuPage) menu;

    if (menu == menus[4])
    {
    }

    page.setValueItem(3, Toolkit.text(27), sprites[8], 0, 5, 106);

    page.setValue(3, Toolkit.soundLevel());

    if (menus[4] == page && (prevState == 1001 || prevState == 1002))
    {
      menus[4].setIconItem(6, 0, Toolkit.text(9), sprites[12], 113);
    }

    if (menus[4] != page)
    {
      page.setIconItem(6, 0, Toolkit.text(15), sprites[11], 20);
    }
  }

  public static final void buildPauseMenu()
  {
    if (menus != null && menus[4] != null)
    {
      // When entered from a menu, prevState takes returnState (the savedState assignment is
      // overwritten at once), so the resume item points back at the play or map state.
      if (prevState == 0)
      {
        prevState = savedState;
        prevState = returnState;
      }

      // pause menu
      menus[4] = new MenuPage();
      menuReturnState[4] = 2;
      menus[4].init(0, 8, 0);
      menus[4].setSoftKey(0, 0);
      menus[4].setSoftKey(13, 1);
      menus[4].setTitle(Toolkit.text(39), null, 1);

      // No resume item is added when there is no earlier state to resume.
      if (prevState != 0)
      {
        menus[4].setIconItem(0, 0, Toolkit.text(6), sprites[1], 108);
      }

      menus[4].setIconItem(7, 0, Toolkit.text(7), sprites[3], 27);

      decorateMenu(menus[4]);

      menus[4].layout(Toolkit.screenWidth(), Toolkit.screenHeight());

      refreshSoundItems();
    }
  }

  private static final void createStartMenus()
  {
    // Has to run before buildMenus(), which writes into images and menuReturnState.
    images = new Image[6];

    images[4] = Sprite.image(393277, 0, 1);

    menus = new MenuPage[32];
    menuReturnState = new int[32];

    menus[1] = new MenuPage();
    menus[1].init(1, 2, 3);
    menus[1].setSoftKey(2, 0);
    menus[1].setSoftKey(7, 1);

    // Page 1 shows images[4] above text 29 with commands 2 and 7, which handleMenu() reads as
    // sound on and sound off.
    menus[1].setItem(0, 1, null, new Image[] { images[4] }, -1);
    menus[1].setItem(1, 1, Toolkit.text(29), null, -1);

    menus[1].setFlags(1);
    menus[1].setFonts(fonts[0], fonts[1], fonts[1]);
    menus[1].layout(Toolkit.screenWidth(), Toolkit.screenHeight());
  }

  private static final void releaseTiles()
  {
    // Slots in state TILE_LOADED lose their frames and go back to 0; wanted slots are left as they
    // are.
    for (int i = 0; i < 100; i++)
    {
      if (tileStates[i] != 0 && tileStates[i] != TILE_WANTED)
      {
        tileStates[i] = 0;
        tileFrames[i] = null;
      }
    }
    // The stars icon was built from tile 99's frames, so it is dropped with them.
    World.starsIcon = null;
  }

  public static void load(int state)
  {
    // Stops sound, resets the tile slots, marks the slots the target needs, and enters either
    // state 1000 or, when nothing is needed, the target itself.
    Sound.stop(false);

    releaseTiles();

    // After releaseTiles no slot is LOADED, so this clears every slot. Only data already in
    // tileFrames survives, for reuse by the loader.
    for (int i = 0; i < 100; i++)
    {
      if (tileStates[i] != TILE_LOADED)
      {
        tileStates[i] = 0;
      }
    }

    switch (state)
    {
      // 22 loads the map's tiles and stays the load target, so finishLoad sets up the camera pan.
      case 22:
      case 13:
        sizeCamera();
      case 20:
        mapEntryTime = 0;

        World.restartAnimation = true;

        // Some slots appear twice in these lists; marking again changes nothing, and each slot is
        // counted once below.
        tileStates[71] = TILE_WANTED;
        tileStates[72] = TILE_WANTED;
        tileStates[49] = TILE_WANTED;
        tileStates[77] = TILE_WANTED;
        tileStates[32] = TILE_WANTED;
        tileStates[99] = TILE_WANTED;
        tileStates[26] = TILE_WANTED;
        tileStates[77] = TILE_WANTED;
        tileStates[32] = TILE_WANTED;
        tileStates[52] = TILE_WANTED;
        tileStates[51] = TILE_WANTED;
        tileStates[50] = TILE_WANTED;
        tileStates[54] = TILE_WANTED;
        tileStates[53] = TILE_WANTED;
        tileStates[83] = TILE_WANTED;
        break;
      case 1001:
        tileStates[18] = TILE_WANTED;
        tileStates[77] = TILE_WANTED;
        tileStates[32] = TILE_WANTED;
        tileStates[22] = TILE_WANTED;
        tileStates[21] = TILE_WANTED;
        tileStates[72] = TILE_WANTED;
        tileStates[55] = TILE_WANTED;
        tileStates[56] = TILE_WANTED;
        tileStates[60] = TILE_WANTED;
        tileStates[44] = TILE_WANTED;
        tileStates[68] = TILE_WANTED;
        tileStates[74] = TILE_WANTED;
        tileStates[75] = TILE_WANTED;
        tileStates[58] = TILE_WANTED;
        tileStates[60] = TILE_WANTED;
        tileStates[61] = TILE_WANTED;
        tileStates[57] = TILE_WANTED;
        tileStates[49] = TILE_WANTED;
        tileStates[78] = TILE_WANTED;
        tileStates[79] = TILE_WANTED;
        tileStates[69] = TILE_WANTED;
        tileStates[70] = TILE_WANTED;
        tileStates[71] = TILE_WANTED;
        tileStates[84] = TILE_WANTED;
        tileStates[86] = TILE_WANTED;
        tileStates[85] = TILE_WANTED;
        tileStates[36] = TILE_WANTED;
        tileStates[67] = TILE_WANTED;
        tileStates[62] = TILE_WANTED;
        tileStates[66] = TILE_WANTED;
        tileStates[47] = TILE_WANTED;
        tileStates[30] = TILE_WANTED;
        tileStates[19] = TILE_WANTED;
        tileStates[33] = TILE_WANTED;
        tileStates[1] = TILE_WANTED;
        tileStates[29] = TILE_WANTED;
        tileStates[28] = TILE_WANTED;
        tileStates[27] = TILE_WANTED;
        tileStates[23] = TILE_WANTED;
        tileStates[73] = TILE_WANTED;
        tileStates[92] = TILE_WANTED;
        tileStates[93] = TILE_WANTED;
        tileStates[99] = TILE_WANTED;
        tileStates[31] = TILE_WANTED;
        tileStates[52] = TILE_WANTED;
        tileStates[51] = TILE_WANTED;
        tileStates[50] = TILE_WANTED;
        tileStates[54] = TILE_WANTED;
        tileStates[53] = TILE_WANTED;
        break;
      case 1002:
        tileStates[4] = TILE_WANTED;
        tileStates[3] = TILE_WANTED;
        tileStates[7] = TILE_WANTED;
        tileStates[6] = TILE_WANTED;
        tileStates[10] = TILE_WANTED;
        tileStates[9] = TILE_WANTED;
        tileStates[37] = TILE_WANTED;
        tileStates[98] = TILE_WANTED;
        tileStates[38] = TILE_WANTED;
        tileStates[39] = TILE_WANTED;
        tileStates[40] = TILE_WANTED;
        tileStates[41] = TILE_WANTED;
        tileStates[42] = TILE_WANTED;
        tileStates[43] = TILE_WANTED;
        tileStates[2] = TILE_WANTED;
        tileStates[44] = TILE_WANTED;
        tileStates[76] = TILE_WANTED;
        tileStates[45] = TILE_WANTED;
        tileStates[46] = TILE_WANTED;
        tileStates[34] = TILE_WANTED;
        tileStates[35] = TILE_WANTED;
        tileStates[48] = TILE_WANTED;
        tileStates[66] = TILE_WANTED;
        tileStates[59] = TILE_WANTED;
        tileStates[77] = TILE_WANTED;
        tileStates[99] = TILE_WANTED;
        tileStates[25] = TILE_WANTED;
        tileStates[18] = TILE_WANTED;
        tileStates[31] = TILE_WANTED;
        tileStates[78] = TILE_WANTED;
        tileStates[79] = TILE_WANTED;
        tileStates[64] = TILE_WANTED;
        tileStates[33] = TILE_WANTED;
        tileStates[63] = TILE_WANTED;
        tileStates[65] = TILE_WANTED;
        tileStates[12] = TILE_WANTED;
        tileStates[13] = TILE_WANTED;
        tileStates[14] = TILE_WANTED;
        tileStates[15] = TILE_WANTED;
        tileStates[16] = TILE_WANTED;
        tileStates[47] = TILE_WANTED;
        tileStates[62] = TILE_WANTED;
        tileStates[21] = TILE_WANTED;
        tileStates[29] = TILE_WANTED;
        tileStates[28] = TILE_WANTED;
        tileStates[27] = TILE_WANTED;
        tileStates[67] = TILE_WANTED;
        tileStates[24] = TILE_WANTED;
        tileStates[20] = TILE_WANTED;

        // Which extra tiles a level needs depends on column 3 of its row in World.levels: 0 and 1
        // each add a pair, any other value adds a single slot.
        if (World.levels[currentLevel][3] == 0)
        {
          tileStates[88] = TILE_WANTED;
          tileStates[87] = TILE_WANTED;
        }
        else if (World.levels[currentLevel][3] == 1)
        {
          tileStates[90] = TILE_WANTED;
          tileStates[89] = TILE_WANTED;
        }
        else
        {
          tileStates[91] = TILE_WANTED;
        }

        tileStates[17] = TILE_WANTED;
        tileStates[5] = TILE_WANTED;
        tileStates[8] = TILE_WANTED;
        tileStates[11] = TILE_WANTED;
        break;
      default:
        break;
    }

    loadTotal = 0;
    for (int i = 0; i < 100; i++)
    {
      if (tileStates[i] == TILE_WANTED)
      {
        loadTotal++;
      }
    }

    loadCounter = 0;
    loadedCount = 0;
    loadIndex = 0;
    loadReady = false;
    loadTarget = state;

    // Targets that mark no tiles, such as the end states, switch at once.
    if (loadTotal == 0)
    {
      setState(loadTarget);
    }
    else
    {
      setState(1000);
    }
  }

  /**
   * Column 0 of the level's row in World.levels is for 1001 and column 1 for 1002. Other targets
   * give -1.
   */
  public static int loadDataId()
  {
    switch (loadTarget)
    {
      case 1001:
        return World.levels[currentLevel][0];
      case 1002:
        return World.levels[currentLevel][1];
      default:
        return -1;
    }
  }

  public static MenuPage textPage(String title, String text)
  {
    MenuPage menu = new MenuPage();

    // Two slots with the text in slot 1, flags 2 and soft key 1, laid out in the middle half of
    // the screen with 5 px margins; on 240 by 320 that is x 5, y 80, 230 wide and 160 high.
    menu.init(1, 2, 0);
    if (title != null)
    {
      menu.setTitle(title, null, 1);
    }

    menu.setItem(1, 1, text, null, -1);

    menu.setFlags(2);
    menu.setSoftKey(1, 0);
    menu.setFonts(fonts[0], fonts[1], fonts[1]);

    layout(menu, 5, screenHeight >> 2, screenWidth - 10, screenHeight >> 1);

    return menu;
  }

  public static void createMessagePanel()
  {
    messagePanel = new MenuPage();

    // A one-line panel with flags 8 and fonts[1], placed at the bottom above the soft keys.
    messagePanel.init(1, 0, 0);

    messagePanel.setTitle("", null, 1);
    messagePanel.setFlags(8);
    // This first layout uses panelTop() with the panelHeight held at that moment, 0 on the first
    // call; setPanelText() repeats the layout once panelHeight is set.
    messagePanel.layout(0, panelTop(), screenWidth, screenHeight);
    messagePanel.setFonts(fonts[1], null, null);

    // Height is the font's line height plus 12.
    panelHeight = fonts[1].lineHeight() + 10 + 2;

    messagePanel.setTitleScroll(0);

    panelState = 0;
    panelTimer = 0;
  }

  public static void setPanelText(String msg)
  {
    // Lays the panel out again and scrolls the title back to its start.
    messagePanel.setTitle(msg, null, 1);
    messagePanel.layout(0, panelTop(), screenWidth, screenHeight);
    messagePanel.setTitleScroll(0);
  }

  public static final void showPanel()
  {
    // Restarts the slide-in from 0 even when the panel was already showing.
    panelTimer = 0;
    panelState = 1;
  }

  public static final void hidePanel()
  {
    // The slide-out counts panelTimer down from its current value: from the shown state with
    // panelTimer 0 it ends on the next update, while from a slide-in at 600 it takes 600 ms.
    if (panelState == 1 || panelState == 2)
    {
      panelState = 3;
    }
  }

  public static final void drawMessagePanel(Graphics graphics)
  {
    if (panelState == 0)
    {
      return;
    }

    // The draw amount is panelTimer >> 2 while moving and 255 while shown.
    drawPanel(graphics, messagePanel, panelState != 2 ? panelTimer >> 2 : 255);
  }

  /**
   * The panel's top edge is panelHeight, set in createMessagePanel() as font height plus 12,
   * above screenHeight less Toolkit.softBarHeight().
   */
  public static final int panelTop()
  {
    return screenHeight - Toolkit.softBarHeight() - panelHeight;
  }

  /**
   * Message panel states are 0 hidden, 1 sliding in, 2 shown and 3 sliding out. panelTimer is the
   * timer for each.
   */
  public static final void updatePanel(int dt)
  {
    switch (panelState) {
      case 0:
        return;
      case 1: // slide in
        panelTimer += dt;
        // The slide-in lasts 1020 ms because drawMessagePanel draws panelTimer >> 2, which reaches
        // 255 at that point.
        if (panelTimer > 1020) {
          panelTimer = 0;
          panelState = 2;
        }
        break;
      case 2: // display
        // A nonzero panelTimer while shown runs a 256 ms pulse. Setting it to 1 starts one.
        if (panelTimer != 0) {
          panelTimer += dt;
          if (panelTimer > 256)
            panelTimer = 0;
        }
        break;
      case 3: // slide out
        panelTimer -= dt;
        if (panelTimer < 0) {
          panelTimer = 0;
          panelState = 0;
        }
        break;
      default:
        break;
    }
    messagePanel.update(dt);
  }

  public static final void drawPanel(Graphics graphics, MenuPage panel, int amount)
  {
    if (amount == 0)
      return;
    int width = panel.width();
    int height = panelHeight;
    int left = panel.x();
    int top = panel.y() - 5;

    World.panelBorder.setAnim(0, 0, false);
    World.panelBorder.setFrame(0);
    // The tiling step along the border is the value at offset 4 of frame 0's data.
    short frameW = World.panelBorder.frameData()[World.panelBorder.frameOffset() + 4];

    graphics.setClip(0, 0, screenWidth, screenHeight);

    int xPos = 0;

    if (amount != 255)
    {
      switch (panelState) {
        case 1: // slide in
          // amount is out of 256. With screenWidth 240 and amount 128 the panel sits at x 120 while
          // sliding in, and at x -120 while sliding out.
          xPos = screenWidth - (screenWidth * amount >> 8);
          break;
        case 3: // slide out
          xPos = -screenWidth + (screenWidth * amount >> 8);
          break;
        default:
          break;
      }
    }

    // pulse while displayed
    if (panelState == 2 && panelTimer != 0)
    {
      // Height dips to half at panelTimer 128 and returns to full at 0 and 256. amount is forced
      // below 255 so the contents stay hidden while it pulses.
      height = (height >> 1) + (Math.abs(panelTimer - 128) * height >> 8);
      amount = 254;
    }

    graphics.setColor(0xffffff);
    graphics.fillRect(xPos + left, top + 1, width, height - 1);

    int right = left + width;
    // Tiles border frame 0 along the top and frame 4 along the bottom; the last tile is pulled
    // left so it ends at the right edge.
    for (int k = left; k < right; k += frameW)
    {
      if (k + frameW > right)
        k = right - frameW;

      World.panelBorder.setFrame(0);
      World.panelBorder.draw(graphics, xPos + k, top);

      World.panelBorder.setFrame(4);
      World.panelBorder.draw(graphics, xPos + k, top + height);
    }

    // Contents are drawn only at full amount, so a moving or pulsing panel shows only its frame.
    if (amount == 255)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      panel.draw(graphics);
    }
  }

  public static final void updateUnlocks(int dt)
  {
    // The message panel runs in every phase.
    updatePanel(dt);
    switch (unlockState)
    {
      case 0:
        unlockTimer += dt;
        // Phase 0 waits 500 ms, then opens the menu for choosing.
        if (unlockTimer > 500)
        {
          switchUnlock(1);
        }
        break;
      case 1:
        unlockTimer += dt;
        unlockMenu.update(dt);
        break;
      case 2:
        unlockTimer += dt;
        // Phase 2 moves on to phase 3 after 1000 ms.
        if (unlockTimer > 1000)
        {
          switchUnlock(3);
        }
        unlockMenu2.update(dt);
        break;
      case 3:
        unlockTimer += dt;
        unlockMenu2.update(dt);
        break;
      case 4:
        unlockTimer += dt;
        // Phase 4 returns to choosing after 1000 ms.
        if (unlockTimer > 1000)
        {
          switchUnlock(1);
        }
        unlockMenu2.update(dt);
        break;
      case 5:
        unlockTimer += dt;
        // Phase 5 returns to the map with setState() rather than load(), because load(20) marked
        // the same tile slots as load(13).
        if (unlockTimer > 500)
        {
          setState(13);
        }
        break;
      default:
        unlockMenu.update(dt);
        break;
    }
  }

  private static final void drawUnlocks(Graphics graphics)
  {
    graphics.setColor(0xf1e9c1);
    graphics.fillRect(0, 0, screenWidth, screenHeight);

    switch (unlockState)
    {
      case 2:
        // The third argument is the animation time: fixed at 1001 outside phases 3 and 4, the
        // phase timer in 3, and 10001 less the timer in 4.
        World.drawScreen(graphics, unlockMenu2, 1001);
        break;
      case 3:
        World.drawScreen(graphics, unlockMenu2, unlockTimer);
        break;
      case 4:
        World.drawScreen(graphics, unlockMenu2, 10001 - unlockTimer);
        break;
      default:
        World.drawScreen(graphics, unlockMenu, 1001);
        break;
    }

    drawMessagePanel(graphics);
  }

  private static final void switchUnlock(int aState)
  {
    // Every phase change shows the panel with the focused unlock's text and restarts the phase
    // timer.
    showPanel();
    setPanelText(Toolkit.text(unlockTextId(unlockMenu.focus())));

    if (aState == 3)
    {
      unlockMenu2.open();
    }
    else if (aState == 1)
    {
      unlockMenu.open();
    }

    unlockTimer = 0;
    unlockState = (byte) aState;
  }

  /**
   * Passes bit 1 << aUnlock for ids 0 to 8 to Level.setBit. unlocksTaken counts taken unlocks and
   * grows even for an unknown id.
   */
  public static final void takeUnlock(int aUnlock)
  {
    // Each case k passes 1 << k, so unlock 3 sets 8 and unlock 8 sets 256.
    switch (aUnlock)
    {
      case 0:
        unlockBits = Level.setBit(unlockBits, 1);
        break;
      case 1:
        unlockBits = Level.setBit(unlockBits, 2);
        break;
      case 2:
        unlockBits = Level.setBit(unlockBits, 4);
        break;
      case 3:
        unlockBits = Level.setBit(unlockBits, 8);
        break;
      case 4:
        unlockBits = Level.setBit(unlockBits, 16);
        break;
      case 5:
        unlockBits = Level.setBit(unlockBits, 32);
        break;
      case 6:
        unlockBits = Level.setBit(unlockBits, 64);
        break;
      case 7:
        unlockBits = Level.setBit(unlockBits, 128);
        break;
      case 8:
        unlockBits = Level.setBit(unlockBits, 256);
        break;
      default:
        break;
    }
    unlocksTaken++;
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
        // Unknown unlocks give text 0.
        return 0;
    }
  }

  public static final void buildUnlockMenu()
  {
    // Unlock 0 is offered until bit 1 is taken and only then unlock 7, unlock 1 until bit 2 and
    // then unlock 2, and unlocks 3 and 4 while their bits are clear. Each item sits in the slot of
    // its own unlock number with that number as id, which is what takeUnlock() receives from
    // focus().
    World.restartAnimation = true;

    unlockMenu = new MenuPage();
    unlockMenu.focusColour = 0xfffd28;

    unlockMenu.init(0, 9, 0);

    unlockMenu.setTitle(Toolkit.text(42), null, 1);

    unlockMenu.setFonts(fonts[0], null, null);

    if (!Level.hasBit(unlockBits, 1))
    {
      unlockMenu.setIconItem(0, 0, Toolkit.text(43), itemSprite(1114139), 0);
    }
    else if (!Level.hasBit(unlockBits, 128))
    {
      unlockMenu.setIconItem(7, 0, Toolkit.text(59), itemSprite(1114145), 7);
    }

    if (!Level.hasBit(unlockBits, 2))
    {
      unlockMenu.setIconItem(1, 0, Toolkit.text(45), itemSprite(1114141), 1);
    }
    else if (!Level.hasBit(unlockBits, 4))
    {
      unlockMenu.setIconItem(2, 0, Toolkit.text(47), itemSprite(1114133), 2);
    }

    if (!Level.hasBit(unlockBits, 8))
    {
      unlockMenu.setIconItem(3, 0, Toolkit.text(51), itemSprite(1114137), 3);
    }

    if (!Level.hasBit(unlockBits, 16))
    {
      unlockMenu.setIconItem(4, 0, Toolkit.text(49), itemSprite(1114143), 4);
    }

    unlockMenu.setFlags(2);
    unlockMenu.setFocus(0);

    unlockSel = unlockMenu.focus();
    setPanelText(Toolkit.text(unlockTextId(unlockSel)));

    // fit the menu above the message panel
    int height = screenHeight >> 1;
    // Height is half the screen but no more than the space above the panel less 5 px, and the menu
    // is centred in that space when shorter. With screenHeight 320 and panelTop() 280: available
    // 275, height 160, y 57.
    int available = panelTop() - 5;

    if (available < height)
      height = available;

    int y = available == height ? 0 : (available - height) >> 1;

    layout(unlockMenu, 5, y, screenWidth - 10, height);

    // Soft key 201 confirms the choice.
    unlockMenu.setSoftKey(201, 0);
    unlockMenu.setSoftKey(-1, 1);

    // Starts in phase 1 directly, opening the menu and the panel.
    switchUnlock(1);
  }

  public static void recordResult(int aType)
  {
    // Stars already held on this level: status less 1, so 0 for an open level and 2 for a two-star
    // level; a locked level gives -1, clamped to 0.
    int prev = levelStatus[currentLevel] - 2 + 1;

    if (prev < 0)
    {
      prev = 0;
    }

    byte earned = 0;

    if (aType == 0)
    {
      earned = World.stars(World.hitCount(), World.oneStar, World.targetCount());

      // A two-star level (prev 2) finished with 3 stars adds 1 to totalStars and sets status 4.
      if (earned > prev)
      {
        // totalStars holds the sum of best stars, so only the improvement is added. starsEarned
        // below grows with every finish.
        totalStars -= prev;
        totalStars += earned;

        levelStatus[currentLevel] = (byte) (2 + earned - 1);
      }

      starsEarned += earned;

      // Type 0 scores 5 per hit.
      int totalScore = World.hitCount() * 5;

      if (totalScore > levelScores[currentLevel])
      {
        levelScores[currentLevel] = totalScore;
      }
    }
    else if (aType == 1)
    {
      earned = World.stars(World.diamondsTaken(), World.oneStar, World.diamondCount());

      if (earned > prev)
      {
        totalStars -= prev;
        totalStars += earned;

        levelStatus[currentLevel] = (byte) (2 + earned - 1);
      }

      starsEarned += earned;

      // Type 1 weights the World counters by 1, 5, 10, 15 and 20 and adds 10 per catapult hit.
      int totalScore = World.J * 1 + World.diamondsTaken() * 5 + World.G * 10 + World.H * 15 + World.I * 20 + Level.catapultHits * 10;

      if (totalScore > levelScores[currentLevel])
      {
        levelScores[currentLevel] = totalScore;
      }
    }
    else if (aType == 2)
    {
      earned = World.stars(World.diamondsTaken(), World.oneStar, World.diamondCount());

      // Type 2 only sets status 5 when any star was earned; totalStars and scores stay as they
      // are.
      if (earned > 0)
      {
        levelStatus[currentLevel] = 5;
      }
    }

    progressCounter = 0;

    // open the next level and advance the cursor
    if (currentLevel < levelStatus.length - 1 && levelStatus[currentLevel] >= 2 && levelStatus[currentLevel + 1] == 0)
    {
      // The next level opens only after this one is won and while the next is still locked.
      levelStatus[currentLevel + 1] = 1;
      // The cursor moves on when the level now has three stars or more stars than before; a first
      // win with 1 star goes from prev 0 to 1 and so advances.
      if (levelStatus[currentLevel] >= 4 || levelStatus[currentLevel] - 2 + 1 > prev)
      {
        currentLevel++;
      }
    }

    m_3 = -1;
    panelTimer = 0;
    panelState = 0;

    // Reaching the threshold sends the player to the unlock screen; otherwise the map opens with
    // the progress hint.
    if (unlocksOffered() && unlockThreshold() <= totalStars)
    {
      load(20);
    }
    else
    {
      showProgressHint(earned);
      load(13);
    }
  }

  private static final void showProgressHint(int earned)
  {
    // The hint appears only until level 1 is won: text 75 while the cursor is on level 1 and text
    // 76 elsewhere.
    if (levelStatus[1] < 2)
    {
      if (currentLevel != 1)
      {
        setPanelText(Toolkit.text(76));
      }
      else
      {
        setPanelText(Toolkit.text(75));
      }

      showPanel();
      progressHintShown = true;
    }
  }

  public static final Sprite itemSprite(int id)
  {
    // A four-frame sprite: three frames of id and a fourth that, for three ids, comes from a
    // paired id instead. -1 gives null.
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
      return new Sprite(Sprite.frames(new int[] { id, id, id, selIndex }), false);
    }
    return null;
  }

  public static final void drawTransition(Graphics graphics, int aVisible, int aChapter)
  {
    // aVisible runs from 0 to 256. Chapters 1 to 4 change the wave step, amplitude and phase,
    // chapter 3 also switches to vertical bars, and any other chapter keeps the defaults.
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

    int width = screenWidth;
    int height = screenHeight;
    int wave = phase;

    graphics.setColor(0xffba56);

    switch (pattern)
    {
      case 0:
        // horizontal bars
        for (int i = 0; i < screenHeight; i += 5)
        {
          wave += step;
          // Each 5 px row shrinks as aVisible grows, bent by World.sin(wave) * amplitude >> 10.
          // With a sine value of 0 and aVisible 128 a 240 px row is 240 - 120 = 120 px wide.
          graphics.fillRect(0, i, width - (aVisible * (width + (World.sin(wave) * amplitude >> 10)) >> 8), 5);
        }
        break;
      case 1:
        // vertical bars
        for (int i = 0; i < screenWidth; i += 4)
        {
          wave += step;
          // Each 4 px bar runs from barTop to the bottom; at aVisible 0 it covers the full height,
          // and at 256 it shrinks to about nothing, give or take the wave.
          int barTop = aVisible * (height + (World.sin(wave) * amplitude >> 10)) >> 8;

          graphics.fillRect(i, barTop, 4, height - barTop);
        }
        break;
      default:
        break;
    }
  }

  private static final void setMapBackground()
  {
    // During the pan only command 14 is offered; on the map the pause command 9 and, when the
    // cursor's level is open, command 205.
    Toolkit.clearSoftKeys();
    if (state == 22)
    {
      Toolkit.setSoftKey(14, 0);
    }
    else
    {
      Toolkit.setSoftKey(9, 0);
      if (levelStatus[currentLevel] >= 1)
      {
        Toolkit.setSoftKey(205, 0);
      }
    }
  }

  private static final void initStep()
  {
    // One step per update in tens from 0 to 90; steps 50 and 70 do nothing. The order matters:
    // screen size first, fonts at 30 before the text renderers at 60, and those before the start
    // menus at 80 and the message panel at 90, which use fonts[0] and fonts[1].
    int step = shared[1];
    if (step == 0)
    {
      screenWidth = Toolkit.screenWidth();
      screenHeight = Toolkit.screenHeight();
    }
    else if (step == 10)
    {
      try
      {
        Sprite.loadTable();
      }
      catch (Exception ex)
      {
      }
    }
    else if (step == 20)
    {
      loadSettings();
      registerItems();
      saveNotice = Toolkit.createSaveNotice();
    }
    else if (step == 30)
    {
      hudImage = Toolkit.image(196611);
      systemFonts = new Font[3];
      systemFonts[0] = Font.getFont(FONT_SPECS[0][0], FONT_SPECS[0][1], FONT_SPECS[0][2]);
      systemFonts[1] = Font.getFont(FONT_SPECS[1][0], FONT_SPECS[1][1], FONT_SPECS[1][2]);
      systemFonts[2] = Font.getFont(FONT_SPECS[2][0], FONT_SPECS[2][1], FONT_SPECS[2][2]);
    }
    else if (step == 40)
    {
      Sprite frameSprite = new Sprite(new short[][] { Sprite.frames(458785), Sprite.frames(393219), null },
          false);
      MenuPage.setDecorations(frameSprite,
          new Sprite(new short[][] { Sprite.frames(524293), Sprite.frames(524314), null }, false));
    }
    else if (step == 60)
    {
      fonts = new TextRenderer[4];
      try
      {
        fonts[0] = new TextRenderer(Toolkit.image(-1), Toolkit.data(-1), systemFonts[0], 0, 0);
        fonts[1] = new TextRenderer(Toolkit.image(-1), Toolkit.data(-1), systemFonts[1], 0, 0);
        fonts[3] = new TextRenderer(null, null, systemFonts[1], 0, -1);
      }
      catch (Exception ex)
      {
      }
      MenuPage.setDefaultFonts(fonts[0], fonts[1], fonts[0]);
    }
    else if (step == 80)
    {
      createStartMenus();
    }
    else if (step == 90)
    {
      createMessagePanel();
    }

    shared[1] += 10;
    // If the save notice takes over, state 18 follows with saving blocked and then opens page 1.
    // Without stored settings, state 17 saves and then starts state 1, and the level set just
    // after switchTo() is the one saved, since state 17 saves on its second update. Otherwise
    // state 1 starts directly.
    if (shared[1] >= 100)
    {
      if (saveNotice.open(2))
      {
        fromSkip = true;
        setState(18);
        shared[6] = 0;
        shared[7] = 1;
      }
      else if (!settingsShown)
      {
        switchTo(1, 0);
        Toolkit.setSoundLevel(LoopCanvas.midlet.canvas.canPlayMidi ? 3 : 0);
      }
      else
      {
        setState(1);
      }
    }
  }

  public static void layout(MenuPage menu, int x, int y, int w, int h)
  {
    menu.layout(x, y, w, h);
  }

  private static void updateCamera(int dt)
  {
    // The camera moves only while it is short of the target in the direction of camSpeed and
    // clamps on arrival, so it never passes the target; camSpeed 0 leaves it still.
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

    // The wave runs three times as fast as the elapsed time.
    updateWave(dt * 3);

    if (state != 22)
    {
      scrollNoop(dt);
    }
  }

  /**
   * The target centres the column's group of three on screen, also in 8.8 fixed point. For column
   * 1 with screenWidth 240 and camWidth 180, the target is -30 << 8 = -7680.
   */
  private static final void computeCameraTarget(int duration, int column)
  {
    camTarget = ((column - 1) / 3 * (camWidth + 26) - (screenWidth - camWidth) / 2) << 8;

    // camSpeed is the whole distance divided by duration, truncated toward zero, so the pan can
    // run slightly longer than duration.
    camSpeed = (camTarget - camPos) / duration;
  }

  /**
   * Names are split on '|' into levelTitles from index 1. The text after the last '|' is the final
   * entry, and extra names are dropped. For example, "A|B" gives [1] "A" and [2] "B".
   */
  public static final void readLevelNames()
  {
    levelTitles = new String[28];
    int start = 0;
    int index = 1;
    // A null text leaves every title null.
    String levelNames = Toolkit.text(105);

    // names are separated by '|'
    if (levelNames != null)
    {
      int i;
      for (i = 0; i != levelNames.length(); i++)
      {
        if (levelNames.charAt(i) == '|')
        {
          if (index < levelTitles.length)
          {
            levelTitles[index] = levelNames.substring(start, i);
          }
          index++;
          start = i + 1;
        }
      }
      if (index < levelTitles.length)
      {
        levelTitles[index] = levelNames.substring(start, i);
      }
    }
  }

  public static final void sizeCamera()
  {
    // 85% of the width clamped to 128 to 180 and 90% of the height clamped to 160 to 220: a 240 by
    // 320 screen gives 180 by 220, a 128 by 160 screen gives 128 by 160.
    camWidth = Math.min(Math.max(screenWidth * 85 / 100, 128), 180);
    camHeight = Math.min(Math.max(screenHeight * 90 / 100, 160), 220);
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

  public static void updateWave(int dt)
  {
    // Repeats every 8000 ms: +2000 for the first 2000 ms, falling linearly to -2000 by 4000,
    // holding -2000 until 6000, then rising back to +2000 by 8000. At 3000 ms the offset is 2000 -
    // (1000 << 1) = 0.
    waveTime += dt;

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
