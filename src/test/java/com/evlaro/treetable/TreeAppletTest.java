/*
 * Checks the tree applet: nodes built from ITEM, PARENT and TEXT parameters, opening and closing
 * by mouse, keys and calls, navigation queries, check boxes, moving and deleting nodes, bold
 * marking of hidden rows and node icons. NODES gives two roots, docs with children plan and notes,
 * and pics with child cat, whose child is old; all start closed, so only docs and pics are shown.
 * Row positions depend on which branches are open: y 30 is the first row and x 5 hits a root's
 * expander.
 */
package com.evlaro.treetable;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** The tree applet. Rows of 20 px under a 20 px header; column 0 is 150 px wide. */
public class TreeAppletTest extends HostedAppletTest {
    /**
     * Only docs has an ACTION; the ON* parameters name the script functions called on open, close,
     * check and click.
     */
    static final String[] NODES = {"HEADER", "Name$Size", "CHECKBOXES", "1", "ONOPEN", "onOpen", "ONCLOSE", "onClose",
        "ONCHECK", "onCheck", "ONCLICK", "onClick",
        "ITEM0", "docs", "TEXT0", "Documents$-", "ACTION0", "'docs'",
        "ITEM1", "plan", "PARENT1", "docs", "TEXT1", "plan.txt$4",
        "ITEM2", "notes", "PARENT2", "docs", "TEXT2", "notes.txt$2",
        "ITEM3", "pics", "TEXT3", "Pictures$-",
        "ITEM4", "cat", "PARENT4", "pics", "TEXT4", "cat.png$80",
        "ITEM5", "old", "PARENT5", "cat", "TEXT5", "old.png$9"};

