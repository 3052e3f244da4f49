/*
 * Marks levels 1 to 26 done at status 4 with 78 stars, three each, and all six unlocks taken. It
 * then plays level 27 through sling and boss to the end screen, which FIRE leaves for the map.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LastLevelTest {

  @Test
  public void finishingLevel27LeadsToTheEndScreen() throws Exception
  {
    Phone.firstStart();
    for (int i = 1; i < 27; i++)
    {
      DCCrashers.levelStatus[i] = 4;
    }
    DCCrashers.levelStatus[27] = 1;
    DCCrashers.totalStars = 78;
    DCCrashers.unlocksTaken = 6;
    DCCrashers.currentLevel = 27;
    Phone.toMap();
    Phone.toSling();
    Phone.throwAllStones();
    Phone.walkToTheBoss();
    Phone.fightTheBoss();
    Phone.await("the end screen", () -> DCCrashers.state == 7 || DCCrashers.state == 9);
    assertNotNull(World.endStars);
    Phone.press(Phone.FIRE);
    Phone.awaitState(13);
  }
}
