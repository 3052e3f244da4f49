/*
 * Plays level 5 to its exit, checks that the level is only open there, and checks that it counts
 * as completed once the boss is beaten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossLevelTest {

  @Test
  public void aGuardedLevelEndsOnlyAfterTheBoss() throws Exception
  {
    Phone.toLevel(5);
    Phone.walkToTheBoss();
    assertEquals("no result at the exit", 1, DCCrashers.levelStatus[5]);
    Phone.fightTheBoss();
    Phone.awaitState(13);
    assertTrue(DCCrashers.levelStatus[5] >= 2);
  }
}
