/*
 * Checks, through page parameters, script calls and mouse events on the header, how colours, fonts
 * and alignments reach cells and header rows. It also covers super-header rows, sorting by click
 * and by call, and column widths, resizing, scrolling and dragging. The layout is three 100-pixel
 * columns in a 300-pixel table under a 20-pixel header, so x 50, 150 and 250 hit columns 0, 1 and
 * 2 and y 10 hits the header. A test that needs a second applet disposes the first host's window
 * first.
 */
package com.evlaro.treetable;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Look, super headers, sorting and columns. */
@SuppressWarnings("deprecation")
public class GridColumnsTest extends HostedAppletTest {

    @Test
    public void lookParametersReachTheCells() throws Exception {
        // ZEBRA alternates row backgrounds starting with t1. HEADER_BGCOLOR colours the first two
        // header columns, and HEADERBGCOLOR covers the rest and the empty strip. HEADER_TEXTCOLOR
        // gives one colour per column.
        JGridApplet applet = grid(with(TASKS, "TEXTCOLOR", "#112233", "BORDERCOLOR", "#445566", "FONT", "Serif-bold-13",
                "BGCOLOR", "#FAFAFA", "ZEBRA", "#FFFFFF,#DDDDDD", "HEADER_BGCOLOR", "#808080$#909090",
                "HEADER_FONT", "Serif-12", "HEADER_TEXTCOLOR", "#FF0000$#00FF00$#0000FF", "HOR_ALIGNS", "left$right$center",
                "HEADER_ALIGNS", "right", "SEL_TEXTCOLOR", "#FFFFFF", "HEADERBGCOLOR", "#C0FFC0"));
        TreeTablePanel grid = applet.grid;
        JCell cell = applet.cells("t2", 0);
        assertEquals("#112233", cell.getTextColor());
        assertEquals(new Color(0x445566), cell.borderColor);
        assertEquals("Serif-bold-13", cell.getFont());
        assertEquals(new Color(0xFAFAFA), grid.colors.background);
        assertEquals(Color.white, applet.cells("t1", 0).getBackgroundColor());
        // t2 is the second row, so it takes the second ZEBRA colour.
        assertEquals(new Color(0xDDDDDD), cell.getBackgroundColor());
        assertEquals("#909090", grid.header.getCell(1).getBgColor());
        assertEquals("#c0ffc0", grid.header.getCell(2).getBgColor());
        assertEquals("#c0ffc0", grid.emptyHeaderCell.getBgColor());
        assertEquals("Serif-12", grid.header.getCell(0).getFont());
        assertEquals("#0000ff", grid.header.getCell(2).getTextColor());
        // HOR_ALIGNS sets data cells, and HEADER_ALIGNS sets the header separately.
        assertEquals("l", cell.getHorAlign());
        assertEquals("r", applet.cells("t2", 1).getHorAlign());
        assertEquals("r", grid.header.getCell(0).getHorAlign());
        applet.setSelectedRow("t1", false);
        JCell selected = applet.cells("t1", 0);
        // Selection XORs the scheme's colours with the cell's: 0xFFFF7F ^ 0xFFFFFF gives 0x000080,
        // and 0xFFFFFF ^ 0x112233 gives 0xEEDDCC.
        assertEquals(new Color(0x000080), selected.getBackgroundColor());
        assertEquals(new Color(0xEEDDCC), selected.getSelectedTextColor());
    }

    @Test
    public void defaultSelectionIsDarkBlueAndWhite() throws Exception {
        JGridApplet applet = grid(TASKS);
        applet.setSelectedRow("t1", false);
        assertEquals(new Color(0x000080), applet.cells("t1", 0).getBackgroundColor());
        // With the default black text, XOR with white gives white.
        assertEquals(Color.white, applet.cells("t1", 0).getSelectedTextColor());
    }

    @Test
    public void noHeaderAndInitialWidths() throws Exception {
        JGridApplet applet = grid(with(TASKS, "NOHEADER", "1", "DRAW_GRID", "1", "INITWIDTHS", "20%$30%$50%"));
        assertEquals(0, applet.grid.getHeaderHeight());
        // Without the header, y 10 already falls in the first row.
        assertEquals("t1", applet.getRowAt(10));
        assertTrue(applet.grid.showLines);
        // Percentages are of the 300-pixel width: 20% gives 60, 30% gives 90, 50% gives 150.
        assertArrayEquals(new int[] {60, 90, 150}, applet.getColWidths());
        applet.setInitWidthsP("50%$25%$25%");
        assertArrayEquals(new int[] {150, 75, 75}, applet.getColWidths());
        applet.setInitWidths("40$40$40");
        // setInitWidths takes pixels, not percentages.
        assertArrayEquals(new int[] {40, 40, 40}, applet.getColWidths());
    }

