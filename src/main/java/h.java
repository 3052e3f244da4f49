import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level (state 1002): a walk through a tile world for diamonds and other things to the exit.
 * States b: 0 play, 2 done, 3 message shown, 4 boss, 5 camera to the boss, 6 failed, 7 message
 * sliding in.
 */
public class h {

  // tile slots of state 1002
  private static final int PLAYER_TILE = 2;
  private static final int WALL_TILE = 3;
  private static final int EXIT_TILE = 5;
  private static final int DIAMOND_TILE = 6;
  private static final int BOSS_TILE = 11;
  private static final int HUD_DIAMOND_TILE = 12;
  private static final int HUD_CLOCK_TILE = 13;
  /** Floor tile of each level type. */
  private static final int[] FLOOR_TILES = { 87, 89, 91 };

  // cells of the level data
  private static final int FLOOR = 0;
  private static final int WALL = 1;
  private static final int DIAMOND = 2;
  private static final int EXIT = 7;
  private static final int START = 8;
  private static final int BOSS = 9;
  /** What l.a_4 counts for cells 2 to 6. */
  private static final int[] THING_TYPES = { 7, 1, 2, 3, 4 };

  private static final int CELL = 16;
  private static final int BODY = 12;
  private static final int SPEED = 80;
  private static final int FAST_BONUS = 30;
  private static final int MORE_TIME_MS = 30000;
  private static final int BOSS_PAN_MS = 3500;
  private static final int BOSS_SPEED = 30;
  private static final int BOSS_LIVES = 3;
  private static final int BOSS_REACH = 40;
  private static final int BOSS_TOUCH = 12;
  private static final int BOSS_KNOCK_BACK = 40;
  private static final int HUD_TEXT = 109;

  public static int b;
  /** The catapult's hits. */
  public static int f_2;
  /** Fire held. */
  public static boolean a_4;
  /** Time of the camera move to the boss. */
  public static int a_3;

  private static int columns;
  private static int rows;
  private static byte[] cells;
  private static int timeLimit;
  private static int playerX;
  private static int playerY;
  private static int bossLives;
  /** The boss's centre in 8.8 fixed point, so that its slow steps add up. */
  private static int bossX;
  private static int bossY;
  private static b[] cellSprites;
  private static b player;
  private static b floor;
  private static b hudDiamond;
  private static b hudClock;

