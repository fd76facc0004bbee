import javax.microedition.lcdui.Graphics;

/** A character on the title screen, drawn as a placeholder figure for its sprite id ("54", "53"). */
public final class CharacterSlot {
    public String name;

    public CharacterSlot(String name) {
        this.name = name;
    }

    /** Draws the figure standing at x, y (its feet); a selected one steps from frame to frame. */
    public void draw(Graphics g, int x, int y, int selected, int frame) {
        int lift = selected == 1 ? frame % 2 * 2 : 0;
        g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
        g.setColor("53".equals(name) ? 0x4080FF : 0xFF6090);
        g.fillRect(x - 8, y - 24 - lift, 16, 24);
        g.setColor(0xFFE0C0);
        g.fillArc(x - 6, y - 36 - lift, 12, 12, 0, 360);
    }
}
