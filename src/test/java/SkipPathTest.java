/*
 * Answers the first start's notice with the right soft key, which keeps no progress. The notice
 * then returns both from the main menu's item and before play, and reaching the map still writes
 * no progress record.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SkipPathTest {

  @Test
  public void theSkipPathWritesNoProgressAndAsksAgain() throws Exception
  {
    Phone.start();
    Phone.awaitState(18);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(1);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(2);
    // the notice's item has the focus and opens it again
    Phone.press(Phone.FIRE);
    Phone.awaitState(18);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(2);
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.awaitState(18);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.toMapFromStart();
    assertNull(Phone.record("g"));
  }
}
