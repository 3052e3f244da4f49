/*
 * Runs a one-screen throwing round. The player turns the arm and holds fire to charge a throw. The
 * shot flies under gravity until it reaches the ground or passes the right edge of the screen, and
 * any target near that spot is marked hit. setUp must run its steps in order, because step 3 sizes
 * the hit flags from the target list read in step 0. When the shots run out or every target is
 * hit, a round with hits waits briefly, then goes on to the level or ends it; a round with no hits
 * opens the retry page.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The catapult shot (state 1001). Its state: 0 aim, 1 flight, 2 failed, 3 done, 4 message sliding
 * in, 5 message shown.
 */
public class Catapult {

  // tile slots of state 1001
  private static final int BASE_TILE = 18;
  private static final int ARM_TILE = 21;
  private static final int SHOT_TILE = 22;
  private static final int TARGET_TILE = 23;
  private static final int HIT_TILE = 27;
  private static final int GROUND_TILE = 30;

  private static final int FAILED_TEXT = 108;
  private static final int MIN_ANGLE = 64;
  private static final int MAX_ANGLE = 240;
  private static final int START_ANGLE = 128;
  private static final int TURN_SPEED = 120;
  private static final int CHARGE_MS = 1000;
  private static final int MAX_SPEED = 190;
  private static final int GRAVITY = 300;
  private static final int HIT_RADIUS = 16;
  private static final int STEP_MS = 10;
  private static final int ARM_LENGTH = 20;
  private static final int PIVOT_X = 20;
  private static final int DONE_MS = 800;

  public static int state;
  /** The result page: retry (202) or the map (203). */
  public static MenuPage resultPage;
  /** Targets hit. */
  public static int hits;
  /** Fire held. */
  public static boolean fire;

  /**
   * Shots per round: the count from the data plus one for each of two unlock bits. restart copies
   * it into shotsLeft.
   */
  private static int shots;
  private static int shotsLeft;
  /**
   * Target centres as offsets from PIVOT_X along the ground. targetHit runs parallel to it, with
   * one flag per target.
   */
  private static int[] targetX;
  private static boolean[] targetHit;
  /**
   * Arm angle in the units World.sin takes, kept between MIN_ANGLE and MAX_ANGLE by aim.
   */
  private static int angle;
  /**
   * Milliseconds that fire has been held, capped at CHARGE_MS.
   */
  private static int charge;
  /**
   * Shot position and speed are in 8.8 fixed point. shotY is 0 at the ground and negative above
   * it.
   */
  private static int shotX;
  private static int shotY;
  private static int speedX;
  private static int speedY;
  /**
   * Milliseconds in the current state. Only the end of a round resets it, so state 3 waits DONE_MS
   * from the last landing.
   */
  private static int stateTime;
  private static Sprite base;
  private static Sprite arm;
  private static Sprite shot;
  private static Sprite target;
  private static Sprite hitTarget;
  private static Sprite ground;