    @Test
    public void buildsTheTreeFromParametersAndCalls() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        // getAllItemIds lists every node in tree order while getValues lists only the shown rows.
        assertEquals("docs,plan,notes,pics,cat,old", applet.getAllItemIds(","));
        assertEquals("docs,pics", applet.getValues(","));
        assertEquals("Documents", applet.getCellValue("docs", 0));
        // x 100 lies in column 0 beyond the docs expander and check box, so this is a plain click
        // reported with column 0.
        click(applet.grid, 100, 30, 0);
        assertTrue(written().contains("eval: onClick('docs',0)"));
        // misc becomes a third root, a its child and draft a sibling placed right after plan.
        applet.addRootNode("misc", "Misc$1", "'misc'", null, null);
        applet.insertChildNode("misc", "a", "a.txt$1", "'a'", null, "1");
        applet.insertSiblingNode("plan", "draft", "draft.txt$1", "'draft'", null, null);
        assertEquals("plan,draft,notes", applet.joinDescendants("docs", false, ","));
        assertEquals("misc", applet.getParentKey("a"));
        assertEquals(3, ((DataRow) applet.grid.findRow("misc")).getTreeCell().type);
        assertTrue(applet.isNodeVisible("a"));
        // "0" hides a without removing it; markFolder then lets it be opened although it has no
        // children.
        applet.updateNode("a", null, "0");
        assertFalse(applet.isNodeVisible("a"));
        applet.markFolder("a");
        applet.expandKey("misc");
        assertEquals("docs,plan,draft,notes,pics,misc,a", applet.getValues(","));
        // The shown rows are docs, plan, draft, notes, pics, misc, a, so y 150 is a's row (140 to
        // 160) and x 20 hits its expander.
        click(applet.grid, 20, 150, 0);
        assertTrue(written().contains("eval: onOpen('a')"));
    }

    @Test
    public void expandAndCollapse() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        TreeTablePanel grid = applet.grid;
        // x 5 on the docs row toggles its expander, reporting onOpen or onClose.
        click(grid, 5, 30, 0);
        assertEquals("docs,plan,notes,pics", applet.getValues(","));
        assertTrue(written().contains("eval: onOpen('docs')"));
        click(grid, 5, 30, 0);
        assertEquals("docs,pics", applet.getValues(","));
        assertTrue(written().contains("eval: onClose('docs')"));
        // With docs closed, y 50 is pics; a double-click in its text opens it.
        mouse(grid, MouseEvent.MOUSE_CLICKED, 100, 50, 0, 2);
        assertEquals("docs,pics,cat", applet.getValues(","));
        applet.setSelectedRow("docs", false);
        // VK_ADD opens the selected row and VK_LEFT closes it; VK_SUBTRACT on the closed row
        // changes nothing.
        key(grid, grid, KeyEvent.VK_ADD, 0);
        assertEquals("docs,plan,notes,pics,cat", applet.getValues(","));
        key(grid, grid, KeyEvent.VK_LEFT, 0);
        assertEquals("docs,pics,cat", applet.getValues(","));
        key(grid, grid, KeyEvent.VK_SUBTRACT, 0);
        assertEquals("docs,pics,cat", applet.getValues(","));
        // Two Right presses leave docs open.
        key(grid, grid, KeyEvent.VK_RIGHT, 0);
        key(grid, grid, KeyEvent.VK_RIGHT, 0);
        assertEquals("docs,plan,notes,pics,cat", applet.getValues(","));
        applet.collapseKey("pics");
        // Keys are separated by $; getExpandedKeys returns them in tree order, not argument order,
        // joined by the given separator.
        applet.expandKeys("pics$cat$docs");
        assertEquals("docs,plan,notes,pics,cat,old", applet.getValues(","));
        assertEquals("docs,pics,cat", applet.getExpandedKeys(","));
        assertEquals("docs; pics; cat", applet.getExpandedKeys("; "));
        applet.collapseKey("pics");
        // Once pics closes, cat is no longer listed as expanded.
        assertEquals("docs", applet.getExpandedKeys(","));
        applet.addRootNode("o'brien", "O'Brien$1", null, null, null);
        applet.insertChildNode("o'brien", "kid", "kid$1", null, null, null);
        // Shown rows are docs, plan, notes, pics and the new root, so y 110 is o'brien; the quote
        // in its key is escaped with a backslash in the script call.
        click(grid, 5, 110, 0);
        assertTrue(written().contains("eval: onOpen('o\\'brien')"));
    }

    @Test
    public void queries() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        // A root's parent is null; next and previous keys move among siblings, so the last child
        // notes has no next key.
        assertEquals("pics", applet.getParentKey("cat"));
        assertNull(applet.getParentKey("pics"));
        assertEquals("plan", applet.getFirstChildKey("docs"));
        assertEquals("plan", applet.getPreviousKey("notes"));
        assertEquals("notes", applet.getNextKey("plan"));
        assertNull(applet.getNextKey("notes"));
        // rootCount counts top-level nodes; childCount counts direct children, zero for the leaf
        // old.
        assertEquals(2, applet.rootCount());
        assertEquals(2, applet.childCount("docs"));
        assertEquals(0, applet.childCount("old"));
        // For pics the result includes the grandchild old.
        assertEquals("cat,old", applet.joinDescendants("pics", true, ","));
        assertEquals("plan,notes", applet.joinDescendants("docs", true, ","));
        // findKey matches a cell's text and returns that node's key, or null when nothing matches.
        assertEquals("notes", applet.findKey("notes.txt"));
        assertNull(applet.findKey("none"));
        assertTrue(applet.isItemExists("old"));
        assertFalse(applet.isItemExists("none"));
        // notes is inside the closed docs branch, so it is not shown.
        assertFalse(applet.isNodeVisible("notes"));
    }

    @Test
    public void checkBoxes() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        // x 20 on the docs row hits its check box; checking reports onCheck with 1 and selects no
        // row.
        click(applet.grid, 20, 30, 0);
        assertTrue(applet.isChecked("docs"));
        assertTrue(written().contains("eval: onCheck('docs',1)"));
        assertEquals("", applet.getSelectedId());
        // Checks pics and its whole branch; getCheckedPaths lists checked nodes in tree order.
        applet.setCheckedRecursive("pics", true, 1);
        assertEquals("docs,pics,cat,old", applet.getCheckedPaths(","));
        assertEquals("pics,cat", applet.getCheckedValues(",", "pics", false));
        // This call clears pics and cat but leaves old checked.
        applet.setCheckedRecursive("pics", false, 2);
        assertEquals("docs,old", applet.getCheckedPaths(","));
        applet.setChecked("docs", false);
        // Only docs and pics are shown, so y 50 is pics; docs was just unchecked, leaving pics and
        // old.
        click(applet.grid, 20, 50, 0);
        assertEquals("pics,old", applet.getCheckedPaths(","));
    }

    @Test
    public void restructure() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        applet.expandKeys("docs$pics");
        // Deleting cat removes its child old too; pics, left with no children, is no longer listed
        // as expanded.
        applet.deleteRow("cat");
        assertEquals("docs,plan,notes,pics", applet.getAllItemIds(","));
        assertFalse(applet.isItemExists("old"));
        assertEquals(0, ((DataRow) applet.grid.findRow("pics")).getTreeCell().type);
        assertEquals("docs", applet.getExpandedKeys(","));
        // Each move swaps a node with its neighbouring sibling and children go with their parent:
        // notes moves above plan, then root docs moves below pics.
        applet.moveRowUp("notes");
        applet.moveRowDown("docs");
        assertEquals("pics,docs,notes,plan", applet.getAllItemIds(","));
        // plan leaves docs and becomes a root; the next move lists pics at level 1 right after
        // notes.
        applet.moveNode("plan", "pics", false);
        assertNull(applet.getParentKey("plan"));
        assertEquals(0, ((DataRow) applet.grid.findRow("plan")).getLevel());
        applet.moveNode("pics", "notes", true);
        assertEquals(1, ((DataRow) applet.grid.findRow("pics")).getLevel());
        assertEquals("plan,docs,notes,pics", applet.getAllItemIds(","));
        // Siblings are ordered by column 0 text; the result fits case-sensitive order, where
        // "Pictures" precedes "notes.txt" because 'P' sorts before 'n'.
        applet.sort(0, true);
        assertEquals("docs,pics,notes,plan", applet.getAllItemIds(","));
        // The new column starts empty in every existing row.
        applet.addColumn("Kind", "");
        assertEquals(3, applet.getColumnCount());
        assertEquals("", applet.getCellValue("notes", 2));
        applet.deleteColumn(0);
        assertEquals(3, applet.getColumnCount());
        applet.deleteColumn(1);
        assertEquals("", applet.getCellValue("notes", 1));
    }

    @Test
    public void changesInsideAClosedBranchAndDeletedNodes() throws Exception {
        JTreeGridApplet applet = tree(NODES);
        // cat keeps its open state while its parent pics is closed.
        applet.expandKeys("pics$cat");
        applet.collapseKey("pics");
        // Changes inside the closed branch leave the shown rows alone; reopening docs and pics
        // shows new in place of old because cat is still open.
        applet.insertSiblingNode("old", "new", "new.png$1", "'new'", null, null);
        applet.deleteRow("old");
        assertEquals("docs,pics", applet.getValues(","));
        applet.expandKeys("docs$pics");
        assertEquals("docs,plan,notes,pics,cat,new", applet.getValues(","));
        applet.deleteRow("pics");
        assertEquals("docs,plan,notes", applet.getValues(","));
        applet.setSelectedRow("notes", false);
        // Deleting docs also removes the selected notes, so the selection is cleared.
        applet.deleteRow("docs");
        assertEquals("", applet.getSelectedId());
    }

    @Test
    public void syncChildrenShowsHiddenBold() throws Exception {
        // BOLD2 makes notes bold; with SYNCCHILDREN, docs is shown bold while that bold child is
        // hidden.
        JTreeGridApplet applet = tree(with(NODES, "SYNCCHILDREN", "1", "BOLD2", "1"));
        JCell docs = applet.cells("docs", 0);
        assertTrue(docs.isTextBold());
        assertFalse(applet.isNodeVisible("docs"));
        // Opening docs shows notes, so docs loses the bold, and closing brings it back; pics has
        // no bold descendant.
        applet.expandKey("docs");
        assertFalse(docs.isTextBold());
        applet.collapseKey("docs");
        assertTrue(docs.isTextBold());
        assertFalse(applet.cells("pics", 0).isTextBold());
    }

    @Test
    public void nodeIcons() throws Exception {
        // IMAGE0 gives docs an icon, looked up later by this same path string.
        JTreeGridApplet applet = tree(with(NODES, "IMAGE0", "../../examples/folder.gif"));
        TreeGrid tree = applet.tree();
        Image folder = loaded((Image) tree.nodeImages.get("../../examples/folder.gif"), tree);
        assertEquals(16, folder.getWidth(tree));
        BufferedImage shot = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
        // Painting into a private image on the event thread gives pixels the test can read.
        EventQueue.invokeAndWait(() -> {
            tree.clearImages();
            tree.paint(shot.getGraphics());
        });
        assertEquals(new Color(224, 184, 80).getRGB(), shot.getRGB(16 + 11 + 3 + 8, 30));
        // Both images are stored under the key mark; the width asserted is that of whichever image
        // the key holds after both calls.
        applet.cacheImage("icons/up.gif", "mark");
        applet.cacheImage("icons/item_chk0.gif", "mark");
        // loadImage2 stores the image under its own path.
        applet.loadImage2("icons/item_chk1.gif");
        assertEquals(8, loaded((Image) tree.nodeImages.get("mark"), tree).getWidth(tree));
        assertNotNull(tree.nodeImages.get("icons/item_chk1.gif"));
        // updateNode with an image key sets that key as the row's image.
        applet.updateNode("pics", "mark", null);
        assertEquals("mark", ((DataRow) tree.findRow("pics")).image);
    }
}
