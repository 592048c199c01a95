/*
 * Stand-in for the browser's JavaScript bridge exception, thrown where a script fails.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
}
