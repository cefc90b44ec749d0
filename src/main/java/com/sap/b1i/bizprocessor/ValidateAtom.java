/*
 * Validates an incoming message against a schema held in memory. A stylesheet first rewrites the
 * input's root element so its schema location points at a fixed marker URI. A validating parser
 * then reads the result and asks this class, as its document supplier, to load documents.
 * loadDocument answers requests whose base ends with the marker with the stored schema bytes, and
 * sends every other request through the factory, which needs the store accessor that is set only
 * while the constructor or process runs. The call order per cycle is reset, addInput, optionally
 * doBypass, then process, then getOutput, wasValid and getValidateResult.
 */
package com.sap.b1i.bizprocessor;

import com.sap.b1i.utilities.UtilException;
import com.sap.b1i.utilities.XMLHandler;
import com.sap.b1i.utilities.XMLHandlerSupplier;
import com.sap.b1i.utilities.XMLTagAssembler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

class ValidateAtom extends BizAtom implements XMLHandlerSupplier
{
  // attribute declarations
  private byte[]           valDoc; // validation doc
  /**
   * Unified URI of the schema; loadDocument reports it as the resolved URI when it returns valDoc,
   * and mkErrOutput writes it as the schema attribute.
   */
  private String           docURI; // same as valDoc, but unified BizStore URI
  private BizProcMessage   gDataIn    = null;            // data input
  private BizProcMessage   gDataOut   = null;            // data output
  private XMLHandler.DocumentManipulator gDocManipulator1; // transforms the input to reference the schema
  private XMLHandler.DocumentManipulator gDocManipulator2; // validating parser
  /**
   * Only reset sets this back to true; a failure in "not" mode sets it false, so one invalid
   * document keeps it false until the next reset.
   */
  private boolean          gwasValid  = true;            // validation result, updated with each validation
  private String           validateResult = null;        // the catenated messages; updated with each validation
  /**
   * Non-null only while the constructor or process runs; outside that span loadDocument throws an
   * IOException for any load not based on the marker.
   */
  private BizStoreAccessor acc                = null;
  private ValidateAtFactory fac                = null;
  private boolean bypass = false;
  /**
   * Read from the schema text by setTargetNamespace; null selects the no-namespace variants of the
   * stylesheet and the dummy document.
   */
  private String targetNamespace = null;

  // constructors etc.
  ValidateAtom(String key, BizProcMessage validateRule, BizStoreAccessor acc, ValidateAtFactory fac) throws BizProcException
  {
    super(AtomDefn.VALIDATE, key);
    try
    {
      this.acc      = acc;
      this.fac = fac;
      valDoc = validateRule.getMSGPayload();
      // Must run before mkValidateXform, which reads targetNamespace to choose the stylesheet
      // variant.
      setTargetNamespace();
      docURI = validateRule.getURI();
      XMLHandler xmlHndl1 = new XMLHandler(this, 0);
      XMLHandler xmlHndl2 = new XMLHandler(this, 2);
      // acc is set for the span of these calls so loads through loadDocument can reach the store,
      // and it is cleared in finally even when construction fails.
      gDocManipulator1 = xmlHndl1.getDocumentManipulator(false, mkValidateXform(), docURI);
      gDocManipulator2 = xmlHndl2.getDocumentManipulator(true);
    }
    catch (UtilException ex)
    {
      throw new BizProcException(ex);
    }
    finally
    {
      this.acc = null;
    }
  }

