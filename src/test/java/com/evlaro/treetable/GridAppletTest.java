/*
 * Drives a JGridApplet hosted by HostedAppletTest through page parameters, public script calls and
 * synthetic mouse and key events. Each test then checks rows, cells, selection, and the script
 * text the host records through written(). Each test starts from grid(...), mostly on the TASKS
 * page, with with(...) adding or replacing name/value pairs. Rows t1 to t4 come from ITEM0 to
 * ITEM3, so a parameter suffix n addresses row t(n+1). The tests click at y 30, 50, 70 and 90 to
 * hit t1 to t4, which places 20-pixel rows under a 20-pixel header.
 */
package com.evlaro.treetable;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import netscape.javascript.JSObject;

/** Rows, cells, selection, keys, handlers and the applet's own calls. */
@SuppressWarnings("deprecation")
public class GridAppletTest extends HostedAppletTest {

    @Test
    public void startsFromPageParameters() throws Exception {
        // Values for several columns are split at "$". UNDERLINE0 "1$0" underlines only t1's first
        // column, and the "-" in LINK0 leaves t1's second column without a link. USERDATAX0 is a
        // list of name='value' pairs.
        JGridApplet applet = grid(with(TASKS, "COLUMN_COUNT", "4", "ROW_HEIGHT", "24", "HEIGHT1", "40",
                "LINK0", "http://example.org/plan$-", "BGCOLOR0", "#FF0000", "BGIMAGE1", "icons/up.gif",
                "TEXTCOLOR0", "#00FF00", "BOLD2", "1", "FONT3", "Serif-italic-14", "UNDERLINE0", "1$0",
                "STRIKETHROUGH1", "0$1", "USERDATA0", "plan", "USERDATAX0", "due='May', who = 'Ann'",
                "SELECT2", "1"));
        // COLUMN_COUNT asks for four columns although the header names three.
        assertEquals(4, applet.getColumnCount());
        // Header labels are expected back with " (eval)" added.
        assertEquals("Hours (eval)", applet.getHeaderCol(2));
        assertEquals(4, applet.getRowsNum());
        assertEquals("Review", applet.getCellValue("t2", 0));
        assertEquals(24, applet.grid.findRow("t1").height);
        // ROW_HEIGHT sets every row to 24, and HEIGHT1 then overrides t2 alone with 40.
        assertEquals(40, applet.grid.findRow("t2").height);
        assertEquals("http://example.org/plan", applet.cells("t1", 0).getLink());
        assertNull(applet.cells("t1", 1).getLink());
        // Colours given in upper case come back as lower-case hex.
        assertEquals("#ff0000", applet.cells("t1", 0).getBgColor());
        assertEquals("icons/up.gif", applet.cells("t2", 0).bgImage);
        assertEquals("#00ff00", applet.cells("t1", 0).getTextColor());
        assertTrue(applet.cells("t3", 2).isTextBold());
        assertEquals("Serif-italic-14", applet.cells("t4", 0).getFont());
        assertTrue(applet.cells("t1", 0).isUnderline());
        assertFalse(applet.cells("t1", 1).isUnderline());
        assertTrue(applet.cells("t2", 1).isStrikeThrough());
        assertEquals("plan", applet.getUserData("t1"));
        assertEquals("May", applet.getUserData("t1", "due"));
        // Spaces around "=" and after "," are dropped and the quotes removed. Both getUserData
        // with a key and getUserDataX read the same pairs.
        assertEquals("Ann", applet.getUserDataX("t1", "who"));
        // SELECT2 addresses the third row, t3.
        assertEquals("t3", applet.getSelectedId());
    }

    @Test
    public void selectItemAndHideOnLoad() throws Exception {
        JGridApplet applet = grid(with(TASKS, "SELECTITEM", "t4", "HIDE_ON_LOAD", "1"));
        assertEquals("t4", applet.getSelectedId());
        // HIDE_ON_LOAD keeps painting off until the page calls showContent.
        assertFalse(applet.grid.paintEnabled);
        applet.showContent();
        assertTrue(applet.grid.paintEnabled);
    }

