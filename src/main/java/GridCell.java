import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of marked-up text. ESC + digit switches the colour ('9', or any other
 * character, is the colour the caller draws with), \u001a or a newline breaks the line, "{name}" is an inline
 * icon (no art ships, so a blank placeholder box) and "{.name}" a speaker's name.
 */
public class GridCell {
    private static final int[] COLOURS = {0x000000, 0xFF3030, 0x30C030, 0x3060FF, 0xFFE020, 0x20D0D0, 0xD040D0, 0xFF9020, 0x909090};
    /** The colour code in force where the last layout ended. */
    public static char carry = '9';

    public int width;
    public int height;
    public String label;
    public String text;
    public String spec;
    public boolean flagged;
    public boolean visible = true;
    private String line = "";
    private char style = '9';

    /** Lays out one line of text from index from, at most maxWidth wide; returns where it ended. */
    public int layout(String source, int from, int maxWidth, char style, char base) {
        this.style = style;
        int end = walk(null, 0, 0, 0, source, from, maxWidth);
        line = source.substring(from, end);
        if (end < source.length() && (source.charAt(end) == '\u001a' || source.charAt(end) == '\n')) {
            end++;
        }
        height = AppCanvas.lineHeight;
        return end;
    }

    /** Draws the line at x, y; a marquee line scrolls left frame by frame. */
    public void draw(Graphics g, int colour, int x, int y, boolean marquee) {
        if (marquee) {
            x -= AppCanvas.ticks * 3 % (width + 1);
        }
        walk(g, colour, x, y, line, 0, Integer.MAX_VALUE);
    }

    private int walk(Graphics g, int colour, int x, int y, String s, int i, int maxWidth) {
        Font font = AppCanvas.font;
        char current = style;
        int w = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\u001a' || c == '\n') {
                break;
            }
            if (c == 27 && i + 1 < s.length()) {
                current = s.charAt(i + 1);
                i += 2;
                continue;
            }
            int step = 1;
            String piece = String.valueOf(c);
            int close = c == '{' ? s.indexOf('}', i) : -1;
            if (close > i) {
                step = close - i + 1;
                piece = s.charAt(i + 1) == '.' ? s.substring(i + 2, close) : null;
            }
            int pieceWidth = piece != null ? font.stringWidth(piece) : font.getHeight();
            if (w + pieceWidth > maxWidth && w > 0) {
                break;
            }
            if (g != null) {
                g.setColor(current >= '0' && current <= '8' ? COLOURS[current - '0'] : colour);
                if (piece != null) {
                    g.drawString(piece, x + w, y + 1, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawRect(x + w + 1, y + 2, pieceWidth - 3, pieceWidth - 3);
                }
            }
            w += pieceWidth;
            i += step;
        }
        if (g == null) {
            width = w;
            carry = current;
        }
        return i;
    }
}
