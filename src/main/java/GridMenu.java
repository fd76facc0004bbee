/*
 * Shows a scrollable grid menu and reports the chosen cell's label as a message. parse must run
 * first: it reads option tags and grid text into GridCell objects, column widths and the row
 * height. handleKey then moves one flat selection index over the rows and columns, and on confirm
 * or cancel sends a message and removes the screen from the screen list. paint uses the same index
 * and the scrollX and scrollY offsets to scroll the selection into view, then draws the header,
 * highlight, lines, cells, arrows and soft keys.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridMenu implements UiScreen {

    
    /**
     * Indexed as [row][col]; a null entry is an empty cell that is drawn as nothing and sends
     * nothing.
     */
    private GridCell[][] cells;
    /**
     * Pixel width of each column, set to twice AppCanvas.cellSize by (cells:) unless (spl:)
     * overrides it.
     */
    private int[] columnWidths;
    
    /**
     * Vertical offset, kept at or below zero by scrollIntoView; a negative value means rows are
     * scrolled up and shows the up arrow.
     */
    private int scrollY;
    
    public String[] softKeys;
    
    /**
     * When -1, paint first fills the screen with the "tou7" image.
     */
    private int background = -1;
 
    private boolean showLines;

    public GridMenu() {
        // Starting height only; parse raises it to the tallest cell.
        rowHeight = AppCanvas.fontHeight;
        align = 'l';
        noFocus = false;
        skipFirst = false;
        showLines = true;
    }
    /**
     * Put in front of every message this menu sends, for example prefix "m" and label "7" send
     * "m7".
     */
    private String messagePrefix = "";
    private char align;
    private int rowCount, colCount, rowHeight;
    /**
     * Flat index row * colCount + col, so with 4 columns index 6 is row 1, column 2.
     */
    private int selectedIndex;
    private boolean rowSelect;
    private boolean noFocus;
    private boolean skipFirst;
    private int scrollX;

    // Reads the option tags before '>', then an optional header and the '/'-separated rows of '|'-separated cells.
    public final boolean parse(String contents) {
        int textStart = contents.indexOf(62);
        // Scanning starts at offset 6 and jumps past each ')'. It stops when no ')' remains,
        // because indexOf gives -1 and ocip becomes 0, or when it reaches the '>' position.
        for (int ocip = 6;
                ocip > 0 && ocip < textStart;
                ocip = contents.indexOf(")", ocip) + 1) {
            if (contents.startsWith("(c:", ocip)) {
                String buttonString = contents.substring(ocip + 3, contents.indexOf(41, ocip));
                int pos = buttonString.indexOf(124);
                softKeys = ResourceStrings.pair(buttonString.substring(0, pos), buttonString.substring(pos + 1));
            } else if (contents.startsWith("(cells:", ocip)) {
                String csString = contents.substring(ocip + 7, contents.indexOf(")", ocip));
                int pos = csString.indexOf(42);
                // "(cells:3*4)" gives rowCount 3 and colCount 4.
                rowCount = Integer.parseInt(csString.substring(0, pos));
                colCount = Integer.parseInt(csString.substring(pos + 1));
                if (rowCount < 0 || colCount < 0) {
                    rowCount = 0;
                    colCount = 0;
                }
                // Re-creates the grid and resets every width, so an earlier (spl:) is lost if
                // (cells:) comes after it.
                cells = new GridCell[rowCount][colCount];
                columnWidths = new int[colCount];
                for (int i = 0; i < columnWidths.length; i++) {
                    columnWidths[i] = AppCanvas.cellSize * 2;
                }
            } else if (contents.startsWith("(x:", ocip)) {
                messagePrefix = contents.substring(ocip + 3, contents.indexOf(41, ocip));
            } else if (contents.startsWith("(sel:", ocip)) {
                int i = Integer.parseInt(contents.substring(ocip + 5, contents.indexOf(")", ocip)));
                selectedIndex = i;
                // Clamped against the grid size known so far, so the bound only holds if (cells:)
                // appears earlier in the tags.
                if (selectedIndex > rowCount * colCount - 1) {
                    selectedIndex = rowCount * colCount - 1;
                }
            } else if (contents.startsWith("(align:", ocip)) {
                align =
                        contents.charAt(ocip + 7);
            } else if (contents.startsWith("(spl:", ocip)) {
                String cwString = contents.substring(ocip + 5, contents.indexOf(")", ocip));
                int pos = cwString.indexOf(42);
                int col = Integer.parseInt(cwString.substring(0, pos));
                int width = Integer.parseInt(cwString.substring(pos + 1));
                if (columnWidths != null && col >= 0 && col < columnWidths.length) {
                    // The width is given in half cells: "(spl:1*3)" sets column 1 to cellSize * 3
                    // / 2. Out-of-range columns are ignored.
                    columnWidths[col] = AppCanvas.cellSize * width / 2;
                }
            } else if (contents.startsWith("(row)", ocip)) {
                rowSelect = true;
            } else if (contents.startsWith("(noFocus)", ocip)) {
                noFocus = true;
            } else if (contents.startsWith("(noFirst)", ocip)) {
                skipFirst = true;
                // Moves a selection at index 0 into the second row, because the first row cannot
                // be selected in this mode.
                if (selectedIndex == 0) {
                    selectedIndex = selectedIndex + colCount;
                }
            } else if (contents.startsWith("(noline)", ocip)) {
                showLines = false;
            } else if (contents.startsWith("(bg)", ocip)) {
                background = -1;
            }
        }
        // Nothing is shown for an empty grid; negative counts were forced to zero above.
        if (colCount == 0 || rowCount == 0) {
            return false;
        }
        totalWidth = 0;
        for (int i = 0; i < columnWidths.length; i++) {
            totalWidth += columnWidths[i];
        }
        if (totalWidth < AppCanvas.width) {
            // Centres a narrow grid: a 240-pixel screen and a 160-pixel grid give scrollX = 120 -
            // 80 = 40.
            scrollX = AppCanvas.width / 2 - totalWidth / 2;
        }
        int textStart2 = textStart + 1;
        // Text after '>' that does not start with "|[" is a header that runs up to the next '|';
        // the rows then start at that '|'.
        if (!contents.startsWith("|[", textStart + 1)) {
            textStart2 = contents.indexOf("|", textStart2);
            header = new GridCell();
            String headerText = contents.substring(textStart + 1, textStart2);
            header.layout(headerText, 0, 1000, '9', '9');
        }
        // Rows are split on '/', and every row string is collected before cells are split, because
        // StringSplitter is reset again for each row.
        StringSplitter.reset(contents, textStart2, "/");
        Vector cellStrings = new Vector();
        String rowString;
        while ((rowString = StringSplitter.next()) != null) {
            cellStrings.addElement(rowString);
        }
        // Extra row strings beyond rowCount are ignored, and missing ones leave their rows null.
        for (int i = 0; i < rowCount && i < cellStrings.size(); i++) {
            rowString = (String) cellStrings.elementAt(i);
            if (rowString.length() > 0) {
                int col = 0;
                // Starts at offset 1, skipping the row's first character before splitting on '|'.
                StringSplitter.reset(rowString, 1, "|");
                do {
                    String cellString;
                    if ((cellString = StringSplitter.next()) == null) {
                        break;
                    }
                    // An empty cell string leaves a null cell but still advances col, so columns
                    // stay aligned.
                    if (cellString.length() > 0) {
                        GridCell newCell = new GridCell();

                        // A leading bracket gives the label that confirm sends: "[7]Seven" stores
                        // label "7" and lays out "Seven".
                        if (cellString.charAt(0) == '[') {
                            int ket = cellString.indexOf(93);
                            newCell.label = cellString.substring(1, ket);
                            cellString = cellString.substring(ket + 1);
                        }
                        newCell.layout(cellString, 0, 1000, '9', '9');
                        cells[i][col] = newCell;
                        if (rowHeight < newCell.height) {
                            rowHeight = newCell.height;
                        }
                    }
                    col++;
                } while (col < colCount);
            }
        }
        if (softKeys == null) {
            // Default soft key pair, used when no (c:) tag was given.
            softKeys = ResourceStrings.pair("[]{ok}确定", "[]{del}返回");
        }
        return true;
    }

    /**
     * Every path returns -1000.
     */
    public final int handleKey(int KeyPressed) {
        int gcode;
        if ((gcode = AppCanvas.mapKey(KeyPressed)) == 1) {
            if (selectedIndex >= colCount) {
                selectedIndex -= colCount;
            } else {
                // Up from the top row wraps to the same column in the bottom row: with 3 rows and
                // 4 columns, index 2 becomes 2 + 4 * 2 = 10.
                selectedIndex = selectedIndex + colCount * (rowCount - 1);
            }
            // With skipFirst the first row is never selected, so landing there jumps again to the
            // bottom row.
            if (skipFirst && selectedIndex < colCount) {
                selectedIndex = selectedIndex + colCount * (rowCount - 1);
            }
        } else if (gcode == 6) {
            if (selectedIndex < colCount * (rowCount - 1)) {
                selectedIndex += colCount;
            } else {
                // Down from the bottom row wraps to the top row: index 10 becomes 10 % 4 = 2, then
                // moves one row down again if skipFirst.
                selectedIndex = selectedIndex % colCount;
            }
            if (skipFirst && selectedIndex < colCount) {
                selectedIndex = selectedIndex + colCount;
            }
        } else if (gcode == 2) {
            selectedIndex--;
            if (selectedIndex < 0) {
                // Left moves through the flat index, so from index 0 it wraps to the last cell.
                selectedIndex = colCount * rowCount - 1;
            }
            if (skipFirst && selectedIndex < colCount) {
                selectedIndex = selectedIndex + colCount * (rowCount - 1);
            }
        } else if (gcode == 5) {
            selectedIndex++;
            if (selectedIndex > colCount * rowCount - 1) {
                selectedIndex = 0;
            }
            if (skipFirst && selectedIndex < colCount) {
                selectedIndex = selectedIndex + colCount;
            }
        } else if (gcode == 8 || KeyPressed == -6) {

            int i;
            if (rowSelect) {
                // In row mode the first labelled cell of the selected row is sent; the screen
                // stays open if the row has no label.
                i = selectedIndex / colCount;
                for (int col = 0; col < cells[i].length; col++) {
                    if (cells[i][col] != null && cells[i][col].label != null) {
                        AppCanvas.sendMessage(messagePrefix + cells[i][col].label);
                        AppCanvas.screenManager.screens.removeElement(this);
                        break;
                    }
                }
            } else if (cells[selectedIndex / colCount][selectedIndex % colCount] != null && cells[selectedIndex / colCount][selectedIndex % colCount].label != null) {
                AppCanvas.sendMessage(messagePrefix + cells[selectedIndex / colCount][selectedIndex % colCount].label);
                AppCanvas.screenManager.screens.removeElement(this);
            }
            return -1000;
        } else if (KeyPressed == -7) {
            // Any other key leaves the selection alone; only key code -7 sends the prefix with "?"
            // as a cancel.
            AppCanvas.sendMessage(messagePrefix + "?");
            AppCanvas.screenManager.screens.removeElement(this);
        }
        return -1000;
    }

    public final byte getPriority(Vector items) {
        // Returns 0 whatever is passed in.
        return 0;
    }
    private int totalWidth;

    /**
     * Moves only 16 pixels per call. Because paint calls it on every frame, a far-off selection
     * scrolls into view over several frames.
     */
    private void scrollIntoView(int xpos, int ypos) {
        if (xpos < 0) {
            scrollX += 16;
            if (scrollX > 0) {
                scrollX = 0;
            }
        } else if (xpos + columnWidths[selectedIndex % colCount] > AppCanvas.width) {
            scrollX -= 16;
        }
        // The top edge lies below the header, and one row lower when skipFirst is set, so the
        // first row comes back into view.
        if (ypos <= (header == null ? 0 : header.height) + (skipFirst ? rowHeight : 0)) {
            scrollY += 16;
            if (scrollY > 0) {
                scrollY = 0;
            }
        }
        // The bottom 22 pixels are kept out of the cell area.
        if (ypos + rowHeight > AppCanvas.height - 22) {
            scrollY -= 16;
        }
    }

    /**
     * Sum of the widths before col: widths 40, 60 and 40 give 100 for column 2.
     */
    private int columnOffset(int col) {
        int xpos = 0;
        for (int i = 0; i < col;
                ++i) {
            xpos += columnWidths[i];
        }
        return xpos;
    }
    private GridCell header;
    /**
     * Recomputed on each paint from the header's height.
     */
    public int headerHeight;

    public final void paint(Graphics g) {
        int ypos;
        if (background == -1) {
            AppCanvas.renderer.drawImage(g, "tou7", 0, 0, AppCanvas.width, AppCanvas.height);
        }
        ypos = 0;
        headerHeight = header == null ? 0 : header.height;
        // Positions are screen coordinates that include the current scroll offsets.
        scrollIntoView(scrollX + columnOffset(selectedIndex % colCount),
                scrollY + rowHeight * (selectedIndex / colCount) + headerHeight);
        if (header != null && scrollY >= -headerHeight) {
            header.draw(g, 57, scrollX, scrollY, false);
        }
        int visibleRows = 0;
        for (ypos = 0; ypos <= rowCount; ++ypos) {
            if (scrollY + headerHeight + rowHeight * ypos > AppCanvas.height - 22) {
                --ypos;
                break;
            }
        }
        visibleRows = ypos;
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
        if (!noFocus) {
            int xpos = scrollX + columnOffset(selectedIndex % colCount);
            ypos = scrollY + rowHeight * (selectedIndex / colCount) + headerHeight;
            // The highlight is drawn only when the selected row starts above the bottom of the
            // visible rows.
            if (ypos < scrollY + headerHeight + rowHeight * visibleRows) {
                g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
                g.setColor(2196636);
                if (rowSelect) {
                    g.fillRect(scrollX, ypos, totalWidth, rowHeight);
                } else {
                    g.fillRect(xpos, ypos, columnWidths[selectedIndex % colCount], rowHeight);
                }
            }
        }
        if (showLines) {
            g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
            g.setColor(0xFFFFFF);
            ypos = scrollY + headerHeight;
            for (int line = 0; line <= visibleRows; ++line) {
                g.drawLine(scrollX, ypos + rowHeight * line, scrollX + totalWidth, ypos + rowHeight * line);
            }
            for (int col = 0; col <= colCount; col++) {
                g.drawLine(scrollX + columnOffset(col), ypos, scrollX + columnOffset(col), ypos + rowHeight * visibleRows);
            }
        }
        ypos = headerHeight;
        int row = 0;
        // Drawing starts at row 0 and adds scrollY, so rows scrolled past the top land at negative
        // y. The loop stops after visibleRows rows, which leaves row at the last drawn row.
        while (row < cells.length) {
            for (int col = 0; col < cells[row].length; ++col) {
                if (cells[row][col] != null) {
                    int xpos = scrollX + columnOffset(col);
                    if (align == 'r') {
                        xpos += columnWidths[col] - cells[row][col].width;
                    } else if (align == 'c') {
                        // Centring within the column: width 60 and cell width 20 add 30 - 10 = 20.
                        xpos += columnWidths[col] / 2 - cells[row][col].width / 2;
                    }
                    cells[row][col].draw(g, 57, xpos, scrollY + ypos, false);
                }
            }
            ypos += rowHeight;
            if (header == null ? ypos >= rowHeight * visibleRows : ypos >= rowHeight * visibleRows + header.height) {
                break;
            }
            ++row;
        }
        if (scrollY < 0) {
            // ticks % 4 makes the arrow move slightly from frame to frame.
            AppCanvas.renderer.drawScrollArrow(g, AppCanvas.width - 10, AppCanvas.ticks % 4, 2);
        }

        // The down arrow appears when rows remain after the last one drawn.
        if (row < cells.length - 1) {
            AppCanvas.renderer.drawScrollArrow(g, AppCanvas.width - 10, AppCanvas.height - 30 - AppCanvas.ticks % 4, 3);
        }
        if (softKeys != null) {
            // Only elements 1 and 3 of the pair array are passed on.
            AppCanvas.renderer.drawSoftKeys(g, softKeys[1], softKeys[3], false);
        }
    }
}
