/*
 * Converts between delimited text payloads and an XML form of row and col elements in the bizatoms
 * namespace, in both directions. convertXXX2XML gets its delimiter settings from prepareXXX2XML,
 * splits the text into lines with one regex and each line into fields with a second, then writes
 * each field as a col under a row. convertXML2XXX gets its settings from prepareXML2XXX, extracts
 * rows and then columns with two SAX splitters, and joins the values with the field delimiter,
 * wrapping them where needed. Both directions share the "P" settings fields and the cached
 * patterns, and each prepare step resets the other direction's patterns, so the public conversion
 * methods are synchronized. Transparent text input, or XML with no rows, is handed to a
 * TxtConverter instead.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BPLogger;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Converter for structured text based payload types
 * (currently: csv, iif, and txt)
 */
public class StructuredTxtConverter implements PayloadTypeConverter
{
    private String payloadType;
    private String mimeType;
    
    /**
     * Default line delimiter, used when bpm.linedeli is absent or empty; in the text-to-XML
     * direction it is compiled directly as a regex.
     */
    private String lineDeli; // Custom: string
    
    /**
     * Zero means no field splitting: a whole line becomes one column, and in the XML-to-text
     * direction columns are joined with nothing between them.
     */
    private char fieldDeliChar = 0; // Custom: char
    private char textWrapChar = 0;  // Custom: char

    private boolean skipEmpty;  // Custom: boolean
    
    /**
     * Set on each text-to-XML call from bpm.cdata; the XML-to-text direction neither reads nor
     * changes it.
     */
    private boolean asCData = false;

    /**
     * Settings last applied, compared against the new settings so that patterns are rebuilt only
     * on change; lineDeliP is also the literal terminator appended after each output row.
     */
    private String lineDeliP = "";
    private char fieldDeliCharP = 0;
    private char textWrapCharP = 0;
    
    /**
     * Created on first use and reused for transparent text input and for XML without rows.
     */
    private TxtConverter fallback = null;
    
    private XMLHandler xml = null;
    /**
     * Created only by CTor, so they exist only after the first XML-to-text conversion; lines
     * yields whole rows and columns yields the col values of one row.
     */
    private SAXDocSplitter lines = null;
    private SAXDocSplitter columns = null;
    
    /**
     * Matches a single wrap character; the text is that character doubled, so a wrap character
     * inside a wrapped value is escaped by doubling it.
     */
    private Pattern patEscXML2XXX = null;
    private String txtEscXML2XXX = null;

    /**
     * patF stays unused while fieldDeliCharP is zero, because processOneLine tests fieldDeliCharP
     * before matching.
     */
    private Pattern patL = null;    // Lines
    private Pattern patF = null;    // Fields

    private static Logger logger = BPLogger.logger;

    /**
     * Converter for pltype txt (produces space delimited columns)
     */

   public static class Txt extends StructuredTxtConverter
   {
       public Txt() 
       {
           // With a space delimiter and empty fields skipped, "a  b" yields the fields a, empty
           // and b, and the empty one is dropped.
           super("txt", "text/plain", "\r\n", ' ', (char)0, true);
       }
   }

    /**
     * Converter for pltype csv (produces semikolon delimited columns)
     */

   public static class Csv extends StructuredTxtConverter
   {
       public Csv() 
       {
           // Semicolon delimiter and double-quote wrapping, with empty columns kept so that field
           // positions are preserved.
           super("csv", "text/comma-separated-values", "\r\n", ';', '"', false);
       }
   }

   /**
    * Converter for pltype iif (produces tabulator delimited columns)
    */

   public static class Iif extends StructuredTxtConverter
   {
       public Iif() 
       {
           super("iif", "text/tab-separated-values", "\r\n", '\t', (char)0, false);
       }
   }

/**
 * Constructor (used by derived classes), provides default-behaviour
 * used by other converters
 */
    public StructuredTxtConverter(String payloadType, String mimeType, 
                                  String lineDeli, char fieldDeliChar, 
                                  char textWrapChar, boolean skipEmpty)
    {
        // Only the defaults are stored here; patterns and splitters are built later, on the first
        // conversion.
        this.payloadType    = payloadType;
        this.mimeType       = mimeType;
        
        this.lineDeli       = lineDeli;
        this.fieldDeliChar  = fieldDeliChar;
        this.textWrapChar   = textWrapChar;
        this.skipEmpty      = skipEmpty;
    }
    
