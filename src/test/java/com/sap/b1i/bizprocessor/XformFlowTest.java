/*
 * Runs stored flows from /test/xform as a whole and checks their outputs, thrown errors and side
 * results. setUp uploads the stylesheets, schemas, scripts and .bfd definitions once to group
 * xform. run1 runs a flow on XML input and insists on exactly one output; has asserts that every
 * given fragment occurs and names the one that is missing. Tests that need the message object or
 * the error output call run or read bpc after a run, through getPlType and getErrorOutput.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flow atoms, part 1: the xform forms, scripting, output and flow properties, validation points,
 * the error stylesheet, inactive atoms and nested flows; every flow runs as the launcher runs it.
 **/
class XformFlowTest extends BizStoreFixture {

    @BeforeAll
    static void setUp() throws Exception {
        open();
        // Every document the flows reference must be listed here; lib16.js alone is uploaded
        // later, inside the script test.
        for (String f : new String[] {"step.xsl", "fail.xsl", "json.xsl", "errout.xsl", "lib.js", "main.js",
            "order.xsd", "types.xsd", "pick.bfd", "optional.bfd", "thread.bfd", "report.bfd", "wrap.bfd",
            "inline.bfd", "script.bfd", "json.bfd", "props.bfd", "vin.bfd", "vpath.bfd", "vout.bfd", "vnest.bfd",
            "errxsl.bfd", "chain.bfd", "chain2.bfd", "script16.bfd", "raise.js", "raise.bfd"})
            uploadRes("xform", "xform/" + f);
    }

    /** Runs /test/xform/flow on an XML input; gives the one output. **/
    private static String run1(String flow, String in) throws Exception {
        String[] out = runText("/test/xform/" + flow, in, "xml", "");
        assertEquals(1, out.length);
        return out[0];
    }

    private static void has(String text, String... parts) {
        for (String p : parts)
            assertTrue(text.contains(p), () -> p + " not in " + text);
    }

    @Test
    void ruleTakesIntendedThenFallbackElseOptionalPassThrough() throws Exception {
        // With the xsl and fb attributes both naming a missing sheet the flow fails with 127.
        // step.xsl in xsl alone, or in fb after a missing xsl, transforms the text. optional.bfd
        // passes the input through unchanged.
        BizProcException ex = assertThrows(BizProcException.class,
            () -> run1("pick.bfd", "<a xsl='none.xsl' fb='none.xsl'>z</a>"));
        assertEquals(127, ex.getErrIndex());
        has(run1("pick.bfd", "<a xsl='step.xsl' fb=''>x</a>"), ">x</r>");
        has(run1("pick.bfd", "<a xsl='none.xsl' fb='step.xsl'>y</a>"), ">y</r>");
        has(run1("optional.bfd", "<a>x</a>"), "<a>x</a>");
    }

    @Test
    void profileChoosesEngineAndStackSizeItsOwnThread() throws Exception {
        String sap = run1("pick.bfd", "<a xsl='step.xsl' fb=''>x</a>");
        // The profile of pick.bfd runs without the BigStackExecutor thread, while thread.bfd's
        // profile switches engine and reports that thread's name.
        has(sap, "v=\"Apache Software Foundation\"");
        assertFalse(sap.contains("BigStackExecutor"));
        has(run1("thread.bfd", "<a>x</a>"), "Xalan XSLTC", "t=\"BigStackExecutor\"");
    }

    @Test
    void reportErrorGivesErrorDocument() throws Exception {
        // report.bfd turns the sheet's hard exception into an error document. It holds the input
        // verbatim in in_doc, the type hard with userdef true, and the message boom; softex gives
        // type soft the same way.
        has(run1("report.bfd", "<a cmd='hardex'>x</a>"), "<bfa:xform ", "<bfa:in_doc><a cmd='hardex'>x</a></bfa:in_doc>",
            "type=\"hard\" userdef=\"true\"", "<bfa:usermsg>boom</bfa:usermsg>");
        has(run1("report.bfd", "<a cmd='softex'>x</a>"), "type=\"soft\"");
    }

    @Test
    void passThroughWrapsInAndOutDocuments() throws Exception {
        // Pass-through puts the unchanged input and the transformed r, built from attribute p and
        // text x, side by side.
        has(run1("wrap.bfd", "<a p='q'>x</a>"), "<bfa:in_doc><a p='q'>x</a></bfa:in_doc><bfa:out_doc><r ", "qx</r></bfa:out_doc>");
    }

