/*
 * Types a code on the main menu's number keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

  @Test
  public void theCodeOpensTheCheatMenuAndAWrongKeyStartsItAgain() throws Exception
  {
    Phone.firstStart();
    // A last key of 3 breaks the sequence, so the main menu stays and cheats stay off.
    Phone.press('2', '6', '8', '2', '7', '2', '8', '4', '3');
    Thread.sleep(300);
    assertEquals(2, Phone.menu());
    assertFalse(DCCrashers.cheats);
    // The same code ending in 2 opens menu 9 and turns cheats on.
    Phone.press('2', '6', '8', '2', '7', '2', '8', '4', '2');
    Phone.awaitMenu(9);
    assertTrue(DCCrashers.cheats);
  }
}
