/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * the encoding of an XML document.
 */
package com.sap.b1i.utilities;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Determines the encoding of an XML document: the one its XML declaration names (as written),
 * else the one its byte-order mark or first bytes imply (XML 1.0 appendix F), else "UTF-8".
 **/
public class EncodingDeterminator {

    private static final Pattern DECL =
        Pattern.compile("^\\s*<\\?xml\\s[^>]*?encoding\\s*=\\s*([\"'])(.*?)\\1");

    /** Bytes read to find the declaration. */
    private static final int PREFIX = 1024;

    private final String encoding;
    private int bomLength;

    /**
     * @param doc the document bytes
     **/
    public EncodingDeterminator(final byte[] doc) {
        // family: charset to read the declaration with; implied: the result without one
        String family = "ISO-8859-1";
        String implied = "UTF-8";
        if (startsWith(doc, 0xEF, 0xBB, 0xBF)) {
            bomLength = 3;
            family = "UTF-8";
        }
        else if (startsWith(doc, 0x00, 0x00, 0xFE, 0xFF)) {
            bomLength = 4;
            family = "UTF-32BE";
            implied = "UTF-32";
        }
        else if (startsWith(doc, 0xFF, 0xFE, 0x00, 0x00)) {
            bomLength = 4;
            family = "UTF-32LE";
            implied = "UTF-32";
        }
        else if (startsWith(doc, 0xFE, 0xFF)) {
            bomLength = 2;
            family = "UTF-16BE";
            implied = "UTF-16";
        }
        else if (startsWith(doc, 0xFF, 0xFE)) {
            bomLength = 2;
            family = "UTF-16LE";
            implied = "UTF-16";
        }
        else if (startsWith(doc, 0x00, 0x00, 0x00, 0x3C)) {
            family = implied = "UTF-32BE";
        }
        else if (startsWith(doc, 0x3C, 0x00, 0x00, 0x00)) {
            family = implied = "UTF-32LE";
        }
        else if (startsWith(doc, 0x00, 0x3C, 0x00, 0x3F)) {
            family = implied = "UTF-16BE";
        }
        else if (startsWith(doc, 0x3C, 0x00, 0x3F, 0x00)) {
            family = implied = "UTF-16LE";
        }
        final int len = Math.min(doc.length - bomLength, PREFIX);
        encoding = declared(new String(doc, bomLength, len, Charset.forName(family)), implied);
    }

    /**
     * @param doc the document text
     **/
    public EncodingDeterminator(final String doc) {
        final int start = doc.startsWith("\uFEFF") ? 1 : 0;
        encoding = declared(doc.substring(start, Math.min(doc.length(), start + PREFIX)), "UTF-8");
    }

    /**
     * @return the encoding as declared, or the implied one (at least "UTF-8")
     **/
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param asJavaCharset the callers always pass true: the encoding is checked as a Java
     *                      charset name
     * @return true if the encoding is a charset this Java runtime supports
     **/
    public boolean isKnownEncoding(final boolean asJavaCharset) {
        try {
            return encoding.length() > 0 && Charset.isSupported(encoding);
        }
        catch (IllegalCharsetNameException ex) {
            return false;
        }
    }

    /**
     * @return the length of the byte-order mark at the start of the bytes (0 if none)
     **/
    public int getBOMBytesLength() {
        return bomLength;
    }

    private static String declared(final String prefix, final String implied) {
        final Matcher m = DECL.matcher(prefix);
        return m.find() ? m.group(2) : implied;
    }

    private static boolean startsWith(final byte[] doc, final int... bytes) {
        if (doc.length < bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if ((doc[i] & 0xFF) != bytes[i]) {
                return false;
            }
        }
        return true;
    }
}
