/*
 * Gives exactly the threshold's stars, so FIRE on the main menu shows the unlock screen first.
 * Choosing its first offer sets bit 1, the extra stone, after which level 1 allows four throws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {

  @Test
  public void theUnlockScreenComesAtTheThresholdAndSetsTheChosenBit() throws Exception
  {
    Phone.firstStart();
    DCCrashers.levelStatus[2] = 1;
    DCCrashers.totalStars = DCCrashers.unlockThreshold();
    Phone.press(Phone.FIRE);
    Phone.awaitState(20);
    Phone.press(Phone.FIRE);
    Phone.awaitState(13);
    assertTrue("the extra stone", Level.hasBit(DCCrashers.unlockBits, 1));
    assertEquals(1, DCCrashers.unlocksTaken);
    Phone.toSling();
    int throwsMade = 0;
    // Stops once the sling no longer returns to aiming, which is the count of stones available.
    while (DCCrashers.state == 1001 && Catapult.state == 0 && throwsMade < 10)
    {
      Phone.throwStone();
      throwsMade++;
    }
    assertEquals("three stones and the extra one", 4, throwsMade);
  }
}
