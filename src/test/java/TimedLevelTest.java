import org.junit.Test;

public class TimedLevelTest {

  @Test
  public void aTimedLevelFailsAtItsLimitAndRetryStartsFromTheSling() throws Exception
  {
    Phone.toLevel(4);
    Phone.toWalk();
    // level 4 gives 45 s; the clock is put a second before
    DCCrashers.e_4 = 44000;
    Phone.await("the failed page", () -> h.b == 6);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(1001);
  }
}
