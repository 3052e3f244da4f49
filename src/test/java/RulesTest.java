/*
 * Checks rules without playing a level: how many stars a result earns, the star counts that offer
 * an unlock, how text wraps, how a menu page moves its focus and reports choices, and that the
 * string table holds every text the game shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the game rests on: stars, unlock thresholds and wrapping. */
public class RulesTest {

  @Test
  public void starsCountAllTwoThirdsAndTheOneStarCount()
  {
    // With a one-star count of 2 out of 9: 9 gives 3 stars, 6, two thirds, gives 2, 5 down to 2
    // give 1, and 1, below the one-star count, gives 0.
    assertEquals(3, World.stars(9, 2, 9));
    assertEquals(2, World.stars(6, 2, 9));
    assertEquals(1, World.stars(5, 2, 9));
    assertEquals(1, World.stars(2, 2, 9));
    assertEquals(0, World.stars(1, 2, 9));
  }

  @Test
  public void unlocksComeAtRisingStarCountsWhileAtMostSixAreTaken()
  {
    // The star count that offers the next unlock rises with each unlock already taken; once six
    // are taken, none is offered.
    int[] thresholds = { 10, 24, 37, 51, 64, 78 };
    for (int taken = 0; taken < thresholds.length; taken++)
    {
      DCCrashers.unlocksTaken = taken;
      assertEquals(thresholds[taken], DCCrashers.unlockThreshold());
      assertTrue(DCCrashers.unlocksOffered());
    }
    DCCrashers.unlocksTaken = 6;
    assertFalse(DCCrashers.unlocksOffered());
  }

  @Test
  public void wrappingBreaksAtSpacesAndMarksAndKeepsEveryLineWithinTheWidth() throws Exception
  {
    Phone.start();
    Font font = Font.getDefaultFont();
    // The text holds a backslash and n, which acts as a break mark: it is dropped and "end" begins
    // a line of its own.
    String[] lines = DCCrashers.wrap("one two three four five six seven\\nend", 60, font);
    StringBuffer words = new StringBuffer();
    for (int i = 0; i < lines.length; i++)
    {
      assertTrue(lines[i], font.stringWidth(lines[i]) <= 60);
      words.append(lines[i]).append(' ');
    }
    assertEquals("one two three four five six seven end ", words.toString());
    assertEquals("end", lines[lines.length - 1]);

    // A word with no space that is wider than 30 pixels is cut over several lines that join back
    // to the word; an empty text gives one empty line.
    String word = "abcdefghijklmnopqrstuvwxyz";
    lines = DCCrashers.wrap(word, 30, font);
    assertTrue(lines.length > 1);
    assertEquals(word, String.join("", lines));
    assertArrayEquals(new String[] { "" }, DCCrashers.wrap("", 30, font));
  }

  @Test
  public void menuFocusSkipsEmptyDisabledAndTextSlotsAndAValueItemStepsRound()
  {
    MenuPage menu = new MenuPage();
    // Slots 0 to 4 are set up as follows: 0 is an item, 1 is left empty, 2 holds text only, 3 is
    // an item that is disabled, and 4 is a sound value from 0 to 2, set to 2.
    menu.init(0, 5, 0);
    menu.setItem(0, 0, "first", null, 10);
    menu.setItem(2, 1, "text", null, -1);
    menu.setItem(3, 0, "locked", null, 13);
    menu.setSlotState(3, 1);
    menu.setValueItem(4, "sound", null, 0, 2, 14);
    menu.setValue(4, 2);
    menu.setFocus(0);
    // Moving down from slot 0 skips slots 1, 2 and 3 and lands on slot 4.
    menu.onKey('8', 0);
    assertEquals(4, menu.focus());
    // Choosing the value item steps it past its top of 2 back to 0, and update reports the item's
    // id, 14, as {1, 14}.
    assertArrayEquals(new int[] { 1, 14 }, chooseWith(menu, '5'));
    assertEquals("past the top it starts again", 0, menu.value(4));
    // Moving down from the last slot goes round to slot 0, and moving up from slot 0 goes back to
    // slot 4.
    menu.onKey('8', 0);
    assertEquals("round to the first", 0, menu.focus());
    menu.onKey('2', 0);
    assertEquals(4, menu.focus());
    // Key code 7 sent with event kind 3 is reported by update as {0, 7}.
    menu.onKey(7, 3);
    assertArrayEquals("another soft key", new int[] { 0, 7 }, menu.update(40));
  }

  /**
   * One tap is key events of kind 0 and then 1, followed by a single update whose report is
   * returned.
   */
  private static int[] chooseWith(MenuPage menu, int key)
  {
    menu.onKey(key, 0);
    menu.onKey(key, 1);
    return menu.update(40);
  }

  @Test
  public void everyTextTheGameShowsIsInTheStringsFile()
  {
    // Each of these ids must map to text that is not empty.
    int[] ids = { -11, -2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 36,
        37, 38, 39, 40, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 64, 65, 66,
        67, 68, 69, 70, 71, 75, 76, 91, 100, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117 };
    for (int i = 0; i < ids.length; i++)
    {
      assertTrue("text " + ids[i], Toolkit.text(ids[i]).length() > 0);
    }
    // Text 105 is a list of 27 parts separated by "|".
    assertEquals(27, Toolkit.text(105).split("\\|").length);
    // format puts the array's first text in place of %0, and text 4 reads "Sling and Gather".
    assertEquals("Keep Sling and Gather", Toolkit.format("Keep %0", new String[] { Toolkit.text(4) }));
  }
}
