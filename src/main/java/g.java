import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows the game canvas and runs its loop.
 */
public class g extends MIDlet {

  /** Debug flag: shows the debug item and key codes. */
  public static boolean a = false;
  public e a_7;

  protected void startApp()
  {
    e.a_5 = this;
    if (a_7 == null)
    {
      a_7 = new DCCrashers();
      a_7.startLoop();
    }
    Display.getDisplay(this).setCurrent(a_7);
  }

  protected void pauseApp()
  {
    a_7.b(5);
  }

  protected void destroyApp(boolean unconditional)
  {
    if (a_7 != null)
    {
      a_7.stopLoop();
    }
  }
}
