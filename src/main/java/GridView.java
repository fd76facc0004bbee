/*
 * Builds a scrollable table screen from one markup string and lets the user pick a cell by key or
 * pointer. parse reads options in parentheses before the first '>', then an optional header, then
 * rows split by '/' and cells split by '|', filling the cells array and the column widths. On each
 * call, paint first moves scrollX and scrollY toward the selection through keepVisible and then
 * draws the header, highlight, grid lines and cells. It also stores headerHeight, which
 * handlePointer reads for its hit tests. Committing a labelled cell sends the title plus that
 * label through AppCanvas.sendMessage and removes this view from the navigator's screens.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridView implements Renderable {
    private int rows;
    private int cols;
    /**
     * Indexed [row][column]. An entry stays null where the markup gave no text, and such cells are
     * neither drawn nor hit-tested.
     */
    private GridCell[][] cells;
    private int[] colWidths;
    /**
     * 'r' right-aligns each cell in its column and 'c' centres it. Any other value leaves cells at
     * the column's left edge.
     */
    private char align;
    /**
     * Starts at the canvas line height and only grows during parse, so every row gets the height
     * of the tallest cell.
     */
    private int rowHeight;
    private boolean rowMode;
    private boolean gridLines;
    private GridCell header;
    /**
     * Grid origin offsets in pixels. Only keepVisible changes scrollY, and it never lets scrollY
     * rise above 0.
     */
    private int scrollX;
    private int scrollY;
    public String[] softKeys;
    private String title;
    /**
     * Linear cell index, row * cols + column, for example row 2, column 1 in a 4-column grid is 9.
     */
    private int selected;
    private int background;
    private int totalWidth;
    private boolean noFocus;
    private boolean noFirst;
    public int headerHeight;

    public GridView() {
        this.title = "";
        this.background = -1;
        this.rowHeight = AppCanvas.lineHeight;
        this.align = 'l';
        this.noFocus = false;
        this.noFirst = false;
        this.gridLines = true;
    }

    /**
     * Returns false when no valid "(cells:r*c)" option was seen. Options take effect in the order
     * given, so "(sel:", "(spl:" and "(noFirst)" act on the real grid size only when they come
     * after "(cells:".
     */
    public final boolean parse(final String s) {
        // 62 is '>'. Options are looked for only before it, starting at offset 6.
        int indexOf = s.indexOf(62);
        int i = 6;
        // The i > 0 test ends the scan: when no ')' follows, indexOf returns -1 and the step at
        // the loop's end sets i to 0.
        while (i > 0 && i < indexOf) {
            if (s.startsWith("(c:", i)) {
                final String substring = s.substring(i + 3, s.indexOf(')', i));
                final int index = substring.indexOf('|');
                // Splits the option text at its first '|' into the two strings handed to
                // ResourceStrings.pair.
                this.softKeys = ResourceStrings.pair(substring.substring(0, index), substring.substring(index + 1));
            } else if (s.startsWith("(cells:", i)) {
                final String size = s.substring(i + 7, s.indexOf(")", i));
                final int star = size.indexOf('*');
                this.rows = Integer.parseInt(size.substring(0, star));
                this.cols = Integer.parseInt(size.substring(star + 1));
                // Rejects non-positive sizes and any product that would overflow int, such as
                // 70000*70000. This leaves rows and cols at 0, so parse returns false.
                if (this.rows <= 0 || this.cols <= 0 || this.rows > Integer.MAX_VALUE / this.cols) {
                    this.rows = 0;
                    this.cols = 0;
                    this.cells = null;
                    this.colWidths = null;
                } else {
                    this.cells = new GridCell[this.rows][this.cols];
                    this.colWidths = new int[this.cols];
                    for (int j = 0; j < this.colWidths.length; ++j) {
                        // Default width is two cell units. "(spl:c*v)" sets column c to cellSize *
                        // v / 2, so v = 4 reproduces the default.
                        this.colWidths[j] = AppCanvas.cellSize * 2;
                    }
                }
            } else if (s.startsWith("(x:", i)) {
                this.title = s.substring(i + 3, s.indexOf(')', i));
            } else if (s.startsWith("(sel:", i)) {
                this.selected = Integer.parseInt(s.substring(i + 5, s.indexOf(")", i)));
                // Clamps to the last cell, for example "(sel:20)" on a 3x4 grid gives 11.
                if (this.selected > this.rows * this.cols - 1) {
                    this.selected = this.rows * this.cols - 1;
                }
                if (this.selected < 0) {
                    this.selected = 0;
                }
            } else if (s.startsWith("(align:", i)) {
                this.align = s.charAt(i + 7);
            } else if (s.startsWith("(spl:", i)) {
                final String split = s.substring(i + 5, s.indexOf(")", i));
                final int star = split.indexOf('*');
                final int column = Integer.parseInt(split.substring(0, star));
                if (this.colWidths != null && column >= 0 && column < this.colWidths.length) {
                    // Example: with cellSize 8, "(spl:1*6)" makes column 1 8*6/2 = 24 px wide. A
                    // column index outside the grid is ignored.
                    this.colWidths[column] = AppCanvas.cellSize * Integer.parseInt(split.substring(star + 1)) / 2;
                }
            } else if (s.startsWith("(row)", i)) {
                this.rowMode = true;
            } else if (s.startsWith("(noFocus)", i)) {
                this.noFocus = true;
            } else if (s.startsWith("(noFirst)", i)) {
                this.noFirst = true;
                // Only a selection still at cell 0 is moved, to the first cell of row 1 (index
                // cols). A nonzero selection in row 0 is left alone.
                if (this.selected == 0) {
                    this.selected += this.cols;
                }
            } else if (s.startsWith("(noline)", i)) {
                this.gridLines = false;
            } else if (s.startsWith("(bg)", i)) {
                this.background = -1;
            }
            // Jumps past this option's closing ')' to the next option.
            i = 1 + s.indexOf(")", i);
        }
        if (this.cols == 0 || this.rows == 0) {
            return false;
        }
        this.totalWidth = 0;
        // totalWidth is used below for centring, and by paint for the row highlight and the
        // horizontal grid lines.
        for (int k = 0; k < this.colWidths.length; ++k) {
            this.totalWidth += this.colWidths[k];
        }
        if (this.totalWidth < AppCanvas.width) {
            // Centres a narrow grid, for example a screen width of 240 and a total of 160 give
            // scrollX 120 - 80 = 40.
            this.scrollX = AppCanvas.width / 2 - this.totalWidth / 2;
        }
        int n = indexOf + 1;
        // If the text after '>' starts with "|[", there is no header. Otherwise the text up to the
        // next '|' becomes the header, and row parsing starts at that '|'.
        if (!s.startsWith("|[", indexOf + 1)) {
            n = s.indexOf("|", n);
            this.header = new GridCell();
            this.header.layout(s.substring(indexOf + 1, n), 0, 1000, '9', '9');
        }
        StringSplitter.reset(s, n, "/");
        final Vector<String> vector = new Vector<String>();
        String row;
        while ((row = StringSplitter.next()) != null) {
            vector.addElement(row);
        }
        String text;
        int column = 0;
        for (int l = 0; l < this.rows && l < vector.size(); ++l) {
            row = vector.elementAt(l);
            // An empty row string leaves all of that row's cells null.
            if (row.length() > 0) {
                column = 0;
                // Cells are split from offset 1, skipping the row's first character.
                StringSplitter.reset(row, 1, "|");
                while ((text = StringSplitter.next()) != null) {
                    if (text.length() > 0) {
                        final GridCell gridCell = new GridCell();
                        // A "[label]text" cell keeps the label as the value sent on commit. Cells
                        // without a label cannot be committed.
                        if (text.charAt(0) == '[') {
                            final int close = text.indexOf(']');
                            gridCell.label = text.substring(1, close);
                            text = text.substring(close + 1);
                        }
                        gridCell.layout(text, 0, 1000, '9', '9');
                        this.cells[l][column] = gridCell;
                        if (this.rowHeight < gridCell.height) {
                            this.rowHeight = gridCell.height;
                        }
                    }
                    // Empty segments still use up a column, so "a||b" places b in column 2.
                    // Segments beyond cols are dropped.
                    if (++column >= this.cols) {
                        break;
                    }
                }
            }
        }
        if (this.softKeys == null) {
            // Default soft keys, used when no "(c:" option was given.
            this.softKeys = ResourceStrings.pair("[]{ok}确定", "[]{del}返回");
        }
        return true;
    }

    @Override
    public final int handleKey(final int n) {
        final int mapKey = AppCanvas.mapKey(n);
        // Mapped key 1 moves up one row and wraps from row 0 to the same column in the last row,
        // for example on a 3x4 grid 2 becomes 10.
        if (mapKey == 1) {
            if (this.selected >= this.cols) {
                this.selected -= this.cols;
            } else {
                this.selected = this.cols * (this.rows - 1) + this.selected;
            }
            // With noFirst, a move that lands in row 0 jumps to the last row instead, so key moves
            // never leave the selection in row 0.
            if (this.noFirst && this.selected < this.cols) {
                this.selected = this.cols * (this.rows - 1) + this.selected;
            }
        } else if (mapKey == 6) {
            if (this.selected < this.cols * (this.rows - 1)) {
                this.selected += this.cols;
            } else {
                this.selected %= this.cols;
            }
            if (this.noFirst && this.selected < this.cols) {
                this.selected += this.cols;
            }
        } else if (mapKey == 2) {
            if (--this.selected < 0) {
                this.selected = this.cols * this.rows - 1;
            }
            if (this.noFirst && this.selected < this.cols) {
                this.selected = this.cols * (this.rows - 1) + this.selected;
            }
        } else if (mapKey == 5) {
            if (++this.selected > this.cols * this.rows - 1) {
                this.selected = 0;
            }
            if (this.noFirst && this.selected < this.cols) {
                this.selected += this.cols;
            }
        } else if (mapKey == 8 || n == -21) {
            if (this.rowMode) {
                // In row mode the message carries the label of the first labelled cell in the
                // selected row. A row without labels does nothing.
                for (int n2 = this.selected / this.cols, i = 0; i < this.cells[n2].length; ++i) {
                    final GridCell gridCell = this.cells[n2][i];
                    if (gridCell != null && gridCell.label != null) {
                        AppCanvas.sendMessage(this.title + this.cells[n2][i].label);
                        AppCanvas.navigator.screens.removeElement(this);
                        break;
                    }
                }
            } else {
                final GridCell gridCell2 = this.cells[this.selected / this.cols][this.selected % this.cols];
                if (gridCell2 != null && gridCell2.label != null) {
                    AppCanvas.sendMessage(this.title + "" + this.cells[this.selected / this.cols][this.selected % this.cols].label);
                    AppCanvas.navigator.screens.removeElement(this);
                }
            }
        } else if (n == -22) {
            AppCanvas.sendMessage(this.title + "?");
            AppCanvas.navigator.screens.removeElement(this);
        }
        // Every key, handled or not, returns -1000.
        return -1000;
    }

    @Override
    public final int[] handlePointer(final int[] array) {
        if (array != null) {
            if (AppCanvas.isBackPress(array)) {
                AppCanvas.pointer = null;
                this.handleKey(-21);
                return null;
            }
            if (AppCanvas.isForwardPress(array)) {
                AppCanvas.pointer = null;
                this.handleKey(-22);
                return null;
            }
            // A 20x20 square in the top-right corner acts as the key mapped to 1 (up). The square
            // 30 px above the bottom right acts as mapped key 6 (down).
            if (AppCanvas.hitTest(array, AppCanvas.width - 20, 0, 20, 20)) {
                this.handleKey(AppCanvas.painter.getKeyCode(1));
                AppCanvas.pointer = null;
                return null;
            }
            if (AppCanvas.hitTest(array, AppCanvas.width - 20, AppCanvas.height - 30, 20, 20)) {
                this.handleKey(AppCanvas.painter.getKeyCode(6));
                AppCanvas.pointer = null;
                return null;
            }
            int i = 0;
            // n is the current row's top relative to scrollY, starting below the header.
            // headerHeight here is the value stored by the last paint.
            int n = this.headerHeight;
            while (i < this.cells.length) {
                for (int j = 0; j < this.cells[i].length; ++j) {
                    if (this.cells[i][j] != null) {
                        int n2 = this.scrollX + this.columnOffset(j);
                        if (this.align == 'r') {
                            // Uses the same alignment arithmetic as paint, so the hit box sits
                            // over the drawn text.
                            n2 += this.colWidths[j] - this.cells[i][j].width;
                        } else if (this.align == 'c') {
                            n2 += this.colWidths[j] / 2 - this.cells[i][j].width / 2;
                        }
                        // The box uses the cell's own width, not the column width, so blank space
                        // beside short text does not respond.
                        if (AppCanvas.hitTest(array, n2, this.scrollY + n, this.cells[i][j].width, this.rowHeight)) {
                            // The first tap moves the selection. A tap on the cell that is already
                            // selected commits it through -21.
                            if (this.selected != i * this.cols + j) {
                                this.selected = i * this.cols + j;
                                return null;
                            }
                            this.handleKey(-21);
                            return null;
                        }
                    }
                }
                n += this.rowHeight;
                ++i;
            }
        }
        return null;
    }

    @Override
    public final byte getPriority(final Vector vector) {
        return 0;
    }

    /**
     * n and n2 are the selected cell's screen x and top y. Each call moves each axis by at most 16
     * px, and paint calls it every frame, so scrolling eases over several frames. Example: a cell
     * top at 230 with rowHeight 30 on a 240 px screen gives 260 > 218, so scrollY drops by 16.
     */
    private void keepVisible(final int n, final int n2) {
        if (n < 0) {
            this.scrollX += 16;
            // Stepping right never takes scrollX above 0.
            if (this.scrollX > 0) {
                this.scrollX = 0;
            }
        } else if (n + this.colWidths[this.selected % this.cols] > AppCanvas.width) {
            this.scrollX -= 16;
        }
        // The top limit is the header's bottom, plus one row when noFirst is set. Scrolling back
        // down is clamped at 0.
        if (n2 <= ((this.header == null) ? 0 : this.header.height) + (this.noFirst ? this.rowHeight : 0)) {
            this.scrollY += 16;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
        }
        // The 22 px bottom band is the same limit paint uses when counting visible rows.
        if (n2 + this.rowHeight > AppCanvas.height - 22) {
            this.scrollY -= 16;
        }
    }

    /**
     * Sum of the widths of columns 0 to n-1. n equal to cols gives totalWidth, which paint uses
     * for the right-hand grid line.
     */
    private int columnOffset(final int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += this.colWidths[i];
        }
        return n2;
    }

    @Override
    public final void paint(final Graphics graphics) {
        // While background is -1, the full-screen image is drawn first and everything else is
        // painted over it.
        if (this.background == -1) {
            AppCanvas.painter.drawImage(graphics, "tou7", 0, 0, AppCanvas.width, AppCanvas.height);
        }
        // headerHeight is assigned inside this argument before keepVisible runs, and the scroll is
        // adjusted before anything is drawn, so this whole frame uses the new offsets.
        this.keepVisible(this.scrollX + this.columnOffset(this.selected % this.cols), this.scrollY + this.rowHeight * (this.selected / this.cols) + (this.headerHeight = ((this.header == null) ? 0 : this.header.height)));
        // The header is drawn only while the grid is scrolled up by no more than the header's
        // height.
        if (this.header != null && this.scrollY >= -this.headerHeight) {
            this.header.draw(graphics, 57, this.scrollX, this.scrollY, false);
        }
        // number of rows that fit above the soft key bar
        int rows;
        // Example: scrollY 0, headerHeight 20, rowHeight 30 and height 240 give a limit of 218. At
        // 7 rows the bottom is 230, so rows becomes 6. If every row fits, the loop ends at
        // this.rows + 1 and the clamp brings it back.
        for (rows = 0; rows <= this.rows; ++rows) {
            if (this.scrollY + this.headerHeight + this.rowHeight * rows > AppCanvas.height - 22) {
                --rows;
                break;
            }
        }
        if (rows > this.rows) {
            rows = this.rows;
        }
        if (!this.noFocus) {
            final int n3 = this.scrollX + this.columnOffset(this.selected % this.cols);
            final int n4 = this.scrollY + this.rowHeight * (this.selected / this.cols) + this.headerHeight;
            // The highlight is drawn only when the selected row's top lies within the counted
            // rows.
            if (n4 < this.scrollY + this.headerHeight + this.rowHeight * rows) {
                graphics.setClip(0, 0, AppCanvas.width, AppCanvas.height);
                graphics.setColor(2196636);
                if (this.rowMode) {
                    graphics.fillRect(this.scrollX, n4, this.totalWidth, this.rowHeight);
                } else {
                    graphics.fillRect(n3, n4, this.colWidths[this.selected % this.cols], this.rowHeight);
                }
            }
        }
        if (this.gridLines) {
            graphics.setClip(0, 0, AppCanvas.width, AppCanvas.height);
            graphics.setColor(16777215);
            final int top = this.scrollY + this.headerHeight;
            // Draws rows + 1 horizontal lines and cols + 1 vertical lines, bounding only the
            // counted rows.
            for (int line = 0; line <= rows; ++line) {
                graphics.drawLine(this.scrollX, top + this.rowHeight * line, this.scrollX + this.totalWidth, top + this.rowHeight * line);
            }
            for (int k = 0; k <= this.cols; ++k) {
                graphics.drawLine(this.scrollX + this.columnOffset(k), top, this.scrollX + this.columnOffset(k), top + this.rowHeight * rows);
            }
        }
        // Drawing always starts at row 0. Rows scrolled above the top land at negative y because
        // scrollY is negative.
        int rowY = this.headerHeight;
        int row;
        for (row = 0; row < this.cells.length; ++row) {
            for (int l = 0; l < this.cells[row].length; ++l) {
                if (this.cells[row][l] != null) {
                    int x = this.scrollX + this.columnOffset(l);
                    if (this.align == 'r') {
                        x += this.colWidths[l] - this.cells[row][l].width;
                    } else if (this.align == 'c') {
                        x += this.colWidths[l] / 2 - this.cells[row][l].width / 2;
                    }
                    this.cells[row][l].draw(graphics, 57, x, this.scrollY + rowY, false);
                }
            }
            // Stops once rowY reaches the header height plus rows * rowHeight, so rows 0 to rows-1
            // are drawn, and always at least row 0.
            if ((rowY += this.rowHeight) >= ((this.header == null) ? (this.rowHeight * rows) : (this.rowHeight * rows + this.header.height))) {
                break;
            }
        }
        // The up arrow shows while the grid is scrolled up.
        if (this.scrollY < 0) {
            // ticks % 4 bobs the arrow by 0..3 px.
            AppCanvas.painter.drawScrollArrow(graphics, AppCanvas.width - 10, AppCanvas.ticks % 4, 2);
        }
        // row is the last row drawn. The down arrow shows when rows remain below it.
        if (row < this.cells.length - 1) {
            AppCanvas.painter.drawScrollArrow(graphics, AppCanvas.width - 10, AppCanvas.height - 30 - AppCanvas.ticks % 4, 3);
        }
        if (this.softKeys != null) {
            // Only indices 1 and 3 of softKeys are drawn.
            AppCanvas.painter.drawSoftKeys(graphics, this.softKeys[1], this.softKeys[3], false);
        }
    }
}
