/*
 * Pausing mid-level with the left soft key and resuming with FIRE returns to the same sling,
 * aiming again, with the hit already made still counted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

  @Test
  public void pauseAndResumeReturnToTheSameShot() throws Exception
  {
    Phone.firstStart();
    Phone.toMap();
    Phone.toSling();
    Phone.throwStone();
    Phone.press(Phone.LEFT_SOFT);
    Phone.awaitMenu(4);
    Phone.press(Phone.FIRE);
    Phone.awaitState(1001);
    assertEquals(0, Catapult.state);
    assertEquals("the hit is kept", 1, World.hitCount());
  }
}
