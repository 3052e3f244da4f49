import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the MIDlet g in MicroEmulator's headless emulator inside the test JVM (records in memory)
 * and plays it with keys sent as the host sends them.
 */
class Phone {

  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;

  private static Common common;

  /** Starts the MIDlet; the emulator and its records are made once a JVM. */
  static void start() throws Exception
  {
    if (common == null)
    {
      Constructor<Headless> constructor = Headless.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      Headless headless = constructor.newInstance();
      Field emulator = Headless.class.getDeclaredField("emulator");
      emulator.setAccessible(true);
      common = (Common) emulator.get(headless);
      common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "g")),
          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }
    // a phone starts the MIDlet in a new VM; here the statics stay, so the exit flag is cleared and
    // the state is one that no start passes through, so that waits see the new start
    DCCrashers.exitConfirmed = false;
    DCCrashers.state = -1;
    common.initMIDlet(true);
  }

  /** Ends the MIDlet as the host does; the records stay for the next start. */
  static void stop() throws Exception
  {
    MIDletBridge.getMIDletAccess().destroyApp(true);
    MIDletBridge.notifyDestroyed();
    Thread.sleep(200);
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(int... keys) throws Exception
  {
    // a tap as long as a player's, so that a frame sees the key down
    for (int key : keys)
    {
      hold(key, 100);
      Thread.sleep(60);
    }
  }

  static void hold(int key, long ms) throws Exception
  {
    display().keyPressed(key);
    Thread.sleep(ms);
    display().keyReleased(key);
  }

  /** Waits, bounded, until the condition holds. */
  static void await(String what, Callable<Boolean> condition) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (!condition.call())
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("timed out waiting for " + what + " (state " + DCCrashers.state + ", menu " + menu() + ", sling " + Catapult.state + ", level " + Level.state + ")");
      }
      Thread.sleep(20);
    }
  }

  static void awaitState(final int state) throws Exception
  {
    await("state " + state, () -> DCCrashers.state == state);
  }

  static void awaitMenu(final int menu) throws Exception
  {
    await("menu " + menu, () -> DCCrashers.state == 0 && menu() == menu);
  }

  static int menu() throws Exception
  {
    Field field = DCCrashers.class.getDeclaredField("currentMenu");
    field.setAccessible(true);
    return field.getInt(null);
  }

  static byte[] record(String name)
  {
    return Toolkit.readRecord(name);
  }

  /** A first start on an empty phone: keep progress, no sound, then the main menu. */
  static void firstStart() throws Exception
  {
    start();
    awaitState(18);
    press(LEFT_SOFT);
    awaitMenu(1);
    press(RIGHT_SOFT);
    awaitMenu(2);
  }

  /** Start on the main menu, skipping the first visit's camera pan, to the map. */
  static void toMap() throws Exception
  {
    press(FIRE);
    toMapFromStart();
  }

  static void toMapFromStart() throws Exception
  {
    await("the map", () -> DCCrashers.state == 13 || DCCrashers.state == 22);
    if (DCCrashers.state == 22)
    {
      press(FIRE);
      awaitState(13);
    }
  }

  /** From the map, plays the level at the cursor to its first aim of the sling. */
  static void toSling() throws Exception
  {
    press(FIRE);
    await("the sling", () -> DCCrashers.state == 1001 && (Catapult.state == 0 || Catapult.state == 5));
    if (Catapult.state == 5)
    {
      press(FIRE);
      await("aiming", () -> Catapult.state == 0);
    }
  }

  /** A full pull at the first angle: the stone lands on the first target of level 1. */
  static void throwStone() throws Exception
  {
    hold(FIRE, 1200);
    await("the throw", () -> Catapult.state != 0);
    await("the stone to land", () -> Catapult.state != 1);
  }

  /** Pulls the sling fully until the catapult is done, then waits for the level. */
  static void throwAllStones() throws Exception
  {
    for (int i = 0; i < 10 && DCCrashers.state == 1001 && Catapult.state == 0; i++)
    {
      throwStone();
    }
  }

  /** A first start, then level n opened and played from the map through its sling shot. */
  static void toLevel(int n) throws Exception
  {
    firstStart();
    DCCrashers.levelStatus[2] = 1;
    DCCrashers.levelStatus[n] = 1;
    DCCrashers.currentLevel = n;
    toMap();
    toSling();
    throwAllStones();
  }

  /** From the level's message to play. */
  static void toWalk() throws Exception
  {
    await("the level", () -> DCCrashers.state == 1002 && (Level.state == 0 || Level.state == 3 || Level.state == 7));
    if (Level.state != 0)
    {
      press(FIRE);
      await("walking", () -> Level.state == 0);
    }
  }

  /** Walks the guarded layout from its start to its exit, where the camera moves to the boss. */
  static void walkToTheBoss() throws Exception
  {
    toWalk();
    hold(DOWN, 2500);
    display().keyPressed(RIGHT);
    await("the camera move to the boss", () -> Level.state == 5);
    display().keyReleased(RIGHT);
    await("the boss", () -> Level.state == 4);
  }

  /** Hits the boss with 5 whenever it comes near, until the level ends. */
  static void fightTheBoss() throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while (DCCrashers.state == 1002 && Level.state == 4 && System.currentTimeMillis() < end)
    {
      hold(FIRE, 150);
      Thread.sleep(50);
    }
  }
}
