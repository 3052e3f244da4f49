import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and text page. Type 0 is a list whose focus moves over the items that can take it; type 1
 * is a text page that scrolls. Items sit in numbered slots; kind 0 items can take focus, kind 1
 * items are wrapped text or an image. Soft keys are put on f's bar when the menu opens.
 */
public class m implements j {

  private static final int MARGIN = 4;
  private static final int REPEAT_DELAY = 300;
  private static final int REPEAT_STEP = 120;
  private static final int TITLE_SCROLL_SPEED = 24;

  // drawing flags
  private static final int CENTRED = 1;
  private static final int BOXED = 2;
  private static final int TICKER = 8;

  /** The key held for repeat, 0 when none. */
  public static int a_3;
  private static c defaultTitleFont;
  private static c defaultTextFont;
  private static c defaultFocusFont;
  private static b focusFrame;
  private static b scrollArrows;

  /** Focus colour. */
  public int b_3 = 0xffe27a;
  private int type;
  private int style;
  private int flags;
  private String title;
  private Image titleImage;
  private int[] kinds;
  private String[] texts;
  private String[][] lines;
  private Image[][] images;
  private b[] icons;
  private int[] ids;
  private boolean[] disabled;
  private boolean[] valueItems;
  private int[] values;
  private int[] mins;
  private int[] maxs;
  private int[] softKeys = { -1, -1 };
  private c titleFont;
  private c textFont;
  private c focusFont;
  private int x;
  private int y;
  private int width;
  private int height;
  private int focus = -1;
  private int scroll;
  private int titleScroll;
  private int time;
  private int repeatTime;
  private int command = -1;
  private boolean fire;

  public void a(int type, int slots, int style)
  {
    this.type = type;
    this.style = style;
    kinds = new int[slots];
    texts = new String[slots];
    lines = new String[slots][];
    images = new Image[slots][];
    icons = new b[slots];
    ids = new int[slots];
    disabled = new boolean[slots];
    valueItems = new boolean[slots];
    values = new int[slots];
    mins = new int[slots];
    maxs = new int[slots];
    for (int i = 0; i < slots; i++)
    {
      kinds[i] = -1;
    }
  }

  public void a(String title, Image titleImage, int align)
  {
    this.title = title;
    this.titleImage = titleImage;
  }

  public void a(int index, int kind, String text, Image[] images, int id)
  {
    kinds[index] = kind;
    texts[index] = text;
    lines[index] = null;
    this.images[index] = images;
    ids[index] = id;
  }

  public void a(int index, int kind, String text, b icon, int id)
  {
    a(index, kind, text, (Image[]) null, id);
    icons[index] = icon;
  }

  /** A value item: choosing it steps its value from min to max and round. */
  public void a(int index, String text, b icon, int min, int max, int id)
  {
    a(index, 0, text, icon, id);
    valueItems[index] = true;
    mins[index] = min;
    maxs[index] = max;
    values[index] = min;
  }

  public void b(int cmd, int side)
  {
    softKeys[side] = cmd;
  }

  public void b(c titleFont, c textFont, c focusFont)
  {
    this.titleFont = titleFont;
    this.textFont = textFont;
    this.focusFont = focusFont;
  }

  public static void a(c titleFont, c textFont, c focusFont)
  {
    defaultTitleFont = titleFont;
    defaultTextFont = textFont;
    defaultFocusFont = focusFont;
  }

  public static void a(b frame, b arrows)
  {
    focusFrame = frame;
    scrollArrows = arrows;
  }

  public void a(int w, int h)
  {
    a(0, 0, w, h);
  }

  public void a(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
    lines = new String[kinds.length][];
  }

  public int a_4()
  {
    return width;
  }

  public int d_3()
  {
    return x;
  }

  public int e()
  {
    return y;
  }

  /** Focus on the first slot from index on that can take it. */
  public void d(int index)
  {
    focus = -1;
    for (int i = 0; i < kinds.length && focus == -1; i++)
    {
      if (canFocus((index + i) % kinds.length))
      {
        focus = (index + i) % kinds.length;
      }
    }
  }

  /** State 1 disables a slot. */
  public void d(int index, int state)
  {
    disabled[index] = state == 1;
  }

  public void a_3(int flags)
  {
    this.flags = flags;
  }

  /**
   * Opens the menu: scroll and time start again, a list without focus gets it on its first item,
   * and its soft keys go on the bar.
   */
  public void a()
  {
    if (type == 0 && focus == -1)
    {
      d(0);
    }
    scroll = 0;
    titleScroll = 0;
    time = 0;
    f.d();
    for (int side = 0; side < 2; side++)
    {
      if (softKeys[side] != -1)
      {
        f.c(softKeys[side], side);
      }
    }
  }

