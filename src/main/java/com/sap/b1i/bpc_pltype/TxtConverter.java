package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BMException;
import com.sap.b1i.bizprocessor.PLTProperties;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.SAXDocBase;
import com.sap.b1i.utilities.SAXDocRetriever;
import com.sap.b1i.utilities.SAXDocXPath;
import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;

import java.util.Locale;

/**
 * This class is a minimal Pltype converter. It can not parse the content of
 * payload, it only embeds it into a CDATA block and adds the pltype attribute.
 * This class by default handles the 'txt' type.
 */

public class TxtConverter implements PayloadTypeConverter
{
    /**
     * Written as the pltype attribute. StructuredTxtConverter overwrites it through setAbbrev
     * before each transparent conversion.
     */
    private String payloadType = "txt";
    private String MIMEType    = "text/plain";

    private XMLHandler xml     = null;
    private SAXDocXPath sDoc   = null;

    public TxtConverter() {

    }

    public TxtConverter(String payloadType, String MIMEType) {
        this.payloadType = payloadType;
        this.MIMEType = MIMEType;
    }

    private void CTor() {
        if (xml != null) return;

        try {
            xml = new XMLHandler();
            sDoc = new SAXDocXPath(xml, false, true);
        } catch (UtilException ue) {}

        sDoc.addXPathExpression("/*");
    }

    public void afterCreate(PLTProperties pltProps) {

    }

    public void mustDestroy() {

    }

    /**
     * <p>defined by PayloadTypeConverter</p>
     *
     * @return String
     */
    public String getMIMEType() {
        return MIMEType;
    }

    public String abbrevNChars() {
        return payloadType;
    }

    /**
     * Package-private, so the payload type can be changed only from within this package.
     */
    void setAbbrev(String payloadType) {
        this.payloadType = payloadType;
    }

    /**
     * This converter reads no configuration keys.
     */
    public String[] getConfigKeys() {
        return null;
    }

 /**
  * returns the root element of the xml payload as text
  *
  */

    synchronized String convertXML2XXXInternal(ContentWrapper payload) throws Exception
    {
        CTor();
        sDoc.process(payload.MSGpayload);
        SAXDocBase.ResultIterator res =  sDoc.getXPathExpressionResult("/*");

        if (res.hasNext())
        {
            SAXDocRetriever.ResultPlusNSList rpnl = (SAXDocRetriever.ResultPlusNSList) res.next();
            StringBuffer doc = rpnl.result;
            return doc.toString();
        }
        else throw new BMException(16); // No XPath-Results
    }


    /**
     * Transform xml to xml-embedded content
     *
     * @param payload The contentholder to be processed
     * @return Character encoding of processed content
     * @throws Exception throws exception on any error (data/program)
     **/

    public String convertXML2XXX(ContentWrapper payload) throws Exception
    {
        String doc = convertXML2XXXInternal(payload);

        String dstEnc = payload.msgProps.getProperty("bpm.encoding");
        // An empty encoding is treated the same as an absent one. The value is upper-cased so the
        // encoding names compared in prependBOM match.
        if (dstEnc == null) dstEnc = "";
        else dstEnc = dstEnc.toUpperCase(Locale.ENGLISH);

        if (dstEnc.length() == 0)
            dstEnc = "ISO-8859-1";

        payload.MSGpayload = doc.toString().getBytes(dstEnc);

        if (shallPrependBOM(payload))
        {
            prependBOM(payload, dstEnc);
        }

        return dstEnc;
    }

    /**
     * Embed non-xml content into xml
     *
     * @param payload Non-XML-Payload
     * @throws Exception Throws exception on -any- data or program error
     **/

    public void convertXXX2XML(ContentWrapper payload) throws Exception
    {
        convertXXX2XML(payload, true);
    }

    /**
     * Embed non-xml content into xml
     *
     * @param payload Non-XML-Payload
     * @throws Exception Throws exception on any error (data/program)
     **/

