/*
 * Keeps a tree of DataRow nodes and shows it as a grid. Each node links to parent, prev, next,
 * firstChild and lastChild, and top-level rows form one sibling chain that starts at rootNode. The
 * inherited rows vector holds only the visible rows, in display order. Structural edits relink
 * nodes and then either rebuild rows with collectVisible or splice visible descendants in and out
 * through insertRows and removeRows. After most edits rowsImage is cleared and repaint is called,
 * and lookups by id scan the whole tree in pre-order each time. Expand, collapse and check changes
 * are reported to page script through evalScript with the row id quoted.
 */
package com.evlaro.treetable;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class TreeGrid extends TreeTablePanel
{
    /**
     * First node of the top-level sibling chain; the other top-level rows are reached through its
     * next links, and it is null when the tree is empty.
     */
    DataRow rootNode;
    /**
     * Images stored by key through cacheImage, which loads a given key only while no image is
     * stored under it.
     */
    Hashtable nodeImages = new Hashtable();

    /**
     * Script handler names; openHandler, closeHandler and checkHandler are passed to evalScript by
     * fireOpen, fireClose and fireCheck.
     */
    String openHandler;
    String closeHandler;
    String selectHandler;
    String checkHandler;
    String emptyText = "";

    boolean lazyLoad = false;
    /**
     * When true, refreshTree and toggleNode call updateNodeState so collapsed nodes get a hidden
     * mark from their descendants' bold mode.
     */
    boolean syncChildren = false;
    int waitCursor;
    /**
     * Gate for the check API: while false, isChecked answers false, joinCheckedValues returns an
     * empty string and setCheckedRecursive changes nothing.
     */
    boolean checkable = false;
    boolean multiSelect2 = false;


    public TreeGrid(JGridApplet treeTable, String[] strings)
    {
        super(treeTable, strings);
    }


    /**
     * Recomputes each node's tree-cell type from its position, then rebuilds the visible list;
     * collectAll starts at the given node, so its siblings and all their descendants are covered
     * too.
     */
    void refreshTree(DataRow rootNode, boolean expandRootNode)
    {
        if (rootNode == null) return;

        if (expandRootNode)
        {
            rootNode.setOpen(true);
        }

        Vector allRows = new Vector();
        collectAll(rootNode, allRows);

        for (int i = 0; i < allRows.size(); i++)
        {
            DataRow node = (DataRow)allRows.elementAt(i);
            JTreeCell cell = (JTreeCell)node.cells.elementAt(0);

            // Type mapping: a top-level node with children gets 3 and one without gets 0; a nested
            // node with children gets 1 and a nested leaf gets 2.
            if (node.parent == null)
            {
                if (node.firstChild != null)
                {
                    node.hasChildren = true;
                    cell.setType(3);
                }
                else
                {
                    cell.setType(0);
                }
            }
            else
            {
                if (node.firstChild != null)
                {
                    node.hasChildren = true;
                    cell.setType(1);
                }
                else
                {
                    cell.setType(2);
                }
            }

            // Runs after the mapping above, so a folder always ends with type 1 even when it has
            // no children.
            if (node.folder)
            {
                cell.setType(1);
            }
        }

        // The visible list is built from the given node's chain, descending only into expanded
        // nodes.
        rows.removeAllElements();
        collectVisible(rootNode, rows);

        // Only rows that are now visible are passed to updateNodeState.
        if (syncChildren)
        {
            for (int i = 0; i < rows.size(); i++)
            {
                updateNodeState((DataRow)rows.elementAt(i));
            }
            return;
        }
    }


    /**
     * Reuses refreshTree on the field rootNode without opening it, and clears the cached image so
     * the next paint redraws every row.
     */
    void reload()
    {
        refreshTree(rootNode, false);
        rowsImage = null;
        repaint();
    }


    /**
     * A null parent falls through to appendRootNode, so the result is a new top-level row.
     * Otherwise the row is built with level parent level plus one, and the parent's type becomes 1
     * when it is nested or 3 when it is top-level, the same values refreshTree gives nodes with
     * children.
     */
    DataRow addChild(DataRow parent)
    {
      if (parent == null) return appendRootNode();

        DataRow childNode = new DataRow("", "", "", parent, 0, this, parent.getLevel() + 1);

        if (parent.parent != null)
        {
            parent.setNodeType(1);
        }
        else
        {
            parent.setNodeType(3);
        }

        return childNode;
    }


    void insertChildNode(String parentId,
                         String rowId,
                         String text,
                         String action,
                         String image,
                         String bold)
    {
        // An unknown or null parentId makes findRow return null, and addChild then creates a
        // top-level row instead.
        DataRow node = addChild((DataRow)findRow(parentId));
        node.setName(rowId);
        node.setAction(action);
        node.setValues(TreeTablePanel.splitString(text));
        node.setAttributes(image, bold);

        // Only the new node's own sibling chain is resorted, with no descent into children.
        if (sortOnInsert)
        {
            insertSorted(node);
        }

        // The whole visible list is rebuilt because the new row can fall anywhere in display
        // order.
        rows.removeAllElements();
        collectVisible(this.rootNode, rows);
        rowsImage = null;
        repaint();
    }


    void insertSiblingNode(String siblingId,
                           String id,
                           String text,
                           String action,
                           String image,
                           String bold)
    {
        // Nothing happens when the sibling id is unknown or the sibling is top-level, since a
        // parent is needed for the expand and collapse below.
        DataRow node = (DataRow)findRow(siblingId);
        if (node == null) return;

        if (node.parent == null) return;

        // Opening and then closing the parent leaves it collapsed with none of its descendants in
        // rows, whatever its earlier state. Reopening it after the new row is linked collects the
        // child chain again, now including the new row, so the parent always ends up expanded.
        if (!node.parent.expanded)
        {
            setExpanded(node.parent, true);
        }

        setExpanded(node.parent, false);

        // the new row is linked in right after the given node
        DataRow newRow = new DataRow("", action, id, node, 1, this, node.getLevel());
        newRow.setValues(TreeTablePanel.splitString(text));
        newRow.setAttributes(image, bold);

        if (sortOnInsert)
        {
            insertSorted(newRow);
        }
        setExpanded(node.parent, true);
        rowsImage = null;
        repaint();
    }


    /**
     * Walks to the last top-level sibling and builds the new row after it at level 0. In an empty
     * tree the new row becomes rootNode, and either way its node type is 0.
     */
    DataRow appendRootNode()
    {
        DataRow lastNode, node;

        if (rootNode != null)
        {
            lastNode = rootNode;
            while (lastNode.next != null)
            {
               lastNode = lastNode.next;
            }
            node = new DataRow("", "", "", lastNode, 1, this, 0);
        }
        else
        {
            node = new DataRow("", "", "", null, 1, this, 0);
            rootNode = node;
        }
        node.setNodeType(0);
        return node;
    }


    /**
     * Same flow as insertChildNode, but the new row always goes at the top level.
     */
    void addRootNode(String id,
                     String text,
                     String action,
                     String image,
                     String bold)
    {
        DataRow node = appendRootNode();

        node.setName(id);
        node.setAction(action);
        node.setValues(TreeTablePanel.splitString(text));
        node.setAttributes(image, bold);

        if (sortOnInsert)
        {
            insertSorted(node);
        }

        rows.removeAllElements();
        collectVisible(this.rootNode, rows);
        rowsImage = null;
        repaint();
    }


    /**
     * Unlinks the node from its sibling chain and updates the parent's firstChild and lastChild or
     * rootNode as needed. An expanded parent is collapsed first, while the node is still linked,
     * so removeRows takes out the right count of visible descendants at the parent's index. The
     * parent is then reopened after unlinking, which collects its children without the removed
     * node.
     */
    void removeRow(TreeRow row)
    {
        DataRow node = (DataRow)row;
        if (node == null) return;

        DataRow parentNode = node.parent;
        DataRow prevNode = node.prev;

        boolean expand = false;

        if (parentNode != null)
        {
            if (parentNode.expanded)
            {
                setExpanded(parentNode, false);
                expand = true;
            }
            if (parentNode.lastChild == node)
            {
                parentNode.lastChild = prevNode;
            }

            if (parentNode.firstChild == node)
            {
                parentNode.firstChild = node.next;
                if (node.next != null)
                {
                    node.next.prev = prevNode;
                }
            }
            else
            {
                prevNode.next = node.next;
                if (node.next != null)
                {
                    node.next.prev = prevNode;
                }
            }

            // A parent left with no children goes back to type 2 when nested or 0 when top-level,
            // and is not reopened.
            if (parentNode.firstChild == null)
            {
                if (parentNode.parent != null)
                {
                    parentNode.setNodeType(2);
                }
                else
                {
                    parentNode.setNodeType(0);
                }
                expand = false;
            }
        }
        else
        {
            // For a top-level node the chain start, rootNode, moves to the next sibling when the
            // removed node was first.
            if (node == rootNode)
            {
                rootNode = node.next;
                if (node.next != null)
                {
                    node.next.prev = null;
                    node.next.parent = null;
                }
            }
            else
            {
                prevNode.next = node.next;
                if (node.next != null)
                {
                    node.next.prev = prevNode;
                }
            }
        }

        // The node and every descendant are deselected, since they leave the tree with it.
        deselectRow(node);

        deselectSubtree(node.firstChild);
        node = null;

        if (parentNode != null)
        {
            if (expand)
            {
                setExpanded(parentNode, true);
            }
        }
        else
        {
            // A top-level removal has no parent to reopen, so the visible list is rebuilt from
            // rootNode.
            rows.removeAllElements();
            collectVisible(rootNode, rows);
        }

        rowsImage = null;
        repaint();
    }


    /**
     * Depth-first walk over the given node, its later siblings and all their descendants,
     * deselecting each one.
     */
    void deselectSubtree(DataRow node)
    {
        while (node != null)
        {
            deselectRow(node);
            deselectSubtree(node.firstChild);
            node = node.next;
        }
        node = null;
    }


    /**
     * Climbs parent links and sets the expanded flag on each closed ancestor, stopping at the
     * first ancestor already expanded or at the top. It touches only flags and never rows.
     * Example: with C under closed B under closed top-level A, B and A are flagged and A is
     * returned; if B was already expanded, B is returned and nothing changes. A top-level row
     * passed in is itself flagged and returned.
     */
    DataRow expandAncestors(DataRow row)
    {
        DataRow lastNode = null;
        while (row != null)
        {
            lastNode = row.parent;
            if ((lastNode == null) || (lastNode.expanded)) break;
            lastNode.expanded = true;
            row = lastNode;
        }
        if (lastNode == null)
        {
            row.expanded = true;
            lastNode = row;
        }
        return lastNode;
    }


    /**
     * Pre-order walk of a sibling chain that descends only into expanded nodes, which gives
     * display order. Example: A expanded with children A1 and A2, then B collapsed with child B1,
     * gives A, A1, A2, B.
     */
    void collectVisible(DataRow row, Vector rows)
    {
        while (row != null)
        {
            rows.addElement(row);
            if (row.expanded)
            {
                collectVisible(row.firstChild, rows);
            }
            row = row.next;
        }
    }


    /**
     * Same pre-order walk as collectVisible but ignoring expanded flags, so every node from the
     * given chain downward is appended.
     */
    void collectAll(DataRow row, Vector rows)
    {
        while (row != null)
        {
            rows.addElement(row);
            collectAll(row.firstChild, rows);
            row = row.next;
        }
    }


    /**
     * Adds the given node first, then its children. With recursive true the whole subtree is
     * added, otherwise only direct children. A null row adds nothing.
     */
    void collectChildren(DataRow row, Vector rows, boolean recursive)
    {
        if (row != null)
        {
            rows.addElement(row);
            row = row.firstChild;
        }
        while (row != null)
        {
            // In recursive mode each child re-enters collectChildren, which adds that child first
            // and then its own subtree.
            if (recursive)
            {
                collectChildren(row, rows, recursive);
            }
            else
            {
                rows.addElement(row);
            }
            row = row.next;
        }
    }


    /**
     * Resolves an id in a fixed order: "header_row" gives the header, then the active input row by
     * name, then a pre-order scan of the whole tree. When names repeat the first match in
     * pre-order wins, and a null id gives null.
     */
    TreeRow findRow(String rowId)
    {
        if (rowId == null) return null;

        if (rowId.equals("header_row"))
        {
            return header;
        }

        if ((inputRowActive) && (inputRow != null))
        {
            if (rowId.equals(inputRow.name))
            {
                return inputRow;
            }
        }

        Vector allRows = new Vector();
        collectAll(rootNode, allRows);

        TreeRow row = null;

        for (int i = 0; i < allRows.size(); i++)
        {
            row = (TreeRow)allRows.elementAt(i);
            if (rowId.equals(row.name))
            {
                return row;
            }
        }
        row = null;
        return null;
    }


    /**
     * Matches on the tree cell's value rather than on the row name, and returns the name of the
     * first matching node in pre-order, or null.
     */
    String findKey(String nodeValue)
    {
        if (nodeValue == null) return null;
        Vector nodes = new Vector();
        collectAll(rootNode, nodes);

        for (int i = 0; i < nodes.size(); i++)
        {
            DataRow node = ((DataRow)nodes.elementAt(i));
            if (nodeValue.equals(node.getTreeCell().value))
                return node.name;
        }
        return null;
    }


    /**
     * Names of all nodes in pre-order, with the delimiter only between them: three rows A, B, C
     * and "," give "A,B,C", and an empty tree gives "".
     */
    String joinRowIds(String delimiter)
    {
        Vector allRows = new Vector();
        String ids = "";

        collectAll(rootNode, allRows);

        for (int i = 0; i < allRows.size(); i++)
        {
            ids += ((DataRow)allRows.elementAt(i)).name;

            if (i != allRows.size() - 1)
            {
                ids += delimiter;
            }
        }
        return ids;
    }


    boolean rowExists (String rowID)
    {
        if (findRow(rowID) == null)
            return false;
        else
            return true;
    }

    /**
     * Sorts every sibling chain in the tree, children included, then rebuilds the visible list
     * from the new rootNode.
     */
    void sortByColumn (int sortColumnIn, boolean sortDesc)
    {
        sortChildren (rootNode, sortColumnIn, sortDesc);
        rows.removeAllElements();
        collectVisible(rootNode, rows);
        rowsImage = null;
        repaint();
    }

    void sortChildren(DataRow row, int sortCol, boolean sortDesc)
    {
        sortNodes(row, sortCol, sortDesc, true);
    }

    /**
     * The row passed in must be the first of a sibling chain. The chain is gathered into dRows,
     * recursing first into each member's child chain when asked, then a permutation is computed
     * and prev, next and the parent's or tree's end pointers are relinked. A null row, or a chain
     * of one, is left as it is.
     */
    void sortNodes(DataRow row, int sortCol, boolean sortDesc, boolean sortChildren)
    {

        if (row == null) return;

        Vector dRows = new Vector();
        DataRow rootRow = row;

        while (row != null)
        {
            if (sortChildren)
            {
                sortChildren(row.firstChild, sortCol, sortDesc);
            }

            dRows.addElement(row);
            row = row.next;
        }

        int listSize = dRows.size();

        if (listSize < 2)
        {
            return;
        }

        // The index array starts as the identity, and the sort helpers permute it; the relinking
        // below reads sortIndex[k] as the dRows position of the row that goes to place k.
        int[] sortIndex = new int[listSize];

        for (int i = 0; i < sortIndex.length; i++)
        {
            sortIndex[i] = i;
        }

        // Numeric columns parse cell text as a double, and text that fails to parse sorts as 0;
        // values "12", "abc", "3.5" sort as 12, 0, 3.5.
        if (columns[sortCol].numericSort)
        {
            double[] sortData = new double[listSize];
            for (int i = 0; i < sortData.length; i++)
            {
                JCell cell = (JCell) ((DataRow)dRows.elementAt(i)).cells.elementAt(sortCol);
                double cellValue;
                try
                {
                    cellValue = Double.valueOf(cell.getValue()).doubleValue();
                }
                catch (Exception ex)
                {
                    cellValue = 0;
                }
                sortData[i] = cellValue;
            }
            sortIndices(sortIndex, sortData, sortDesc);
        }
        else
        {
            // The dateSort flag selects date sorting here. The column's inputFormat is used as
            // the SimpleDateFormat pattern, with the column locale when one is set; without a
            // pattern the default date format is used.
            if (columns[sortCol].dateSort) //isDate
            {
                double[] sortData = new double[listSize];

                DateFormat format;
                if (columns[sortCol].inputFormat == null)
                {
                     format = new SimpleDateFormat();
                }
                else if (columns[sortCol].locale == null)
                {
                     format = new SimpleDateFormat(columns[sortCol].inputFormat);
                }
                else
                {
                    format = new SimpleDateFormat(columns[sortCol].inputFormat, columns[sortCol].locale);
                }

                for (int i=0;i<sortData.length;i++)
                {
                    JCell cell = (JCell)((DataRow)dRows.elementAt(i)).cells.elementAt(sortCol);
                    double cellValue;
                    try
                    {
                        // Parsed dates compare by their millisecond time, and unparsable text
                        // sorts as time 0.
                        cellValue = format.parse(cell.getValue()).getTime();
                    }
                    catch (Exception ex)
                    {
                        cellValue = 0;
                    }
                    sortData[i] = cellValue;
                }
                sortIndices(sortIndex, sortData, sortDesc);
            }
            else
            {
                // Other columns compare the raw cell text through sortIndicesText.
                String[] s = new String[listSize];

                for (int i = 0; i < s.length; i++)
                {
                    JCell cell = (JCell)((DataRow)dRows.elementAt(i)).cells.elementAt(sortCol);
                    s[i] = cell.getValue();
                }
                sortIndicesText(sortIndex, s, sortDesc);
            }

        }

        // relink the siblings in sorted order
        for (int i = 1; i < sortIndex.length - 1; i++)
        {
            row = (DataRow)dRows.elementAt(sortIndex[i]);
            row.prev = (DataRow)dRows.elementAt(sortIndex[i - 1]);
            row.next = (DataRow)dRows.elementAt(sortIndex[i + 1]);
        }

        // The ends are set apart because the first row has no prev and the last no next; with two
        // rows the loop above does not run and these two blocks link the pair. Example: sortIndex
        // {2,0,1} makes dRows[2] first, then dRows[0], then dRows[1] last.
        row = (DataRow)dRows.elementAt(sortIndex[0]);
        row.prev = null;
        row.next = (DataRow)dRows.elementAt(sortIndex[1]);

        row = (DataRow)dRows.elementAt(sortIndex[sortIndex.length - 1]);
        row.prev = (DataRow)dRows.elementAt(sortIndex[sortIndex.length - 2]);
        row.next = null;

        // rootRow is the chain's former first row, and its parent is shared by every sibling, so
        // that parent gets the new ends; a top-level chain instead moves rootNode.
        if (rootRow.parent != null)
        {
            rootRow.parent.firstChild = (DataRow)dRows.elementAt(sortIndex[0]);
            rootRow.parent.lastChild = (DataRow)dRows.elementAt(sortIndex[sortIndex.length - 1]);
        }
        else {
            rootNode = (DataRow)dRows.elementAt(sortIndex[0]);
        }
    }


    void toggleSort(int column)
    {
    }


    /**
     * Resorts only the chain that holds the node, without touching children, using the current
     * sort header column and direction; with no sortedHeader the order is left alone.
     */
    void insertSorted(TreeRow node)
    {
        if (sortedHeader == null) return;
        if (((DataRow)node).parent == null)
        {
            sortNodes(rootNode, sortedHeader.columnIndex, sortDescending, false);
        }
        else
        {
            sortNodes(((DataRow)node).parent.firstChild, sortedHeader.columnIndex, sortDescending, false);
        }
    }


    /**
     * Strict ancestry: a node is not its own ancestor, and the walk follows parent links up to the
     * top.
     */
    boolean isAncestor(DataRow parent, DataRow treeRow)
    {
        if ((parent == null) || (treeRow == null)) return false;

        while (treeRow.parent != null)
        {
            if (treeRow.parent == parent) return true;
            treeRow = treeRow.parent;
        }
        return false;
    }


    /**
     * Drops the focus and the multi-select keys that point into the node's subtree; because
     * isAncestor is strict, the node's own focus or key is kept.
     */
    void clearReferences(DataRow node)
    {
        if (isAncestor(node, (DataRow)focusedRow))
        {
            focusedRow = null;
        }

        if ((multiSelect) && (!selectedKeys.isEmpty()))
        {
            for (Enumeration enu = selectedKeys.keys() ; enu.hasMoreElements() ;)
            {
                String key = (String) enu.nextElement();
                if (isAncestor(node, (DataRow)findRow(key)))
                {
                    selectedKeys.remove(key);
                }
            }
        }
    }


    /**
     * On open, the rows about to appear (the child chain plus expanded descendants) are gathered,
     * the node is flagged open, and they are inserted at the node's index in rows. On close, the
     * same gathering gives the count that removeRows takes out at the node's index. Open and close
     * events fire after rows are updated.
     */
    void toggleNode(DataRow node)
    {
        Vector childRows = new Vector();
        if (!node.expanded)
        {
            setCursor (Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
            try
            {
               collectVisible(node.firstChild, childRows);
               node.setOpen(true);
               insertRows(childRows, rows.indexOf(node));
            }
            finally
            {
               // The finally block restores the normal cursor even when collecting or inserting
               // rows throws.
               setCursor (Cursor.getPredefinedCursor(cursorType));
            }
            fireOpen(node.name);
        }
        else
        {
            collectVisible(node.firstChild, childRows);
            removeRows(childRows.size(), rows.indexOf(node));
            node.setOpen(false);
            fireClose(node.name);
        }

        // The toggled node and every row just shown or hidden get their hidden mark recomputed.
        if ((syncChildren))
        {
            updateNodeState(node);

            for (int k = 0; k < childRows.size(); k++)
            {
                updateNodeState((DataRow)childRows.elementAt(k));
            }
        }

        // An edit in progress is committed, since rows below the node have shifted.
        if (editable)
        {
            commitEdit();
        }
        repaint();
    }

    /**
     * Below the header and in the tree column, a press on the open control of a node with children
     * or a folder toggles it and returns without calling the superclass, so the press does not
     * also select the row.
     */
    public void mousePressed(MouseEvent event)
    {
        if (event.getY() > getHeaderHeight())
        {
            DataRow node = (DataRow)rowAtY(event.getY());
            if ((node != null) && (columnAtX(event.getX()) == 0))
            {
                Point point = toCellPoint(event.getPoint());
                if (((node.firstChild != null) || (node.folder)) &&
                     node.getTreeCell().isOpenPoint(point.x, point.y) )
                {
                    toggleNode(node);
                    return;
                }

                // A checkbox hit toggles the check and reports it through the check handler
                // instead of selecting the row.
                if (node.getTreeCell().isCheckboxHit(point))
                {
                    node.toggleChecked();
                    notifyCheck(node);
                    return;
                }
            }
        }
        super.mousePressed(event);
    }

    /**
     * The superclass handles the click first; a double click anywhere on a row with children or
     * marked folder then toggles it.
     */
    public void mouseClicked(MouseEvent event)
    {
        super.mouseClicked(event);

        if ((event.getY() > getHeaderHeight()) )
        {
            DataRow node = (DataRow)rowAtY(event.getY());
            if ((node != null) && (node.firstChild != null || node.folder) )
            {
                if (event.getClickCount() == 2)
                {
                    toggleNode(node);
                }
            }
        }
    }

    /**
     * Silent splice used by structural edits: no cursor change, no script events and no node-state
     * sync, unlike toggleNode.
     */
    private void setExpanded(DataRow row, boolean expanded)
    {
        if (((row.expanded ) && (expanded)) ||
            ((!row.expanded ) && (!expanded))) return;

        // A node that is not shown (inside a closed branch) only changes its open flag.
        if (rows.indexOf(row) < 0)
        {
            row.setOpen(expanded);
            return;
        }

        // For a visible row the descendants that are or become visible are spliced in or out at
        // its index, the same way toggleNode does.
        Vector childRows = new Vector();
        collectVisible(row.firstChild, childRows);

        if (expanded)
        {
            row.setOpen(true);
            insertRows(childRows, rows.indexOf(row));
        }
        else
        {
            removeRows(childRows.size(), rows.indexOf(row));
            row.setOpen(false);
        }
    }


    /**
     * Leaves nodes without children and bold-mode nodes unchanged. An expanded node has its hidden
     * mark cleared, and a collapsed node has the mark set as soon as any descendant at any depth
     * is in bold mode.
     */
    void updateNodeState(DataRow node)
    {
        if ((node.firstChild == null)) return;

        if (node.isBoldMode()) return;

        if (node.expanded)
        {
            node.clearHiddenMark();
            return;
        }

        Vector allNodes = new Vector();
        collectAll(node.firstChild, allNodes);

        for (int k = 0; k < allNodes.size(); k++)
        {
            if (((DataRow)allNodes.elementAt(k)).isBoldMode())
            {
                node.setHiddenMark();
                return;
            }
        }
    }


    /**
     * Reports the node's bold mode, or false for an unknown id.
     */
    boolean isNodeVisible(String nodeId)
    {
        TreeRow node = (DataRow)findRow(nodeId);
        if (node != null) return node.isBoldMode();
        return false;
    }


    /**
     * Restyles one row and forces a full redraw; an unknown id is ignored.
     */
    void updateNode(String rowId, String image, String bold)
    {
        DataRow node = (DataRow)findRow(rowId);
        if (node == null) return;

        node.setAttributes(image, bold);
        rowsImage = null;
        repaint();
    }


    /**
     * Sends the tree cell's current check state, read after the toggle in mousePressed.
     */
    void notifyCheck(DataRow node)
    {
        fireCheck(node.name,
                       ((JTreeCell)node.cells.elementAt(0)).checkState);
    }


    boolean isChecked(String rowId)
    {
        DataRow node = (DataRow)findRow(rowId);

        if ((checkable) && (node != null))
        {
            if (node.isChecked()) return true;
        }
        return false;
    }


    /**
     * Checked names across the whole tree, using the root path of joinCheckedValues.
     */
    String getCheckedPaths(String delimiter)
    {
        return joinCheckedValues(delimiter, rootNode, true);
    }


    String getCheckedValues(String delimiter, String nodeId, boolean children)
    {
        return joinCheckedValues(delimiter, (DataRow)findRow(nodeId), children);
    }


    /**
     * With children set and the tree root given, every node in the tree is scanned. Otherwise
     * collectChildren gives the node plus either its subtree or its direct children, never its
     * siblings. The col counter puts the delimiter only between names: checked A and C with ","
     * give "A,C".
     */
    String joinCheckedValues(String delimiter, DataRow node, boolean children)
    {
        String checkedNodes = "";
        int col = 0;

        if ((checkable) && (node != null))
        {
            Vector allNodes = new Vector();

            if ((children) && (node == rootNode))
            {
                collectAll(node, allNodes);
            }
            else
            {
                collectChildren(node, allNodes, children);
            }


            for (int i = 0; i < allNodes.size(); i++)
            {
                DataRow checkedNode = (DataRow)allNodes.elementAt(i);

                if (checkedNode.isChecked())
                {
                    checkedNodes += ((col++ == 0) ? "" : delimiter) + checkedNode.name;
                }
            }
            return checkedNodes;
        }
        else
        {
            return checkedNodes;
        }
    }


    void setChecked(String rowId, boolean checked)
    {
        setCheckedRecursive(rowId, checked, 0);
    }


    /**
     * Mode 0 sets only the node, mode 1 the node and its whole subtree, and mode 2 the node and
     * its direct children. Any other mode sets nothing, but clearImages still runs, so check marks
     * are redrawn from the new state.
     */
    void setCheckedRecursive(String rowId, boolean checked, int mode)
    {
        DataRow node = (DataRow)findRow(rowId);

        if ((!checkable) || (node == null)) return;

        Vector allNodes = new Vector();

        if (mode == 0)
        {
            allNodes.addElement(node);
        }
        else
        if (mode == 1)
        {
            collectChildren(node, allNodes, true);
        }
        else if (mode == 2)
        {
            collectChildren(node, allNodes, false);
        }

        for (int i = 0; i < allNodes.size(); i++)
        {
            DataRow checkedNode = (DataRow)allNodes.elementAt(i);
            checkedNode.setChecked(checked);
        }
        clearImages();
    }


    /**
     * Neighbour lookups by id, here and in the next three methods: each returns null when the id
     * is unknown or the relative does not exist. Previous and next stay within the node's own
     * sibling chain.
     */
    String getParentKey(String rowId)
    {
        DataRow curRow = (DataRow)findRow(rowId);
        if (curRow != null) curRow = curRow.parent;
        if (curRow == null) return null;
        return curRow.name;
    }


    String getFirstChildKey(String rowId)
    {
        DataRow curRow = (DataRow)findRow(rowId);
        if (curRow != null) curRow = curRow.firstChild;
        if (curRow == null) return null;
        return curRow.name;
    }


    String getPreviousKey(String rowId)
    {
        DataRow curRow = (DataRow)findRow(rowId);
        if (curRow != null) curRow = curRow.prev;
        if (curRow == null) return null;
        return curRow.name;
    }

    String getNextKey(String rowId)
    {
        DataRow curRow = (DataRow)findRow(rowId);
        if (curRow != null) curRow = curRow.next;
        if (curRow == null) return null;
        return curRow.name;
    }

    /**
     * Right opens the focused row and left closes it; a row already so is left alone.
     */
    void scrollHorizontal(boolean right)
    {
        if (focusedRow != null && ((DataRow)focusedRow).expanded != right)
        {
            toggleNode((DataRow)focusedRow);
        }
    }

    /**
     * Stores the alignments and pushes them to every row, including rows inside collapsed
     * branches, then redraws.
     */
    void setColumnAligns(String[] aligns)
    {
        this.columnAligns = aligns;

        Vector allNodes = new Vector();
        collectAll(rootNode, allNodes);

        for (int i = 0; i < allNodes.size(); i++)
        {
             TreeRow row = (TreeRow)allNodes.elementAt(i);
             row.setHorAligns(this.columnAligns);
        }
        rowsImage = null;
        repaint();

    }


    /**
     * Calls the superclass joinRowIds, not the tree version above.
     */
    String getValues(String delim)
    {
        return super.joinRowIds(delim);
    }


    /**
     * Keys are handled in array order, and the lookup is the superclass findRow. Unknown and
     * already expanded keys are skipped, and each remaining node goes through toggleNode, so an
     * open event fires for every key that is opened.
     */
    void expandKeys(String[] keys)
    {
        if (keys == null) return;

        for(int i=0; i < keys.length; i++)
        {
            DataRow node = (DataRow)super.findRow(keys[i]);
            if (node == null) continue;
            if (node.expanded) continue;
            toggleNode(node);
        }
    }


    void expandKey(String key)
    {
        DataRow node  = (DataRow)super.findRow(key);
        if (node == null) return;
        if (node.expanded) return;
        toggleNode(node);
    }


    void collapseKey(String key)
    {
        DataRow node  = (DataRow)super.findRow(key);
        if (node == null) return;
        if (node.expanded)
        {
            toggleNode(node);
        }
    }


    String getExpandedKeys(String delim)
    {
        // joinExpandedKeys puts the delimiter before every name; expanded A and A1 with "/" give
        // "/A/A1", trimmed below to "A/A1".
        String keys = joinExpandedKeys(delim, rootNode);

        // Drops the leading delimiter.
        if (keys.length() > 0) keys = keys.substring(delim.length());
        return keys;
    }


    /**
     * Pre-order over a sibling chain that descends only into expanded nodes, so an expanded node
     * under a collapsed ancestor is left out.
     */
    String joinExpandedKeys(String delim, DataRow row)
    {
        String keys = "";
        while (row != null)
        {
            if (row.expanded)
                keys += delim + row.name + joinExpandedKeys(delim, row.firstChild);
            row = row.next;
        }
        return keys;
    }


    /**
     * Length of the top-level sibling chain, 0 for an empty tree.
     */
    int rootCount()
    {
      int i = 0;
      DataRow row = rootNode;
      while (row != null)
      {
          row = row.next;
          i++;
      }
      return i;
    }


    /**
     * Counts direct children only, giving 0 for a null row or a leaf.
     */
    int childCount(DataRow row)
    {
      int i =0;
      if (row != null)
      {
          row = row.firstChild;
          while (row != null)
          {
              row = row.next;
              i++;
          }
      }
      else
      {
        return i;
      }
      return i;
    }


    /**
     * Names below a node, with grandchildren and deeper when recursive, each node directly
     * followed by its own descendants. Example: A with children B (which holds D) and C, recursive
     * with ",": keys becomes ",B", then ",B,D", then ",B,D,C", and the trim gives "B,D,C".
     */
    String joinDescendants(DataRow row, boolean recursive, String delimiter)
    {
      String keys = "";
      if (row != null)
      {
        row = row.firstChild;
        while (row != null)
        {
          keys += delimiter + row.name;
          if (recursive)
          {
            String k = joinDescendants(row, recursive, delimiter);
            if (k.length() > 0)
              keys += delimiter + k;
          }
          row = row.next;
        }
      }
      if (keys.length() > 0)
        keys = keys.substring(delimiter.length());
      return keys;
    }


    void fireCheck(String rowId, int state)
    {
        // The argument string is script source: the escaped row id in single quotes, then the
        // numeric check state.
        String call = "'" + escapeScriptText(rowId) + "'," + state;
        evalScript(checkHandler, call);
    }


    /**
     * The escaped row id in single quotes is the only argument passed to the open handler, and
     * fireClose does the same for the close handler.
     */
    void fireOpen(String rowID)
    {
       evalScript(openHandler, "'" + escapeScriptText(rowID) + "'");
    }


    void fireClose(String rowID)
    {
       evalScript(closeHandler, "'" + escapeScriptText(rowID) + "'");
    }

    /**
     * Returns a new vector of every node in pre-order, including rows hidden inside collapsed
     * branches.
     */
    Vector getRows()
    {
       Vector vec = new Vector();
       collectAll(rootNode, vec);
       return vec;
    }


    /**
     * A column change recomputes tree-cell types and the visible list through reload.
     */
    void onColumnsChanged()
    {
        reload();
    }

  /**
   * Column 0 holds the tree cell that the code reads as a JTreeCell, so it cannot be removed.
   */
  void removeColumn(int col)
  {
     if (col == 0) return;
     super.removeColumn(col);
  }

  void resetAll()
  {
    // The superclass is reset first, then the tree is dropped by clearing rootNode.
    super.resetAll();
    rootNode = null;
  }

    /**
     * The URL doubles as the cache key.
     */
    void loadImage2(String image)
    {
        cacheImage(image, image);
    }


    /**
     * A null key or URL stores nothing, and an existing key is not reloaded. A failed load returns
     * null and is not stored, so a later call with the same key tries again.
     */
    void cacheImage(String url, String key)
    {
        if ((key == null) || (url == null)) return;

        if (nodeImages.get(key) != null) return;

        Image image = loadImage(url);

        if (image != null)
        {
            nodeImages.put(key, image);
        }
    }


    /**
     * The folder flag makes refreshTree and the mouse handlers treat the row as expandable even
     * without children; the type is set at once, but nothing here repaints.
     */
    void markFolder(String rowId)
    {
      DataRow node  = (DataRow)findRow(rowId);
      if (node == null) return;
      node.folder = true;
      node.getTreeCell().setType(1);
    }


    /**
     * Swaps the node with its previous sibling. Example: chain X, P, N, Q becomes X, N, P, Q:
     * Q.prev becomes P, X.next becomes N, P.next becomes Q, and N's links are set around P. The
     * node becomes the parent's firstChild, or rootNode, when nothing precedes it, and P becomes
     * lastChild when it ends up last.
     */
    void moveRowUp(String key)
    {
      DataRow node = (DataRow)findRow(key);
      if (node == null) return;
      if (node.prev == null) return;

      if (node.next != null)
      {
        node.next.prev = node.prev;
      }
      if (node.prev.prev != null)
      {
        node.prev.prev.next = node;
      }

      node.prev.next = node.next;
      node.next = node.prev;
      node.prev = node.prev.prev;
      node.next.prev = node;
      if (node.prev == null)
      {
        if (node.parent != null)
        {
          node.parent.firstChild = node;
        }
        else
        {
          rootNode = node;
        }
      }
      if (node.next.next == null)
      {
        if (node.parent != null)
        {
          node.parent.lastChild = node.next;
        }
      }
      reload();
    }


    /**
     * Mirror of moveRowUp that swaps with the next sibling: X, N, Q, Y becomes X, Q, N, Y, with
     * firstChild or rootNode and lastChild updated at the ends.
     */
    void moveRowDown(String key)
    {
      DataRow node = (DataRow)findRow(key);
      if (node == null) return;
      if (node.next == null) return;

      if (node.prev != null)
      {
        node.prev.next = node.next;
      }
      if (node.next.next != null)
      {
        node.next.next.prev = node;
      }

      node.next.prev = node.prev;
      node.prev = node.next;
      node.next = node.next.next;
      node.prev.next = node;
      if (node.prev.prev == null)
      {
        if (node.parent != null)
        {
          node.parent.firstChild = node.prev;
        }
        else
        {
          rootNode = node.prev;
        }
      }
      if (node.next == null)
      {
        if (node.parent != null)
        {
          node.parent.lastChild = node;
        }
      }
      reload();
    }


    /**
     * Unlinks the node from its chain and relinks it beside node2, so it can change parent.
     * Nothing happens when either id is unknown or both name the same node.
     */
    void moveNode(String key, String key2, boolean after)
    {
      DataRow node = (DataRow)findRow(key);
      DataRow node2 = (DataRow)findRow(key2);
      if ((node == null) || (node2 == null) || (node == node2)) return;

      // An only child leaves its parent empty, so the parent's folder flag and child pointers are
      // cleared and its type resets to 0 at top level or 2 when nested.
      if ((node.prev == null) && (node.next == null) && (node.parent != null))
      {
        node.parent.folder = false;
        node.parent.firstChild = null;
        node.parent.lastChild = null;
        node.parent.getTreeCell().setType ( (node.parent.parent == null ? 0 : 2) );
      }
      else
      {
        if (node.prev != null)
        {
          node.prev.next = node.next;
        }
        else
        if (node.parent != null)
        {
          node.parent.firstChild = node.next;
        }
        else
        {
          rootNode = node.next;
        }

        if (node.next != null)
        {
          node.next.prev = node.prev;
        }
        else
        if (node.parent != null)
        {
          node.parent.lastChild = node.prev;
        }
      }

      // With after true the node is linked right after node2, with false right before. Either way
      // the node takes node2's parent and level.
      if (after)
      {
        node.next = node2.next;
        node.prev = node2;
        node.parent = node2.parent;
        if (node2.next != null)
        {
          node2.next.prev = node;
        }
        else
        if (node2.parent != null)
        {
          node2.parent.lastChild = node;
        }
        node2.next = node;
      }
      else
      {
        node.prev = node2.prev;
        node.next = node2;
        node.parent = node2.parent;
        if (node2.prev != null)
        {
          node2.prev.next = node;
        }
        else
        if (node2.parent != null)
        {
          node2.parent.firstChild = node;
        }
        else
        {
          rootNode = node;
        }
        node2.prev = node;
      }

      // The node takes node2's level, and reload then recomputes every cell type and the visible
      // list for the new layout.
      node.setLevel(node2.getLevel());
      reload();
    }

}
