import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The world that the play screens share: the level table, what a level counts, the camera, the
 * scenery behind the panels and the sprites they draw.
 */
public class World {

  private static final int CATAPULTS = 21 << 16;
  private static final int LAYOUTS = 22 << 16;
  private static final int SLIDE_MS = 1000;
  private static final int MESSAGE_SLIDE_MS = 500;

  /** Per level: catapult data id, level data id or -1, message text id or -1, type 0, 1 or 2. */
  public static int[][] levels;
  /** The count for one star. */
  public static int oneStar;
  /** What the catapult brought into the level. */
  public static int broughtIn;
  public static int J;
  public static int G;
  public static int H;
  public static int I;
  private static int diamonds;
  static int diamondsInLevel;
  static int targetsHit;
  static int targets;

  /** Message panel border: frame 0 top, 4 bottom. */
  public static Sprite panelBorder;
  /** Total stars icon, an empty and a full star. */
  public static Sprite starsIcon;
  public static Sprite emptyStar;
  public static Sprite fullStar;
  /** The boss; x, y its centre in the world. */
  public static Sprite boss;
  public static boolean restartAnimation;
  /** Set when a level ends. */
  public static boolean levelEnded;
  /** Set when level 27 is completed. */
  public static boolean lastLevelDone;
  /** The message page of the play screens, its scroll and time. */
  public static MenuPage messagePage;
  public static int messageX;
  public static int messageTime;
  /** 17 x, y pairs of the end screen stars. */
  public static short[] endStars;

  static int cameraX;
  static int cameraY;
  private static int panX;
  private static int panY;
  private static int panLeft;
  private static short[] scenery = new short[0];
  private static int sceneryWidth = 4;
  /** A sprite per tile slot for the scenery, made again when the slot's frames change. */
  private static Sprite[] sceneryTiles = new Sprite[100];
  private static long animationStart;
  private static Random random = new Random();

  /** Start-up set-up after the tile ids are read. */
  public static void init()
  {
    animationStart = System.currentTimeMillis();
  }

  /** Start-up set-up of the level table. */
  public static void buildLevels()
  {
    int[][] rows = {
        { 0, 0, 110, 0 }, { 1, 1, -1, 0 }, { 2, -1, 111, 0 }, { 0, 2, 112, 2 }, { 3, 3, 113, 1 },
        { 1, 0, -1, 0 }, { 2, 1, -1, 0 }, { 3, -1, -1, 0 }, { 1, 2, -1, 2 }, { 0, 3, -1, 1 },
        { 2, 4, -1, 0 }, { 3, 1, -1, 0 }, { 0, -1, -1, 0 }, { 1, 2, -1, 2 }, { 2, 3, -1, 1 },
        { 3, 4, -1, 0 }, { 0, 0, -1, 0 }, { 1, -1, -1, 0 }, { 2, 2, -1, 2 }, { 3, 3, -1, 1 },
        { 0, 4, -1, 0 }, { 1, 1, -1, 0 }, { 2, -1, -1, 0 }, { 3, 2, -1, 2 }, { 0, 4, -1, 0 },
        { 1, 1, -1, 0 }, { 2, 3, 114, 1 } };
    levels = new int[28][];
    levels[0] = new int[] { -1, -1, -1, 0 };
    for (int i = 0; i < rows.length; i++)
    {
      int[] row = rows[i];
      levels[i + 1] = new int[] { CATAPULTS + row[0], row[1] == -1 ? -1 : LAYOUTS + row[1], row[2], row[3] };
    }
  }

  // =========== COUNTERS =========== //

  /** Adds n collected things of a type: 7 diamond, 1 J, 2 G, 3 H, 4 I. */
  public static void collect(int type, int n)
  {
    switch (type)
    {
      case 7:
        diamonds += n;
        break;
      case 1:
        J += n;
        break;
      case 2:
        G += n;
        break;
      case 3:
        H += n;
        break;
      case 4:
        I += n;
        break;
      default:
        break;
    }
  }

  static void resetCounts()
  {
    diamonds = 0;
    J = 0;
    G = 0;
    H = 0;
    I = 0;
  }

  /** Diamonds taken. */
  public static int diamondsTaken()
  {
    return diamonds;
  }

  /** Diamonds in the level. */
  public static int diamondCount()
  {
    return diamondsInLevel;
  }

  /** Targets hit. */
  public static int hitCount()
  {
    return targetsHit;
  }

  /** Targets in the catapult shot. */
  public static int targetCount()
  {
    return targets;
  }

  /** Stars: 3 for all, 2 for at least two thirds, 1 for at least oneStar. */
  public static byte stars(int got, int oneStar, int max)
  {
    if (got >= max)
    {
      return 3;
    }
    if (got * 3 >= max * 2)
    {
      return 2;
    }
    return (byte) (got >= oneStar ? 1 : 0);
  }

  // =========== MATHS AND CAMERA =========== //

  /** Sine of an angle of 1024 units a turn, scaled to +-1024. */
  public static int sin(int angle)
  {
    return (int) (Math.sin(angle * Math.PI / 512) * 1024);
  }