    @Test
    public void justifyWrapsAtTildeAndMarkupIsDrawnAsText() throws Exception {
        // Under JUSTIFY, "~" breaks a line. TEXT1 holds tags and an entity, and TEXT2 holds a "<"
        // that starts no tag.
        JGridApplet applet = grid(with(TASKS, "JUSTIFY", "1", "TEXT0", "Plan~the~work$Ann$4",
                "TEXT1", "<b>Review &amp; fix</b>$Bob$12", "TEXT2", "a < b$Ann$2"));
        paint(applet.grid);
        int line = applet.grid.findRow("t2").height - 6;
        // A one-line row is line + 6 high, taken from t2, so three wrapped lines give 3 * line +
        // 6.
        assertEquals(3 * line + 6, applet.grid.findRow("t1").height);
        JCell markup = applet.cells("t2", 0);
        FontMetrics fm = applet.grid.getFontMetrics(markup.font);
        // Tags are dropped and &amp; becomes "&". The expected width is 4, plus the text, plus one
        // space.
        assertEquals(4 + fm.stringWidth("Review & fix") + fm.stringWidth(" "), markup.getPreferredWidth());
        // The stray "<" stays as text, measured as "a " plus "< b".
        assertEquals(4 + fm.stringWidth("a ") + fm.stringWidth("< b"), applet.cells("t3", 0).getPreferredWidth());
    }