  private void setTargetNamespace()
  {
    try
    {
      String valRule = new String(valDoc, "UTF-8");
      int beg = valRule.indexOf("targetNamespace");
      if (beg == -1)
      {
        return;
      }
      // Skips the 15 characters of the attribute name plus the equals sign and the opening quote,
      // e.g. targetNamespace="urn:a" leaves beg on the u of urn:a.
      beg += 17;
      int end1 = valRule.indexOf("\"", beg);
      int end2 = valRule.indexOf("'", beg);
      int end = end1;
      if (end == -1)
      {
        end = end2;
      }
      if (end == -1)
      {
        return;
      }
      // When both quote kinds follow, the nearer one closes the value, e.g. "urn:a" followed later
      // by a single quote keeps end1.
      if ((end1 != -1) && (end2 != -1) && (end2 < end1))
      {
        end = end2;
      }
      targetNamespace = valRule.substring(beg, end);
      // An empty value such as targetNamespace="" is treated as having no namespace.
      if (targetNamespace.length() == 0)
      {
        targetNamespace = null;
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      // no action
    }
  }

  private byte[] mkValidateXform()
  {
    try
    {
      String strXSLT;
      // The stylesheet rebuilds the root with the same name and namespace and sets
      // xsi:schemaLocation to the namespace plus the marker URI. It copies each root attribute
      // except existing schema location attributes and any attribute in the XSI namespace, then
      // copies the root's element children.
      if (targetNamespace != null)
      {
        strXSLT = new StringBuilder().append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                                     .append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">")
                                     .append("<xsl:template match=\"/\">")
                                     .append("<xsl:element name=\"{name(/*)}\" namespace=\"{namespace-uri(/*)}\">")
                                     .append("<xsl:attribute name=\"xsi:schemaLocation\" namespace=\"http://www.w3.org/2001/XMLSchema-instance\">")
                                     .append(targetNamespace)
                                     .append(" bizstore://dummy-eyecatcher</xsl:attribute>")
                                     .append("<xsl:for-each select=\"/*/@*\">")
                                     .append(
                                      "<xsl:if test=\"name(.)!='schemaLocation' and name(.)!='noNamespaceSchemaLocation' and namespace-uri(.)!='")
                                     .append(
                                      "http://www.w3.org/2001/XMLSchema-instance")
                                     .append("'\">")
                                     .append("<xsl:attribute name=\"{name(.)}\" namespace=\"{namespace-uri(.)}\">")
                                     .append("<xsl:value-of select=\".\"/>")
                                     .append("</xsl:attribute>")
                                     .append("</xsl:if>")
                                     .append("</xsl:for-each>")
                                     .append("<xsl:copy-of select=\"/*/*\"/>")
                                     .append("</xsl:element>")
                                     .append("</xsl:template>")
                                     .append("</xsl:stylesheet>")
                                     .toString();
      }
      else
      {
        strXSLT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                  "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">" +
                  "<xsl:template match=\"/\">" +
                  "<xsl:element name=\"{name(/*)}\" namespace=\"{namespace-uri(/*)}\">" +
                  "<xsl:attribute name=\"xsi:noNamespaceSchemaLocation\" namespace=\"" +
                  "http://www.w3.org/2001/XMLSchema-instance" +
                  "\">bizstore://dummy-eyecatcher</xsl:attribute>" +
                  "<xsl:for-each select=\"/*/@*\"><xsl:if test=\"name(.)!='schemaLocation' and name(.)!='noNamespaceSchemaLocation' and namespace-uri(.)!='"
                  +
                  "http://www.w3.org/2001/XMLSchema-instance" +
                  "'\"><xsl:attribute name=\"{name(.)}\" namespace=\"{namespace-uri(.)}\"><xsl:value-of select=\".\"/></xsl:attribute>" +
                  "</xsl:if></xsl:for-each><xsl:copy-of select=\"/*/*\"/></xsl:element></xsl:template></xsl:stylesheet>";
      }
      return strXSLT.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      return new byte[0];
    }
  }

  private byte[] getDummyDoc()
  {
    try
    {
      String dummyDoc;
      // Carries the same schema location as the transformed input, so parsing it drives the
      // validating parser through schema resolution without a real message.
      if (targetNamespace != null)
      {
        dummyDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                   "<root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"" +
                   targetNamespace +
                   " bizstore://dummy-eyecatcher\"/>";
      }
      else
      {
        dummyDoc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"bizstore://dummy-eyecatcher\"/>";
      }
      return dummyDoc.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      return new byte[0];
    }
  }

  private BizProcMessage mkErrOutput() throws BizProcException
  {
    byte[] oDoc = gDataIn.getMSGPayload();
    // Wraps the input document and the validation messages in one bfa:validate result; the added
    // 500 is a size hint beyond the input length.
    XMLTagAssembler vRes = new XMLTagAssembler("bfa:validate", "UTF-8",
                                               "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\" schemaversion=\"1.0\"",
                                               oDoc.length + 500);
    XMLTagAssembler doc       = vRes.attachTag("bfa:in_doc");
    doc.appendDocument(oDoc, true);
    doc.close();
    XMLTagAssembler txt = vRes.attachTag("bfa:validateresult");
    txt.appendAttribute("schema", docURI);
    txt.appendContent(getValidateResult());
    txt.close();
    return new BizProcMessage(vRes.getResult(), "xml");
  }

