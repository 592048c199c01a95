/*
 * Drives a JGridApplet with synthetic mouse and key events to check cell editing, combo columns
 * and cells, moving the editor with Enter and arrows, the input row and the right-click popup
 * menu. Each test builds the page from TASKS plus extra pairs, so positions follow that layout:
 * with no input row the header ends at y 20 and rows are 20 px, so y 30 is t1, y 50 is t2 and x
 * 150 is column 1. Script calls are checked in the captured standard output through written().
 */
package com.evlaro.treetable;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** Cell editing, the input row and the popup menu. */
@SuppressWarnings("deprecation")
public class GridEditingTest extends HostedAppletTest {

    @Test
    public void textEditorOpensOnTheSelectedRowAndEscRestores() throws Exception {
        JGridApplet applet = grid(with(TASKS, "EDITABLE", "1", "ONEDITCELL", "onEdit",
                "TEXT1", "<checkbox state=\"0\"/>Review$Bob$12"));
        TreeTablePanel grid = applet.grid;
        // The first click on a row only selects it, and a second click on the selected row opens
        // the editor, which is why the null check sits between them.
        click(grid, 150, 30, 0);
        assertNull(grid.editingCell);
        click(grid, 150, 30, 0);
        assertSame(applet.cells("t1", 1), grid.editingCell);
        // onEdit receives a number, the row id and the column; the numbers are matched exactly as
        // written.
        assertTrue(written().contains("call: onEdit(0, t1, 1)"));
        paint(grid);
        assertTrue(grid.editor.isVisible());
        assertEquals("Ann", grid.editor.getText());
        grid.editor.setText("Eve");
        // The typed text reaches the cell value asynchronously, so the test polls for it instead
        // of asserting at once.
        await(() -> "Eve".equals(applet.getCellValue("t1", 1)));
        assertEquals("Eve", applet.getCellValue("t1", 1));
        // Escape puts back the value the cell had when editing began and closes the editor.
        key(grid, grid.editor, KeyEvent.VK_ESCAPE, 0);
        assertEquals("Ann", applet.getCellValue("t1", 1));
        assertNull(grid.editingCell);

        JCell box = applet.cells("t2", 0);
        // A click just right of the checkbox's x in t2's column 0 toggles it at once, without the
        // select-then-click step that text cells need.
        click(grid, box.checkboxX + 5, 50, 0);
        assertTrue(box.isChecked());
        assertTrue(written().contains("call: onEdit(1, t2, 0)"));

        click(grid, 150, 30, 0);
        // Turning editing off closes the open editor on t1 and reports it through onEdit; after
        // setEditable(false) a click opens nothing.
        applet.turnEditOff();
        assertNull(grid.editingCell);
        assertTrue(written().contains("call: onEdit(2, t1, 1)"));
        applet.setEditable(false);
        click(grid, 150, 30, 0);
        assertNull(grid.editingCell);
    }

