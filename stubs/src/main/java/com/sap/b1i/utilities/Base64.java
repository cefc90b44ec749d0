/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a Base64 codec.
 */
package com.sap.b1i.utilities;

/**
 * Base64 encoding and decoding; stateless, so one instance may be shared by threads.
 **/
public class Base64 {

    /**
     * @return the Base64 text of data, in one line
     **/
    public StringBuffer encode(final byte[] data) {
        return new StringBuffer(java.util.Base64.getEncoder().encodeToString(data));
    }

    /**
     * Decodes Base64 text; whitespace and line breaks are ignored.
     **/
    public byte[] decode(final StringBuffer text) {
        return java.util.Base64.getMimeDecoder().decode(text.toString());
    }
}
