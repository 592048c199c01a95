/*
 * Checks that the tree-table applet builds a grid from an XML document named by the XMLdoc
 * parameter or passed to initXML, writes it back with getXML, replaces or appends rows from XML,
 * and survives a malformed document. The helpers count and loaded watch the written output for the
 * page's load handler, seen as lines such as eval: onLoaded(). Each test waits with await before
 * asserting, since the grid finishes loading only after the call that starts it returns.
 */
package com.evlaro.treetable;

import static org.junit.Assert.*;

import org.junit.Test;

/** Tables loaded from and written to XML. */
public class XmlTableTest extends HostedAppletTest {

    /**
     * Counts the occurrences of text in the written output. split with limit -1 keeps trailing
     * empty pieces, so n matches give n+1 pieces: for "a X b X" split on X the pieces are "a ", "
     * b " and "", giving 2. split reads text as a regular expression.
     */
    int count(String text) {
        return written().split(text, -1).length - 1;
    }

    JGridApplet loaded(String... parameters) throws Exception {
        // The count is taken before grid() is called, so a handler call made during creation still
        // counts, and calls already in the output are not mistaken for this load.
        int before = count("eval: onLoaded()");
        JGridApplet applet = grid(parameters);
        await(() -> count("eval: onLoaded()") > before);
        // Waiting for layoutValid as well makes the column widths and the rows image final before
        // a test reads them.
        await(() -> applet.grid.layoutValid);
        return applet;
    }

    @Test
    public void xmlDocStartBuildsTheTable() throws Exception {
        JGridApplet applet = loaded("XMLdoc", "grid.xml");
        TreeTablePanel grid = applet.grid;
        // Exactly one load handler call in the output shows the XMLdoc start loaded the document
        // once.
        assertEquals(1, count("eval: onLoaded()"));
        assertEquals("r1,r2,r3,r4", applet.getAllItemIds(","));
        assertEquals("Price (eval)", applet.getHeaderCol(2));
        assertArrayEquals(new int[] {160, 120, 80}, applet.getColWidths());
        // The rows image is as wide as the three columns together: 160 + 120 + 80 = 360.
        assertEquals(360, grid.rowsImage.getWidth(null));
        assertEquals("r", applet.cells("r1", 2).getHorAlign());
        assertEquals(2, grid.columns[1].editType);
        assertTrue(grid.columns[2].numericSort);
        assertEquals("f", applet.getCellValue("r1", 1));
        // getCellValue gives the stored value f, while the cell's value field holds Fruit, so the
        // two are checked separately.
        assertEquals("Fruit", applet.cells("r1", 1).value);
        assertEquals("Leek & onion", applet.getCellValue("r4", 0));
        assertEquals("2", applet.getCellValue("r4", 2));
        assertEquals("Delete", applet.menu().getItem(1).getLabel());
        assertEquals("Spain", applet.getUserData("r1", "origin"));
        assertEquals("'r1'", applet.getAction("r1"));
        assertEquals("r2", applet.getSelectedId());
        assertTrue(grid.findRow("r3").isBoldMode());
        assertTrue(applet.isMultiselect() && applet.isEditable() && grid.zebra);
        assertEquals("onRowClick", grid.onClick);
        assertEquals("onMenu", grid.onMenuClick);
    }

    @Test
    public void getXmlThenInitXmlGivesTheSameTable() throws Exception {
        JGridApplet applet = loaded("XMLdoc", "grid.xml");
        // Columns are reordered and given a visible order before getXML, so the round trip has to
        // carry both.
        applet.grid.columnOrder = new int[] {1, 2, 0};
        applet.grid.visibleColumns = new int[] {2, 0, 1};
        String xml = applet.getXML();
        viewer.frame.dispose();
        JGridApplet copy = loaded("XMLdoc", xml);
        // Everything from <thead> to </thead> is left out of the comparison, so only the rest of
        // the XML must match; the dot in the pattern does not cross line breaks.
        String rows = "<thead>.*</thead>";
        assertEquals(xml.replaceAll(rows, ""), copy.getXML().replaceAll(rows, ""));
        // visibleColumns is checked on its own, since the header part was cut from the comparison.
        assertArrayEquals(new int[] {2, 0, 1}, copy.grid.visibleColumns);
        assertEquals("Spain", copy.getUserData("r1", "origin"));
    }

