import javax.microedition.lcdui.Graphics;

/**
 * The save notice panel (state 18): asks whether progress is kept on this phone. Answering no
 * takes the skip path, on which nothing is saved this session.
 */
public class n {

  private static final int LABEL_TEXT = 107;

  private m page;
  private boolean opened;
  private int mode;
  private boolean skipping;

  /**
   * Opens the notice and answers whether it shows: mode 2 (start-up) on a first start, mode 3
   * (Start) while progress is not kept, mode 4 (its menu item) always.
   */
  public boolean a_3(int mode)
  {
    boolean show = mode == 4 || mode == 3 && skipping || mode == 2 && DCCrashers.a_16[2] == 0;
    page = null;
    if (show)
    {
      this.mode = mode;
      page = DCCrashers.a(null, f.a(f.b_5(-2), new String[] { f.b_5(4) }));
      page.b(2, 0);
      page.b(7, 1);
      opened = false;
    }
    return show;
  }

  /** 0 while the notice shows, then 1 for yes and 4 for no; 1 at once when none is open. */
  public int a_4(int dt)
  {
    if (page == null)
    {
      return 1;
    }
    if (!opened)
    {
      // entering state 18 clears the soft key bar, so the page opens on its first update
      page.a();
      opened = true;
    }
    int[] result = page.a(dt);
    if (result == null || result[0] != 0 || result[1] != 2 && result[1] != 7)
    {
      return 0;
    }
    page = null;
    boolean skip = result[1] == 7;
    // the main menu is built after start-up, so only later answers need it rebuilt
    if (skip != skipping && mode != 2)
    {
      DCCrashers.n = true;
    }
    skipping = skip;
    return skip ? 4 : 1;
  }

  /** The label of the main menu item while progress is not kept, else null. */
  public String a()
  {
    return skipping ? f.b_5(LABEL_TEXT) : null;
  }

  public void a(Graphics graphics)
  {
    if (page != null)
    {
      page.a(graphics);
    }
  }

  public void a(int keyCode, int type)
  {
    if (page != null)
    {
      page.c(keyCode, type);
    }
  }
}
