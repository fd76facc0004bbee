/*
 * Runs the game's frame loop on its own thread and paints, dispatches input, and routes server
 * lines for the whole client. Each frame takes about 150 ms and advances state under the canvas
 * lock. First the screens, from the top of the stack down, are offered the incoming lines in
 * `messages`. Any String lines left over are dispatched by their tag in `open()`, which builds
 * menus, input forms, grid views and world entities, or changes connection state. Keys and taps go
 * to the newest open menu, else the top stacked screen, else the world. Settings merge a shipped
 * text resource with one record-store record rewritten on every change. All static role references
 * point at the single instance, so the constructor must run before any static helper that reaches
 * `menus` or `mainCanvas`.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.sound.Sound;

/**
 * The game's canvas: it holds the shared state, runs the frame loop (one frame about every
 * 150 ms), paints the top screen and the open menus, hands keys and taps to the screen on top and
 * opens the server's markup by its tag. The dialog, menu, screen-stack, login and resource holders
 * are the canvas itself.
 */
public class AppCanvas extends Canvas implements Runnable, CommandListener {
    public static MIDlet midlet;
    public static Display display;
    public static Displayable initialScreen;
    /**
     * The constructor sets all of these to the one instance, so static helpers can call instance
     * methods through them.
     */
    public static AppCanvas renderer, painter, mainCanvas;
    public static AppCanvas dialog, menus, screenManager, navigator, loginSettings, resources;
    /**
     * Cleared by the "<quitgame" line; the loop then ends, releases the sound and notifies the
     * MIDlet that it is destroyed.
     */
    public static boolean running = true;
    public static Sound activeResource;

    /**
     * Read once, after full-screen mode is set; `viewWidth` starts equal to `width`.
     */
    public static int width, height, viewWidth;
    /**
     * Frames since start, incremented once per `step()`.
     */
    public static int ticks;
    public static Font font;
    public static int lineHeight, fontHeight, captionHeight;
    /**
     * Twice the advance width of one wide character.
     */
    public static int cellSize;

    /**
     * Incoming queue: screens consume from it first, and `step()` opens the String lines left
     * over. Local lines from `sendMessage` with a leading ESC also land here.
     */
    public static Vector messages;
    /**
     * Outgoing lines for the link thread; `relogin` queues the login line here.
     */
    public static Vector sendQueue;
    /**
     * Markup of registered menus that carry a `(g:)` option; the same markup is never pushed twice
     * in a row.
     */
    public static Stack commandStack = new Stack();
    public static boolean found;
    public static String messageText = "", messageTitle = "";
    /**
     * Frames left to show the notice; `step()` counts it down and "<smg>" sets it to 20.
     */
    public static int messageTime;
    /**
     * Painted only while `messageTime` is above zero; it is never registered, so it takes no keys.
     */
    private static MenuScreen notice;

    /**
     * `createMenu` sets -1 when it registers a menu; `relogin` sets 1, and `paint` shows the wait
     * label only while it is 1.
     */
    public static int screenChange;
    /**
     * Last answer built by `commandAction`; `inputPos` is set to its length.
     */
    public static String inputBuffer = "";
    public static int inputPos;
    private static String inputPrefix;
    private static Form inputForm;

    /**
     * The point of the current press, null after release. While it is set, each frame re-sends
     * `handlePointer(null)` to a `Renderable` top, so holding acts as repeated input.
     */
    public static int[] pointer;
    /**
     * Frames since the current press began; reset to zero on press.
     */
    public static int touchSlop;
    /**
     * 18 labels, filled in order from a "<keys>" line; extra labels are dropped.
     */
    public static String[] keyLabels;

    public static String version;
    /**
     * `connType` is the saved choice; `relogin` copies it into `connectionMode` for the new link.
     */
    public static int connType, connectionMode;
    public static ServerLinkThread linkThread;
    public static String[] httpHosts, socketHosts;
    public static String serverAddress = "", sessionId = "";
    /**
     * `packetKey` and `sessionId` come from "<sid>", which also sets `loginState` to 1; `relogin`
     * zeroes the key.
     */
    public static int packetKey, randomSeed, loginState, pendingEvent;
    public static long serialNumber;
    /**
     * Cleared on every `relogin`.
     */
    public static Vector packetHeaders = new Vector();
    public static boolean autoReconnect;
    /**
     * Name to image, read by `drawImage`; a missing name draws a plain panel.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * `loadCached` hands out `resourceData` only for a name equal to `resourceName`.
     */
    public static String resourceName;
    public static byte[] resourceData;

    public static Random random = new Random();
    /**
     * The world steps, takes keys and paints only while both `map` and `player` are non-null.
     */
    public static TileMap map;
    /**
     * NPC ids stay unique: an "<npc>" line replaces any entry with the same id.
     */
    public static Vector npcs = new Vector();
    public static PageText player;
    private static PageText speaker;
    /**
     * Frames left to show the speaker's speech panel; "<say>" sets 40.
     */
    private static int speechTime;
    /**
     * Bottom of the stack until the first world frame removes it.
     */
    private static UiScreen titleScreen;
    public static boolean fighting;
    public static int battleState;
    public static MenuScreen battleMenu;
    public static String battleText;
    public static int uploadState = -1;

    /**
     * `settings` holds every value; `saved` only the ones written through `putSetting` or read
     * back from the store. Only `saved` is persisted, so shipped defaults never reach the record
     * store.
     */
    private static Hashtable settings, saved;

