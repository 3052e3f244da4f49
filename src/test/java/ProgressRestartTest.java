/*
 * Sets progress by hand, lets the trip to the map store it, and then restarts to check that every
 * value is loaded back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressRestartTest {

  @Test
  public void progressSurvivesARestartAndAShortRecordFallsBackToFreshProgress() throws Exception
  {
    Phone.firstStart();
    DCCrashers.levelStatus[2] = 2;
    DCCrashers.levelStatus[3] = 1;
    DCCrashers.levelScores[2] = 55;
    DCCrashers.unlockBits = 8;
    DCCrashers.currentLevel = 3;
    Phone.toMap();
    Phone.stop();

    Phone.start();
    Phone.awaitMenu(2);
    assertEquals(1, DCCrashers.levelStatus[3]);
    assertEquals(55, DCCrashers.levelScores[2]);
    assertEquals(8, DCCrashers.unlockBits);
    assertEquals(3, DCCrashers.currentLevel);
    Phone.stop();

    // A 10-byte progress record, far shorter than the 184 bytes written, is not used: after the
    // next start only level 1 is open and no score is kept.
    Toolkit.writeRecord("g", new byte[10]);
    Phone.start();
    Phone.awaitMenu(2);
    assertEquals(1, DCCrashers.levelStatus[1]);
    assertEquals(0, DCCrashers.levelStatus[2]);
    assertEquals(0, DCCrashers.levelScores[2]);
  }
}