    private void CTor() throws Exception
    {
        // The null check makes repeat calls cheap, so prepareXML2XXX can call this on every
        // conversion.
        if (xml != null) return;
        
        xml     = new XMLHandler();
        
        lines   = new SAXDocSplitter(xml, false);
        columns = new SAXDocSplitter(xml, true); 
        
        lines.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
        lines.addXPathExpression("/bfa:io/bfa:row");

        columns.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
        // The multi-value expression collects every col of a single row, in document order.
        columns.addXPathMValuesExpression("/bfa:row/bfa:col");
    }
    
/**
 * PayloadTypeConverter Implementation
 *
 * Callback method - invoked after creation of converter (by factory).
 * Only logs the converter settings
 *
 * @param pltProps The PLType-properties set
 */

   public void afterCreate(PLTProperties pltProps)
   {
       // Logs the converter itself, which formats through toString, so the logged values are the
       // constructor defaults.
       logger.log(Level.FINE, "098", this); 
   }

 /**
  * PayloadTypeConverter Implementation
  *
  * callback method - invoked before destroy of converter (by factory).
  * Does nothing
  **/

  public void mustDestroy()
  {
  }


 /**
  * PayloadTypeConverter Implementation
  */

  public String getMIMEType() { return mimeType; }
  
 /**
  * PayloadTypeConverter Implementation
  */
  public String abbrevNChars() { return payloadType; }
  
 /**
  * PayloadTypeConverter Implementation
  */

   public String[] getConfigKeys()
   {
       // These are the keys that the prepare methods read; bpm.transparent, bpm.encoding and
       // bpm.bom are read as well but are not listed.
       String[] ret = new String[5];
       
       ret[0] = "bpm.linedeli";
       ret[1] = "bpm.fielddelichar";
       ret[2] = "bpm.textwrapchar";
       ret[3] = "bpm.skipempty";
       ret[4] = "bpm.cdata";
       
       return ret;
   }
    
  /**
   * PayloadTypeConverter Implementation  
   * Transforms structured non-xml content into rows and
   * columns of xml.
   *
   * @param payload The content to be processed
   * @throws Exception throws exception on any error (data/program)
   **/
 
   public synchronized void convertXXX2XML(ContentWrapper payload) throws Exception
   {
       String transparent = payload.msgProps.getProperty("bpm.transparent");
       
       if (transparent == null)
           transparent ="false";
       
       // The comparison is exact and case-sensitive, so only "true" bypasses parsing; an absent
       // value, "TRUE" or any other value parses the text.
       if (transparent.equals("true"))
       {
           if (fallback == null)
               fallback = new TxtConverter();
           
           // The fallback takes the incoming payload type, so the pltype attribute it writes
           // matches the payload and not the fallback's own "txt".
           fallback.setAbbrev(payload.payloadType);
           
           fallback.convertXXX2XML(payload);
           return;
       }

       // Must run before splitting, because it rebuilds patL and patF when needed and sets asCData
       // for this call.
       boolean skip = prepareXXX2XML(payload);
      
       if (patF != null)
           logger.log(Level.FINER, "103", patF.pattern());
       
       XMLTagAssembler result = new XMLTagAssembler("io", "UTF-8", "xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", payload.MSGpayload.length * 2);
       result.appendAttribute("pltype", abbrevNChars());
       
       String srcEnc = payload.msgProps.getProperty("bpm.encoding");
       if (srcEnc == null) srcEnc = "ISO-8859-1";
       
       // The source is decoded with bpm.encoding, or ISO-8859-1 when that is absent; the output is
       // always UTF-8.
       String srcStr = new String(payload.MSGpayload, srcEnc);

       // Pattern.split drops trailing empty strings, so "a\r\nb\r\n" gives two rows, while an
       // empty line in the middle gives an empty row; empty input gives one row holding an empty
       // string.
       String[] lines = patL.split(srcStr);
       
       for (int i = 0; i < lines.length; i++)
       {
           XMLTagAssembler line = result.attachTag("row");
           // Line numbers are 1-based and are used only in log entries.
           processOneLine(i + 1, lines[i], line, skip);
       }
       result.close();
       
       String resStr = result.getResult().toString();
       
       byte[] retB = resStr.getBytes("UTF-8");
       payload.MSGpayload = retB;
   }

