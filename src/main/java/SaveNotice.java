import javax.microedition.lcdui.Graphics;

/**
 * The save notice panel (state 18): asks whether progress is kept on this phone. Answering no
 * takes the skip path, on which nothing is saved this session.
 */
public class SaveNotice {

  private static final int LABEL_TEXT = 107;

  private MenuPage page;
  private boolean opened;
  private int mode;
  private boolean skipping;

  /**
   * Opens the notice and answers whether it shows: mode 2 (start-up) on a first start, mode 3
   * (Start) while progress is not kept, mode 4 (its menu item) always.
   */
  public boolean open(int mode)
  {
    boolean show = mode == 4 || mode == 3 && skipping || mode == 2 && DCCrashers.shared[2] == 0;
    page = null;
    if (show)
    {
      this.mode = mode;
      page = DCCrashers.textPage(null, Toolkit.format(Toolkit.text(-2), new String[] { Toolkit.text(4) }));
      page.setSoftKey(2, 0);
      page.setSoftKey(7, 1);
      opened = false;
    }
    return show;
  }

  /** 0 while the notice shows, then 1 for yes and 4 for no; 1 at once when none is open. */
  public int update(int dt)
  {
    if (page == null)
    {
      return 1;
    }
    if (!opened)
    {
      // entering state 18 clears the soft key bar, so the page opens on its first update
      page.open();
      opened = true;
    }
    int[] result = page.update(dt);
    if (result == null || result[0] != 0 || result[1] != 2 && result[1] != 7)
    {
      return 0;
    }
    page = null;
    boolean skip = result[1] == 7;
    // the main menu is built after start-up, so only later answers need it rebuilt
    if (skip != skipping && mode != 2)
    {
      DCCrashers.rebuildMenus = true;
    }
    skipping = skip;
    return skip ? 4 : 1;
  }

  /** The label of the main menu item while progress is not kept, else null. */
  public String menuLabel()
  {
    return skipping ? Toolkit.text(LABEL_TEXT) : null;
  }

  public void draw(Graphics graphics)
  {
    if (page != null)
    {
      page.draw(graphics);
    }
  }

  public void onKey(int keyCode, int type)
  {
    if (page != null)
    {
      page.onKey(keyCode, type);
    }
  }
}
