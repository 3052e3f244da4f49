import org.junit.Test;

public class TimedLevelTest {

  @Test
  public void aTimedLevelFailsAtItsLimitAndRetryStartsFromTheSling() throws Exception
  {
    Phone.toLevel(4);
    Phone.toWalk();
    // level 4 gives 45 s; the clock is put a second before
    DCCrashers.levelTime = 44000;
    Phone.await("the failed page", () -> Level.state == 6);
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitState(1001);
  }
}
