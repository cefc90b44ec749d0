package com.sap.b1i.bpc_tools;

class XSS_CSS_Encoder extends XSS_BaseEncoder {

	@Override
	String encodeCharacter(char[] neutral, Character c) {
		// Neutral characters, and those getHexForNonAlphanumeric maps to null, pass through
		// unchanged; CSS has none neutral.
		if (containsCharacter(c.charValue(), neutral)) {
			return "" + c;
		}

		String hex = getHexForNonAlphanumeric(c);
		if (hex == null) {
			return "" + c;
		}

		// \ZZZZZZ (\ZZZZZZ followed by a whitespace which is collapsed, a
		// character can be represented by any number of 0s.)
		return "\\" + hex + " ";
	}
}
