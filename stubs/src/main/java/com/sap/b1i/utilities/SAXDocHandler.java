/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the base of SAX event consumers (JSONConverter's serializer).
 */
package com.sap.b1i.utilities;

import java.io.ByteArrayInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses override the SAX callbacks they need; process(doc) parses a document and delivers
 * its events to them: namespace-aware (attributes without xmlns declarations), comments and
 * processing instructions also outside the root element, startCDATA/endCDATA around CDATA text,
 * and adjacent character data merged into one characters call. Reusable sequentially.
 **/
public class SAXDocHandler extends DefaultHandler implements LexicalHandler {

    /**
     * @param handler the XML handler (kept for the subclasses' use).
     * @throws UtilException declared for the callers.
     **/
    public SAXDocHandler(final XMLHandler handler) throws UtilException {
    }

    /**
     * Parses the document and delivers its events to this handler.
     * @param doc the document bytes; the encoding comes from the declaration or BOM.
     * @throws UtilException on parse errors or an exception thrown by a callback.
     **/
    public void process(final byte[] doc) throws UtilException {
        try {
            final Relay relay = new Relay();
            final XMLReader reader = XMLHandler.newXMLReader();
            reader.setContentHandler(relay);
            reader.setErrorHandler(relay);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", relay);
            reader.parse(new InputSource(new ByteArrayInputStream(doc)));
        } catch (Exception ex) {
            final Throwable cause = XMLHandler.unwrap(ex);
            throw new UtilException(String.valueOf(cause.getMessage()), cause);
        }
    }

    // LexicalHandler: no-ops unless overridden

    public void startDTD(final String name, final String publicId, final String systemId) throws SAXException {
    }

    public void endDTD() throws SAXException {
    }

    public void startEntity(final String name) throws SAXException {
    }

    public void endEntity(final String name) throws SAXException {
    }

    public void startCDATA() throws SAXException {
    }

    public void endCDATA() throws SAXException {
    }

    public void comment(final char[] ch, final int start, final int length) throws SAXException {
    }

    /**
     * Receives the parser's events, merges adjacent character data and forwards everything
     * outside the DTD to the enclosing handler.
     **/
    private class Relay extends DefaultHandler implements LexicalHandler {

        private final StringBuilder text = new StringBuilder();
        private boolean inDTD = false;

        private void flush() throws SAXException {
            if (text.length() > 0) {
                final char[] ch = text.toString().toCharArray();
                text.setLength(0);
                SAXDocHandler.this.characters(ch, 0, ch.length);
            }
        }

        public void startDocument() throws SAXException {
            SAXDocHandler.this.startDocument();
        }

        public void endDocument() throws SAXException {
            flush();
            SAXDocHandler.this.endDocument();
        }

        public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
            throws SAXException {
            flush();
            SAXDocHandler.this.startElement(uri, localName, qName, atts);
        }

        public void endElement(final String uri, final String localName, final String qName) throws SAXException {
            flush();
            SAXDocHandler.this.endElement(uri, localName, qName);
        }

        public void characters(final char[] ch, final int start, final int length) {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(final char[] ch, final int start, final int length) {
            text.append(ch, start, length);
        }

        public void processingInstruction(final String target, final String data) throws SAXException {
            flush();
            SAXDocHandler.this.processingInstruction(target, data);
        }

        public void comment(final char[] ch, final int start, final int length) throws SAXException {
            if (inDTD) return;
            flush();
            SAXDocHandler.this.comment(ch, start, length);
        }

        public void startCDATA() throws SAXException {
            flush();
            SAXDocHandler.this.startCDATA();
        }

        public void endCDATA() throws SAXException {
            flush();
            SAXDocHandler.this.endCDATA();
        }

        public void startDTD(final String name, final String publicId, final String systemId) {
            inDTD = true;
        }

        public void endDTD() {
            inDTD = false;
        }

        public void startEntity(final String name) {
        }

        public void endEntity(final String name) {
        }
    }
}
