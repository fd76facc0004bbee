/*
 * Shows a scrollable list of GridCell rows whose first headerCount rows are pinned headers, and
 * turns key and pointer input into command strings for AppCanvas. layoutText builds the rows and
 * the running totalHeight. paint lays them out from topIndex and records contentY,
 * lastVisibleIndex, visibleCount and the arrow positions, which handleKey, navigate and
 * handlePointer then read, so their results follow the most recent paint. Kinds 3 and 31 keep a
 * movable selection, while other kinds only scroll. Choices leave as text through
 * AppCanvas.sendMessage or AppCanvas.messages, usually followed by removing this screen from
 * AppCanvas.menus.openMenus. A non-null subMenu is painted on top and takes the keys until it is
 * closed.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final public class MenuScreen implements Renderable {
	/**
	 * Behaviour selector: 3 and 31 highlight and move a selection, 8 adds pointer side buttons, 2
	 * and 4 clear menuActive on dispatch, 5 ignores back/forward presses and 6 hides scroll arrows
	 * and flags its cells.
	 */
	public int kind;
	public Vector items;
	public int width;
	/**
	 * Above zero, paint draws a border around the list and caption; the value 2 is passed on to
	 * drawSoftKeys.
	 */
	public byte scrollMode;
	public char shortcutChar;
	public String caption;
	public String prefix = "";
	public String backCommand;
	public String forwardCommand;
	/**
	 * Slots 1 and 3 are the soft-key labels, and slots 0 and 2 are the commands those keys send
	 * after prefix.
	 */
	public String[] commandLabels;
	public String[] optionLabels;
	public MenuScreen subMenu;
	public int x;
	public int top, bottom;
	public int contentHeight, totalHeight;
	/**
	 * Screen y just below the headers, or -1000 until paint runs; the pointer handlers act only
	 * when it is non-negative.
	 */
	public int contentY;
	/**
	 * -1000 means that arrow is hidden; handlePointer hit-tests an arrow only when its value is
	 * non-negative.
	 */
	public int upArrowY, downArrowY;
	/**
	 * topIndex is an absolute index into items; lastVisibleIndex is the last row drawn by the
	 * latest paint.
	 */
	public int topIndex, lastVisibleIndex;

	public int headerCount;
	/**
	 * Counts only non-header rows, so the cell it names is items[selectedIndex + headerCount].
	 */
	public int selectedIndex;
	/**
	 * Page size for LEFT/RIGHT paging; navigate only ever raises it, to the largest visible span
	 * seen.
	 */
	public int pageStep;
	public int visibleCount;
	/**
	 * -1 paints the plain background, -3 a stretched image, and any other value a frame.
	 */
	public int frameStyle;
	public boolean editable;

	public MenuScreen(int kind) {
		this.kind = kind;
		// Leaves a 20-pixel margin inside the screen width.
		width = AppCanvas.width - 20;
		items = new Vector();
	}

	public final void paint(Graphics g) {
		if (frameStyle == -1) {
			AppCanvas.renderer.drawBackground(g);
		} else if (frameStyle == -3) {
			AppCanvas.renderer.drawImage(g, "tou5", x, top - 2, width, bottom - top + 2);
		} else {
			AppCanvas.renderer.drawFrame(g, x, top - 2, width, bottom - top + 2);
		}
		contentHeight = 0;
		int i = 0;
		contentY = -1000;
		// 绘制页眉文字
		for (i = 0; i < headerCount; i++) {
			GridCell cell = (GridCell) items.elementAt(i);
			g.setClip(x, top, width, bottom - top);
			cell.draw(g, 0xffffff, x, top + contentHeight, false);
			contentHeight += cell.height;
		}
		// 绘制下面的菜单项
		contentY = top + contentHeight;
		// A topIndex that still points into the headers is ignored, so scrolled rows start right
		// after them.
		if (i < topIndex) {
			i = topIndex;
		}
		visibleCount = 0;
		// visibleCount is bumped before the end checks, so a break leaves it one above the rows
		// drawn, while running out of height leaves it equal.
		while (contentHeight < bottom - top) {
			visibleCount++;
			if (i >= items.size()) {
				break;
			}
			GridCell cell = (GridCell) items.elementAt(i);
			// A row that would cross bottom is not drawn partly; the loop stops before it.
			if (top + contentHeight + cell.height > bottom) {
				break;
			}
			g.setClip(x, top, width, bottom - top);
			if (i == selectedIndex + headerCount && (kind == 3 || kind == 31)) {
				g.setColor(0xD8B8A3);
				g.fillRect(x, top + contentHeight, width, cell.height);
			}
			g.setClip(x, top, cell.width, bottom - top);
			// The last argument is true only for the selected row of kind 3 when the cell is wider
			// than the list.
			cell.draw(g, 0, x, top + contentHeight, i == selectedIndex + headerCount && kind == 3 && cell.width > width);
			contentHeight += cell.height;
			lastVisibleIndex = i++;
		}
		// With overflowing content one slot is taken off the count that handlePointer walks.
		if (totalHeight > bottom - top) {
			visibleCount--;
		}
		if (caption != null) {
			g.setClip(x, bottom, width, AppCanvas.captionHeight);
			g.setColor(0xC46B82);
			g.fillRect(x, bottom, width, AppCanvas.captionHeight);
			g.setColor(0xffffff);
			g.drawString(caption, AppCanvas.width / 2, bottom, Graphics.HCENTER | Graphics.TOP);
		}
		upArrowY = -1000;
		downArrowY = -1000;
		if (totalHeight > bottom - top && kind != 6) {
			// j runs 0..3 with the tick counter, so the arrows bob; with top 40 and j 2 the up
			// arrow sits at y 41.
			int j = (AppCanvas.ticks % 4);
			// The up arrow appears only once rows past the headers have scrolled off.
			if (topIndex > headerCount) {
				upArrowY = top - j + 3;
				AppCanvas.renderer.drawScrollArrow(g, 200, upArrowY, 2);
			}
			if (lastVisibleIndex < items.size() - 1) {
				downArrowY = bottom - 8 - 4 + j;
				AppCanvas.renderer.drawScrollArrow(g, 200, downArrowY, 3);
			}
		}
		if (scrollMode > 0) {
			// The border grows by captionHeight so that it also wraps the caption strip.
			int by2 = bottom + 5;
			if (caption != null) {
				by2 += AppCanvas.captionHeight;
			}
			AppCanvas.renderer.drawBorder(g, x - 5, top - 7, x + width + 5, by2);

		}
		if (commandLabels != null) {
			AppCanvas.renderer.drawSoftKeys(g, commandLabels[1],commandLabels[3], scrollMode == 2);
		}
		// The submenu is painted last, so it lies over this list.
		if (subMenu != null) {
			subMenu.paint(g);
		}
	}

	public final int handleKey(int key) {
		// Raw key codes (-21, -22, '1'..'9') and mapped game actions are both tested below.
		int mapped = AppCanvas.mapKey(key);
		if (subMenu != null) {
			if (key == -22) {
				subMenu = null;
			} else if (key == -21 || mapped == Canvas.FIRE) {
				// The sent text joins prefix, the kind 3 selected row text and the chosen submenu
				// row; prefix "P", row "A" and option "B" send "PAB".
				String s = prefix;
				if (kind == 3) {
					GridCell cell = (GridCell) items.elementAt(selectedIndex + headerCount);
					s += cell.text;
				}
				GridCell cell = (GridCell) subMenu.items.elementAt(subMenu.selectedIndex + subMenu.headerCount);
				s += cell.text;
				AppCanvas.sendMessage(s);
				subMenu = null;
				AppCanvas.menus.openMenus.removeElement(this);
			} else {
				navigate(subMenu, mapped);
			}
		} else if (kind == 3 || kind == 31) {
			if (key == -22) {
				// This reduces to: not editable, or a shortcut letter above 'a'.
				if (!editable || (editable && shortcutChar > 'a')) {
					handleMenuLetter(this, shortcutChar);
					AppCanvas.menus.openMenus.removeElement(this);
				}
			} else if (key >= 49 && key <= 57) {
				selectItem(key - 49);
			} else if (key == -21 || mapped == Canvas.FIRE) {
				selectItem(selectedIndex);
			} else {
				navigate(this, mapped);
			}
		} else if (mapped == Canvas.UP) {
			// Kinds without a selection scroll one row per UP/DOWN, and only while content
			// overflows the area.
			if (totalHeight > bottom - top && topIndex > 0) {
				topIndex--;
			}
		} else if (mapped == Canvas.DOWN) {
			if (totalHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
				topIndex++;
			}
		} else if (mapped == Canvas.LEFT) {
			if (topIndex > 0) {
				int used = 0;
				// This reuses lastVisibleIndex as the loop counter, so it is stale until the next
				// paint. It walks back as many rows as fit below the headers (contentY, set by
				// paint), or to row 0 if they all fit.
				for (lastVisibleIndex = topIndex - 1; lastVisibleIndex >= 0; lastVisibleIndex--) {
					used += ((GridCell) items.elementAt(lastVisibleIndex)).height;
					// The limit comes from contentY, so it reflects the header height of the last
					// paint.
					if (used > bottom - contentY) {
						topIndex = lastVisibleIndex + 1;
						return -1000;
					}
				}
				topIndex = 0;
			} else if (backCommand != null) {
				AppCanvas.sendMessage(backCommand);
				backCommand = null;
				AppCanvas.menus.openMenus.removeElement(this);
				AppCanvas.menus.menuActive = false;
			}
		} else if (mapped == Canvas.RIGHT) {
			// Pages forward so the first hidden row becomes the top, or at the end sends
			// forwardCommand once and closes.
			if (lastVisibleIndex < items.size() - 1) {
				topIndex = lastVisibleIndex + 1;
			} else if (forwardCommand != null) {
				AppCanvas.sendMessage(forwardCommand);
				forwardCommand = null;
				AppCanvas.menus.openMenus.removeElement(this);
				AppCanvas.menus.menuActive = false;
			}
			if (totalHeight > bottom - top && lastVisibleIndex < items.size() - 1) {
				topIndex = lastVisibleIndex + 1;
			}
		} else if (commandLabels == null && kind == 2) {
			if (shortcutChar > 0) {
				handleMenuLetter(this, shortcutChar);
			}
			AppCanvas.menus.openMenus.removeElement(this);
			AppCanvas.menus.menuActive = false;
		} else if (commandLabels != null) {
			if (commandLabels[1] != null && key == -21) {
				if (optionLabels != null) {
					// With option labels the confirm key opens them as a submenu instead of
					// sending commandLabels[0].
					subMenu = AppCanvas.menus.createMenu(buildOptionsString(), false);
				} else {
					dispatchAction(prefix + commandLabels[0]);
				}
			} else if (commandLabels[3] != null && key == -22) {
				dispatchAction(prefix + commandLabels[2]);
			}
		}
		return -1000;
	}

	/**
	 * Works on either this screen or its subMenu, but the back and forward commands sent here are
	 * always this screen's own.
	 */
	private void navigate(MenuScreen menu, int mapped) {
		// For example, topIndex 2 and lastVisibleIndex 6 give a span of 5, and pageStep is raised
		// to 5 if smaller.
		int span = menu.lastVisibleIndex - menu.topIndex + 1;
		if (menu.pageStep < span) {
			menu.pageStep = span;
		}
		if (mapped == Canvas.UP) {
			// UP and DOWN wrap between the first and last selectable rows.
			if (menu.selectedIndex > 0) {
				menu.selectedIndex--;
			} else {
				menu.selectedIndex = menu.items.size() - menu.headerCount - 1;
			}
		} else if (mapped == Canvas.DOWN) {
			if (menu.selectedIndex < menu.items.size() - menu.headerCount - 1) {
				menu.selectedIndex++;
			} else {
				menu.selectedIndex = 0;
			}
		} else if (mapped == Canvas.LEFT) {
			if (menu.topIndex > menu.headerCount) {
				menu.topIndex -= menu.pageStep;
				menu.lastVisibleIndex -= menu.pageStep;
				menu.selectedIndex -= menu.pageStep;
				// Paging back stops at the first row after the headers and at selection 0.
				if (menu.topIndex < menu.headerCount) {
					menu.topIndex = menu.headerCount;
				}
				if (menu.selectedIndex < 0) {
					menu.selectedIndex = 0;
				}
			} else if (backCommand != null) {
				AppCanvas.sendMessage(backCommand);
				backCommand = null;
				AppCanvas.menus.openMenus.removeElement(this);
			}
		} else if (mapped == Canvas.RIGHT) {
			if (menu.lastVisibleIndex < menu.items.size() - 1) {
				menu.topIndex += menu.pageStep;
				menu.lastVisibleIndex += menu.pageStep;
				menu.selectedIndex += menu.pageStep;
				// A negative remainder pulls topIndex and the selection back to the last item
				// after an overshooting page.
				int remain = menu.items.size() - 1 - menu.topIndex;
				if (remain < 0) {
					menu.topIndex += remain;
				}
				remain = menu.items.size() - 1 - menu.headerCount - menu.selectedIndex;
				if (remain < 0) {
					menu.selectedIndex += remain;
				}
			} else if (forwardCommand != null) {
				AppCanvas.sendMessage(forwardCommand);
				forwardCommand = null;
				AppCanvas.menus.openMenus.removeElement(this);
			}
		}
		// These loops move topIndex so the selected row is in view; with lastVisibleIndex 6 and
		// the selected row at absolute index 8, topIndex rises by 2. lastVisibleIndex stays stale
		// until the next paint.
		while (menu.topIndex > menu.selectedIndex + menu.headerCount) {
			menu.topIndex--;
		}
		for (int i = 0; i + menu.lastVisibleIndex < menu.selectedIndex + menu.headerCount; i++) {
			menu.topIndex++;
		}
	}

	private void selectItem(int index) {
		// Indexes past the rows, or negative ones, leave the screen untouched.
		if (index < 0 || index + headerCount >= items.size()) {
			return;
		}
		selectedIndex = index;
		GridCell cell = (GridCell) items.elementAt(selectedIndex + headerCount);
		// Char code 24 in the spec marks an action; a marker at position 0 is treated as absent.
		int idx = cell.spec.indexOf(24);
		if (idx > 0) {
			if (optionLabels == null) {
				buildCommand(cell, idx);
				AppCanvas.menus.openMenus.removeElement(this);
				return;
			}
			StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
			char sep = cell.spec.charAt(idx + 1);
			// 'z' after the marker lists every option label; otherwise each following character,
			// the first included, is read as a base-36 digit, so "3b" picks labels 3 and 11, and
			// any other character is skipped.
			if (sep == 'z') {
				for (int i = 0; i < optionLabels.length; i++) {
					sb.append('|');
					sb.append(optionLabels[i]);
				}
			} else {
				for (int i = idx + 1; i < cell.spec.length(); i++) {
					char c = cell.spec.charAt(i);
					int line;
					if (c >= 'a') {
						line = (c - 'a') + 10;
					} else {
						line = c - '0';
					}
					if (line < 0 || line >= 36) {
						continue;
					}
					sb.append('|');
					sb.append(optionLabels[line]);
				}
			}
			subMenu = AppCanvas.menus.createMenu(sb.toString(), false);
		} else if (editable) {
			// Editable rows starting with '1' show the rest as a timed message titled with prefix;
			// rows starting with char code 28 are sent whole; other rows do nothing.
			if (cell.text.charAt(0) == '1') {
				AppCanvas.messageText = cell.text.substring(1);
				AppCanvas.messageTitle = prefix;
				AppCanvas.messageTime = 600;
				AppCanvas.showMessage();
				AppCanvas.menus.openMenus.removeElement(this);
			} else if (cell.text.charAt(0) == 28) {
				AppCanvas.sendMessage(cell.text);
				AppCanvas.menus.openMenus.removeElement(this);
			}
		} else {
			// An empty result is not sent, but the screen closes anyway.
			String msg = prefix + cell.text;
			if (msg.length() > 0) {
				AppCanvas.sendMessage(msg);
			}
			AppCanvas.menus.openMenus.removeElement(this);
		}
	}

	/**
	 * Labels {"A","B"} give "<menu(s)(nonum)>|A|B", which createMenu turns into the options
	 * submenu.
	 */
	private String buildOptionsString() {
		StringBuffer sb = new StringBuffer("<menu(s)(nonum)>");
		for (int i = 0; i < optionLabels.length; i++) {
			sb.append('|');
			sb.append(optionLabels[i]);
		}
		return sb.toString();
	}

	private void dispatchAction(String msg) {
		// A lone ESC character unwinds the command stack through handleMenuLetter instead of being
		// sent.
		if (msg.equals("\u001b")) {
			handleMenuLetter(this, shortcutChar);
		} else if (msg.length() > 0) {
			AppCanvas.sendMessage(msg);
		}
		if (kind == 2 || kind == 4) {
			AppCanvas.menus.menuActive = false;
		}
		AppCanvas.menus.openMenus.removeElement(this);
	}

	/**
	 * Pops command-stack entries tagged "(g:X" whose X is at or above ch. The first entry that has
	 * no tag, or a lower one, is kept: it is posted to messages and pushed back. buildCommand
	 * writes the same tag one letter above shortcutChar.
	 */
	public static void handleMenuLetter(MenuScreen menu, char ch) {
		String entry = null;
		// discard stacked entries whose "(g:" level is at or above ch
		while (!AppCanvas.commandStack.empty() && (entry = (String) AppCanvas.commandStack.pop()).indexOf("(g:") >= 0 && entry.charAt(entry.indexOf("(g:") + 3) >= ch) {
			entry = null;
		}
		// The kept entry is posted and pushed back; "?" follows only for letters 'c', 'e' and so
		// on up to 'w', and not for editable menus.
		if (entry != null) {
			AppCanvas.messages.addElement(entry);
			AppCanvas.commandStack.push(entry);
			if (ch <= 'a' || ch >= 'y' || (ch - 'a') % 2 != 0) {
				return;
			}
			if (menu == null) {
				AppCanvas.sendMessage("?");
				return;
			}
			if (menu.editable) {
				return;
			}
			AppCanvas.sendMessage(menu.prefix + "?");
		} else {
			if (menu != null) {
				AppCanvas.sendMessage(menu.prefix + "?");
			} else {
				AppCanvas.sendMessage("?");
			}
			AppCanvas.found = false;
		}
	}

	private void buildCommand(GridCell cell, int idx) {
		// If 's' and then '2' follow the marker, with prefix "P" and text "X", the line
		// "<r>select2 PX" is posted.
		if (cell.spec.charAt(idx + 1) == 's') {
			String cmd = "<r>select" + cell.spec.charAt(idx + 2) + " ";
			if (prefix != null) {
				cmd += prefix;
			}
			cmd += cell.text;
			AppCanvas.messages.addElement(cmd);
			return;
		}
		StringBuffer sb = new StringBuffer("<menu");
		// shortcutChar 'c' writes "(g:d)", the level handleMenuLetter later discards when called
		// with 'd' or lower.
		if (shortcutChar >= 'a') {
			sb.append("(g:");
			sb.append((char) (shortcutChar + 1));
			sb.append(")");
		}
		sb.append(">");
		// The title runs from just after the first '.' up to the marker; if there is no '.', it
		// starts at the beginning of the spec.
		sb.append(cell.spec.substring(cell.spec.indexOf(".") + 1, idx));
		// Key letters are read only up to the first ';' after the marker, or to the end of the
		// spec.
		int end = cell.spec.indexOf(";", idx + 1);
		if (end < 0) {
			end = cell.spec.length();
		}
		// Each letter adds an entry "|[<prefix><text> <letter>]<label>"; characters outside
		// 'a'..'r' are skipped.
		for (int i = idx + 1; i < end; i++) {
			char c = cell.spec.charAt(i);
			if (c < 'a' || c > 'r') {
				continue;
			}
			// Letters 'a'..'r' index keyLabels 0..17. One null label aborts the whole command, so
			// nothing goes to messages.
			String s = AppCanvas.keyLabels[c - 'a'];
			if (s == null) {
				return;
			}
			sb.append("|[");
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(cell.text);
			sb.append(" ");
			sb.append(c);
			sb.append("]");
			sb.append(s);
		}
		// Entries after the ';' come from StringSplitter; in each token the text between its first
		// character and ']' becomes the command suffix, and the text after ']' the label.
		StringSplitter.reset(cell.spec, end + 1, ";[");
		String token;
		while ((token = StringSplitter.next()) != null) {
			int j = token.indexOf("]");
			sb.append("|[");
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(cell.text);
			sb.append(" ");
			sb.append(token.substring(1, j));
			sb.append("]");
			sb.append(token.substring(j + 1));
		}
		AppCanvas.messages.addElement(sb.toString());
	}

	/**
	 * Every path returns null; the last line is reached only when point is null.
	 */
	public final int[] handlePointer(int[] point) {
		if (point != null) {
			if (AppCanvas.isLocked(this)) {
				return null;
			}
			// The back and forward areas act as the -21 and -22 soft keys and clear the shared
			// pointer.
			if (AppCanvas.isBackPress(point) && kind != 5) {
				AppCanvas.pointer = null;
				handleKey(-21);
				return null;
			}
			if (AppCanvas.isForwardPress(point) && kind != 5) {
				AppCanvas.pointer = null;
				handleKey(-22);
				return null;
			}
			// The arrow hit boxes are 40 pixels wide at x 200 and reach 10 pixels above the drawn
			// arrow.
			if (upArrowY >= 0 && AppCanvas.hitTest(point, 200, upArrowY - 10, 40, 28)) {
				handleKey(AppCanvas.renderer.getKeyCode(Canvas.UP));
				AppCanvas.pointer = null;
				return null;
			}
			if (downArrowY >= 0 && AppCanvas.hitTest(point, 200, downArrowY - 10, 40, 38)) {
				handleKey(AppCanvas.renderer.getKeyCode(Canvas.DOWN));
				AppCanvas.pointer = null;
				return null;
			}
			if (kind == 2 && subMenu == null) {
				handleKey(Canvas.KEY_NUM5);
				return null;
			}
			// A first tap on a row only selects it; a second tap on the same row confirms it as
			// key -21, except for kind 8.
			if ((kind == 3 || kind == 31 || kind == 8) && contentY >= 0 && subMenu == null) {
				int y2 = 0;
				for (int i = topIndex; i < topIndex + visibleCount; i++) {
					if (i >= items.size()) {
						return null;
					}
					GridCell cell = (GridCell) items.elementAt(i);
					if (AppCanvas.hitTest(point, 0, contentY + y2, AppCanvas.width, cell.height)) {
						if (selectedIndex != i - headerCount) {
							selectedIndex = i - headerCount;
						} else if (kind != 8) {
							handleKey(-21);
						}
						return null;
					}
					y2 += cell.height;
				}
			} else if (subMenu != null) {
				int y2 = 0;
				for (int i = 0; i < subMenu.items.size(); i++) {
					GridCell cell = (GridCell) subMenu.items.elementAt(i);
					if (AppCanvas.hitTest(point, 0, subMenu.contentY + y2, subMenu.width, cell.height)) {
						if (subMenu.selectedIndex != i) {
							subMenu.selectedIndex = i;
						} else {
							handleKey(-21);
						}
						return null;
					}
					y2 += cell.height;
				}
			}
			return null;
		} else if (AppCanvas.pointer != null) {
			// With no new point but a pointer still held, a row under it is confirmed only once
			// touchSlop passes 7.
			if ((kind == 3 || kind == 31) && contentY >= 0 && subMenu == null) {
				int y2 = 0;
				for (int i = headerCount; i < items.size(); i++) {
					GridCell cell = (GridCell) items.elementAt(i);
					if (AppCanvas.hitTest(AppCanvas.pointer, 0, contentY + y2, AppCanvas.width, cell.height)) {
						if (AppCanvas.touchSlop > 7) {
							handleKey(-21);
							AppCanvas.pointer = null;
							return null;
						}
					}
					y2 += cell.height;
				}
			} else if (subMenu != null) {
				int y2 = 0;
				for (int i = 0; i < subMenu.items.size(); i++) {
					GridCell cell = (GridCell) subMenu.items.elementAt(i);
					if (AppCanvas.hitTest(AppCanvas.pointer, 0, subMenu.contentY + y2, subMenu.width, cell.height)) {
						if (AppCanvas.touchSlop > 7) {
							handleKey(-21);
							AppCanvas.pointer = null;
							return null;
						}
					}
					y2 += cell.height;
				}
			} else if (kind == 8) {
				int y2 = 0;
				for (int i = headerCount; i < items.size(); i++) {
					if (i >= items.size()) {
						return null;
					}
					GridCell cell = (GridCell) items.elementAt(i);
					// For kind 8, two 15-pixel boxes right of the three-quarter mark on the
					// selected row act as keys 4 and 6.
					if (selectedIndex == i - headerCount + topIndex) {
						if (AppCanvas.hitTest(AppCanvas.pointer, (width * 3) / 4 + 15, contentY + y2, 15, 15)) {
							handleKey(Canvas.KEY_NUM4);
						}
						if (AppCanvas.hitTest(AppCanvas.pointer, (width * 3) / 4 + 30, contentY + y2, 15, 15)) {
							handleKey(Canvas.KEY_NUM6);
						}
					}
					y2 += cell.height;
				}
			}
			return null;
		}
		return point;
	}

	/**
	 * Each GridCell.layout call returns the index where the next cell starts; GridCell.carry
	 * becomes the prefix of the next cell, while last keeps the first prefix. Empty text adds
	 * nothing and returns 0.
	 */
	public final int layoutText(String text, char prefix, int baseHeight) {
		int total = 0;
		int idx = 0;
		char last = prefix;
		while (idx < text.length()) {
			GridCell cell = new GridCell();
			idx = cell.layout(text, idx, baseHeight, prefix, last);
			prefix = GridCell.carry;
			total += cell.height;
			// totalHeight adds up across calls, but the return value covers only this text.
			totalHeight += cell.height;
			if (kind == 6) {
				cell.flagged = true;
			}
			items.addElement(cell);
		}
		return total;
	}

	/**
	 * Always returns 0; cells is not read.
	 */
	public final byte getPriority(Vector cells) {
		byte flags = 0;
		return flags;
	}
}
