package com.sap.b1i.bpc_tools;

import java.io.UnsupportedEncodingException;
import java.util.BitSet;

class XSS_URL_Encoder extends XSS_BaseEncoder {
	/** BitSet of safe characters */
	   static BitSet              safeCharacterSet = null;

   /** Offset between lower and upper case ASCII letters */
   final static int           caseDiff = 'a' - 'A';

   /**
    * toHex reads the static safeCharacterSet, so an instance must exist before toHex is called;
    * each construction replaces the shared set.
    */
   public XSS_URL_Encoder() {
      safeCharacterSet = getDefaultSafeCharacterSet();
   }

   /**
    * HEX encoded string for given character.
    * 
    * @param ch
    *           The character that will be hex encoded.
    * 
    * @return hex HEX encoded string.
    */
   public static String toHex( char ch )
   {
      return toHex( ch, safeCharacterSet );
   }

   /**
    * HEX encoded string for given character, unless the given set holds it.
    */
   static String toHex( char ch, BitSet safe )
   {
      if( safe.get( ch ) ) return String.valueOf( ch );

      StringBuffer buf = new StringBuffer();
      buf.append( "%" ); //$NON-NLS-1$

      // Bytes arrive sign-extended, e.g. 0xC3 becomes char 0xFFC3; masking keeps only its two low
      // nibbles, giving %C3.
      char c = Character.forDigit( ch >> 4 & 0x0F, 16 );
      // forDigit yields lowercase hex; subtracting caseDiff makes it uppercase, e.g. 'c' becomes
      // 'C'.
      if( Character.isLetter( c ) )
      {
         c -= XSS_URL_Encoder.caseDiff;
      }
      buf.append( c );
      c = Character.forDigit( ch & 0x0F, 16 );
      if( Character.isLetter( c ) )
      {
         c -= XSS_URL_Encoder.caseDiff;
      }
      buf.append( c );

      return buf.toString();
   }
	
	/**
    * Convert text to URL-encoded text by replacing unsafe characters with 
    * escape sequences.
    * 
    * @param url text to encode
    * @return the url with escape sequences
    */
   public String encode(String url) 
   throws UnsupportedEncodingException {
      // Resets the shared set, since an earlier call with exclusions may have extended it; the
      // loop reads its own copy, which other threads' calls cannot swap.
      BitSet safe = getDefaultSafeCharacterSet();
      safeCharacterSet = safe;
      StringBuffer stringBuffer = new StringBuffer();
      byte[] buff = url.getBytes( "UTF-8" ); 

      for (int i = 0; i < buff.length; i++) {
         stringBuffer.append( toHex( (char) buff[i], safe ) );
      }
      return stringBuffer.toString();
   }
   
   
   /**
    * 
    * 
    * @param url text to encode
    * @param excludedCharacters chars that should not be encoded
    * @return the encoded URL with escape sequences
    */
   public String encode(String url, String[] excludedCharacters)
   throws UnsupportedEncodingException {
      BitSet extendedSafeCharSet = getDefaultSafeCharacterSet();
      for (int i = 0; i < excludedCharacters.length; i++) {
         // Only the first character of each entry is used; an empty entry throws.
         extendedSafeCharSet.set(excludedCharacters[i].charAt(0));
      }
      // toHex(char) reads the static set, so this extension stays in effect there until another
      // encode call replaces it; the loop reads the local set.
      safeCharacterSet = extendedSafeCharSet;
      StringBuffer stringBuffer = new StringBuffer();
      byte[] buff = url.getBytes( "UTF-8" ); 
      for (int i = 0; i < buff.length; i++)
      {
         stringBuffer.append( toHex( (char) buff[i], extendedSafeCharSet ) );
      }
      return stringBuffer.toString();
      
   }

	/**
	 * @return the safecharacterset
	 */
	public static BitSet getSafeCharacterSet( )
	{
		return safeCharacterSet;
	}

	/**
	 * @param safecharacterset the safecharacterset to set
	 */
	public static void setSafeCharacterSet( BitSet safecharacterset )
	{
		safeCharacterSet = safecharacterset;
	}
	
	/**
	 * @return default safe character set
	 */
	public BitSet getDefaultSafeCharacterSet(){
      BitSet defaultSafeCharacterSet = new BitSet( 256 );
		int i;
      // alpha characters
		for( i = 'a'; i <= 'z'; i++ )
		{
         defaultSafeCharacterSet.set( i );
		}
		for( i = 'A'; i <= 'Z'; i++ )
		{
         defaultSafeCharacterSet.set( i );
		}
      // numeric characters
		for( i = '0'; i <= '9'; i++ )
		{
         defaultSafeCharacterSet.set( i );
		}
      // special chars
      defaultSafeCharacterSet.set( '-' );
      defaultSafeCharacterSet.set( '_' );
      defaultSafeCharacterSet.set( '.' );
      defaultSafeCharacterSet.set( '*' );
      return defaultSafeCharacterSet;
	}
}
