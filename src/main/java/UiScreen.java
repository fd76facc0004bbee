/*
 * Contract for screens the canvas paints, sends keys to and ranks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract interface UiScreen
{
  public abstract void paint(Graphics graphics);

  public abstract int handleKey(int key);

  public abstract byte getPriority(Vector screens);
}
