/*
 * On a first visit the map's camera pan, state 22, ends by itself with no key pressed. FIRE on the
 * map then starts level 1 at the sling.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

  @Test
  public void theFirstVisitsCameraMoveEndsByItselfAndTheMapStartsLevelOne() throws Exception
  {
    Phone.firstStart();
    Phone.press(Phone.FIRE);
    Phone.awaitState(22);
    Phone.awaitState(13);
    Phone.press(Phone.FIRE);
    Phone.awaitState(1001);
    assertEquals(1, DCCrashers.currentLevel);
  }
}