 /**
  * private helper method
  * reads the delimiter settings and builds the line and field patterns
  *
  * @param payload The content to be processed
  * @return skipEmpty-flag to indicate empty tags
  */    
    
    private boolean prepareXXX2XML(ContentWrapper payload)
    {
        // These start at zero, so a present but empty bpm.fielddelichar or bpm.textwrapchar turns
        // splitting or wrapping off instead of falling back to the default; for example, an empty
        // field delimiter on csv makes each line a single column.
        char fieldDeliChar_ = 0;
        char textWrapChar_ = 0;
        
        boolean skipEmpty_ = false;

        String lineDeli_ = payload.msgProps.getProperty("bpm.linedeli");
        
        // A configured delimiter goes through expandEscapes, which makes every character a literal
        // regex escape; the default is compiled as it stands.
        if (lineDeli_ == null)
            lineDeli_ = lineDeli;
        else if (lineDeli_.length() == 0)
            lineDeli_ = lineDeli;
            else lineDeli_ = expandEscapes(lineDeli_);

        String fieldDeliStr = payload.msgProps.getProperty("bpm.fielddelichar");
       
        if (fieldDeliStr == null)
            fieldDeliChar_ = fieldDeliChar;
        else if (fieldDeliStr.length() > 0)
            fieldDeliChar_ = expandEscapeChar(fieldDeliStr);
        
        String textWrapStr = payload.msgProps.getProperty("bpm.textwrapchar");
        
        if (textWrapStr == null)
            textWrapChar_ = textWrapChar;
        else if (textWrapStr.length() > 0)
            textWrapChar_ = expandEscapeChar(textWrapStr);
        
        String skipEmptyStr = payload.msgProps.getProperty("bpm.skipempty");
        
        // Only the exact value "true" enables skipping; any other non-null value disables it even
        // where the default is true, so Txt with "yes" keeps its empty columns.
        if (skipEmptyStr == null)
            skipEmpty_ = skipEmpty;
        else if (skipEmptyStr.equals("true"))
            skipEmpty_ = true;
        
        String asCDataStr = payload.msgProps.getProperty("bpm.cdata");
        
        if (asCDataStr == null)
            asCData = false;
        else if (asCDataStr.equals("true"))
            asCData = true;
        else asCData = false;
        
        // A null patL also forces a rebuild, which matters because prepareXML2XXX nulls it and
        // stores an unescaped delimiter in lineDeliP.
        if ((patL == null) || (!lineDeliP.equals(lineDeli_)))
        {
            patL = Pattern.compile(lineDeli_);
            lineDeliP = lineDeli_;
        }

        if ((patF == null) || (fieldDeliCharP != fieldDeliChar_) || (textWrapCharP != textWrapChar_))
        {
            // With a zero delimiter, patF keeps its old value; it is never used, since
            // fieldDeliCharP becomes zero below.
            if (fieldDeliChar_ > 0)
            {
                // Unicode escapes keep characters that are special in a regex, such as '|' or '.',
                // literal, both outside and inside the character classes.
                String fdc = mkUnicodeEscape(fieldDeliChar_);
                
                if (textWrapChar_ > 0)
                {
                    String twc = mkUnicodeEscape(textWrapChar_);
                    
                    // A field starts at the input start or just after a delimiter, then is either
                    // a wrapped value (open wrap char, non-wrap chars, any groups of a doubled
                    // wrap char plus non-wrap chars, close) or a run of non-delimiters. The
                    // wrapped form is tried first, so `a;"b;c";` gives a, "b;c" and a trailing
                    // empty field.
                    patF = Pattern.compile("(\\A|(?<=" + fdc + "))" +
                                           "(" + twc + "[^" + twc + "]*(" + twc +
                                           twc + "[^" + twc + "]*)*" + twc +
                                           "|[^" + fdc + "]*)"
                                          );
                    
                }
                else patF = Pattern.compile("(\\A|(?<=" + fdc + "))[^" + fdc + "]*");
            }
            // These are recorded even when splitting is off, so processOneLine sees the zero and
            // does not split.
            fieldDeliCharP = fieldDeliChar_;
            textWrapCharP  = textWrapChar_;
            // The escape pattern of XML-to-text was built for the wrap char replaced here
            patEscXML2XXX  = null;
        }
        
        // skipEmpty is returned rather than stored, so it applies only to the current call.
        return skipEmpty_;
    }

