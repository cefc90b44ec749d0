/*
 * Exercises the stylesheet extension functions, the command channel, document() over store URIs,
 * the internal documents under INT and the remaining BizProcessor calls. setUp stores a script
 * library and a data document. For each of the sheets tools, cmd and doc it also stores the sheet
 * plus a generated flow whose only xform applies it, so xform(name, input) runs any of them
 * through runText. text, code and sheet are small helpers: the payload as UTF-8, the error number
 * deepest in a cause chain, and a one-template stylesheet. Tests that call bpc directly wrap the
 * call in tx, except where a call outside it is expected to fail.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sap.b1i.bpc_tools.XMLTool;

/**
 * Stylesheet tools, the command channel, document() of BizStore URIs, the internal documents and
 * the rest of the BizProcessor API.
 **/
class ToolsTest extends BizStoreFixture {

    /**
     * Prefix of the internal documents; every internal URI below is built from it, e.g. INT +
     * "index.xml".
     */
    static final String INT = "/com.sap.b1i.internal/xml/";

    @BeforeAll
    static void setUp() throws Exception {
        open();
        uploadRes("tools", "tools/lib.js");
        upload("/test/tools/data.xml", "<d>v</d>".getBytes("UTF-8"), "xml");
        for (String s : new String[] {"tools", "cmd", "doc"}) {
            uploadRes("tools", "tools/" + s + ".xsl");
            // The flow text is built per sheet: name s, active, one xform x reading path 0 and
            // writing path 1, whose non-optional rule names #s.xsl. So tools.bfd applies tools.xsl
            // of the same group.
            upload("/test/tools/" + s + ".bfd", ("<bfd:bizflow xmlns:bfd='urn:com.sap.b1i.bizprocessor:bfdefinition'"
                + " name='" + s + "' active='true' schemaversion='1.0'><bfd:interface nslist=''><bfd:inbound/>"
                + "<bfd:outbound/></bfd:interface><bfd:bizatoms><bfd:xform name='x'><bfd:inpath id='0'/>"
                + "<bfd:outpath id='1'/><bfd:rule optional='false'><bfd:intended bfxp_href='#" + s + ".xsl'/>"
                + "</bfd:rule></bfd:xform></bfd:bizatoms></bfd:bizflow>").getBytes("UTF-8"), "bfd");
        }
    }

    /** Runs the one-xform flow of the stored sheet /test/tools/[sheet].xsl on the input. **/
    static String xform(final String sheet, final String in) throws Exception {
        // Only the first output is returned; a flow that gives none throws
        // ArrayIndexOutOfBoundsException instead of failing an assertion.
        return runText("/test/tools/" + sheet + ".bfd", in, "xml", "")[0];
    }

    /** The payload of a message as text. **/
    static String text(final BizProcMessage msg) throws Exception {
        return new String(msg.getMSGPayload(), "UTF-8");
    }

    /** The error number of the innermost BizProcException of the chain. **/
    static int code(Throwable th) {
        // -1 remains when the chain holds no BizProcException.
        int ret = -1;
        // ret is overwritten at every BizProcException while the loop walks getCause, so the last,
        // innermost one wins. For example, a wrapper with number 0 caused by one with 18 yields
        // 18.
        for (; th != null; th = th.getCause())
            if (th instanceof BizProcException)
                ret = ((BizProcException) th).getErrIndex();
        return ret;
    }

    /** A stylesheet whose only template writes the given result. **/
    static String sheet(final String result) {
        // The result is placed verbatim in the template, so it may hold XSL instructions that use
        // the xsl prefix, as processXSL below does with value-of.
        return "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'>" + result + "</xsl:template></xsl:stylesheet>";
    }