  public void c(int keyCode, int type)
  {
    if (type == 3)
    {
      command = keyCode;
      return;
    }
    int key = f.a_10(keyCode);
    if (type == 0)
    {
      if (key == 50 || key == 56)
      {
        move(key == 50 ? -1 : 1);
        a_3 = key;
        repeatTime = 0;
      }
      else if (key == 53)
      {
        fire = true;
      }
    }
    else if (type == 1 && key == a_3)
    {
      a_3 = 0;
    }
  }

  /**
   * Answers {1, id} when an item was chosen (fire, or soft key command 0 or 1), {0, cmd} for any
   * other soft key command, else null.
   */
  public int[] a(int dt)
  {
    time += dt;
    if (a_3 != 0)
    {
      repeatTime += dt;
      if (repeatTime > REPEAT_DELAY)
      {
        repeatTime -= REPEAT_STEP;
        move(a_3 == 50 ? -1 : 1);
      }
    }
    if ((flags & TICKER) != 0 && title != null)
    {
      int overflow = titleFont().stringWidth(title) - width + 2 * MARGIN;
      titleScroll = overflow > 0 ? (titleScroll + dt * TITLE_SCROLL_SPEED / 1000) % (overflow + width) : 0;
    }
    int cmd = command;
    command = -1;
    if (fire || cmd == 0 || cmd == 1)
    {
      fire = false;
      if (focus == -1)
      {
        return new int[] { 1, -1 };
      }
      if (valueItems[focus])
      {
        values[focus] = values[focus] >= maxs[focus] ? mins[focus] : values[focus] + 1;
      }
      return new int[] { 1, ids[focus] };
    }
    return cmd == -1 ? null : new int[] { 0, cmd };
  }

  public int c()
  {
    return focus;
  }

  public void c(int titleScroll)
  {
    this.titleScroll = titleScroll;
  }

  public int a_5(int index)
  {
    return values[index];
  }

  public void e(int index, int value)
  {
    values[index] = value;
  }

  public void a(Graphics graphics)
  {
    a(graphics, 0, 0);
  }

