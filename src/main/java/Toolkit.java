import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static toolkit: screen, keys, texts, resources by id, the soft key bar, record stores and sound
 * settings. Resources are the files /res/ID, named by their decimal id.
 */
public class Toolkit {

  private static final int LEFT_SOFT_KEY = -6;
  private static final int RIGHT_SOFT_KEY = -7;

  private static Hashtable texts;
  private static Hashtable commandLabels = new Hashtable();
  private static Hashtable commandIcons = new Hashtable();
  private static int[] softKeys = { -1, -1 };
  private static Font softKeyFont;
  private static boolean writesAllowed = true;
  private static int soundLevel;

  // =========== SCREEN AND KEYS =========== //

  public static int screenWidth()
  {
    return LoopCanvas.instance().getWidth();
  }

  public static int screenHeight()
  {
    return LoopCanvas.instance().getHeight();
  }

  public static int softBarHeight()
  {
    return softKeyFont().getHeight() + 4;
  }

  /**
   * Digits, '*' and '#' stay as they are; the game actions UP, DOWN, LEFT, RIGHT and FIRE become
   * the digits 2, 8, 4, 6 and 5.
   */
  public static int gameKey(int keyCode)
  {
    if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND)
    {
      return keyCode;
    }
    int action = 0;
    try
    {
      action = LoopCanvas.instance().getGameAction(keyCode);
    }
    catch (Exception ex)
    {
    }
    switch (action)
    {
      case Canvas.UP:
        return Canvas.KEY_NUM2;
      case Canvas.DOWN:
        return Canvas.KEY_NUM8;
      case Canvas.LEFT:
        return Canvas.KEY_NUM4;
      case Canvas.RIGHT:
        return Canvas.KEY_NUM6;
      case Canvas.FIRE:
        return Canvas.KEY_NUM5;
      default:
        return keyCode;
    }
  }

  // =========== TEXTS =========== //

  /**
   * The text of an id from /strings.txt, one "id TAB text" a line. An unknown id gives "".
   */
  public static String text(int id)
  {
    if (texts == null)
    {
      texts = new Hashtable();
      try
      {
        InputStreamReader reader = new InputStreamReader(Toolkit.class.getResourceAsStream("/strings.txt"), "UTF-8");
        StringBuffer line = new StringBuffer();
        int ch;
        do
        {
          ch = reader.read();
          if (ch == '\n' || ch == -1)
          {
            String entry = line.toString();
            int tab = entry.indexOf('\t');
            if (tab > 0)
            {
              texts.put(new Integer(Integer.parseInt(entry.substring(0, tab))), entry.substring(tab + 1));
            }
            line.setLength(0);
          }
          else if (ch != '\r')
          {
            line.append((char) ch);
          }
        }
        while (ch != -1);
        reader.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    String text = (String) texts.get(new Integer(id));
    return text == null ? "" : text;
  }

  /** Puts args[i] where "%i" stands. */
  public static String format(String text, String[] args)
  {
    for (int i = 0; i < args.length; i++)
    {
      String mark = "%" + i;
      int pos;
      while ((pos = text.indexOf(mark)) != -1)
      {
        text = text.substring(0, pos) + args[i] + text.substring(pos + mark.length());
      }
    }
    return text;
  }

  // =========== RESOURCES =========== //

  static InputStream open(int id)
  {
    return Toolkit.class.getResourceAsStream("/res/" + id);
  }

  public static Image image(int id)
  {
    if (id == -1)
    {
      return null;
    }
    try
    {
      return Image.createImage("/res/" + id);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  public static DataInputStream data(int id)
  {
    InputStream in = id == -1 ? null : open(id);
    return in == null ? null : new DataInputStream(in);
  }

  // =========== SOFT KEY BAR =========== //

  /**
   * Registers the label of a command; an icon is drawn instead of the text when given. The kind
   * (0 plain, 2 back, 3 exit) is not needed for drawing.
   */
  public static void registerCommand(int cmd, int textId, Image icon, int kind)
  {
    commandLabels.put(new Integer(cmd), text(textId));
    if (icon != null)
    {
      commandIcons.put(new Integer(cmd), icon);
    }
  }

  public static void clearSoftKeys()
  {
    softKeys[0] = -1;
    softKeys[1] = -1;
  }

  public static void setSoftKey(int cmd, int side)
  {
    softKeys[side] = cmd;
  }

  static int softKey(int side)
  {
    return softKeys[side];
  }

  /** 0 for the left soft key, 1 for the right one, -1 for any other key. */
  static int softKeySide(int keyCode)
  {
    return keyCode == LEFT_SOFT_KEY ? 0 : keyCode == RIGHT_SOFT_KEY ? 1 : -1;
  }

  static Font softKeyFont()
  {
    if (softKeyFont == null)
    {
      softKeyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    return softKeyFont;
  }

  static void paintSoftKey(Graphics graphics, int cmd, int x, int y, int anchor)
  {
    if (cmd == -1)
    {
      return;
    }
    Image icon = (Image) commandIcons.get(new Integer(cmd));
    if (icon != null)
    {
      graphics.drawImage(icon, x, y, anchor);
    }
    else
    {
      String label = (String) commandLabels.get(new Integer(cmd));
      graphics.drawString(label == null ? "" : label, x, y, anchor);
    }
  }

  // =========== STORAGE =========== //

  /** The bytes stored under a name, or null. */
  public static byte[] readRecord(String name)
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore(name, false);
      try
      {
        return store.getNumRecords() > 0 ? store.getRecord(1) : null;
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /** Stores the bytes under a name; null deletes them. Nothing happens while writes are forbidden. */
  public static void writeRecord(String name, byte[] data)
  {
    if (!writesAllowed)
    {
      return;
    }
    try
    {
      if (data == null)
      {
        RecordStore.deleteRecordStore(name);
        return;
      }
      RecordStore store = RecordStore.openRecordStore(name, true);
      try
      {
        if (store.getNumRecords() == 0)
        {
          store.addRecord(data, 0, data.length);
        }
        else
        {
          store.setRecord(1, data, 0, data.length);
        }
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception ex)
    {
    }
  }

  public static void allowWrites(boolean allowed)
  {
    writesAllowed = allowed;
  }

  public static byte[] readRecord(int n)
  {
    return readRecord("" + n);
  }

  // =========== SOUND =========== //

  public static void setSoundLevel(int level)
  {
    soundLevel = level;
  }

  public static int soundLevel()
  {
    return soundLevel;
  }

  public static void setVolume(int level)
  {
    Sound.setVolume(level);
  }

  public static void prefetchSound(int id)
  {
    Sound.prefetch(id);
  }

  public static void playEffect(int id, int loops)
  {
    Sound.play(id, loops, true);
  }

  // =========== MISC =========== //

  public static SaveNotice createSaveNotice()
  {
    return new SaveNotice();
  }

  /** After heavy work: collect garbage and let the host breathe. */
  public static void rest(int ms)
  {
    System.gc();
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException ex)
    {
    }
  }

  public static void collectGarbage()
  {
    System.gc();
  }
}
