/*
 * Encodes a string one character at a time: encode walks the input and appends whatever
 * encodeCharacter returns for each character, so a subclass decides only the per-character result.
 * containsCharacter and getHexForNonAlphanumeric are shared helpers for those subclasses.
 */
package com.sap.b1i.bpc_tools;

/**
 * Base of the context-specific encoders used by XSS: encodes a string character by character.
 * Subclasses override encodeCharacter; the base keeps every character unchanged.
 */
abstract class XSS_BaseEncoder {

    /**
     * Encodes each character of input with encodeCharacter.
     * @param neutral characters that stay unchanged
     * @param input  the text to encode
     * @return the encoded text
     */
    String encode(char[] neutral, String input) {
        // A null input throws NullPointerException here; the capacity is only a starting size,
        // since one character can grow into an entity of several characters.
        StringBuilder sb = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            sb.append(encodeCharacter(neutral, Character.valueOf(input.charAt(i))));
        }
        return sb.toString();
    }

    /**
     * Encodes one character; the base returns it unchanged.
     */
    String encodeCharacter(char[] neutral, Character c) {
        return "" + c;
    }

    /**
     * @return true if c occurs in array
     */
    boolean containsCharacter(char c, char[] array) {
        for (char a : array) {
            if (a == c) return true;
        }
        return false;
    }

    /**
     * @return null for the ASCII letters and digits, else the lowercase hex code of c
     */
    String getHexForNonAlphanumeric(char c) {
        // Only ASCII letters and digits count as alphanumeric, so a letter such as é still gets a
        // hex code.
        if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) return null;
        // There is no zero padding: '<' gives "3c" and a tab gives "9".
        return Integer.toHexString(c);
    }
}
