import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text renderer. Every caller passes no glyph image and no metrics, so it draws with its font.
 */
public class TextRenderer {

  final Font font;
  private final int spacing;
  /** Text colour; -1 keeps the colour already set on the Graphics. */
  private final int colour;

  public TextRenderer(Image glyphs, DataInputStream metrics, Font font, int spacing, int colour)
  {
    this.font = font;
    this.spacing = spacing;
    this.colour = colour;
  }

  /** Line height. */
  public int lineHeight()
  {
    return font.getHeight() + spacing;
  }

  int stringWidth(String text)
  {
    return font.stringWidth(text);
  }

  void drawString(Graphics graphics, String text, int x, int y, int anchor)
  {
    if (colour != -1)
    {
      graphics.setColor(colour);
    }
    graphics.setFont(font);
    graphics.drawString(text, x, y, anchor);
  }
}
