package com.evlaro.treetable;

/**
 * A node of the TreeGrid, linked to its parent, first and last child and previous and next
 * sibling. Cell 0 is the node's JTreeCell.
 */
class DataRow extends TreeRow {
    DataRow parent;
    DataRow firstChild;
    DataRow lastChild;
    DataRow prev;
    DataRow next;
    boolean expanded = false;
    boolean hasChildren = false;
    boolean folder = false;
    int level;
    /**
     * Key of the node's icon in TreeGrid.nodeImages.
     */
    String image;

    /**
     * Mode 0 links the node in as the last child of relative, mode 1 as the next sibling after
     * relative; a null relative leaves it a lone top-level node.
     */
    DataRow(String userData, String action, String name, DataRow relative, int mode, TreeGrid table, int level) {
        super(table);
        this.userData = userData;
        this.action = action;
        this.name = name;
        this.level = level;
        cells.addElement(new JTreeCell(this));
        for (int i = 1; i < table.columnWidths.length; i++)
            addCell();
        setHorAligns(table.columnAligns);
        if (relative == null)
            return;
        if (mode == 0) {
            parent = relative;
            prev = relative.lastChild;
            if (prev == null)
                relative.firstChild = this;
            else
                prev.next = this;
            relative.lastChild = this;
        } else {
            parent = relative.parent;
            prev = relative;
            next = relative.next;
            if (next != null)
                next.prev = this;
            else if (parent != null)
                parent.lastChild = this;
            relative.next = this;
        }
    }

    JTreeCell getTreeCell() {
        return (JTreeCell) cells.elementAt(0);
    }

    void setOpen(boolean open) {
        expanded = open;
    }

    int getLevel() {
        return level;
    }

    /**
     * The node's descendants move with it, one level further in at each step.
     */
    void setLevel(int level) {
        this.level = level;
        for (DataRow child = firstChild; child != null; child = child.next)
            child.setLevel(level + 1);
    }

    void setNodeType(int type) {
        getTreeCell().setType(type);
    }

    /**
     * bold "1" or "true" turns bold mode on, anything else off.
     */
    void setAttributes(String image, String bold) {
        this.image = image;
        ((TreeGrid) table).loadImage2(image);
        if ("1".equals(bold) || "true".equals(bold))
            enableBoldMode();
        else
            disableBoldMode();
    }

    boolean isChecked() {
        return getTreeCell().isChecked();
    }

    void setChecked(boolean checked) {
        getTreeCell().setChecked(checked);
    }

    void toggleChecked() {
        setChecked(!isChecked());
    }

    /**
     * Shows the node bold, or plain again, without changing its own bold mode.
     */
    void setHiddenMark() {
        boldAll();
    }

    void clearHiddenMark() {
        normalAll();
    }
}
