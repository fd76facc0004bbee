/*
 * Drives the title screen's exit path in the emulator. One key sequence opens the about screen,
 * whose line count follows latestVersion and the quitNote setting, and its left key hands a URL to
 * platformRequest and stops the canvas. The second test reaches the same end from the third title
 * entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitScreenTest {
    @Test
    public void exitScreenLinesAndItsLeftKeyOpensTheExitPageAndEnds() {
        Emulator.startHeart();
        CharacterSelectScreen title = (CharacterSelectScreen) Emulator.top();
        // These two key codes, passed on as the device would, open the about screen from the
        // title.
        Emulator.press(-1);
        Emulator.press(-5);
        AboutScreen about = (AboutScreen) Emulator.top();
        assertEquals(3, about.items.length);
        AppInfo.latestVersion = "1.3";
        // Each new AboutScreen reads its inputs when built: version "1.3" adds a line, and the
        // 19-character note splits into 8-character lines.
        assertEquals(4, new AboutScreen().items.length);
        AppCanvas.putSetting("quitNote", "abcdefghijklmnopqrs");
        assertArrayEquals(new String[] {"abcdefgh", "ijklmnop", "qrs"}, new AboutScreen().items);
        // The count is taken before the key, so the wait below sees only the new request.
        int seen = Emulator.requests.size();
        AppCanvas.mainCanvas.keyPressed(-6);
        Emulator.waitFor(() -> Emulator.requests.size() > seen);
        assertEquals("http://hzw.games.example/td/cexithz.jsp?ver=1.2.0", Emulator.requests.lastElement());
        Emulator.waitFor(() -> AppCanvas.linkThread == null && !AppCanvas.running);
        assertFalse(title == Emulator.top());
    }

    @Test
    public void thirdEntryOpensTheSiteAndEnds() {
        Emulator.startHeart();
        AppCanvas.callSystem("simulator");
        ((CharacterSelectScreen) Emulator.top()).selectedIndex = 2;
        Emulator.press(-5);
        int seen = Emulator.requests.size();
        AppCanvas.mainCanvas.keyPressed(-6);
        Emulator.waitFor(() -> !AppCanvas.running && Emulator.requests.size() > seen);
        assertEquals("http://game.example", Emulator.requests.lastElement());
    }
}
