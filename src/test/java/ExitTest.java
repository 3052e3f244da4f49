/*
 * The main menu's right soft key opens the exit question, and its left soft key confirms it, after
 * which g no longer runs.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  @Test
  public void confirmingExitEndsTheMidlet() throws Exception
  {
    Phone.firstStart();
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(3);
    Phone.press(Phone.LEFT_SOFT);
    Phone.await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof g));
  }
}