  /**
   * private helper method
   * emitts a row into the xml-output stream
   *
   * @param lineNo line number to be processed (for ease of maintenance
   * only)
   * @param line line to be transformed
   * @param dest XMLTagAssembler to receive the produced xml-tree
   * @param skip remove empty columns?  
   */        

    private void processOneLine(int lineNo, String line, XMLTagAssembler dest, boolean skip)
    {
        int colNo = 0;
        
        if (logger.isLoggable(Level.FINER))
            logger.log(Level.FINER, "101", mkEntry(line, lineNo, -1));
        
        // Without a field delimiter the whole line is one col and the skip flag is ignored, so an
        // empty line still gives one empty col.
        if (fieldDeliCharP > 0)
        {
            Matcher lineM = patF.matcher(line);
            
           while (lineM.find())
            {
                // The match still includes any wrap characters and doubled escapes;
                // removeEscapeChar strips them below.
                String currCol = lineM.group();

                colNo++;
                
                if (logger.isLoggable(Level.FINEST))
                    logger.log(Level.FINEST, "102", mkEntry(currCol, lineNo, colNo));
                
                if (textWrapCharP > 0)
                    currCol = removeEscapeChar(currCol);
                
                // The emptiness test runs after unwrapping, so a field written as "" is dropped as
                // empty when skipping is on.
                if ((currCol.length() == 0) && (skip))
                {
                    
                    if (logger.isLoggable(Level.FINEST))
                        logger.log(Level.FINEST, "104", mkEntry(currCol, lineNo, colNo));
                    
                    continue;
                }
                
                XMLTagAssembler col = dest.attachTag("col");
                
                // CDATA mode is chosen per call from bpm.cdata; otherwise the value is passed as
                // element content.
                if (asCData)
                    col.appendCDataBlock(currCol);
                else col.appendContent(currCol);
                col.close();
            }
        }
        else
        {
            String currCol = line;
            
            colNo++;

            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, "102", mkEntry(currCol, lineNo, colNo)); 

            if (textWrapCharP > 0)
                currCol = removeEscapeChar(currCol);
            
            XMLTagAssembler col = dest.attachTag("col");
            
            if (asCData)
                col.appendCDataBlock(currCol);
            else col.appendContent(currCol);
            col.close();
        }
        // The row is closed even when every column was skipped, which leaves an empty row element.
        dest.close();
    }
    
  /**
   * private helper method 
   * removes quotation marks (textWrapChar_) from string
   * Example
   * Contents: abc"d""fg"
   * Output  : abcd"fg
   * 
   * @param arg value to be processed
   * @return the value without its quotation marks
   */
    
   private String removeEscapeChar(String arg)
    {
        // Tokenizing with returnDelims true yields each wrap character as its own token, so
        // doubled ones can be recognised.
        String txtWrapper = "" + textWrapCharP;
        
        boolean toggle = false;
        
        StringBuffer ret = new StringBuffer("");
        
        StringTokenizer tok = new StringTokenizer(arg, txtWrapper, true);
        
        while (tok.hasMoreElements())
        {
            
            String curr = tok.nextToken();
            
            if (curr.equals(txtWrapper))
            {
                // A wrap char is kept only when the previous token was also a wrap char and more
                // tokens follow; as a result `a""` gives "a" and not `a"`.
                if (toggle && tok.hasMoreElements())
                {
                    ret.append(curr);
                }
                toggle = !toggle;
            }
            else
            {
                ret.append(curr);
                // Any text token resets the pairing, so a single wrap char between pieces of text
                // is dropped.
                toggle = false;
            }
        }
        return ret.toString();
    }