  // implementation of XMLHandlerSupplier
  public byte[] loadDocument(String uri, String base, StringBuffer nuri)
    throws IOException
  {
    // 1st test whether base is Dummy
    if (base.endsWith("dummy-eyecatcher"))
    {
      // The marker stands for the schema itself, so the stored URI is reported and its bytes are
      // returned without touching the store.
      nuri.append(docURI);
      return valDoc;
    }
    if (acc == null)
    {
      throw new IOException();
    }
    // now standard processing
    BizStoreURI buri = null;
    try
    {
      // Resolves uri against base, filling nuri. A BizProcException here or in the load is
      // rethrown as an IOException that carries it as the cause.
      buri = fac.mkUnifiedURI(uri, base, nuri);
      return fac.loadDocument(buri, null, acc, false);
    }
    catch (BizProcException ex)
    {
      IOException ex2 = new IOException();
      ex2.initCause(ex);
      throw ex2;
    }
  }

  // implementation of XMLHandlerSupplier
  public boolean handleCmd(String command, String arguments)
    throws Throwable
  {
    // No commands are handled by this supplier.
    return false;
  }


  // further internal methods
  // addInput, getOutput, process, wasValid,
  // getValidateResult

  // addInput
  void addInput(BizProcMessage data, String index, BizStoreAccessor acc)
    throws BizProcException
  {
    gDataIn = data;
  }

  // getOutput
  BizProcMessage getOutput(int index, BizStoreAccessor acc) throws BizProcException
  {
    return gDataOut;
  }

  // validate
  void processDummy() throws BizProcException
  {
    try
    {
      // Any UtilException from this parse is ignored, so a failing dummy parse never reaches the
      // caller.
      gDocManipulator2.getParsedDocument(getDummyDoc(),
                                         true);
    }
    catch (UtilException ex)
    {
      // irrelevant
    }
  }

  void doBypass()
  {
    bypass = true;
  }

  void process(BizStoreAccessor acc, String stopOnError, boolean isProtected)
    throws BizProcException
  {
    // Each run starts with an empty message, so getValidateResult returns "" after a successful
    // validation.
    validateResult = "";
    try
    {
      this.acc = acc;
      setProtected(isProtected);

      // actual input and validation
      // test for overruling bypass
      // bypass skips both transform and validation and
      // simply passes the BizProcDoc on as is.
      if (!bypass)
      {
        // gDataIn must have been set by addInput. On success the output is the unchanged input
        // message object, and the transformed copy serves only for validation.
        byte[] candidate = gDocManipulator1.transformDocument2Array(gDataIn.getMSGPayload());
        gDocManipulator2.getParsedDocument(candidate, true);
      }
      gDataOut = gDataIn;
    }
    catch (UtilException ex)
    {
      // stopOnError must be non-null. "not" turns the failure into an error document, "soft"
      // throws a retryable exception, and any other value throws a non-retryable one.
      if (!stopOnError.equals("not"))
      {
        boolean retry = false;
        if (stopOnError.equals("soft"))
        {
          retry = true;
        }
        BizProcException bex = new BizProcException(ex, retry);
        throw bex;
      }
      gwasValid      = false;
      validateResult = ex.getMessage();
      gDataOut       = mkErrOutput();
      return;
    }
    finally
    {
      // Runs on every exit, including the rethrow, and clears acc so later non-marker loads
      // outside process fail.
      super.process();
      this.acc = null;
    }
  }

  //call reset before each loop
  void reset()
  {
    // Also clears bypass, so each cycle needs its own doBypass call.
    gDataIn        = null;
    gDataOut       = null;
    gwasValid      = true;
    validateResult = null;
    bypass = false;
  }

  boolean wasValid()
  {
    return gwasValid;
  }

  String getValidateResult()
  {
    if (validateResult == null)
    {
      return "";
    }
    else
    {
      return validateResult;
    }
  }
}
