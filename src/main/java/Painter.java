/*
 * Declares a row-based view that paints onto MIDP Graphics, reporting row heights, selectability
 * and a title.
 */
import javax.microedition.lcdui.Graphics;

public interface Painter {
    public boolean isSelectable(int row);
    public int getRowHeight(int row);
    public void paint(Graphics g);
    public void setOffset(int x, int y);

    public void select(int row);

    public String getTitle();
}
