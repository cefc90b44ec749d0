/*
 * Normalizes XML payloads as they move between the byte form held in a ContentWrapper and a UTF-8
 * form, with one small subclass per payload-type abbreviation. Inbound, convertXML2XML decodes
 * with the declared or detected encoding and rewrites the bytes to UTF-8 behind a fresh XML
 * declaration. Outbound, message properties starting with bpm. choose the target encoding, a
 * DOCTYPE, removal or filtering of leading processing instructions, CDATA output for named
 * elements, and a byte-order mark. CDATA output runs first through a cached XSLT transformer;
 * removeXMLDeclAndDTD then strips the old prolog so the new header can be prepended.
 */
package com.sap.b1i.bpc_pltype;

import com.sap.b1i.bizprocessor.BMException;
import com.sap.b1i.bizprocessor.PayloadTypeConverter;
import com.sap.b1i.utilities.EncodingDeterminator;
import com.sap.b1i.utilities.ExpandEntities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLConverter extends TxtConverter {

  /**
   * Per-instance cache of CDATA transformers, keyed by element list plus namespace list;
   * getTransformer keeps at most one entry, and getTransformerCacheTable creates the table lazily.
   */
  private Hashtable<String, Transformer> transformerCacheTable;

  /**
   * Each nested class fixes the payload-type abbreviation passed to TxtConverter; those that pass
   * no MIME type get text/xml from the one-argument constructor.
   */
  public static class Xml extends XMLConverter {
    public Xml() {
      super("xml");
    }
  }

  public static class Xsl extends XMLConverter {
    public Xsl() {
      super("xsl");
    }
  }

  public static class Xsd extends XMLConverter {
    public Xsd() {
      super("xsd");
    }
  }

  public static class Bfd extends XMLConverter {
    public Bfd() {
      super("bfd");
    }
  }

  public static class Ipo extends XMLConverter {
    public Ipo() {
      super("ipo");
    }
  }

  public static class Bpmn extends XMLConverter {
    public Bpmn() {
      super("bpmn");
    }
  }

  public static class Bpm extends XMLConverter {
    public Bpm() {
      super("bpm");
    }
  }

  public static class Dui extends XMLConverter {
    public Dui() {
      super("dui");
    }
  }

  public static class Rss extends XMLConverter {
    public Rss() {
      super("rss", "application/rss+xml");
    }
  }

  public static class Atom extends XMLConverter {
    public Atom() {
      super("atom", "application/atom+xml");
    }
  }

  public static class Spp extends XMLConverter {
    public Spp() {
      super("spp");
    }
  }

  public static class Mfd extends XMLConverter {
    public Mfd() {
      super("mfd");
    }
  }

  public static class Wsdl extends XMLConverter {
    public Wsdl() {
      super("wsdl");
    }
  }

  public static class Bpel extends XMLConverter {
    public Bpel() {
      super("bpel");
    }
  }

  public static class Xhtml extends XMLConverter {
    public Xhtml() {
      super("xhtml", "text/html");
    }
  }

  public static class Svg extends XMLConverter {
    public Svg() {
      super("svg", "image/svg+xml");
    }
  }

  protected XMLConverter(String abbrev) {
    super(abbrev, "text/xml");
  }

  protected XMLConverter(String abbrev, String MIMEtype) {
    super(abbrev, MIMEtype);
  }

  /**
   * Outbound direction: rewrites payload.MSGpayload in place according to the bpm. properties and
   * returns the name of the encoding the bytes now use.
   */
  public String convertXML2XXX(PayloadTypeConverter.ContentWrapper payload) throws Exception {
    return convertXML2XML(payload, false);
  }

  /**
   * Inbound direction: re-encodes the payload as UTF-8 with its own XML declaration; the returned
   * encoding name is not needed because it is UTF-8.
   */
  public void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload) throws Exception {
    convertXML2XML(payload, true);
  }

  protected void convertXXX2XML(PayloadTypeConverter.ContentWrapper payload, boolean wrapInCDATA, int offset)
    throws Exception
  {
    // Here the source encoding falls back to ISO-8859-1, whereas convertXML2XML falls back to the
    // detected encoding or UTF-8.
    String srcEnc = payload.msgProps.getProperty("bpm.encoding");
    if (srcEnc == null) {
      srcEnc = "ISO-8859-1";
    }
    String content = new String(payload.MSGpayload, srcEnc);
    if (!wrapInCDATA) {
      content = ExpandEntities.expandEntities(content);
    }
    byte[] ret = convertXXX2XML(abbrevNChars(), content, wrapInCDATA);
    payload.MSGpayload = ret;
  }

  /**
   * Collects the needed actions as flags first, then applies them in a fixed order: CDATA
   * transform, new declaration and DOCTYPE, stripping the old prolog, PI removal or filtering,
   * re-encoding, and last the BOM.
   */
  private String convertXML2XML(PayloadTypeConverter.ContentWrapper payload, boolean inbound)
    throws Exception
  {
    int _actionRequired = 0;
    boolean transcoding = false;
    boolean prependBOM = false;
    boolean prependDTD = false;
    boolean removeXMLDecl = false;
    boolean removeLeadPIs = false;
    boolean filterXMLPIs = false;
    boolean outputCDATAElement = false;

    String dstDTD = null;
    String filterXMLPIsList = null;
    String cdataElementList = null;
    String cdataNSList = null;
    EncodingDeterminator enc = new EncodingDeterminator(payload.MSGpayload);
    String srcEnc;
    String dstEnc;

    // Inbound, the source encoding is the upper-cased bpm.encoding property, else what
    // EncodingDeterminator detects from the bytes, else UTF-8; transcoding is forced, so the
    // result carries a UTF-8 declaration.
    if (inbound) {
      srcEnc = payload.msgProps.getProperty("bpm.encoding");
      if (srcEnc == null) {
        srcEnc = "";
      }
      else {
        srcEnc = srcEnc.toUpperCase(Locale.ENGLISH);
      }

      if (srcEnc.length() == 0) {
        srcEnc = enc.getEncoding();
        if (srcEnc.length() == 0) {
          srcEnc = "UTF-8";
        }
      }
      dstEnc = "UTF-8";
      transcoding = true;
    }
    else {
      if (shallPrependBOM(payload)) {
        prependBOM = true;
      }

      srcEnc = "UTF-8";

      dstEnc = payload.msgProps.getProperty("bpm.encoding");
      if (dstEnc == null) {
        dstEnc = "UTF-8";
      }
      else {
        dstEnc = dstEnc.toUpperCase(Locale.ENGLISH);
      }

      if (dstEnc.length() == 0) {
        dstEnc = "UTF-8";
      }

      // The comparison is case-sensitive, which is why dstEnc was upper-cased: bpm.encoding=utf-8
      // becomes UTF-8 and causes no transcoding.
      if (!srcEnc.equals(dstEnc)) {
        transcoding = true;
      }

      dstDTD = payload.msgProps.getProperty("bpm.dtd");
      if ((dstDTD != null) && (dstDTD.length() > 0)) {
        prependDTD = true;
      }

      String noxmldecl = payload.msgProps.getProperty("bpm.noxmldecl");
      // Only the exact string true turns these switches on; TRUE or yes leave them off.
      if ((noxmldecl != null) && noxmldecl.equals("true")) {
        removeXMLDecl = true;
      }

      String noxmlpi = payload.msgProps.getProperty("bpm.noxmlpi");
      if ((noxmlpi != null) && noxmlpi.equals("true")) {
        removeLeadPIs = true;
      }

      filterXMLPIsList = payload.msgProps.getProperty("bpm.filterxmlpi");
      if ((filterXMLPIsList != null) && (filterXMLPIsList.length() > 0)) {
        filterXMLPIs = true;
      }

      // bpm.cdatans is read only when CDATA elements are requested, and it defaults to empty so
      // assembleStylesheet can append it unconditionally.
      cdataElementList = payload.msgProps.getProperty("bpm.cdatael");
      if ((cdataElementList != null) && (cdataElementList.length() > 0)) {
        outputCDATAElement = true;

        cdataNSList = payload.msgProps.getProperty("bpm.cdatans");
        if (cdataNSList == null) {
          cdataNSList = "";
        }
      }
    }

    // Nothing to do, so the bytes stay untouched; dstEnc is UTF-8 here, because any other value
    // would have set transcoding.
    if ((!transcoding) && (!prependBOM) && (!prependDTD) && 
      (!removeXMLDecl) && (!removeLeadPIs) && (!filterXMLPIs) && 
      (!outputCDATAElement))
    {
      return dstEnc;
    }

    // The BOM is left out of this test, so a request for only a BOM skips the rewrite and just
    // prepends the mark.
    if ((transcoding) || (prependDTD) || (removeXMLDecl) || (removeLeadPIs) || (filterXMLPIs) || (outputCDATAElement)) {
      // The transform parses the whole document, so it has to run before the prolog is stripped.
      // It writes srcEnc with its own declaration, which removeXMLDeclAndDTD then drops.
      if (outputCDATAElement)
        try {
          payload.MSGpayload = outputCDATAElement(payload, srcEnc, cdataElementList, cdataNSList);
        } catch (TransformerException e) {
          throw new BMException(e, 159, "XML", "XXX");
        }

      StringBuffer result = new StringBuffer("");
      if (!removeXMLDecl) {
        result.append("<?xml version='1.0' encoding=\"" + dstEnc + "\"?>\r\n");
      }

      if (prependDTD) {
        result.append("<!DOCTYPE ");
        result.append(dstDTD);
        result.append(">\r\n");
      }
      // Decoding uses srcEnc and the BOM length measured on the original bytes, so a leading
      // U+FEFF is dropped before the declaration is searched for.
      String retStr = removeXMLDeclAndDTD(payload, srcEnc, enc.getBOMBytesLength());
      if (retStr == null) {
        throw new BMException(15);
      }

      // Removal takes precedence when both removal and filtering are requested.
      if (removeLeadPIs) {
        retStr = removePIs(retStr, true);
      }
      else if (filterXMLPIs) {
        retStr = filterPIs(retStr, filterXMLPIsList);
      }
      result.append(retStr);
      // Encoding with dstEnc is where the actual transcoding happens; String.getBytes replaces
      // characters that dstEnc cannot represent.
      payload.MSGpayload = result.toString().getBytes(dstEnc);
    }

    // The BOM is put in front of the bytes only after the rest has been encoded, so it stays
    // first.
    if (prependBOM) {
      prependBOM(payload, dstEnc);
    }

    return dstEnc;
  }

  /**
   * Reparses the current payload and serializes it with the configured cdata-section-elements, so
   * the text of the listed elements comes out as CDATA sections.
   */
  private byte[] outputCDATAElement(PayloadTypeConverter.ContentWrapper payload, String srcEnc, String cdataElementList, String cdataNSList)
    throws TransformerConfigurationException, TransformerException
  {
    Source xmlSource = new StreamSource(new ByteArrayInputStream(payload.MSGpayload));
    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    Result outResult = new StreamResult(outStream);
    getTransformer(cdataElementList, cdataNSList, srcEnc).transform(xmlSource, outResult);
    return outStream.toByteArray();
  }

  /**
   * Variant that also drops the processing instructions that come before the first element.
   */
  protected String removeXMLDeclAndDTDAndLeadingPIs(PayloadTypeConverter.ContentWrapper payload, String encoding, int offsetOnBOM) throws Exception
  {
    return removeXMLDeclaration(payload, encoding, offsetOnBOM, true);
  }

  protected String removeXMLDeclAndDTD(PayloadTypeConverter.ContentWrapper payload, String encoding, int offsetOnBOM) throws Exception
  {
    return removeXMLDeclaration(payload, encoding, offsetOnBOM, false);
  }

  /**
   * Removes a leading declaration, then a DOCTYPE at the very start, then optionally leading PIs,
   * each step skipping ahead to the next '<'.
   */
  private String removeXMLDeclaration(PayloadTypeConverter.ContentWrapper payload, String encoding, int offsetOnBOM, boolean alsoPIs) throws Exception {
    String inStr = new String(payload.MSGpayload, encoding);
    // A byte-order mark that the decoding kept is no part of the document
    if ((offsetOnBOM > 0) && inStr.startsWith("\uFEFF")) {
      inStr = inStr.substring(1);
    }

    // A declaration is assumed whenever the first '>' in the text has '?' before it, so any PI
    // ending there is dropped the same way. For example, <?xml version='1.0'?> followed by a
    // newline and <a/> leaves just <a/>.
    int ind = inStr.indexOf('>');
    if (ind == -1)
    {
      return removeDTD(inStr, alsoPIs);
    }if (inStr.charAt(ind - 1) != '?')
    {
      return removeDTD(inStr, alsoPIs);
    }
    inStr = inStr.substring(ind + 1);

    int beg = inStr.indexOf('<');
    if (beg == -1)
    {
      return removeDTD(inStr, alsoPIs);
    }

    return removeDTD(inStr.substring(beg), alsoPIs);
  }

  private String removeDTD(String remainder, boolean alsoPIs)
  {
    // A DOCTYPE is removed only when it is the very first text after the declaration; one found
    // further in is left alone.
    int ind = remainder.indexOf("<!DOCTYPE");
    if ((ind == -1) || (ind > 0))
    {
      return removePIs(remainder, alsoPIs);
    }

    // A ']>' normally closes an internal subset, but the first ']>' may instead be the end of a
    // CDATA section. When '<![CDATA' occurs before it, the DOCTYPE is taken to end at the first
    // '>', so <!DOCTYPE a><a><![CDATA[x]]></a> is cut to <a><![CDATA[x]]></a>.
    ind = remainder.indexOf("]>");
    if (ind == -1) {
      ind = remainder.indexOf('>');
      if (ind == -1)
      {
        return removePIs(remainder, alsoPIs);
      }

      remainder = remainder.substring(ind + 1);
    }
    else {
      if ((remainder.indexOf("<![CDATA") == -1) || (remainder.indexOf("<![CDATA") > remainder.indexOf("]>")))
      {
        remainder = remainder.substring(ind + 2);
      }
      else
      {
        ind = remainder.indexOf('>');
        if (ind == -1)
        {
          return removePIs(remainder, alsoPIs);
        }

        remainder = remainder.substring(ind + 1);
      }
    }
    ind = remainder.indexOf('<');
    if (ind == -1)
    {
      return removePIs(remainder, alsoPIs);
    }

    return removePIs(remainder.substring(ind), alsoPIs);
  }

  /**
   * Drops processing instructions one after another as long as the first '<' opens one, so
   * <?a?><?b?><r/> becomes <r/>; PIs further inside the document stay.
   */
  private String removePIs(String remainder, boolean doSo)
  {
    if (!doSo) {
      return remainder;
    }

    int indP = remainder.indexOf("<?");
    if (indP == -1)
    {
      return remainder;
    }

    // indT is at most indP; being smaller means an element or other markup comes before the next
    // PI.
    int indT = remainder.indexOf("<");
    if (indT < indP)
    {
      return remainder;
    }

    int ind = remainder.indexOf("?>");
    if (ind == -1)
    {
      return remainder;
    }

    return removePIs(remainder.substring(ind + 2), doSo);
  }

  /**
   * Like removePIs, consumes the leading PIs, but puts back in front those whose target is not in
   * the space-separated filterList. With filterList xml-stylesheet, <?xml-stylesheet
   * href='a'?><?bar x?><r/> becomes <?bar x?><r/>. Whitespace between consumed PIs is not kept.
   */
  private String filterPIs(String input, String filterList)
  {
    boolean a_PI_was_found = false;

    List filterArray = Arrays.asList(filterList.split(" "));
    String preservedPIs = "";
    do {
      int indP = input.indexOf("<?");
      if (indP == -1)
      {
        input = preservedPIs + input;
        return input;
      }

      int indT = input.indexOf("<");
      if (indT < indP)
      {
        input = preservedPIs + input;
        return input;
      }

      a_PI_was_found = true;

      int ind = input.indexOf("?>");
      if (ind == -1)
      {
        return input;
      }

      String piString = input.substring(indP, ind + 2);
      String piTarget = getPITarget(piString);

      if (!filterArray.contains(piTarget))
      {
        preservedPIs = preservedPIs + piString;
      }

      input = input.substring(ind + 2);
    }
    while (a_PI_was_found == true);
    return input;
  }

  /**
   * The target runs from after '<?' to the first space, or to '?>' when the PI has no space; other
   * whitespace does not end it.
   */
  private String getPITarget(String piString)
  {
    int endIndex = piString.indexOf("?>");
    if (piString.contains(" ")) {
      endIndex = piString.indexOf(" ");
    }
    return piString.substring(2, endIndex);
  }

  private Transformer getTransformer(String cdataSectionElements, String cdataNSList, String sourceEncoding)
    throws TransformerConfigurationException
  {
    // The key is the plain concatenation of both lists, so a cached transformer is reused only
    // while both lists stay the same.
    Transformer transformer = getTransformerCacheTable().get(cdataSectionElements + cdataNSList);

    if (transformer == null) {
      // The XSLTC factory built into the Java runtime is requested by class name, so the usual
      // factory lookup is not used.
      TransformerFactory transformerFactory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", XMLConverter.class.getClassLoader());

      Source styleSheet = assembleStylesheet(cdataSectionElements, cdataNSList);

      transformer = transformerFactory.newTransformer(styleSheet);
      transformer.setOutputProperty("method", "xml");
      transformer.setOutputProperty("encoding", sourceEncoding);

      // only the most recently used transformer is kept
      getTransformerCacheTable().clear();
      getTransformerCacheTable().put(cdataSectionElements + cdataNSList, transformer);
    }

    // The encoding is set again on every call because a cached transformer may have been built for
    // a different source encoding.
    transformer.setOutputProperty("encoding", sourceEncoding);

    return transformer;
  }

  /**
   * cdataNSList is inserted raw into the xsl:stylesheet start tag, so it must be namespace
   * declarations such as xmlns:p='urn:x' that resolve the prefixes used in cdataSectionElements.
   */
  private Source assembleStylesheet(String cdataSectionElements, String cdataNSList)
  {
    StringBuffer ret = new StringBuffer();

    ret.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" ");

    ret.append(cdataNSList);

    ret.append(">");

    ret.append("<xsl:output method=\"xml\" cdata-section-elements=\"");
    ret.append(cdataSectionElements);
    ret.append("\" />");

    ret.append("<xsl:template match=\"/\">");
    ret.append("<xsl:copy-of select=\"/*\" />");
    ret.append("</xsl:template></xsl:stylesheet>");

    return new StreamSource(new StringReader(ret.toString()));
  }

  public Hashtable<String, Transformer> getTransformerCacheTable()
  {
    if (this.transformerCacheTable == null) {
      this.transformerCacheTable = new Hashtable();
    }
    return this.transformerCacheTable;
  }
}
