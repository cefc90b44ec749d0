package com.sap.b1i.bpc_tools;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Various utilities on strings for the B1i.
 */
public class Utilities {

	private Utilities() {
	}
	
	/** Decodes a string with the bizprocessor decoding rules.
	 * 
	 * @param code the string to be decoded
	 * @return the decoded string
	 */
	public static String decode(String code) {
		return com.sap.b1i.bizprocessor.Utilities.decode(code);
	}

	
	/** Encodes a string with exchange URI rules
	 * @param str
	 * @return return the encoded string
	 */
	public static String encode(String str) {
		return com.sap.b1i.bizprocessor.Utilities.encode(str);
	}

	public static String encode(String str, String excludedCharacters) {
		return com.sap.b1i.bizprocessor.Utilities.encode(str, excludedCharacters);
	}

	
	/** Gets the dataset of a SAP B1i message URI (dataset/group/docname?args)
	 * 
	 * @param buri
	 * @return the dataset
	 */
	public static String dataset(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.dataset(buri);
	}

	
	/** Gets the group of a SAP B1i message URI (dataset/group/docname?args)
	 * 
	 * @param buri
	 * @return the group
	 */
	public static String group(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.group(buri);
	}

	
	/** Gets the docname of a SAP B1i message URI (dataset/group/docname?args)
	 * 
	 * @param buri
	 * @return the docname
	 */
	public static String docname(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.docname(buri);
	}

	
	/** Gets the alias of a SAP B1i message URI (dataset/group/docname/alias?args) 
	 * 
	 * @param buri
	 * @return the string alias
	 */
	public static String alias(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.alias(buri);
	}

	
	/** Gets the unique part of a SAP B1i message URI (dataset/group/docname?args#unique)
	 * 
	 * @param buri
	 * @return the unique part
	 */
	public static String unique(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.unique(buri);
	}

	
	/** Gets the fragment part of a SAP B1i message URI (dataset/group/docname?args#frag)
	 * 
	 * @param buri
	 * @return the fragment
	 */
	public static String fragment(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.fragment(buri);
	}

	
	/** Gets the parameter part of a SAP B1i message URI (dataset/group/docname?args#frag)
	 * 
	 * @param buri the URI
	 * @return the parameter part
	 */
	public static String parameters(String buri) {
		return com.sap.b1i.bizprocessor.Utilities.parameters(buri);
	}

	
	/** Extracts a single parameter of a SAP B1i message URI (dataset/group/docname?args#frag)
	 * 
	 *  @param buri the URI
	 *  @param name the parameter name
	 *  @return the parameter value
	 */
	public static String parameter(String buri, String name) {
		return com.sap.b1i.bizprocessor.Utilities.parameter(buri, name);
	}

	
	/** Creates an absolute URI from a relative one and a base
	 * 
	 * @param buri the relative URI
	 * @param base the base URI
	 * @return the absolute URI
	 */
	public static String mkAbsUri(String buri, String base) {
		return com.sap.b1i.bizprocessor.Utilities.mkAbsUri(buri, base);
	}
	
	/**
	 * Subtracts one value from another
	 * @param first
	 * @param second
	 * @return first - second
	 */
	public static String subtract(String first, String second)
	{
		// Both operands go through Double.parseDouble, so bad text throws NumberFormatException
		// and null throws NullPointerException. "#.######" keeps at most six fraction digits,
		// drops trailing zeros and keeps one leading zero: 5-4.5 gives "0.5".
		Double left = Double.parseDouble(first);
		Double right = Double.parseDouble(second);
		Double value = left - right;
		String pattern = "#.######";
		// The root locale's symbols keep the decimal separator a point whatever the default
		// locale.
		DecimalFormat myFormatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
		return myFormatter.format(value);
	}	
	
	/**
	 * Adds one value to another
	 * @param first
	 * @param second
	 * @return first + second
	 */
	public static String add(String first, String second)
	{
		Double left = Double.parseDouble(first);
		Double right = Double.parseDouble(second);
		// Same parsing and formatting as subtract; 0.1+0.2 gives "0.3" after rounding to six
		// places.
		Double value = left + right;
		String pattern = "#.######";
		DecimalFormat myFormatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
		return myFormatter.format(value);
	}
	
	/**
	 * Multiply one value by another
	 * @param first
	 * @param second
	 * @return first * second
	 */
	public static String multiply(String first, String second)
	{
		Double left = Double.parseDouble(first);
		Double right = Double.parseDouble(second);
		Double value = left * right;
		String pattern = "#.######";
		DecimalFormat myFormatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
		return myFormatter.format(value);
	}
	
	/**
	 * Divides one value by another
	 * @param first
	 * @param second
	 * @return first / second
	 */
	public static String divide(String first, String second)
	{
		Double left = Double.parseDouble(first);
		Double right = Double.parseDouble(second);
		// Dividing by "0" does not throw; the infinite or NaN result is printed with the format's
		// symbols.
		Double value = left / right;
		String pattern = "#.######";
		DecimalFormat myFormatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
		return myFormatter.format(value);
	}	
	
	/**
	 * Remainder of dividing one value by another
	 * @param first
	 * @param second
	 * @return first % second
	 */
	public static String mod(String first, String second)
	{
		Double left = Double.parseDouble(first);
		Double right = Double.parseDouble(second);
		// The double remainder takes the sign of first: mod("-7","3") gives "-1". A zero second
		// yields NaN.
		Double value = left % right;
		String pattern = "#.######";
		DecimalFormat myFormatter = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.ROOT));
		return myFormatter.format(value);
	}		
	
	/**Handle map number to be insert into SQL field*/
	public static String handleSQLNumber(String str){
	  
	    // Returns str unchanged if it parses as a number, otherwise the literal "NaN".
	    return isNumber(str);
	}
	
	/**
	 * This function checks the string to see wether it is a Number value
	 * @param str
	 * @return String, real string if it is a number, NaN string if it is not a number
	 */
	public static String isNumber(String str){
	    boolean b = false;
	    
	    // The Number format can be Long or Double, we will check it out one by one by try catch exception.
	    try{
	        Long.parseLong(str);
	        b = true;
	    }catch(NumberFormatException e){}
	    try{
	        // Double.parseDouble also accepts "NaN", "Infinity", "1e3", "5d" and text with
	        // surrounding whitespace; these pass and are returned as given. A null str throws
	        // NullPointerException here, because only NumberFormatException is caught.
	        Double.parseDouble(str);
	        b=true;
	    }catch(NumberFormatException e){}
	    
	    
	    if(b) return str;
	    else return "NaN";
	}
	
	/**Escapes single quotes so the data can be put into an SQL string literal*/ 
	public static String handleSQLString(String str){
		
	    return escapeSQLData(str);
	}
	
	
	/**
	 * Escape the SQL table field with correct format.
	 * eg: escapeSQLData("O'Reilly") returns "O''Reilly"
	 * 
	 * @param data raw data
	 * @return escaped data
	 */
	public static String escapeSQLData(String data)
	{
	  // A null data throws NullPointerException.
	  StringBuffer res = new StringBuffer(data.length());
	  // Returning the delimiters makes each single quote its own token, so every quote is doubled,
	  // e.g. "a''b" becomes "a''''b". No other character is changed.
	  StringTokenizer tokens = new StringTokenizer(data, "'", true);
	  while (tokens.hasMoreTokens())
	  {
	    String part = tokens.nextToken();
	    if (part.length() == 1 && part.equals("'"))
	    {
	      res.append("''");
	    }
	    else
	    {
	      res.append(part);
	    }
	  }
	  return res.toString();
	}	
	
}
