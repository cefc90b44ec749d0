package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.BizProcMessage;
import com.sap.b1i.bizprocessor.BizStoreAccessor;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.bpc_tools.XSS;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.MimeData;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Converter for HTML mupltipart/form-data payload.
 * <p>This converter has 2, very similar versions: the
 * {@link Mup mup} version handles multipart/form-data messages from HTML,
 * the {@link Muh muh} version handles arbitrary POST messages.
 * <p>This version delivers a standard XML message in the
 * <code>/bfa:io</code> tag constructed of <code>bfa:fileupload</code> tags for the
 * fileparameters, and <code>bfa:formfield</code> (mup) or <code>bfa:key</code> (muh)
 * tags for the non-file fields.<br>
 * Each <code>bfa:fileupload</code> tag gets filled with the XML representation of
 * the uploaded file, converted by the payload type given for that file.
 * <p>You get the MIME-type <code>multipart/form-data</code> using this converter.
 */
public class MultipartConverter implements PayloadTypeConverter
{
/*########################################################################*\
Private Static Final Fields
\*########################################################################*/
 /**
  * Marker that separates two parts in a multipart- (Mup or Muh) file.
  */
 private static final String BOUNDARY = "061030083021452186360A13261D02EC";
 
 /** Line terminator used in multipart messages */
 private static final String CRLF     = "\r\n";
 
/*########################################################################*\
Instance Information
\*########################################################################*/
 /** Distinguishes between a Mup and a Muh object */
 private String payloadType;

 /** The managed XMLHandler */
 private XMLHandler xml = null;
 /** Managed SAXDocSplitter working on the internal XMLHandler */
 private SAXDocSplitter entries = null;

/*########################################################################*\
ConnectorFramework Related Methods (interface PayloadConverter)
\*########################################################################*/
 /**
  * Set up PayloadTypeConverter functionality as defined in the standard BizProcessor.<br>
  * @param plTypes Describing the available payloadtype(converter)s and their configuration.
  */ 
 public void afterCreate(PLTProperties plTypes) {}

 /**
  * This is the last method called before a converter gets removed (maybe unused for a long time)
  * from a channel or the adapter.<br>
  * If the converter needs to free some static resources they can be freed here.<br>
  * The converter is just only part of a memento left back for informational purposes.
  */     
  public void mustDestroy() {}

 /**
  * Return the MIME type the converter reacts to.<br>
  * Default converters react on "application/octet-stream", others can implement any
  * "real" MIME-type avoiding to produce an error when set for a channel (type-check).
  * @ return The MIME-type the converted is checked against for checks between adapters
  * and channels.
  */
  public String getMIMEType()
   {return "multipart/form-data; boundary="+BOUNDARY;}

 /**
  * Return the 3 letter abbreviated name of the document type.<br>
  * This string will be used when qualifying targets in the message header.
  * <br>This name is usually taken the first N (in this case 3) characters of the "regular name"
  * in {@link #getMIMEType getMIMEType()} before this string will be converted to
  * lower case.
  * <p><b>Caution:</b> The 3 Letter name shall be unique over all configured PayloadTypeConverter
  * instances within an adapter.
  * It will be used by the Pipe&Filter machinery to find the corresponding converter instance 
  * for a message part.
  * @ return String with 3 letter abbreviated PayloadTypeConverter name
  */
  public String abbrevNChars()
   {return payloadType;}
    
 /**
  * Get a list of keys that might be defined to configure the payload type converter.
  * The converter uses this keys to determine the relevant keys for a configuration.
  * @return List of available configuration keys (without "pltn." prefix)
  */
  public String[] getConfigKeys()
   {return null;}

