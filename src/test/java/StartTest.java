import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Starting in the host: first and second start, and the host's events. */
public class StartTest {

  @Test
  public void firstStartAsksThenSecondStartGoesStraightToTheMainMenu() throws Exception
  {
    Phone.firstStart();
    assertNotNull("settings stored", Phone.record("s"));
    assertEquals("main menu's exit key", 6, f.softKey(1));
    Phone.stop();

    Phone.start();
    Phone.await("the title or the menu", () -> DCCrashers.c_4 == 2 || DCCrashers.c_4 == 0 || DCCrashers.c_4 == 18);
    assertTrue("no notice on a second start", DCCrashers.c_4 != 18);
    Phone.awaitMenu(2);
  }

  @Test
  public void hidingTheCanvasPausesAndPausingTheMidletReturnsToTheMainMenu() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Display display = Display.getDisplay(e.a_5);
    display.setCurrent(new Form(""));
    Phone.awaitMenu(4);
    display.setCurrent(e.a());
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.awaitMenu(2);
  }
}
