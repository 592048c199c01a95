package com.evlaro.treetable;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * The super-header rows above the table's main header, top to bottom in the order added. The main
 * header is the bottom row of the header area.
 */
class HeaderLayout {
    TreeTablePanel table;
    Vector rows = new Vector();

    HeaderLayout(TreeTablePanel table) {
        this.table = table;
    }

    /**
     * One cell per column, in a fixed order that column drags do not change: label k sits in the
     * first column of its group and spans spans[k] columns, 1 when missing, unparsable or below 1.
     */
    ColumnDividerRow buildHeader(String[] labels, String[] spans) {
        ColumnDividerRow row = new ColumnDividerRow(table, table.columnCount);
        row.visibleColumns = new int[table.columnCount];
        for (int i = 0; i < row.visibleColumns.length; i++)
            row.visibleColumns[i] = i;
        for (int k = 0, column = 0; labels != null && k < labels.length && column < table.columnCount; k++) {
            JCell cell = row.getCell(column);
            cell.setValueSafe(labels[k]);
            try {
                cell.span = Math.max(1, Integer.parseInt(spans[k]));
            } catch (Exception e) {}
            column += cell.span;
        }
        rows.addElement(row);
        return row;
    }

    int getHeaderHeight() {
        int height = table.header.height;
        for (int i = 0; i < rows.size(); i++)
            height += ((TreeRow) rows.elementAt(i)).height;
        return height;
    }

    void paintHeader(Graphics ig, Graphics g) {
        Rectangle bounds = ig.getClipBounds();
        int gridWidth = table.getWidth();
        int y = 0;
        for (int i = 0; i <= rows.size(); i++) {
            TreeRow row = i < rows.size() ? (TreeRow) rows.elementAt(i) : table.header;
            ig.setClip(0, y, gridWidth, row.height);
            row.paint(ig, table);
            y += row.height;
        }
        if (table.inputRowActive) {
            ig.setClip(bounds);
            ig.setColor(table.colors.background);
            ig.fillRect(gridWidth, y, bounds.width - gridWidth, bounds.height - y);
            table.paintInputRow(ig, y);
        }
        if (bounds.width > gridWidth) {
            ig.setClip(gridWidth, 0, bounds.width - gridWidth, y);
            if (table.fillHeaderSpace) {
                table.emptyHeaderCell.draw(ig, table);
            } else {
                ig.setColor(table.colors.background);
                ig.fillRect(gridWidth, 0, bounds.width - gridWidth, y);
            }
        }
    }

    /**
     * The drop positions that keep the dragged column inside its group of the lowest super-header
     * row: x the lowest, y the highest.
     */
    Point getDropRange(ColumnDividerRow header) {
        int position = table.columnOrder[header.columnIndex];
        TreeRow row = (TreeRow) rows.lastElement();
        for (int i = 0; i < row.cells.size(); ) {
            int span = row.getCell(i).span;
            if (position < i + span)
                return new Point(i, i + span);
            i += span;
        }
        return new Point(0, table.columnCount);
    }
}