 /**
  * Get a XXX payload and transform it to a bfa:io XML document.
  * @param cont ContentWrapper holding the message's payload as well as important (target) 
  * informations.
  * @throws Exception Any exception thrown inside the method
  */
  synchronized
  public void convertXXX2XML(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {
   // lastFFldN/lastFFldV hold the name and value of the form field read just before the current
   // part. A file part uses them once and then clears them, so only an immediately preceding form
   // field can supply that file's properties.
   byte[] payload = cont.MSGpayload;
   String lastFFldN = null;
   String lastFFldV = null;   
   
   // Find encoding to use...
   String encoding = cont.msgProps.getProperty("bpm.encoding");
   // Without bpm.encoding the parts are read as ISO-8859-1. The chosen value is also written to
   // the encoding attribute of bfa:io, and convertXML2XXX reads it from there on the way back.
   if(encoding == null) encoding="ISO-8859-1";
   MimeData mup = MimeData.getInstance(payload,encoding);
   
   // The capacity hint of twice the input length only affects buffer sizing, not the result.
   XMLTagAssembler result=new XMLTagAssembler("bfa:io","UTF-8","xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",cont.MSGpayload.length*2);
   result.appendAttribute("pltype",payloadType);
   result.appendAttribute("encoding",encoding);
   
   // readNextPart returns null after the last part. A payload with no parts yields a bfa:io tag
   // that carries only its two attributes.
   for(MimeData.MimePart part = mup.readNextPart(); part != null; part = mup.readNextPart())
    {
    if(part.isFilePart())
     {
     MimeData.MimePartFile fPart = (MimeData.MimePartFile) part;
     String fileName = fPart.getFileName();
     
     XMLTagAssembler fileEntry=result.attachTag("bfa:fileupload");
     fileEntry.appendAttribute("fieldname",fPart.getName());    
     fileEntry.appendAttribute("filename",fileName);
     fileEntry.appendAttribute("clientfile",fPart.getFullName());
     fileEntry.appendAttribute("contenttype",fPart.getContentType());
     // BFProperties are taken from the preceding form field if its name is the file field's name plus "_"
     // Now, after checking, nullify all
     BFProperties convProps = null;
     if(lastFFldN != null)
      {
      // The pairing is by name. File field "doc" takes its properties from a preceding form field
      // named "doc_", whose value is parsed as BFProperties. Any other preceding field name yields
      // no properties, but it is still cleared.
      if(lastFFldN.equals(fPart.getName()+"_")) convProps = new BFProperties(lastFFldV);
      lastFFldN = null; lastFFldV = null;
      }
     // Here, convProps is either null or got filled by one of the above statements
     
     // Now, get the PayloadType either out of some BFProperties, or from the filename
     String plType = null;
     // The payload type is chosen in this order: bpm.pltype from the paired properties, then the
     // file name's extension after the last dot, then "bin". For example, "a.b.XML" gives "xml",
     // while "data." and "README" both give "bin".
     if(convProps!=null) plType = convProps.getProperty("bpm.pltype");
     if(plType == null)
      {
      int point = fileName.lastIndexOf('.');
      if(point != -1)
       {
       plType = fileName.substring(point+1);
       if(plType.length() == 0) plType = null;
       }
      // If all fails, go for the default binary
      if(plType==null) plType = "bin";
      }
     // Ensure it is in lower case
     plType = plType.toLowerCase(java.util.Locale.ENGLISH);
     fileEntry.appendAttribute("pltype", plType);
     
     // Create a marked message for that file part
     byte[] plB = fPart.getContent();  
     // Each file part is converted by its own payload type. That XML becomes the content of the
     // bfa:fileupload tag.
     BizProcMessage bpm = new BizProcMessage(plB,plType);
     if(convProps != null) bpm.setBFProperties(convProps);
     
     // and append it to the newly assembled
     boolean ret = fileEntry.appendDocument(bpm.getUtf8XmlPayload(cont.acc),true);
     // A failed append aborts the whole conversion with BizProcException 30. cont.MSGpayload is
     // only replaced at the very end, so it is untouched then.
     if(ret == false)
      throw new BizProcException(30);
     fileEntry.close();
     }
    else
     {
     // Every part that is not a file part is taken to be a parameter part.
     MimeData.MimePartParameter pPart = (MimeData.MimePartParameter) part;
     // If nothing matches, set formfield. I.e. Mup is the previous...
     String keyName = "bfa:formfield";
     // This is definitely the MUH addendum...
     if(payloadType.equals("muh")) keyName = "bfa:key";
     // mup writes bfa:formfield with a fieldname attribute and the value as tag content. muh
     // writes bfa:key with name and value attributes and no content.
     XMLTagAssembler formEntry=result.attachTag(keyName);
     String name = pPart.getName();
     String val  = pPart.getValue();
     String fName = "fieldname";
     // This is also part of the MUH addendum...
     if(payloadType.equals("muh")) fName = "name"; 
     formEntry.appendAttribute(fName, name);
     // This is also part of the MUH addendum...
     if(payloadType.equals("muh")) formEntry.appendAttribute("value",val);
     
     // Both modes carry the value in four XSS-encoded variants, one per attribute.
     formEntry.appendAttribute("xss_4ELE", XSS.enc4ELE(val));
     formEntry.appendAttribute("xss_4ATT", XSS.enc4ATT(val));
     formEntry.appendAttribute("xss_4JSC", XSS.enc4JSC(val));
     formEntry.appendAttribute("xss_4CSS", XSS.enc4CSS(val));
     // Only MUP carries the value as tag content
     if(payloadType.equals("mup")) formEntry.appendContent(val);
     formEntry.close();
     // The field is remembered so that a following file part named like this field minus its
     // trailing "_" can take the value as its properties.
     lastFFldN = name;
     lastFFldV = val;
     }
    }
   
   result.close();
   
   String resStr = result.getResult().toString();   
   
   byte[] retB = resStr.getBytes("UTF-8");
   
   // The payload is replaced only after every part has converted.
   cont.MSGpayload  = retB;
   }

 /**
  * Get a "bfa:io" message and transform it to a XXX payload
  * @param  cont ContentWrapper representing the message to be converted.<br>
  *              After successful convertion, the <code>MSGpayload</code> byte 
  *              array contains the bytes in the payloadtype using the
  *              payload-encoding set. 
  * @return encoding in which all where spoken, as it is UTF8, espacially for the
  *              part text-FILES <> text-FORMFIELDS.
  * @throws Exception Any exception thrown inside the method
  */
  synchronized
  public String convertXML2XXX(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {
   // The splitter is built once per instance and reused. The method is synchronized because of
   // that shared parser state.
   CTor();
   byte[] msg = cont.MSGpayload;

   entries.process(msg);
   
   // get all attributes of <bfa:io>
   SAXDocBase.ResultIterator enc     = entries.getXPathExpressionResult("/bfa:io/@encoding");

   // Take the encoding from the bfa:io tag, if given
   String encoding = "ISO-8859-1";
   // The encoding attribute defaults to ISO-8859-1 when it is absent or empty. The same value is
   // used for the text/plain charset and is returned to the caller.
   if(enc.hasNext())
    {
    SAXDocRetriever.ResultPlusNSList nsl=(SAXDocRetriever.ResultPlusNSList) enc.next();
    if(nsl!=null)
     {
     String tmp = nsl.result.toString();
     if(tmp.length()>0) encoding=tmp;
     }
    }
   
   ByteArrayOutputStream bostr = new ByteArrayOutputStream();

   // get all bfa:fileupload
   SAXDocBase.ResultIterator entry     = entries.getXPathExpressionResult("/bfa:io/bfa:fileupload/*");
   SAXDocBase.ResultIterator fieldName = entries.getXPathExpressionResult("/bfa:io/bfa:fileupload/@fieldname");
   SAXDocBase.ResultIterator clientFile= entries.getXPathExpressionResult("/bfa:io/bfa:fileupload/@clientfile");
   SAXDocBase.ResultIterator pltype    = entries.getXPathExpressionResult("/bfa:io/bfa:fileupload/@pltype");
   // entryNo is 1-based and identifies the entry in BizProcException 134 from getResult.
   int entryNo = 0;
   while(entry.hasNext())
    {
    entryNo++;
    processOneEntry(bostr,entryNo,encoding,entry,fieldName,clientFile,pltype,cont.acc);
    }

   // The closing boundary line is written only if at least one part was written. With no
   // bfa:fileupload entries the result is an empty payload.
   if(entryNo>0)
    {
    StringBuffer res = new StringBuffer();
    res.append("--");
    res.append(BOUNDARY);
    res.append("--");
    res.append(CRLF);
    
    String tmp  = res.toString();
    byte[] resB = tmp.getBytes("US-ASCII");
    bostr.write(resB);
    }
   bostr.close();
   cont.MSGpayload = bostr.toByteArray();
   
   return encoding;
   }

 // All the work 1 entry does
 private void processOneEntry
  (
   ByteArrayOutputStream bostr, int entryNo, String encoding,
   SAXDocBase.ResultIterator entry, SAXDocBase.ResultIterator fieldName, SAXDocBase.ResultIterator clientFile, SAXDocBase.ResultIterator pltype,
   BizStoreAccessor acc
  )
  throws Exception
  {
  String entry_     = getResult(entry,     entryNo);
  String fieldName_ = getResult(fieldName, entryNo);
  String clientFile_= getResult(clientFile,entryNo);
  
  String pltype_    = getResult(pltype,    entryNo);
  // An empty pltype attribute falls back to "bin". Other values are lower-cased with the fixed
  // locale, as on the inbound side.
  if(pltype_.length() == 0) pltype_="bin"; else pltype_ = pltype_.toLowerCase(java.util.Locale.ENGLISH);
 
  // write the content 2 BizProcMessage
  BizProcMessage tmp = new BizProcMessage(mkXMLMsg(entry_,"UTF-8"),"xml");
  // Setting bpm.encoding makes the target converter encode in the encoding taken from bfa:io.
  tmp.setProperty("bpm.encoding",encoding);
  tmp.convert2PayloadType(pltype_,acc);
  
  byte[] payload = tmp.getMSGPayload();
  
  StringBuffer res = new StringBuffer();
  res.append("--");
  res.append(BOUNDARY);
  res.append(CRLF);

  res.append("Content-Disposition: form-data; name=\"");   res.append(fieldName_);
  res.append("\"; ");
  res.append("filename=\"");    res.append(clientFile_);
  res.append("\"");
  res.append(CRLF);


  res.append("Content-Type: "); 
  
   String mType=tmp.getMIMEType();
   res.append(mType);
   // Only text/plain parts get a charset parameter, set to the bfa:io encoding.
   if(mType.equals("text/plain"))
    {res.append("; charset="); res.append(encoding);}
  res.append(CRLF);
  
  res.append(CRLF);
  String resS = res.toString();
  // Header lines are encoded as US-ASCII. getBytes replaces unmappable characters in field or file
  // names with '?'.
  byte[] resB = resS.getBytes("US-ASCII");
  bostr.write(resB); bostr.write(payload);
  
  // Terminate each payload with CRLF
  byte[] crlfB = CRLF.getBytes("US-ASCII");
  // The trailing CRLF puts the next "--" boundary line on a line of its own.
  bostr.write(crlfB);
  }
  
 private String getResult(SAXDocBase.ResultIterator it,int line) throws Exception
  {
  SAXDocRetriever.ResultPlusNSList nsl=(SAXDocRetriever.ResultPlusNSList) it.next();
  // A null result means an entry lacks one of its attributes. This is reported as BizProcException
  // 134 with the entry number.
  if(nsl == null) 
   {
   BizProcException ex = new BizProcException(134);
   ex.addInformation("entryNo", ""+line);
   throw ex;   
   }
  return nsl.result.toString();
  }
  
 private StringBuffer mkXMLMsg(String markup,String encoding)
  {
  // Example: markup "<x/>" with "UTF-8" gives <?xml version="1.0" encoding="UTF-8"?><x/>.
  StringBuffer ret=new StringBuffer(markup.length()+100);
  ret.append("<?xml version=\"1.0\" encoding=\"");
  ret.append(encoding);
  ret.append("\"?>");
  ret.append(markup);
  return ret;
  }
  
/*########################################################################*\
Additional public methods
\*########################################################################*/
 public static void main_(String[] args)
  {
  if(args.length == 0)
   {
   System.out.println("Usage: MultiPartConverter <inputfile> [<encoding>]");
   return;
   }
  byte[] srcMsg = FileHelper.readFile(args[0]);
  if(srcMsg == null)
   {
   System.out.println("Error: Source-File "+args[0]+" could not be read!");
   return;
   }
  
  String encoding = "ISO-8859-1";
  if(args.length > 1) encoding = args[1];
  
  // The output is always written to the input name plus ".xml", and always in mup mode.
  String dstName = args[0] + ".xml";
  
  try
   {
   MultipartConverter conv = new Mup();
   BFProperties msgProps = new BFProperties();
   msgProps.setProperty("bpm.encoding",encoding,false,false);
   PayloadTypeConverter.ContentWrapper cont = new PayloadTypeConverter.ContentWrapper(srcMsg,"mup",msgProps,null);
   conv.convertXXX2XML(cont);
   FileHelper.writeFile(dstName,cont.MSGpayload);
   }
  catch(Exception ex)
   {
   System.out.println(ex.toString());
   return;
   }
  System.out.println("Done!");

  }// End of main
  
/*==========================================================================*\
Private Helper - lazy instantiation of member object
\*==========================================================================*/
 private void CTor() throws Exception
  {
  // Runs only once per instance. Every XPath expression queried in convertXML2XXX must be
  // registered here before the first process call.
  if(xml!=null) return;
  xml = new XMLHandler();
  entries = new SAXDocSplitter(xml,true);
  entries.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
  entries.addXPathSValueExpression("/bfa:io/@encoding");
  entries.addXPathExpression("/bfa:io/bfa:fileupload/*");
  entries.addXPathMValuesExpression("/bfa:io/bfa:fileupload/@fieldname");
  entries.addXPathMValuesExpression("/bfa:io/bfa:fileupload/@clientfile");
  entries.addXPathMValuesExpression("/bfa:io/bfa:fileupload/@pltype");
  }
  

/*########################################################################*\
Embedded Classes for both the Mup and the Muh
\*########################################################################*/
 //================================================================
 /**
  * Inner class for the implementation of mup payload type 
  */ 
 public static class Mup extends MultipartConverter
  {public Mup() {super("mup");}}

 //================================================================
 /**
  * Inner class for the implementation of muh payload type 
  */ 
 public static class Muh extends MultipartConverter
  {public Muh() {super("muh");}}

/*########################################################################*\
To distinguish between a Mup and Muh mode, this is protected.
Use the inner classes Mup and Muh instead!
\*########################################################################*/
 protected MultipartConverter(String plType)
  {payloadType = plType;}

} // End Class MultipartConverter