  /** Random 0 to n-1. */
  public static int random(int n)
  {
    return random.nextInt(n);
  }

  /** Pans the camera's top-left to x, y over ms. */
  public static void panTo(int x, int y, int ms)
  {
    panX = x;
    panY = y;
    panLeft = ms;
  }

  static void pan(int dt)
  {
    if (panLeft > dt)
    {
      cameraX += (panX - cameraX) * dt / panLeft;
      cameraY += (panY - cameraY) * dt / panLeft;
      panLeft -= dt;
    }
    else
    {
      cameraX = panX;
      cameraY = panY;
      panLeft = 0;
    }
  }

  /** Slides the message page in from the right over half a second; true once it is in. */
  static boolean slideMessage(int dt)
  {
    messageTime += dt;
    messageX = messageTime < MESSAGE_SLIDE_MS ? (MESSAGE_SLIDE_MS - messageTime) * DCCrashers.screenWidth / MESSAGE_SLIDE_MS : 0;
    return messageTime >= MESSAGE_SLIDE_MS;
  }

  // =========== SCENERY AND PANELS =========== //

  public static void setPanelBorder(Sprite border)
  {
    panelBorder = border;
  }

  /** Reads count rows of width shorts (x, y, tile slot, speed), after the rows read before when appending. */
  public static void readScenery(DataInputStream in, int count, boolean append, int width) throws Exception
  {
    int start = append ? scenery.length : 0;
    short[] rows = new short[start + count * width];
    System.arraycopy(scenery, 0, rows, 0, start);
    for (int i = start; i < rows.length; i++)
    {
      rows[i] = in.readShort();
    }
    scenery = rows;
    sceneryWidth = width;
    in.close();
  }

  /**
   * Scenery rows are placed on a 240x320 screen and scaled to this one; each drifts sideways at its
   * speed in pixels a second.
   */
  static void drawScenery(Graphics graphics)
  {
    if (restartAnimation)
    {
      restartAnimation = false;
      animationStart = System.currentTimeMillis();
    }
    int width = DCCrashers.screenWidth;
    long elapsed = System.currentTimeMillis() - animationStart;
    for (int i = 0; i + 3 < scenery.length; i += sceneryWidth)
    {
      int slot = scenery[i + 2];
      short[] tile = DCCrashers.tileFrames[slot];
      if (tile != null)
      {
        if (sceneryTiles[slot] == null || sceneryTiles[slot].frameData() != tile)
        {
          sceneryTiles[slot] = new Sprite(tile, false);
        }
        int x = (int) ((scenery[i] * width / 240 + elapsed * scenery[i + 3] / 1000) % (width + 32)) - 16;
        sceneryTiles[slot].draw(graphics, x, scenery[i + 1] * DCCrashers.screenHeight / 320);
      }
    }
  }

  /**
   * Draws the scenery, the menu sliding in over its first second, the best stars of the level at
   * the cursor, the total stars while their icon is loaded, and the end screen stars.
   */
  public static void drawScreen(Graphics graphics, MenuPage menu, int t)
  {
    graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
    drawScenery(graphics);
    menu.draw(graphics, t < SLIDE_MS ? (SLIDE_MS - t) * DCCrashers.screenWidth / SLIDE_MS : 0, 0);
    graphics.setClip(0, 0, DCCrashers.screenWidth, DCCrashers.screenHeight);
    int status = DCCrashers.levelStatus[DCCrashers.currentLevel];
    if (fullStar != null && emptyStar != null)
    {
      int size = fullStar.frameData()[4];
      for (int i = 0; i < 3; i++)
      {
        (i < status - 1 ? fullStar : emptyStar).draw(graphics, (DCCrashers.screenWidth >> 1) + (i - 1) * (size + 2) - (size >> 1), menu.y() - size - 4);
      }
      if (endStars != null && DCCrashers.state >= 6 && DCCrashers.state <= 9)
      {
        for (int i = 0; i + 1 < endStars.length; i += 2)
        {
          fullStar.draw(graphics, endStars[i], endStars[i + 1]);
        }
      }
    }
    if (starsIcon != null)
    {
      int size = starsIcon.frameData()[4];
      starsIcon.draw(graphics, DCCrashers.screenWidth - size - 30, 2);
      DCCrashers.fonts[1].drawString(graphics, "" + DCCrashers.totalStars, DCCrashers.screenWidth - 28, 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  /** Places the 17 end screen stars on an ellipse above the end screen's text. */
  public static void placeEndStars()
  {
    for (int i = 0; i < 17; i++)
    {
      int angle = i * 1024 / 17;
      endStars[i * 2] = (short) ((DCCrashers.screenWidth >> 1) - 6 + (sin(angle + 256) * (DCCrashers.screenWidth * 2 / 5) >> 10));
      endStars[i * 2 + 1] = (short) (DCCrashers.screenHeight / 8 - 6 + (sin(angle) * (DCCrashers.screenHeight / 12) >> 10));
    }
  }
}
