/*
 * Aims the sling at its steepest so every stone misses, then checks the failed page shows no hits.
 * Retry resets the aim, so the next full pull hits the first target again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatapultMissTest {

  @Test
  public void missingWithEveryStoneEndsOnTheFailedPageAndRetryRestartsTheShot() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Phone.toSling();
    // the steepest throw lands next to the sling, far from every target
    Phone.hold(Phone.UP, 2000);
    Phone.throwAllStones();
    Phone.await("the failed page", () -> Catapult.state == 2);
    assertEquals(0, World.hitCount());
    Phone.press(Phone.LEFT_SOFT);
    Phone.await("a new shot", () -> Catapult.state == 0);
    Phone.throwStone();
    assertEquals("the first angle again", 1, World.hitCount());
  }
}
