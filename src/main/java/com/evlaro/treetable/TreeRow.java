/*
 * A table row: a Vector of JCell objects in model-column order, owned by a TreeTablePanel that
 * supplies column widths, display order, scroll position and repaint calls. Bulk setters take one
 * array entry per model column. They change the cells between beginUpdate and endUpdate, so the
 * table gets one repaint request for this row at the end instead of one per cell. setRowHeight
 * makes the row taller; when the table justifies rows, paint rebuilds preferredHeight and may
 * shrink the row afterwards.
 */
package com.evlaro.treetable;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A row of JCell objects, indexed by model column; paint walks them in display order and lets a
 * cell span several columns.
 */
class TreeRow {
    /**
     * notifyUpdate and fireChanged do nothing while this is null.
     */
    TreeTablePanel table;
    public String name;
    String action = "";
    Vector cells = new Vector();
    String userData;
    /**
     * Created by the first setUserDataX call with a non-null value.
     */
    Hashtable userDataX;
    boolean selected = false;
    /**
     * While true, notifyUpdate does nothing, so a batch of changes ends in a single repaint.
     */
    boolean updating = false;
    boolean boldMode = false;
    int height = JCell.DEFHEIGHT;
    /**
     * Tracks the largest height asked for through setRowHeight; paint shrinks height to it when
     * the table justifies rows.
     */
    int preferredHeight = height;
    /**
     * When non-null, paint uses this order instead of the table's visibleColumns.
     */
    int[] visibleColumns;

    public TreeRow () {}
    public TreeRow(TreeTablePanel t) {
	table = t;
        cells.removeAllElements();
    }
    /**
     * A new cell copies the row's selection, so every cell of a selected row stays selected.
     */
    JCell addCell() {
	JCell cell = new JCell(this);
	cells.addElement(cell);
	if (selected)
	    cell.setSelect(true);
	return cell;
    }
    /**
     * Same as addCell.
     */
    JCell addNewCell() {
	JCell cell = new JCell(this);
    	cells.addElement(cell);
    	if (selected)
    	    cell.setSelect(true);
    	return cell;
    }
    /**
     * Each cell after i moves down one slot, so its columnIndex drops by one; removing index 1 of 4
     * cells decrements the two cells now at 1 and 2.
     */
    void removeCell(int i) {
	cells.removeElementAt(i);
	for (int j = i; j < cells.size(); j++)
	    getCell(j).columnIndex--;
    }
	    
    /**
     * A taller request takes effect at once and makes the table recompute scrollbars and drop
     * cached images. A shorter one only raises preferredHeight, floored at JCell.DEFHEIGHT. With
     * height 20, h = 30 sets both to 30, while h = 15 only lifts preferredHeight if it was below
     * 15.
     */
    void setRowHeight(int h) {
	if (height < h) {
		preferredHeight = h;
		height = h;
            table.updateScrollbars();
            table.clearImages();
	} else {
		if (preferredHeight < h) {
			preferredHeight = h;
		}
		if (preferredHeight < JCell.DEFHEIGHT)
			preferredHeight = JCell.DEFHEIGHT;
	}
    }
	    
    public TreeRow(Component table) {
        this(table, null);
    }
    /**
     * Makes one cell per table column. A non-null cells array needs at least that many entries or
     * indexing it throws. The table's column alignments are applied last.
     */
    public TreeRow(Component table, String[] cells) {
        this.table = (TreeTablePanel)table;
        boolean fillCells = cells != null;
        int length = this.table.columnWidths.length;
        beginUpdate();
        for (int i = 0; i < length; ++i) {
            if (fillCells) {
                this.cells.addElement(new JCell(this, cells[i]));
            } else {
                this.cells.addElement(new JCell(this));
            }
        }
        endUpdate();
        setHorAligns(this.table.columnAligns);
    }
          public TreeRow(String name,Component table,String action) {
        this(table);
        this.action=action;
        this.name=name;
              }

        public void setName(String name) {
          this.name=name;
        }

  public void setAction(String action) {
    this.action=action;
  }




