/*
 * Holds a page of slots in parallel arrays indexed by slot number; init sizes them and the set
 * methods fill them. onKey only records input: a soft command, a fire, or a move with key repeat.
 * update turns that input into at most one answer per frame and advances the repeat and the title
 * ticker. draw measures every row, scrolls so a list's focus stays in view, then paints the rows
 * clipped below the title. Wrapped text is cached per slot and dropped when that slot's text or
 * the page size changes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and text page. Type 0 is a list whose focus moves over the items that can take it; type 1
 * is a text page that scrolls. Items sit in numbered slots; kind 0 items can take focus, kind 1
 * items are wrapped text or an image. Soft keys are put on Toolkit's bar when the menu opens.
 */
public class MenuPage implements Menu {

  private static final int MARGIN = 4;
  private static final int REPEAT_DELAY = 300;
  private static final int REPEAT_STEP = 120;
  private static final int TITLE_SCROLL_SPEED = 24;

  // drawing flags
  private static final int CENTRED = 1;
  private static final int BOXED = 2;
  private static final int TICKER = 8;

  /** The key held for repeat, 0 when none. */
  public static int repeatKey;
  private static TextRenderer defaultTitleFont;
  private static TextRenderer defaultTextFont;
  private static TextRenderer defaultFocusFont;
  private static Sprite focusFrame;
  private static Sprite scrollArrows;

  /** Focus colour. */
  public int focusColour = 0xffe27a;
  private int type;
  private int style;
  private int flags;
  private String title;
  private Image titleImage;
  private int[] kinds;
  private String[] texts;
  /**
   * Wrapped lines per slot, built on first need and cleared by setItem and layout.
   */
  private String[][] lines;
  private Image[][] images;
  private Sprite[] icons;
  private int[] ids;
  private boolean[] disabled;
  private boolean[] valueItems;
  private int[] values;
  private int[] mins;
  private int[] maxs;
  private int[] softKeys = { -1, -1 };
  private TextRenderer titleFont;
  private TextRenderer textFont;
  private TextRenderer focusFont;
  private int x;
  private int y;
  private int width;
  private int height;
  /**
   * Focused slot, or -1 for none.
   */
  private int focus = -1;
  /**
   * Scroll offset in pixels into the rows; draw clamps it.
   */
  private int scroll;
  /**
   * Pixel shift of a ticker title.
   */
  private int titleScroll;
  private int time;
  private int repeatTime;
  /**
   * Soft command waiting for update, or -1 for none.
   */
  private int command = -1;
  /**
   * Set when fire was pressed since the last update.
   */
  private boolean fire;

  public void init(int type, int slots, int style)
  {
    this.type = type;
    this.style = style;
    kinds = new int[slots];
    texts = new String[slots];
    lines = new String[slots][];
    images = new Image[slots][];
    icons = new Sprite[slots];
    ids = new int[slots];
    disabled = new boolean[slots];
    valueItems = new boolean[slots];
    values = new int[slots];
    mins = new int[slots];
    maxs = new int[slots];
    for (int i = 0; i < slots; i++)
    {
      // -1 marks an empty slot: it takes no height and can never take focus.
      kinds[i] = -1;
    }
  }

  public void setTitle(String title, Image titleImage, int align)
  {
    this.title = title;
    this.titleImage = titleImage;
  }

  public void setItem(int index, int kind, String text, Image[] images, int id)
  {
    kinds[index] = kind;
    texts[index] = text;
    // Dropping the slot's wrapped lines makes the new text wrap again.
    lines[index] = null;
    this.images[index] = images;
    ids[index] = id;
  }

  public void setIconItem(int index, int kind, String text, Sprite icon, int id)
  {
    setItem(index, kind, text, null, id);
    icons[index] = icon;
  }

  /** A value item: choosing it steps its value from min to max and round. */
  public void setValueItem(int index, String text, Sprite icon, int min, int max, int id)
  {
    setIconItem(index, 0, text, icon, id);
    valueItems[index] = true;
    mins[index] = min;
    maxs[index] = max;
    values[index] = min;
  }

  public void setSoftKey(int cmd, int side)
  {
    softKeys[side] = cmd;
  }

