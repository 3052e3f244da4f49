/*
 * Raises the sound level in options, leaves options, and checks that the level is written as the
 * first int of the settings record. It then clears the level in memory and restarts to see it read
 * back.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SoundSettingTest {

  @Test
  public void theSoundLevelIsStoredOnLeavingOptionsAndUsedOnTheNextStart() throws Exception
  {
    Phone.firstStart();
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
    Phone.awaitMenu(5);
    // Two FIRE presses on the sound item step it from 0, set by the first start, to 2.
    Phone.press(Phone.FIRE, Phone.FIRE);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.awaitMenu(2);
    assertEquals(2, new DataInputStream(new ByteArrayInputStream(Phone.record("s"))).readInt());
    Phone.stop();

    Toolkit.setSoundLevel(0);
    Phone.start();
    Phone.awaitMenu(2);
    assertEquals(2, Toolkit.soundLevel());
  }
}