    /**
     * With justify, preferredHeight restarts at 0 and is rebuilt during this pass; the row
     * shrinks at the end if it stays below height.
     */
    public void paint(Graphics g, Component table) {
       	if (this.table.justify)
    		preferredHeight = 0;
        int[] widths = ((TreeTablePanel)table).columnWidths;
        Rectangle bounds = g.getClipBounds();
        if (bounds == null)
            return;

        int cellOffset = 0;
        // Panel width minus the horizontal scroll; drawing stops once cellOffset passes it unless
        // offscreenMode asks for the whole row.
        int clientRight = ((TreeTablePanel)table).getSize().width - ((TreeTablePanel)table).scrollX;
        // visibleColumns, when set, replaces the table's visible column order
        int[] cOrder = visibleColumns != null ? visibleColumns : this.table.visibleColumns;
        // i advances in the span loop, so every span must be at least 1 and must not run past the
        // end of the order array. A row still being built stops at the first column it lacks.
        for (int i = 0; i < cells.size() && i < cOrder.length && cOrder[i] < cells.size(); ) {
        	int cellIndex = visibleColumns != null ? visibleColumns[i] : this.table.visibleColumns[i];
            JCell cell = (JCell) cells.elementAt(cellIndex);
            // With widths 40, 60 and 50 and a span of 2 at position 0, realWidth becomes 100 and i
            // moves on to 2.
            int realWidth = 0;
            int index = i;
            // a spanning cell takes the width of all the columns it covers
            for (int spanCounter = 0; spanCounter < cell.span; spanCounter++) {
            	int curIndex = visibleColumns != null ? visibleColumns[index + spanCounter] : this.table.visibleColumns[index + spanCounter];
            	int nextWidth = widths[curIndex];
                realWidth += nextWidth;
                i++;
            }
            
            // cellOffset starts at 0, so outside offscreenMode only zero-width cells at the very
            // start are skipped.
            if (((TreeTablePanel)table).offscreenMode || cellOffset + realWidth > 0) {
                // The clip stays set after the cell is drawn and is replaced for the next one.
                g.setClip(cellOffset + bounds.x, bounds.y, realWidth, height);
                
                cell.draw(g, table);
                
            }
            cellOffset += realWidth;

            if (!((TreeTablePanel)table).offscreenMode && cellOffset > clientRight)
                break;
        }

        // Shrinks to the rebuilt height and makes the table recompute scrollbars and cached
        // images.
        if (this.table.justify && preferredHeight < height) {
        	height = preferredHeight;
            this.table.updateScrollbars();
            this.table.clearImages();
        }
    }
    public void setSelected(boolean selected) {
        // An unchanged selection returns before any repaint is asked for.
        if (this.selected == selected)
            return;

        beginUpdate();
        this.selected = selected;
        for (int i=0; i < cells.size(); i++)
            ((JCell) cells.elementAt(i)).setSelect(selected);
        endUpdate();
    }

  /**
   * One value per cell, in model-column order.
   */
  String[] getValues (){
    String[] visVars=new String[cells.size()];
    for (int i=0;i<cells.size();i++){
      visVars[i]=((JCell)cells.elementAt(i)).getValue();
    }
    return visVars;
  }