  public void a(Graphics graphics, int dx, int dy)
  {
    int left = x + dx;
    int top = y + dy;
    int bottom = Math.min(top + height, f.e_3() - f.c_2());
    graphics.setClip(left, top, width, height);
    if ((flags & TICKER) != 0)
    {
      titleFont().drawString(graphics, title, left + MARGIN - titleScroll, top + 2, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if ((flags & BOXED) != 0)
    {
      graphics.setColor(0xffffff);
      graphics.fillRect(left, top, width, height);
      graphics.setColor(0x000000);
      graphics.drawRect(left, top, width - 1, height - 1);
    }
    else
    {
      a(graphics, left, top, width, height, 0xfff6d0, 0xffc25e, 8);
    }
    int centre = left + width / 2;
    int rowTop = top + MARGIN;
    if (titleImage != null)
    {
      graphics.drawImage(titleImage, centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      rowTop += titleImage.getHeight() + MARGIN;
    }
    else if (title != null)
    {
      titleFont().drawString(graphics, title, centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      rowTop += titleFont().b() + MARGIN;
    }
    int viewTop = rowTop;
    int[] rowHeights = new int[kinds.length];
    int contentHeight = 0;
    int focusTop = 0;
    for (int i = 0; i < kinds.length; i++)
    {
      if (i == focus)
      {
        focusTop = contentHeight;
      }
      rowHeights[i] = rowHeight(i);
      contentHeight += rowHeights[i];
    }
    int viewHeight = bottom - viewTop;
    if (type == 0 && focus != -1)
    {
      // the list keeps its focus in view
      if (focusTop < scroll)
      {
        scroll = focusTop;
      }
      else if (focusTop + rowHeights[focus] > scroll + viewHeight)
      {
        scroll = focusTop + rowHeights[focus] - viewHeight;
      }
    }
    scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight));
    if ((flags & CENTRED) != 0 && contentHeight < viewHeight)
    {
      rowTop += (viewHeight - contentHeight) / 2;
    }
    graphics.setClip(left, viewTop, width, viewHeight);
    rowTop -= scroll;
    for (int i = 0; i < kinds.length; rowTop += rowHeights[i], i++)
    {
      if (kinds[i] == 1)
      {
        paintText(graphics, i, left, centre, rowTop);
      }
      else if (kinds[i] == 0)
      {
        paintItem(graphics, i, left, rowTop, rowHeights[i]);
      }
    }
    graphics.setClip(left, top, width, height);
    if (scrollArrows != null)
    {
      if (scroll > 0)
      {
        scrollArrows.a(0, 0, false);
        scrollArrows.a(graphics, centre - 4, viewTop - 6);
      }
      if (scroll + viewHeight < contentHeight)
      {
        scrollArrows.a(1, 0, false);
        scrollArrows.a(graphics, centre - 4, bottom - 6);
      }
    }
  }

  private void paintText(Graphics graphics, int i, int left, int centre, int rowTop)
  {
    if (images[i] != null)
    {
      graphics.drawImage(images[i][0], centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    String[] wrapped = wrapped(i);
    for (int k = 0; k < wrapped.length; k++)
    {
      if (style == 3)
      {
        textFont().drawString(graphics, wrapped[k], centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        textFont().drawString(graphics, wrapped[k], left + MARGIN, rowTop, Graphics.TOP | Graphics.LEFT);
      }
      rowTop += textFont().b();
    }
  }

  private void paintItem(Graphics graphics, int i, int left, int rowTop, int rowHeight)
  {
    boolean focused = i == focus;
    int textX = left + MARGIN * 2;
    if (focused)
    {
      graphics.setColor(b_3);
      graphics.fillRect(left + MARGIN, rowTop, width - 2 * MARGIN, rowHeight - 1);
      if (focusFrame != null)
      {
        focusFrame.a(0, 0, false);
        focusFrame.a(graphics, left + 1, rowTop + 1);
      }
    }
    if (icons[i] != null)
    {
      icons[i].a(focused ? 3 : 0, 0, false);
      icons[i].a(graphics, textX, rowTop + 2);
      textX += iconWidth(i) + MARGIN;
    }
    String text = valueItems[i] ? texts[i] + ": " + values[i] : texts[i];
    c font = focused ? focusFont() : textFont();
    if (disabled[i])
    {
      graphics.setColor(0x808080);
      graphics.setFont(font.font);
      graphics.drawString(text, textX, rowTop + 2, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      font.drawString(graphics, text, textX, rowTop + 2, Graphics.TOP | Graphics.LEFT);
    }
  }

  private int rowHeight(int i)
  {
    if (kinds[i] == 1)
    {
      return images[i] != null ? images[i][0].getHeight() + MARGIN : wrapped(i).length * textFont().b() + MARGIN;
    }
    if (kinds[i] == 0)
    {
      int iconHeight = icons[i] == null ? 0 : icons[i].a()[icons[i].a_3() + 5];
      return Math.max(textFont().b(), iconHeight) + 4;
    }
    return 0;
  }

  private int iconWidth(int i)
  {
    return icons[i].a()[icons[i].a_3() + 4];
  }

  private String[] wrapped(int i)
  {
    if (lines[i] == null)
    {
      lines[i] = DCCrashers.wrap(texts[i] == null ? "" : texts[i], width - 2 * MARGIN, textFont().font);
    }
    return lines[i];
  }

  private boolean canFocus(int i)
  {
    return kinds[i] == 0 && !disabled[i];
  }

  /** Moves the focus of a list to the next slot that can take it, or scrolls a text page. */
  private void move(int direction)
  {
    if (type == 1)
    {
      scroll += direction * textFont().b();
      return;
    }
    for (int i = 1; i < kinds.length; i++)
    {
      int index = ((focus + direction * i) % kinds.length + kinds.length) % kinds.length;
      if (canFocus(index))
      {
        focus = index;
        return;
      }
    }
  }

  private c titleFont()
  {
    return titleFont != null ? titleFont : defaultTitleFont;
  }

  private c textFont()
  {
    return textFont != null ? textFont : defaultTextFont;
  }

  private c focusFont()
  {
    return focusFont != null ? focusFont : defaultFocusFont;
  }

  /** A banded gradient from colourTop to colourBottom. */
  public static void a(Graphics graphics, int x, int y, int w, int h, int colourTop, int colourBottom, int bands)
  {
    for (int i = 0; i < bands; i++)
    {
      int r = mix(colourTop >> 16, colourBottom >> 16, i, bands);
      int gr = mix(colourTop >> 8, colourBottom >> 8, i, bands);
      int bl = mix(colourTop, colourBottom, i, bands);
      graphics.setColor(r << 16 | gr << 8 | bl);
      int bandTop = y + h * i / bands;
      graphics.fillRect(x, bandTop, w, y + h * (i + 1) / bands - bandTop);
    }
  }

  private static int mix(int from, int to, int step, int steps)
  {
    from &= 0xff;
    to &= 0xff;
    return from + (to - from) * step / Math.max(1, steps - 1);
  }
}
