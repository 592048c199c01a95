package com.evlaro.treetable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Column 0 of a tree node: indentation by level, the expander, the check box, the node's icon,
 * then the text as JCell draws it.
 */
class JTreeCell extends JCell {
    static final int INDENT = 16;
    /**
     * 0 top-level leaf, 1 nested node with children or folder, 2 nested leaf, 3 top-level node
     * with children; 1 and 3 get an expander.
     */
    int type;

    JTreeCell(TreeRow row) {
        super(row);
    }

    void setType(int type) {
        this.type = type;
        cellChanged();
    }

    DataRow node() {
        return (DataRow) row;
    }

    int expanderX() {
        return node().getLevel() * INDENT;
    }

    int checkboxX() {
        return expanderX() + INDENT;
    }

    void draw(Graphics g, Component c) {
        Rectangle r = g.getClipBounds();
        if (r == null)
            return;
        paintBackground(g, r.width, r.height);
        int x = r.x + checkboxX();
        int y = r.y + r.height / 2;
        if (type == 1 || type == 3) {
            int left = r.x + expanderX() + 4;
            g.setColor(Color.gray);
            g.drawRect(left, y - 4, 8, 8);
            g.setColor(textColor);
            g.drawLine(left + 2, y, left + 6, y);
            if (!node().expanded)
                g.drawLine(left + 4, y - 2, left + 4, y + 2);
        }
        if (((TreeGrid) row.table).checkable) {
            Image box = isChecked() ? row.table.colors.checkedImage : row.table.colors.uncheckedImage;
            g.drawImage(box, x, y - checkboxSize / 2, c);
            x += checkboxSize + 3;
        }
        Image icon = node().image == null ? null : (Image) ((TreeGrid) row.table).nodeImages.get(node().image);
        if (icon != null && icon.getWidth(c) > 0) {
            g.drawImage(icon, x, y - icon.getHeight(c) / 2, c);
            x += icon.getWidth(c) + 3;
        }
        int width = r.x + r.width - x;
        if (width > 2) {
            g.setClip(x, r.y, width, r.height);
            drawText(g, width, r.height);
            g.setClip(r);
        }
        paintBorder(g, r.width, r.height);
    }

    /**
     * x and y are relative to the cell, as TreeTablePanel.toCellPoint gives them.
     */
    public boolean isOpenPoint(int x, int y) {
        return x >= expanderX() && x < expanderX() + INDENT;
    }

    /**
     * True on the tree's check box; the state is left to the caller.
     */
    boolean isCheckboxHit(Point p) {
        return ((TreeGrid) row.table).checkable && p.x >= checkboxX() && p.x < checkboxX() + checkboxSize;
    }
}