    @Test
    public void initXmlOfGetXmlOnAGridPageTableKeepsEscapedValues() throws Exception {
        // The grid comes from the TASKS page parameters rather than from XML, with a load handler
        // and a double-click handler that contains quotes.
        JGridApplet applet = grid(with(TASKS, "ONXMLLOADED", "onLoaded", "ONDOUBLECLICK", "window[\"onDbl\"]"));
        applet.setUserData("t1", "client", "Smith & Sons");
        applet.setAction("t2", "go(\"x\")");
        // getXML runs before initXML, so the user data with & and the action with quotes must
        // survive escaping in the XML and unescaping when it is read back.
        applet.initXML(applet.getXML());
        await(() -> count("eval: onLoaded()") == 1);
        await(() -> applet.grid.layoutValid);
        assertEquals("Smith & Sons", applet.getUserData("t1", "client"));
        assertEquals("go(\"x\")", applet.getAction("t2"));
        assertEquals(1, count("eval: onLoaded()"));
        assertEquals("window[\"onDbl\"]", applet.grid.onDoubleClick);
        assertEquals("t1,t2,t3,t4", applet.getAllItemIds(","));
        assertArrayEquals(new int[] {100, 100, 100}, applet.getColWidths());
        // Three widths of 100 give a rows image 300 wide.
        assertEquals(300, applet.grid.rowsImage.getWidth(null));
    }

    @Test
    public void initXmlRowsReplacesAndAddXmlRowsAppends() throws Exception {
        JGridApplet applet = loaded("XMLdoc", "grid.xml");
        // initXMLRows replaces all rows, leaving only x1, while the columns from grid.xml stay, as
        // the Fruit value in column 1 shows.
        applet.initXMLRows("<table><tr id=\"x1\"><td>Plum</td><td>f</td><td>7</td></tr></table>");
        // This waits for the second load handler call, the first being the XMLdoc load; addXMLRows
        // then makes the third.
        await(() -> count("eval: onLoaded()") == 2);
        assertEquals("x1", applet.getAllItemIds(","));
        assertEquals("Fruit", applet.cells("x1", 1).value);
        applet.addXMLRows("<table><tr id=\"x2\"><td>Bean</td><td>v</td><td>1</td></tr></table>");
        await(() -> count("eval: onLoaded()") == 3);
        assertEquals("x1,x2", applet.getAllItemIds(","));
        assertEquals("Name (eval)", applet.getHeaderCol(0));
    }

    @Test
    public void xmlLoadedHandlerFromThePage() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONXMLLOADED", "onXml"));
        applet.addXMLRows("<table><tr id=\"x1\"><td>Plum</td><td>Eve</td><td>7</td></tr></table>");
        // The handler named by ONXMLLOADED is evaluated after the rows are added, and x1 is placed
        // after the four TASKS rows.
        await(() -> written().contains("eval: onXml()"));
        assertTrue(written().contains("eval: onXml()"));
        assertEquals("t1,t2,t3,t4,x1", applet.getAllItemIds(","));
    }

    @Test
    public void malformedDocumentIsReportedAndTheAppletStaysUsable() throws Exception {
        JGridApplet applet = grid(with(TASKS, "ONXMLLOADED", "onXml"));
        // The <td> is not closed before </tr>, so the SAX parser fails and the applet writes an
        // XML exception line instead of calling onXml.
        applet.addXMLRows("<table><tr id=\"x1\"><td>Plum</tr></table>");
        await(() -> written().contains("XML exception: "));
        assertTrue(written().contains("XML exception: "));
        assertFalse(written().contains("onXml"));
        applet.addRow("t5", "Test$Cid$3", "'t5'");
        // t1 to t4 and t5 make five rows, so the sixth comes from the broken document, whose tags
        // before the error had already been passed on.
        assertEquals(6, applet.getRowsNum());
        // A click still selects t1, so the failed load left the grid responsive.
        click(applet.grid, 50, 30, 0);
        assertEquals("t1", applet.getSelectedId());
    }
}
