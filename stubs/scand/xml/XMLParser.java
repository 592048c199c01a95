/*
 * Replacement for the XML library's parser. The JDK's SAX parser reads the document; this class
 * hands its events on to an XMLProcessor with attribute names upper-cased, tells self-closed tags
 * apart, and reports malformed input as an XMLException.
 */
package scand.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLParser {
    private final Reader reader;
    private final XMLProcessor processor;

    public XMLParser(Reader reader, XMLProcessor processor) {
        this.reader = reader;
        this.processor = processor;
    }

    public void run() throws IOException, XMLException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), new Handler());
        } catch (SAXException | ParserConfigurationException e) {
            throw new XMLException(e.getMessage());
        }
    }

    /**
     * A start tag waits until the next event: an end tag at the same place in the text, with
     * nothing between, was self-closed.
     */
    private class Handler extends DefaultHandler {
        private Locator locator;
        private String pendingName;
        private Hashtable pendingAttributes;
        private String pendingPlace;
        private final StringBuilder text = new StringBuilder();

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() {
            processor.onStart();
        }

        public void endDocument() {
            processor.onFinish();
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            flush();
            pendingName = qName;
            pendingAttributes = new Hashtable();
            for (int i = 0; i < atts.getLength(); i++)
                pendingAttributes.put(atts.getQName(i).toUpperCase(), atts.getValue(i));
            pendingPlace = place();
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                if (pendingName != null && text.length() == 0 && place().equals(pendingPlace)) {
                    pendingName = null;
                    processor.onEmptyTag(qName, pendingAttributes);
                } else {
                    flush();
                    processor.onEndTag(qName);
                }
            } catch (XMLException e) {
                throw new SAXException(e);
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flush() throws SAXException {
            try {
                if (pendingName != null) {
                    String name = pendingName;
                    pendingName = null;
                    processor.onStartTag(name, pendingAttributes);
                }
                String value = text.toString().trim();
                text.setLength(0);
                if (value.length() > 0)
                    processor.onText(value);
            } catch (XMLException e) {
                throw new SAXException(e);
            }
        }

        private String place() {
            return locator.getLineNumber() + ":" + locator.getColumnNumber();
        }
    }
}
