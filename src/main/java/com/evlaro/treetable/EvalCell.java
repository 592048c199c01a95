/*
 * Header-style cell that paints a background, its text, an optional icon at the right edge, and a
 * raised or pressed bevel. Its value always carries an " (eval)" suffix, added by the value
 * constructor and by setValueSafe. ColumnDividerRow turns noBackground on while drawing a dragged
 * column. draw and paintBorder then leave out the fills and the pressed frame, so the cell gets
 * the raised border.
 */
package com.evlaro.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

class EvalCell extends JCell {
    public boolean pressed = false;
    public boolean hasImage = false;
    public boolean useAltImage = false;
    boolean noBackground = false;

    public EvalCell(TreeRow row, String value) {
		super(row, value + " (eval)");
		isNumeric = false;
		bgColor = row.table.colors.headerColor;
    }

    public EvalCell(TreeRow row) {
		super(row);
		isNumeric = false;
		bgColor = row.table.colors.headerColor;
    }

    public void draw(Graphics g, Component owner) {
		// All drawing is relative to the current clip, which the caller sets to the cell's
		// rectangle; with no clip, or an empty one, nothing is drawn.
		Rectangle bounds = g.getClipBounds();
		if (bounds == null)
		    return;
		int w = bounds.width;
		int h = bounds.height;
		if (w == 0 && h == 0)
			return;
		
		// The sub-context puts (0, 0) at the cell's upper-left corner.
		Graphics gUpperLeft = g.create(bounds.x, bounds.y, w, h);
		
		//draw the background
		w--;
		if (w > 0) {
			if (!noBackground) {
				gUpperLeft.setColor(bgColor);
				gUpperLeft.fillRect(0, 0, w, h);
			}
		    
		    // The size passed to drawText grows by 2 when pressed and shrinks by 11 (8 plus 3)
		    // when an icon is shown, so a pressed cell with an icon gets -9.
		    int textOffset = pressed ? 2 : 0;
		    if (hasImage)
		    	textOffset -= 8 + 3;
			drawText(gUpperLeft, w + textOffset, h + textOffset);
		}
		if (hasImage) {
			Image icon = null; 
			if (useAltImage)
			    icon = row.table.colors.altHeaderImage;
			else
			    icon = row.table.colors.headerImage;
			if (!noBackground) {
			    gUpperLeft.setColor(bgColor);
			    // Clears a 13 pixel strip, starting 15 pixels from the right edge, behind the
			    // icon. The icon is then drawn 12 pixels from that edge, or 11 when pressed.
			    gUpperLeft.fillRect(bounds.width - (8 + 5 + 2), 0, 8 + 5, h);
			}
		    int y = 0;
		    fontMetrics = gUpperLeft.getFontMetrics();
		    if (verAlign == ALIGN_CENTER)
			y += (h + fontMetrics.getHeight()) / 2 - fontMetrics.getDescent() + 1;
		    else if (verAlign == ALIGN_TOP)
			y += (h + fontMetrics.getHeight()) / 2 - fontMetrics.getDescent() + 1;
		    else if (verAlign == ALIGN_BOTTOM)
			y += h;
		    // The icon's bottom sits on the text baseline for ALIGN_CENTER or ALIGN_TOP, or on
		    // the cell bottom for ALIGN_BOTTOM.
		    y -= icon.getHeight(owner);
		    
		    if (!pressed)
				gUpperLeft.drawImage(icon, bounds.width - (8 + 4), y, owner);
		    else
				gUpperLeft.drawImage(icon, bounds.width - (8 + 3), y, owner);
		    w -= 8 + 4;
		}
		// The border is skipped while the table has headerFlat set.
		if (!row.table.headerFlat)
			paintBorder(gUpperLeft, bounds.width, bounds.height);
		gUpperLeft.dispose();
    }

    /**
     * w and h are the full clip size. Pressed gives a sunken frame: a black then a gray top line,
     * with gray left, right and bottom edges. Otherwise white top and left edges, black bottom and
     * right edges and a gray inner shadow make it look raised.
     */
    public void paintBorder(Graphics gUpperLeft, int w, int h) {
		if (pressed && !noBackground) {
		    gUpperLeft.setColor(Color.black);
		    gUpperLeft.drawLine(0, 0, w - 1, 0);
		    gUpperLeft.setColor(Color.gray);
		    gUpperLeft.drawLine(1, 1, w - 2, 1);
		    
		    gUpperLeft.drawLine(0, 0, 0, h - 1);
		    gUpperLeft.setColor(Color.gray);
		    gUpperLeft.drawLine(w - 1, 0, w - 1, h - 1);
	    
		    gUpperLeft.drawLine(0, h - 1, w - 1, h - 1);
		} else {
		    gUpperLeft.setColor(Color.white);
		    gUpperLeft.drawLine(0, 0, w - 2, 0);
		    gUpperLeft.drawLine(0, 0, 0, h - 2);
		    
		    gUpperLeft.setColor(Color.black);
		    gUpperLeft.drawLine(0, h - 1, w - 1, h - 1);
		    gUpperLeft.drawLine(w - 1, h - 1, w - 1, 0);
	    
		    gUpperLeft.setColor(Color.gray);
		    gUpperLeft.drawLine(1, h - 2, w - 2, h - 2);
		    gUpperLeft.drawLine(w - 2, h - 2, w - 2, 1);
		}
    }
    boolean parseCheckbox() {
	return false;
    }
   /**
    * Until fontMetrics is known the width is guessed at 10 pixels a character: "Name (eval)" has
    * 11 characters, giving 110 + 6 = 116, or 126 with an icon.
    */
   public int getPreferredWidth() {
                int width=0;
                if (fontMetrics==null)
                        width=value.length()*10;
                else
                        width=fontMetrics.stringWidth(value);
                width+=6 + (hasImage ? 7 + 3 : 0);
                return width;
        }
       public void setValueSafe(String value) {
                super.setValueSafe (value + " (eval)");
        }
}