    @Test
    public void comboColumnsAndCells() throws Exception {
        // LIST0 holds the labels and LISTVALUES0 the matching values for column 1, so the cell
        // shows "Ann" while getCellValue returns "a"; column 2 cannot be edited.
        JGridApplet applet = grid(with(TASKS, "EDITABLE", "1", "ENTERASTAB", "0", "COLUMN1", "type=COMBO,list=0",
                "LIST0", "Ann$Bob$Dee", "LISTVALUES0", "a$b$d", "TEXT0", "Plan$a$4", "COLUMN2", "type=NOEDIT"));
        TreeTablePanel grid = applet.grid;
        assertEquals("Ann", applet.cells("t1", 1).value);
        assertEquals("a", applet.getCellValue("t1", 1));
        click(grid, 150, 30, 0);
        click(grid, 150, 30, 0);
        assertSame(grid.comboEditor, applet.getCombo());
        assertEquals(3, grid.comboEditor.getItemCount());
        assertEquals(0, grid.comboEditor.getSelectedIndex());
        // Selecting index 2 and sending the item event on the event thread acts like a user
        // choice: the cell stores "d", shows "Dee" and the editor closes.
        EventQueue.invokeAndWait(() -> {
            grid.comboEditor.select(2);
            grid.itemStateChanged(new ItemEvent(grid.comboEditor, ItemEvent.ITEM_STATE_CHANGED, "Dee", ItemEvent.SELECTED));
        });
        assertEquals("d", applet.getCellValue("t1", 1));
        assertEquals("Dee", applet.cells("t1", 1).value);
        assertNull(grid.editingCell);
        click(grid, 150, 30, 0);
        // Pressing A in the combo picks the entry labelled Ann, giving value "a"; Escape then
        // restores "d", the value before this edit.
        key(grid, grid.comboEditor, KeyEvent.VK_A, 0);
        assertEquals("a", applet.getCellValue("t1", 1));
        key(grid, grid.comboEditor, KeyEvent.VK_ESCAPE, 0);
        assertEquals("d", applet.getCellValue("t1", 1));
        assertEquals("Dee", applet.cells("t1", 1).value);

        click(grid, 250, 30, 0);
        assertNull(grid.editingCell);
        click(grid, 50, 30, 0);
        // With ENTERASTAB 0, Enter in the column 0 editor leaves the selection on t1.
        key(grid, grid.editor, KeyEvent.VK_ENTER, 0);
        assertEquals("t1", applet.getSelectedId());

        // Replacing list 0 changes the shared labels, while a cell given its own combo keeps its
        // own pairs, so setValue("2") shows "Two".
        applet.setComboList("X$Y", 0);
        JCell cell = applet.cells("t2", 0);
        cell.setEditType(2);
        cell.setCombo("One$Two", "1$2");
        cell.setValue("2");
        assertEquals("Two", cell.value);
        assertEquals("2", cell.getValue());
        assertArrayEquals(new String[] {"X", "Y"}, (String[]) grid.listLabels.elementAt(0));
    }

    @Test
    public void enterAndArrowsMoveTheEditorToTheNextRow() throws Exception {
        JGridApplet applet = grid(with(TASKS, "EDITABLE", "1", "ONEDITCELL", "onEdit"));
        TreeTablePanel grid = applet.grid;
        click(grid, 150, 30, 0);
        click(grid, 150, 30, 0);
        // Enter ends the edit on t1 and opens the editor in the same column on t2; both t1
        // callbacks come before the one for t2.
        key(grid, grid.editor, KeyEvent.VK_ENTER, 0);
        assertEquals("t2", applet.getSelectedId());
        assertSame(applet.cells("t2", 1), grid.editingCell);
        assertTrue(written().contains("call: onEdit(21, t1, 1)\ncall: onEdit(2, t1, 1)"));
        assertTrue(written().contains("call: onEdit(0, t2, 1)"));
        // From t2, two Up presses end on t1, the first row.
        key(grid, grid.editor, KeyEvent.VK_UP, 0);
        key(grid, grid.editor, KeyEvent.VK_UP, 0);
        assertSame(applet.cells("t1", 1), grid.editingCell);
        // Four Down presses from t1 end on t4, the last of four rows, so the press past the end
        // leaves the editor there.
        for (int i = 0; i < 4; i++)
            key(grid, grid.editor, KeyEvent.VK_DOWN, 0);
        assertEquals("t4", applet.getSelectedId());
        assertSame(applet.cells("t4", 1), grid.editingCell);
    }

