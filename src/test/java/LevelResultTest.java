/*
 * Walks level 1 to its exit and checks what a finished level records: stars, score, the next level
 * opened, the map cursor moved on, and the progress record written.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelResultTest {

  @Test
  public void reachingTheExitRecordsStarsAndScoreAndOpensTheNextLevel() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Phone.toSling();
    Phone.throwAllStones();
    Phone.toWalk();
    // level 1's start row runs straight to its exit past five of its ten diamonds
    Phone.hold(Phone.RIGHT, 5000);
    Phone.awaitState(13);
    assertEquals(5, World.diamondsTaken());
    assertEquals("one star: at least L, below two thirds", 2, DCCrashers.levelStatus[1]);
    // Each diamond is worth 5 points and each sling hit 10; with five diamonds and one hit that is
    // 25 + 10 = 35.
    assertEquals(5 * 5 + Level.catapultHits * 10, DCCrashers.levelScores[1]);
    assertEquals(1, DCCrashers.levelStatus[2]);
    assertEquals("the cursor moves on", 2, DCCrashers.currentLevel);
    byte[] stored = Phone.record("g");
    // The record is 184 bytes long, and the status of level n sits at byte 10 + n.
    assertEquals(184, stored.length);
    assertEquals("stored status of level 2", 1, stored[10 + 2]);
  }
}
