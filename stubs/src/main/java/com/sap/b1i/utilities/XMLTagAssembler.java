/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a streaming XML writer.
 */
package com.sap.b1i.utilities;

import java.io.UnsupportedEncodingException;

/**
 * Writes an XML document element by element into one shared buffer. attachTag returns a child
 * assembler writing into the same buffer; a start tag stays open for attributes until content or
 * a child is added, or until close(). The encoding only goes into the XML declaration: the
 * result is text, which the callers encode themselves.
 **/
public class XMLTagAssembler {

    private final StringBuffer buf;
    /** The assembler the document was started with. */
    private final XMLTagAssembler root;
    /** Element name; null for the document level of the 2-argument constructor. */
    private final String name;
    private boolean startOpen;
    private boolean closed;
    private XMLTagAssembler openChild;

    /**
     * Starts a document with the root element rootTag.
     * @param rootTag   name of the root element, may carry a prefix
     * @param encoding  goes into the XML declaration; "" writes no declaration
     * @param rootAttrs ready-made attribute text, written into the root start tag as it is
     * @param capacity  size hint of the buffer
     **/
    public XMLTagAssembler(final String rootTag, final String encoding, final String rootAttrs,
            final int capacity) {
        this(newBuffer(capacity, encoding), null, rootTag);
        if (rootAttrs != null && rootAttrs.length() > 0) {
            buf.append(' ').append(rootAttrs);
        }
    }

    /**
     * Starts a document without a root element: the first attachTag creates it. Comments and
     * processing instructions may also be added at this level.
     * @param capacity  size hint of the buffer
     * @param encoding  goes into the XML declaration; "" writes no declaration
     **/
    public XMLTagAssembler(final int capacity, final String encoding) {
        this(newBuffer(capacity, encoding), null, null);
    }

    /** Writes the start of element tag (if not null) into buf; root null means this one. */
    private XMLTagAssembler(final StringBuffer buf, final XMLTagAssembler root, final String tag) {
        this.buf = buf;
        this.root = (root == null) ? this : root;
        this.name = tag;
        if (tag != null) {
            buf.append('<').append(tag);
            startOpen = true;
        }
    }

    private static StringBuffer newBuffer(final int capacity, final String encoding) {
        final StringBuffer b = new StringBuffer(Math.max(capacity, 64));
        if (encoding != null && encoding.length() > 0) {
            b.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>");
        }
        return b;
    }

    /**
     * Opens a child element.
     * @param tag element name, may carry a prefix
     * @return the child; close it before this element continues
     **/
    public XMLTagAssembler attachTag(final String tag) {
        prepare();
        openChild = new XMLTagAssembler(buf, root, tag);
        return openChild;
    }

    /**
     * Adds an attribute; only while the start tag is open (before any content or child).
     * The value is escaped; a null value is written as "".
     **/
    public void appendAttribute(final String attrName, final String value) {
        buf.append(' ').append(attrName).append("=\"");
        buf.append(escape((value == null) ? "" : value, true));
        buf.append('"');
    }

    /**
     * Adds escaped character data.
     **/
    public void appendContent(final String text) {
        prepare();
        buf.append(escape(text, false));
    }

    /**
     * Adds a CDATA section; an inner "]]&gt;" is split over two sections.
     **/
    public void appendCDataBlock(final String text) {
        prepare();
        buf.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
    }

    /**
     * Adds a comment.
     **/
    public void appendComment(final String text) {
        prepare();
        buf.append("<!--").append(text).append("-->");
    }

    /**
     * Adds a processing instruction.
     **/
    public void appendPI2(final String target, final String data) {
        prepare();
        buf.append("<?").append(target);
        if (data != null && data.length() > 0) {
            buf.append(' ').append(data);
        }
        buf.append("?>");
    }

    /**
     * Adds markup as it is, without its XML declaration and DOCTYPE (callers pass whole
     * documents).
     **/
    public void appendTag(final String markup) {
        prepare();
        buf.append(stripProlog(markup));
    }

