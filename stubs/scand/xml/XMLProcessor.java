/*
 * Replacement for the XML library's callback interface, called by XMLParser in document order.
 */
package scand.xml;

import java.util.Hashtable;

public interface XMLProcessor {
    void onStart();

    void onFinish();

    void onStartTag(String name, Hashtable attributes) throws XMLException;

    void onEndTag(String name) throws XMLException;

    /** A self-closed tag such as {@code <column width="50"/>}. */
    void onEmptyTag(String name, Hashtable attributes) throws XMLException;

    /** Text between tags, trimmed; blank text is not reported. */
    void onText(String value) throws XMLException;
}