  /** Set-up in steps 0 to 11 from the level data. */
  public static void a(int step)
  {
    if (step == 0)
    {
      l.resetCounts();
      l.diamondsInLevel = 0;
      DCCrashers.k_2 = false;
      DCCrashers.e_4 = 0;
      DCCrashers.f_4 = 0;
      int message = -1;
      try
      {
        DataInputStream in = f.a_11(DCCrashers.d_3());
        columns = in.readShort();
        rows = in.readShort();
        timeLimit = in.readShort() * 1000 + (a_3(DCCrashers.l_3, 16) ? MORE_TIME_MS : 0);
        l.L = in.readShort();
        message = in.readShort();
        cells = new byte[columns * rows];
        in.readFully(cells);
        in.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      l.d_3 = null;
      for (int i = 0; i < cells.length; i++)
      {
        int x = i % columns * CELL + CELL / 2;
        int y = i / columns * CELL + CELL / 2;
        if (cells[i] == DIAMOND)
        {
          l.diamondsInLevel++;
        }
        else if (cells[i] == START)
        {
          playerX = x;
          playerY = y;
          cells[i] = FLOOR;
        }
        else if (cells[i] == BOSS)
        {
          l.d_3 = new b(DCCrashers.a_20[BOSS_TILE], false);
          l.d_3.g = x;
          l.d_3.h = y;
          bossX = x << 8;
          bossY = y << 8;
          cells[i] = FLOOR;
          DCCrashers.k_2 = true;
        }
      }
      bossLives = BOSS_LIVES;
      l.a_15 = message == -1 ? null : DCCrashers.a(null, f.b_5(message));
      l.Z = 0;
      b = l.a_15 == null ? 0 : 7;
      a_4 = false;
    }
    else if (step == 1)
    {
      cellSprites = new b[EXIT + 1];
      cellSprites[WALL] = a.tile(WALL_TILE);
      cellSprites[EXIT] = a.tile(EXIT_TILE);
      for (int i = 0; i < THING_TYPES.length; i++)
      {
        cellSprites[DIAMOND + i] = a.tile(DIAMOND_TILE + i);
      }
      player = a.tile(PLAYER_TILE);
      hudDiamond = a.tile(HUD_DIAMOND_TILE);
      hudClock = a.tile(HUD_CLOCK_TILE);
      floor = a.tile(FLOOR_TILES[l.a_11[DCCrashers.g_3][3]]);
      follow();
    }
  }

  /** Sets an unlock bit. */
  public static int a(int bits, int bit)
  {
    return bits | bit;
  }

  /** Tests an unlock bit. */
  public static boolean a_3(int bits, int bit)
  {
    return (bits & bit) != 0;
  }

  public static void a_4(int dt)
  {
    switch (b)
    {
      case 0:
        walk(dt);
        if (l.a_11[DCCrashers.g_3][3] == 2 && DCCrashers.e_4 > timeLimit)
        {
          fail();
        }
        break;
      case 2:
        // the cheat ends the level through this state
        finish(1);
        break;
      case 3:
        l.Y = 0;
        l.a_15.a(dt);
        if (a_4)
        {
          a_4 = false;
          b = 0;
          f.d();
          f.c(9, 0);
        }
        break;
      case 4:
        walk(dt);
        fightBoss(dt);
        break;
      case 5:
        a_3 += dt;
        l.pan(dt);
        if (a_3 > BOSS_PAN_MS)
        {
          b = 4;
        }
        break;
      case 7:
        if (l.slideMessage(dt))
        {
          b = 3;
        }
        break;
      default:
        break;
    }
  }

  /** Moves the player with the held keys, takes what it reaches and checks the exit. */
  private static void walk(int dt)
  {
    int speed = SPEED + (a_3(DCCrashers.l_3, 2) ? FAST_BONUS : 0) + (a_3(DCCrashers.l_3, 4) ? FAST_BONUS : 0);
    int step = speed * dt / 1000;
    int keys = DCCrashers.d_6;
    int dx = ((keys & 2) != 0 ? step : 0) - ((keys & 1) != 0 ? step : 0);
    int dy = ((keys & 8) != 0 ? step : 0) - ((keys & 4) != 0 ? step : 0);
    if (free(playerX + dx, playerY))
    {
      playerX += dx;
    }
    if (free(playerX, playerY + dy))
    {
      playerY += dy;
    }
    follow();
    int reach = a_3(DCCrashers.l_3, 8) ? 1 : 0;
    int column = playerX / CELL;
    int row = playerY / CELL;
    for (int y = row - reach; y <= row + reach; y++)
    {
      for (int x = column - reach; x <= column + reach; x++)
      {
        int cell = cell(x, y);
        if (cell >= DIAMOND && cell < DIAMOND + THING_TYPES.length)
        {
          l.a_4(THING_TYPES[cell - DIAMOND], 1);
          cells[y * columns + x] = FLOOR;
        }
      }
    }
    if (b == 0 && cell(column, row) == EXIT)
    {
      if (DCCrashers.k_2)
      {
        a_3 = 0;
        b = 5;
        l.a_8(l.d_3.g - (DCCrashers.b_8 >> 1), l.d_3.h - (DCCrashers.a_11 >> 1), BOSS_PAN_MS);
      }
      else
      {
        finish(1);
      }
    }
  }

  /** The boss comes at the player; 5 near it hits it, its touch fails the level. */
  private static void fightBoss(int dt)
  {
    b boss = l.d_3;
    int dx = playerX - boss.g;
    int dy = playerY - boss.h;
    int distance = Math.abs(dx) + Math.abs(dy);
    if (distance <= BOSS_TOUCH)
    {
      fail();
      return;
    }
    if (a_4 && distance <= BOSS_REACH)
    {
      a_4 = false;
      bossLives--;
      bossX -= (dx << 8) * BOSS_KNOCK_BACK / distance;
      bossY -= (dy << 8) * BOSS_KNOCK_BACK / distance;
      if (bossLives == 0)
      {
        finish(1);
      }
    }
    else
    {
      bossX += (dx << 8) * BOSS_SPEED / distance * dt / 1000;
      bossY += (dy << 8) * BOSS_SPEED / distance * dt / 1000;
    }
    boss.g = bossX >> 8;
    boss.h = bossY >> 8;
  }

  /** Ends the level: the result goes through DCCrashers.i(type); level 27 ends the game. */
  static void finish(int type)
  {
    b = 2;
    l.b_3 = true;
    if (DCCrashers.g_3 == 27)
    {
      l.c_3 = true;
      l.b_7 = new short[34];
      l.c();
    }
    DCCrashers.i(type);
  }

  private static void fail()
  {
    b = 6;
    a.a_6.a();
  }

  private static boolean free(int x, int y)
  {
    int half = BODY / 2;
    return cell((x - half) / CELL, (y - half) / CELL) != WALL && cell((x + half - 1) / CELL, (y - half) / CELL) != WALL
        && cell((x - half) / CELL, (y + half - 1) / CELL) != WALL && cell((x + half - 1) / CELL, (y + half - 1) / CELL) != WALL;
  }

  /** The cell at a column and row; outside the world is wall. */
  private static int cell(int x, int y)
  {
    return x < 0 || y < 0 || x >= columns || y >= rows ? WALL : cells[y * columns + x];
  }

  /** The camera keeps the player in the middle, inside the world where it is larger than the screen. */
  private static void follow()
  {
    l.cameraX = clamp(playerX - (DCCrashers.b_8 >> 1), columns * CELL - DCCrashers.b_8);
    l.cameraY = clamp(playerY - (DCCrashers.a_11 >> 1), rows * CELL - DCCrashers.a_11 + f.c_2());
  }

  private static int clamp(int value, int max)
  {
    return max < 0 ? max / 2 : Math.max(0, Math.min(value, max));
  }

  public static void a(Graphics graphics)
  {
    int width = DCCrashers.b_8;
    int height = DCCrashers.a_11;
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0x303030);
    graphics.fillRect(0, 0, width, height);
    int firstColumn = Math.max(0, l.cameraX / CELL);
    int firstRow = Math.max(0, l.cameraY / CELL);
    for (int y = firstRow; y < rows && y * CELL - l.cameraY < height; y++)
    {
      for (int x = firstColumn; x < columns && x * CELL - l.cameraX < width; x++)
      {
        int screenX = x * CELL - l.cameraX;
        int screenY = y * CELL - l.cameraY;
        floor.a(graphics, screenX, screenY);
        b sprite = cellSprites[cells[y * columns + x]];
        if (sprite != null)
        {
          sprite.a(graphics, screenX, screenY);
        }
      }
    }
    if (l.d_3 != null)
    {
      l.d_3.a(graphics, l.d_3.g - l.cameraX - CELL / 2, l.d_3.h - l.cameraY - CELL / 2);
    }
    player.a(graphics, playerX - l.cameraX - a.size(player) / 2, playerY - l.cameraY - a.size(player) / 2);
    // HUD: diamonds and, on a timed level, the seconds left
    c font = DCCrashers.a_19[1];
    graphics.setColor(0xffffff);
    graphics.fillRect(0, 0, width, font.b() + 4);
    hudDiamond.a(graphics, 2, 2);
    font.drawString(graphics, l.b_4() + "/" + l.a_5(), 20, 2, Graphics.TOP | Graphics.LEFT);
    if (l.a_11[DCCrashers.g_3][3] == 2)
    {
      hudClock.a(graphics, width / 2, 2);
      font.drawString(graphics, f.b_5(HUD_TEXT) + " " + Math.max(0, (timeLimit - DCCrashers.e_4) / 1000), width / 2 + 18, 2, Graphics.TOP | Graphics.LEFT);
    }
    if (b == 6)
    {
      a.a_6.a(graphics);
    }
    else if ((b == 3 || b == 7) && l.a_15 != null)
    {
      l.a_15.a(graphics, l.Y, 0);
    }
  }
}
