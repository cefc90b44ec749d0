/*
 * Checks stylesheet application through processXSL and the XML steps of flows, against documents
 * uploaded once before all tests. The helper xsl wraps the input in an XML message carrying a
 * property string, runs processXSL inside a job's transaction and returns the payload as UTF-8
 * text. parse and text then read that text with a namespace-aware DOM, so assertions match
 * elements by local name whatever their prefix. The flow tests run stored .bfd definitions through
 * runText and inspect either the single output or the thrown BizProcException.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stylesheets through BizProcessor.processXSL (parameters, extension functions, the command
 * channel, error documents, inlined sheets) and the XML work of flows (split, join, schema
 * validation of the flow itself). Documents are stored under /test/gaps/.
 **/
class StylesheetGapsTest extends BizStoreFixture {

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once for the class; the four resources go into group gaps and the tests address
        // them by their /test/gaps/ paths.
        open();
        for (String f : new String[] { "xss.xsl", "fail.xsl", "splitjoin.bfd", "broken.bfd" })
            uploadRes("gaps", "gaps/" + f);
    }

    /** Applies a sheet by processXSL in the transaction of a job; gives the result's text. **/
    static String xsl(final String input, final String props, final String sheet, final String profile,
        final boolean reportError, final String inlined, final String nsList) throws Exception {
        BizProcMessage in = new BizProcMessage(input.getBytes("UTF-8"), "xml");
        // The property string reaches the sheet as its parameters: who=Ann becomes the Ann that
        // opens the expected result of the first test, and cmd=softex picks the error raised in
        // fail.xsl.
        in.setBFProperties(new BFProperties(props, false));
        // A one-element array carries the result out of the lambda, which may only capture
        // effectively final locals.
        String[] ret = new String[1];
        BizStoreGapsTest.job(acc, true, a -> ret[0] = new String(
            bpc.processXSL(in, sheet, profile, 0, reportError, inlined, nsList).getMSGPayload(), "UTF-8"));
        return ret[0];
    }

    static Document parse(final String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required for getElementsByTagNameNS; a parser without it builds
        // nodes with no local name, and every lookup in text would find nothing.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    static String text(final Document doc, final String localName, final int i) {
        // The wildcard matches the local name in any namespace, in document order; item(i) is null
        // when fewer elements exist, so a missing element shows up as a NullPointerException
        // rather than as an assertion failure.
        return doc.getElementsByTagNameNS("*", localName).item(i).getTextContent();
    }

    @Test
    void sheetGetsItsParametersAndTheXssFunctionsInBothProfiles() throws Exception {
        for (String profile : new String[] { "sapxml", "jrexml" })
            assertEquals("Ann|a&lt;b&amp;&quot;c d&#xe4;|a&lt;b&amp;&quot;c&#x20;d&#xe4;"
                + "|a\\x3Cb\\x26\\x22c\\x20d\\xE4|a\\3c b\\26 \\22 c\\20 d\\e4 |a%3Cb%26%22c%20d%C3%A4",
                xsl("<t>a&lt;b&amp;\"c d\u00e4</t>", "who=Ann", "/test/gaps/xss.xsl", profile, false, null, null),
                profile);
    }

    @Test
    void failingSheetReportsSoftAndHardErrorsInAWellFormedDocument() throws Exception {
        // Both a soft and a hard exception raised by the sheet must come back as a document, not
        // be thrown, because reportError is true here.
        for (String cmd : new String[] { "softex", "hardex" }) {
            Document doc = parse(xsl("<in>a &amp; b</in>", "cmd=" + cmd, "/test/gaps/fail.xsl", null, true,
                null, null));
            // The error document carries the input: the &amp; entity of the input reads back as
            // the plain text "a & b".
            assertEquals("a & b", text(doc, "in_doc", 0));
            Element ex = (Element) doc.getElementsByTagNameNS("*", "exception").item(0);
            // The type attribute is the first four letters of the command, so soft for softex and
            // hard for hardex.
            assertEquals(cmd.substring(0, 4), ex.getAttribute("type"));
            // A message with <, &, > and quotes survives as text, so the error document escapes it
            // well enough to stay parseable.
            assertEquals("bad <&> \"x\"", text(doc, "usermsg", 0));
        }
    }

    @Test
    void inlinedSheetUsesThePrefixesOfNsList() throws Exception {
        String in = "<m:doc xmlns:m='urn:m'><m:v>42</m:v><m:sheet><xsl:stylesheet version='1.0' "
            + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
            + "<out><xsl:value-of select='/m:doc/m:v'/></out></xsl:template></xsl:stylesheet></m:sheet></m:doc>";
        assertEquals("42", text(parse(xsl(in, "", null, null, false, "/m:doc/m:sheet/*", "xmlns:m='urn:m'")),
            "out", 0));
    }

    @Test
    void splitGivesOneDocumentPerMatchAndJoinCollectsThemEscaped() throws Exception {
        // Three l:item elements (the last one empty) surround one element outside urn:l, and the
        // first two hold entity-escaped text.
        String[] out = runText("/test/gaps/splitjoin.bfd", "<l:list xmlns:l='urn:l'><l:item>a &lt; b</l:item>"
            + "<other/><l:item>c &amp; \"d\"</l:item><l:item/></l:list>", "xml", "");
        assertEquals(1, out.length);
        Document doc = parse(out[0]);
        assertEquals("join", doc.getDocumentElement().getLocalName());
        NodeList items = doc.getElementsByTagNameNS("urn:l", "item");
        // Exactly three items: the foreign element is not matched, and the empty item still counts
        // as a document of its own.
        assertEquals(3, items.getLength());
        // After parsing, the entities read back as plain characters, so the joined document kept
        // them escaped rather than writing raw < and &.
        assertEquals("a < b", items.item(0).getTextContent());
        assertEquals("c & \"d\"", items.item(1).getTextContent());
    }

    @Test
    void flowBreakingTheFlowSchemaFailsWithTheSchemasMessage() throws Exception {
        BizProcException ex = assertThrows(BizProcException.class,
            () -> runText("/test/gaps/broken.bfd", "<a/>", "xml", ""));
        String msg = ex.getMessage();
        // msg is passed as the assertion message, so a failure shows the whole schema report.
        assertTrue(msg.contains("BizFlow definition is not valid against its schema"), msg);
        assertTrue(msg.contains("'name'") && msg.contains("xform"), msg);
    }
}
