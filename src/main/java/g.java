import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the game canvas and runs its loop.
 */
public class g extends MIDlet {

  /** Debug flag: shows the debug item and key codes. */
  public static boolean debug = false;
  public LoopCanvas canvas;

  protected void startApp()
  {
    LoopCanvas.midlet = this;
    if (canvas == null)
    {
      canvas = new DCCrashers();
      canvas.startLoop();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
    canvas.onEvent(5);
  }

  protected void destroyApp(boolean unconditional)
  {
    if (canvas != null)
    {
      canvas.stopLoop();
    }
  }
}
