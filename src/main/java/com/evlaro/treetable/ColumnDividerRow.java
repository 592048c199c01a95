/*
 * Header row of EvalCell cells that lets a column be dragged to a new display position. startDrag
 * records the dragged column and where the pointer grabbed it. While dragging is true, paint reads
 * mouseX from setMouseX, picks the gap under the pointer and stores it in dropIndex. stopDrag then
 * moves the column into that gap. All of them rely on the table's columnOrder (model index to
 * display position) and visibleColumns (display position to model index) staying inverse to each
 * other.
 */
package com.evlaro.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class ColumnDividerRow extends TreeRow {
    boolean dragging = false;
    int dragOffset;
    int columnIndex;
    int mouseX;
    int dropIndex;
    /**
     * Creates length blank header cells; the TreeTablePanel constructor instead starts with no
     * cells.
     */
    public ColumnDividerRow(Component t, int length) {
	table = (TreeTablePanel)t;
	for (int i = 0; i < length; i++)
	    cells.addElement(new EvalCell(this));
    }
    public ColumnDividerRow(Component table, String[] cells) {
    	this.table = (TreeTablePanel)table;
	for (int i = 0; i < cells.length; i++) {
	    this.cells.addElement(new EvalCell(this, cells[i]));
	}
    }
    public ColumnDividerRow(TreeTablePanel t) {
	super(t);
    }
    public JCell addCell() {
	EvalCell cell = new EvalCell(this);
	cells.addElement(cell);
	return cell;
    }
    Color getHeaderColor() {
	return table.colors.headerColor;
    }
    /**
     * dragOffset becomes x minus the widths of the columns left of this one in display order, so
     * it is the pointer's distance from the column's left edge: with 50 and 80 pixel columns
     * before it and x = 150, it is 20.
     */
    void startDrag(int i, int x) {
	columnIndex = i;
	dropIndex = table.columnOrder[columnIndex];
	
	dragOffset = x;
	for (int j = 0; j < table.columnOrder[columnIndex]; j++)
	    dragOffset -= table.columnWidths[table.visibleColumns[j]];
    }
    /**
     * After a drag, the column moves to the drop position; the columns between shift by one.
     */
    void stopDrag(int x) {
	if (dragging) {
	    int from = table.columnOrder[columnIndex];
	    // dropIndex counts gaps, so a drop right of the start subtracts one for the slot the
	    // column leaves: from = 1 and dropIndex = 4 give to = 3, and positions 2 and 3 shift left
	    // to 1 and 2.
	    int to = dropIndex > from ? dropIndex - 1 : dropIndex;
	    int step = to > from ? 1 : -1;
	    for (int p = from; p != to; p += step) {
		table.visibleColumns[p] = table.visibleColumns[p + step];
		table.columnOrder[table.visibleColumns[p]] = p;
	    }
	    table.visibleColumns[to] = columnIndex;
	    table.columnOrder[columnIndex] = to;
	}
    	dragging = false;
    }
    void setMouseX(int x) {
		mouseX = x;
	}
    public void paint(Graphics g, Component table) {
		// The clip is read before super.paint, because TreeRow.paint replaces it for every cell it
		// draws.
		Rectangle bounds = g.getClipBounds();
		super.paint(g, table);
	
		if (dragging) {
		    int left = 0;
		    // Starts at the column count, so a pointer past the last column drops at the end, with
		    // left equal to the full width.
		    int newIndex = this.table.columnWidths.length;
		    int dragLeft = mouseX - this.table.scrollX;
		    for (int i = 0; i < newIndex; i++) {
				int realIndex = this.table.visibleColumns[i];
				if (left + this.table.columnWidths[realIndex] > dragLeft) {
				    newIndex = i;
				    break;
				}
				left += this.table.columnWidths[realIndex];
	    	}
		    
		    Color markerColor = Color.blue;
		    Point r = null;
		    // A gap outside the helper's allowed range is clamped and the marker turns red.
		    if (this.table.layoutHelper != null) {
		        r = this.table.layoutHelper.getDropRange(this);
		        if (newIndex < r.x) {
		    		newIndex = r.x;
		    		markerColor = Color.red;
		        } else if (newIndex > r.y) {
		    		newIndex = r.y;
		    		markerColor = Color.red;
			    }
		    }
		    dropIndex = newIndex;
	    
		    // Keeps the 3 pixel marker, drawn from left - 2, inside the row at its first and last
		    // edges.
		    if (left == 0)
		    	left = 2;
		    if (newIndex == this.table.columnWidths.length)
		    	left--;
	   
		    g.setClip(left - 2, bounds.y, 3, height);
		    g.setColor(markerColor);
		    g.fillRect(left - 2, bounds.y, 3, height);
		    
		    // Draws the dragged cell under the pointer, shifted back by dragOffset, without
		    // background so the row shows through.
		    g.setClip(bounds.x + mouseX - dragOffset, bounds.y, this.table.columnWidths[columnIndex], height);
		    EvalCell cell = (EvalCell)cells.elementAt(columnIndex);
		    cell.noBackground = true;
		    cell.draw(g, table);
		    cell.noBackground = false;
		}
    }
    /**
     * Unlike TreeRow, any change here repaints the whole table.
     */
    void notifyUpdate() {
	if (!updating && table != null) {
	    table.repaintAll();
	}
    }
}
