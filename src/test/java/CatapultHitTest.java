/*
 * Checks that one full pull at the first angle hits level 1's first target. After the remaining
 * stones, that single hit is counted when the level starts.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CatapultHitTest {

  @Test
  public void aStoneThatLandsOnATargetHitsItAndLeadsToTheLevel() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Phone.toSling();
    Phone.throwStone();
    assertEquals(1, World.hitCount());
    Phone.throwAllStones();
    Phone.awaitState(1002);
    assertEquals(1, Level.catapultHits);
    assertEquals(1, World.broughtIn);
  }
}
