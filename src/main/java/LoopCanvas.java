/*
 * Drives the game from its own thread. Each pass measures the delay since DCCrashers.clockStart,
 * calls resetClock and update under the canvas lock, then repaints. It waits for the paint to
 * finish and sleeps out the rest of a 40 ms frame. paint and the key and visibility callbacks take
 * the same lock, so update, draw and input handling never overlap.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Full screen game canvas. Its own thread runs the frame loop: update, repaint, sleep. Keys and
 * host events are handed to the game under the same lock as the update.
 */
public abstract class LoopCanvas extends Canvas implements Runnable {

  private static final int FRAME_MS = 40;
  private static final int MENU_EXTRA_SLEEP_MS = 10;

  private static LoopCanvas instance;
  public static g midlet;
  /** True when the host can play MIDI. */
  public boolean canPlayMidi;
  private Thread loop;
  /**
   * volatile, so the loop thread sees the write made by stopLoop.
   */
  private volatile boolean running;
  /**
   * Milliseconds since the clock start, measured when the current frame began.
   */
  private int frameDelay;

  protected LoopCanvas()
  {
    // instance() returns the last canvas built.
    instance = this;
    setFullScreenMode(true);
    try
    {
      // MIDI support is probed by building and closing a player on one resource. Any failure,
      // including a missing class, turns it off.
      InputStream in = Toolkit.open(196612);
      Manager.createPlayer(in, "audio/midi").close();
      canPlayMidi = true;
    }
    catch (Throwable ex)
    {
      canPlayMidi = false;
    }
  }

  public static LoopCanvas instance()
  {
    return instance;
  }

  public abstract void update(int delay);

  public abstract void draw(Graphics graphics);

  public abstract void onKey(int keyCode, int type);

  public abstract void onEvent(int event);

  public abstract void resetClock();

  /** The delay of the current frame. */
  public int frameDelay()
  {
    return frameDelay;
  }

  /** Called each update outside play to slow menu frames down. */
  public static void throttleMenu()
  {
    try
    {
      // An interrupt only cuts the sleep short.
      Thread.sleep(MENU_EXTRA_SLEEP_MS);
    }
    catch (InterruptedException ex)
    {
    }
  }

  void startLoop()
  {
    running = true;
    loop = new Thread(this);
    loop.start();
  }

  void stopLoop()
  {
    // Only clears the flag. The loop ends after its current frame, and notifyDestroyed runs only
    // if exit was confirmed.
    running = false;
  }

  public void run()
  {
    synchronized (this)
    {
      // Event 2 goes to the game once, before the first frame.
      resetClock();
      onEvent(2);
    }
    while (running && !DCCrashers.exitConfirmed)
    {
      long start = System.currentTimeMillis();
      synchronized (this)
      {
        // The delay is taken before resetClock, all under the lock that update also holds.
        frameDelay = (int) (start - DCCrashers.clockStart);
        resetClock();
        update(frameDelay);
      }
      repaint();
      // serviceRepaints waits for paint, so the sleep below follows a finished frame.
      serviceRepaints();
      // Sleeps what is left of the 40 ms frame, at least 1 ms. A frame that took 15 ms sleeps 25;
      // one that took 50 sleeps 1.
      long rest = FRAME_MS - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(rest > 1 ? rest : 1);
      }
      catch (InterruptedException ex)
      {
      }
    }
    if (DCCrashers.exitConfirmed)
    {
      running = false;
      midlet.notifyDestroyed();
    }
  }

  protected void paint(Graphics graphics)
  {
    synchronized (this)
    {
      draw(graphics);
      paintSoftKeys(graphics);
    }
  }

  private void paintSoftKeys(Graphics graphics)
  {
    int left = Toolkit.softKey(0);
    int right = Toolkit.softKey(1);
    if (left == -1 && right == -1)
    {
      return;
    }
    int width = getWidth();
    int barH = Toolkit.softBarHeight();
    int top = getHeight() - barH;
    graphics.setClip(0, 0, width, getHeight());
    graphics.setColor(0x202020);
    graphics.fillRect(0, top, width, barH);
    graphics.setColor(0xffffff);
    graphics.setFont(Toolkit.softKeyFont());
    Toolkit.paintSoftKey(graphics, left, 2, top + 2, Graphics.TOP | Graphics.LEFT);
    Toolkit.paintSoftKey(graphics, right, width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
  }

  protected void keyPressed(int keyCode)
  {
    synchronized (this)
    {
      // A soft key press reaches the game as type 3, with the command on that side in place of the
      // key code. A soft key with no command is dropped.
      int side = Toolkit.softKeySide(keyCode);
      if (side == -1)
      {
        onKey(keyCode, 0);
      }
      else if (Toolkit.softKey(side) != -1)
      {
        onKey(Toolkit.softKey(side), 3);
      }
    }
  }

  protected void keyReleased(int keyCode)
  {
    synchronized (this)
    {
      // Soft key releases are not passed on; other keys arrive as type 1.
      if (Toolkit.softKeySide(keyCode) == -1)
      {
        onKey(keyCode, 1);
      }
    }
  }

  protected void hideNotify()
  {
    synchronized (this)
    {
      // Hidden is event 0 and shown is event 1.
      onEvent(0);
    }
  }

  protected void showNotify()
  {
    synchronized (this)
    {
      onEvent(1);
    }
  }
}
