package com.sap.b1i.bpc_tools;

import java.util.Locale;

class XSS_JSC_Encoder extends XSS_BaseEncoder {

	@Override
	String encodeCharacter(char[] neutral, Character c) {
		if (containsCharacter(c.charValue(), neutral)) {
			return "" + c;
		}
		String hex = getHexForNonAlphanumeric(c);
		if (hex == null) {
			return "" + c;
		}

		if (c < 256) {
			// Left-pads the hex to two digits.
			String pad = "00".substring(hex.length());
			return "\\x" + pad + hex.toUpperCase(Locale.ENGLISH);
		} else {
			String pad = "0000".substring(hex.length());
			return "\\u" + pad + hex.toUpperCase(Locale.ENGLISH);
		}
	}

}