    // dialog
    public boolean waitingForResponse, dialogShown;
    /**
     * Dialog markup waiting to show, oldest first; `step()` shows at most one at a time.
     */
    public Vector dialogItems;
    /**
     * The menu built for the current dialog; once it leaves `openMenus`, the next queued dialog
     * may show.
     */
    private MenuScreen shownDialog;
    /**
     * Tip line at the top of the world view. `scrollTop` slides it down 2 px a frame until it
     * reaches 0, then `index` counts 20 more frames before it is cleared.
     */
    public GridCell message;
    public int phase, scrollTop, index;
    // menus
    public Vector openMenus = new Vector();
    /**
     * Set when `createMenu` registers a menu.
     */
    public boolean menuActive;
    // screen stack
    public Vector screens;
    // login
    public boolean active;
    /**
     * Fields of an "<auto>" line; `active` is set at the same time.
     */
    public String[] autoLoginParams;
    // resources: tip lines
    public Vector names = new Vector();

    public AppCanvas(MIDlet midlet, Display display) {
        AppCanvas.midlet = midlet;
        AppCanvas.display = display;
        // Switched on before `getWidth`/`getHeight` are read, so the sizes cover the whole screen.
        setFullScreenMode(true);
        initialScreen = renderer = painter = mainCanvas = this;
        // A single instance plays every role, so `menus.createMenu` and `mainCanvas.top()` all
        // reach this object.
        dialog = menus = screenManager = navigator = loginSettings = resources = this;
        screens = new Vector();
        dialogItems = new Vector();
        messages = new Vector();
        sendQueue = new Vector();
        // 18 matches the cap applied to "<keys>" lines in `open`.
        keyLabels = new String[18];
        width = viewWidth = getWidth();
        height = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        lineHeight = captionHeight = fontHeight + 2;
        // Sized from a wide glyph so a cell fits two such characters.
        cellSize = font.charWidth('\u56fd') * 2;
        // Must run before the host and `connType` settings below are read.
        loadSettings();
        httpHosts = split(getSetting("httpHosts"), ",");
        socketHosts = split(getSetting("socketHosts"), ",");
        // A missing setting makes `parseInt(null)` throw as well, so both a missing and a
        // malformed value fall back to type 2.
        try {
            connType = Integer.parseInt(getSetting("connType"));
        } catch (Exception e) {
            connType = 2;
        }
        running = true;
        // The title screen sits at the bottom of the stack, so it takes keys until the world
        // starts or another screen covers it.
        titleScreen = new CharacterSelectScreen();
        screens.addElement(titleScreen);
        // Started last, so the first frame sees fully built state.
        new Thread(this).start();
    }