  /** Set-up in steps 0 to 11: the shot's data, the result page, the message and the sprites. */
  public static void setUp(int step)
  {
    // Step 0 reads, in order, the shot count, the one-star mark, the target count and one offset
    // per target. A read failure is only printed.
    if (step == 0)
    {
      try
      {
        DataInputStream in = Toolkit.data(DCCrashers.loadDataId());
        shots = in.readShort();
        World.oneStar = in.readShort();
        targetX = new int[in.readShort()];
        for (int i = 0; i < targetX.length; i++)
        {
          targetX[i] = in.readShort();
        }
        in.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      // unlocks 0 and 7 each give one more shot
      shots += (Level.hasBit(DCCrashers.unlockBits, 1) ? 1 : 0) + (Level.hasBit(DCCrashers.unlockBits, 128) ? 1 : 0);
    }
    else if (step == 1)
    {
      // Level.fail opens this same page, so it must exist before a level can fail. Side 0 gets
      // command 202 and side 1 gets 203.
      resultPage = DCCrashers.textPage(null, Toolkit.text(FAILED_TEXT));
      resultPage.setSoftKey(202, 0);
      resultPage.setSoftKey(203, 1);
      // Column 2 of the level row is the intro message's text id, or -1 for none.
      int message = World.levels[DCCrashers.currentLevel][2];
      World.messagePage = message == -1 ? null : DCCrashers.textPage(null, Toolkit.text(message));
    }
    else if (step == 2)
    {
      base = tile(BASE_TILE);
      arm = tile(ARM_TILE);
      shot = tile(SHOT_TILE);
      target = tile(TARGET_TILE);
      hitTarget = tile(HIT_TILE);
      ground = tile(GROUND_TILE);
    }
    else if (step == 3)
    {
      // restart needs targetX from step 0. With an intro message, the round starts by sliding it
      // in (state 4) instead of aiming.
      restart();
      if (World.messagePage != null)
      {
        state = 4;
        World.messageTime = 0;
      }
    }
  }

  /**
   * Builds a fresh sprite from one tile slot's frames. Level uses it too.
   */
  static Sprite tile(int slot)
  {
    return new Sprite(DCCrashers.tileFrames[slot], false);
  }

  /** Restarts the shot. */
  public static void restart()
  {
    // Resets the round so it can be replayed: all shots back, no target hit, the arm at
    // START_ANGLE and no charge.
    state = 0;
    shotsLeft = shots;
    targetHit = new boolean[targetX.length];
    World.targets = targetX.length;
    World.targetsHit = 0;
    hits = 0;
    angle = START_ANGLE;
    charge = 0;
    fire = false;
  }

  public static void update(int dt)
  {
    stateTime += dt;
    switch (state)
    {
      case 0:
        aim(dt);
        break;
      case 1:
        // The flight runs in steps of at most STEP_MS, so a long frame cannot skip past the
        // ground. dt 25 gives fly(10), fly(10), fly(5), and the loop stops early once a step lands
        // the shot.
        for (int left = dt; left > 0 && state == 1; left -= STEP_MS)
        {
          fly(Math.min(left, STEP_MS));
        }
        break;
      case 3:
        if (stateTime > DONE_MS)
        {
          finish();
        }
        break;
      case 4:
        // slideMessage answers true once the message is fully in.
        if (World.slideMessage(dt))
        {
          state = 5;
        }
        break;
      case 5:
        World.messagePage.update(dt);
        if (fire)
        {
          // the press that closed the message does not charge a throw
          fire = false;
          state = 0;
          // Aiming starts with only command 9 on the left soft key.
          Toolkit.clearSoftKeys();
          Toolkit.setSoftKey(9, 0);
        }
        break;
      default:
        break;
    }
  }

  private static void aim(int dt)
  {
    // Key bit 4 raises the angle and bit 8 lowers it, at TURN_SPEED units per second. A 40 ms
    // frame turns 120*40/1000 = 4 units.
    if ((DCCrashers.heldKeys & 4) != 0)
    {
      angle = Math.min(MAX_ANGLE, angle + TURN_SPEED * dt / 1000);
    }
    if ((DCCrashers.heldKeys & 8) != 0)
    {
      angle = Math.max(MIN_ANGLE, angle - TURN_SPEED * dt / 1000);
    }
    // While fire is held, charge builds. On the first frame after release with charge stored, the
    // throw leaves.
    if (fire)
    {
      charge = Math.min(CHARGE_MS, charge + dt);
    }
    else if (charge > 0)
    {
      // Throw speed scales with charge: 500 ms held gives 190*500/1000 = 95. The shot starts at
      // the pivot on the ground line, and one shot is spent.
      int speed = MAX_SPEED * charge / CHARGE_MS;
      speedX = (World.sin(angle + 256) * speed) >> 2;
      speedY = -(World.sin(angle) * speed) >> 2;
      shotX = PIVOT_X << 8;
      shotY = 0;
      charge = 0;
      shotsLeft--;
      state = 1;
    }
  }

  /** One step of the flight; positions and speeds are 8.8 fixed point, y down from the ground. */
  private static void fly(int dt)
  {
    // x moves at a constant speed. Before y moves, gravity adds (300<<8)*10/1000 = 768 to speedY
    // per 10 ms step, which is 3 pixels per second.
    shotX += speedX * dt / 1000;
    speedY += (GRAVITY << 8) * dt / 1000;
    shotY += speedY * dt / 1000;
    // The shot keeps flying while it is above the ground and left of the screen's right edge.
    // Anything else counts as landing.
    if (shotY < 0 && (shotX >> 8) < DCCrashers.screenWidth)
    {
      return;
    }
    // A target is hit when the landing x is within HIT_RADIUS of its centre. Offset 100 and
    // landing x 110 give |20+100-110| = 10, a hit. Targets already hit are skipped, so no target
    // is counted twice.
    int landX = shotX >> 8;
    for (int i = 0; i < targetX.length; i++)
    {
      if (!targetHit[i] && Math.abs(PIVOT_X + targetX[i] - landX) <= HIT_RADIUS)
      {
        targetHit[i] = true;
        World.targetsHit++;
        hits = World.targetsHit;
      }
    }
    // Back to aiming unless the round is over: no shots left, or every target hit.
    state = 0;
    if (shotsLeft == 0 || World.targetsHit == World.targets)
    {
      stateTime = 0;
      // Any hit counts as success, and state 3 ends the round after DONE_MS. No hits means the
      // result page opens.
      if (hits > 0)
      {
        state = 3;
      }
      else
      {
        state = 2;
        resultPage.open();
      }
    }
  }

  /** Goes on to the level, or ends a catapult-only level with its result. */
  private static void finish()
  {
    // Column 1 of the level row is -1 for a level that is only this shot; it ends here with type
    // 0. Otherwise the hits are carried into state 1002.
    if (World.levels[DCCrashers.currentLevel][1] == -1)
    {
      Level.finish(0);
    }
    else
    {
      Level.catapultHits = World.broughtIn = hits;
      DCCrashers.load(1002);
    }
  }

  public static void draw(Graphics graphics)
  {
    int width = DCCrashers.screenWidth;
    int groundY = groundY();
    graphics.setClip(0, 0, width, DCCrashers.screenHeight);
    MenuPage.gradient(graphics, 0, 0, width, groundY, 0x9fd8ff, 0xe8f6ff, 6);
    World.drawScenery(graphics);
    graphics.setColor(0x6b4a2b);
    graphics.fillRect(0, groundY, width, DCCrashers.screenHeight - groundY);
    // The ground tile repeats across the width, one tile size apart, over the filled earth below.
    for (int x = 0; x < width; x += size(ground))
    {
      ground.draw(graphics, x, groundY);
    }
    for (int i = 0; i < targetX.length; i++)
    {
      Sprite sprite = targetHit[i] ? hitTarget : target;
      // Targets stand on the ground line, each centred on PIVOT_X plus its offset.
      sprite.draw(graphics, PIVOT_X + targetX[i] - size(sprite) / 2, groundY - size(sprite));
    }
    base.draw(graphics, PIVOT_X - size(base) / 2, groundY - size(base));
    // The arm is a line from the top of the base to its tip, at ARM_LENGTH scaled by World.sin and
    // shifted down 10 bits. The arm sprite is centred on the tip.
    int tipX = PIVOT_X + (World.sin(angle + 256) * ARM_LENGTH >> 10);
    int tipY = groundY - size(base) - (World.sin(angle) * ARM_LENGTH >> 10);
    graphics.setColor(0x3b2a1b);
    graphics.drawLine(PIVOT_X, groundY - size(base), tipX, tipY);
    arm.draw(graphics, tipX - size(arm) / 2, tipY - size(arm) / 2);
    if (state == 1)
    {
      // shotY is negative above the ground, so adding it to groundY lifts the shot.
      shot.draw(graphics, (shotX >> 8) - size(shot) / 2, groundY + (shotY >> 8) - size(shot));
    }
    // power bar and the shots left
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 4, 52, 8);
    graphics.setColor(0xd02020);
    // The red bar is 50 pixels at full charge; 500 ms of charge fills 25.
    graphics.fillRect(5, 5, 50 * charge / CHARGE_MS, 6);
    for (int i = 0; i < shotsLeft; i++)
    {
      // One shot icon for each shot left, packed in from the right edge.
      shot.draw(graphics, width - (i + 1) * (size(shot) + 2), 4);
    }
    if (state == 2)
    {
      resultPage.draw(graphics);
    }
    else if ((state == 4 || state == 5) && World.messagePage != null)
    {
      World.messagePage.draw(graphics, World.messageX, 0);
    }
  }

  static int size(Sprite sprite)
  {
    // Reads entry 4 of the sprite's current frame data, the entry MenuPage reads as an icon's
    // width. Here it serves as both width and height.
    return sprite.frameData()[sprite.frameOffset() + 4];
  }

  private static int groundY()
  {
    // The ground sits 20 pixels above the soft key bar.
    return DCCrashers.screenHeight - Toolkit.softBarHeight() - 20;
  }
}
