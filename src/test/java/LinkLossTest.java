/*
 * Drives a logged-in socket link through two losses of contact. The first time, the last receive
 * is backdated by 700 ticks, and a new link thread must take over the same session. The second
 * time, the server started for the test has been stopped. Reconnects then go as far as the
 * numbered notice carrying 3, never 4, and end in a final dialog. With the auto-login parameters
 * cleared, picking a server in type 4 must end at a menu whose first command quits the app.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LinkLossTest {
    /**
     * Sets the connection type, posts the stored "borough" setting as if the server had sent it,
     * and lets two frames handle it. Then -5 accepts the first entry.
     */
    private static void pickServer(int connectionType) {
        AppCanvas.connType = connectionType;
        AppCanvas.messages.addElement(AppCanvas.getSetting("borough"));
        Emulator.frames(2);
        Emulator.press(-5);
    }

    @Test
    public void socketLinkResumesThenLogsInAgainThenEndsWithoutAutoLogin() throws Exception {
        StandIns.start();
        Emulator.startHeart();
        AppCanvas.putSetting("usr", "cy");
        AppCanvas.putSetting("pwd", "pw");
        pickServer(2);
        Emulator.waitFor(() -> AppCanvas.loginState > 0 && AppCanvas.screenChange == -1);
        Vector lines = Emulator.recordLines();

        ServerLinkThread first = AppCanvas.linkThread;
        // Backdating the last receive by 700 ticks makes the link look silent. The wait passes
        // only once a thread other than first has replaced it.
        ServerLinkThread.setLastRecvTime(AppCanvas.ticks - 700);
        Emulator.waitFor(() -> AppCanvas.linkThread != first);
        // Slot 9 is out of range, so the server answers with the account's character list. Since
        // cy has no characters, that answer is "<r>create", which shows that the new link still
        // reaches the logged-in account.
        AppCanvas.sendMessage("del 9");
        Emulator.waitFor(() -> lines.contains("<r>create"));

        GameServerStub.stop();
        ServerLinkThread.setLastRecvTime(AppCanvas.ticks - 700);
        Emulator.waitFor(() -> lines.size() > 0 && lines.lastElement().toString().startsWith("<pmg>\u767b\u5f55\u6b21\u6570\u5df2\u6ee1"));
        assertTrue(lines.contains("<pmg(c:[]\u786e\u5b9a|[\u001b<quitgame]\u9000\u51fa)>\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5"));
        assertTrue(lines.contains("<smg>\u7b2c3\u6b21\u91cd\u65b0\u767b\u9646"));
        assertEquals(-1, lines.indexOf("<smg>\u7b2c4\u6b21\u91cd\u65b0\u767b\u9646"));

        Emulator.frames(2);
        AppCanvas.dialog.dialogItems.removeAllElements();
        Emulator.menus().removeAllElements();
        AppCanvas.loginSettings.autoLoginParams = null;
        pickServer(4);
        Emulator.waitFor(() -> AppCanvas.loginState == -1 && Emulator.top() instanceof MenuScreen);
        MenuScreen lost = (MenuScreen) Emulator.top();
        assertNotSame(null, lost.commandLabels);
        assertEquals("\u001b<quitgame", lost.commandLabels[0]);
        AppCanvas.mainCanvas.keyPressed(-6);
        Emulator.waitFor(() -> !AppCanvas.running);
    }
}