  public void setFonts(TextRenderer titleFont, TextRenderer textFont, TextRenderer focusFont)
  {
    this.titleFont = titleFont;
    this.textFont = textFont;
    this.focusFont = focusFont;
  }

  public static void setDefaultFonts(TextRenderer titleFont, TextRenderer textFont, TextRenderer focusFont)
  {
    defaultTitleFont = titleFont;
    defaultTextFont = textFont;
    defaultFocusFont = focusFont;
  }

  public static void setDecorations(Sprite frame, Sprite arrows)
  {
    focusFrame = frame;
    scrollArrows = arrows;
  }

  public void layout(int w, int h)
  {
    layout(0, 0, w, h);
  }

  public void layout(int x, int y, int w, int h)
  {
    this.x = x;
    this.y = y;
    width = w;
    height = h;
    // A new width changes the wrapping, so every slot's cached lines are dropped.
    lines = new String[kinds.length][];
  }

  public int width()
  {
    return width;
  }

  public int x()
  {
    return x;
  }

  public int y()
  {
    return y;
  }

  /** Focus on the first slot from index on that can take it. */
  public void setFocus(int index)
  {
    focus = -1;
    // Searches from index on, wrapping: setFocus(3) with 5 slots tries 3, 4, 0, 1, 2, and leaves
    // -1 if none can take focus.
    for (int i = 0; i < kinds.length && focus == -1; i++)
    {
      if (canFocus((index + i) % kinds.length))
      {
        focus = (index + i) % kinds.length;
      }
    }
  }

