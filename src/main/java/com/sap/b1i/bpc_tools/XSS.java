/*
 * Escapes text for an HTML element, HTML attribute, JavaScript, CSS or URL context through static
 * methods that return null for null input. Each method delegates to one statically shared encoder;
 * the non-URL methods also pass that context's neutral-character set, where the attribute set
 * lacks the space the element set has and the CSS set is empty.
 */
package com.sap.b1i.bpc_tools;

import java.io.UnsupportedEncodingException;

public class XSS {
	private static final char[] NEUTRAL_HTML = new char[]{',','.','-','_',' '};
	private static final char[] NEUTRAL_HTMLATTR = new char[]{',','.','-','_'};
	private static final char[] NEUTRAL_CSS = new char[]{};
	private static final char[] NEUTRAL_JAVASCRIPT = new char[]{',','.','_'};

	private static XSS_HTML_Encoder 	html 		= new XSS_HTML_Encoder();
	private static XSS_JSC_Encoder 		jsc 		= new XSS_JSC_Encoder();
	private static XSS_CSS_Encoder 		css 		= new XSS_CSS_Encoder();
	private static XSS_URL_Encoder 		url 		= new XSS_URL_Encoder();
	
	private XSS(){}
	
	public static String enc4ELE(String input){
		if(input == null){
			return null;
		}
		return html.encode(NEUTRAL_HTML, input);
	}
	
	public static String enc4ATT(String input){
		if(input == null){
			return null;
		}
		return html.encode(NEUTRAL_HTMLATTR, input);
	}
	
	public static String enc4JSC(String input){
		if(input == null){
			return null;
		}
		return jsc.encode(NEUTRAL_JAVASCRIPT, input);
	}
	
	public static String enc4CSS(String input){
		if(input == null){
			return null;
		}
		return css.encode(NEUTRAL_CSS, input);
	}
	
	public static String enc4URL(String input) throws UnsupportedEncodingException{
		if(input == null){
			return null;
		}
		return url.encode(input);
	}
	
	/**
	 * The URL encoder honours only the first character of each excluded string, and it keeps this
	 * extended set statically until the next URL call.
	 */
	public static String enc4URL(String input, String[] excludedCharacters) throws UnsupportedEncodingException{
		if(input == null){
			return null;
		}
		return url.encode(input,excludedCharacters);
	}
}
