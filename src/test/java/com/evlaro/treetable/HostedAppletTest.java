/*
 * Base for applet tests: each test hosts one applet in a 300 by 200 AppletViewer frame, and
 * everything printed to standard output is kept for tests to search. Setup swaps System.out before
 * each test; teardown restores it, disposes the frame and resets the static row height. Input
 * helpers call the table's listener methods on the event thread through invokeAndWait, so each
 * returns after the event is handled.
 */
package com.evlaro.treetable;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import viewer.AppletViewer;

/**
 * Hosts an applet through the host stand-in, as examples/grid.html would, and keeps what it
 * writes (the script calls) to standard output.
 */
public abstract class HostedAppletTest {
    /** Header 20 px high, then rows of 20 px; three columns of 100 px in a 300 px wide applet. */
    static final String[] TASKS = {"HEADER", "Task$Owner$Hours",
        "ITEM0", "t1", "TEXT0", "Plan$Ann$4", "ACTION0", "'t1'",
        "ITEM1", "t2", "TEXT1", "Review$Bob$12", "ACTION1", "'t2'",
        "ITEM2", "t3", "TEXT2", "Build$Ann$2", "ACTION2", "'t3'",
        "ITEM3", "t4", "TEXT3", "Ship$Dee$1", "ACTION3", "'t4'"};

    /**
     * Collects everything printed during one test; written() returns it as text.
     */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    PrintStream stdout;
    AppletViewer viewer;

    @Before
    public void keepOutput() {
        stdout = System.out;
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(written, true));
    }

    @After
    public void close() {
        System.setOut(stdout);
        if (viewer != null)
            viewer.frame.dispose();
        // DEFHEIGHT is static, so a test that changes it would otherwise alter row layout in later
        // tests.
        JCell.DEFHEIGHT = 20;
    }

    static String[] with(String[] page, String... more) {
        // Appends the extra pairs after the page's own, leaving the page array unchanged.
        String[] all = Arrays.copyOf(page, page.length + more.length);
        System.arraycopy(more, 0, all, page.length, more.length);
        return all;
    }

    JGridApplet host(String code, String... parameters) throws Exception {
        Map<String, String> map = new HashMap<>();
        // Parameters alternate name and value; an odd count throws on the last name, and a
        // repeated name keeps its last value.
        for (int i = 0; i < parameters.length; i += 2)
            map.put(parameters[i], parameters[i + 1]);
        // Classes load from ../target/classes/ relative to the page.
        viewer = AppletViewer.show(code, new File("examples/grid.html").toURI().toURL(), "../target/classes/",
                300, 200, map);
        JGridApplet applet = (JGridApplet) viewer.applet;
        // One paint lays the table out before the test's first event.
        paint(applet.grid);
        return applet;
    }

    JGridApplet grid(String... parameters) throws Exception {
        return host("com.evlaro.treetable.JGridApplet", parameters);
    }

    JTreeGridApplet tree(String... parameters) throws Exception {
        return (JTreeGridApplet) host("com.evlaro.treetable.JTreeGridApplet", parameters);
    }

    /** Lays the table out and paints it, as the window does once shown. */
    static void paint(TreeTablePanel grid) throws Exception {
        EventQueue.invokeAndWait(() -> grid.paint(grid.getGraphics()));
    }

    /** A press and release; without a button mask two presses are not taken for a double-click. */
    static void click(TreeTablePanel grid, int x, int y, int modifiers) throws Exception {
        mouse(grid, MouseEvent.MOUSE_PRESSED, x, y, modifiers, 1);
        mouse(grid, MouseEvent.MOUSE_RELEASED, x, y, modifiers, 1);
    }

    /** Hands the event to the table's own listener, as the window does. */
    static void mouse(TreeTablePanel grid, int id, int x, int y, int modifiers, int clicks) throws Exception {
        EventQueue.invokeAndWait(() -> {
            // The click count is passed as given; click() uses 1 for both press and release.
            MouseEvent e = new MouseEvent(grid, id, 0, modifiers, x, y, clicks, false);
            if (id == MouseEvent.MOUSE_PRESSED)
                grid.mousePressed(e);
            else if (id == MouseEvent.MOUSE_RELEASED)
                grid.mouseReleased(e);
            else if (id == MouseEvent.MOUSE_DRAGGED)
                grid.mouseDragged(e);
            else if (id == MouseEvent.MOUSE_MOVED)
                grid.mouseMoved(e);
            else
                grid.mouseClicked(e);
        });
    }

    static void key(TreeTablePanel grid, Component source, int code, int modifiers) throws Exception {
        // The key char is undefined, so handlers see only the key code and modifiers.
        EventQueue.invokeAndWait(() -> grid.keyPressed(
                new KeyEvent(source, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED)));
    }

    static Image loaded(Image image, Component c) throws Exception {
        MediaTracker tracker = new MediaTracker(c);
        tracker.addImage(image, 0);
        // Waits at most 5 s and returns the image whether or not loading finished.
        tracker.waitForAll(5000);
        return image;
    }

    static Set<String> set(String joined) {
        // Splits on commas only; an empty string gives a set holding one empty string.
        return new HashSet<>(Arrays.asList(joined.split(",")));
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 100 times 50 ms apart, about 5 s, and returns without failing if the
        // condition never holds, leaving the caller's assertion to report it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
            Thread.sleep(50);
        // The empty task lets events already queued on the event thread finish first.
        EventQueue.invokeAndWait(() -> {});
    }

    String written() {
        return written.toString();
    }
}