    @Test
    void extensionFunctions() throws Exception {
        // One run covers every function group; each result element collects its group's outputs
        // joined by |, so a mismatch can be traced to one position in the string.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r>"
            + "<xss>&amp;lt;a&amp;gt; &amp;amp;&amp;quot;|a&amp;#x20;b|a\\x27b|a\\3b b|a%20b%2F%C3%A4</xss>"
            + "<uri>ds|grp|doc.xml|key|true|f|a=1&amp;b=2|2|/ds/g2/d2.xsl(unified)|a+b%2Bc|a%20b+c|a b+</uri>"
            + "<num>0.3|0.5|7.5|0.333333|-1|1e3|NaN|42|O''Re|a''''b</num><rnd>0true</rnd>"
            + "<mv>bc|abc|abc|1|yy|</mv><js>[z][z]</js></r>", xform("tools", "<in/>"));
        // The same sheet given a bad root must fail with error number 156 somewhere in the cause
        // chain.
        assertEquals(156, code(assertThrows(BizProcException.class, () -> xform("tools", "<bad/>"))));
    }

    @Test
    void arithmeticUnderCommaLocale() {
        Locale def = Locale.getDefault();
        // Under a German locale the decimal separator is a comma, yet subtract must still read
        // "4.5" and write "0.5". The default locale is JVM-wide, so finally restores it for the
        // other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("0.5", com.sap.b1i.bpc_tools.Utilities.subtract("5", "4.5"));
        }
        finally {
            Locale.setDefault(def);
        }
    }

    @Test
    void xmlToolKeepsSurrogatePairs() throws Exception {
        Properties p = new Properties();
        // Chunk size 2 on a, one surrogate pair and b. The expected rows put the whole pair with a
        // and b in the next row, so no row boundary falls between the two halves of the pair.
        p.setProperty("xt.chunksize", "2");
        BizProcMessage out = new BizProcMessage();
        new XMLTool().call(p, new BizProcMessage("a\uD83D\uDE00b".getBytes("UTF-8")), new Properties(), out, null, null);
        assertTrue(text(out).endsWith("<row><col>a\uD83D\uDE00</col></row><row><col>b</col></row></io>"), text(out));
    }

    @Test
    void commandChannel() throws Exception {
        List<LogRecord> logs = new ArrayList<LogRecord>();
        // Collects every record published to the logger, so the level and text checks can run
        // after the flows have finished.
        Handler handler = new Handler() {
            public void publish(final LogRecord rec) {
                logs.add(rec);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger("com.sap.b1i.bizprocessor");
        // Attached only for the three flows and removed in finally, so later tests do not keep
        // filling the list.
        logger.addHandler(handler);
        try {
            // The sheet answers true for the logging and warning commands and false for an element
            // name it does not know.
            assertTrue(xform("cmd", "<logging>l1</logging>").endsWith("<r>true</r>"));
            assertTrue(xform("cmd", "<warning>w1</warning>").endsWith("<r>true</r>"));
            assertTrue(xform("cmd", "<other>o1</other>").endsWith("<r>false</r>"));
        }
        finally {
            logger.removeHandler(handler);
        }
        // logging is expected at INFO and warning at WARNING, each with the element text as the
        // message.
        assertTrue(logs.stream().anyMatch(r -> r.getLevel() == Level.INFO && r.getMessage().equals("l1")));
        assertTrue(logs.stream().anyMatch(r -> r.getLevel() == Level.WARNING && r.getMessage().equals("w1")));
        // softex and hardex make the flow throw: the soft error recommends a retry and the hard
        // one does not, and both carry the element text.
        BizProcException soft = assertThrows(BizProcException.class, () -> xform("cmd", "<softex>s1</softex>"));
        assertTrue(soft.retryRecommended() && soft.getMessage().contains("s1"));
        BizProcException hard = assertThrows(BizProcException.class, () -> xform("cmd", "<hardex>h1</hardex>"));
        assertTrue(!hard.retryRecommended() && hard.getMessage().contains("h1"));
    }

    @Test
    void documentFunction() throws Exception {
        // Three references in one input: a name given without a path, the absolute path with a
        // query, and a missing document.
        String out = xform("doc", "<i><d>data.xml</d><d>/test/tools/data.xml?op=SEM</d><d>none.xml</d></i>");
        // The results come in order: the content <d>v</d>, a docmetadata element with a 14-digit
        // stored stamp and a size, then docnotfound for none.xml. Both hrefs are given as full
        // /test/tools/ paths ending in (unified).
        assertTrue(out.matches(".*<r><d>v</d><bfa:docmetadata [^>]*href=\"/test/tools/data.xml\\(unified\\)\" "
            + "stored=\"\\d{14}\" initiator=\"\\[----\\]B1iP_BizProcessor\" size=\"\\d+\"/><bfa:docnotfound [^>]*"
            + "href=\"/test/tools/none.xml\\(unified\\)\"/></r>"), out);
        // With a miss parameter, a missing document becomes an error instead of docnotfound. Both
        // cases carry number 18, and only retryRecommended tells soft from hard.
        BizProcException soft = assertThrows(BizProcException.class, () -> xform("doc", "<i><d>none.xml?miss=soft</d></i>"));
        assertTrue(soft.retryRecommended() && code(soft) == 18);
        BizProcException hard = assertThrows(BizProcException.class, () -> xform("doc", "<i><d>none.xml?miss=hard</d></i>"));
        assertTrue(!hard.retryRecommended() && code(hard) == 18);
    }

    @Test
    void internalDocuments() throws Exception {
        // from a stylesheet in a flow: the flow's properties, its URI and accessor
        String out = xform("doc", "<i><d>" + INT + "bizstoreuri.xml?uri=x.xsl</d><d>" + INT + "bfproperties.xml</d><d>"
            + INT + "bfproperties.xml?a=1</d><d>" + INT + "docnotfound.xml?uri=/a/b/c</d><d>" + INT
            + "execstatus.xml</d><d>" + INT + "bststatus.xml?level=groups</d><d>" + INT + "bstgc.xml?maxItems=5</d></i>");
        // Each fragment checks one request. bizstoreuri resolves x.xsl against the flow's URI as
        // base. bfproperties lists bpc.currflow as privileged and the a=1 query as not privileged.
        // docnotfound echoes the given URI, execstatus shows the running flow, bststatus lists
        // group tools, and bstgc echoes maxItems.
        for (String part : new String[] {"input=\"x.xsl\" base=\"/test/tools/doc.bfd\" result=\"/test/tools/x.xsl(unified)\"",
            "name=\"bpc.currflow\" value=\"/test/tools/doc.bfd\" privileged=\"true\"",
            "name=\"a\" value=\"1\" privileged=\"false\"", "href=\"/a/b/c(unified)\"",
            "<bizflow tid=", "uri=\"/test/tools/doc.bfd\"", "<group name=\"tools\" documents=\"",
            "<bfa:bstgc ", "constrain=\"false\" maxItems=\"5\""})
            assertTrue(out.contains(part), part);

        // through BizProcessor.getDocument
        String[] index = text(bpc.getDocument(new BizStoreURI(INT + "index.xml"))).split("<bfa:document name=\"");
        // Splitting on the element start gives one piece before the first entry plus one per
        // entry, so 16 pieces means 15 listed documents.
        assertEquals(16, index.length);
        assertTrue(text(bpc.getDocument(new BizStoreURI(INT + "random.xml?from=5&to=6"))).contains("value=\"5\""));
        String guids = text(bpc.getDocument(new BizStoreURI(INT + "pseudoguid.xml?count=2")));
        // count=2 must give exactly two values of 32 word characters inside one pseudoguid2
        // element.
        assertTrue(guids.matches(".*<bfa:pseudoguid2 .*(<bfa:pseudoguid value=\"\\w{32}\"/>){2}</bfa:pseudoguid2>"), guids);
        // before is read ahead of the request, so the measured delay below cannot be negative.
        long before = System.currentTimeMillis();
        String time = text(bpc.getDocument(new BizStoreURI(INT + "timestamp.xml?offset=60&gmt=1")));
        long millis = Long.parseLong(time.replaceAll(".* millis=\"(\\d+)\".*", "$1"));
        // The test expects offset=60 to add 60000 ms and gmt=1 to add 3600000 ms, less the JVM
        // zone offset at that instant. For example, a zone at UTC+1 leaves a shift of 60000 ms.
        long shift = 60000L + 3600000L - TimeZone.getDefault().getOffset(before);
        // Once the shift is removed, the stamp must fall within the first 5000 ms after before,
        // which allows for the running time of the request.
        assertTrue(millis - before - shift >= 0 && millis - before - shift < 5000, time);
        assertTrue(text(bpc.getDocument(new BizStoreURI(INT + "memory.xml")))
            .contains("processors=\"" + Runtime.getRuntime().availableProcessors() + "\""));
        assertTrue(text(bpc.getDocument(new BizStoreURI(INT + "sysinfo.xml")))
            .contains("<bfa:java.version>" + System.getProperty("java.version") + "</bfa:java.version>"));
        String stack = text(bpc.getDocument(new BizStoreURI(INT + "stackindex.xml")));
        // At least four digits of recursions, and StackOverflowError as text, so the probe
        // survives its own overflow and reports the depth it reached.
        assertTrue(stack.matches(".*recursions=\"\\d{4,}\">java.lang.StackOverflowError</bfa:stackindex>"), stack);
        // cprotect passes an unprotected document unchanged, and refuses to protect one
        String cp = INT + "cprotect.xml?doc=/test/tools/data.xml&ik=k&mode=";
        assertTrue(tx(() -> text(bpc.getDocument(new BizStoreURI(cp + "D")))).endsWith("<d>v</d>"));
        BizProcException ex = assertThrows(BizProcException.class, () -> tx(() -> bpc.getDocument(new BizStoreURI(cp + "E"))));
        assertTrue(ex.getMessage().contains("not supported"), ex.getMessage());
    }

    @Test
    void processXSL() throws Exception {
        // gen.xsl ignores its input, which is why the message may be null here.
        upload("/test/tools/gen.xsl", sheet("<gen/>").getBytes("UTF-8"), "xsl");
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gen/>",
            tx(() -> text(bpc.processXSL(null, "/test/tools/gen.xsl", null, 0, false, null, null))));
        // The embedded sheet uses the prefix x, while nsList binds y to the XSLT namespace.
        // /m/y:stylesheet still finds it, so the lookup matches the namespace URI, not the prefix.
        String in = "<m>" + sheet("<o><xsl:value-of select='/m/v'/></o>").replace("xsl:", "x:").replace("xmlns:xsl", "xmlns:x")
            + "<v>1</v></m>";
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><o>1</o>", tx(() -> text(bpc.processXSL(new BizProcMessage(
            in.getBytes("UTF-8")), null, null, 0, false, "/m/y:stylesheet", "xmlns:y='http://www.w3.org/1999/XSL/Transform'"))));
        // A stored sheet that does not exist gives error number 128.
        assertEquals(128, code(assertThrows(BizProcException.class,
            () -> tx(() -> bpc.processXSL(null, "/test/tools/none.xsl", null, 0, false, null, null)))));
    }

    @Test
    void getDocumentConverted() throws Exception {
        upload("/test/tools/t.txt", "a b".getBytes("UTF-8"), "txt");
        // bpm.pltype=csv in the query returns the stored text converted: "a b" comes back as "a;b"
        // with payload type csv.
        BizProcMessage csv = tx(() -> bpc.getDocument(new BizStoreURI("/test/tools/t.txt?bpm.pltype=csv")));
        assertEquals("csv", csv.getPayloadType());
        assertEquals("a;b", text(csv).trim());
        // A missing document gives null, not an exception; the URI with ~ after (unified) fails
        // with 78 instead.
        assertNull(tx(() -> bpc.getDocument(new BizStoreURI("/test/tools/none.txt"))));
        assertEquals(78, code(assertThrows(BizProcException.class,
            () -> tx(() -> bpc.getDocument(new BizStoreURI("/test/tools/t.txt(unified)~"))))));
    }

    @Test
    void garbageCollect() throws Exception {
        // deleting the only document of a group leaves its key header without values
        upload("/test/toolsgc/g.xml", "<g/>".getBytes("UTF-8"), "xml");
        tx(() -> {
            // Deletes g.xml directly through the accessor, inside tx, so that the collector has
            // something to remove.
            acc.execSingleOp(new SingleBzStAccessOperation("test", "toolsgc", "DEL", "unified", "true", "g.xml", 0, true));
            return null;
        });
        // The first collection removes at least one item, and a second one right after finds
        // nothing left.
        assertTrue(tx(() -> bpc.garbageCollect()) >= 1);
        assertEquals(0, tx(() -> bpc.garbageCollect()));
        // The same call outside tx fails with 67.
        assertEquals(67, code(assertThrows(BizProcException.class, () -> bpc.garbageCollect())));
    }

    @Test
    void resetCaches() throws Exception {
        upload("/test/tools/reset.xsl", sheet("<v1/>").getBytes("UTF-8"), "xsl");
        assertTrue(tx(() -> text(bpc.processXSL(null, "/test/tools/reset.xsl", null, 0, false, null, null))).endsWith("<v1/>"));
        // The sheet is overwritten after its first run; the run after resetCaches must return v2,
        // so the sheet is read again rather than served from the first run.
        upload("/test/tools/reset.xsl", sheet("<v2/>").getBytes("UTF-8"), "xsl");
        BizProcessor.resetCaches();
        assertTrue(tx(() -> text(bpc.processXSL(null, "/test/tools/reset.xsl", null, 0, false, null, null))).endsWith("<v2/>"));
    }
}
