import org.junit.Test;

public class TimedLevelTest {

  @Test
  public void aTimedLevelFailsAtItsLimitAndRetryStartsFromTheSling() throws Exception
  {
    Phone.firstStart();
    DCCrashers.b_11[2] = 1;
    DCCrashers.b_11[4] = 1;
    DCCrashers.g_3 = 4;
    Phone.toMap();
    Phone.toSling();
    Phone.throwAllStones();
    Phone.toWalk();
    // level 4 gives 45 s; the clock is put a second before
    DCCrashers.e_4 = 44000;
    Phone.await("the failed page", () -> h.b == 6);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(1001);
  }
}
