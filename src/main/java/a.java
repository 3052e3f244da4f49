import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The catapult shot (state 1001). States b_2: 0 aim, 1 flight, 2 failed, 3 done, 4 message sliding
 * in, 5 message shown.
 */
public class a {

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

  public static int b_2;
  /** The result page: retry (202) or the map (203). */
  public static m a_6;
  /** Targets hit. */
  public static int q;
  /** Fire held. */
  public static boolean b_4;

  private static int shots;
  private static int shotsLeft;
  private static int[] targetX;
  private static boolean[] targetHit;
  private static int angle;
  private static int charge;
  private static int shotX;
  private static int shotY;
  private static int speedX;
  private static int speedY;
  private static int stateTime;
  private static b base;
  private static b arm;
  private static b shot;
  private static b target;
  private static b hitTarget;
  private static b ground;

  /** Set-up in steps 0 to 11: the shot's data, the result page, the message and the sprites. */
  public static void a_3(int step)
  {
    if (step == 0)
    {
      try
      {
        DataInputStream in = f.a_11(DCCrashers.d_3());
        shots = in.readShort();
        l.L = in.readShort();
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
      shots += (h.a_3(DCCrashers.l_3, 1) ? 1 : 0) + (h.a_3(DCCrashers.l_3, 128) ? 1 : 0);
    }
    else if (step == 1)
    {
      a_6 = DCCrashers.a(null, f.b_5(FAILED_TEXT));
      a_6.b(202, 0);
      a_6.b(203, 1);
      int message = l.a_11[DCCrashers.g_3][2];
      l.a_15 = message == -1 ? null : DCCrashers.a(null, f.b_5(message));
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
      a();
      if (l.a_15 != null)
      {
        b_2 = 4;
        l.Z = 0;
      }
    }
  }

  static b tile(int slot)
  {
    return new b(DCCrashers.a_20[slot], false);
  }

  /** Restarts the shot. */
  public static void a()
  {
    b_2 = 0;
    shotsLeft = shots;
    targetHit = new boolean[targetX.length];
    l.targets = targetX.length;
    l.targetsHit = 0;
    q = 0;
    angle = START_ANGLE;
    charge = 0;
    b_4 = false;
  }

  public static void b(int dt)
  {
    stateTime += dt;
    switch (b_2)
    {
      case 0:
        aim(dt);
        break;
      case 1:
        for (int left = dt; left > 0 && b_2 == 1; left -= STEP_MS)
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
        if (l.slideMessage(dt))
        {
          b_2 = 5;
        }
        break;
      case 5:
        l.a_15.a(dt);
        if (b_4)
        {
          // the press that closed the message does not charge a throw
          b_4 = false;
          b_2 = 0;
          f.d();
          f.c(9, 0);
        }
        break;
      default:
        break;
    }
  }

  private static void aim(int dt)
  {
    if ((DCCrashers.d_6 & 4) != 0)
    {
      angle = Math.min(MAX_ANGLE, angle + TURN_SPEED * dt / 1000);
    }
    if ((DCCrashers.d_6 & 8) != 0)
    {
      angle = Math.max(MIN_ANGLE, angle - TURN_SPEED * dt / 1000);
    }
    if (b_4)
    {
      charge = Math.min(CHARGE_MS, charge + dt);
    }
    else if (charge > 0)
    {
      int speed = MAX_SPEED * charge / CHARGE_MS;
      speedX = (l.b(angle + 256) * speed) >> 2;
      speedY = -(l.b(angle) * speed) >> 2;
      shotX = PIVOT_X << 8;
      shotY = 0;
      charge = 0;
      shotsLeft--;
      b_2 = 1;
    }
  }

  /** One step of the flight; positions and speeds are 8.8 fixed point, y down from the ground. */
  private static void fly(int dt)
  {
    shotX += speedX * dt / 1000;
    speedY += (GRAVITY << 8) * dt / 1000;
    shotY += speedY * dt / 1000;
    if (shotY < 0 && (shotX >> 8) < DCCrashers.b_8)
    {
      return;
    }
    int landX = shotX >> 8;
    for (int i = 0; i < targetX.length; i++)
    {
      if (!targetHit[i] && Math.abs(PIVOT_X + targetX[i] - landX) <= HIT_RADIUS)
      {
        targetHit[i] = true;
        l.targetsHit++;
        q = l.targetsHit;
      }
    }
    b_2 = 0;
    if (shotsLeft == 0 || l.targetsHit == l.targets)
    {
      stateTime = 0;
      if (q > 0)
      {
        b_2 = 3;
      }
      else
      {
        b_2 = 2;
        a_6.a();
      }
    }
  }

  /** Goes on to the level, or ends a catapult-only level with its result. */
  private static void finish()
  {
    if (l.a_11[DCCrashers.g_3][1] == -1)
    {
      h.finish(0);
    }
    else
    {
      h.f_2 = l.F = q;
      DCCrashers.e(1002);
    }
  }

  public static void a(Graphics graphics)
  {
    int width = DCCrashers.b_8;
    int groundY = groundY();
    graphics.setClip(0, 0, width, DCCrashers.a_11);
    m.a(graphics, 0, 0, width, groundY, 0x9fd8ff, 0xe8f6ff, 6);
    l.drawScenery(graphics);
    graphics.setColor(0x6b4a2b);
    graphics.fillRect(0, groundY, width, DCCrashers.a_11 - groundY);
    for (int x = 0; x < width; x += size(ground))
    {
      ground.a(graphics, x, groundY);
    }
    for (int i = 0; i < targetX.length; i++)
    {
      b sprite = targetHit[i] ? hitTarget : target;
      sprite.a(graphics, PIVOT_X + targetX[i] - size(sprite) / 2, groundY - size(sprite));
    }
    base.a(graphics, PIVOT_X - size(base) / 2, groundY - size(base));
    int tipX = PIVOT_X + (l.b(angle + 256) * ARM_LENGTH >> 10);
    int tipY = groundY - size(base) - (l.b(angle) * ARM_LENGTH >> 10);
    graphics.setColor(0x3b2a1b);
    graphics.drawLine(PIVOT_X, groundY - size(base), tipX, tipY);
    arm.a(graphics, tipX - size(arm) / 2, tipY - size(arm) / 2);
    if (b_2 == 1)
    {
      shot.a(graphics, (shotX >> 8) - size(shot) / 2, groundY + (shotY >> 8) - size(shot));
    }
    // power bar and the shots left
    graphics.setColor(0xffffff);
    graphics.fillRect(4, 4, 52, 8);
    graphics.setColor(0xd02020);
    graphics.fillRect(5, 5, 50 * charge / CHARGE_MS, 6);
    for (int i = 0; i < shotsLeft; i++)
    {
      shot.a(graphics, width - (i + 1) * (size(shot) + 2), 4);
    }
    if (b_2 == 2)
    {
      a_6.a(graphics);
    }
    else if ((b_2 == 4 || b_2 == 5) && l.a_15 != null)
    {
      l.a_15.a(graphics, l.Y, 0);
    }
  }

  static int size(b sprite)
  {
    return sprite.a()[sprite.a_3() + 4];
  }

  private static int groundY()
  {
    return DCCrashers.a_11 - f.c_2() - 20;
  }
}
