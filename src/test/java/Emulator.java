import java.io.File;
import java.util.Vector;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Starts a MIDlet in MicroEmulator's headless device, in this test JVM, and drives its canvas. */
public final class Emulator {
    private Emulator() {
    }

    /** URLs the MIDlet handed to platformRequest. */
    public static final Vector requests = new Vector();
    private static final long HOME = System.nanoTime();

    static {
        Message.addListener((level, title, text, error) -> {
            if (text.indexOf("handle the following URL: ") >= 0) {
                requests.addElement(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    /** Starts a MIDlet; with keepRecords its record stores stay on disk from one start to the next. */
    public static void start(String midlet, boolean keepRecords) {
        if (keepRecords) {
            System.setProperty("user.home", new File("target/test-home/" + HOME).getAbsolutePath());
        }
        Headless.main(new String[] {"--rms", keepRecords ? "file" : "memory", "--appclassloader", "system", midlet});
    }

    /** Starts Heart and waits until its canvas runs frames. */
    public static AppCanvas startHeart() {
        AppCanvas.mainCanvas = null;
        AppCanvas.ticks = 0;
        start("Heart", false);
        waitFor(() -> AppCanvas.mainCanvas != null && AppCanvas.ticks > 2);
        return AppCanvas.mainCanvas;
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses a key as the device hands it on, then lets a whole frame pass. */
    public static void press(int keyCode) {
        AppCanvas.mainCanvas.keyPressed(keyCode);
        frames(2);
    }

    public static void frames(int count) {
        int target = AppCanvas.ticks + count;
        waitFor(() -> AppCanvas.ticks >= target);
    }

    /** Every line that reaches the incoming queue from here on, in order. */
    public static Vector recordLines() {
        final Vector seen = new Vector();
        AppCanvas.messages = AppCanvas.messages = AppCanvas.messages = new Vector() {
            public synchronized void addElement(Object line) {
                seen.addElement(line);
                super.addElement(line);
            }
        };
        return seen;
    }

    /** Every line that goes to the outgoing queue from here on, in order. */
    public static Vector recordSent() {
        final Vector seen = new Vector();
        AppCanvas.sendQueue = AppCanvas.sendQueue = new Vector() {
            public synchronized void addElement(Object line) {
                seen.addElement(line);
                super.addElement(line);
            }
        };
        return seen;
    }

    /** Fills the input box the canvas shows and presses its OK (or, with null, its back key). */
    public static void input(String... values) {
        waitFor(() -> AppCanvas.display.getCurrent() instanceof Form);
        Form form = (Form) AppCanvas.display.getCurrent();
        for (int i = 0, field = 0; values != null && i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[field++]);
            }
        }
        AppCanvas.mainCanvas.commandAction(new Command("", values == null ? Command.BACK : Command.OK, 1), form);
        frames(2);
    }

    /** Presses the command with this label on the screen the device shows, and waits for the next screen. */
    public static void command(String label) throws Exception {
        Displayable screen = AppCanvas.display.getCurrent();
        listener().commandAction(new Command(label, Command.OK, 1), screen);
        waitFor(() -> AppCanvas.display.getCurrent() != screen);
    }

    /** The command listener of the screen the device shows. */
    public static CommandListener listener() throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        return (CommandListener) listener.invoke(AppCanvas.display.getCurrent());
    }

    public static Object top() {
        return AppCanvas.mainCanvas.top();
    }

    public static Vector menus() {
        return AppCanvas.menus.openMenus;
    }
}
