import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on: stars, unlock thresholds and wrapping. */
public class RulesTest {

  @Test
  public void starsCountAllTwoThirdsAndTheOneStarCount()
  {
    assertEquals(3, l.a_9(9, 2, 9));
    assertEquals(2, l.a_9(6, 2, 9));
    assertEquals(1, l.a_9(5, 2, 9));
    assertEquals(1, l.a_9(2, 2, 9));
    assertEquals(0, l.a_9(1, 2, 9));
  }

  @Test
  public void unlocksComeAtRisingStarCountsWhileAtMostSixAreTaken()
  {
    int[] thresholds = { 10, 24, 37, 51, 64, 78 };
    for (int taken = 0; taken < thresholds.length; taken++)
    {
      DCCrashers.k_3 = taken;
      assertEquals(thresholds[taken], DCCrashers.c_2());
      assertTrue(DCCrashers.a_6());
    }
    DCCrashers.k_3 = 6;
    assertFalse(DCCrashers.a_6());
  }

  @Test
  public void wrappingBreaksAtSpacesAndMarksAndKeepsEveryLineWithinTheWidth() throws Exception
  {
    Phone.start();
    Font font = Font.getDefaultFont();
    String[] lines = DCCrashers.wrap("one two three four five six seven\\nend", 60, font);
    StringBuffer words = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
      words.append(lines[i]).append(' ');
    }
    assertEquals("one two three four five six seven end ", words.toString());
    assertEquals("end", lines[lines.length - 1]);

    String word = "abcdefghijklmnopqrstuvwxyz";
    lines = DCCrashers.wrap(word, 30, font);
    assertTrue(lines.length > 1);
    assertEquals(word, String.join("", lines));
    assertArrayEquals(new String[] { "" }, DCCrashers.wrap("", 30, font));
  }
}