    @Test
    public void rowCalls() throws Exception {
        JGridApplet applet = grid(TASKS);
        // Arguments are the id, the $-separated column texts, and the action script, which is
        // quoted here.
        applet.addRow("t5", "Test$Cid$3", "'t5'");
        assertEquals(5, applet.getRowsNum());
        assertEquals("t5", applet.getRowId(4));
        applet.insertRowAt(0, "t0", "Idea$Eve$0", "'t0'");
        assertEquals(1, applet.getRowIndex("t1"));
        applet.deleteRow("t3");
        assertEquals("t0,t1,t2,t4,t5", applet.getAllItemIds(","));
        // Trace: t0,t1,t2,t4,t5, then t4 up gives t0,t1,t4,t2,t5, and t0 down gives
        // t1,t0,t4,t2,t5. Moving t1 up from the top then changes nothing.
        applet.moveRowUp("t4");
        applet.moveRowDown("t0");
        applet.moveRowUp("t1");
        assertEquals("t1,t0,t4,t2,t5", applet.getAllItemIds(","));
        paint(applet.grid);
        applet.copyRowContent("t2", "t5");
        assertEquals("Review", applet.getCellValue("t5", 0));
        // rowsImage is expected to hold only the rows at 20 pixels each. So y 60 is the fourth
        // row, t2, and y 80 the fifth, t5. Matching pixels show the copy reached the drawn image.
        BufferedImage shown = (BufferedImage) applet.grid.rowsImage;
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 20; y++)
                assertEquals(shown.getRGB(x, 60 + y), shown.getRGB(x, 80 + y));
        // false keeps this a plain single selection, and deleteSelectedItem then removes t5.
        applet.setSelectedRow("t5", false);
        applet.deleteSelectedItem();
        assertEquals("t1,t0,t4,t2", applet.getAllItemIds(","));
        paint(applet.grid);
        // getRowAt takes a y over the whole panel, header included. y 50 falls in the second row,
        // t0. y 190 lies below the four remaining rows, which end at y 100, so no id comes back.
        assertEquals("t0", applet.getRowAt(50));
        assertNull(applet.getRowAt(190));
        applet.clear();
        assertEquals(0, applet.getRowsNum());
    }

    @Test
    public void isItemExistsAnswersWhetherTheRowIsThere() throws Exception {
        JGridApplet applet = grid(TASKS);
        assertTrue(applet.isItemExists("t2"));
        assertFalse(applet.isItemExists("t9"));
        applet.deleteRow("t2");
        // The answer follows deletions, not only the page's ITEM list.
        assertFalse(applet.isItemExists("t2"));
    }

    @Test
    public void sortOnInsertPutsNewRowsInPlace() throws Exception {
        JGridApplet applet = grid(with(TASKS, "SORT_ON_INSERT", "1"));
        // No sort has run yet, so the new row is simply appended at index 4.
        applet.addRow("t5", "Design$Eve$5", "'t5'");
        assertEquals(4, applet.getRowIndex("t5"));
        applet.sort(0, true);
        applet.addRow("t6", "Idea$Eve$5", "'t6'");
        // After an ascending sort on column 0, each new row goes to its text's place: "Idea" lands
        // after "Design" and before t1.
        assertEquals("t3,t5,t6,t1,t2,t4", applet.getAllItemIds(","));
        applet.sort(0, false);
        applet.addRow("t7", "Quote$Eve$5", "'t7'");
        // In descending order, "Quote" goes after t2's "Review" and before t1.
        assertEquals("t4,t2,t7,t1,t6,t5,t3", applet.getAllItemIds(","));
        applet.sort(0, true);
        for (String id : applet.getAllItemIds(",").split(","))
            applet.deleteRow(id);
        // With every row deleted, insertion into the empty, still sorted table leaves the lone
        // row.
        applet.addRow("t8", "Last$Eve$5", "'t8'");
        assertEquals("t8", applet.getAllItemIds(","));
    }

    @Test
    public void cellCalls() throws Exception {
        // TEXT1 gives t2 a check box in its first column. TEXT3 gives t4 an image from a relative
        // path. TEXT2 gives t3 an image whose source cannot load.
        JGridApplet applet = grid(with(TASKS, "TEXT1", "<checkbox state=\"1\"/>Review$Bob$12",
                "TEXT3", "<img src=\"icons/up.gif\">$Dee$1", "TEXT2", "<img src=\"nosuch:x.gif\">$Ann$2"));
        applet.setCellValue("t1", 2, "5");
        assertEquals("5", applet.getCellValue("t1", 2));
        JCell cell = applet.cells("t1", 0);
        // Lookup by id and by row index return the same cell object, not a copy.
        assertSame(cell, applet.cells2(0, 0));
        cell.setFont("Serif-bold-14");
        assertEquals("Serif-bold-14", cell.getFont());
        cell.setTextItalic();
        // Italic replaces the bold style taken from the font string rather than adding to it.
        assertTrue(cell.isTextItalic() && !cell.isTextBold());
        cell.setTextColor("#123456");
        cell.setBgColor("#abcdef");
        assertEquals("#123456", cell.getTextColor());
        assertEquals("#abcdef", cell.getBgColor());
        cell.setHorAlign("Right");
        cell.setVerAlign("b");
        // Alignment names are reduced to their first letter in lower case, so "Right" reads back
        // as "r".
        assertEquals("r", cell.getHorAlign());
        assertEquals("b", cell.getVerAlign());
        cell.setLink("http://example.org");
        assertEquals("http://example.org", cell.getLink());
        cell.setUnderline(true);
        cell.setStrikeThrough(true);
        cell.removeDecorations();
        // removeDecorations clears underline and strike-through and also brings the text back to
        // plain.
        assertFalse(cell.isUnderline() || cell.isStrikeThrough() || !cell.isTextPlain());

        JCell box = applet.cells("t2", 0);
        assertTrue(box.isCheckbox() && box.isChecked());
        box.setChecked(false);
        // Unchecking rewrites the state attribute inside the cell's value and leaves the text
        // after the tag as it was.
        assertEquals("<checkbox state=\"0\"/>Review", box.getValue());
        assertFalse(applet.cells("t2", 1).isCheckbox());

        JCell image = applet.cells("t4", 0);
        // The tag's relative src is loaded as an image, expected 8 pixels wide once loading ends.
        assertEquals(8, loaded(image.image, applet.grid).getWidth(applet.grid));
    }

    @Test
    public void clicksAndKeysSelectRows() throws Exception {
        JGridApplet applet = grid(with(TASKS, "MULTISELECT", "1", "ONROWSELECT", "onRowSelect",
                "ONSELECTIONCHANGE", "onChange"));
        TreeTablePanel grid = applet.grid;
        // A plain click evals ONROWSELECT with the quoted id and false, and calls
        // ONSELECTIONCHANGE with the selected ids.
        click(grid, 50, 30, 0);
        assertTrue(written().contains("eval: onRowSelect(\"t1\",false)"));
        assertTrue(written().contains("call: onChange(t1)"));
        click(grid, 50, 70, InputEvent.CTRL_MASK);
        assertEquals(set("t1,t3"), set(applet.getSelectedItemIds(",")));
        // Shift selects the range from the last clicked row, t3, down to t4 and drops t1.
        click(grid, 50, 90, InputEvent.SHIFT_MASK);
        assertEquals(set("t3,t4"), set(applet.getSelectedItemIds(",")));
        // Ctrl on an already selected row removes it.
        click(grid, 50, 90, InputEvent.CTRL_MASK);
        assertEquals("t3", applet.getSelectedItemIds(","));
        click(grid, 50, 50, InputEvent.CTRL_MASK);
        // Two Ctrl clicks on t2 select and then deselect it, so Ctrl+A starts from t3 alone and
        // must select all four.
        click(grid, 50, 50, InputEvent.CTRL_MASK);
        key(grid, grid, KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK);
        assertEquals(set("t1,t2,t3,t4"), set(applet.getSelectedItemIds(",")));
        applet.deselect();
        assertEquals("", applet.getSelectedItemIds(","));
        assertTrue(applet.isMultiselect());
        applet.setMultiselect(false);
        applet.setSelectedRow("t2", false);
        // Once multiselect is off, Ctrl no longer adds: t3 replaces t2.
        click(grid, 50, 70, InputEvent.CTRL_MASK);
        assertEquals("t3", applet.getSelectedId());
    }

    @Test
    public void noRowSelectLeavesSelectionToScripts() throws Exception {
        JGridApplet applet = grid(with(TASKS, "NOROWSELECT", "1"));
        // NOROWSELECT stops clicks from selecting but leaves setSelectedRow working.
        click(applet.grid, 50, 30, 0);
        assertEquals("", applet.getSelectedId());
        applet.setSelectedRow("t2", false);
        assertEquals("t2", applet.getSelectedId());
    }

    @Test
    public void showRowScrollsItIntoView() throws Exception {
        String[] page = TASKS;
        // Rows r4 to r29 follow t1 to t4 at ITEM indices 4 to 29, so r25 is row index 25 and is
        // expected at the top.
        for (int i = 4; i < 30; i++)
            page = with(page, "ITEM" + i, "r" + i, "TEXT" + i, "Row " + i + "$x$" + i);
        JGridApplet applet = grid(page);
        applet.showRow("r25");
        assertEquals(25, applet.grid.firstRow);
    }

    @Test
    public void keysMoveTheSelectionAndCopy() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONCLICK", "onClick"));
        TreeTablePanel grid = applet.grid;
        click(grid, 50, 30, 0);
        KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // Focus moves to the grid only after the click has been processed, so the key waits for
        // it.
        await(() -> focus.getFocusOwner() == grid);
        Component owner = focus.getFocusOwner();
        // Sent to the focus owner on the event thread rather than straight to the grid, so the key
        // goes the way a real key press would.
        EventQueue.invokeAndWait(() -> owner.dispatchEvent(
                new KeyEvent(owner, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED)));
        assertEquals("t2", applet.getSelectedId());
        // A keyboard move evals ONCLICK with the row's action and -1 in place of a column.
        assertTrue(written().contains("eval: onClick('t2',-1)"));
        key(grid, grid, KeyEvent.VK_END, 0);
        assertEquals("t4", applet.getSelectedId());
        key(grid, grid, KeyEvent.VK_HOME, 0);
        // Home selects t1, and Up on the first row keeps it.
        key(grid, grid, KeyEvent.VK_UP, 0);
        assertEquals("t1", applet.getSelectedId());
        // All four rows fit on one page, so Page Down reaches the last row.
        key(grid, grid, KeyEvent.VK_PAGE_DOWN, 0);
        assertEquals("t4", applet.getSelectedId());
        key(grid, grid, KeyEvent.VK_PAGE_UP, 0);
        key(grid, grid, KeyEvent.VK_DOWN, 0);
        key(grid, grid, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
        // Ctrl+C copies the selected t2 as tab-separated cells ending in \r\n, through a
        // clipboardData script.
        assertTrue(written().contains("eval: clipboardData.setData(\"Text\",\"Review\tBob\t12\\r\\n\")"));
    }

    @Test
    public void userDataAndActions() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONCLICK", "onClick"));
        applet.setUserData("t1", "plan");
        applet.setUserDataX("t1", "due", "May");
        assertEquals("plan", applet.getUserData("t1"));
        assertEquals("May", applet.getUserData("t1", "due"));
        // Setting a key to null removes it, so it reads back as null.
        applet.setUserData("t1", "due", null);
        assertNull(applet.getUserDataX("t1", "due"));
        assertNull(applet.getUserData("t9"));
        applet.setAction("t1", "'first'");
        assertEquals("'first'", applet.getAction("t1"));
        click(applet.grid, 50, 30, 0);
        // The click evals ONCLICK with the action set above and the clicked column 0.
        assertTrue(written().contains("eval: onClick('first',0)"));
        applet.setRowTextBold("t2");
        // Bold marks the row's mode and every cell, the second column included.
        assertTrue(applet.grid.findRow("t2").isBoldMode() && applet.cells("t2", 1).isTextBold());
        applet.setRowTextNormal("t2");
        assertFalse(applet.cells("t2", 1).isTextBold());
    }

    @Test
    public void scriptHandlersAndLinks() throws Exception {
        JGridApplet applet = grid(with(TASKS, "EVAL", "onEval", "ONDOUBLECLICK", "onDbl", "ONKEYPRESSED", "onKey",
                "ONSTART", "onStart", "ONSTOP", "onStop", "ONREADY", "onReady", "ONDRAG", "onDrag",
                "LINK_FRAME", "_blank", "LINK1", "http://example.org/r"));
        TreeTablePanel grid = applet.grid;
        // ONSTART and ONREADY are evaluated during start-up, before any event.
        assertTrue(written().contains("eval: onStart()\n"));
        assertTrue(written().contains("eval: onReady()\n"));
        click(grid, 50, 30, 0);
        assertTrue(written().contains("eval: onEval('t1',0)"));
        mouse(grid, MouseEvent.MOUSE_PRESSED, 150, 70, InputEvent.BUTTON1_MASK, 1);
        // Two presses at t3's second column with click counts 1 and 2 make a double click.
        // ONDOUBLECLICK gets the quoted id and column 1.
        mouse(grid, MouseEvent.MOUSE_PRESSED, 150, 70, InputEvent.BUTTON1_MASK, 2);
        assertTrue(written().contains("eval: onDbl(\"t3\",1)"));
        key(grid, grid, KeyEvent.VK_X, 0);
        // Any key calls ONKEYPRESSED with the KeyEvent object itself.
        assertTrue(written().contains("call: onKey(java.awt.event.KeyEvent["));
        mouse(grid, MouseEvent.MOUSE_DRAGGED, 50, 30, 0, 0);
        mouse(grid, MouseEvent.MOUSE_RELEASED, 150, 50, 0, 1);
        assertTrue(written().contains("call: onDrag(0, t1, 0, java.awt.Point[x=50,y=10])"));
        // The drag's start reports phase 0 at t1, column 0, with y 30 less the header's 20. The
        // release reports phase 2 at t2, column 1, with the panel point 150, 50.
        assertTrue(written().contains("call: onDrag(2, t2, 1, java.awt.Point[x=150,y=50])"));
        click(grid, 50, 50, 0);
        // t2 has LINK1, so the click opens it in LINK_FRAME.
        assertTrue(written().contains("showDocument: http://example.org/r _blank"));
        applet.stop();
        assertTrue(written().contains("eval: onStop()"));
        applet.start();
        // start after stop leaves a single child component in the applet.
        assertEquals(1, applet.getComponentCount());
    }

    @Test
    public void onClickWinsOverEvalAndLinkFuncOverFrame() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONCLICK", "onClick", "EVAL", "onEval", "LINK_FUNC", "onLink",
                "LINK_FRAME", "_blank", "LINK0", "http://example.org/p"));
        click(applet.grid, 50, 30, 0);
        // LINK_FUNC gets the link as a quoted argument instead of a showDocument call.
        assertTrue(written().contains("eval: onLink(\"http://example.org/p\")"));
        assertTrue(written().contains("eval: onClick('t1',0)"));
        // ONCLICK is used instead of EVAL when both are given.
        assertFalse(written().contains("onEval") || written().contains("showDocument"));
    }

    @Test
    public void saveOnReloadKeepsTheTable() throws Exception {
        JGridApplet applet = grid(with(TASKS, "SAVEONRELOAD", "tasks"));
        applet.addRow("t5", "Test$Cid$3", "'t5'");
        TreeTablePanel table = applet.grid;
        applet.stop();
        // Closes the first host's window so the next applet starts in a new one.
        viewer.frame.dispose();
        JGridApplet reloaded = grid(with(TASKS, "SAVEONRELOAD", "tasks"));
        // The same SAVEONRELOAD key hands the second applet the first one's panel, t5 included,
        // and points that panel back at the new applet.
        assertSame(table, reloaded.grid);
        assertSame(reloaded, table.applet);
        assertEquals(5, reloaded.getRowsNum());
    }

    public static class Child extends Applet {
        /**
         * Public so that showApplet can store the script object in it, which the test expects to
         * be non-null.
         */
        public JSObject jsObject;
    }

    @Test
    public void childAppletOverTheTable() throws Exception {
        JGridApplet applet = grid(TASKS);
        // The class is loaded by name and placed over the grid at x 10, y 20, 50 wide and 40 high.
        applet.showApplet(Child.class.getName(), 10, 20, 50, 40);
        Child child = (Child) applet.getChildApplet();
        assertNotNull(child.jsObject);
        assertSame(applet.grid, child.getParent());
        assertEquals(new Rectangle(10, 20, 50, 40), child.getBounds());
        // The child reads the page's parameters, here the header names.
        assertEquals("Task$Owner$Hours", child.getParameter("HEADER"));
        applet.hideApplet();
        assertNull(applet.getChildApplet());
        assertNull(child.getParent());
    }

    @Test
    public void followsEachResizeOfItsParent() throws Exception {
        JGridApplet applet = grid(TASKS);
        Component parent = applet.getParent();
        // Two sizes in a row show the listener keeps following the parent after its first call.
        for (int width : new int[] {400, 500}) {
            parent.setSize(width, 250);
            // The listener is called directly with a resize event instead of waiting for the
            // window system to send one.
            applet.resizeListener.componentResized(new ComponentEvent(parent, ComponentEvent.COMPONENT_RESIZED));
            assertEquals(width, applet.getWidth());
        }
    }

    @Test
    public void infoCursorAndPainting() throws Exception {
        JGridApplet applet = grid(TASKS);
        assertTrue(applet.getAppletInfo().contains("EVALUATION"));
        applet.setCursor(Cursor.HAND_CURSOR);
        // The cursor type given to the applet is applied to the grid component.
        assertEquals(Cursor.HAND_CURSOR, applet.grid.getCursor().getType());
        applet.setPaintEnabled(false);
        assertFalse(applet.grid.paintEnabled);
        applet.setPaintEnabled(true);
        assertTrue(applet.grid.paintEnabled);
    }
}
