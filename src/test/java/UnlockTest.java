import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnlockTest {

  @Test
  public void theUnlockScreenComesAtTheThresholdAndSetsTheChosenBit() throws Exception
  {
    Phone.firstStart();
    DCCrashers.b_11[2] = 1;
    DCCrashers.i_2 = DCCrashers.c_2();
    Phone.press(Phone.FIRE);
    Phone.awaitState(20);
    Phone.press(Phone.FIRE);
    Phone.awaitState(13);
    assertTrue("the extra stone", h.a_3(DCCrashers.l_3, 1));
    assertEquals(1, DCCrashers.k_3);
    Phone.toSling();
    int throwsMade = 0;
    while (DCCrashers.c_4 == 1001 && a.b_2 == 0 && throwsMade < 10)
    {
      Phone.throwStone();
      throwsMade++;
    }
    assertEquals("three stones and the extra one", 4, throwsMade);
  }
}
