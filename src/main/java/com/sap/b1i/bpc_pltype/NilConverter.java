package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;

/**
 * Converter for payload type <code>nil</code>.</br>
 * The inbound payload is ignored and replaced by an empty <code>bfa:io</code> tag;
 * the outbound messages payload length is set to 0 bytes.
 */
public class NilConverter implements PayloadTypeConverter
{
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
   {return "nil";}
    
 /**
  * Get a list of keys that might be defined to configure the payload type converter.
  * The converter uses this keys to determine the relevant keys for a configuration.
  * @return List of available configuration keys (without "pltn." prefix)
  */
  public String[] getConfigKeys()
   {return null;}

 /**
  * Nothing to do really.<br>
  * Just get an empty result, no encoding is returned.
  * @param cont ContentWrapper holding the message's payload as well as important (target) 
  * informations.
  * @throws Exception Any exception thrown inside the method
  * @return always <code>null</code>
  */
  public String convertXML2XXX(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {cont.MSGpayload=(new byte[0]); return null;}

 /**
  * Ignore the payload and replace it by an empty bfa:io XML document.
  * @param cont ContentWrapper holding the message's payload as well as important (target) 
  * informations.
  * @throws Exception Any exception thrown inside the method
  */
  public void convertXXX2XML(PayloadTypeConverter.ContentWrapper cont) throws Exception
   {
   // Put a pltype="<plt>"-Attribute on the bfa:io tag
   StringBuffer result=new StringBuffer("<?xml version='1.0' encoding='UTF-8'?><bfa:io xmlns:bfa=\"");
   
   // This is the same namespace that the other converters bind to the bfa prefix.
   result.append("urn:com.sap.b1i.bizprocessor:bizatoms");
   
   result.append("\" pltype=\"");
   // The resulting payload is always <?xml version='1.0' encoding='UTF-8'?><bfa:io
   // xmlns:bfa="urn:com.sap.b1i.bizprocessor:bizatoms" pltype="nil"/>. The incoming payload and
   // message properties are never read.
   result.append(abbrevNChars());
   result.append("\"/>");
   // UTF-8 bytes match the encoding declared in the prolog.
   cont.MSGpayload=result.toString().getBytes("UTF-8");
   }

} // End Class NilConverter
