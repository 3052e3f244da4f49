import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite. Frame data is 6 shorts a frame: time, image, x, y, w, h; the image is the index of a
 * sheet in pack 3 and x, y, w, h the frame's cell on it.
 */
public class Sprite {

  private static final int SPRITE_TABLE = 1245184;
  private static final int FRAME_SIZE = 6;

  private static Hashtable table = new Hashtable();
  private static Hashtable sheets = new Hashtable();

  private short[][] anims;
  private int anim;
  private int frame;
  /** Position when the sprite stands for a thing in the world. */
  public int x;
  public int y;

  public Sprite(short[][] anims, boolean flag)
  {
    this.anims = anims;
  }

  public Sprite(short[] frames, boolean flag)
  {
    this(new short[][] { frames }, flag);
  }

  /**
   * Reads the sprite table: a short count, then per sprite an int id, a short frame count and its
   * frames.
   */
  public static void loadTable() throws Exception
  {
    DataInputStream in = Toolkit.data(SPRITE_TABLE);
    int count = in.readShort();
    for (int i = 0; i < count; i++)
    {
      int id = in.readInt();
      short[] frames = new short[in.readShort() * FRAME_SIZE];
      for (int k = 0; k < frames.length; k++)
      {
        frames[k] = in.readShort();
      }
      table.put(new Integer(id), frames);
    }
    in.close();
  }

  public static short[] frames(int id)
  {
    return (short[]) table.get(new Integer(id));
  }

  public static short[][] frames(int[] ids)
  {
    short[][] all = new short[ids.length][];
    for (int i = 0; i < ids.length; i++)
    {
      all[i] = frames(ids[i]);
    }
    return all;
  }

  /** A frame of a sprite drawn into a new image, scaled by a whole factor. */
  public static Image image(int id, int frame, int scale)
  {
    short[] frames = frames(id);
    int at = frame * FRAME_SIZE;
    Image image = Image.createImage(frames[at + 4] * scale, frames[at + 5] * scale);
    Graphics graphics = image.getGraphics();
    Image sheet = sheet(frames[at + 1]);
    for (int y = 0; y < frames[at + 5]; y++)
    {
      for (int x = 0; x < frames[at + 4]; x++)
      {
        graphics.setClip(x * scale, y * scale, scale, scale);
        graphics.drawImage(sheet, (x - frames[at + 2]) * scale, (y - frames[at + 3]) * scale, Graphics.TOP | Graphics.LEFT);
      }
    }
    return image;
  }

  private static Image sheet(int index)
  {
    Integer key = new Integer(index);
    Image sheet = (Image) sheets.get(key);
    if (sheet == null)
    {
      sheet = Toolkit.image(3 << 16 | index);
      sheets.put(key, sheet);
    }
    return sheet;
  }

  public void setAnim(int anim, int frame, boolean loop)
  {
    this.anim = anim;
    this.frame = frame;
  }

  public void setFrame(int frame)
  {
    this.frame = frame;
  }

  /** The current anim's frame data. */
  public short[] frameData()
  {
    return anims[anim];
  }

  /** The current frame's offset in frameData(). */
  public int frameOffset()
  {
    return frame * FRAME_SIZE;
  }

  /** Draws the current frame with its top-left at x, y. */
  public void draw(Graphics graphics, int x, int y)
  {
    short[] frames = anims[anim];
    if (frames == null)
    {
      return;
    }
    int at = frame * FRAME_SIZE;
    graphics.drawRegion(sheet(frames[at + 1]), frames[at + 2], frames[at + 3], frames[at + 4], frames[at + 5], 0, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
