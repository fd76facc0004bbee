/*
 * Feeds server markup lines into the app's message queue and checks the screens they open:
 * dialogs, prefixed menus, sub-option levels, tables and pointer input. receive posts a line,
 * steps two frames and returns the top screen. sent reads the last command queued for the server.
 * Before each test, menus, the send queue and the command stack are emptied, so sent and
 * commandStack.peek reflect only that test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MarkupScreensTest {
    /**
     * Recorded once for the class, so lines from earlier tests stay in it.
     */
    private static Vector lines;

    @BeforeClass
    public static void start() {
        Emulator.startHeart();
        lines = Emulator.recordLines();
    }

    @Before
    public void clear() {
        Emulator.frames(1);
        Emulator.menus().removeAllElements();
        AppCanvas.sendQueue.removeAllElements();
        AppCanvas.commandStack.removeAllElements();
    }

    /** Posts a server line and returns what it opened on top. */
    private static Object receive(String line) {
        AppCanvas.messages.addElement(line);
        // Two frames pass so that the line is handled before the top screen is read.
        Emulator.frames(2);
        return Emulator.top();
    }

    private static String sent() {
        // null when nothing has been queued since the last clear.
        return AppCanvas.sendQueue.isEmpty() ? null : (String) AppCanvas.sendQueue.lastElement();
    }

    @Test
    public void dialogsSendTheirKeysScrollAndNoticesTime() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("\u001b1line ").append(i).append('\u001a');
        }
        MenuScreen dialog = (MenuScreen) receive("<pmg(c:[ok1]A|[\u001bback]B)>Title\u001d" + text);
        // With one header row, -2 first moves topIndex to 2, -4 jumps it past 10, and -3 brings it
        // back to 2.
        assertEquals(1, dialog.headerCount);
        Emulator.press(-2);
        assertEquals(2, dialog.topIndex);
        Emulator.press(-4);
        assertTrue(dialog.topIndex > 10);
        Emulator.press(-3);
        assertEquals(2, dialog.topIndex);
        Emulator.press(-4);
        Emulator.press(-6);
        assertEquals("ok1", sent());
        assertFalse(Emulator.menus().contains(dialog));

        receive("<pmg(c:[ok1]A|[\u001bback]B)>x");
        Emulator.press(-7);
        assertTrue(lines.contains("back"));
        assertEquals(1, AppCanvas.sendQueue.size());
        // An empty bracket command closes the dialog on -6 without queuing anything, so the queue
        // stays at 1.
        MenuScreen empty = (MenuScreen) receive("<pmg(c:[]A|)>x");
        Emulator.press(-6);
        assertFalse(Emulator.menus().contains(empty));
        assertEquals(1, AppCanvas.sendQueue.size());

        // A plain <pmg> dialog stays open on -1 and closes on -5.
        MenuScreen plain = (MenuScreen) receive("<pmg>hi");
        Emulator.press(-1);
        assertTrue(Emulator.menus().contains(plain));
        Emulator.press(-5);
        assertFalse(Emulator.menus().contains(plain));

        receive("<smg>notice");
        assertEquals("notice", AppCanvas.messageText);
        // Right after the notice arrives, its timer must lie strictly between 10 and 20.
        assertTrue(AppCanvas.messageTime > 10 && AppCanvas.messageTime < 20);
    }

    @Test
    public void menusWrapPageAndSendPrefixedRows() {
        // x: is the prefix put before a row's bracket key, sel: the starting row and t: the
        // caption. '3' picks the third row, so it sends "p c".
        MenuScreen menu = (MenuScreen) receive("<menu(x:p )(sel:1)(t:cap)>head|[a]A|[b]B|[c]C");
        assertEquals("cap", menu.caption);
        assertEquals(1, menu.selectedIndex);
        // From row 1, two -1 presses reach 0 and then wrap to the last row, 2. -2 from row 2 wraps
        // back to 0.
        Emulator.press(-1);
        Emulator.press(-1);
        assertEquals(2, menu.selectedIndex);
        Emulator.press(-2);
        assertEquals(0, menu.selectedIndex);
        Emulator.press('3');
        assertEquals("p c", sent());
        assertFalse(Emulator.menus().contains(menu));

        // Forty rows make -4 page: selection and top both pass 5. -3 returns to row 0. Each row's
        // key is its own number, so the row reached by another -4 sends "r" plus that number.
        StringBuilder rows = new StringBuilder("<menu(x:r)>head");
        for (int i = 0; i < 40; i++) {
            rows.append("|[").append(i).append("]row ").append(i);
        }
        MenuScreen list = (MenuScreen) receive(rows.toString());
        Emulator.press(-4);
        int paged = list.selectedIndex;
        assertTrue(paged > 5 && list.topIndex > 5);
        Emulator.press(-3);
        assertEquals(0, list.selectedIndex);
        Emulator.press(-4);
        Emulator.press(-5);
        assertEquals("r" + paged, sent());

        MenuScreen editable = (MenuScreen) receive("<menu(e)(g:c)(x:T)>|[1msg]x|[\u001ccmd]y|[other]z");
        Emulator.press('3');
        assertEquals(editable, Emulator.top());
        Emulator.press('1');
        assertEquals("msg", AppCanvas.messageText);
        assertEquals("T", AppCanvas.messageTitle);
        receive("<menu(e)(g:c)(x:T)>|[1msg]x|[\u001ccmd]y");
        Emulator.press('2');
        assertEquals("\u001ccmd", sent());
    }

    @Test
    public void subOptionsOpenALevelDownAndBackUnwinds() {
        receive("<keys>k0|k1|k2");
        MenuScreen top = (MenuScreen) receive("<menu(g:a)(x:m )>main|[bag]Bag\u0018bc;[give]Give|[x]X");
        // '1' opens Bag one level down, and its markup is pushed on commandStack. Letters b and c
        // become "m bag b" and "m bag c", the ;-separated extra becomes "m bag give", and
        // shortcutChar must be 'b'.
        Emulator.press('1');
        MenuScreen bag = (MenuScreen) Emulator.top();
        assertEquals("<menu(g:b)>Bag|[m bag b]k1|[m bag c]k2|[m bag give]Give", AppCanvas.commandStack.peek());
        assertEquals('b', bag.shortcutChar);
        // The first -7 unwinds to a rebuilt top menu, a new object with prefix "m ", and sends
        // nothing. The second -7 goes past the top level and sends "m ?".
        Emulator.press(-7);
        MenuScreen again = (MenuScreen) Emulator.top();
        assertEquals("m ", again.prefix);
        assertNull(sent());
        Emulator.press(-7);
        assertEquals("m ?", sent());
        assertTrue(top != again && !Emulator.menus().contains(again));

        MenuScreen set = (MenuScreen) receive("<menu(g:b)(x:set )(o:[ a1]A|[ b1]B|[ c1]C)>|[on]On\u0018z|[off]Off\u00182");
        Emulator.press('1');
        assertEquals(3, set.subMenu.items.size());
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("set on b1", sent());
        set = (MenuScreen) receive("<menu(g:b)(x:set )(o:[ a1]A|[ b1]B|[ c1]C)>|[on]On\u0018z|[off]Off\u00182");
        Emulator.press('2');
        assertEquals(1, set.subMenu.items.size());
        // -7 inside the option list drops only that list and leaves its menu open.
        Emulator.press(-7);
        assertNull(set.subMenu);
        assertTrue(Emulator.menus().contains(set));
    }

    @Test
    public void tablesMoveWrapAndReport() {
        // 3*2 matches the three "/"-separated rows of two cells each. -6 sends "t a" and closes
        // the table.
        GridView table = (GridView) receive("<table(cells:3*2)(x:t )(noFirst)>Head|h1|h2/|[a]A|B/|[c]C|[d]D");
        Emulator.press(-6);
        assertEquals("t a", sent());
        assertFalse(AppCanvas.screenManager.screens.contains(table));

        table = (GridView) receive("<table(cells:3*2)(x:t )(noFirst)>Head|h1|h2/|[a]A|B/|[c]C|[d]D");
        // -5 on the cell reached by -2, -2, -4 sends nothing and keeps the table. After one more
        // -2, -5 sends "t d".
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-4);
        Emulator.press(-5);
        assertEquals(table, Emulator.top());
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals("t d", sent());
        // In a 2*2 table, the first -1 wraps to the cell keyed c and the first -3 to the one keyed
        // d.
        receive("<table(cells:2*2)(x:t )>|[a]A|B/|[c]C|[d]D");
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals("t c", sent());
        receive("<table(cells:2*2)(x:t )>|[a]A|B/|[c]C|[d]D");
        Emulator.press(-3);
        Emulator.press(-5);
        assertEquals("t d", sent());
        // -7 sends the prefix plus "?" and closes the table.
        table = (GridView) receive("<table(cells:1*2)(x:t )>|[a]A|B");
        Emulator.press(-7);
        assertEquals("t ?", sent());
        assertFalse(AppCanvas.screenManager.screens.contains(table));

        // Thirty one-cell rows overflow the screen. The painted pixel 10 from the right edge and
        // 27 from the bottom, read into arrow, must be white.
        StringBuilder rows = new StringBuilder("<table(cells:30*1)(x:t )>");
        for (int i = 0; i < 30; i++) {
            rows.append(i == 0 ? "|" : "/|").append(i);
        }
        Image screen = Image.createImage(AppCanvas.width, AppCanvas.height);
        ((GridView) receive(rows.toString())).paint(screen.getGraphics());
        int[] arrow = new int[1];
        screen.getRGB(arrow, 0, 1, AppCanvas.width - 10, AppCanvas.height - 27, 1, 1);
        assertEquals(0xFFFFFF, arrow[0] & 0xFFFFFF);
    }

    @Test
    public void tapsSelectThenConfirmAndHeldPressesConfirm() {
        MenuScreen menu = (MenuScreen) receive("<menu(x:p )>|[a]A|[b]B|[c]C");
        GridCell row = (GridCell) menu.items.elementAt(1);
        // y lands 2 pixels into the second row, assuming rows of equal height. The first tap only
        // selects row 1; a second tap on it sends "p b".
        int y = menu.contentY + row.height + 2;
        AppCanvas.mainCanvas.pointerPressed(50, y);
        AppCanvas.mainCanvas.pointerReleased(50, y);
        assertEquals(1, menu.selectedIndex);
        AppCanvas.mainCanvas.pointerPressed(50, y);
        AppCanvas.mainCanvas.pointerReleased(50, y);
        assertEquals("p b", sent());

        MenuScreen held = (MenuScreen) receive("<menu(x:p )>|[a]A|[b]B|[c]C");
        // A held press confirms without release: after 5 frames the menu is still open, then it
        // closes while the press is held. The release adds nothing, so exactly 2 commands are
        // queued.
        AppCanvas.mainCanvas.pointerPressed(50, y);
        Emulator.frames(5);
        assertTrue(Emulator.menus().contains(held));
        Emulator.waitFor(() -> !Emulator.menus().contains(held));
        AppCanvas.mainCanvas.pointerReleased(50, y);
        assertEquals("p b", sent());
        assertEquals(2, AppCanvas.sendQueue.size());

        receive("<pmg(c:[yes]Y|[no]N)>x");
        // A tap at the bottom-right corner runs the second command, [no].
        AppCanvas.mainCanvas.pointerPressed(AppCanvas.width - 5, AppCanvas.height - 5);
        AppCanvas.mainCanvas.pointerReleased(AppCanvas.width - 5, AppCanvas.height - 5);
        assertEquals("no", sent());
    }
}