    @Test
    void inlinedRuleTakesStylesheetFromMessage() throws Exception {
        // No stylesheet is stored for this flow: the xsl:stylesheet element inside the message is
        // applied to the same message.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><o>D</o>", run1("inline.bfd", "<doc><data>D</data>"
            + "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><o><xsl:value-of select='/doc/data'/></o></xsl:template></xsl:stylesheet></doc>"));
    }

    @Test
    void scriptsFromBizStoreReadPropertiesAndJson() throws Exception {
        // A p of greet with a name gives Hi Bob; an unknown p fails with a message that names the
        // value.
        has(runText("/test/xform/script.bfd", "{\"a\":{\"p\":\"greet\",\"name\":\"Bob\"}}", "json", "")[0],
            "<string name=\"msg\">Hi Bob</string>");
        BizProcException ex = assertThrows(BizProcException.class,
            () -> runText("/test/xform/script.bfd", "{\"a\":{\"p\":\"nope\"}}", "json", ""));
        has(ex.getMessage(), "Unknown property", "nope");
        // the same library stored as UTF-16 little endian with its byte order mark
        upload("/test/xform/lib16.js", ("\uFEFF" + new String(res("xform/lib.js"), "UTF-8")).getBytes("UTF-16LE"), "js");
        has(runText("/test/xform/script16.bfd", "{\"a\":{\"p\":\"greet\",\"name\":\"Ann\"}}", "json", "")[0],
            "<string name=\"msg\">Hi Ann</string>");
    }

    @Test
    void doctypeSystemSetsOutputTypeAndName() throws Exception {
        BizProcMessage out = run("/test/xform/json.bfd", new BizProcMessage("<a>J</a>".getBytes("UTF-8"), "xml"))[0];
        // The payload type of output 0 is read from bpc, and the message name from the output's
        // properties.
        assertEquals("json", bpc.getPlType(0));
        assertEquals("out.json", out.getProperty("bpm.msgname"));
        assertEquals("{\"n\":\"J\"}", new String(out.getMSGPayload(), "UTF-8"));
    }

    @Test
    void flowAndAtomProperties() throws Exception {
        BizProcMessage in = new BizProcMessage("<n:a xmlns:n='urn:n' v='V'>x</n:a>".getBytes("UTF-8"), "xml");
        // Four flow properties go in. The output joins lit with the input attribute v, then imp
        // and ext, while fix comes out as f rather than the supplied X.
        in.setBFProperties(new BFProperties("lit=L,imp=outer,ext=E,fix=X", false));
        BizProcMessage out = run("/test/xform/props.bfd", in)[0];
        has(new String(out.getMSGPayload(), "UTF-8"), "p=\"L-V/outer/E/f\"");
        assertEquals("L", out.getProperty("o"));
        assertEquals("L-V/outer/E/f", out.getProperty("ox"));
    }

    @Test
    void validationPointsStopHardSoftOrReport() throws Exception {
        // qty 12 is the invalid case, reported through the maxInclusive facet; qty 3 below is
        // valid.
        String bad = "<order xmlns='urn:t:o' qty='12'/>";
        BizProcException hard = assertThrows(BizProcException.class, () -> run1("vin.bfd", bad));
        has(hard.getMessage(), "maxInclusive");
        assertFalse(hard.retryRecommended());
        // vin.bfd stops hard and vpath.bfd soft, while vout.bfd and vnest.bfd return a validate
        // report that holds the bad input and the schema's URI.
        assertTrue(assertThrows(BizProcException.class, () -> run1("vpath.bfd", bad)).retryRecommended());
        for (String f : new String[] {"vout.bfd", "vnest.bfd"})
            has(run1(f, bad), "<bfa:validate ", "<bfa:in_doc>" + bad, "schema=\"bizstore:/test/xform/order.xsd\"");
        // With valid input each of the three flows passes the order through unchanged.
        for (String f : new String[] {"vin.bfd", "vpath.bfd", "vout.bfd"})
            has(run1(f, "<order xmlns='urn:t:o' qty='3'/>"), "<order xmlns='urn:t:o' qty='3'/>");
    }

    @Test
    void errorStylesheetRunsOnFailure() throws Exception {
        assertThrows(BizProcException.class, () -> run1("errxsl.bfd", "<a cmd='hardex'>x</a>"));
        // The error output read right after the failure names the flow, the type, the message boom
        // and the input. A second immediate call fails with 135.
        has(new String(bpc.getErrorOutput(true).getMSGPayload(), "UTF-8"), "flow=\"/test/xform/errxsl.bfd\"",
            "type=\"hard\"", ">boom<a ", "cmd=\"hardex\">x</a></err>");
        assertEquals(135, assertThrows(BizProcException.class, () -> bpc.getErrorOutput(true)).getErrIndex());
        // a script raises its own text through the one-text constructor
        assertThrows(BizProcException.class, () -> run1("raise.bfd", "<a/>"));
        // The script's own text no stock becomes the message of a hard error in the error output.
        has(new String(bpc.getErrorOutput(true).getMSGPayload(), "UTF-8"), "type=\"hard\"", ">no stock<a ");
    }

    @Test
    void inactiveAtomIsSkippedAndNestedFlowDoesTheSame() throws Exception {
        // chain.bfd gives the reference result, and chain2.bfd must produce exactly the same text.
        String classic = run1("chain.bfd", "<a>x</a>");
        has(classic, "p=\"b\"", ">ax</r>");
        assertEquals(classic, run1("chain2.bfd", "<a>x</a>"));
    }
}
