/*
 * Replacement of the missing archive com.sap.b1i.utilities, written from the project's calls:
 * escaping text for XML.
 */
package com.sap.b1i.utilities;

/**
 * Turns the characters that are special in XML into entity references.
 **/
public class ExpandEntities {

    /**
     * @return s with &amp; &lt; &gt; &quot; &apos; written as entity references
     **/
    public static String expandEntities(final String s) {
        final StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }
}
