/*
 * Exercises the title screen's login paths against the servers started by StandIns.start: the
 * account form, logging in with connection types 0 to 3, creating, deleting and selecting
 * characters, over-long commands, a gateway that never answers, and a relay that splits the
 * server's packets. The tests share one started app and one title screen, so they run in name
 * order. login drives the title by keys; relogin calls the app's relogin directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * The screen on top right after start; every test works through this object.
     */
    private static CharacterSelectScreen title;

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
        Emulator.startHeart();
        title = (CharacterSelectScreen) Emulator.top();
        AppCanvas.callSystem("simulator");
    }

    @Before
    public void closeDialogs() {
        // Two frames let anything left by the previous test settle before dialogs and menus are
        // emptied, so each test starts from the bare title.
        Emulator.frames(2);
        AppCanvas.dialog.dialogItems.removeAllElements();
        Emulator.menus().removeAllElements();
    }

    /** Opens the server list as the title's first entry does, and picks the first server. */
    private static void login(int connectionType) {
        // Dropping the link and blanking the session id mean the wait below passes only on the new
        // login's session id, which must be longer than one character.
        AppCanvas.linkThread = null;
        AppCanvas.connType = connectionType;
        AppCanvas.sessionId = "";
        title.state = 0;
        title.selectedIndex = 0;
        // From state 0 on entry 0, -5 and -6 reach the server list. The last -5, after two frames
        // have drawn the list, picks its first row.
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.frames(2);
        Emulator.press(-5);
        Emulator.waitFor(() -> AppCanvas.sessionId.length() > 1 && AppCanvas.screenChange == -1);
    }

    /** Links afresh in this connection type, as the auto-login does, and waits for the session. */
    private static void relogin(int connectionType) {
        AppCanvas.putSetting("usr", "bea");
        AppCanvas.putSetting("pwd", "pw");
        AppCanvas.connType = connectionType;
        AppCanvas.relogin("s1");
        Emulator.waitFor(() -> AppCanvas.sessionId.length() > 1);
    }

    /** Copies what from sends on to to; with split, each piece goes in two writes, 3 bytes first. */
    private static void pump(Socket from, Socket to, boolean split) {
        try {
            byte[] buffer = new byte[4096];
            for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                // With split, a 10-byte read goes out as 3 bytes, a 30 ms pause, then the other 7.
                // A read of 3 bytes or fewer goes out whole, because first then equals n.
                int first = split ? Math.min(3, n) : n;
                to.getOutputStream().write(buffer, 0, first);
                if (first < n) {
                    Emulator.sleep(30);
                    to.getOutputStream().write(buffer, first, n - first);
                }
            }
        } catch (IOException e) {
            // either side went away
        }
    }

    @Test
    public void accountFormAfterTheSettingsInfo() {
        title.state = 0;
        title.selectedIndex = 1;
        Emulator.press(-5);
        MenuScreen info = (MenuScreen) Emulator.top();
        // The info screen's first command begins with ESC. -6 leads on to the account form, where
        // an empty account must store nothing and bring the title back to state 0 with no menus
        // open.
        assertEquals("\u001bsetted", info.commandLabels[0]);
        Emulator.press(-6);
        Emulator.input("", "x");
        assertEquals(0, title.state);
        assertTrue(Emulator.menus().isEmpty());
        title.selectedIndex = 1;
        Emulator.press(-5);
        Emulator.press(-6);
        Emulator.input("ann", "pw");
        assertEquals("ann", AppCanvas.getSetting("usr"));
        assertEquals("pw", AppCanvas.getSetting("pwd"));
        assertEquals("\u001b<server ", ((MenuScreen) Emulator.top()).prefix);
        Emulator.press(-7);
    }

    @Test
    public void logsInEachWayAndKeepsCharacters() {
        AppCanvas.putSetting("usr", "bea");
        AppCanvas.putSetting("pwd", "pw");
        // Each of types 0 to 3 must log in and report the same type as connectionMode. With no
        // characters yet on the account, the title must then sit in state 60.
        for (int type = 0; type < 4; type++) {
            login(type);
            assertEquals(type, AppCanvas.connectionMode);
            assertTrue(AppCanvas.loginState > 0);
        }
        assertEquals(60, title.state);
        Emulator.press(-5);
        // The server stores the created entry and lists it back as "[1]54:Mo". The title then
        // holds two entries, the second null.
        Emulator.input("Mo");
        Emulator.waitFor(() -> title.state == 80);
        assertEquals("[1]54:Mo", title.menuEntries[0]);
        assertNull(title.menuEntries[1]);
        assertEquals(2, title.entryCount);

        // With a character on the account, logging in again lands directly in state 80.
        login(2);
        assertEquals(80, title.state);
        Emulator.press(-5);
        assertEquals(90, title.state);
        Emulator.press(-7);
        assertEquals(80, title.state);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(60, title.state);
        Emulator.press(-5);
        // A null answer to the name form leaves the title in state 60.
        Emulator.input((String[]) null);
        assertEquals(60, title.state);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.input("Lu");
        Emulator.waitFor(() -> title.state == 80);
        // Past its first 11 characters, the menu text must list both characters in the server's
        // order.
        assertEquals("[1]54:Mo|[2]53:Lu", title.serverMenuText.substring(11));

        Vector lines = Emulator.recordLines();
        // -5, -2, -5 deletes the first character. The server's list then holds only Lu, renumbered
        // as [1].
        Emulator.press(-5);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(() -> title.state == 80);
        assertEquals("<r>charset|[1]53:Lu", lines.lastElement());
        // Two more -5 presses select Lu. The server answers with the key labels, the world records
        // and a welcome dialog naming Lu, which must be the last line once the map and player
        // exist.
        Emulator.press(-5);
        Emulator.press(-5);
        Emulator.waitFor(() -> lines.lastElement().toString().startsWith("<pmg(c:[]"));
        assertTrue(AppCanvas.map != null && AppCanvas.player != null);
        assertEquals("<pmg(c:[]\u786e\u5b9a|)>{.Lu}\u001d\u6b22\u8fce\u6765\u5230\u6e38\u620f\u4e16\u754c\u3002", lines.lastElement());
    }

    @Test
    public void overlongCommandsGoAloneOverSocketAndHttp() {
        Vector lines = Emulator.recordLines();
        // The server echoes an unknown command as "<smg>" plus the line. Seeing the whole
        // 600-plus-character "say" command come back shows it crossed intact in types 1 and 2.
        char[] filler = new char[600];
        Arrays.fill(filler, 'x');
        for (int type = 1; type < 3; type++) {
            relogin(type);
            String line = "say " + type + new String(filler);
            AppCanvas.sendMessage(line);
            Emulator.waitFor(() -> lines.contains("<smg>" + line));
        }
    }

    @Test
    public void silentGatewayEndsTheLink() throws Exception {
        String gateway = AppCanvas.getSetting("gateway");
        // Accepts connections on a free local port but never writes. It becomes the gateway that
        // type 3 links through.
        ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        AppCanvas.putSetting("gateway", "127.0.0.1:" + silent.getLocalPort());
        AppCanvas.loginSettings.autoLoginParams = null;
        AppCanvas.connType = 3;
        AppCanvas.relogin("s1");
        ServerLinkThread link = AppCanvas.linkThread;
        // Half a second of silence must leave the link running, but advancing ticks by 700 must
        // end its thread.
        Emulator.sleep(500);
        assertTrue(link.isAlive());
        AppCanvas.ticks += 700;
        Emulator.waitFor(() -> !link.isAlive());
        // Restoring the gateway keeps the tests that follow on the real one.
        AppCanvas.putSetting("gateway", gateway);
        silent.close();
    }

    @Test
    public void splitPacketHeadersStillArrive() throws Exception {
        ServerSocket relay = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The relay forwards client bytes unchanged to the first socket host and returns the
        // server's bytes split. The client must therefore join a six-byte header that arrives as 3
        // bytes and then the rest.
        String[] server = AppCanvas.socketHosts[0].split(":");
        new Thread(() -> {
            try (Socket client = relay.accept(); Socket game = new Socket(server[0], Integer.parseInt(server[1]))) {
                new Thread(() -> pump(client, game, false)).start();
                pump(game, client, true);
            } catch (IOException e) {
                // the test ended
            }
        }).start();
        String[] hosts = AppCanvas.socketHosts;
        AppCanvas.socketHosts = new String[] {"127.0.0.1:" + relay.getLocalPort()};
        // The relogin reaches a session only if the split headers were read correctly. The hosts
        // are restored before the relay closes.
        relogin(2);
        AppCanvas.socketHosts = hosts;
        relay.close();
    }
}
