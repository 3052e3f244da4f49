/*
 * Erases progress from the options menu and checks that the record is gone and only level 1 is
 * open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResetProgressTest {

  @Test
  public void resetProgressErasesTheRecordAndLeavesOnlyLevelOneOpen() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    assertNotNull(Phone.record("g"));
    DCCrashers.levelStatus[2] = 1;
    // From the map the right soft key opens the pause menu, 4, and pressing it again opens menu
    // 24, whose left soft key leads back to the main menu.
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(4);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(24);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitMenu(2);
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.awaitMenu(5);
    // In options, the second item opens menu 20, whose left soft key erases the progress and
    // returns to the main menu.
    Phone.press(Phone.DOWN, Phone.FIRE);
    Phone.awaitMenu(20);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitMenu(2);
    assertNull(Phone.record("g"));
    assertEquals(1, DCCrashers.levelStatus[1]);
    assertEquals(0, DCCrashers.levelStatus[2]);
  }
}