/**
   * PayloadTypeConverter Implementation
   * Transform xml rows and columns into structured text
   *
   * @param payload The contentholder to be processed
   * @return Character encoding of processed content
   * @throws Exception throws exception on any error (data/program)
   **/    
  
    public synchronized String convertXML2XXX(ContentWrapper payload) throws Exception 
   {
       // Must come first, because it creates the splitters through CTor and sets the P fields that
       // processOneRow and appendColumn read.
       prepareXML2XXX(payload);
       
       StringBuffer result = new StringBuffer("");
       
       byte[] msg = payload.MSGpayload;

       lines.process(msg);
       
       SAXDocBase.ResultIterator res = lines.getXPathExpressionResult("/bfa:io/bfa:row");
       
       // No row elements means the input is not in row/col form; TxtConverter then emits the root
       // element as text instead.
       if (!res.hasNext())
       {
           if (fallback == null)
              fallback = new TxtConverter();
            
           String enc = fallback.convertXML2XXX(payload);
           // Sets the property to "true" on this payload's properties, which is the value
           // convertXXX2XML tests to take its embedding path.
           payload.msgProps.setProperty("bpm.transparent", "true", false, true);
           return enc;
       }
           
       int lineNo = 0;
                
       while (res.hasNext())
       {
           SAXDocRetriever.ResultPlusNSList nsl = (SAXDocRetriever.ResultPlusNSList) res.next();
           StringBuffer doc = nsl.result;
           lineNo++;
           
           // Each row fragment is passed as a string and parsed again by the columns splitter.
           processOneRow(lineNo, doc.toString(), result);
       }
       
       String dstEnc = payload.msgProps.getProperty("bpm.encoding");
       if (dstEnc == null) 
           dstEnc = "ISO-8859-1";
       else dstEnc = dstEnc.toUpperCase(Locale.ENGLISH);
       
       String dstStr = result.toString();
       // getBytes throws for an unknown encoding name, and the exception propagates to the caller.
       byte[] dst = dstStr.getBytes(dstEnc);
       payload.MSGpayload = dst;
       
       if (TxtConverter.shallPrependBOM(payload))
       {
           TxtConverter.prependBOM(payload, dstEnc);
       }
       return dstEnc;
   }
    
  /**
   * private helper method
   * reads the delimiter settings and sets up the xml splitters
   *
   * @param payload The payload to be analyzed
   */    
  
  private void prepareXML2XXX(ContentWrapper payload) throws Exception
  {
      // Parses the same properties as the text direction, but the line delimiter goes through
      // replaceEscapes without regex escaping, because it is appended to the output literally; for
      // example, a typed "\n" ends each row with LF.
      char fieldDeliChar_ = 0;
      char textWrapChar_  = 0;
      
      String lineDeli_ = payload.msgProps.getProperty("bpm.linedeli");
      
      if (lineDeli_ == null)
          lineDeli_ = lineDeli;
      else if (lineDeli_.length() == 0)
          lineDeli_ = lineDeli;
      else lineDeli_ = replaceEscapes(lineDeli_);
      
      String fieldDeliStr = payload.msgProps.getProperty("bpm.fielddelichar");
      
      if (fieldDeliStr == null)
          fieldDeliChar_ = fieldDeliChar;
      else if (fieldDeliStr.length() > 0)
          fieldDeliChar_ = expandEscapeChar(fieldDeliStr);
      
      String textWrapStr = payload.msgProps.getProperty("bpm.textwrapchar");
      
      if (textWrapStr == null)
          textWrapChar_ = textWrapChar;
      else if (textWrapStr.length() > 0)
          textWrapChar_ = expandEscapeChar(textWrapStr);
      
      // The comparison uses textWrapCharP before it is overwritten below, so this must stay ahead
      // of the assignments; the result turns `a"b` into `a""b`.
      if ((textWrapChar_ > 0) && ((patEscXML2XXX == null) || (textWrapCharP != textWrapChar_)))
      {
          patEscXML2XXX  =  Pattern.compile(mkUnicodeEscape(textWrapChar_));
          txtEscXML2XXX  = "" + textWrapChar_ + textWrapChar_; 
      }      

      textWrapCharP  = textWrapChar_;
      fieldDeliCharP = fieldDeliChar_;
      lineDeliP = lineDeli_;
      // The text-to-XML patterns were built for the settings replaced here
      patL = null;
      patF = null;
      
      CTor();
  }
  
  
  /**
   * private helper method
   * produces one row (line) in the flat text file
   *
   * @param lineNo number of line to be processed (used for maintenance
   * purpose only)
   * @param row line to be processed - Contents: xml btw
   * @param result appendbuffer for line
   */       

  
  private void processOneRow(int lineNo, String row, StringBuffer result) throws Exception
  {
      int colNo = 0;
      
      if (logger.isLoggable(Level.FINER))
          logger.log(Level.FINER, "099", mkEntry(row, lineNo, -1));
                
      boolean first = true;
     
      // The columns splitter takes bytes, so the row string is encoded as UTF-8 first.
      byte[] buf = row.getBytes("UTF-8");
      
      columns.process(buf);
      
      SAXDocBase.ResultIterator res = columns.getXPathExpressionResult("/bfa:row/bfa:col");
      
      while (res.hasNext())
      {
          SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
          
          StringBuffer col = rpnl.result;
          colNo++;

          if (logger.isLoggable(Level.FINER))
              logger.log(Level.FINER, "100", mkEntry(col.toString(), lineNo, colNo));

          // The first flag suppresses the delimiter before the first column of each row.
          appendColumn(col.toString(), result, first);

          first = false;
      }

      // Every row, the last one included, ends with the delimiter; a row with no columns yields
      // just the delimiter.
      result.append(lineDeliP);
  }

  
  private void appendColumn(String value, StringBuffer result, boolean first)
  {
      // With csv settings, the values x, y;z and q"r are written as x;"y;z";"q""r".
      if ((fieldDeliCharP > 0) && (!first))
          result.append(fieldDeliCharP);
      
      boolean wrapPl = false;
      
      if (textWrapCharP > 0)
      {
          // A value is wrapped when it contains the wrap char or, failing that, the field
          // delimiter; a value with neither is written as it is.
          int ind = value.indexOf(textWrapCharP);
          
          if (ind == -1) ind = value.indexOf(fieldDeliCharP);
            
          if (ind != -1) wrapPl = true;
      }
      
      if (wrapPl)
      {
          result.append(textWrapCharP);
          // patEscXML2XXX is non-null here, because prepareXML2XXX builds it whenever a wrap char
          // is set.
          Matcher matW = patEscXML2XXX.matcher(value);
          value = matW.replaceAll(txtEscXML2XXX);
      }

      result.append(value);
      
      if (wrapPl)
          result.append(textWrapCharP);
  }
  
  /**
   * Builds log text such as "L:3,C:-1 abc"; a column of -1 marks an entry for a whole line.
   */
  private String mkEntry(String arg, int lineNo, int colNo)
  {
      StringBuffer ret = new StringBuffer("L:");
      
      ret.append(lineNo);
      ret.append(",C:");
      ret.append(colNo);
      ret.append(" ");
      ret.append(arg);
      
      return ret.toString();
  }
 
  private String expandEscapes(String input)
  {
      String tmp = input;
      
       tmp = tmp.replaceAll("\\\\b", "\b");
       tmp = tmp.replaceAll("\\\\t", "\t");
       tmp = tmp.replaceAll("\\\\n", "\n");
       tmp = tmp.replaceAll("\\\\f", "\f");
       tmp = tmp.replaceAll("\\\\r", "\r");

      StringBuffer ret = new StringBuffer();
      
      for (int i = 0; i < tmp.length(); i++)
          ret.append(mkUnicodeEscape(tmp.charAt(i)));
        
      return ret.toString();
  }

  // turns the escape sequences \b, \t, \n, \f and \r into their characters
  private String replaceEscapes(String input)
  {
      String tmp = input;
       tmp = tmp.replaceAll("\\\\b", "\b");
       tmp = tmp.replaceAll("\\\\t", "\t");
       tmp = tmp.replaceAll("\\\\n", "\n");
       tmp = tmp.replaceAll("\\\\f", "\f");
       tmp = tmp.replaceAll("\\\\r", "\r");
       return tmp;
  }

  /**
   * Only the first character after expansion is used, so a typed "\t" gives a tab and ";;" gives
   * ';'. Callers pass only non-empty strings, since charAt(0) would throw on an empty one.
   */
  private char expandEscapeChar(String input)
  {
      String tmp = input;
       tmp = tmp.replaceAll("\\\\b", "\b");
       tmp = tmp.replaceAll("\\\\t", "\t");
       tmp = tmp.replaceAll("\\\\n", "\n");
       tmp = tmp.replaceAll("\\\\f", "\f");
       tmp = tmp.replaceAll("\\\\r", "\r");
       return tmp.charAt(0);
   }

   
    private String mkUnicodeEscape(char c)
    {
        StringBuffer ret = new StringBuffer();
        ret.append("\\u");
        
        String tmp = Integer.toHexString(c);
        
        for (int i = tmp.length(); i < 4; i++)
            ret.append("0");
        
        ret.append(tmp.toUpperCase(Locale.ENGLISH));
        
        return ret.toString();
    }
 
 /**
  * Callback-method for factory
  *  
  * @return String representing the contents of the object
  * for debug/maintenance purposes
  */

