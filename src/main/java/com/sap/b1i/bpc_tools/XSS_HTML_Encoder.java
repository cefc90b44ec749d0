/*
 * Replaces the base per-character step with HTML escaping. The checks run in a fixed order:
 * neutral characters, then ASCII letters and digits, then control characters, and last the four
 * named entities or a numeric entity.
 */
package com.sap.b1i.bpc_tools;

/**
 * Encodes text for HTML element content and attribute values.
 */
class XSS_HTML_Encoder extends XSS_BaseEncoder {

    /**
     * Neutral characters and ASCII letters and digits stay unchanged; control characters other
     * than tab, line feed and carriage return become the replacement character &amp;#xfffd;;
     * &lt; &gt; &amp; and &quot; become named entities; any other character &amp;#x&lt;hex&gt;;.
     */
    @Override
    String encodeCharacter(char[] neutral, Character c) {
        char ch = c.charValue();
        // The neutral check comes first, so a '<' listed as neutral stays '<' and never reaches
        // the entity switch.
        if (containsCharacter(ch, neutral)) return "" + c;
        String hex = getHexForNonAlphanumeric(ch);
        if (hex == null) return "" + c;
        if (Character.isISOControl(ch) && ch != '\t' && ch != '\n' && ch != '\r') return "&#xfffd;";
        switch (ch) {
            case '<': return "&lt;";
            case '>': return "&gt;";
            case '&': return "&amp;";
            case '"': return "&quot;";
            // A space (0x20) becomes &#x20; and é becomes &#xe9;.
            default: return "&#x" + hex + ";";
        }
    }
}
