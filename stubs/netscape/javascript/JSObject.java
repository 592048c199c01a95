/*
 * Stand-in for the browser's JavaScript bridge (LiveConnect), which no browser offers any more.
 * There is no script engine: each script is written as one line to standard output and answered
 * with null.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;

public class JSObject {
    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("eval: " + script);
        return null;
    }

    public Object call(String name, Object[] args) {
        String list = Arrays.asList(args).toString();
        System.out.println("call: " + name + "(" + list.substring(1, list.length() - 1) + ")");
        return null;
    }
}
