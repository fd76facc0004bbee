/*
 * Runs four tests against one Heart canvas started once, with a local HTTP server whose bodies
 * come from the answers queue. Each test drops lines into the incoming queue or calls
 * AppInfo.setNetworkState, then waits on recorded incoming lines, outgoing lines and settings. The
 * tests cover the first-run network test, server-asked fetches and billing checks, deadlines,
 * retries and sign-in answers, and the photo flow. Later tests run on the settings and screens
 * left by earlier ones, so the name order fixes the run order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpChecksTest {
    private static Vector lines;
    private static Vector sent;
    /** Bodies the test web server answers with, in order; "slow:" ones come after 1.5 s. */
    private static final Vector answers = new Vector();
    private static String web;

    @BeforeClass
    public static void start() throws Exception {
        StandIns.start();
        // Port 0 lets the system pick a free port; the real one is built into web.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request takes the oldest queued body, so a test queues one body for each
            // request it expects.
            String body = (String) answers.remove(0);
            if (body.startsWith("slow:")) {
                Emulator.sleep(1500);
                body = body.substring(5);
            }
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        web = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
        Emulator.startHeart();
        // Recording starts only once the canvas runs frames, so start-up lines are not counted.
        lines = Emulator.recordLines();
        sent = Emulator.recordSent();
    }

    private static int count(String line) {
        int n = 0;
        for (int i = 0; i < lines.size(); i++) {
            n += line.equals(lines.elementAt(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_firstRunTestsNetworkAThenBThenSkips() {
        // Clearing open menus and dialog items leaves the title screen in front to take the key.
        Emulator.menus().removeAllElements();
        AppCanvas.dialog.dialogItems.removeAllElements();
        CharacterSelectScreen title = (CharacterSelectScreen) AppCanvas.screenManager.screens.elementAt(0);
        // State 0 with entry 0 selected makes the press start the test for type 0; ua_ed0 is
        // written before the request goes out, so it can be checked at once.
        title.state = 0;
        title.selectedIndex = 0;
        Emulator.press(-5);
        assertEquals("1", AppCanvas.getSetting("ua_ed0"));
        Emulator.waitFor(() -> count("<r>finish_getua") == 1);
        assertTrue(AppCanvas.getSetting("userId").startsWith("U"));
        assertTrue(AppCanvas.getSetting("key").length() > 0);
        Emulator.frames(2);
        Emulator.menus().removeAllElements();
        AppCanvas.dialog.dialogItems.removeAllElements();
        String first = AppCanvas.getSetting("userId");
        // With ua_ed0 now set, the same press tests type 1 and stores a userId different from the
        // first.
        Emulator.press(-5);
        assertEquals("1", AppCanvas.getSetting("ua_ed1"));
        Emulator.waitFor(() -> count("<r>finish_getua") == 2);
        assertFalse(first.equals(AppCanvas.getSetting("userId")));
        Emulator.frames(2);
        Emulator.menus().removeAllElements();
        AppCanvas.dialog.dialogItems.removeAllElements();
        // With both types tested, entry 2 opens a menu instead; five more frames with the count
        // still at 2 show no third test began.
        title.selectedIndex = 2;
        Emulator.press(-5);
        assertEquals("\u001bsetted", ((MenuScreen) Emulator.top()).commandLabels[0]);
        Emulator.frames(5);
        assertEquals(2, count("<r>finish_getua"));
        assertEquals(null, AppCanvas.getSetting("105"));
        Emulator.menus().removeAllElements();
        AppCanvas.dialog.dialogItems.removeAllElements();
        // The platform property is set only for this press, which then stores "simulator" under
        // setting 105, and is cleared so later code does not see it.
        System.setProperty("microedition.platform", "j2me");
        Emulator.press(-5);
        System.clearProperty("microedition.platform");
        assertEquals("simulator", AppCanvas.getSetting("105"));
    }

    @Test
    public void b_serverAskedCallsShowThePageAndCheckBilling() {
        answers.addElement("hello");
        // A "<http>" line holds two numbers, a URL and a prefix; the fetched body comes back as
        // one incoming line of prefix plus body.
        AppCanvas.messages.addElement("<http>1,1," + web + ",<pmg>");
        Emulator.waitFor(() -> lines.contains("<pmg>hello"));
        // These billing lines send "upsession 1 1001" while SignInStub.paid is false, "upsession
        // 0" once it is true, and "upsession 1" when the URL is an ordinary page.
        AppCanvas.messages.addElement("<http>2,0," + GameServerStub.billing + ",");
        Emulator.waitFor(() -> sent.contains("upsession 1 1001"));
        SignInStub.paid = true;
        AppCanvas.messages.addElement("<http>2,1," + GameServerStub.billing + ",");
        Emulator.waitFor(() -> sent.contains("upsession 0"));
        answers.addElement("nothing here");
        AppCanvas.messages.addElement("<http>2,1," + web + ",");
        Emulator.waitFor(() -> sent.contains("upsession 1"));
    }

    @Test
    public void c_deadlinesRetriesAndSignInAnswers() {
        // A 300 deadline against the 1.5 s slow answer lets the prefix arrive alone; the 1.8 s
        // sleep gives the late body time to land, and the counts show it was dropped, with userId
        // set to "timeo".
        AppCanvas.putSetting("zhuoTimeOut", "300");
        answers.addElement("slow:late");
        AppCanvas.messages.addElement("<http>1,1," + web + ",<pmg>T");
        Emulator.waitFor(() -> lines.contains("<pmg>T"));
        Emulator.sleep(1800);
        assertEquals(1, count("<pmg>T"));
        assertFalse(lines.contains("<pmg>Tlate"));
        assertEquals("timeo", AppCanvas.getSetting("userId"));
        AppCanvas.putSetting("zhuoTimeOut", "20000");

        // A "<wml>wait</wml>" body makes the client ask again, so the second queued body is the
        // one delivered.
        answers.addElement("<wml>wait</wml>");
        answers.addElement("page");
        AppCanvas.messages.addElement("<http>1,1," + web + ",<pmg>");
        Emulator.waitFor(() -> lines.contains("<pmg>page"));

        // The sign-in check sorts its answers: a short body stores userId "sjboy", one over twenty
        // characters an empty userId, and a failed connection "other".
        answers.addElement("short");
        AppInfo.setNetworkState(1, web);
        Emulator.waitFor(() -> "sjboy".equals(AppCanvas.getSetting("userId")));
        answers.addElement("a body of more than twenty characters");
        AppInfo.setNetworkState(1, web);
        Emulator.waitFor(() -> "".equals(AppCanvas.getSetting("userId")));
        // Nothing serves port 1 here, so this request takes no queued body.
        AppInfo.setNetworkState(1, "http://127.0.0.1:1/none");
        Emulator.waitFor(() -> "other".equals(AppCanvas.getSetting("userId")));
    }

    @Test
    public void d_photoIsTakenNamedAndUploaded() throws Exception {
        AppCanvas.putSetting("usr", "flo");
        AppCanvas.putSetting("pwd", "pw");
        // The test waits for loginState above 0 before asking for a photo.
        AppCanvas.relogin("s1");
        Emulator.waitFor(() -> AppCanvas.loginState > 0);
        AppCanvas.messages.addElement("<photo>");
        Emulator.waitFor(() -> AppCanvas.display.getCurrent() instanceof Form);
        assertEquals("\u62cd\u7167", ((Form) AppCanvas.display.getCurrent()).getTitle());
        Emulator.command("\u62cd\u7167");
        Form form = (Form) AppCanvas.display.getCurrent();
        ((TextField) form.get(0)).setString("ab");
        Emulator.command("\u786e\u5b9a");
        form = (Form) AppCanvas.display.getCurrent();
        assertTrue(((TextField) form.get(0)).getLabel().startsWith("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed"));
        ((TextField) form.get(0)).setString("snap");
        Emulator.command("\u786e\u5b9a");
        assertTrue(((Form) AppCanvas.display.getCurrent()).get(0) instanceof ChoiceGroup);
        Emulator.command("\u8fd4\u56de");
        assertEquals("snap", ((TextField) ((Form) AppCanvas.display.getCurrent()).get(0)).getString());
        Emulator.command("\u786e\u5b9a");
        ((ChoiceGroup) ((Form) AppCanvas.display.getCurrent()).get(0)).setSelectedIndex(1, true);
        Emulator.command("\u53d1\u9001");
        Emulator.waitFor(() -> lines.contains("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f"));
        assertEquals(-1, AppCanvas.uploadState);
        assertEquals(AppCanvas.mainCanvas, AppCanvas.display.getCurrent());

        AppCanvas.messages.addElement("<photo>");
        Emulator.waitFor(() -> AppCanvas.display.getCurrent() instanceof Form);
        // The photo form's listener is the PhotoUploader, and backing out must close its player.
        PhotoUploader camera = (PhotoUploader) Emulator.listener();
        Emulator.command("\u8fd4\u56de");
        assertEquals(Player.CLOSED, camera.player.getState());

        // A wrong password and a photo setting cut at its last slash make the send fail; the last
        // command on the failure form returns to the canvas with uploadState -1.
        AppCanvas.putSetting("pwd", "wrong");
        AppCanvas.putSetting("photo", AppCanvas.getSetting("photo").substring(0, AppCanvas.getSetting("photo").lastIndexOf('/')));
        AppCanvas.messages.addElement("<photo>");
        Emulator.waitFor(() -> AppCanvas.display.getCurrent() instanceof Form);
        Emulator.command("\u62cd\u7167");
        ((TextField) ((Form) AppCanvas.display.getCurrent()).get(0)).setString("snap");
        Emulator.command("\u786e\u5b9a");
        Emulator.command("\u53d1\u9001");
        Emulator.waitFor(() -> AppCanvas.display.getCurrent() instanceof Form && ((Form) AppCanvas.display.getCurrent()).get(0).getLabel().startsWith("\u53d1\u9001\u5931\u8d25"));
        Emulator.command("\u653e\u5f03");
        assertEquals(-1, AppCanvas.uploadState);
        assertEquals(AppCanvas.mainCanvas, AppCanvas.display.getCurrent());
    }
}
