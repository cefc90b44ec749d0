/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * a stand-in for the serializer of protected ("prcdoc") documents.
 */
package com.sap.b1i.utilities;

/**
 * Stand-in for the serializer that wraps and unwraps protected ("prcdoc") documents. The scheme is
 * not part of this project and no decoder for it is written, so both methods refuse: a protected
 * document can neither be read nor written here. Documents that are not protected never reach
 * this class.
 **/
public class DataSerializer {

    private static final String REFUSAL = "protected (prcdoc) documents are not supported here";

    /**
     * Takes the key material of the original scheme and keeps nothing.
     **/
    public DataSerializer(final long k1, final long k2, final long k3, final long k4, final long k5,
            final long k6) {
    }

    /**
     * Would unwrap the text of a protected document.
     * @throws UnsupportedOperationException always
     **/
    public byte[] serialize3(final byte[] data, final String text, final Object reserved,
            final int sel) {
        throw new UnsupportedOperationException(REFUSAL);
    }

    /**
     * Would wrap data into the text of a protected document.
     * @throws UnsupportedOperationException always
     **/
    public String serialize4(final byte[] data, final String text, final Object reserved,
            final int sel) {
        throw new UnsupportedOperationException(REFUSAL);
    }
}