    @Test
    public void wrappedCellsDrawTheBoxUnderlineAndStrikeThroughInsideTheCell() throws Exception {
        JGridApplet applet = grid(with(TASKS, "JUSTIFY", "1", "HOR_ALIGNS", "center", "EDITABLE", "1",
                "TEXT0", "<checkbox state=\"1\"/>Plan~the~work$Ann$4"));
        TreeTablePanel grid = applet.grid;
        JCell cell = applet.cells("t1", 0);
        cell.setVerAlign("c");
        cell.setUnderline(true);
        cell.setStrikeThrough(true);
        int height = grid.findRow("t1").height;
        BufferedImage shot = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> {
            // Drops the cached images so this paint draws the cell afresh into the test's own
            // image.
            grid.clearImages();
            grid.paint(shot.getGraphics());
        });
        int lines = 0; // rows of the cell with a black run longer than any letter's stroke
        // Scans only the cell: from just under the 20-pixel header down to the row's end, across
        // the first column.
        for (int y = 21; y < 20 + height; y++)
            for (int x = 0, run = 0; x < 100; x++)
                if ((run = shot.getRGB(x, y) == Color.black.getRGB() ? run + 1 : 0) == 14) {
                    lines++;
                    break;
                }
        // The wrapped, centred cell is expected to hold six rows with such long black runs.
        assertEquals(6, lines);
        // Centring moves the box away from the cell's left edge, so its recorded x must follow the
        // text.
        assertTrue(cell.checkboxX > 10);
        click(grid, cell.checkboxX + 5, 20 + height / 2, 0);
        // A click on the moved box's x at the row's middle toggles it off.
        assertFalse(cell.isChecked());
    }

    @Test
    public void iconsLoadFromTheCodeBase() throws Exception {
        JGridApplet applet = grid(TASKS);
        ColorScheme colors = applet.grid.colors;
        // The default check box images are 11 pixels, and the default sort mark is 8.
        assertEquals(11, loaded(colors.checkedImage, applet.grid).getWidth(applet.grid));
        assertEquals(11, loaded(colors.uncheckedImage, applet.grid).getHeight(applet.grid));
        assertEquals(8, loaded(colors.headerImage, applet.grid).getWidth(applet.grid));
        applet.loadSortIcons("icons/item_chk0.gif", null);
        // The first path replaces the ascending mark with the 11-pixel image. A null second path
        // still leaves an 8-pixel descending mark.
        assertEquals(11, loaded(colors.headerImage, applet.grid).getWidth(applet.grid));
        assertEquals(8, loaded(colors.altHeaderImage, applet.grid).getWidth(applet.grid));
    }

    @Test
    public void superHeadersSitAboveTheHeader() throws Exception {
        // COLSPAN "2$x": "Work" spans columns 0 and 1, and "x" cannot be parsed, so "Hours" spans
        // 1.
        JGridApplet applet = grid(with(TASKS, "SUPERHEADER0", "Work$Hours", "SUPERHEADER_COLSPAN0", "2$x",
                "SUPERHEADER_HEIGHT0", "30", "SUPERHEADER_HORALIGNS0", "left", "SUPERHEADER_FONT0", "Serif-14",
                "SUPERHEADER_TEXTCOLOR0", "#00FF00", "SUPERHEADER_BGCOLOR0", "#0000FF", "ONSORT", "onSort"));
        TreeTablePanel grid = applet.grid;
        TreeRow row = (TreeRow) grid.layoutHelper.rows.elementAt(0);
        assertEquals("Work (eval)", row.getCell(0).getValue());
        assertEquals(2, row.getCell(0).span);
        assertEquals("Hours (eval)", row.getCell(2).getValue());
        assertEquals(1, row.getCell(2).span);
        assertEquals("l", row.getCell(0).getHorAlign());
        assertEquals("Serif-14", row.getCell(0).getFont());
        assertEquals("#00ff00", row.getCell(0).getTextColor());
        assertEquals("#0000ff", row.getCell(0).getBgColor());
        // 30 for the super-header row plus the 20-pixel main header.
        assertEquals(50, grid.getHeaderHeight());
        // Rows now start at y 50, so y 60 falls in t1.
        assertEquals("t1", applet.getRowAt(60));
        click(grid, 50, 10, 0);
        // A click in the super-header row does not sort. The one at y 40 hits the main header.
        assertFalse(written().contains("onSort"));
        click(grid, 50, 40, 0);
        assertTrue(written().contains("eval: onSort(0,true)"));
        applet.addSuperheader("All", "3");
        // A super header added by call has no height given and adds 20.
        assertEquals(70, grid.getHeaderHeight());
        applet.addSuperheader("None", "0");
        // A span of "0" is raised to 1.
        assertEquals(1, ((TreeRow) grid.layoutHelper.rows.lastElement()).getCell(0).span);
        paint(grid);
    }

    @Test
    public void headerClicksSortAndToggle() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONSORT", "onSort"));
        click(applet.grid, 50, 10, 0);
        // The first click sorts column 0 ascending, and a second click on the same column reverses
        // it.
        assertEquals("t3,t1,t2,t4", applet.getAllItemIds(","));
        assertTrue(written().contains("eval: onSort(0,true)"));
        click(applet.grid, 50, 10, 0);
        assertEquals("t4,t2,t1,t3", applet.getAllItemIds(","));
        assertTrue(written().contains("eval: onSort(0,false)"));
        applet.sort(2, true);
        // Without a sort type, column 2 compares as text, so t2's "12" sorts before "2" and "4".
        // Compare the numeric order in columnCalls.
        assertEquals("t4,t2,t3,t1", applet.getAllItemIds(","));
    }

    @Test
    public void numericAndDateColumns() throws Exception {
        JGridApplet applet = grid(with(TASKS, "COLUMN2", "sorttype=NUMERIC",
                "COLUMN1", "sorttype=DATE,inputformat={dd.MM.yyyy}", "TEXT0", "1,200$01.02.2024$4",
                "TEXT1", "2,000.25$15.01.2024$12", "TEXT2", "950$01.01.2025$2", "TEXT3", "30$31.12.2023$1",
                "COLUMN0", "sorttype=NUMERIC,inputformat={#,##0.##},locale=enUS"));
        // Numeric hours ascending: 1 (t4), 2 (t3), 4 (t1), 12 (t2).
        applet.sortEx(2, 1);
        assertEquals("t4,t3,t1,t2", applet.getAllItemIds(","));
        applet.sort(1, false);
        // Dates read as dd.MM.yyyy, descending: 2025 (t3), 01.02.2024 (t1), 15.01.2024 (t2), 2023
        // (t4).
        assertEquals("t3,t1,t2,t4", applet.getAllItemIds(","));
        applet.sort(0, true);
        // Grouped numbers under the enUS locale: 30, 950, 1,200, 2,000.25.
        assertEquals("t4,t3,t1,t2", applet.getAllItemIds(","));
    }

    @Test
    public void ctrlClickSortsWithinEqualGroups() throws Exception {
        JGridApplet applet = grid(with(TASKS, "TEXT0", "Plan$Ann$4", "TEXT1", "Review$Bob$1", "TEXT2", "Build$Ann$2",
                "TEXT3", "Ship$Ann$3"));
        click(applet.grid, 150, 10, 0);
        click(applet.grid, 250, 10, InputEvent.CTRL_MASK);
        // The owner sort groups Ann (t1, t3, t4) before Bob (t2). Ctrl on hours then orders only
        // inside each group: 2, 3, 4 for Ann.
        assertEquals("t3,t4,t1,t2", applet.getAllItemIds(","));
    }

    @Test
    public void noSortAndUnsortableColumns() throws Exception {
        JGridApplet applet = grid(with(TASKS, "COLUMN0", "sortable=no"));
        click(applet.grid, 50, 10, 0);
        // sortable=no stops column 0 from sorting while column 2 still sorts, as text.
        assertEquals("t1,t2,t3,t4", applet.getAllItemIds(","));
        click(applet.grid, 250, 10, 0);
        assertEquals("t4,t2,t3,t1", applet.getAllItemIds(","));
        viewer.frame.dispose();
        applet = grid(with(TASKS, "NOSORT", "1"));
        click(applet.grid, 150, 10, 0);
        assertEquals("t1,t2,t3,t4", applet.getAllItemIds(","));
    }

    @Test
    public void columnCalls() throws Exception {
        JGridApplet applet = grid(TASKS);
        applet.setColWidth(1, 120);
        assertEquals(120, applet.getColWidth(1));
        // Column 5 does not exist, so the width comes back as -1.
        assertEquals(-1, applet.getColWidth(5));
        applet.setColResizable(false);
        applet.setColWidth(1, 80);
        // Once resizing is off, setColWidth is ignored.
        assertEquals(120, applet.getColWidth(1));
        // With column 0 at 100 and column 1 at 120, x 150 falls in column 1.
        assertEquals(1, applet.getColumnAt(150));
        applet.setHeaderCol(1, "Who");
        assertEquals("Who (eval)", applet.getHeaderCol(1));
        applet.addColumn("Due", "type=NOEDIT");
        assertEquals(4, applet.getColumnCount());
        assertEquals("Due (eval)", applet.getHeaderCol(3));
        // The added column starts empty in every row, and NOEDIT makes its cells not editable.
        assertEquals("", applet.getCellValue("t1", 3));
        assertFalse(applet.cells("t1", 3).isEditable());
        applet.sort(3, true);
        applet.deleteColumn(1);
        // Deleting Owner moves Hours to index 1, holding t1's "4", and Due to index 2.
        assertEquals("4", applet.getCellValue("t1", 1));
        assertEquals("Due (eval)", applet.getHeaderCol(2));
        applet.setColumnProperties("sorttype=NUMERIC", 1);
        applet.sort(1, true);
        // As NUMERIC, hours sort 1, 2, 4, 12 instead of in text order.
        assertEquals("t4,t3,t1,t2", applet.getAllItemIds(","));
        applet.setHorAligns("right$left");
        assertEquals("r", applet.cells("t2", 0).getHorAlign());
        applet.stretchColumnWidths();
        // Column 0 is expected to take the header cell's preferred width.
        assertEquals(applet.grid.header.getCell(0).getPreferredWidth(), applet.getColWidth(0));
        applet.setColumnCount(2);
        assertEquals(2, applet.getColumnCount());
        applet.setHeader("A$B$C");
        // A header with three names is expected to restore a third column after setColumnCount(2).
        assertEquals("C (eval)", applet.getHeaderCol(2));
    }

    @Test
    public void scrollToColumnShowsIt() throws Exception {
        JGridApplet applet = grid(with(TASKS, "INITWIDTHS_PIX", "100$100$200", "COLUMN_DRAGGABLE", "1"));
        applet.scrollToColumn(2);
        // The columns total 400 in a 300-pixel view. Showing column 2 (200 to 400) needs a shift
        // of 100.
        assertEquals(-100, applet.grid.scrollX);
        applet.scrollToColumn(0);
        // Drags at scroll 0 so the press falls on column 2's header, which is then shown first.
        dragHeader(applet.grid, 250, 50, 10);
        assertArrayEquals(new int[] {2, 0, 1}, applet.grid.visibleColumns);
        applet.scrollToColumn(1);
        // After the drag, column 1 sits at positions 300 to 400, so it again needs a shift of 100.
        assertEquals(-100, applet.grid.scrollX);
        applet.scrollToColumn(2);
        // Column 2 now starts at 0 and needs no shift.
        assertEquals(0, applet.grid.scrollX);
    }

    @Test
    public void headerBorderDragResizesAndDoubleClickFits() throws Exception {
        JGridApplet applet = grid(TASKS);
        TreeTablePanel grid = applet.grid;
        // x 100 is the border between columns 0 and 1. The move comes first so the press starts a
        // resize.
        mouse(grid, MouseEvent.MOUSE_MOVED, 100, 10, 0, 0);
        mouse(grid, MouseEvent.MOUSE_PRESSED, 100, 10, 0, 1);
        mouse(grid, MouseEvent.MOUSE_DRAGGED, 130, 10, 0, 0);
        mouse(grid, MouseEvent.MOUSE_RELEASED, 130, 10, 0, 1);
        assertEquals(130, applet.getColWidth(0));
        mouse(grid, MouseEvent.MOUSE_MOVED, 130, 10, 0, 0);
        mouse(grid, MouseEvent.MOUSE_PRESSED, 130, 10, InputEvent.BUTTON1_MASK, 1);
        mouse(grid, MouseEvent.MOUSE_PRESSED, 130, 10, InputEvent.BUTTON1_MASK, 2);
        int widest = 0;
        for (int i = 0; i < 4; i++)
            widest = Math.max(widest, applet.cells2(i, 0).getPreferredWidth());
        // A double click on the moved border fits column 0 to the widest of its four cells and its
        // header cell.
        assertEquals(Math.max(widest, grid.header.getCell(0).getPreferredWidth()), applet.getColWidth(0));
    }

    static void dragHeader(TreeTablePanel grid, int from, int to, int y) throws Exception {
        mouse(grid, MouseEvent.MOUSE_PRESSED, from, y, 0, 1);
        mouse(grid, MouseEvent.MOUSE_DRAGGED, to, y, 0, 0);
        // Paints between drag and release, so the drop follows a repaint of the drag state.
        paint(grid);
        mouse(grid, MouseEvent.MOUSE_RELEASED, to, y, 0, 1);
    }

    @Test
    public void draggedHeaderMovesItsColumn() throws Exception {
        JGridApplet applet = grid(with(TASKS, "COLUMN_DRAGGABLE", "1"));
        TreeTablePanel grid = applet.grid;
        dragHeader(grid, 250, 50, 10);
        assertArrayEquals(new int[] {2, 0, 1}, grid.visibleColumns);
        // visibleColumns maps position to column, and columnOrder maps column to position: column
        // 2 is now at 0, column 0 at 1, and column 1 at 2.
        assertArrayEquals(new int[] {1, 2, 0}, grid.columnOrder);
        assertEquals(2, applet.getColumnAt(50));
        // Moving a column leaves the row order alone.
        assertEquals("t1,t2,t3,t4", applet.getAllItemIds(","));
        dragHeader(grid, 50, 290, 10);
        assertArrayEquals(new int[] {0, 2, 1}, grid.visibleColumns);
        click(grid, 150, 10, 0);
        // x 150 now shows column 2, so the click sorts hours as text, like sort(2, true).
        assertEquals("t4,t2,t3,t1", applet.getAllItemIds(","));
    }

    @Test
    public void dragStaysInsideItsSuperHeaderGroup() throws Exception {
        JGridApplet applet = grid(with(TASKS, "COLUMN_DRAGGABLE", "1", "SUPERHEADER0", "Work$Hours",
                "SUPERHEADER_COLSPAN0", "2$1"));
        TreeTablePanel grid = applet.grid;
        // y 30 is in the main header under the 20-pixel super header. Column 0 can move only
        // inside "Work" (positions 0 to 2), so it ends second.
        dragHeader(grid, 50, 290, 30);
        assertArrayEquals(new int[] {1, 0, 2}, grid.visibleColumns);
        dragHeader(grid, 250, 10, 30);
        // "Hours" covers only the last position, so the drag to the left edge leaves the order as
        // it was.
        assertArrayEquals(new int[] {1, 0, 2}, grid.visibleColumns);
    }
}