  /** State 1 disables a slot. */
  public void setSlotState(int index, int state)
  {
    // Any other state value enables the slot.
    disabled[index] = state == 1;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  /**
   * Opens the menu: scroll and time start again, a list without focus gets it on its first item,
   * and its soft keys go on the bar.
   */
  public void open()
  {
    // A list that already has focus keeps it between openings.
    if (type == 0 && focus == -1)
    {
      setFocus(0);
    }
    scroll = 0;
    titleScroll = 0;
    time = 0;
    // The bar shows only this page's keys; a side without one stays empty.
    Toolkit.clearSoftKeys();
    for (int side = 0; side < 2; side++)
    {
      if (softKeys[side] != -1)
      {
        Toolkit.setSoftKey(softKeys[side], side);
      }
    }
  }

  public void onKey(int keyCode, int type)
  {
    // Type 3 carries a soft key command, which is kept for the next update.
    if (type == 3)
    {
      command = keyCode;
      return;
    }
    // A press of 2 or 8 moves at once and starts the repeat, and 5 fires. Releasing the repeat key
    // stops it.
    int key = Toolkit.gameKey(keyCode);
    if (type == 0)
    {
      if (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)
      {
        move(key == Canvas.KEY_NUM2 ? -1 : 1);
        repeatKey = key;
        repeatTime = 0;
      }
      else if (key == Canvas.KEY_NUM5)
      {
        fire = true;
      }
    }
    else if (type == 1 && key == repeatKey)
    {
      repeatKey = 0;
    }
  }

  /**
   * Answers {1, id} when an item was chosen (fire, or soft key command 0 or 1), {0, cmd} for any
   * other soft key command, else null.
   */
  public int[] update(int dt)
  {
    time += dt;
    if (repeatKey != 0)
    {
      // After REPEAT_DELAY the held key moves once per REPEAT_STEP. At 310 ms it moves and drops
      // to 190, then moves again when it passes 300.
      repeatTime += dt;
      if (repeatTime > REPEAT_DELAY)
      {
        repeatTime -= REPEAT_STEP;
        move(repeatKey == Canvas.KEY_NUM2 ? -1 : 1);
      }
    }
    if ((flags & TICKER) != 0 && title != null)
    {
      // A ticker title scrolls only when it is wider than the page less its margins. The shift
      // wraps at overflow plus width, when the text has just left the page: a 200 pixel title on a
      // 176 pixel page wraps at 208.
      int overflow = titleFont().stringWidth(title) - width + 2 * MARGIN;
      titleScroll = overflow > 0 ? (titleScroll + dt * TITLE_SCROLL_SPEED / 1000) % (overflow + width) : 0;
    }
    // The command is taken once, so it answers only one update.
    int cmd = command;
    command = -1;
    // Soft commands 0 and 1 count as choosing the focused item, the same as fire.
    if (fire || cmd == 0 || cmd == 1)
    {
      fire = false;
      if (focus == -1)
      {
        // With no focus, as on a text page, the answer is {1, -1}.
        return new int[] { 1, -1 };
      }
      if (valueItems[focus])
      {
        // The value steps before the answer, so value() already shows the new one. Min 0, max 2
        // runs 0, 1, 2, 0.
        values[focus] = values[focus] >= maxs[focus] ? mins[focus] : values[focus] + 1;
      }
      return new int[] { 1, ids[focus] };
    }
    return cmd == -1 ? null : new int[] { 0, cmd };
  }

  public int focus()
  {
    return focus;
  }

  public void setTitleScroll(int titleScroll)
  {
    this.titleScroll = titleScroll;
  }

  public int value(int index)
  {
    return values[index];
  }

  public void setValue(int index, int value)
  {
    values[index] = value;
  }

  public void draw(Graphics graphics)
  {
    draw(graphics, 0, 0);
  }

  public void draw(Graphics graphics, int dx, int dy)
  {
    int left = x + dx;
    int top = y + dy;
    // Rows stop above the soft key bar even when the page is taller.
    int bottom = Math.min(top + height, Toolkit.screenHeight() - Toolkit.softBarHeight());
    graphics.setClip(left, top, width, height);
    // A ticker page draws only its title line.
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
      gradient(graphics, left, top, width, height, 0xfff6d0, 0xffc25e, 8);
    }
    int centre = left + width / 2;
    int rowTop = top + MARGIN;
    // A title image takes the place of title text.
    if (titleImage != null)
    {
      graphics.drawImage(titleImage, centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      rowTop += titleImage.getHeight() + MARGIN;
    }
    else if (title != null)
    {
      titleFont().drawString(graphics, title, centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      rowTop += titleFont().lineHeight() + MARGIN;
    }
    int viewTop = rowTop;
    int[] rowHeights = new int[kinds.length];
    int contentHeight = 0;
    int focusTop = 0;
    // Every row is measured first; focusTop is the focused row's offset into the content.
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
        // Example: view 200, scroll 0 and a focused row at 250 that is 20 tall move scroll to 70.
        scroll = focusTop + rowHeights[focus] - viewHeight;
      }
    }
    // Clamped to the content; content shorter than the view gives 0.
    scroll = Math.max(0, Math.min(scroll, contentHeight - viewHeight));
    // Short content is centred in the view when the CENTRED flag is set.
    if ((flags & CENTRED) != 0 && contentHeight < viewHeight)
    {
      rowTop += (viewHeight - contentHeight) / 2;
    }
    // Rows are clipped to the view, so scrolled rows do not cover the title.
    graphics.setClip(left, viewTop, width, viewHeight);
    rowTop -= scroll;
    // rowTop advances by each row's height; empty slots add 0.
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
    // Frame 0 is drawn above the view when scrolled down, and frame 1 at the bottom when more lies
    // below.
    if (scrollArrows != null)
    {
      if (scroll > 0)
      {
        scrollArrows.setAnim(0, 0, false);
        scrollArrows.draw(graphics, centre - 4, viewTop - 6);
      }
      if (scroll + viewHeight < contentHeight)
      {
        scrollArrows.setAnim(1, 0, false);
        scrollArrows.draw(graphics, centre - 4, bottom - 6);
      }
    }
  }

