/*
 * Replacement for the XML library's exception: a parse error or a failure the processor reports.
 */
package scand.xml;

public class XMLException extends Exception {
    public XMLException(String message) {
        super(message);
    }
}
