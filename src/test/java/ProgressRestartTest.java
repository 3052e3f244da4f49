import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressRestartTest {

  @Test
  public void progressSurvivesARestartAndAShortRecordFallsBackToFreshProgress() throws Exception
  {
    Phone.firstStart();
    DCCrashers.b_11[2] = 2;
    DCCrashers.b_11[3] = 1;
    DCCrashers.c_5[2] = 55;
    DCCrashers.l_3 = 8;
    DCCrashers.g_3 = 3;
    Phone.toMap();
    Phone.stop();

    Phone.start();
    Phone.awaitMenu(2);
    assertEquals(1, DCCrashers.b_11[3]);
    assertEquals(55, DCCrashers.c_5[2]);
    assertEquals(8, DCCrashers.l_3);
    assertEquals(3, DCCrashers.g_3);
    Phone.stop();

    f.a("g", new byte[10]);
    Phone.start();
    Phone.awaitMenu(2);
    assertEquals(1, DCCrashers.b_11[1]);
    assertEquals(0, DCCrashers.b_11[2]);
    assertEquals(0, DCCrashers.c_5[2]);
  }
}
