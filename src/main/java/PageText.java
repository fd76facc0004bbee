/*
 * Holds one on-screen character (speaker, text lines, grid position, facing) and a static page
 * cache shared by all instances. findPage looks a name up in a hashtable, then through
 * AppCanvas.loadCached, then in a use-ordered list, and otherwise queues one "#ch 60" request;
 * storePage fills that list and reports its names. Movement runs through processCommands, which
 * hands one queued command character per call to setFacing, applyMove or move whenever the
 * character is at rest. formatText, parseLines and randomMessage build and parse the dialog
 * strings shown for the character.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class PageText {
    /**
     * Maps page name to CacheEntry; filled only by findPage from AppCanvas.loadCached results and
     * emptied by clearCache.
     */
    private static Hashtable entryCache = new Hashtable();
    /**
     * Entries in use order, oldest at index 0 and most recently touched at the end; storePage and
     * touchRecent keep that order.
     */
    private static Vector recentEntries = new Vector();
    public static Vector messages;
    /**
     * Name of the one outstanding page request; findPage queues a new request only while this is
     * null.
     */
    public static String lastMissingName;

    public String speakerName;
    public String label;
    public short npcId;
    public short npcExtra;
    public short npcFlags;
    public byte facing;
    public String[] textLines;
    public int[] lineWidths;
    public int[] lineColors;
    public int cellX;
    public int cellY;
    /**
     * lastPosX/lastPosY hold where the current step started and posX/posY where it ends;
     * processCommands treats the character as at rest only when both pairs match.
     */
    public int lastPosX;
    public int lastPosY;
    public int posX;
    public int posY;
    public boolean moving;
    public String pendingCommands;
    public String script;
    public boolean enabled;
    public int direction;
    public int prevDirection;
    public byte animFrame;
    public byte animSpeed;
    public byte spriteIndex;
    public byte spriteCount;
    public int offsetX;
    public int offsetY;
    public boolean clickable;
    public boolean talking;
    public boolean selected;
    public int scrollOffset;
    /**
     * textX and textY stay at -1000 unless parseLines receives the "n" flag and places them over
     * the character.
     */
    public int textX = -1000;
    public int textY = -1000;
    public GridCell[] textSegments = null;
    public int waitTicks;

    /**
     * Checks three places in order and stops at the first hit; only loadCached hits are copied
     * into entryCache, while list hits move to the end of recentEntries. On a full miss the caller
     * gets null and must look again later.
     */
    public static CacheEntry findPage(String name) {
        Object entry = null;
        if ((entry = entryCache.get(name)) != null) {
            return (CacheEntry)entry;
        }
        if ((entry = AppCanvas.loadCached(name)) != null) {
            entryCache.put(name, entry);
            return (CacheEntry)entry;
        }
        if ((entry = touchRecent(name)) != null) {
            return (CacheEntry)entry;
        }
        // At most one request is outstanding: while lastMissingName stays set nothing more is
        // queued, and nothing is sent once 30 or more recent entries exist.
        if (!name.equals(lastMissingName) && recentEntries.size() < 30 && lastMissingName == null) {
            lastMissingName = name;
            AppCanvas.sendQueue.addElement(new StringBuffer().append("#ch 60 ").append(name).toString());
        }
        return null;
    }

    /**
     * Adds or replaces an entry in recentEntries and sends the comma-separated names held. With A
     * and B stored, storing C sends "#chs A,B,C"; storing B again replaces it in place and sends
     * "#chs A,B," with a trailing comma.
     */
    public static void storePage(String name, byte[] data) {
        Object entry = null;
        // Trimming runs before the add, so the list can reach 31 entries: at 31 the oldest is
        // dropped and the add brings it back to 31.
        if (recentEntries.size() > 30) {
            recentEntries.removeElementAt(0);
        }
        StringBuffer buf = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < recentEntries.size(); ++i) {
            entry = (CacheEntry)recentEntries.elementAt(i);
            if (name.equals(((CacheEntry)entry).name)) {
                found = true;
                recentEntries.setElementAt(new CacheEntry(data, name), i);
            }
            buf.append(((CacheEntry)entry).name);
            buf.append(",");
        }
        if (!found) {
            recentEntries.addElement(new CacheEntry(data, name));
            buf.append(name);
        }
        AppCanvas.sendMessage(new StringBuffer().append("#chs ").append(buf.toString()).toString());
    }

    /**
     * Searches from the newest end and moves a hit to the end, so pages in use stay away from
     * index 0, where trimming removes entries.
     */
    private static CacheEntry touchRecent(String name) {
        for (int i = recentEntries.size() - 1; i >= 0; --i) {
            CacheEntry entry = (CacheEntry)recentEntries.elementAt(i);
            if (!name.equals(entry.name)) continue;
            recentEntries.removeElementAt(i);
            recentEntries.addElement(entry);
            return entry;
        }
        return null;
    }

    /**
     * Empties the hashtable but keeps recentEntries, dropping only the oldest entry when 30 or
     * more remain.
     */
    public static void clearCache() {
        entryCache.clear();
        for (int i = recentEntries.size() - 1; i >= 0; --i) {
            CacheEntry entry = (CacheEntry)recentEntries.elementAt(i);
            recentEntries.setElementAt(entry, i);
        }
        if (recentEntries.size() >= 30) {
            recentEntries.removeElementAt(0);
        }
    }

    /**
     * Returns 2 while commands remain or the character is mid-step, and 0 once idle, when an odd
     * facing value is also rounded down to the even one. Commands run one per call and only at
     * rest, so "7a" steps left and turns up only after that step ends.
     */
    public final int processCommands(TileMap map) {
        if (pendingCommands != null && this.pendingCommands.length() > 0) {
            if (this.lastPosX == this.posX && this.lastPosY == this.posY) {
                char cmd = this.pendingCommands.charAt(0);
                if (cmd >= 'a' && cmd <= 'd') {
                    this.setFacing(cmd);
                } else if (cmd >= '5' && cmd <= '8') {
                    // Digits 5-8 step while checking only the map edge; 1-4 go through move with
                    // client false, which on a change of direction only turns.
                    this.applyMove(mapDirection(cmd - 48), map);
                } else if (cmd >= '1' && cmd <= '4') {
                    this.move(mapDirection(cmd - 48), map, false, true);
                }
                this.pendingCommands = this.pendingCommands.substring(1);
            }
            return 2;
        }
        if (this.lastPosX == this.posX && this.lastPosY == this.posY) {
            if (this.facing % 2 == 1) {
                this.facing = (byte)(this.facing - 1);
            }
            return 0;
        }
        return 2;
    }

    /**
     * Direction codes are 1 up, 6 down, 2 left and 5 right, and each step changes posX or posY by
     * 2. With client true the step also checks blocked tiles and encounters and reports itself
     * with a "#n" message.
     */
    public final void move(int dir, TileMap map, boolean client, boolean full) {
        String nextCommand = null;
        this.prevDirection = this.direction;
        this.direction = dir;
        // A new direction first sets the facing frame (up 2, down 0, left 4, right 6); unless
        // client and full are both true the call ends with this turn, so a first press only turns
        // the character.
        if (this.direction != this.prevDirection) {
            if (this.direction == 1) {
                this.facing = 2;
            } else if (this.direction == 6) {
                this.facing = 0;
            } else if (this.direction == 2) {
                this.facing = 4;
            } else if (this.direction == 5) {
                this.facing = 6;
            }
            if (client) {
                if (this.direction == 2) {
                    AppCanvas.sendMessage("#13");
                } else if (this.direction == 5) {
                    AppCanvas.sendMessage("#16");
                } else if (this.direction == 1) {
                    AppCanvas.sendMessage("#7");
                } else if (this.direction == 6) {
                    AppCanvas.sendMessage("#10");
                }
            }
            if (!full || !client) {
                return;
            }
        }
        this.lastPosX = this.posX;
        this.lastPosY = this.posY;
        // A cell spans two position units, so posX 10 lies in column 5.
        this.cellX = (byte)(this.lastPosX / 2);
        this.cellY = (byte)(this.lastPosY / 2);
        // The flags array holds four bytes per cell, and byte 3 carries the passage bits. With
        // columns 20, cellX 5 and cellY 3 this gives (3*20+5)*4+3 = 263; the cell to the left is
        // at 259 and the one above at 263-80 = 183.
        int tileIndex = (this.cellY * map.columns + this.cellX) * 4 + 3;
        int battleRate = 0;
        // A value above 2000 starts a fight and cancels the step. Values from 4000 to 19999 also
        // show a tip line picked by ticks, but only when the dialog queue is empty.
        if (client && (battleRate = map.encounterValue(this.lastPosX, this.lastPosY, this.direction)) > 2000) {
            // A fight started by the map ends the call before any movement, so posX and posY stay
            // unchanged.
            AppCanvas.fighting = true;
            AppCanvas.sendMessage(new StringBuffer().append("t l ").append(battleRate).toString());
            AppCanvas.battleState = 1;
            if (battleRate >= 4000 && battleRate < 20000) {
                int count;
                AppCanvas.battleMenu = null;
                AppCanvas.battleText = null;
                if ((count = AppCanvas.resources.names.size()) > 0 && AppCanvas.dialog.dialogItems.size() == 0) {
                    String line = (String)AppCanvas.resources.names.elementAt(AppCanvas.ticks % count);
                    GridCell segment = new GridCell();
                    segment.layout(line, 0, 1000, '9', '9');
                    AppCanvas.dialog.message = segment;
                    AppCanvas.dialog.phase = 0;
                    AppCanvas.dialog.scrollTop = -segment.height;
                    AppCanvas.dialog.index = 0;
                }
            }
            return;
        }
        // The target cell must admit entry from the side moved from: bit 4 for a step left, 2
        // right, 8 up and 1 down. Failing that, bits 16 and 32 of the current cell allow a slide
        // to the lower-index or higher-index neighbour on the other axis if that neighbour admits
        // entry; the nextCommand checks let only one of the three apply.
        if (this.direction == 2) {
            if (this.cellX == 0) {
                return;
            }
            if (client && map.isBlocked(this.lastPosX - 2, this.lastPosY)) {
                return;
            }
            if ((map.flags[tileIndex - 4] & 4) > 0) {
                this.posX -= 2;
                nextCommand = "#3";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 16) > 0 && this.cellY > 0 && (map.flags[tileIndex - map.columns * 4] & 8) > 0) {
                this.posY -= 2;
                nextCommand = "#11";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 32) > 0 && this.cellY < map.rows - 1 && (map.flags[tileIndex + map.columns * 4] & 1) > 0) {
                this.posY += 2;
                nextCommand = "#12";
            }
        } else if (this.direction == 5) {
            if (this.cellX == map.columns - 1) {
                return;
            }
            if (client && map.isBlocked(this.lastPosX + 2, this.lastPosY)) {
                return;
            }
            if ((map.flags[tileIndex + 4] & 2) > 0) {
                this.posX += 2;
                nextCommand = "#4";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 16) > 0 && this.cellY > 0 && (map.flags[tileIndex - map.columns * 4] & 8) > 0) {
                this.posY -= 2;
                nextCommand = "#14";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 32) > 0 && this.cellY < map.rows - 1 && (map.flags[tileIndex + map.columns * 4] & 1) > 0) {
                this.posY += 2;
                nextCommand = "#15";
            }
        } else if (this.direction == 1) {
            if (this.cellY == 0) {
                return;
            }
            if (client && map.isBlocked(this.lastPosX, this.lastPosY - 2)) {
                return;
            }
            if ((map.flags[tileIndex - map.columns * 4] & 8) > 0) {
                this.posY -= 2;
                nextCommand = "#1";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 16) > 0 && this.cellX > 0 && (map.flags[tileIndex - 4] & 4) > 0) {
                this.posX -= 2;
                nextCommand = "#5";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 32) > 0 && this.cellX < map.columns - 1 && (map.flags[tileIndex + 4] & 2) > 0) {
                this.posX += 2;
                nextCommand = "#6";
            }
        } else if (this.direction == 6) {
            if (this.cellY == map.rows - 1) {
                return;
            }
            if (client && map.isBlocked(this.lastPosX, this.lastPosY + 2)) {
                return;
            }
            if ((map.flags[tileIndex + map.columns * 4] & 1) > 0) {
                this.posY += 2;
                nextCommand = "#2";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 16) > 0 && this.cellX > 0 && (map.flags[tileIndex - 4] & 4) > 0) {
                this.posX -= 2;
                nextCommand = "#8";
            }
            if (nextCommand == null && (map.flags[tileIndex] & 32) > 0 && this.cellX < map.columns - 1 && (map.flags[tileIndex + 4] & 2) > 0) {
                this.posX += 2;
                nextCommand = "#9";
            }
        }
        // Random encounters need more than encounterCooldown ticks since the last one and then hit
        // with odds of about one in encounterRate; a hit sends "kill" and sets stepCount to -1.
        if (client) {
            if (nextCommand != null) {
                AppCanvas.sendMessage(nextCommand);
            }
            if (map.encounterRate > 0) {
                if (AppCanvas.ticks - TileMap.lastEncounterTick > TileMap.encounterCooldown && AppCanvas.random.nextInt() % map.encounterRate == 0) {
                    TileMap.lastEncounterTick = AppCanvas.ticks;
                    AppCanvas.sendMessage("kill");
                    AppCanvas.battleState = 1;
                    map.stepCount = -1;
                }
            }
        }
    }

    /**
     * Moves one cell in dir, limited only by the map edges, ignoring passage flags and encounters,
     * and sends nothing; prevDirection is set equal so it never counts as a turn, and facing is
     * left as it was.
     */
    private void applyMove(int dir, TileMap map) {
        this.prevDirection = dir;
        this.direction = dir;
        this.lastPosX = this.posX;
        this.lastPosY = this.posY;
        this.cellX = (byte)(this.lastPosX / 2);
        this.cellY = (byte)(this.lastPosY / 2);
        if (this.direction == 2) {
            if (this.cellX > 0) {
                this.posX -= 2;
            }
        } else if (this.direction == 5) {
            if (this.cellX < map.columns - 1) {
                this.posX += 2;
            }
        } else if (this.direction == 1) {
            if (this.cellY > 0) {
                this.posY -= 2;
            }
        } else if (this.direction == 6 && this.cellY < map.rows - 1) {
            this.posY += 2;
        }
    }

    /**
     * Letters a-d give the facing values move sets for up, down, left and right; any other
     * character also gives 6, though processCommands passes only a-d.
     */
    private void setFacing(char cmd) {
        if (cmd == 'a') {
            this.facing = 2;
        } else if (cmd == 'b') {
            this.facing = 0;
        } else if (cmd == 'c') {
            this.facing = 4;
        } else {
            this.facing = 6;
        }
    }

    /**
     * Uses value mod 4, so 1 and 5 give 1 (up), 2 and 6 give 6 (down), 3 and 7 give 2 (left), and
     * 4 and 8 give 5 (right).
     */
    private static int mapDirection(int value) {
        if (value % 4 == 1) {
            return 1;
        }
        if (value % 4 == 2) {
            return 6;
        }
        if (value % 4 == 3) {
            return 2;
        }
        return 5;
    }

    /**
     * Gives a random stored line when script is null, the script itself when it starts with
     * "<pmg", and "x" for scripts starting with x; otherwise it builds a menu from letters and
     * bracketed commands. textLines must already hold a first line, as parseLines sets.
     */
    public final String formatText() {
        String result;
        if (this.script == null) {
            return this.randomMessage();
        }
        if (this.script.startsWith("<pmg")) {
            return this.script;
        }
        if (this.script.startsWith("x")) {
            return "x";
        }
        StringBuffer buf = new StringBuffer("<menu(g:a)>{.");
        buf.append(this.speakerName);
        buf.append("}");
        buf.append(this.textLines[0]);
        int end = this.script.indexOf(";");
        if (end < 0) {
            end = this.script.length();
        }
        // Each letter before the first ';' becomes a menu option, and keyLabels is indexed from
        // 'a'. Any character outside 'a'..'r' makes the whole text null.
        for (int i = 0; i < end; ++i) {
            char cmd = this.script.charAt(i);
            if (cmd < 'a' || cmd >= 's') {
                return null;
            }
            buf.append("|[npc ");
            buf.append(this.npcId);
            buf.append(" ");
            buf.append(cmd);
            buf.append("]");
            buf.append(AppCanvas.keyLabels[cmd - 97]);
        }
        // After the letters, each ";[cmd]label" part becomes one more option. For "ab;[give
        // 3]Trade;[~quit]Bye" with npcId 7 the output continues "|[npc 7 give 3]Trade|[~npc 7
        // quit]Bye"; a ';' not followed by '[' stays inside the label.
        if (end < this.script.length()) {
            int sep = 0;
            int close = 0;
            String script = null;
            while (end >= 0) {
                sep = this.script.indexOf("[", end);
                close = this.script.indexOf("]", end);
                // advance to the next ';' that starts a bracketed option
                for (end = this.script.indexOf(";", end + 1); !this.script.startsWith(";[", end) && end > 0; end = this.script.indexOf(";", end + 1)) {
                }
                script = this.script.substring(sep + 1, close);
                // A leading '~' moves into the tag as "[~npc" and is dropped from the command
                // text.
                if (script.charAt(0) == '~') {
                    buf.append("|[~npc ");
                    script = script.substring(1);
                } else {
                    buf.append("|[npc ");
                }
                buf.append(this.npcId);
                buf.append(" ");
                buf.append(script);
                buf.append("]");
                // end is -1 after the last option, so its label runs to the end of the script and
                // the while loop stops.
                if (end > 0) {
                    buf.append(this.script.substring(close + 1, end));
                    continue;
                }
                buf.append(this.script.substring(close + 1));
            }
        }
        result = buf.toString();
        return result;
    }

    public final void parseLines(String message, int param) {
        int separatorIndex;
        int count = 3;
        String extra = null;
        int colonIndex;
        // A param of 1000 or more keeps one line; otherwise up to three are read, and missing ones
        // stay null with colour and width 0.
        if (param >= 1000) {
            count = 1;
        }
        this.textLines = new String[count];
        this.lineColors = new int[count];
        this.lineWidths = new int[count];
        int idx = 0;
        if ((separatorIndex = message.indexOf("\u001f")) != -1) {
            StringSplitter.reset(message, separatorIndex + 1, ",");
            this.scrollOffset = Integer.parseInt(StringSplitter.next());
            this.parseSegments(StringSplitter.next());
            if ("n".equals(StringSplitter.next())) {
                // With lastPosX 40 and a first segment 30 wide, textX is 40-15+8 = 33; textY sits
                // 16 above lastPosY.
                this.textX = this.lastPosX - this.textSegments[0].width / 2 + 8;
                this.textY = this.lastPosY - 16;
            }
        } else {
            this.textSegments = null;
        }
        StringSplitter.reset(message, 0, "\u001d");
        while ((extra = StringSplitter.next()) != null) {
            this.textLines[idx] = extra;
            if ((colonIndex = extra.indexOf("\u001e")) > 0) {
                this.textLines[idx] = extra.substring(0, colonIndex);
                this.lineColors[idx] = Integer.parseInt(extra.substring(colonIndex + 1), 16);
            } else {
                this.lineColors[idx] = 0xFFFFFF;
            }
            this.lineWidths[idx] = AppCanvas.font.stringWidth(this.textLines[idx]);
            // Returns once every line the arrays hold is filled.
            if (++idx < count) continue;
            return;
        }
    }

    /**
     * Replaces the shared message list, reusing the Vector once created; splitting starts at
     * offset 10, so the first ten characters of packed are skipped.
     */
    public static void loadMessages(String packed) {
        if (messages == null) {
            messages = new Vector();
        }
        messages.removeAllElements();
        StringSplitter.reset(packed, 10, "\u001f");
        String token;
        while ((token = StringSplitter.next()) != null) {
            messages.addElement(token);
        }
    }

    private String randomMessage() {
        String msg = null;
        if (messages == null) {
            msg = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            int count;
            if ((count = messages.size()) == 0) {
                msg = "<pmg>我正在思考问题，你去找别人吧。";
            } else {
                msg = (String)messages.elementAt(AppCanvas.ticks % count);
            }
        }
        int idx = msg.indexOf(">") + 1;
        StringBuffer buf = new StringBuffer();
        buf.append(msg.substring(0, idx));
        buf.append("{.");
        buf.append(this.speakerName);
        buf.append("}");
        buf.append(this.textLines[0]);
        buf.append("\u001a");
        buf.append(msg.substring(idx));
        String result = buf.toString();
        return result;
    }

    /**
     * Lays the text out into at most two hidden GridCells, wrapped at four times viewWidth; each
     * layout call returns the index where the next cell starts.
     */
    public final void parseSegments(String text) {
        this.textSegments = new GridCell[2];
        int idx = 0;
        for (int i = 0; i < text.length() && idx < 2; ++idx) {
            this.textSegments[idx] = new GridCell();
            this.textSegments[idx].visible = false;
            // If the first cell takes all the text the second slot stays null, and empty text
            // leaves both null.
            i = this.textSegments[idx].layout(text, i, AppCanvas.viewWidth * 4, ';', 'u');
        }
    }
}
