import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LastLevelTest {

  @Test
  public void finishingLevel27LeadsToTheEndScreen() throws Exception
  {
    Phone.firstStart();
    for (int i = 1; i < 27; i++)
    {
      DCCrashers.b_11[i] = 4;
    }
    DCCrashers.b_11[27] = 1;
    DCCrashers.i_2 = 78;
    DCCrashers.k_3 = 6;
    DCCrashers.g_3 = 27;
    Phone.toMap();
    Phone.toSling();
    Phone.throwAllStones();
    Phone.walkToTheBoss();
    Phone.fightTheBoss();
    Phone.await("the end screen", () -> DCCrashers.c_4 == 7 || DCCrashers.c_4 == 9);
    assertNotNull(l.b_7);
    Phone.press(Phone.FIRE);
    Phone.awaitState(13);
  }
}
