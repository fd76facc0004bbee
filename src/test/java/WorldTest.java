/*
 * Logs into the server started by StandIns once, creates and selects Wu, and closes the welcome
 * dialog. The tests then run in name order, each starting where the previous one left the player.
 * sent records outgoing commands and lines records incoming ones. AppCanvas.random is swapped so
 * random fights can be switched on or off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    private static Vector sent;
    private static Vector lines;

    /** Rolls that never (0 never matches) or always start a random fight. */
    private static Random rolls(int value) {
        // Only nextInt() is overridden, so any other Random method still draws real values.
        return new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    @BeforeClass
    public static void enterTheWorld() throws Exception {
        StandIns.start();
        Emulator.startHeart();
        // rolls(1) is in effect until test e switches to rolls(0), after which a "kill" is
        // expected.
        AppCanvas.random = rolls(1);
        // This entry must be gone after entering the world, which test a checks.
        AppCanvas.imageCache.put("old", new Object());
        AppCanvas.putSetting("usr", "dee");
        AppCanvas.putSetting("pwd", "pw");
        lines = Emulator.recordLines();
        sent = Emulator.recordSent();
        AppCanvas.relogin("s1");
        Emulator.waitFor(() -> AppCanvas.loginState > 0);
        AppCanvas.sendMessage("<create>54:Wu");
        AppCanvas.sendMessage("sel 1");
        // Waits for the player, three npcs and the welcome dialog; -6 then closes the dialog.
        Emulator.waitFor(() -> AppCanvas.player != null && AppCanvas.npcs.size() == 3 && !Emulator.menus().isEmpty());
        Emulator.press(-6);
    }

    private static void walk(int keyCode) {
        Emulator.press(keyCode);
        // A step has finished once lastPos has caught up with pos.
        Emulator.waitFor(() -> AppCanvas.player.lastPosX == AppCanvas.player.posX && AppCanvas.player.lastPosY == AppCanvas.player.posY);
    }

    @Test
    public void a_recordsBuildTheMapImagesResourceAndPages() {
        assertEquals(12, AppCanvas.map.columns);
        assertEquals(10, AppCanvas.map.rows);
        assertEquals(6, AppCanvas.map.encounterRate);
        assertNull(AppCanvas.imageCache.get("old"));
        assertNotNull(AppCanvas.imageCache.get("tou7"));
        assertEquals("7", AppCanvas.resourceName);
        assertArrayEquals(AppCanvas.resourceData, PageText.findPage("7").data);
        // The page requests race each other, so either "#chs" may come first. "#ch 60 12" must be
        // sent exactly once.
        Emulator.waitFor(() -> sent.contains("#chs 12") || sent.contains("#chs 0"));
        Emulator.waitFor(() -> PageText.findPage("12") != null && PageText.findPage("0") != null);
        assertTrue(sent.contains("#ch 60 12") && sent.indexOf("#ch 60 12") == sent.lastIndexOf("#ch 60 12"));
        assertNull(Emulator.top());
    }

    @Test
    public void b_walkSendsStepsAndStopsAtNpcsAndWalls() {
        // One -4 brings the player to x 6 and sends "#16" and "#4". Two more stop at 8.
        walk(-4);
        assertEquals(6, AppCanvas.player.posX);
        assertTrue(sent.contains("#16") && sent.contains("#4"));
        walk(-4);
        walk(-4);
        assertEquals(8, AppCanvas.player.posX);
        walk(-1);
        assertEquals(2, AppCanvas.player.posY);
        assertEquals(2, AppCanvas.player.facing);
        walk(-2);
        walk(-2);
        walk(-2);
        walk(-2);
        assertEquals(8, AppCanvas.player.posY);
        assertTrue(sent.contains("#2"));
    }

    @Test
    public void c_talkOpensTheNpcMenuAndItsSpeechShows() {
        // Walks up while posY is above 4 and then right, next to the first npc, whose menu -5 asks
        // for.
        while (AppCanvas.player.posY > 4) {
            walk(-1);
        }
        walk(-4);
        Emulator.press(-5);
        MenuScreen talk = (MenuScreen) Emulator.top();
        assertEquals("<menu(g:a)>{.\u6751\u957f}\u6751\u91cc\u7684\u957f\u8005|[npc 1 a]\u67e5\u770b|[npc 1 b]\u4f7f\u7528|[npc 1 x1]\u4e70\u836f|[~npc 1 x2]\u79bb\u5f00",
                lines.lastElement());
        // Four command rows follow the header. '3' sends the third, "npc 1 x1".
        assertEquals(4, talk.items.size() - talk.headerCount);
        Emulator.press('3');
        assertTrue(sent.contains("npc 1 x1"));
        PageText chief = (PageText) AppCanvas.npcs.elementAt(0);
        // The reply appears as the npc's speech. Its first line and colour 0x40c0ff are checked,
        // and textX must have moved off -1000.
        Emulator.waitFor(() -> chief.textSegments != null);
        assertEquals("\u4f60\u9009\u4e86x1\u3002", chief.textLines[0]);
        assertEquals(0x40c0ff, chief.lineColors[0]);
        assertTrue(chief.textX != -1000);
    }

    @Test
    public void d_npcsMoveByQueuedCommandsAndChatter() {
        PageText walker = (PageText) AppCanvas.npcs.elementAt(1);
        int x = walker.posX;
        int y = walker.posY;
        // Six frames after "<mv>2,8b", npc index 1 must stand two units right on the same row,
        // facing 0.
        AppCanvas.messages.addElement("<mv>2,8b");
        Emulator.frames(6);
        assertEquals(x + 2, walker.posX);
        assertEquals(y, walker.posY);
        assertEquals(0, walker.facing);
        String chatter = walker.formatText();
        assertTrue(chatter.startsWith("<pmg>{.\u8def\u4eba}\u8def\u4eba\u001a"));
    }

    @Test
    public void e_fightCellsAndRandomFights() {
        AppCanvas.resources.names.removeAllElements();
        AppCanvas.messages.addElement("<tip>tip");
        Emulator.frames(2);
        // From (18,4), the -4 step hits the value-5000 cell. The player stays, "t l 5000" is sent,
        // and battleState becomes 1.
        AppCanvas.player.posX = AppCanvas.player.lastPosX = 18;
        AppCanvas.player.posY = AppCanvas.player.lastPosY = 4;
        walk(-4);
        assertEquals(18, AppCanvas.player.posX);
        assertTrue(sent.contains("t l 5000"));
        assertEquals(1, AppCanvas.battleState);
        assertNotNull(AppCanvas.dialog.message);

        AppCanvas.random = rolls(0);
        // lastEncounterTick is backdated by 100 ticks and rolls(0) is in place. The next two steps
        // must then send "kill" exactly once.
        TileMap.lastEncounterTick = AppCanvas.ticks - 100;
        walk(-1);
        walk(-3);
        assertTrue(sent.contains("kill"));
        assertEquals(1, sent.indexOf("kill") == sent.lastIndexOf("kill") ? 1 : 0);
    }
}
