/*
 * Runs a top-down tile level. The player walks the cell grid and picks up things in reach.
 * Reaching the exit either ends the level or, on a boss level, pans the camera to the boss and
 * starts a fight. setUp step 0 reads the grid and clears the start and boss cells, and step 1
 * builds the sprites that draw looks up by cell value, so step 0 must come first. update switches
 * on state each frame: walk moves the player and camera, fightBoss moves the boss, and finish or
 * fail end the level.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The level (state 1002): a walk through a tile world for diamonds and other things to the exit.
 * Its state: 0 play, 2 done, 3 message shown, 4 boss, 5 camera to the boss, 6 failed, 7 message
 * sliding in.
 */
public class Level {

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
  /** What World.collect counts for cells 2 to 6. */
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

  public static int state;
  /** The catapult's hits. */
  public static int catapultHits;
  /** Fire held. */
  public static boolean fire;
  /** Time of the camera move to the boss. */
  public static int panTime;

  /**
   * Grid size in cells. cells holds one byte per cell, row by row, so column x of row y is cells[y
   * * columns + x].
   */
  private static int columns;
  private static int rows;
  private static byte[] cells;
  /**
   * Milliseconds allowed; only levels of type 2 check it.
   */
  private static int timeLimit;
  /**
   * Player centre in world pixels.
   */
  private static int playerX;
  private static int playerY;
  private static int bossLives;
  /** The boss's centre in 8.8 fixed point, so that its slow steps add up. */
  private static int bossX;
  private static int bossY;
  /**
   * Indexed by cell value. The FLOOR slot stays null, so only the floor tile is drawn for it.
   */
  private static Sprite[] cellSprites;
  private static Sprite player;
  private static Sprite floor;
  private static Sprite hudDiamond;
  private static Sprite hudClock;

