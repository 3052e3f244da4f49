/*
 * A first start stores the settings record and ends on the main menu. A restart with that record
 * kept skips the notice, state 18, and goes straight to the title, state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class FirstAndSecondStartTest {

  @Test
  public void theFirstStartAsksAndTheSecondGoesStraightToTheMainMenu() throws Exception
  {
    Phone.firstStart();
    assertNotNull("settings stored", Phone.record("s"));
    assertEquals("main menu's exit key", 6, Toolkit.softKey(1));
    Phone.stop();

    Phone.start();
    Phone.await("the title or the notice", () -> DCCrashers.state == 2 || DCCrashers.state == 18);
    assertEquals("no notice on a second start", 2, DCCrashers.state);
    Phone.awaitMenu(2);
  }
}