    protected void convertXXX2XML(ContentWrapper payload,
                                  boolean wrapInCDATA)
    throws Exception
    {
        convertXXX2XML(payload, wrapInCDATA, 0);
    }


  /**
   * protected method shared by all derived classes
   * does: set's up the '<io' tag, the main element and
   * performs CDATA processing, the closing element.
   * All user-data is inserted between
   * the sets of CDATA-Markers.
   *
   * @param payload The content to be processed
   * @param wrapInCDATA wrap content in CDATA?
   * @param offset The offset position to start from
   */


    protected void convertXXX2XML(ContentWrapper payload,
                                  boolean wrapInCDATA,
                                  int offset)
    throws Exception
    {
        String srcEncoding = payload.msgProps.getProperty("bpm.encoding");
        if (srcEncoding== null) srcEncoding = "ISO-8859-1";

        // Skips the first offset bytes before decoding. For example, 10 bytes with offset 3
        // decodes 7 bytes. The offset must lie between 0 and the array length.
        String content = new String(payload.MSGpayload, offset, payload.MSGpayload.length - offset, srcEncoding);

        byte[] ret = convertXXX2XML(abbrevNChars(), content, wrapInCDATA);
        payload.MSGpayload = ret;
    }

    protected byte[] convertXXX2XML(String payloadType, String content, boolean wrapInCDATA)
    throws Exception
    {
        StringBuffer result = new StringBuffer("<?xml version='1.0' encoding='UTF-8'?><bfa:io xmlns:bfa=\"");

        result.append("urn:com.sap.b1i.bizprocessor:bizatoms");
        result.append("\" pltype=\"");
        result.append(payloadType);
        result.append("\">");
        if (wrapInCDATA)
        {
            result.append("<![CDATA[");
            // A literal "]]>" in the content would close the section early, so it is split across
            // two CDATA sections. For example, a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
            result.append(content.replace("]]>", "]]]]><![CDATA[>"));
            result.append("]]>");
        }
        else result.append(content);
        result.append("</bfa:io>");

        // Encoded as UTF-8 to match the encoding in the XML declaration.
        return result.toString().getBytes("UTF-8");
    }

    /**
     * The bpm.bom property is compared case-insensitively with "true".
     */
    static boolean shallPrependBOM(ContentWrapper payload) {
        String doBOM = payload.msgProps.getProperty("bpm.bom");
        if (doBOM != null && doBOM.toLowerCase(Locale.ENGLISH).equals("true"))
            return true;
        return false;
    }

    /**
     * Only the exact names UTF-8, UTF-16BE and UTF-16LE receive a byte order mark. Any other
     * encoding leaves the payload unchanged.
     */
    static void prependBOM(ContentWrapper payload, String dstEnc)  {
        byte [] bom = new byte[0];

        if (dstEnc.equals("UTF-8")) {
            bom = new byte[3];
            bom[0] = (byte)239;
            bom[1] = (byte)187;
            bom[2] = (byte)191;
        } else if (dstEnc.equals("UTF-16BE")) {
            bom = new byte[2];
            bom[0] = (byte)254;
            bom[1] = (byte)255;
        } else if (dstEnc.equals("UTF-16LE")) {
            bom = new byte[2];
            bom[0] = (byte)255;
            bom[1] = (byte)254;
        }

        if (bom.length > 0)
        {
            byte[] resDoc = new byte[payload.MSGpayload.length + bom.length];

            System.arraycopy(bom, 0, resDoc, 0, bom.length);
            System.arraycopy(payload.MSGpayload, 0, resDoc, bom.length, payload.MSGpayload.length);

            payload.MSGpayload = resDoc;
        }


    }

/**
 * converter for pltype pem (produces cdata-section)
 */

   public static class Pem extends TxtConverter
   {
       /**
        * Handles pltype pem. The content is embedded in a CDATA section just like txt.
        */
       public Pem() {
           super("pem", "application/x-x509-user-cert");
       }
   }

}
