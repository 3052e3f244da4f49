/*
 * Showing another screen in place of the canvas brings up the pause menu, 4. Once the canvas is
 * back, a host pauseApp, which reaches the canvas as event 5, returns to the main menu, 2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostEventsTest {

  @Test
  public void hidingTheCanvasPausesAndPausingTheMidletReturnsToTheMainMenu() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Display display = Display.getDisplay(LoopCanvas.midlet);
    display.setCurrent(new Form(""));
    Phone.awaitMenu(4);
    display.setCurrent(LoopCanvas.instance());
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.awaitMenu(2);
  }
}
