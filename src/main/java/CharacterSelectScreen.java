/*
 * Runs a six-entry main menu, a settings and login exchange, and character slot selection and
 * creation, all driven by the single state field that both handleKey and paint switch on. Keys
 * either queue strings on AppCanvas.messages, open dialogs through AppCanvas.dialog, or send
 * messages with AppCanvas.sendMessage. Reply strings come back through getPriority, which passes
 * each one to handleCommand, and those replies move state between the slot list, the slot actions
 * and the creation steps. In the main-menu state, paint draws an animated scene whose sprite
 * coordinates live in the shared spritePositions array. Each paint call advances those
 * coordinates, so the animation speed follows how often paint runs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterSelectScreen implements UiScreen {

	// State machine states
	private static final int STATE_MAIN_MENU = 0;
	/**
	 * Set after a "sel" or "del" message is sent. handleKey has no branch for it, so keys are
	 * ignored until a reply changes the state, while paint draws it like STATE_CHAR_ACTIONS.
	 */
	private static final int STATE_ERROR_WAIT = -2;
	/**
	 * Entered only through resetCharacters. It shows slots 0 and 1, labelled from genderOptions.
	 */
	private static final int STATE_CHARACTER_LIST = 60;
	/**
	 * Entered only through loadMenu. It lists up to three server entries, followed by a create row
	 * when there is room.
	 */
	private static final int STATE_CREATE_FROM_LIST = 80;
	private static final int STATE_CHAR_ACTIONS = 90;
	/**
	 * Set after a name is submitted. handleKey ignores keys here, and paint redraws the same two
	 * slots as STATE_CHARACTER_LIST without the title.
	 */
	private static final int STATE_CREATE_GENDER = 110;

	/**
	 * Holds one of the STATE_ constants and starts at 0, which is STATE_MAIN_MENU.
	 */
	public int state;
	/**
	 * Up to three slots filled in order by addCharacter. resetCharacters and loadMenu replace the
	 * whole array rather than clearing it.
	 */
	public CharacterSlot[] characters;
	/**
	 * Besides the icon, a non-null value also makes showSettingsInfo print the stored user name
	 * and password.
	 */
	public Image quickLoginImage;  // "quick" icon (null when no user is saved)
	public Image ziBeiImage;       // "zibei" cursor icon
	public Image buttonImage;      // "anniu" button image
	public Image mianImage;        // "mian" tag image (shown when no user is saved)
	/**
	 * Raw entries kept by loadMenu. The first null entry marks the row that offers character
	 * creation.
	 */
	public String[] menuEntries;
	/**
	 * Shared by every state, with range 0-5 on the main menu, 0-1 in two-choice screens and 0 to
	 * entryCount-1 in the create list. handleCommand reads it when "setted" arrives, so it must
	 * still hold the main-menu choice at that point.
	 */
	public int selectedIndex;
	public Image backgroundImage;  // "cgBack" background sky
	public Image waterImage;       // "cgWater" water layer 1
	public Image water2Image;      // "cgWater2" water layer 2
	public Image sprayImage;       // "cgSpray" spray frames
	public Image spray2Image;      // "cgSpray2" spray alt frames
	public Image flagImage;        // "cgFlag" flag animation
	public Image seagullImage;     // "cgSeagull" seagull animation
	public Image peopleImage;      // "cgPeople" animation
	public Image logoImage;        // "logo" game logo
	public Image shipImage;        // "cgShip" sailboat animation
	/**
	 * Sprite n uses indices 2n and 2n+1, so the spriteIdx arguments of the draw helpers are sprite
	 * numbers, not array offsets.
	 */
	public int[] spritePositions;  // [x,y] pairs for 15 animated sprites
	public int waveSpeed;       // spray wave accumulation speed
	public int waveStep;        // wave velocity delta
	public int waveOffset;      // spray vertical scroll offset
	public boolean waveFlip;    // alternating spray frame flag
	/**
	 * Number of selectable rows in STATE_CREATE_FROM_LIST, as set by loadMenu.
	 */
	public int entryCount;
	/**
	 * Zero-based slot picked in the create list. It is sent as one-based and indexes characters
	 * when painting the actions screen.
	 */
	public int pendingSlot;

	/**
	 * Labels drawn beside slots 0 and 1, in the same order that resetCharacters creates them.
	 */
	public String[] genderOptions = { "\u5973\u6027", "\u7537\u6027" };

	/**
	 * Name of the slot chosen in STATE_CHARACTER_LIST. It is either sent directly or later
	 * prefixed to the typed name in the "<create>" message.
	 */
	public String roleName;
	/**
	 * True when the "<r>create" reply has at least two characters after its prefix. It chooses
	 * between sending roleName immediately and first asking for a name.
	 */
	public boolean hasCustomName;
	public String inputName;

	/**
	 * Last text given to loadMenu. Backing out of the slot list rebuilds the create list from it.
	 */
	public String serverMenuText;

	/**
	 * Loads every image eagerly and derives the start positions from image sizes and
	 * AppCanvas.width/height, so those must be valid before construction.
	 */
	public CharacterSelectScreen() {
		spritePositions = new int[30]; // 15 sprites x,y
		waveSpeed = -10;
		waveStep = 1;
		waveOffset = 0;
		waveFlip = false;

		AppCanvas.dialog.waitingForResponse = false;

		String savedUser = AppCanvas.getSetting("usr");
		// A saved user counts only when the first character of the setting is not code 31.
		// handleCommand applies the same test when it prefills the login form.
		if (savedUser != null && savedUser.charAt(0) != 31) {
			quickLoginImage = AppCanvas.loadImage("quick");
		}
		characters = new CharacterSlot[3];
		ziBeiImage = AppCanvas.loadImage("zibei");
		buttonImage = AppCanvas.loadImage("anniu");
		mianImage = AppCanvas.loadImage("mian");
		backgroundImage = AppCanvas.loadImage("cgBack");
		waterImage = AppCanvas.loadImage("cgWater");
		water2Image = AppCanvas.loadImage("cgWater2");
		shipImage = AppCanvas.loadImage("cgShip");
		sprayImage = AppCanvas.loadImage("cgSpray");
		spray2Image = AppCanvas.loadImage("cgSpray2");
		flagImage = AppCanvas.loadImage("cgFlag");
		seagullImage = AppCanvas.loadImage("cgSeagull");
		peopleImage = AppCanvas.loadImage("cgPeople");
		logoImage = AppCanvas.loadImage("logo");

		// cgBack: positions 0-3 (y=-110)
		spritePositions[0] = 0;   spritePositions[1] = -110;
		// The second copy of each wide layer starts one full image width to the left of the first.
		// The two copies then tile edge to edge while both scroll right.
		spritePositions[2] = -backgroundImage.getWidth();  spritePositions[3] = -110;
		// cgWater: positions 4-7 (y=screenheight-waterH-15)
		spritePositions[4] = 0;   spritePositions[5] = AppCanvas.height - waterImage.getHeight() - 15;
		spritePositions[6] = -waterImage.getWidth();  spritePositions[7] = AppCanvas.height - waterImage.getHeight() - 15;
		// cgWater2: positions 8-11 (y=screenheight-water2H+5)
		spritePositions[8] = 0;   spritePositions[9] = AppCanvas.height - water2Image.getHeight() + 5;
		spritePositions[10] = -water2Image.getWidth();  spritePositions[11] = AppCanvas.height - water2Image.getHeight() + 5;
		// cgShip: positions 12-13 (screen-right ship)
		spritePositions[12] = AppCanvas.width - shipImage.getWidth() - 20;
		spritePositions[13] = AppCanvas.height - shipImage.getHeight() - 13;
		// Flag frames: position 16-17 (screen-right), 18-19 (2nd flag)
		spritePositions[16] = AppCanvas.width - 93;
		spritePositions[17] = AppCanvas.height - shipImage.getHeight() - 18;
		spritePositions[18] = AppCanvas.width - 88;
		spritePositions[19] = AppCanvas.height - 175;
		// Seagulls: sprites 10-12 (positions 20-25)
		spritePositions[20] = 50;  spritePositions[21] = AppCanvas.height/2 - 50;
		spritePositions[22] = AppCanvas.width - 70;  spritePositions[23] = AppCanvas.height/2 - 70;
		spritePositions[24] = 30;  spritePositions[25] = 70;
		// cgPeople: sprite 13 (positions 26-27, screen-right)
		spritePositions[26] = AppCanvas.width - shipImage.getWidth() - 15;
		spritePositions[27] = AppCanvas.height - shipImage.getHeight()/2 - 31;
		// cgSpray position (14-15)
		spritePositions[14] = AppCanvas.width - shipImage.getWidth();
		spritePositions[15] = AppCanvas.height - 5;
	}

	/**
	 * Always returns -1000. An incoming -1000 is passed straight back without doing anything. Both
	 * the mapped action and the raw key code are tested, so either may trigger a branch.
	 */
	public final int handleKey(int keyCode) {
		if (keyCode == -1000) return -1000;
		int action = AppCanvas.mapKey(keyCode);
		if (state == STATE_MAIN_MENU) {
			if (action == 2 || action == 1) {
				selectedIndex--;
				// Moving up from entry 0 wraps to entry 5, and moving down from entry 5 wraps to
				// entry 0.
				if (selectedIndex < 0) selectedIndex = 5;
			} else if (action == 5 || action == 6) {
				selectedIndex++;
				if (selectedIndex > 5) selectedIndex = 0;
			} else if (action == 8 || keyCode == -6) {
				// Entries 0-2 share this path. The work that differs between them happens in
				// handleCommand when the settings dialog confirms with "setted".
				if (selectedIndex < 3) {
					if (AppCanvas.getSetting("105") == null) {
						// On this platform value the code calls callSystem("simulator") and then
						// falls through to showSettingsInfo without a network test.
						if ("j2me".equals(System.getProperty("microedition.platform"))) {
							AppCanvas.callSystem("simulator");
						} else if (AppCanvas.getSetting("ua_finish") == null) {
							// A value of -1 means no test is needed, and -2 means the fifth
							// segment below suppressed it.
							int netType = -1;
							String result = AppCanvas.callSystem(null);
							StringSplitter.reset(result, 0, ".");
							int idx = 0;
							String segment = null;
							// Keeps the fifth "."-separated segment of the callSystem(null)
							// result. For example, "a.b.c.d.1234567890123" gives "1234567890123",
							// which has more than 10 characters and starts with "1", so netType
							// becomes -2. With fewer than five segments idx stays below 5 and the
							// null segment is never touched.
							while ((segment = StringSplitter.next()) != null) {
								idx++;
								if (idx == 5) break;
							}
							if (idx == 5 && segment.length() > 10 && segment.startsWith("1")) {
								netType = -2;
							}
							if (netType == -1) {
								// Order matters. The ua_ed0 check runs last, so test 0 wins when
								// both settings are missing. Test 1 runs only when ua_ed0 is
								// stored and ua_ed1 is not, and with both stored netType stays -1.
								if (AppCanvas.getSetting("ua_ed1") == null) netType = 1;
								if (AppCanvas.getSetting("ua_ed0") == null) netType = 0;
							}
							// When a test starts, the method shows a wait dialog and returns
							// early. The settings dialog then appears only when a
							// "<r>finish_getua" string reaches handleCommand.
							if (netType >= 0) {
								AppCanvas.dialog.dialogShown = false;
								AppCanvas.dialog.dialogItems.removeAllElements();
								AppCanvas.dialog.showDialog("<pmg(i)(c:[\u001baa]\u786e\u5b9a|)>{link}\u7f51\u7edc\u6d4b\u8bd5\u001d   \u7b2c\u4e00\u6b21\u542f\u52a8\u5ba2\u6237\u7aef\u9700\u8981\u505a\u7f51\u7edc\u6d4b\u8bd5\u3002\u8be5\u8fc7\u7a0b\u6700\u591a\u6301\u7eed20\u79d2\u3002\u001a   {:-)}\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002");
								AppInfo.setNetworkState(netType, null);
								AppCanvas.screenChange = 1;
								return -1000;
							}
						}
					}
					showSettingsInfo();

				} else if (selectedIndex == 3) {
					// The connection menu preselects the current AppCanvas.connType. Each label is
					// tagged with its index 0-4 by the loop below.
					String connMenu = "<menu(bg)(sel:" + AppCanvas.connType + ")(x:\u001b<setting)>\u001b9\u8bf7\u8bbe\u7f6e\u7f51\u7edc\u3002\u5c1d\u8bd5\u4ee5\u4e0b\u5404\u79cd\u8fde\u63a5\u65b9\u5f0f\uff0c\u65e0\u4efb\u4f55\u989d\u5916\u8d39\u7528";
					String[] connLabels = { "\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u8bbe\u7f6e\u8bf4\u660e" };
					for (int i = 0; i < connLabels.length; i++) {
						connMenu += "|[" + i + "]\u001b9" + connLabels[i];
					}
					AppCanvas.dialog.showMenu(connMenu);
				} else if (selectedIndex == 4) {
					byte[] helpData = AppCanvas.readResource("/csys/help.dat");
					// Only the low byte of the length is passed. For example, a 300-byte file
					// gives 44.
					AppCanvas.setHelpBytes(helpData, (byte)(helpData.length & 255));
					try {
						// A decoding failure is only printed, and no help menu is shown.
						String helpText = new String(helpData, "UTF-8");
						AppCanvas.dialog.showMenu("<pmg(i)(c:[\u001b ]\u786e\u5b9a|)>\u5e2e\u52a9\u4fe1\u606f\u001d" + helpText);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (selectedIndex == 5) {
					new AboutScreen();
				}
			}
		} else if (state == STATE_CHARACTER_LIST) {
			if (action == 1 || action == 6) {
				// There are exactly two slots here, so 1 - index toggles between them.
				selectedIndex = 1 - selectedIndex;
			} else if (keyCode == -6 || action == 8) {
				roleName = characters[selectedIndex].name;
				// Without the flag, an input prompt is sent instead. Its reply starts with "<name"
				// and is completed in handleCommand.
				if (hasCustomName) {
					AppCanvas.sendMessage(roleName);
					AppCanvas.screenChange = 1;
				} else {
					AppCanvas.sendMessage("\u001b<input(x:\u001b<name)(8)>\u89d2\u8272\u540d\u5b57\uff082-4\u4e2a\u6c49\u5b57\uff09");
				}
			} else if (keyCode == -7) {
				// Rebuilds the create list only if a server list has arrived before; otherwise the
				// key does nothing.
				if (serverMenuText != null) {
					loadMenu(serverMenuText);
				}
			}
		} else if (state == STATE_CREATE_FROM_LIST) {
			if (action == 1) {
				selectedIndex--;
				// Selection wraps inside entryCount. With entryCount 2, moving up from row 0 lands
				// on row 1.
				if (selectedIndex < 0) selectedIndex = entryCount - 1;
			} else if (action == 6) {
				selectedIndex++;
				if (selectedIndex >= entryCount) selectedIndex = 0;
			} else if (keyCode == -6 || action == 8) {
				// A null entry is the create row and leads to the two-slot list. Any other row
				// opens the enter/delete choice for that slot.
				if (menuEntries[selectedIndex] == null) {
					resetCharacters();
				} else {
					pendingSlot = selectedIndex;
					state = STATE_CHAR_ACTIONS;
					selectedIndex = 0;
				}
			} else if (keyCode == -7) {
				// Clears the shared AppCanvas input buffer before returning to the main menu.
				AppCanvas.inputBuffer = "";
				AppCanvas.inputPos = 0;
				state = STATE_MAIN_MENU;
			}
		} else if (state == STATE_CHAR_ACTIONS) {
			if (action == 1 || action == 6) {
				if (selectedIndex == 0) {
					selectedIndex = 1;
				} else {
					selectedIndex = 0;
				}
			} else if (keyCode == -6 || action == 8) {
				if (selectedIndex == 0) {
					// Slots are sent one-based, so pendingSlot 0 is sent as "sel 1" or "del 1".
					AppCanvas.sendMessage("sel " + (pendingSlot + 1));
					AppCanvas.screenChange = 1;
				} else {
					AppCanvas.sendMessage("del " + (pendingSlot + 1));
					AppCanvas.screenChange = 1;
				}
				state = STATE_ERROR_WAIT;
			} else if (keyCode == -7) {
				state = STATE_CREATE_FROM_LIST;
				selectedIndex = 0;
			}
		}
		return -1000;
	}

	/**
	 * Offers each non-array element of the vector to handleCommand. Consumed elements are removed
	 * without advancing i, because the next element slides into index i. handleCommand only
	 * returns 0 or 1, so the negative early return never fires and the result is always 0.
	 */
	public final byte getPriority(Vector items) {
		int i = 0;
		while (i < items.size()) {
			Object item = items.elementAt(i);
			byte result = 0;
			if (!item.getClass().isArray()) {
				result = handleCommand((String) item);
			}
			if (result != 0) {
				if (items.size() > i) {
					items.removeElementAt(i);
				}
				if (result < 0) return result;
			} else {
				i++;
			}
		}
		return 0;
	}

	/**
	 * Returns 1 when the string starts with a recognised prefix and 0 otherwise, which tells
	 * getPriority whether to remove it.
	 */
	private byte handleCommand(String cmd) {
		// "setted" is the confirm action built into the showSettingsInfo dialog. Entry 0 queues
		// the stored "borough" setting, entry 1 queues a login form, and entry 2 makes a platform
		// request and clears AppCanvas.running.
		if (cmd.startsWith("setted")) {
			if (selectedIndex == 0) {
				AppCanvas.messages.addElement(AppCanvas.getSetting("borough"));
			} else if (selectedIndex == 1) {
				String loginMenu = "<input2(x:\u001b<logon)(t:\u8bf7\u8f93\u5165)(24-0)(24-1)>\u60a8\u7684\u5e10\u53f7";
				String usr = AppCanvas.getSetting("usr");
				String pwd = AppCanvas.getSetting("pwd");
				// An absent user or one whose first character is code 31 gets an empty form.
				// Otherwise the saved user name and password are placed after control-character
				// separators.
				if (usr == null || usr.charAt(0) == 31) {
					loginMenu = loginMenu + "\u001e\u60a8\u7684\u5bc6\u7801";
				} else {
					loginMenu = loginMenu + "\u001d" + usr + "\u001e\u60a8\u7684\u5bc6\u7801\u001d" + pwd;
				}
				loginMenu += "\u001f\u5982\u679c\u8f93\u5165\u4e0d\u5b8c\u6574\uff0c\u5c06\u8fd4\u56de\u5c01\u9762";
				AppCanvas.messages.addElement(loginMenu);
			} else if (selectedIndex == 2) {
				try {
					// Any exception is swallowed, so a failed request leaves AppCanvas.running
					// true.
					AppCanvas.midlet.platformRequest("http://game.example");
					AppCanvas.running = false;
				} catch (Exception e) {
				}
			}
			return 1;
		} else if (cmd.startsWith("<logon")) {
			// The user name runs from just after the 6-character prefix to the first code-30
			// character, and the password is everything after it. For example, "<logonabc" +
			// (char) 30 + "xyz" gives "abc" and "xyz".
			int sep = cmd.indexOf(30);
			String usr = cmd.substring(6, sep);
			String pwd = cmd.substring(sep + 1);
			// Both parts must be non-empty to be stored and to queue the "borough" setting.
			// Otherwise the screen returns to the main menu.
			if (usr.length() != 0 && pwd.length() != 0) {
				AppCanvas.putSetting("usr", usr);
				AppCanvas.putSetting("pwd", pwd);
				AppCanvas.messages.addElement(AppCanvas.getSetting("borough"));
			} else {
				state = STATE_MAIN_MENU;
			}
			return 1;
		} else if (cmd.startsWith("<r>charset")) {
			selectedIndex = 0;
			loadMenu(cmd);
			AppCanvas.screenChange = -1;
			return 1;
		} else if (cmd.startsWith("<r>finish_getua")) {
			showSettingsInfo();
			return 1;
		} else if (cmd.startsWith("<r>create")) {
			resetCharacters();
			AppCanvas.screenChange = -1;
			// "<r>create" is 9 characters long, so the flag needs at least two more. "<r>create"
			// plus one character gives false.
			hasCustomName = cmd.length() > 10;
			return 1;
		} else if (cmd.startsWith("<name")) {
			// The typed name follows the 5-character prefix. With roleName "A" and input "Bob",
			// the message sent is "<create>A:Bob". An empty name goes back to the two-slot list.
			if (cmd.length() > 5) {
				inputName = cmd.substring(5);
				AppCanvas.sendMessage("<create>" + roleName + ":" + inputName);
				state = STATE_CREATE_GENDER;
				AppCanvas.screenChange = 1;
			} else {
				resetCharacters();
			}
			return 1;
		}
		return 0;
	}

	private void showSettingsInfo() {
		// Falls back to connection 2 for any value outside 0-4, which keeps the connNames index in
		// range.
		if (AppCanvas.connType < 0 || AppCanvas.connType > 4) {
			AppCanvas.connType = 2;
		}
		// The confirm button of this dialog carries the "setted" action that handleCommand
		// branches on.
		StringBuffer sb = new StringBuffer("<pmg(i)(c:[\u001bsetted]\u786e\u5b9a|)>\u8bbe\u7f6e\u4fe1\u606f\u001d");
		if (quickLoginImage != null) {
			sb.append("\u60a8\u5f53\u524d\u7684\u7528\u6237\u540d\u662f:");
			sb.append(AppCanvas.getSetting("usr"));
			sb.append("\u001a\u60a8\u5f53\u524d\u7684\u5bc6\u7801\u662f:");
			sb.append(AppCanvas.getSetting("pwd"));
			sb.append("\u001a");
		}
		sb.append("\u60a8\u5f53\u524d\u7684\u8fde\u63a5\u65b9\u5f0f\u662f:");
		String[] connNames = { "\u7f51\u7edcA", "\u7f51\u7edcB", "\u9ad8\u901f1", "\u9ad8\u901f2", "\u9ad8\u901f1" };
		sb.append(connNames[AppCanvas.connType]);
		sb.append("\uff0c\u5982\u679c\u6b64\u8fde\u63a5\u65e0\u6cd5\u8fdb\u5165\u6e38\u620f,\u8bf7\u5728\u7f51\u7edc\u8bbe\u7f6e\u4e2d\u5c1d\u8bd5\u66f4\u6362\u5176\u4ed6\u8fde\u63a5\u65b9\u5f0f\u3002");
		sb.append("\u001a\u001b1  \u6bcf\u5468\u4e00\u4e0a\u5348\u001b9\u4e3a\u4f8b\u884c\u505c\u673a\u7ef4\u62a4\u65f6\u95f4\uff0c\u5982\u679c\u65e0\u6cd5\u767b\u9646\uff0c\u8bf7\u6362\u4e2a\u65f6\u95f4\u518d\u8bd5\u3002");
		sb.append("\u001a  \u5f53\u7cfb\u7edf\u8ba9\u60a8\u9009\u62e9\u8054\u7f51\u65b9\u5f0f\u65f6\uff0c\u6211\u4eec\u63a8\u8350\u60a8\u4f7f\u7528\u001b1\u79fb\u52a8\u68a6\u7f51\u001b9\u6216\u001b1CMWAP\u001b9\u8054\u7f51\u65b9\u5f0f\u8fdb\u884c\u6e38\u620f\u3002");
		AppCanvas.messages.addElement(sb.toString());
	}

	/**
	 * Fills the first empty slot. When all three slots are taken, the new slot is not stored.
	 */
	private void addCharacter(String displayName) {
		CharacterSlot slot = AppCanvas.createSlot(displayName);
		for (int i = 0; i < characters.length; i++) {
			if (characters[i] == null) {
				characters[i] = slot;
				return;
			}
		}
	}

	private void resetCharacters() {
		// Slot 0 is created from "54" and slot 1 from "53", matching genderOptions index for
		// index.
		characters = new CharacterSlot[3];
		addCharacter("54");
		addCharacter("53");
		selectedIndex = 0;
		state = STATE_CHARACTER_LIST;
	}

	private void loadMenu(String menuText) {
		serverMenuText = menuText;
		menuEntries = new String[3];
		characters = new CharacterSlot[3];
		int count = 0;
		// Splitting starts at offset 11 on "|[". For each item, the slot name is the text from
		// index 3 up to the first ':', and paint later shows the text after that ':'. For example,
		// "0]9xy:Tom" gives the slot name "xy" and the label "Tom".
		StringSplitter.reset(menuText, 11, "|[");
		String item;
		while ((item = StringSplitter.next()) != null) {
			menuEntries[count] = item;
			String displayName = item.substring(3, item.indexOf(":"));
			addCharacter(displayName);
			count++;
		}
		// Fewer than three entries leave one extra row for creation. For example, two entries give
		// entryCount 3, with row 2 null.
		if (count >= 3) {
			entryCount = 3;
		} else {
			entryCount = count + 1;
		}
		selectedIndex = 0;
		state = STATE_CREATE_FROM_LIST;
	}

	/**
	 * Draws a rounded box one text line tall and leaves the clip set to that box.
	 */
	private static void drawHighlight(Graphics g, int x, int y, int w, int color) {
		g.setClip(x, y, w, AppCanvas.lineHeight);
		g.setColor(color);
		g.fillRoundRect(x, y, w, AppCanvas.lineHeight, 3, 3);
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
		// The main menu returns early, so it gets no background from the renderer and no soft
		// keys. Its cursor moves 22 pixels down for each step of selectedIndex.
		if (state == STATE_MAIN_MENU) {
			drawScene(g);
			// Main menu specific UI
			g.drawImage(ziBeiImage, AppCanvas.width - buttonImage.getWidth() - 26, AppCanvas.height - buttonImage.getHeight() - mianImage.getHeight() - 15 + selectedIndex * 22, Graphics.TOP | Graphics.LEFT);
			if (quickLoginImage != null) {
				g.drawImage(quickLoginImage, AppCanvas.width - buttonImage.getWidth() - 15, AppCanvas.height - buttonImage.getHeight() - 12 - mianImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(mianImage, AppCanvas.width - buttonImage.getWidth() - 15, AppCanvas.height - buttonImage.getHeight() - 12 - mianImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			g.drawImage(buttonImage, AppCanvas.width - buttonImage.getWidth() - 15, AppCanvas.height - buttonImage.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
			// Version text at top-right
			AppCanvas.drawLabel(g, AppCanvas.width - 3, 16, "V" + AppCanvas.version, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		AppCanvas.renderer.drawBackground(g);
		if (state == STATE_CHARACTER_LIST) {
			AppCanvas.drawText(g, 0, 0, "\u9009\u62e9\u89d2\u8272\u6027\u522b\uff1a", 16777215, Graphics.TOP | Graphics.LEFT);
			// The two slots sit at one third of the width, with rows 40 pixels apart starting one
			// third of the way down. The selected slot is drawn with mode 1 and highlighted.
			int centerX = AppCanvas.width / 3;
			for (int i = 0; i < 2; i++) {
				int itemY = AppCanvas.height / 3 + 40 * i;
				if (i == selectedIndex) {
					characters[i].draw(g, centerX, itemY, 1, AppCanvas.ticks);
					drawHighlight(g, centerX + 24, itemY - 20, AppCanvas.cellSize + 32, 14203043);
				} else {
					characters[i].draw(g, centerX, itemY, 0, AppCanvas.ticks);
				}
				AppCanvas.drawText(g, centerX + 40, itemY - 20, genderOptions[i], 16777215, Graphics.TOP | Graphics.LEFT);
			}
		} else if (state == STATE_CREATE_FROM_LIST) {
			String label;
			// Rows are 50 pixels apart. The first null entry draws the centred create label and
			// ends the loop, so no rows are drawn after it.
			for (int i = 0; i < 3; i++) {
				String entry = menuEntries[i];
				if (entry == null) {
					label = "\u3010\u65b0\u5efa\u89d2\u8272\u3011";
					if (selectedIndex == i) {
						drawHighlight(g, 92, 50 * i + 56, AppCanvas.cellSize * 3, 14203043);
					}
					AppCanvas.drawText(g, 92 + (AppCanvas.cellSize * 3 - AppCanvas.font.stringWidth(label)) / 2, 50 * i + 56, label, 16777215, Graphics.TOP | Graphics.LEFT);
					break;
				}
				int startIdx = entry.indexOf(":") + 1;
				label = entry.substring(startIdx);
				characters[i].draw(g, 70, 50 * i + 78, i == selectedIndex ? 1 : 0, AppCanvas.ticks);
				if (i == selectedIndex) {
					drawHighlight(g, 92, 50 * i + 56, AppCanvas.cellSize * 3, 14203043);
				}
				AppCanvas.drawText(g, 92 + (AppCanvas.cellSize * 3 - AppCanvas.font.stringWidth(label)) / 2, 50 * i + 56, label, 16777215, Graphics.TOP | Graphics.LEFT);
			}
		} else if (state == STATE_CHAR_ACTIONS || state == STATE_ERROR_WAIT) {
			characters[pendingSlot].draw(g, 115, 80, 1, AppCanvas.ticks);
			// The highlight y of 90 + 20 * selectedIndex lines up with the two labels drawn at y
			// 90 and y 110.
			drawHighlight(g, 88 - AppCanvas.cellSize - 12 + 35, 90 + 20 * selectedIndex, AppCanvas.cellSize * 2 + 24, 14203043);
			AppCanvas.drawText(g, 88 - AppCanvas.cellSize + 35, 90, "\u8fdb\u5165\u6e38\u620f", 16777215, Graphics.TOP | Graphics.LEFT);
			AppCanvas.drawText(g, 88 - AppCanvas.cellSize + 35, 110, "\u5220\u9664\u89d2\u8272", 16777215, Graphics.TOP | Graphics.LEFT);
		} else if (state == STATE_CREATE_GENDER) {
			int centerX = AppCanvas.width / 3;
			for (int i = 0; i < 2; i++) {
				int itemY = AppCanvas.height / 3 + 40 * i;
				if (i == selectedIndex) {
					characters[i].draw(g, centerX, itemY, 1, AppCanvas.ticks);
					drawHighlight(g, centerX + 24, itemY - 20, AppCanvas.cellSize + 32, 14203043);
				} else {
					characters[i].draw(g, centerX, itemY, 0, AppCanvas.ticks);
				}
				AppCanvas.drawText(g, centerX + 40, itemY - 20, genderOptions[i], 16777215, Graphics.TOP | Graphics.LEFT);
			}
		}
		AppCanvas.renderer.drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de", false);
	}

	/**
	 * Layers are drawn back to front, and the cgWater2 pair is drawn last so it covers the ship,
	 * seagulls and people.
	 */
	private void drawScene(Graphics g) {
		// cgBack layer 0 + layer 1 (sky)
		drawScrollingLayer(g, backgroundImage, 0, 2, 0, 0, backgroundImage.getWidth(), 1, 0);
		drawScrollingLayer(g, backgroundImage, 1, 2, 0, -backgroundImage.getWidth(), 0, 1, 0);
		// cgWater layer 0 + layer 1
		drawScrollingLayer(g, waterImage, 2, 2, 0, 0, waterImage.getWidth(), 1, 0);
		drawScrollingLayer(g, waterImage, 3, 2, 0, -waterImage.getWidth(), 0, 1, 0);
		// Sailboat + spray
		drawHover(g, shipImage, 6, 1, 0);
		drawWaves(g, sprayImage, spray2Image, 7);
		// Flag frames (4-frame cycle)
		drawHover(g, flagImage, 8, 4, AppCanvas.ticks % 4);
		drawHover(g, flagImage, 9, 4, AppCanvas.ticks % 4);
		// Logo (centered)
		g.setClip((AppCanvas.width - logoImage.getWidth()) / 2, 0, logoImage.getWidth(), logoImage.getHeight());
		g.drawImage(logoImage, (AppCanvas.width - logoImage.getWidth())/2, 0, Graphics.TOP | Graphics.LEFT);
		// People (2-frame animation)
		drawHover(g, peopleImage, 13, 2, AppCanvas.ticks % 2);
		// cgSeagull (3-frame flight cycle)
		if (AppCanvas.ticks % 8 > 6) {
			drawBob(g, seagullImage, 10, 3, 0);
			drawDrift(g, seagullImage, 11, 3, 0);
			drawSway(g, seagullImage, 12, 3, 0);
		} else if (AppCanvas.ticks % 10 == 0) {
			drawBob(g, seagullImage, 10, 3, 2);
			drawDrift(g, seagullImage, 11, 3, 2);
			drawSway(g, seagullImage, 12, 3, 2);
		} else {
			drawBob(g, seagullImage, 10, 3, 1);
			drawDrift(g, seagullImage, 11, 3, 1);
			drawSway(g, seagullImage, 12, 3, 1);
		}
		// cgWater2 layer 0 + layer 1, drawn in front
		drawScrollingLayer(g, water2Image, 4, 3, 0, 0, water2Image.getWidth(), 1, 0);
		drawScrollingLayer(g, water2Image, 5, 3, 0, -water2Image.getWidth(), 0, 1, 0);
		// Restores the full-screen clip, which paint relies on when it draws the version label.
		g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
	}

	/**
	 * Moves the sprite by speed and yDrift, then draws one frame through a clip. Once x passes
	 * stopX in the direction of travel, x jumps to wrapX and y is pulled back in proportion. For
	 * example, with width 200 and speed 2, layer 0 goes 0, 2, ... 202, then jumps back to 0, while
	 * its twin wraps from 2 back to -200.
	 */
	private void drawScrollingLayer(Graphics g, Image img, int spriteIdx,
			int speed, int yDrift, int wrapX, int stopX, int frames, int frameIdx) {
		spritePositions[spriteIdx * 2] += speed;
		spritePositions[spriteIdx * 2 + 1] += yDrift;
		int frameW = img.getWidth() / frames;
		g.setClip(spritePositions[spriteIdx * 2], spritePositions[spriteIdx * 2 + 1],
			frameW, img.getHeight());
		g.drawImage(img, spritePositions[spriteIdx * 2] - frameIdx * frameW,
			spritePositions[spriteIdx * 2 + 1], 0);
		if (speed * (stopX - spritePositions[spriteIdx * 2]) < 0) {
			spritePositions[spriteIdx * 2 + 1] -= (spritePositions[spriteIdx * 2] - wrapX) * yDrift / speed;
			spritePositions[spriteIdx * 2] = wrapX;
		}
	}

	private void drawHover(Graphics g, Image img, int spriteIdx, int frames, int frameIdx) {
		// Hover/scrollup at positions like cgFlag, peopleImage, cgShip
		int phase = AppCanvas.ticks / 2 % 16;
		switch (phase) {
		case 0: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] -= 0; break;
		case 1: spritePositions[spriteIdx*2] += 1; spritePositions[spriteIdx*2+1] -= 0; break;
		case 2: spritePositions[spriteIdx*2] += 1; spritePositions[spriteIdx*2+1] -= 1; break;
		case 3: spritePositions[spriteIdx*2] += 1; spritePositions[spriteIdx*2+1] += 0; break;
		case 4: spritePositions[spriteIdx*2] += 1; spritePositions[spriteIdx*2+1] += 0; break;
		case 5: spritePositions[spriteIdx*2] += 1; spritePositions[spriteIdx*2+1] += 0; break;
		case 6:
		case 7:
		case 8:
		case 9:
			break;
		case 10: spritePositions[spriteIdx*2] -= 1; spritePositions[spriteIdx*2+1] -= 0; break;
		case 11: spritePositions[spriteIdx*2] -= 1; spritePositions[spriteIdx*2+1] -= 0; break;
		case 12: spritePositions[spriteIdx*2] -= 1; spritePositions[spriteIdx*2+1] -= 0; break;
		case 13: spritePositions[spriteIdx*2] -= 1; spritePositions[spriteIdx*2+1] += 1; break;
		case 14: spritePositions[spriteIdx*2] -= 1; spritePositions[spriteIdx*2+1] += 0; break;
		default:
			spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] += 0; break;
		}
		int fw = img.getWidth() / frames;
		g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1], fw, img.getHeight());
		g.drawImage(img, spritePositions[spriteIdx*2] - frameIdx * fw, spritePositions[spriteIdx*2+1], 0);
	}

	private void drawWaves(Graphics g, Image img, Image img2, int spriteIdx) {
		// The speed climbs from -10 by 1 each call, so one cycle is 14 calls. The offset reaches
		// -39 after the speed hits 3, then resets to 0 when the speed passes 3, and each reset
		// flips which spray image is used.
		waveSpeed += waveStep;
		waveOffset += waveSpeed;
		if (waveSpeed > 3) {
			waveSpeed = -10;
			waveOffset = 0;
			waveFlip = !waveFlip;
		}
		if (waveFlip) {
			int fw = img.getWidth();
			g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1] + waveOffset, fw, img.getHeight());
			g.drawImage(img, spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1] + waveOffset, 0);
		} else {
			int fw = img2.getWidth();
			// The alternate spray image is drawn 10 pixels lower than the first one.
			g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1] + waveOffset + 10, fw, img2.getHeight());
			g.drawImage(img2, spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1] + waveOffset + 10, 0);
		}
	}

	private void drawBob(Graphics g, Image img, int spriteIdx, int frames, int frameIdx) {
		// The phase runs over 14 two-tick steps with a pause at phases 6-7. The x steps total +19
		// and -19 and the y steps total -13 and +13, so the sprite loops in place.
		int phase = AppCanvas.ticks / 2 % 14;
		switch (phase) {
		case 0: spritePositions[spriteIdx*2] += 4; spritePositions[spriteIdx*2+1] -= 2; break;
		case 1: spritePositions[spriteIdx*2] += 4; spritePositions[spriteIdx*2+1] -= 2; break;
		case 2: spritePositions[spriteIdx*2] += 3; spritePositions[spriteIdx*2+1] -= 2; break;
		case 3: spritePositions[spriteIdx*2] += 3; spritePositions[spriteIdx*2+1] -= 2; break;
		case 4: spritePositions[spriteIdx*2] += 3; spritePositions[spriteIdx*2+1] -= 2; break;
		case 5: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] -= 3; break;
		case 6:
		case 7:
			break;
		case 8: spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] += 3; break;
		case 9: spritePositions[spriteIdx*2] -= 3; spritePositions[spriteIdx*2+1] += 2; break;
		case 10: spritePositions[spriteIdx*2] -= 3; spritePositions[spriteIdx*2+1] += 2; break;
		case 11: spritePositions[spriteIdx*2] -= 3; spritePositions[spriteIdx*2+1] += 2; break;
		case 12: spritePositions[spriteIdx*2] -= 4; spritePositions[spriteIdx*2+1] += 2; break;
		default:
			spritePositions[spriteIdx*2] -= 4; spritePositions[spriteIdx*2+1] += 2; break;
		}
		int fw = img.getWidth() / frames;
		g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1], fw, img.getHeight());
		g.drawImage(img, spritePositions[spriteIdx*2] - frameIdx * fw, spritePositions[spriteIdx*2+1], 0);
	}

	private void drawDrift(Graphics g, Image img, int spriteIdx, int frames, int frameIdx) {
		// The phase runs over 12 two-tick steps with a pause at phases 5-6. x and y move together
		// by +9 and then -9, so the sprite drifts diagonally and comes back.
		int phase = AppCanvas.ticks / 2 % 12;
		switch (phase) {
		case 0: spritePositions[spriteIdx*2]++; spritePositions[spriteIdx*2+1]++; break;
		case 1: spritePositions[spriteIdx*2]++; spritePositions[spriteIdx*2+1]++; break;
		case 2: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] += 2; break;
		case 3: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] += 2; break;
		case 4: spritePositions[spriteIdx*2] += 3; spritePositions[spriteIdx*2+1] += 3; break;
		case 5:
		case 6:
			break;
		case 7: spritePositions[spriteIdx*2] -= 3; spritePositions[spriteIdx*2+1] -= 3; break;
		case 8: spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] -= 2; break;
		case 9: spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] -= 2; break;
		case 10: spritePositions[spriteIdx*2]--; spritePositions[spriteIdx*2+1]--; break;
		default:
			spritePositions[spriteIdx*2]--; spritePositions[spriteIdx*2+1]--; break;
		}
		int fw = img.getWidth() / frames;
		g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1], fw, img.getHeight());
		g.drawImage(img, spritePositions[spriteIdx*2] - frameIdx * fw, spritePositions[spriteIdx*2+1], 0);
	}

	private void drawSway(Graphics g, Image img, int spriteIdx, int frames, int frameIdx) {
		// The phase runs over 10 two-tick steps with no pause. The sprite moves out +9 on both
		// axes and back -9, reversing at phase 5.
		int phase = AppCanvas.ticks / 2 % 10;
		switch (phase) {
		case 0: spritePositions[spriteIdx*2]++; spritePositions[spriteIdx*2+1]++; break;
		case 1: spritePositions[spriteIdx*2]++; spritePositions[spriteIdx*2+1]++; break;
		case 2: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] += 2; break;
		case 3: spritePositions[spriteIdx*2] += 2; spritePositions[spriteIdx*2+1] += 2; break;
		case 4: spritePositions[spriteIdx*2] += 3; spritePositions[spriteIdx*2+1] += 3; break;
		case 5: spritePositions[spriteIdx*2] -= 3; spritePositions[spriteIdx*2+1] -= 3; break;
		case 6: spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] -= 2; break;
		case 7: spritePositions[spriteIdx*2] -= 2; spritePositions[spriteIdx*2+1] -= 2; break;
		case 8: spritePositions[spriteIdx*2]--; spritePositions[spriteIdx*2+1]--; break;
		default:
			spritePositions[spriteIdx*2]--; spritePositions[spriteIdx*2+1]--; break;
		}
		int fw = img.getWidth() / frames;
		g.setClip(spritePositions[spriteIdx*2], spritePositions[spriteIdx*2+1], fw, img.getHeight());
		g.drawImage(img, spritePositions[spriteIdx*2] - frameIdx * fw, spritePositions[spriteIdx*2+1], 0);
	}
}