    @Test
    public void inputRowUnderTheHeader() throws Exception {
        // The input tag's attributes give the added row its background color and starting text.
        JGridApplet applet = grid(with(TASKS, "INPUT_ROW", "<input BGCOLOR=\"#FFEECC\" TEXT=\"new\"/>",
                "ONEDITCELL", "onEdit"));
        TreeTablePanel grid = applet.grid;
        // The header grows from 20 to 44 px, so data rows start at y 44 and y 50 is t1.
        assertEquals(44, grid.getHeaderHeight());
        JCell input = (JCell) grid.findRow("input_row").cells.elementAt(0);
        assertEquals("new", input.getValue());
        assertEquals("#ffeecc", input.getBgColor());
        assertEquals("t1", applet.getRowAt(50));
        // One click on the input row opens its editor directly.
        click(grid, 50, 30, 0);
        assertSame(input, grid.editingCell);
        assertTrue(written().contains("call: onEdit(0, input_row, 0)"));
        // Hiding the row removes it and shrinks the header back to 20 px; after a paint the cached
        // image height matches.
        applet.showInputRow(false);
        paint(grid);
        assertEquals(20, grid.getHeaderHeight());
        assertEquals(20, grid.cachedImage.getHeight(null));
        assertNull(grid.findRow("input_row"));
        applet.showInputRow(true);
        assertEquals(44, grid.getHeaderHeight());
        click(grid, 50, 30, 0);
        // Showing it again builds a new row, so the editing cell is compared with the freshly
        // found cell.
        assertSame(grid.findRow("input_row").cells.elementAt(0), grid.editingCell);
    }

    @Test
    public void inputRowUnderSuperHeaders() throws Exception {
        JGridApplet applet = grid(with(TASKS, "INPUT_ROW", "<input BGCOLOR=\"#FFEECC\"/>",
                "SUPERHEADER0", "Work$Hours", "SUPERHEADER_COLSPAN0", "2$1"));
        TreeTablePanel grid = applet.grid;
        // Super headers add 20 px on top: 20 + 20 + 24 = 64, so the input row spans y 40 to 64 and
        // t1 starts at 64.
        assertEquals(64, grid.getHeaderHeight());
        assertEquals(0xFFFFEECC, ((BufferedImage) grid.cachedImage).getRGB(150, 50));
        click(grid, 150, 50, 0);
        assertSame(applet.cells("input_row", 1), grid.editingCell);
        // y 70 falls in t1 (64 to 84), so this click selects instead of editing.
        click(grid, 150, 70, 0);
        assertEquals("t1", applet.getSelectedId());
    }

    @Test
    public void popupMenuOnRightClick() throws Exception {
        // MENU_ITEMS is split on $ into two items; MENU_INIT runs when the menu is requested and
        // MENU_ACTION when an item is chosen.
        JGridApplet applet = grid(with(TASKS, "MENU_ITEMS", "Copy$Delete", "MENU_ACTION", "onMenu",
                "MENU_INIT", "onMenuInit"));
        PopupMenu menu = applet.menu();
        assertEquals(2, menu.getItemCount());
        // A right-button press at x 150, y 50 targets t2, column 1; onMenuInit gets the id, column
        // and point.
        mouse(applet.grid, MouseEvent.MOUSE_PRESSED, 150, 50, InputEvent.BUTTON3_MASK, 1);
        assertTrue(written().contains("call: onMenuInit(t2, 1, java.awt.Point[x=150,y=50])"));
        MenuItem delete = menu.getItem(1);
        EventQueue.invokeAndWait(() -> delete.dispatchEvent(new ActionEvent(delete, ActionEvent.ACTION_PERFORMED, "Delete")));
        assertTrue(written().contains("call: onMenu(Delete, t2, 1)"));
        // A separator and Print give 2 + 1 + 1 = 4 items, so index 3 is Print.
        applet.menuAddSeparator();
        applet.menuAdd("Print");
        assertEquals(4, menu.getItemCount());
        applet.menuSetEnabled(3, 0);
        assertFalse(menu.getItem(3).isEnabled());
        applet.menuRemoveAll();
        assertEquals(0, menu.getItemCount());
        // With the popup disabled, a right-click on t3 calls no init.
        applet.enablePopup(false);
        mouse(applet.grid, MouseEvent.MOUSE_PRESSED, 150, 70, InputEvent.BUTTON3_MASK, 1);
        assertFalse(written().contains("onMenuInit(t3"));
    }
}