  /** Set-up in steps 0 to 11 from the level data. */
  public static void setUp(int step)
  {
    if (step == 0)
    {
      World.resetCounts();
      World.diamondsInLevel = 0;
      DCCrashers.bossLevel = false;
      DCCrashers.levelTime = 0;
      DCCrashers.playTime = 0;
      int message = -1;
      try
      {
        DataInputStream in = Toolkit.data(DCCrashers.loadDataId());
        columns = in.readShort();
        rows = in.readShort();
        // The limit comes in seconds, and unlock bit 16 adds 30 s: 90 in the data gives 120000 ms.
        timeLimit = in.readShort() * 1000 + (hasBit(DCCrashers.unlockBits, 16) ? MORE_TIME_MS : 0);
        World.oneStar = in.readShort();
        message = in.readShort();
        cells = new byte[columns * rows];
        in.readFully(cells);
        in.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      World.boss = null;
      // The scan counts diamonds and turns the start and boss cells into floor. Later code
      // therefore meets only values up to EXIT, and cellSprites needs no entries for 8 or 9.
      for (int i = 0; i < cells.length; i++)
      {
        // Cell centres: with 10 columns, index 21 is column 1, row 2, so x = 24 and y = 40.
        int x = i % columns * CELL + CELL / 2;
        int y = i / columns * CELL + CELL / 2;
        if (cells[i] == DIAMOND)
        {
          World.diamondsInLevel++;
        }
        else if (cells[i] == START)
        {
          playerX = x;
          playerY = y;
          cells[i] = FLOOR;
        }
        else if (cells[i] == BOSS)
        {
          // World.boss is set together with bossLevel, which walk relies on at the exit.
          World.boss = new Sprite(DCCrashers.tileFrames[BOSS_TILE], false);
          World.boss.x = x;
          World.boss.y = y;
          // The 8.8 copy lets moves under one pixel add up; boss.x and boss.y are its whole-pixel
          // parts.
          bossX = x << 8;
          bossY = y << 8;
          cells[i] = FLOOR;
          DCCrashers.bossLevel = true;
        }
      }
      bossLives = BOSS_LIVES;
      World.messagePage = message == -1 ? null : DCCrashers.textPage(null, Toolkit.text(message));
      World.messageTime = 0;
      // With an intro message, the level starts by sliding it in (state 7) instead of playing.
      state = World.messagePage == null ? 0 : 7;
      fire = false;
    }
    else if (step == 1)
    {
      // Slots 2 to 6 take tiles DIAMOND_TILE to DIAMOND_TILE+4 in cell order, matching
      // THING_TYPES.
      cellSprites = new Sprite[EXIT + 1];
      cellSprites[WALL] = Catapult.tile(WALL_TILE);
      cellSprites[EXIT] = Catapult.tile(EXIT_TILE);
      for (int i = 0; i < THING_TYPES.length; i++)
      {
        cellSprites[DIAMOND + i] = Catapult.tile(DIAMOND_TILE + i);
      }
      player = Catapult.tile(PLAYER_TILE);
      hudDiamond = Catapult.tile(HUD_DIAMOND_TILE);
      hudClock = Catapult.tile(HUD_CLOCK_TILE);
      // Column 3 of the level row picks the floor tile; type 2 is also the timed type.
      floor = Catapult.tile(FLOOR_TILES[World.levels[DCCrashers.currentLevel][3]]);
      // Places the camera before the first frame is drawn.
      follow();
    }
  }

  /** Sets an unlock bit. */
  public static int setBit(int bits, int bit)
  {
    // bit is a mask, not an index: setBit(1, 16) gives 17, and hasBit(17, 16) is true.
    return bits | bit;
  }

  /** Tests an unlock bit. */
  public static boolean hasBit(int bits, int bit)
  {
    return (bits & bit) != 0;
  }

  public static void update(int dt)
  {
    switch (state)
    {
      case 0:
        walk(dt);
        // Only type 2 levels are timed; running past the limit fails the level.
        if (World.levels[DCCrashers.currentLevel][3] == 2 && DCCrashers.levelTime > timeLimit)
        {
          fail();
        }
        break;
      case 2:
        // the cheat ends the level through this state
        finish(1);
        break;
      case 3:
        // The message is pinned at x 0 while it is shown.
        World.messageX = 0;
        World.messagePage.update(dt);
        if (fire)
        {
          fire = false;
          state = 0;
          Toolkit.clearSoftKeys();
          Toolkit.setSoftKey(9, 0);
        }
        break;
      case 4:
        // During the fight the player still walks, but the exit no longer counts, because walk
        // checks it only in state 0.
        walk(dt);
        fightBoss(dt);
        break;
      case 5:
        panTime += dt;
        // After BOSS_PAN_MS of camera move, the fight begins.
        World.pan(dt);
        if (panTime > BOSS_PAN_MS)
        {
          state = 4;
        }
        break;
      case 7:
        if (World.slideMessage(dt))
        {
          state = 3;
        }
        break;
      default:
        break;
    }
  }

  /** Moves the player with the held keys, takes what it reaches and checks the exit. */
  private static void walk(int dt)
  {
    // Base speed is 80 px/s, plus 30 for each of unlock bits 2 and 4. At 80 px/s a 40 ms frame
    // moves 80*40/1000 = 3 pixels.
    int speed = SPEED + (hasBit(DCCrashers.unlockBits, 2) ? FAST_BONUS : 0) + (hasBit(DCCrashers.unlockBits, 4) ? FAST_BONUS : 0);
    int step = speed * dt / 1000;
    int keys = DCCrashers.heldKeys;
    // Key bits are 1 left, 2 right, 4 up and 8 down; opposite keys cancel.
    int dx = ((keys & 2) != 0 ? step : 0) - ((keys & 1) != 0 ? step : 0);
    int dy = ((keys & 8) != 0 ? step : 0) - ((keys & 4) != 0 ? step : 0);
    // Each axis is tried on its own, so a blocked diagonal move still slides along the wall.
    if (free(playerX + dx, playerY))
    {
      playerX += dx;
    }
    if (free(playerX, playerY + dy))
    {
      playerY += dy;
    }
    follow();
    // Unlock bit 8 grows the pick-up area from the player's cell to the 3 by 3 block around it.
    // Cells outside the grid read as WALL, so the write below only reaches cells inside it.
    int reach = hasBit(DCCrashers.unlockBits, 8) ? 1 : 0;
    int column = playerX / CELL;
    int row = playerY / CELL;
    for (int y = row - reach; y <= row + reach; y++)
    {
      for (int x = column - reach; x <= column + reach; x++)
      {
        int cell = cell(x, y);
        if (cell >= DIAMOND && cell < DIAMOND + THING_TYPES.length)
        {
          // Each thing taken is counted once by its type and cleared to floor, so it cannot be
          // taken again.
          World.collect(THING_TYPES[cell - DIAMOND], 1);
          cells[y * columns + x] = FLOOR;
        }
      }
    }
    if (state == 0 && cell(column, row) == EXIT)
    {
      if (DCCrashers.bossLevel)
      {
        panTime = 0;
        state = 5;
        // The camera pans until the boss sits at the screen's centre.
        World.panTo(World.boss.x - (DCCrashers.screenWidth >> 1), World.boss.y - (DCCrashers.screenHeight >> 1), BOSS_PAN_MS);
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
    Sprite boss = World.boss;
    int dx = playerX - boss.x;
    int dy = playerY - boss.y;
    // Distance is |dx| + |dy|. Past the first test it is above BOSS_TOUCH, so the divisions below
    // never divide by zero.
    int distance = Math.abs(dx) + Math.abs(dy);
    if (distance <= BOSS_TOUCH)
    {
      fail();
      return;
    }
    // A press within BOSS_REACH costs a life and throws the boss BOSS_KNOCK_BACK pixels away along
    // the line to the player: dx 30, dy 0 moves it 40 pixels back. The press is used up only when
    // it lands.
    if (fire && distance <= BOSS_REACH)
    {
      fire = false;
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
      // Otherwise the boss closes in at about BOSS_SPEED px/s. dx 100, dy 0 and dt 40 give
      // 25600*30/100*40/1000 = 307 in 8.8, about 1.2 pixels.
      bossX += (dx << 8) * BOSS_SPEED / distance * dt / 1000;
      bossY += (dy << 8) * BOSS_SPEED / distance * dt / 1000;
    }
    boss.x = bossX >> 8;
    boss.y = bossY >> 8;
  }

  /**
   * Ends the level: the result goes through DCCrashers.recordResult(type); level 27 ends the game.
   */
  static void finish(int type)
  {
    // State 2 and levelEnded stop play before the result is recorded. Catapult passes type 0 here,
    // and Level's own ends pass 1.
    state = 2;
    World.levelEnded = true;
    if (DCCrashers.currentLevel == 27)
    {
      World.lastLevelDone = true;
      World.endStars = new short[34];
      World.placeEndStars();
    }
    DCCrashers.recordResult(type);
  }

  private static void fail()
  {
    // Failure shares Catapult's result page, which Catapult.setUp builds in step 1.
    state = 6;
    Catapult.resultPage.open();
  }

  private static boolean free(int x, int y)
  {
    // Tests the four corners of a BODY-sized square centred on (x, y). For x 24, the columns come
    // from 18 and 29, both in column 1.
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
    // The vertical limit adds the soft bar height, so the bottom row can scroll clear of the bar.
    World.cameraX = clamp(playerX - (DCCrashers.screenWidth >> 1), columns * CELL - DCCrashers.screenWidth);
    World.cameraY = clamp(playerY - (DCCrashers.screenHeight >> 1), rows * CELL - DCCrashers.screenHeight + Toolkit.softBarHeight());
  }

  private static int clamp(int value, int max)
  {
    // A negative max means the world fits on screen and is centred: 160 wide on a 240 screen gives
    // max -80, camera -40 and a 40 pixel border on each side.
    return max < 0 ? max / 2 : Math.max(0, Math.min(value, max));
  }

  public static void draw(Graphics graphics)
  {
    int width = DCCrashers.screenWidth;
    int height = DCCrashers.screenHeight;
    graphics.setClip(0, 0, width, height);
    graphics.setColor(0x303030);
    graphics.fillRect(0, 0, width, height);
    // Only cells on screen are visited. Both loops start at the camera's cell and stop at the
    // first row or column that begins past the screen edge.
    int firstColumn = Math.max(0, World.cameraX / CELL);
    int firstRow = Math.max(0, World.cameraY / CELL);
    for (int y = firstRow; y < rows && y * CELL - World.cameraY < height; y++)
    {
      for (int x = firstColumn; x < columns && x * CELL - World.cameraX < width; x++)
      {
        int screenX = x * CELL - World.cameraX;
        int screenY = y * CELL - World.cameraY;
        // Floor goes under every cell, so walls and things draw over it.
        floor.draw(graphics, screenX, screenY);
        Sprite sprite = cellSprites[cells[y * columns + x]];
        if (sprite != null)
        {
          sprite.draw(graphics, screenX, screenY);
        }
      }
    }
    if (World.boss != null)
    {
      // Boss and player positions are centres, so each is shifted back to its top-left corner.
      World.boss.draw(graphics, World.boss.x - World.cameraX - CELL / 2, World.boss.y - World.cameraY - CELL / 2);
    }
    player.draw(graphics, playerX - World.cameraX - Catapult.size(player) / 2, playerY - World.cameraY - Catapult.size(player) / 2);
    // HUD: diamonds and, on a timed level, the seconds left
    TextRenderer font = DCCrashers.fonts[1];
    graphics.setColor(0xffffff);
    // The HUD strip runs across the top, one text line plus 4 pixels tall.
    graphics.fillRect(0, 0, width, font.lineHeight() + 4);
    hudDiamond.draw(graphics, 2, 2);
    font.drawString(graphics, World.diamondsTaken() + "/" + World.diamondCount(), 20, 2, Graphics.TOP | Graphics.LEFT);
    if (World.levels[DCCrashers.currentLevel][3] == 2)
    {
      hudClock.draw(graphics, width / 2, 2);
      // Seconds left are whole seconds, rounded down and never below 0.
      font.drawString(graphics, Toolkit.text(HUD_TEXT) + " " + Math.max(0, (timeLimit - DCCrashers.levelTime) / 1000), width / 2 + 18, 2, Graphics.TOP | Graphics.LEFT);
    }
    if (state == 6)
    {
      // The failure page covers everything; otherwise the message shows in states 3 and 7.
      Catapult.resultPage.draw(graphics);
    }
    else if ((state == 3 || state == 7) && World.messagePage != null)
    {
      World.messagePage.draw(graphics, World.messageX, 0);
    }
  }
}
