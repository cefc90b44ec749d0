package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

/** 
 *  Converts bfa:property attributes into an .prp file and back.
 *  A .prp file in Java is a file holding key=value pairs with a small header.
 */
 public class PropertiesConverter implements PayloadTypeConverter
{
/*########################################################################*\
Instance Information
\*########################################################################*/
 private XMLHandler xml             = null;
 /** Managed SAXDocSplitter working on the internal XMLHandler */
 private SAXDocSplitter attributes  = null;
  
/*########################################################################*\
ConnectorFramework Related Methods (interface PayloadConverter)
\*########################################################################*/
 /**
  * Set up PayloadTypeConverter functionality as defined in the standard BizProcessor.<br>
  * @param plTypes Nothing to do, just don't care...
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
   {return "text/plain";}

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
   {return "prp";}

 /**
  * Get a list of keys that might be defined to configure the payload type converter.<br>
  * The converter uses this keys to determine the relevant keys for a configuration.
  * @return List of available configuration keys (without "pltn." prefix)
  */
  public String[] getConfigKeys()
   {return null;}
    
 /**
  * Get a .prp file and transform it to a bfa:io XML document with one bfa:property tag for
  * each property found.
  * @param cont ContentWrapper holding the message's payload as well as important (target) 
  * informations
  * @throws Exception Any exception thrown inside the method
  */
  synchronized
  public void convertXXX2XML(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {
   Properties inProps = new Properties();

   byte[] inData = cont.MSGpayload;
   
   String srcEnc = cont.msgProps.getProperty("bpm.encoding");
   // Properties.load(InputStream) reads ISO-8859-1. Other encodings are therefore decoded first
   // and re-encoded as ISO-8859-1, and characters outside that set become '?'. The comparison is
   // case-sensitive, so "iso-8859-1" also takes this round trip, which is harmless for that
   // encoding.
   if((srcEnc!=null) && !srcEnc.equals("ISO-8859-1"))
    {
    String tmp = new String(inData,srcEnc);
    inData = tmp.getBytes("ISO-8859-1");
    }
    
   ByteArrayInputStream inStr = new ByteArrayInputStream(inData);
   inProps.load(inStr);

   // The default namespace makes the unprefixed io and property tags equal to the bfa:io and
   // bfa:property tags read by convertXML2XXX.
   XMLTagAssembler result=new XMLTagAssembler("io","UTF-8","xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"",cont.MSGpayload.length*2);
   result.appendAttribute("pltype","prp");
   

   // Properties enumerates in hash order, not file order, so the property tags come out in no
   // fixed order.
   for(Enumeration en = inProps.propertyNames(); en.hasMoreElements();)
    {
    String key = (String) en.nextElement();
    String val = inProps.getProperty(key);
    XMLTagAssembler property=result.attachTag("property");
    property.appendAttribute("name",key); property.appendAttribute("value",val);
    property.close();
    }
   
   result.close();
   
   String resStr = result.getResult().toString();   
   
   byte[] retB = resStr.getBytes("UTF-8");
   
   cont.MSGpayload  = retB;
   }

 /**
  * Get a bfa:io XML document and transform it to a .prp file.
  * @param cont ContentWrapper holding the message's payload as well as important (target) 
  * informations It is expected that its <code>MSGpayload</code> byte array contains the
  * the XML document encoded in UTF-8 which shall be transferred to a .prp file.<br>
  * After finishing the conversion, <code>MSGpayload</code> will contain the
  * properties in form of a .prp file.
  *  
  * @return String which holds the encoding used to encode the byte array within
  *         the <code>MSGpayload</code> field of the message. 
  * @throws Exception Any exception thrown inside the method
  */
  synchronized
  public String convertXML2XXX(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {
   Properties props = new Properties();
   CTor();
   byte[] msg = cont.MSGpayload;

   attributes.process(msg);
   // get all attributes of <bfa:io><bfa:property>
   SAXDocBase.ResultIterator keyRes = attributes.getXPathExpressionResult("/bfa:io/bfa:property/@name");
   SAXDocBase.ResultIterator valRes = attributes.getXPathExpressionResult("/bfa:io/bfa:property/@value");
   SAXDocRetriever.ResultPlusNSList nslK;
   SAXDocRetriever.ResultPlusNSList nslV;
   StringBuffer key;
   StringBuffer val;
   while(keyRes.hasNext())
    {
    nslK = (SAXDocRetriever.ResultPlusNSList) keyRes.next();
    key = nslK.result;
    // Names and values are paired by position. BizProcException 31 means more names than values,
    // and 32 means more values than names.
    if(!valRes.hasNext())
     throw new BizProcException(31);
    nslV = (SAXDocRetriever.ResultPlusNSList) valRes.next();
    val = nslV.result;
    // For a duplicate name, the last value wins.
    props.setProperty(key.toString(), val.toString());
    }
  if(valRes.hasNext())
    throw new BizProcException(32);
   
   String header = cont.msgProps.getProperty("bpm.header");
   ByteArrayOutputStream out = new ByteArrayOutputStream();
   props.store(out,header);
   byte[] outData = out.toByteArray();
   
   String dstEnc = cont.msgProps.getProperty("bpm.encoding");
   if(dstEnc != null)
    {
    // The encoding name is upper-cased so that any spelling of ISO-8859-1 skips re-encoding. It is
    // returned in upper case.
    dstEnc = dstEnc.toUpperCase(java.util.Locale.ENGLISH);
    if(!dstEnc.equals("ISO-8859-1"))
     {
     String tmp = new String(outData,"ISO-8859-1");
     outData = tmp.getBytes(dstEnc);
     }
    }
   else dstEnc = "ISO-8859-1";
   
   cont.MSGpayload = outData;
   // Now add the BOM
   if(TxtConverter.shallPrependBOM(cont)) TxtConverter.prependBOM(cont,dstEnc);
   
   return dstEnc;
   }
      
/*########################################################################*\
Additional public methods
\*########################################################################*/
 public static void main_(String[] args)
  {
  if(args.length == 0)
   {
   System.out.println("Usage: PropertiesConverter <inputfile>");
   return;
   }
  
  String srcName = args[0];
  String base    = srcName.substring(0,srcName.length()-4);
  // The last three characters decide the direction. "xml" converts to prp, anything else to xml.
  // For example, "a.prp" is written as "a.xml".
  String sExt    = srcName.substring(srcName.length()-3,srcName.length());
  String dExt    = sExt.equals("xml") ? "prp" : "xml";
  String dstName = base + "." + dExt;
  
  System.out.println("Converting file "+srcName+" to "+dstName);
  
  byte[] srcMsg = FileHelper.readFile(srcName);
  if(srcMsg == null)
   {
   System.out.println("Error: Source-File "+srcName+" could not be read!");
   return;
   }
  
  PropertiesConverter conv = new PropertiesConverter();
  
  BFProperties props = new BFProperties();
  props.setProperty("bpm.header","This is a test-header !!!",false,false);
  

  PayloadTypeConverter.ContentWrapper content = new PayloadTypeConverter.ContentWrapper(srcMsg,sExt,props,null);
  try
   {
   if(sExt.equals("xml")) conv.convertXML2XXX(content);
   else conv.convertXXX2XML(content);
   }
  catch(Exception ex)
   {
   System.out.println(ex.toString());
   return;
   }
  FileHelper.writeFile(dstName,content.MSGpayload);
  System.out.println("Done!");
  }// End of main
  
/*==========================================================================*\
Private Helper - lazy instantiation of member object
\*==========================================================================*/
 private void CTor()
  {
  // Runs only once per instance. The two property expressions must be registered before the first
  // process call.
  if(xml!=null) return;
  try { xml=new XMLHandler(); attributes = new SAXDocSplitter(xml,true); }
  catch(UtilException ex) {} 
  attributes.setNSList("xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
  attributes.addXPathMValuesExpression("/bfa:io/bfa:property/@name");
  attributes.addXPathMValuesExpression("/bfa:io/bfa:property/@value");
  }
  
} // End Class PropertiesConverter
