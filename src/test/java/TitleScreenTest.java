/*
 * Drives one shared title screen with key presses: its cursor, entry 3, which chooses and saves
 * the connection type, and entry 4, which opens a help dialog that -6 closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleScreenTest {
    private static CharacterSelectScreen title;

    @BeforeClass
    public static void start() {
        Emulator.startHeart();
        title = (CharacterSelectScreen) Emulator.top();
    }

    private static void moveTo(int entry) {
        // -2 advances the cursor and wraps from 5 to 0, so the loop ends for any entry from 0 to
        // 5.
        while (title.selectedIndex != entry) {
            Emulator.press(-2);
        }
    }

    private static void choose(int entry) {
        moveTo(entry);
        Emulator.press(-5);
    }

    @Test
    public void sceneMovesAndCursorWraps() {
        // Three frames must move sprite 0 away from where it started.
        int sky = title.spritePositions[0];
        Emulator.frames(3);
        assertNotEquals(sky, title.spritePositions[0]);
        moveTo(0);
        Emulator.press(-1);
        assertEquals(5, title.selectedIndex);
        Emulator.press(-2);
        assertEquals(0, title.selectedIndex);
    }

    @Test
    public void networkSettingsChooseAndKeepTheConnectionType() {
        choose(3);
        MenuScreen menu = (MenuScreen) Emulator.top();
        // The network menu opens on the current type. '2' picks index 1, closes the menu and saves
        // connType "1", which loadSettings reads back.
        assertEquals(AppCanvas.connType, menu.selectedIndex);
        Emulator.press('2');
        assertTrue(Emulator.menus().isEmpty());
        assertEquals(1, AppCanvas.connType);
        AppCanvas.loadSettings();
        assertEquals("1", AppCanvas.getSetting("connType"));
        choose(3);
        assertEquals(1, ((MenuScreen) Emulator.top()).selectedIndex);
        // -7 closes the menu and keeps type 1.
        Emulator.press(-7);
        assertTrue(Emulator.menus().isEmpty());
        assertEquals(1, AppCanvas.connType);
    }

    @Test
    public void helpShowsInADialogThatTheLeftSoftKeyCloses() {
        choose(4);
        MenuScreen help = (MenuScreen) Emulator.top();
        assertEquals("\u786e\u5b9a", help.commandLabels[1]);
        assertEquals(1, help.items.size());
        Emulator.press(-6);
        assertFalse(Emulator.menus().contains(help));
        // -1 must land on 3, which shows that closing help left the cursor on entry 4.
        Emulator.press(-1);
        assertEquals(3, title.selectedIndex);
    }
}
