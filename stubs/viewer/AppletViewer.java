/*
 * Stand-in for the browser page that hosted an applet: reads the page's first <applet> tag and its
 * <param> tags, then shows the applet in a window with a status line under it, as the Java plug-in
 * did.
 */
package viewer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
    private static final Pattern TAG = Pattern.compile(
            "<(applet|param)((?:\\s+[\\w-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s>\"']+))*)\\s*/?>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>\"']+))");

    public final Applet applet;
    public final Frame frame;
    private final URL page;
    private final URL codeBase;
    private final Map<String, String> parameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Label status = new Label();

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        Map<String, String> applet = null;
        Map<String, String> parameters = new TreeMap<>();
        Matcher tag = TAG.matcher(new String(Files.readAllBytes(file.toPath())));
        while (tag.find()) {
            Map<String, String> attributes = attributes(tag.group(2));
            if (tag.group(1).equalsIgnoreCase("applet")) {
                if (applet != null)
                    break;
                applet = attributes;
            } else if (applet != null) {
                parameters.put(attributes.get("name"), attributes.get("value"));
            }
        }
        if (applet == null)
            throw new IllegalArgumentException("no <applet> tag in " + file);
        show(applet.get("code"), file.toURI().toURL(), applet.get("codebase"),
                Integer.parseInt(applet.get("width")), Integer.parseInt(applet.get("height")), parameters);
    }

    private static Map<String, String> attributes(String text) {
        Map<String, String> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
            result.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
        return result;
    }

    /**
     * Hosts the applet class named by code (with or without ".class") as the page at pageUrl
     * would, with the given parameters: shows it, then calls init() and start().
     */
    public static AppletViewer show(String code, URL pageUrl, String codebase, int width, int height,
            Map<String, String> parameters) throws Exception {
        if (code.endsWith(".class"))
            code = code.substring(0, code.length() - ".class".length());
        Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        AppletViewer viewer = new AppletViewer(applet, pageUrl,
                new URL(pageUrl, codebase == null ? "." : codebase), parameters);
        viewer.open(width, height);
        return viewer;
    }

    private AppletViewer(Applet applet, URL page, URL codeBase, Map<String, String> parameters) {
        this.applet = applet;
        this.page = page;
        this.codeBase = codeBase;
        this.parameters.putAll(parameters);
        this.frame = new Frame(page.toString());
    }

    private void open(int width, int height) {
        applet.setStub(this);
        Panel body = new Panel(new BorderLayout());
        body.setPreferredSize(new Dimension(width, height));
        body.add(applet, BorderLayout.CENTER);
        frame.add(body, BorderLayout.CENTER);
        frame.add(status, BorderLayout.SOUTH);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.start();
        frame.validate();
    }

    /**
     * Active while the frame is displayable, from pack until dispose, which includes the time
     * before start and after stop; Applet.isActive is true only between start and stop.
     */
    public boolean isActive() {
        return frame.isDisplayable();
    }

    public URL getDocumentBase() {
        return page;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * A resize request is ignored here, while the JDK applet viewer resized the applet to it.
     */
    public void appletResize(int width, int height) {
    }

    public AudioClip getAudioClip(URL url) {
        // Always null here, unlike AppletContext, which gives a clip for the URL.
        return null;
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * The name is ignored and the one applet is returned, while AppletContext gives null for a
     * name that no applet has.
     */
    public Applet getApplet(String name) {
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String text) {
        status.setText(text);
    }

    /**
     * Streams are dropped and getStream gives null, while AppletContext keeps each stream under
     * its key.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
