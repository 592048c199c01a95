package com.evlaro.treetable;

import java.awt.Component;
import java.awt.PopupMenu;

/**
 * Shows the popup menu over the table at x, y.
 */
class PopupThread extends Thread {
    PopupMenu menu;
    Component owner;
    int x;
    int y;

    PopupThread(PopupMenu menu, Component owner, int x, int y) {
        this.menu = menu;
        this.owner = owner;
        this.x = x;
        this.y = y;
    }

    public void run() {
        menu.show(owner, x, y);
    }
}
