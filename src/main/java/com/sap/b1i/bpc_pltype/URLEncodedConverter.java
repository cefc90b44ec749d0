/*
 * Converts application/x-www-form-urlencoded bodies to XML and back. In the normal mode,
 * convertXXX2XML splits the body on '&' and '=', URL-decodes each pair and writes it as a key
 * element under an io root, and convertXML2XXX reads those key names and values back through a
 * lazily built SAX splitter and re-encodes them. When the message property "ure.markup" is set,
 * both directions skip the key list: one form field carries a whole XML document, and a missing or
 * too-short field becomes a nil io element. Both conversions are synchronized, and the splitter
 * fields are created once and reused across calls.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BFProperties;
import com.sap.b1i.bizprocessor.BMException;
import com.sap.b1i.bizprocessor.BizProcException;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.bpc_tools.XSS;
import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.FileHelper;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocSplitter;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.StringTokenizer;

// PayloadType-Converter for application/x-www-form-urlencoded
public class URLEncodedConverter implements PayloadTypeConverter{

   /**
    * Both fields stay null until the first XML-to-form conversion without markup calls CTor; after
    * that, every call reuses them.
    */
   private XMLHandler          xml   = null;
   private SAXDocSplitter      attributes = null; 

   
   /**
    * The null check on xml makes every call after the first do nothing. Registering the bfa prefix
    * lets the two multi-value XPath expressions resolve against the bizatoms namespace.
    */
   private void CTor(){
	   if (xml!=null) return;
	   try{
	     xml=new XMLHandler(); 
         
		 attributes = new SAXDocSplitter(xml, false);
	   }catch(UtilException x){
	   	 //ignore
			}
	   attributes.setNSList(
			   	  "xmlns:bfa='urn:com.sap.b1i.bizprocessor:bizatoms'");
    attributes.addXPathMValuesExpression("/bfa:io/bfa:key/@name", true);
	  attributes.addXPathMValuesExpression("/bfa:io/bfa:key/@value", true);
	  

   }
   
	public void afterCreate(PLTProperties props) {	
	}

	public void mustDestroy() {	
	}

	public String getMIMEType() {
		return( "application/x-www-form-urlencoded" );
	}

	public String abbrevNChars() {
		return("ure");
	}

	public String[] getConfigKeys() {
		return(null);
	}

	public synchronized void convertXXX2XML(ContentWrapper payload ) throws Exception {
		// A non-null markup selects the single-field mode; null selects the key-list mode further
		// down.
		String markup = payload.msgProps.getProperty("ure.markup");

    // The body is read as UTF-8 text before splitting, and percent-escapes are decoded per token
    // afterwards, so an encoded "%26" inside a value does not split it.
    String origin = new String(payload.MSGpayload, "UTF-8");
		if (markup != null) {
			//Spezialbehandlung
			
			StringTokenizer pairs=new StringTokenizer(origin, "&");
			while (pairs.hasMoreElements()){
				String pair=pairs.nextToken();
				int delim=pair.indexOf('=');
				// Tokens without '=' are dropped; for example, "a&b=1" yields only the pair b=1.
				if (delim==-1) continue;
				String key=pair.substring(0, delim);
 		        String decodedKey=URLDecoder.decode(key, "UTF-8");
				
 		        // Only the first pair whose decoded name equals markup is used, and the method
 		        // returns inside this loop.
 		        if (!decodedKey.equals(markup)) continue;
				
				String val=pair.substring(delim+1);
				String decodedVal=URLDecoder.decode(val, "UTF-8");

				// A decoded value shorter than four characters becomes a nil document; for
				// example, "x=ab" with markup "x" gives pltype="nil".
				if (decodedVal.length()<4) {
 		          mkNil(payload);
				    return;
				}
 		        StringBuffer result=new StringBuffer("");
				
				EncodingDeterminator enc=new EncodingDeterminator(decodedVal);
				String srcEnc  =enc.getEncoding();
				
				// When EncodingDeterminator finds a declared encoding, it must be UTF-8, or
				// BMException 14 is thrown. When it finds none, a UTF-8 declaration is prepended
				// so the bytes written below match it.
				if (srcEnc.length()>0) {
					if (!srcEnc.equals("UTF-8"))
						throw new BMException(14);
				} else {
					result.append("<?xml version='1.0' encoding='UTF-8'?>");
				}
				result.append(decodedVal);
				byte retB[] = result.toString().getBytes("UTF-8");
				payload.MSGpayload = retB;
 		        return;
			}
			// No pair carried the markup name.
			mkNil(payload);
			return;
		}
		
		// The buffer's initial size is twice the input byte count.
		XMLTagAssembler result=new XMLTagAssembler("io", "UTF-8", 
				"xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"", 
				payload.MSGpayload.length*2);
		result.appendAttribute("pltype", "ure");
		
		StringTokenizer pairs=new StringTokenizer(origin, "&");
		while (pairs.hasMoreElements()){
			String pair=pairs.nextToken();
			int delim=pair.indexOf('=');
			if (delim==-1) continue;
			
			String key=pair.substring(0, delim);
			String val=pair.substring(delim+1);
			
			String decodedKey=URLDecoder.decode(key, "UTF-8");
			String decodedVal=URLDecoder.decode(val, "UTF-8");
			
			XMLTagAssembler resKey=result.attachTag("key");
			
			resKey.appendAttribute("name", decodedKey);
			resKey.appendAttribute("value", decodedVal);
			
			// Four XSS-encoded forms of the decoded value are stored next to it as extra
			// attributes.
			resKey.appendAttribute("xss_4ELE", XSS.enc4ELE(decodedVal));
			resKey.appendAttribute("xss_4ATT", XSS.enc4ATT(decodedVal));
			resKey.appendAttribute("xss_4JSC", XSS.enc4JSC(decodedVal));
			resKey.appendAttribute("xss_4CSS", XSS.enc4CSS(decodedVal));
			
			resKey.close();
		}
		
		result.close();
		String resStr = result.getResult().toString();
		byte retB[] = resStr.getBytes("UTF-8");
		payload.MSGpayload = retB;

	}

	/**
	 * Writes an empty bfa:io element with pltype="nil"; both branches of the markup mode use it.
	 */
	private  void mkNil(ContentWrapper payload) throws Exception {
	    StringBuffer result=new StringBuffer(
		  "<?xml version='1.0' encoding='UTF-8'?><bfa:io xmlns:bfa=\"");
	    result.append("urn:com.sap.b1i.bizprocessor:bizatoms");
	    result.append("\" pltype=\"nil\"/>");
	    
	    payload.MSGpayload = result.toString().getBytes("UTF-8");
 }

	public synchronized String convertXML2XXX(ContentWrapper payload)
			throws Exception {
		
		String markup = payload.msgProps.getProperty("ure.markup");
		
		// Markup mode: the whole XML text becomes the value of one field, so the result is
		// "markup=<encoded xml>". URLEncoder turns spaces into '+'.
		if (markup != null) {
			String xmlText = new String(payload.MSGpayload, "UTF-8");
			
		    String encodedKey = URLEncoder.encode(markup, "UTF-8");
		    String encodedVal = URLEncoder.encode(xmlText, "UTF-8");

		    StringBuffer wholeDoc = new StringBuffer();
		    wholeDoc.append(encodedKey);
		    wholeDoc.append("=");
		    wholeDoc.append(encodedVal);
		    
		    payload.MSGpayload = wholeDoc.toString().getBytes("UTF-8");
		
		    return "UTF-8";
		}
		
		CTor();
		
	   byte msg[] = payload.MSGpayload;

     attributes.process(msg);
    

     StringBuffer result = new StringBuffer();
     boolean first = true;
     // Names and values come from two separate iterators and are paired by position.
     SAXDocBase.ResultIterator keyRes=attributes.getXPathExpressionResult("/bfa:io/bfa:key/@name");
 	   SAXDocBase.ResultIterator valRes=attributes.getXPathExpressionResult("/bfa:io/bfa:key/@value");
 	   while (keyRes.hasNext()){
 		   
 		   SAXDocRetriever.ResultPlusNSList nslK=(SAXDocRetriever.ResultPlusNSList)keyRes.next();
 		   StringBuffer key=nslK.result;
 		   
       // More names than values raises BizProcException 31, and more values than names raises 32
       // after the loop.
       if (!valRes.hasNext())
           throw new BizProcException(31);
 		   
 		   SAXDocRetriever.ResultPlusNSList nslV=(SAXDocRetriever.ResultPlusNSList)valRes.next();
 		   StringBuffer val=nslV.result;
 		   
 		   
 		   String plainKey = key.toString();
 		   String plainVal = val.toString();

 		   String encodedKey = URLEncoder.encode(plainKey, "UTF-8");
 		   String encodedVal = URLEncoder.encode(plainVal, "UTF-8");
 		   
 		   // '&' goes only between pairs; for example, names a and b with values 1 and "x y" give
 		   // "a=1&b=x+y".
 		   if (first) 
 		         first=false;
 		   else
 		         result.append("&");
 		   
       result.append(encodedKey);
 		   result.append("=");
 		   result.append(encodedVal);
 	   }

 	   if (valRes.hasNext())
 		        throw new BizProcException(32);
 	   
 	   payload.MSGpayload = result.toString().getBytes("UTF-8");
	    
	    return "UTF-8";

	}
	
	/**
	 * Command-line helper that swaps the three-letter extension; for example, "form.ure" is
	 * written to "form.xml", and "doc.xml" is written to "doc.ure".
	 */
	public static void main_(String args[]){
		if (args.length==0){
			System.out.println("Usage: URLEncodedConverter <inputfile> "+
			  												 "[<ure.markup>]");
			return;
		}
		
		String srcName=args[0];
		
		String base=srcName.substring(0, srcName.length()-4);
		String sExt=srcName.substring(srcName.length()-3, srcName.length());
		String dExt=(sExt.equals("xml"))?"ure":"xml";
		String dstName=base+"."+dExt;
		
		System.out.println("Converting file "+srcName+" to "+dstName);

		byte []srcMsg = FileHelper.readFile(srcName);
		if (srcMsg==null){
			System.out.println("Error: Source-File "+srcName+" could not "+
																	"be read!");
			return;
		}
				
		URLEncodedConverter conv=new URLEncodedConverter();
		
		BFProperties props = new BFProperties();
		if (args.length>=2) {
		  String markup = args[1];
		  props.setProperty("ure.markup", markup, false, true);
		}
		// The source extension is passed as the payload type.
		ContentWrapper content = new ContentWrapper(srcMsg, sExt, props, null );

		try{
			// The direction is chosen only by whether the extension is "xml".
			if (sExt.equals("xml")){
				conv.convertXML2XXX( content );
			}else{
				conv.convertXXX2XML( content );
			}
		}catch(Exception x){
			System.out.println(x.toString());
			return;
		}

		// The output file is written only when the conversion did not throw.
		FileHelper.writeFile(dstName, content.MSGpayload );
		System.out.println("Done!");
	}
	
	
}