public synchronized String toString()
{
  // Shows the constructor defaults, not any per-message overrides, except asCData, which reflects
  // the last text-to-XML call.
  StringBuffer ret = new StringBuffer("(StructuredTxtConverter\n");
  ret.append("lineDeli: >" + lineDeli + "<\n");
  ret.append("fieldDeliChar: >" + fieldDeliChar + "<\n");
  ret.append("textWrapChar: >" + textWrapChar + "<\n");
  ret.append("skipEmpty: " + (skipEmpty ? "true" : "false") + "\n");
  ret.append("asCData: "   + (asCData ? "true" : "false") + "\n");
  ret.append("StructuredTxtConverter)");
  
  return ret.toString();
}

/**
 * Helper-method - converts a file from the command line
 *
 * @param args the name of the file to be converted
 */
 
    public static void main_(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Usage: StructuredTxtConverter <inputfile>");
            return;
        }
        
       String srcName = args[0];
       
       // Assumes a dot and a three-letter extension, so "data.csv" becomes "data.xml" and
       // "data.xml" becomes "data.txt"; a name shorter than four characters throws.
       String base = srcName.substring(0, srcName.length() - 4);
       
       String sExt = srcName.substring(srcName.length() - 3, srcName.length());
       
       String dExt = (sExt.equals("xml")) ? "txt" : "xml";
       String dstName = base + "." + dExt;
       
       System.out.println("Converting file " + srcName + " to " + dstName);
       
       byte[] srcMsg = FileHelper.readFile(srcName);
       
       if (srcMsg == null)
       {
           System.out.println("Error: Source-File " + srcName + " could not be read!");
           return;
       }
       
       // With no field delimiter and no wrap char, each text line becomes one col, and XML columns
       // are joined with nothing between them.
       StructuredTxtConverter conv = new StructuredTxtConverter("txt", "text/plain",  "\r\n", (char) 0, (char) 0, false);

       BFProperties props = new BFProperties();
       // Any value other than "true" leaves transparent mode off, so text input is parsed into
       // rows instead of being embedded.
       props.setProperty("bpm.transparent", "truhe", false, false);
       props.setProperty("bpm.cdata", "true", false, false);
       
       ContentWrapper content = new ContentWrapper(srcMsg, sExt, props, null);
       
       try  {
        if (sExt.equals("xml"))
        {
            conv.convertXML2XXX(content);
        }
        else conv.convertXXX2XML(content);
        }
        catch (Exception ex)
        {
            // On failure the exception is printed and no output file is written.
            System.out.println(ex.toString());
            return;
        }
        
       FileHelper.writeFile(dstName, content.MSGpayload);
       System.out.println("Done!");   
 }
}