    /**
     * Collects the parts `StringSplitter` yields for the list until it returns null; a null list
     * is split as the empty string.
     */
    private static String[] split(String list, String separator) {
        Vector parts = new Vector();
        StringSplitter.reset(list == null ? "" : list, 0, separator);
        String part;
        while ((part = StringSplitter.next()) != null) {
            parts.addElement(part);
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // ---- frame loop -------------------------------------------------------------------------

    public void run() {
        // Frame pacing example: if step and paint took 60 ms, it sleeps 90 ms; if they took 145
        // ms, the remaining 5 ms is raised to the 10 ms floor.
        while (running) {
            long start = System.currentTimeMillis();
            // `keyPressed`, `pointerPressed`, `paint` and `commandAction` lock the same object, so
            // input and painting never see a half-stepped frame.
            synchronized (this) {
                step();
            }
            repaint();
            // Blocks until `paint` has run, so the measured frame time includes painting.
            serviceRepaints();
            // The time left in the 150 ms budget; it goes negative when the frame ran long.
            long rest = 150 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after `running` goes false; the sound is released before the MIDlet is told
        // it is destroyed.
        if (activeResource != null) {
            activeResource.release();
            activeResource = null;
        }
        linkThread = null;
        midlet.notifyDestroyed();
    }

    /** One frame: count it, let the screens take their messages, then open the rest by tag. */
    void step() {
        // Frame counter; incremented before the notice countdown below.
        ticks++;
        if (messageTime > 0) {
            messageTime--;
        }
        // While a press is held, the top screen gets a null point each frame and `touchSlop`
        // counts the frames held.
        if (pointer != null) {
            touchSlop++;
            Object top = top();
            if (top instanceof Renderable) {
                ((Renderable) top).handlePointer(null);
            }
        }
        // Screens are offered the queue from the top down, and the loop stops as soon as the queue
        // is empty.
        for (int i = screens.size() - 1; i >= 0 && messages.size() > 0; i--) {
            // Guards against the stack having shrunk during an earlier screen's call.
            if (i < screens.size()) {
                ((UiScreen) screens.elementAt(i)).getPriority(messages);
            }
        }
        // Whatever no screen took is drained oldest first; non-String items are dropped without
        // being opened.
        while (messages.size() > 0) {
            Object item = messages.elementAt(0);
            messages.removeElementAt(0);
            // Lines opened here can queue more lines; these are handled in this same loop, because
            // it runs until the queue is empty.
            if (item instanceof String) {
                open((String) item);
            }
        }
        // Stepped after the messages, so world lines that arrived this frame take effect at once.
        if (map != null && player != null) {
            stepWorld();
        }
        // Until the first dialog is shown, `shownDialog` is null, `contains` returns false and the
        // flag stays clear.
        if (!openMenus.contains(shownDialog)) {
            dialogShown = false;
        }
        // Dialogs show one per close: the next is built only after the previous one has left
        // `openMenus`.
        if (!dialogShown && dialogItems.size() > 0) {
            dialogShown = true;
            shownDialog = createMenu((String) dialogItems.elementAt(0), true);
            dialogItems.removeElementAt(0);
        }
    }

    /**
     * Opens one incoming line that no screen took, by its tag. Besides the markup screens:
     * "<http>type,network,url,prefix" runs an HttpRequest (network 0 through the gateway),
     * "<photo>" opens the camera for the photo upload.
     */
    void open(String line) {
        // Branches are tried in order, so a line whose start matches two tags is opened by the
        // earlier one.
        if (line.startsWith("<pmg")) {
            showDialog(line);
        } else if (line.startsWith("<menu")) {
            createMenu(line, true);
        } else if (line.startsWith("<smg>")) {
            messageTitle = "";
            // Five characters skip "<smg>"; the text has no title.
            messageText = line.substring(5);
            messageTime = 20;
            showMessage();
        } else if (line.startsWith("<input")) {
            openInput(line);
        } else if (line.startsWith("<table")) {
            GridView view = new GridView();
            if (view.parse(line)) {
                screens.addElement(view);
            }
        } else if (line.startsWith("<setting")) {
            try {
                // "<setting3" saves type 3; it takes effect on the next `relogin`, which copies it
                // into `connectionMode`.
                connType = Integer.parseInt(line.substring(8));
                putSetting("connType", String.valueOf(connType));
            } catch (NumberFormatException e) {
                // "<setting?": the menu was left without a choice
            }
        } else if (line.startsWith("<quitgame")) {
            running = false;
        } else if (line.startsWith("<server ")) {
            // Eight characters skip "<server " including its space; the rest is the address.
            relogin(line.substring(8));
        } else if (line.startsWith("<sid>")) {
            // Example: "<sid>ab12,77" gives `sessionId` "ab12" and `packetKey` 77.
            int comma = line.indexOf(',');
            sessionId = line.substring(5, comma);
            packetKey = Integer.parseInt(line.substring(comma + 1));
            loginState = 1;
        } else if (line.startsWith("<auto>")) {
            // The comma-separated fields after "<auto>"; `active` marks them as waiting.
            autoLoginParams = split(line.substring(6), ",");
            active = true;
        } else if (line.startsWith("<me>") || line.startsWith("<npc>") || line.startsWith("<mv>") || line.startsWith("<say>")) {
            openWorld(line);
        } else if (line.startsWith("<messages>")) {
            PageText.loadMessages(line);
        } else if (line.startsWith("<tip>")) {
            names.addElement(line.substring(5));
        } else if (line.startsWith("<http>")) {
            String[] f = split(line.substring(6), ",");
            // Finds the third comma in the whole line.
            int comma = line.indexOf(',', line.indexOf(',', line.indexOf(',') + 1) + 1);
            // The first field is narrowed to a byte before it is passed on.
            new HttpRequest().send(f[1].equals("0"), f[2], null, line.substring(comma + 1), (byte) Integer.parseInt(f[0]));
        } else if (line.startsWith("<photo>")) {
            new PhotoUploader().startCamera();
        } else if (line.startsWith("<keys>")) {
            String[] labels = split(line.substring(6), "|");
            // Copies at most 18 labels; slots beyond the labels given keep their old text.
            System.arraycopy(labels, 0, keyLabels, 0, labels.length < 18 ? labels.length : 18);
        } else if (line.startsWith("<ver>")) {
            AppInfo.latestVersion = line.substring(5);
        }
    }

    // ---- the world --------------------------------------------------------------------------

    /**
     * One frame of the world: once the map and the player are there the title screen goes,
     * entities glide one half-cell a frame toward where they stand, NPCs take their queued
     * commands, and speech, bubbles and the tip line run out.
     */
    private void stepWorld() {
        // A no-op after the first world frame, once the title screen is gone.
        screens.removeElement(titleScreen);
        // The player glides like the NPCs, one half-cell a frame.
        glide(player);
        for (int i = 0; i < npcs.size(); i++) {
            PageText npc = (PageText) npcs.elementAt(i);
            glide(npc);
            npc.processCommands(map);
            // A bubble's `scrollOffset` serves as its frames left; the bubble is dropped when it
            // reaches zero.
            if (npc.textSegments != null && --npc.scrollOffset <= 0) {
                npc.textSegments = null;
            }
        }
        if (speechTime > 0) {
            speechTime--;
        }
        // A message above the top (negative `scrollTop`) slides in first, then stays for 20
        // frames.
        if (message != null) {
            if (scrollTop < 0) {
                scrollTop += 2;
            } else if (++index > 20) {
                message = null;
            }
        }
    }

    /**
     * Positions are in half-cells. Example: `posX` 10 and `lastPosX` 6 make the drawn position 7,
     * 8, 9 and 10 over four frames.
     */
    private static void glide(PageText entity) {
        entity.lastPosX += entity.posX > entity.lastPosX ? 1 : entity.posX < entity.lastPosX ? -1 : 0;
        entity.lastPosY += entity.posY > entity.lastPosY ? 1 : entity.posY < entity.lastPosY ? -1 : 0;
    }

    /** The NPC with this id. */
    private static PageText npc(String id) {
        for (int i = 0; i < npcs.size(); i++) {
            PageText npc = (PageText) npcs.elementAt(i);
            // Compares the id's decimal text, so "7" matches npcId 7 but "07" does not.
            if (String.valueOf(npc.npcId).equals(id)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * The server's world lines: "<me>x,y,name" the player, "<npc>id,x,y,sprite,name|script|speech"
     * an NPC (cells), "<mv>id,commands" its queued moves, "<say>id,speech" its speech,
     * "<messages>" + lines joined by \u001f the random chatter, "<tip>line" a tip line.
     */
    private void openWorld(String line) {
        // Comma fields after the tag; for "<npc>", the fifth field runs on into the '|' parts,
        // hence the cut below.
        String[] f = split(line.substring(line.indexOf('>') + 1), ",");
        if (line.startsWith("<me>")) {
            player = new PageText();
            player.posX = player.lastPosX = Integer.parseInt(f[0]) * 2;
            player.posY = player.lastPosY = Integer.parseInt(f[1]) * 2;
            player.speakerName = f[2];
        } else if (line.startsWith("<npc>")) {
            // The '|' parts after the first '|': the script first, the speech second.
            String[] parts = split(line.substring(line.indexOf('|') + 1), "|");
            PageText npc = new PageText();
            npc.npcId = Short.parseShort(f[0]);
            npc.posX = npc.lastPosX = Integer.parseInt(f[1]) * 2;
            npc.posY = npc.lastPosY = Integer.parseInt(f[2]) * 2;
            npc.npcExtra = Short.parseShort(f[3]);
            // The name stops at the first '|'.
            npc.speakerName = f[4].substring(0, f[4].indexOf('|'));
            npc.script = parts.length > 0 && parts[0].length() > 0 ? parts[0] : null;
            npc.parseLines(parts.length > 1 ? parts[1] : "", 0);
            // Removing a null (no earlier NPC with this id) changes nothing, so a new id is simply
            // appended.
            npcs.removeElement(npc(f[0]));
            npcs.addElement(npc);
        } else if (npc(f[0]) != null && line.startsWith("<mv>")) {
            PageText npc = npc(f[0]);
            // Appends the moves to any still queued; only the text up to the next comma is taken.
            npc.pendingCommands = (npc.pendingCommands == null ? "" : npc.pendingCommands) + f[1];
        } else if (npc(f[0]) != null && line.startsWith("<say>")) {
            speaker = npc(f[0]);
            // The speech is everything after the first comma, so it may itself contain commas.
            speaker.parseLines(line.substring(line.indexOf(',') + 1), 0);
            speechTime = 40;
        }
    }

    /** Arrow keys walk the player, FIRE talks to the NPC it faces, the left soft key asks for the menu. */
    private void worldKey(int keyCode) {
        // The left soft key is checked on the raw key code before any game action.
        int action = mapKey(keyCode);
        // Sends "?" to the server, which answers with the menu.
        if (keyCode == -6) {
            sendMessage("?");
        } else if (action == FIRE) {
            // Facing 4 is left, 6 right, 2 up and 0 down; 2 half-cells is one cell. Example: a
            // player at (10,8) facing 6 talks to an NPC at (12,8).
            int dx = player.facing == 4 ? -2 : player.facing == 6 ? 2 : 0;
            int dy = player.facing == 2 ? -2 : player.facing == 0 ? 2 : 0;
            for (int i = 0; i < npcs.size(); i++) {
                PageText npc = (PageText) npcs.elementAt(i);
                String talk;
                // A null talk text, or "x", means the NPC has nothing to say.
                if (npc.posX == player.posX + dx && npc.posY == player.posY + dy && (talk = npc.formatText()) != null && !talk.equals("x")) {
                    // The talk markup goes into the incoming queue, so it is opened next frame
                    // like a server line.
                    messages.addElement(talk);
                }
            }
        } else if ((action == UP || action == DOWN || action == LEFT || action == RIGHT)
                && player.lastPosX == player.posX && player.lastPosY == player.posY) {
            // Reached only when the glide has finished, so a new step never starts mid-glide.
            player.move(action, map, true, true);
        }
    }

    /**
     * The world view, centred on the player: cells as plain squares (walls dark, cells that start
     * a fight reddish), entities as boxes coloured from their sprite's page (grey while it is
     * missing) with their names, bubbles over NPCs, the last speech at the bottom, the tip line
     * at the top.
     */
    private void paintWorld(Graphics g) {
        // 16 px per map cell, so one half-cell unit is 8 px.
        int cell = 16;
        // Centres the player's drawn cell. Example: width 240 and `lastPosX` 10 give `ox` = 120 -
        // 80 - 8 = 32, so the player's box spans 112 to 128, centred at 120.
        int ox = width / 2 - player.lastPosX * cell / 2 - cell / 2;
        int oy = (height - 22) / 2 - player.lastPosY * cell / 2 - cell / 2;
        for (int y = 0; y < map.rows; y++) {
            for (int x = 0; x < map.columns; x++) {
                // Passes the cell's position in half-cell units.
                int value = map.encounterValue(x * 2, y * 2, 0);
                // Four flag bytes per cell; when the fourth byte's low four bits are zero, the
                // dark colour is chosen before the encounter value is considered.
                g.setColor((map.flags[(y * map.columns + x) * 4 + 3] & 15) == 0 ? 0x403828 : value > 2000 ? 0x986050 : 0x60a060);
                g.fillRect(ox + x * cell, oy + y * cell, cell - 1, cell - 1);
            }
        }
        // One extra pass after the last NPC draws the player, so it lands on top.
        for (int i = 0; i <= npcs.size(); i++) {
            PageText entity = i < npcs.size() ? (PageText) npcs.elementAt(i) : player;
            int x = ox + entity.lastPosX * cell / 2;
            int y = oy + entity.lastPosY * cell / 2;
            // The first three bytes of the sprite's page give its RGB colour; a missing or shorter
            // page gives grey.
            CacheEntry page = entity == player ? null : PageText.findPage(String.valueOf(entity.npcExtra));
            g.setColor(entity == player ? 0xFFFFFF : page == null || page.data.length < 3 ? 0x909090
                    : (page.data[0] & 0xff) << 16 | (page.data[1] & 0xff) << 8 | page.data[2] & 0xff);
            g.fillRect(x + 2, y + 2, cell - 4, cell - 4);
            g.setColor(0);
            // A 3 px dot, pushed 5 px toward the facing side, shows direction.
            g.fillRect(x + cell / 2 - 1 + (entity.facing == 4 ? -5 : entity.facing == 6 ? 5 : 0),
                    y + cell / 2 - 1 + (entity.facing == 2 ? -5 : entity.facing == 0 ? 5 : 0), 3, 3);
            drawLabel(g, x + cell / 2, y, entity.speakerName, Graphics.HCENTER | Graphics.BOTTOM);
            if (entity.textSegments != null) {
                // A `textX` of -1000 puts the bubble at the top-left of the screen instead of
                // above the NPC.
                int by = entity.textX != -1000 ? y - lineHeight * 3 : 0;
                // At most two bubble segments, stopping at the first null.
                for (int k = 0; k < 2 && entity.textSegments[k] != null; k++) {
                    GridCell segment = entity.textSegments[k];
                    segment.visible = true;
                    int bx = entity.textX != -1000 ? x + cell / 2 - segment.width / 2 : 4;
                    g.setColor(0xFFFFF0);
                    g.fillRoundRect(bx - 2, by + k * lineHeight, segment.width + 4, lineHeight, 6, 6);
                    segment.draw(g, 0, bx, by + k * lineHeight, false);
                }
            }
        }
        // Three text lines just above the soft-key bar.
        if (speechTime > 0 && speaker != null) {
            g.setColor(0x202020);
            g.fillRect(0, height - 22 - lineHeight * 3, width, lineHeight * 3);
            for (int k = 0; k < speaker.textLines.length && speaker.textLines[k] != null; k++) {
                String text = speaker.textLines[k];
                drawText(g, 4, height - 22 - lineHeight * (3 - k), text.indexOf('\u001f') >= 0 ? text.substring(0, text.indexOf('\u001f')) : text,
                        speaker.lineColors[k], Graphics.LEFT | Graphics.TOP);
            }
        }
        // Clipped to the top line, so the sliding tip never draws below it.
        if (message != null) {
            g.setClip(0, 0, width, lineHeight);
            g.setColor(0x202020);
            g.fillRect(0, 0, width, lineHeight);
            message.draw(g, 0xFFFF80, 4, scrollTop, false);
            g.setClip(0, 0, width, height);
        }
        drawSoftKeys(g, "\u83dc\u5355", null, false);
    }

    // ---- settings ---------------------------------------------------------------------------

    /** Shipped defaults from /settings.txt, overlaid by what was saved in the record store. */
    public static void loadSettings() {
        // Both tables are replaced, so calling this again discards values put since the last load.
        settings = new Hashtable();
        saved = new Hashtable();
        try {
            String text = new String(readResource("/settings.txt"), "UTF-8");
            String[] lines = split(text, "\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                int eq = line.indexOf('=');
                // Lines need a key before '='; lines starting with '#' and lines without a key are
                // skipped.
                if (eq > 0 && line.charAt(0) != '#') {
                    settings.put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1).trim()));
                }
            }
            // Created on first use; record 1, when present, holds the saved pairs.
            RecordStore store = RecordStore.openRecordStore("settings", true);
            if (store.getNumRecords() > 0) {
                // Reads UTF key/value pairs until the record is used up; each one overrides the
                // shipped default.
                DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
                while (in.available() > 0) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    settings.put(key, value);
                    saved.put(key, value);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read after loading, even when loading stopped partway on an error.
        version = getSetting("version");
    }

    /** The settings file writes control characters as \\uXXXX. */
    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                // Together with the loop's increment, this skips all six escape characters; a
                // non-hex escape throws, and the throw reaches `loadSettings`'s catch.
                i += 5;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    public static String getSetting(String key) {
        // Loads lazily, so static callers may read settings before the canvas exists.
        if (settings == null) {
            loadSettings();
        }
        return (String) settings.get(key);
    }

    public static void putSetting(String key, String value) {
        // Ensures both tables exist before writing.
        getSetting(key);
        settings.put(key, value);
        saved.put(key, value);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Rewrites the whole saved table as one record; the pairs are read back as pairs, so
            // the order does not matter.
            for (Enumeration e = saved.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String) saved.get(k));
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("settings", true);
            // The record is added once and replaced on every later save.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /** The client's version. */
    public static String getVersion(String name) {
        // The name is ignored; every caller gets the same value.
        return version;
    }

    // ---- resources and the handset ----------------------------------------------------------

    public static byte[] readResource(String path) {
        try {
            // A missing resource gives a null stream, and the exception it causes is caught below
            // and turned into an empty array.
            InputStream in = AppCanvas.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Copies 1 KB at a time until the stream returns -1 at its end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** A shipped image; a blank placeholder where there is none. */
    public static Image loadImage(String name) {
        try {
            // Shipped images live at the root, named with ".png".
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            // A new 16x16 mutable image, which starts blank.
            return Image.createImage(16, 16);
        }
    }

    /** Takes the help text's bytes and their key; it keeps and decodes nothing. */
    public static void setHelpBytes(byte[] bytes, byte key) {
    }

    /**
     * With a name, records the system the client runs on (setting "105"), which skips the
     * first-run network test. Without, the handset's details: platform, locale, encoding,
     * profiles and phone number, joined by '.'.
     */
    public static String callSystem(String system) {
        // Saving the name through `putSetting` persists it.
        if (system != null) {
            putSetting("105", system);
            return system;
        }
        // Dots inside each value become '_', so each '.' in the result separates fields. Example:
        // "a.b" becomes "a_b."
        String[] keys = {"microedition.platform", "microedition.locale", "microedition.encoding", "microedition.profiles"};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; i++) {
            String value = System.getProperty(keys[i]);
            // A missing property still gives an empty field, so the field count is always five.
            sb.append(value == null ? "" : value.replace('.', '_')).append('.');
        }
        String phone = getSetting("phone");
        return sb.append(phone == null ? "" : phone).toString();
    }

    public static CharacterSlot createSlot(String id) {
        return new CharacterSlot(id);
    }

    public static void showScreen(Displayable screen) {
        display.setCurrent(screen);
    }

    // ---- messages ---------------------------------------------------------------------------

    /** Sends one line to the server; a leading ESC keeps it local, posted to the incoming queue. */
    public static void sendMessage(String line) {
        // Character 27 is ESC; the rest of the line is handled locally as if the server had sent
        // it.
        if (line.length() > 0 && line.charAt(0) == 27) {
            messages.addElement(line.substring(1));
        } else {
            sendQueue.addElement(line);
        }
    }




    /** Shows messageText, titled messageTitle, as a notice for messageTime frames. */
    public static void showMessage() {
        String title = messageTitle == null || messageTitle.length() == 0 ? "" : messageTitle + "\u001d";
        // Not registered, so the notice takes no keys and is painted by `paint` only while
        // `messageTime` runs.
        notice = menus.createMenu("<smg>" + title + messageText, false);
    }

    /** Queues a dialog; dialogs show one at a time, in order. */
    public void showDialog(String markup) {
        dialogItems.addElement(markup);
    }

    public void showMenu(String markup) {
        createMenu(markup, true);
    }

    private static String option(String opts, String name) {
        // Example: for "<menu(sel:2)>" and "(sel:", it returns "2". Only the first match is read,
        // and the value ends at the first ')', so it cannot contain one.
        int at = opts.indexOf(name);
        return at < 0 ? null : opts.substring(at + name.length(), opts.indexOf(')', at));
    }

    /**
     * Builds a MenuScreen from markup: "<pmg...>title\u001dtext" a dialog, "<smg>" a notice,
     * "<menu...>header|[cmd]label|..." a list. Options: (x:prefix), (t:caption),
     * (c:[cmd]label|[cmd]label) soft keys, (sel:N), (g:X) level, (e) editable, (bg), (s) a
     * submenu, (nonum) unnumbered rows, (o:[cmd]label|...) the options a row's char 24 names. Registered menus open on top and take the keys; one
     * opening ends the wait for the server.
     */
    public MenuScreen createMenu(String markup, boolean register) {
        // The options run up to the first '>', so an option value must not contain '>'.
        int close = markup.indexOf('>');
        String opts = markup.substring(0, close + 1);
        String body = markup.substring(close + 1);
        boolean list = markup.startsWith("<menu");
        // Kinds: 31 for an editable list, 3 for a list, 6 for a notice, 2 for a dialog. The checks
        // use `> 0` because index 0 is always the '<'.
        MenuScreen m = new MenuScreen(list ? (opts.indexOf("(e)") > 0 ? 31 : 3) : markup.startsWith("<smg") ? 6 : 2);
        String value = option(opts, "(x:");
        m.prefix = value == null ? "" : value;
        m.caption = option(opts, "(t:");
        if ((value = option(opts, "(c:")) != null) {
            int bar = value.indexOf('|');
            // Split at the first '|' into the left and right soft-key labels.
            m.commandLabels = ResourceStrings.pair(value.substring(0, bar), value.substring(bar + 1));
        }
        if ((value = option(opts, "(sel:")) != null) {
            m.selectedIndex = Integer.parseInt(value);
        }
        if ((value = option(opts, "(g:")) != null) {
            m.shortcutChar = value.charAt(0);
        }
        if ((value = option(opts, "(o:")) != null) {
            m.optionLabels = split(value, "|");
        }
        m.editable = m.kind == 31;
        // `(bg)` gives a frame style of -1, otherwise 0.
        m.frameStyle = opts.indexOf("(bg)") > 0 ? -1 : 0;
        m.scrollMode = 1;
        // A submenu is inset 30 px on both sides; other menus start 10 px in.
        if (opts.indexOf("(s)") > 0) {
            m.x = 30;
            m.width = width - 60;
        } else {
            m.x = 10;
        }
        int bar = list ? body.indexOf('|') : -1;
        String header = bar >= 0 ? body.substring(0, bar) : body;
        if (!list && header.indexOf('\u001d') >= 0) {
            m.layoutText(header.substring(0, header.indexOf('\u001d')), '9', m.width);
            header = header.substring(header.indexOf('\u001d') + 1);
            // For lists this count is overwritten below, after the header is laid out.
            m.headerCount = m.items.size();
        }
        m.layoutText(header, '9', m.width);
        if (list) {
            // The header rows are kept out of the numbered rows, and `topIndex` starts after them.
            m.headerCount = m.items.size();
            String[] rows = bar < 0 ? new String[0] : split(body.substring(bar + 1), "|");
            for (int i = 0; i < rows.length; i++) {
                String row = rows[i];
                GridCell cell = new GridCell();
                // Example: "[buy 3]Sword" gives the command "buy 3" and the label "Sword". Without
                // '[', both the command and the label are the whole row.
                int end = row.startsWith("[") ? row.indexOf(']') : -1;
                cell.text = end > 0 ? row.substring(1, end) : row;
                cell.spec = row.substring(end + 1);
                // Text after character 24 is kept in the spec but not shown. A mark at position 0
                // is ignored, so the whole spec is shown.
                int mark = cell.spec.indexOf(24);
                String shown = mark > 0 ? cell.spec.substring(0, mark) : cell.spec;
                // Rows are numbered from 1 ("1.Sword") unless `(nonum)` is set.
                cell.layout(opts.indexOf("(nonum)") > 0 ? shown : (i + 1) + "." + shown, 0, 1000, '9', '9');
                m.items.addElement(cell);
                m.totalHeight += cell.height;
            }
        }
        // Example: height 320 with a caption of 18 px allows 242 px. A total height of 100 then
        // gives a top of (320-100)/2-10 = 100 and a bottom of 200; a submenu sits one line lower.
        int most = height - 60 - (m.caption != null ? captionHeight : 0);
        int shown = m.totalHeight < most ? m.totalHeight : most;
        // Submenus (x of 30) are shifted down one line.
        m.top = (height - shown) / 2 - 10 + (m.x == 30 ? lineHeight : 0);
        m.bottom = m.top + shown;
        m.topIndex = m.headerCount;
        // Unregistered menus, such as the notice, are only returned; they are never opened or
        // stacked.
        if (register) {
            // Clears the wait label that `relogin` raised.
            screenChange = -1;
            openMenus.addElement(m);
            menuActive = true;
            // Skips a push when the same markup is already on top, so reopening a menu does not
            // stack it twice.
            if (m.shortcutChar > 0 && (commandStack.empty() || !markup.equals(commandStack.peek()))) {
                commandStack.push(markup);
            }
        }
        return m;
    }

    /** "<input(x:prefix)(N)>label" one field, "<input2...>" two joined by \u001e. */
    private void openInput(String markup) {
        int close = markup.indexOf('>');
        String opts = markup.substring(0, close + 1);
        String body = markup.substring(close + 1);
        // The prefix starts the answer that `commandAction` sends.
        inputPrefix = option(opts, "(x:");
        String title = option(opts, "(t:");
        inputForm = new Form(title == null ? "" : title);
        if (body.indexOf('\u001f') >= 0) {
            inputForm.append(body.substring(body.indexOf('\u001f') + 1));
            body = body.substring(0, body.indexOf('\u001f'));
        }
        Vector sizes = new Vector();
        // Each '(' followed by a digit gives one field's size, in order. Example: "(x:a)(12)(8-1)"
        // gives "12" and "8-1".
        for (int at = opts.indexOf('('); at >= 0; at = opts.indexOf('(', at + 1)) {
            if (Character.isDigit(opts.charAt(at + 1))) {
                sizes.addElement(opts.substring(at + 1, opts.indexOf(')', at)));
            }
        }
        String[] fields = split(body, "\u001e");
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            int split = field.indexOf('\u001d');
            // Fields without a size get 16 characters.
            String size = i < sizes.size() ? (String) sizes.elementAt(i) : "16";
            int dash = size.indexOf('-');
            int max = Integer.parseInt(dash < 0 ? size : size.substring(0, dash));
            // A "-1" suffix makes the field a password: "8-1" allows 8 characters, hidden.
            boolean secret = dash >= 0 && size.charAt(dash + 1) == '1';
            inputForm.append(new TextField(split < 0 ? field : field.substring(0, split), split < 0 ? "" : field.substring(split + 1), max,
                    secret ? TextField.PASSWORD : TextField.ANY));
        }
        // An OK and a BACK command; `commandAction` tells them apart only by type.
        inputForm.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        inputForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        inputForm.setCommandListener(this);
        showScreen(inputForm);
    }

    /** The input box's keys: OK sends prefix + the fields joined by \u001e, back sends them empty. */
    public void commandAction(Command command, Displayable screen) {
        StringBuffer sb = new StringBuffer(inputPrefix == null ? "" : inputPrefix);
        boolean ok = command.getCommandType() == Command.OK;
        // `n` counts text fields only, so the plain text item adds no separator.
        for (int i = 0, n = 0; i < inputForm.size(); i++) {
            if (inputForm.get(i) instanceof TextField) {
                if (n++ > 0) {
                    sb.append('\u001e');
                }
                // On back, the separators are still added but the values are left out.
                if (ok) {
                    sb.append(((TextField) inputForm.get(i)).getString());
                }
            }
        }
        inputBuffer = sb.toString();
        inputPos = inputBuffer.length();
        // `sendMessage` touches queues that `step()` reads under this lock.
        synchronized (this) {
            sendMessage(inputBuffer);
        }
        // Returns the display to the canvas, whose frames go on running.
        showScreen(this);
    }

    // ---- keys and taps ----------------------------------------------------------------------

    /** The screen that takes keys: the newest open menu, else the top of the screen stack. */
    Object top() {
        // Menus take precedence over the screen stack, and the newest menu wins.
        if (openMenus.size() > 0) {
            return openMenus.lastElement();
        }
        return screens.size() > 0 ? screens.lastElement() : null;
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            Object top = top();
            if (top instanceof Renderable) {
                // Soft keys are remapped for `Renderable` tops: -6 becomes -21 and -7 becomes -22.
                if (keyCode == -6) {
                    keyCode = -21;
                } else if (keyCode == -7) {
                    keyCode = -22;
                }
            }
            // The world takes keys only when no menu or screen is open, so never while the title
            // screen remains.
            if (top != null) {
                ((UiScreen) top).handleKey(keyCode);
            } else if (map != null && player != null) {
                worldKey(keyCode);
            }
        }
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        synchronized (this) {
            // A new array per press, handed to the top `Renderable`; release clears it without
            // taking the lock.
            pointer = new int[] {x, y};
            touchSlop = 0;
            Object top = top();
            if (top instanceof Renderable) {
                ((Renderable) top).handlePointer(pointer);
            }
        }
        repaint();
    }

    protected void pointerReleased(int x, int y) {
        pointer = null;
    }

    /** The game action of a key: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; 0 for none. */
    public static int mapKey(int keyCode) {
        // `getGameAction` throws for codes that are not keys, and those map to 0.
        try {
            return mainCanvas.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }


    /** A screen is locked while another one takes the keys. */
    public static boolean isLocked(Object screen) {
        // True for any screen other than the newest menu or the top of the stack.
        return screen != mainCanvas.top();
    }

    public static boolean hitTest(int[] point, int x, int y, int w, int h) {
        // Half-open bounds. Example: a box at x 0 with width 80 takes x 0 to 79.
        return point != null && point[0] >= x && point[0] < x + w && point[1] >= y && point[1] < y + h;
    }


    /** A tap on the left soft key's label. */
    public static boolean isBackPress(int[] point) {
        // The left third of the 22 px soft-key bar. Example: width 240 gives x 0 to 79.
        return hitTest(point, 0, height - 22, width / 3, 22);
    }


    /** A tap on the right soft key's label. */
    public static boolean isForwardPress(int[] point) {
        return hitTest(point, width - width / 3, height - 22, width / 3, 22);
    }


    // ---- painting ---------------------------------------------------------------------------

    protected void paint(Graphics g) {
        synchronized (this) {
            g.setFont(font);
            // Clears to black over the whole screen before each layer is drawn.
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // Only the top stacked screen is painted; the world shows only when the stack is
            // empty.
            if (screens.size() > 0) {
                ((UiScreen) screens.lastElement()).paint(g);
            } else if (map != null && player != null) {
                paintWorld(g);
            }
            // Menus are painted in opening order, so the newest is on top.
            for (int i = 0; i < openMenus.size(); i++) {
                ((MenuScreen) openMenus.elementAt(i)).paint(g);
            }
            // The notice is drawn over the menus while its frames last.
            if (messageTime > 0 && notice != null) {
                notice.paint(g);
            }
            // The wait label sits just above the soft-key bar.
            if (screenChange == 1) {
                drawLabel(g, width / 2, height - 24, "\u8bf7\u7a0d\u5019\u2026", Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
    }

    public static void drawText(Graphics g, int x, int y, String s, int colour, int anchor) {
        // Each call resets the clip to the full screen, undoing any clip a caller set.
        g.setClip(0, 0, width, height);
        g.setFont(font);
        g.setColor(colour);
        g.drawString(s, x, y, anchor);
    }

    /** White text with a dark outline. */
    public static void drawLabel(Graphics g, int x, int y, String s, int anchor) {
        // Four copies offset by one pixel form the outline under the white text.
        drawText(g, x - 1, y, s, 0x202020, anchor);
        drawText(g, x + 1, y, s, 0x202020, anchor);
        drawText(g, x, y - 1, s, 0x202020, anchor);
        drawText(g, x, y + 1, s, 0x202020, anchor);
        drawText(g, x, y, s, 0xFFFFFF, anchor);
    }

    public void drawBackground(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0x203050);
        g.fillRect(0, 0, width, height);
    }

    /** A named image (one the server sent) drawn into a box; a plain panel where there is none. */
    public void drawImage(Graphics g, String name, int x, int y, int w, int h) {
        // The clip trims a larger image to the box.
        g.setClip(x, y, w, h);
        Image image = (Image) imageCache.get(name);
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0x304060);
            g.fillRect(x, y, w, h);
        }
    }


    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        // The clip is one pixel larger, because `drawRect` covers w+1 by h+1 pixels.
        g.setClip(x, y, w + 1, h + 1);
        g.setColor(0xB89878);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
    }

    public void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, width, height);
        g.setColor(0x604020);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /** A small triangle pointing up (2) or down (3). */
    public void drawScrollArrow(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, width, height);
        g.setColor(0xFFFFFF);
        // Any direction other than 2 draws the downward triangle.
        if (direction == 2) {
            g.fillTriangle(x, y, x - 5, y + 6, x + 5, y + 6);
        } else {
            g.fillTriangle(x, y + 6, x - 5, y, x + 5, y);
        }
    }


    /** The soft-key bar: left and right labels (null for none), highlighted when asked. */
    public void drawSoftKeys(Graphics g, String left, String right, boolean highlight) {
        g.setClip(0, 0, width, height);
        g.setColor(highlight ? 0x805020 : 0x202020);
        g.fillRect(0, height - 22, width, 22);
        // One cell is reused; the right label is laid out again before its width is read for
        // right-aligning.
        GridCell cell = new GridCell();
        if (left != null) {
            cell.layout(left, 0, 1000, '9', '9');
            cell.draw(g, 0xFFFFFF, 4, height - 20, false);
        }
        if (right != null) {
            // Right-aligned 4 px from the edge, using the width just laid out.
            cell.layout(right, 0, 1000, '9', '9');
            cell.draw(g, 0xFFFFFF, width - 4 - cell.width, height - 20, false);
        }
    }

    // ---- server link ------------------------------------------------------------------------

    /** Connects to a server afresh in the saved connection type and logs in with the saved account. */
    public static void relogin(String server) {
        // All session state is reset before the new link starts.
        serverAddress = server;
        sessionId = "";
        packetKey = 0;
        serialNumber = 0;
        packetHeaders.removeAllElements();
        // The new link uses the saved type; a "<setting" line changes it only from here on.
        connectionMode = connType;
        autoReconnect = true;
        screenChange = 1;
        String user = getSetting("usr");
        String password = getSetting("pwd");
        // A missing user or password becomes an empty field in the login line.
        sendQueue.addElement("login " + (user == null ? "" : user) + " " + (password == null ? "" : password));
        linkThread = new ServerLinkThread();
        linkThread.start();
    }

    /** No data came for too long: a new link resumes the session, and the old one is closed. */
    public static void onLinkTimeout() {
        // The new link is started and stored before the old one's streams are closed.
        ServerLinkThread old = linkThread;
        linkThread = new ServerLinkThread();
        linkThread.start();
        if (old != null) {
            // The old link's streams are closed only after the replacement is running.
            old.closeStreams();
        }
    }

    /** Undoes the server's coding: each byte was xored with the coded byte before it, the first with key. */
    public static void decryptPacket(byte[] buf, byte key) {
        // Each byte is xored with the coded byte before it, the first with the key. Example: key
        // 0x10 and coded 0x31, 0x22 give 0x21, 0x13.
        byte previous = key;
        for (int i = 0; i < buf.length; i++) {
            // The coded value is kept before the xor, because the next byte needs the byte as it
            // arrived.
            byte coded = buf[i];
            buf[i] ^= previous;
            previous = coded;
        }
    }

    /** The upload's coding: each byte xored with the coded byte before it, the first with 0x5a. */
    public static void scramble(byte[] payload) {
        // The inverse of `decryptPacket` with key 0x5a. Example: plain 0x01, 0x02 code to 0x5b,
        // 0x59.
        byte previous = 0x5a;
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= previous;
            // Chains on the coded byte just written.
            previous = payload[i];
        }
    }

    /** A page the server sent as a resource record (127), when that is the one asked for. */
    public static CacheEntry loadCached(String name) {
        // A null `resourceName` never matches; each match builds a new entry around the same data
        // array.
        return name.equals(resourceName) ? new CacheEntry(resourceData, name) : null;
    }
}