    /**
     * Adds a markup fragment as it is, without an XML declaration and DOCTYPE.
     * @return true (the text is not checked)
     **/
    public boolean appendTree(final String markup) {
        appendTag(markup);
        return true;
    }

    /**
     * Adds a complete XML document, decoded by its own encoding, without its XML declaration and
     * DOCTYPE. A null or empty document adds nothing.
     * @param doc         the document bytes
     * @param stripProlog the callers always pass true; the prolog is always stripped
     * @return false if the bytes cannot be decoded or are not XML (nothing is added then)
     **/
    public boolean appendDocument(final byte[] doc, final boolean stripProlog) {
        if (doc == null || doc.length == 0) {
            return true;
        }
        final String text;
        try {
            text = stripProlog(new String(doc, new EncodingDeterminator(doc).getEncoding()));
        }
        catch (UnsupportedEncodingException ex) {
            return false;
        }
        if (!text.startsWith("<")) {
            return false;
        }
        prepare();
        buf.append(text);
        return true;
    }

    /**
     * Closes this element (and an open child); a second call does nothing.
     **/
    public void close() {
        if (closed) {
            return;
        }
        if (openChild != null) {
            openChild.close();
            openChild = null;
        }
        if (name != null) {
            if (startOpen) {
                buf.append("/>");
            }
            else {
                buf.append("</").append(name).append('>');
            }
        }
        startOpen = false;
        closed = true;
    }

    /**
     * Closes every element still open and returns the whole document.
     **/
    public StringBuffer getResult() {
        root.close();
        return buf;
    }

    /** Closes an open child and the own start tag, so that content can follow. */
    private void prepare() {
        if (openChild != null) {
            openChild.close();
            openChild = null;
        }
        if (startOpen) {
            buf.append('>');
            startOpen = false;
        }
    }

    /**
     * Removes a leading BOM character, the XML declaration, the whitespace after it and a
     * DOCTYPE in the prolog; comments and processing instructions stay.
     **/
    static String stripProlog(final String doc) {
        int pos = doc.startsWith("\uFEFF") ? 1 : 0;
        pos = skipWhitespace(doc, pos);
        if (doc.startsWith("<?xml", pos) && doc.length() > pos + 5
                && (Character.isWhitespace(doc.charAt(pos + 5)) || doc.charAt(pos + 5) == '?')) {
            final int end = doc.indexOf("?>", pos);
            if (end < 0) {
                return "";
            }
            pos = skipWhitespace(doc, end + 2);
        }
        final int start = pos;
        // Look for a DOCTYPE behind comments and processing instructions.
        int p = pos;
        while (true) {
            p = skipWhitespace(doc, p);
            final String close = doc.startsWith("<!--", p) ? "-->" : doc.startsWith("<?", p) ? "?>" : null;
            if (close == null) {
                break;
            }
            final int end = doc.indexOf(close, p);
            if (end < 0) {
                break;
            }
            p = end + close.length();
        }
        if (!doc.startsWith("<!DOCTYPE", p)) {
            return doc.substring(start);
        }
        // The DOCTYPE ends at the first '>' outside quotes and outside the internal subset.
        int depth = 0;
        int i = p + 9;
        for (; i < doc.length(); i++) {
            final char c = doc.charAt(i);
            if (c == '"' || c == '\'') {
                final int q = doc.indexOf(c, i + 1);
                i = (q < 0) ? doc.length() : q;
            }
            else if (c == '[') {
                depth++;
            }
            else if (c == ']') {
                depth--;
            }
            else if (c == '>' && depth <= 0) {
                break;
            }
        }
        final int after = skipWhitespace(doc, Math.min(i + 1, doc.length()));
        return doc.substring(start, p) + doc.substring(after);
    }

    private static int skipWhitespace(final String s, int pos) {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * Escapes text for content, or with attr for a double-quoted attribute value.
     **/
    static String escape(final String s, final boolean attr) {
        final StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '\r': sb.append("&#13;"); break;
                case '"': sb.append(attr ? "&quot;" : "\""); break;
                case '\t': sb.append(attr ? "&#9;" : "\t"); break;
                case '\n': sb.append(attr ? "&#10;" : "\n"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