    /**
     * Values beyond the cell count, or cells beyond the array, are left alone; one row repaint
     * follows.
     */
    public void setValues(String[] values) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < values.length; i++) {
            ((JCell)cells.elementAt(i)).setValue(values[i]);
        }
        endUpdate();
    }
        
        /**
         * Not wrapped in beginUpdate and endUpdate, so no row repaint is asked for here.
         */
        public void setValuesSafe(String[] values) {
        for (int i = 0; i < cells.size() && i < values.length; i++) {
            ((JCell)cells.elementAt(i)).setValueFiltered(values[i]);
        }
    }
        
    public void setLinks(String[] links) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < links.length; i++) {
            ((JCell) cells.elementAt(i)).setLink(links[i]);
        }
        endUpdate();
    }

    /**
     * An entry that makes a cell setter throw leaves that cell as it was, and the loop goes on;
     * the same holds for the other style setters below.
     */
    public void setBgColors(String[] bgColors) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < bgColors.length; i++) {
            try {
                ((JCell) cells.elementAt(i)).setBgColor(bgColors[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setBgImages(String[] bgImages) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < bgImages.length; i++) {
            try {
                ((JCell) cells.elementAt(i)).setBgImage(bgImages[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setTextColors(String[] textColors) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < textColors.length; i++) {
            try {
                ((JCell) cells.elementAt(i)).setTextColor(textColors[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setFonts(String[] fonts) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < fonts.length; i++) {
            try {
                ((JCell) cells.elementAt(i)).setFont(fonts[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setUnderlines(String[] underlines) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < underlines.length; i++) {
            // Only "1" turns underline on; null or any other text turns it off, and strikeThroughs
            // below work the same way.
            try {
                ((JCell) cells.elementAt(i)).underline = "1".equals(underlines[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setStrikeThroughs(String[] strikeThroughs) {
        beginUpdate();
        for (int i = 0; i < cells.size() && i < strikeThroughs.length; i++) {
            try {
                ((JCell) cells.elementAt(i)).strikeThrough = "1".equals(strikeThroughs[i]);
            } catch (Exception e) {}
        }
        endUpdate();
    }
    public void setHorAligns(String[] horAligns) {
        // A null array changes nothing and asks for no repaint.
        if (horAligns == null)
            return;
        beginUpdate();
        for (int i = 0; i < horAligns.length && i < cells.size(); i++) {
            ((JCell) cells.elementAt(i)).setHorAlign(horAligns[i]);
        }
        endUpdate();
    }
  public  String getAction() {
    return action;
  }
    public void boldAll() {
        beginUpdate();
        for (int i = 0; i < cells.size(); i++) {
            ((JCell) cells.elementAt(i)).setTextBold();
        }
        endUpdate();
    }
    /**
     * Records the flag and bolds every existing cell, with one repaint.
     */
    public void enableBoldMode() {
       boldMode = true;
       boldAll();
    }
    public void normalAll() {
        beginUpdate();
        for (int i = 0; i < cells.size(); i++) {
            ((JCell) cells.elementAt(i)).setTextNormal();
        }
        endUpdate();
    }
    public void disableBoldMode() {
       boldMode = false;
       normalAll();
    }
    public boolean isBoldMode() {
      return boldMode;
    }

    public boolean moveRow(int from, int to) {
        return false;
    }
    /**
     * Asks the table to repaint all rows, where notifyUpdate repaints only this one.
     */
    void fireChanged() {
    	if (table != null)
	    table.repaintRows();
    }
    void notifyUpdate() {
    	if (!updating && table != null) {
    	    table.repaintRow(this);
    	}
    }
	private void beginUpdate() {
        updating = true;
    }
    /**
     * The flag is cleared before notifyUpdate, or the repaint would be suppressed.
     */
    private void endUpdate() {
       updating = false;
	      notifyUpdate();
    }
    /**
     * A null value removes the key. Hashtable rejects null keys, so name must be non-null whenever
     * the map exists or is about to be created.
     */
    void setUserDataX(String name, String value) {
	if (value == null) {
	    if (userDataX != null) {
		userDataX.remove(name);
	    }
	} else {
	    if (userDataX == null) {
		userDataX = new Hashtable();
	    }
	    userDataX.put(name, value);
	}
    }
    /**
     * Entries past the cell count are ignored; a value parseInt rejects leaves that cell's span
     * unchanged, and one below 1 gives 1.
     */
    void setColSpans(String[] spans) {
        for (int i = 0; i < spans.length; i++) {
            if (i < cells.size()) {
                try {
                    ((JCell) cells.elementAt(i)).span = Math.max(1, Integer.parseInt(spans[i]));
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }
    }
    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to size - 1.
     */
    JCell getCell(int i) {
        return (JCell) cells.elementAt(i);
    }
}
