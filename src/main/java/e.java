import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Full screen game canvas. Its own thread runs the frame loop: update, repaint, sleep. Keys and
 * host events are handed to the game under the same lock as the update.
 */
public abstract class e extends Canvas implements Runnable {

  private static final int FRAME_MS = 40;
  private static final int MENU_EXTRA_SLEEP_MS = 10;

  private static e instance;
  public static g a_5;
  /** True when the host can play MIDI. */
  public boolean a_6;
  private Thread loop;
  private volatile boolean running;
  private int frameDelay;

  protected e()
  {
    instance = this;
    setFullScreenMode(true);
    try
    {
      InputStream in = f.open(196612);
      Manager.createPlayer(in, "audio/midi").close();
      a_6 = true;
    }
    catch (Throwable ex)
    {
      a_6 = false;
    }
  }

  public static e a()
  {
    return instance;
  }

  public abstract void a(int delay);

  public abstract void a(Graphics graphics);

  public abstract void a(int keyCode, int type);

  public abstract void b(int event);

  public abstract void b_3();

  /** The delay of the current frame. */
  public int b()
  {
    return frameDelay;
  }

  /** Called each update outside play to slow menu frames down. */
  public static void c()
  {
    try
    {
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
    running = false;
  }

  public void run()
  {
    synchronized (this)
    {
      b_3();
      b(2);
    }
    while (running && !DCCrashers.c)
    {
      long start = System.currentTimeMillis();
      synchronized (this)
      {
        frameDelay = (int) (start - DCCrashers.b_10);
        b_3();
        a(frameDelay);
      }
      repaint();
      serviceRepaints();
      long rest = FRAME_MS - (System.currentTimeMillis() - start);
      try
      {
        Thread.sleep(rest > 1 ? rest : 1);
      }
      catch (InterruptedException ex)
      {
      }
    }
    if (DCCrashers.c)
    {
      running = false;
      a_5.notifyDestroyed();
    }
  }

  protected void paint(Graphics graphics)
  {
    synchronized (this)
    {
      a(graphics);
      paintSoftKeys(graphics);
    }
  }

  private void paintSoftKeys(Graphics graphics)
  {
    int left = f.softKey(0);
    int right = f.softKey(1);
    if (left == -1 && right == -1)
    {
      return;
    }
    int width = getWidth();
    int barH = f.c_2();
    int top = getHeight() - barH;
    graphics.setClip(0, 0, width, getHeight());
    graphics.setColor(0x202020);
    graphics.fillRect(0, top, width, barH);
    graphics.setColor(0xffffff);
    graphics.setFont(f.softKeyFont());
    f.paintSoftKey(graphics, left, 2, top + 2, Graphics.TOP | Graphics.LEFT);
    f.paintSoftKey(graphics, right, width - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
  }

  protected void keyPressed(int keyCode)
  {
    synchronized (this)
    {
      int side = f.softKeySide(keyCode);
      if (side == -1)
      {
        a(keyCode, 0);
      }
      else if (f.softKey(side) != -1)
      {
        a(f.softKey(side), 3);
      }
    }
  }

  protected void keyReleased(int keyCode)
  {
    synchronized (this)
    {
      if (f.softKeySide(keyCode) == -1)
      {
        a(keyCode, 1);
      }
    }
  }

  protected void hideNotify()
  {
    synchronized (this)
    {
      b(0);
    }
  }

  protected void showNotify()
  {
    synchronized (this)
    {
      b(1);
    }
  }
}