  private void paintText(Graphics graphics, int i, int left, int centre, int rowTop)
  {
    if (images[i] != null)
    {
      // An image slot draws only its first image.
      graphics.drawImage(images[i][0], centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      return;
    }
    String[] wrapped = wrapped(i);
    for (int k = 0; k < wrapped.length; k++)
    {
      // Style 3 centres each line; other styles start at the margin.
      if (style == 3)
      {
        textFont().drawString(graphics, wrapped[k], centre, rowTop, Graphics.TOP | Graphics.HCENTER);
      }
      else
      {
        textFont().drawString(graphics, wrapped[k], left + MARGIN, rowTop, Graphics.TOP | Graphics.LEFT);
      }
      rowTop += textFont().lineHeight();
    }
  }

  private void paintItem(Graphics graphics, int i, int left, int rowTop, int rowHeight)
  {
    boolean focused = i == focus;
    int textX = left + MARGIN * 2;
    if (focused)
    {
      graphics.setColor(focusColour);
      // The focused row gets a filled band and, if one is set, the focus frame.
      graphics.fillRect(left + MARGIN, rowTop, width - 2 * MARGIN, rowHeight - 1);
      if (focusFrame != null)
      {
        focusFrame.setAnim(0, 0, false);
        focusFrame.draw(graphics, left + 1, rowTop + 1);
      }
    }
    if (icons[i] != null)
    {
      // Icons show frame set 3 when focused and 0 otherwise.
      icons[i].setAnim(focused ? 3 : 0, 0, false);
      icons[i].draw(graphics, textX, rowTop + 2);
      textX += iconWidth(i) + MARGIN;
    }
    // A value item shows its text, a colon and the current value.
    String text = valueItems[i] ? texts[i] + ": " + values[i] : texts[i];
    TextRenderer font = focused ? focusFont() : textFont();
    // A disabled item is painted grey straight through Graphics, using the renderer's font.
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
      // Text rows take their line count times the line height, and image rows the image height,
      // each plus MARGIN. Items take the taller of a text line and entry 5 of the icon frame, plus
      // 4; empty slots take 0.
      return images[i] != null ? images[i][0].getHeight() + MARGIN : wrapped(i).length * textFont().lineHeight() + MARGIN;
    }
    if (kinds[i] == 0)
    {
      int iconHeight = icons[i] == null ? 0 : icons[i].frameData()[icons[i].frameOffset() + 5];
      return Math.max(textFont().lineHeight(), iconHeight) + 4;
    }
    return 0;
  }

  private int iconWidth(int i)
  {
    // Entry 4 of the icon's frame data is its width.
    return icons[i].frameData()[icons[i].frameOffset() + 4];
  }

  private String[] wrapped(int i)
  {
    if (lines[i] == null)
    {
      // Null text wraps as empty, to the page width less both margins.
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
    // A text page moves one line per step; draw clamps the result.
    if (type == 1)
    {
      scroll += direction * textFont().lineHeight();
      return;
    }
    for (int i = 1; i < kinds.length; i++)
    {
      // Tries slots 1 to n-1 away, wrapping, and the double modulo keeps the index non-negative:
      // focus 0 moving up among 5 slots gives 4. Focus stays put if no other slot can take it.
      int index = ((focus + direction * i) % kinds.length + kinds.length) % kinds.length;
      if (canFocus(index))
      {
        focus = index;
        return;
      }
    }
  }

  private TextRenderer titleFont()
  {
    // Fonts not set on the page fall back to the static defaults.
    return titleFont != null ? titleFont : defaultTitleFont;
  }

  private TextRenderer textFont()
  {
    return textFont != null ? textFont : defaultTextFont;
  }

  private TextRenderer focusFont()
  {
    return focusFont != null ? focusFont : defaultFocusFont;
  }

  /** A banded gradient from colourTop to colourBottom. */
  public static void gradient(Graphics graphics, int x, int y, int w, int h, int colourTop, int colourBottom, int bands)
  {
    for (int i = 0; i < bands; i++)
    {
      // mix masks each shifted channel to its low 8 bits.
      int red = mix(colourTop >> 16, colourBottom >> 16, i, bands);
      int green = mix(colourTop >> 8, colourBottom >> 8, i, bands);
      int blue = mix(colourTop, colourBottom, i, bands);
      graphics.setColor(red << 16 | green << 8 | blue);
      // Band edges come from h*i/bands, so the bands meet and cover h exactly. h 100 in 6 bands
      // gives tops 0, 16, 33, 50, 66, 83, and the last band ends at 100.
      int bandTop = y + h * i / bands;
      graphics.fillRect(x, bandTop, w, y + h * (i + 1) / bands - bandTop);
    }
  }

  private static int mix(int from, int to, int step, int steps)
  {
    from &= 0xff;
    to &= 0xff;
    // Dividing by steps-1 puts the last band exactly on the end colour: with 6 bands, step 5 gives
    // to. The max guards a single band.
    return from + (to - from) * step / Math.max(1, steps - 1);
  }
}
