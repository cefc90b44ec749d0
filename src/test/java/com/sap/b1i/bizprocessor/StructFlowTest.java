/*
 * Runs the structural atoms through uploaded flows: run1 runs one flow and requires exactly one
 * result document, and badFlow uploads a flow definition written inline and returns the error
 * index its run fails with. The split test changes BizProcessor's static thread limit and restores
 * it in a finally block, so later tests see the old value even after a failed assertion. The
 * cancellation test holds a flow inside Gate through two static latches, so it can look at and
 * cancel the running execution at a known point.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Flow atoms, part 2: split and join, branch and unbranch, include, call and cancellation, each run
 * through BizProcessor as the launcher runs a flow.
 **/
class StructFlowTest extends BizStoreFixture {

    private static final String BFA = "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"";
    private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    @BeforeAll
    static void setUp() throws Exception {
        open();
        // All flows and stylesheets are uploaded once, before any test runs them.
        for (String f : new String[] {"tag.xsl", "thr.xsl", "split.bfd", "split2.bfd", "branch.bfd",
            "branch2.bfd", "branch3.bfd", "inc.bfd", "sub.bfd", "call.bfd"})
            uploadRes("struct", "struct/" + f);
    }

    private static String run1(final String flow, final String in) throws Exception {
        String[] out = runText("/test/struct/" + flow, in, "xml", "");
        assertEquals(1, out.length);
        return out[0];
    }

    /** Uploads a flow given as text and runs it; gives the error number it fails with. **/
    private static int badFlow(final String name, final String atoms) throws Exception {
        // The first word of atoms names the root element (bizflow or bizflow2) and the rest
        // becomes the content of bfd:bizatoms. For example, "bizflow2 <bfd:split name='s'/>..."
        // yields a bfd:bizflow2 root. Without a space, indexOf gives -1 and substring throws.
        upload("/test/struct/" + name, ("<bfd:" + atoms.substring(0, atoms.indexOf(' '))
            + " xmlns:bfd='urn:com.sap.b1i.bizprocessor:bfdefinition' name='bad' active='true'"
            + " schemaversion='1.0'><bfd:interface><bfd:inbound/><bfd:outbound/></bfd:interface>"
            + "<bfd:bizatoms>" + atoms.substring(atoms.indexOf(' ') + 1) + "</bfd:bizatoms></bfd:"
            + atoms.substring(0, atoms.indexOf(' ')) + ">").getBytes("UTF-8"), "bfd");
        // The error is expected from running the flow on <o/>, not from the upload.
        return assertThrows(BizProcException.class, () -> run1(name, "<o/>")).getErrIndex();
    }

    @Test
    void splitJoinInOrderSynchronousAndOnWorkers() throws Exception {
        // Twelve i elements plus a common h: pieces is the expected join for split.bfd, with each
        // t's n holding a thread name, and common is the expected join for split2.bfd, where each
        // piece repeats h.
        StringBuilder in = new StringBuilder("<o><h>H</h>");
        StringBuilder pieces = new StringBuilder();
        StringBuilder common = new StringBuilder();
        for (int i = 0; i < 12; ++i) {
            in.append("<i>" + i + "</i>");
            pieces.append("<t n=\"main\"><i>" + i + "</i></t>");
            common.append("<bfa:split " + BFA + " schemaversion=\"1.0\"><i>" + i + "</i><h>H</h></bfa:split>");
        }
        in.append("</o>");
        String join = DECL + "<bfa:join " + BFA + " schemaversion=\"1.0\">";
        // The limit is static, so it is saved and restored below to keep other tests unaffected.
        int old = BizProcessor.getThLimit();
        try {
            // the launcher's default: every atom on the caller's thread
            BizProcessor.setThLimit(-2);
            String main = run1("split.bfd", in.toString());
            // With every atom on the caller's thread, each n is the test thread's name, which
            // replaces the "main" placeholder.
            assertEquals(join + pieces.toString().replace("main", Thread.currentThread().getName())
                + "</bfa:join>", main);
            // worker threads: the pieces come back in split order all the same
            BizProcessor.setThLimit(3);
            String workers = run1("split.bfd", in.toString());
            // Thread names are stripped, so only content and order must match the synchronous run.
            assertEquals(main.replaceAll(" n=\"[^\"]*\"", ""), workers.replaceAll(" n=\"[^\"]*\"", ""));
            assertFalse(workers.contains("n=\"" + Thread.currentThread().getName() + "\""));
            // nested: outdoc_extract with common_part
            assertEquals(join + common + "</bfa:join>", run1("split2.bfd", in.toString()));
        }
        finally {
            BizProcessor.setThLimit(old);
        }
        // no match gives one empty piece; a nested split without outdoc_extract is refused
        assertEquals(DECL + "<bfa:join " + BFA + " schemaversion=\"1.0\"/>", run1("split2.bfd", "<o/>"));
        // A nested split without outdoc_extract fails with error index 95.
        assertEquals(95, badFlow("nosplit.bfd", "bizflow2 <bfd:split name='s'/><bfd:join name='j'/>"));
    }

    @Test
    void splitStackPopKeepsOuterSizes() {
        // ten pieces print their size with one digit more than their positions
        BPStack st = new BPStack();
        // The pop must drop only the inner frame (0 of 5) and leave the outer one at position 3 of
        // 10 unchanged.
        st.push(3, 10);
        st.push(0, 5);
        st.pop();
        assertEquals("3._(10')", st.getAll());
    }

    @Test
    void branchToPortsAndUnbranch() throws Exception {
        String ub = DECL + "<bfa:unbranch " + BFA + " schemaversion=\"1.0\">";
        // classic, triggerAlways false: each port its first match, otherwise only without any
        assertEquals(ub + "<x p=\"\"><a>1</a></x><b>2</b></bfa:unbranch>",
            run1("branch.bfd", "<o><a>1</a><b>2</b><a>3</a></o>"));
        assertEquals(ub + "<b>2</b></bfa:unbranch>", run1("branch.bfd", "<o><b>2</b></o>"));
        // No port matches, so the whole input goes to otherwise.
        assertEquals(ub + "<o><c/></o></bfa:unbranch>", run1("branch.bfd", "<o><c/></o>"));
        // nested with path blocks, triggerAlways true: otherwise gets the input as well
        assertEquals(ub + "<b>2</b><o><b>2</b></o></bfa:unbranch>", run1("branch2.bfd", "<o><b>2</b></o>"));
        assertEquals(ub + "<x p=\"\"><a>1</a></x><o><a>1</a></o></bfa:unbranch>",
            run1("branch2.bfd", "<o><a>1</a></o>"));
        // nested without otherwise: the input goes on to the unbranch only when no path matches
        assertEquals(ub + "<x p=\"\"><a>1</a></x><b>2</b></bfa:unbranch>", run1("branch3.bfd", "<o><a>1</a><b>2</b></o>"));
        assertEquals(ub + "<o><c/></o></bfa:unbranch>", run1("branch3.bfd", "<o><c/></o>"));
        // a classic branch needs its otherwise path
        assertEquals(97, badFlow("nootherwise.bfd", "bizflow <bfd:branch name='b'><bfd:inpath id='0'/>"
            + "<bfd:outpath_xp id='1' xp_expr='/o'/></bfd:branch>"));
    }

    @Test
    void includeSubflowIntendedFallbackOptional() throws Exception {
        // i1 wraps (passThrough) the sub-flow, which gets p from the include's propertylist;
        // i2 names no stored flow but is optional, so it passes its input on
        String pre = DECL + "<bfa:include " + BFA + " schemaversion=\"1.0\"><bfa:in_doc>";
        // sub names a stored flow, so that flow runs and receives p='v1'.
        assertEquals(pre + "<o sub='sub.bfd' fb='no.bfd' p='v1'/></bfa:in_doc><bfa:out_doc><x p=\"v1\"><o fb=\"no.bfd\" p=\"v1\" "
            + "sub=\"sub.bfd\"/></x></bfa:out_doc></bfa:include>", run1("inc.bfd", "<o sub='sub.bfd' fb='no.bfd' p='v1'/>"));
        // sub names no stored flow, so the fallback fb runs; the message has no p, and the result
        // shows an empty one.
        assertEquals(pre + "<o sub='no.bfd' fb='sub.bfd'/></bfa:in_doc><bfa:out_doc><x p=\"\"><o fb=\"sub.bfd\" "
            + "sub=\"no.bfd\"/></x></bfa:out_doc></bfa:include>", run1("inc.bfd", "<o sub='no.bfd' fb='sub.bfd'/>"));
        // Neither sub nor fb names a stored flow, so the run fails with error index 121.
        assertEquals(121, assertThrows(BizProcException.class,
            () -> run1("inc.bfd", "<o sub='no.bfd' fb='no.bfd'/>")).getErrIndex());
    }

    /** The outbound payload of a call atom's result. **/
    private static String callOut(final String cls, final String attrs, final String payload) throws Exception {
        String out = run1("call.bfd", "<o cls='" + cls + "' " + attrs + ">" + payload + "</o>");
        // The greedy group runs to the last </bfa:payload> in the result, which is the outbound
        // one because outbound follows inbound. A self-closing payload leaves group 1 null.
        Matcher m = Pattern.compile("<bfa:outbound><bfa:payload(?:/>|>(.*)</bfa:payload>)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void callCallablesByClassName() throws Exception {
        // The escaped ampersand has to survive every round trip below.
        String d = "<d>h&amp;i</d>";
        // PassThrough copies payload and properties and adds the job id
        String out = run1("call.bfd", "<o cls='com.sap.b1i.bizprocessor.PassThrough' op='x'>" + d + "</o>");
        // Only prefixes and fragments are checked because the Job-ID value changes from run to
        // run.
        assertTrue(out.startsWith(DECL + "<bfa:call " + BFA + " classname=\"com.sap.b1i.bizprocessor.PassThrough\" "
            + "schemaversion=\"1.0\"><bfa:inbound><bfa:payload>" + d + "</bfa:payload><bfa:propertylist>"
            + "<bfa:property name=\"ct.operation\" value=\"x\"/>"), out);
        assertTrue(out.contains("</bfa:inbound><bfa:outbound><bfa:payload>" + d + "</bfa:payload><bfa:propertylist>"
            + "<bfa:property name=\"Job-ID\" value=\""), out);
        assertTrue(out.contains("<bfa:property name=\"xt.operation\" value=\"x\"/></bfa:propertylist></bfa:outbound>"));
        // bfxp_disable: no call, empty outbound
        assertEquals(null, callOut("com.sap.b1i.bizprocessor.PassThrough", "off='true'", d));
        // zip, then unzip back into xml
        String ct = "com.sap.b1i.bpc_tools.CompressionTool";
        String zip = callOut(ct, "", d);
        assertTrue(zip.contains("pltype=\"b64\">H4sI"), zip);
        assertEquals(d, callOut(ct, "op='uzip' gz='xml'", zip));
        // XMLTool takes a document apart into rows and assembles it again
        String xt = "com.sap.b1i.bpc_tools.XMLTool";
        String dis = callOut(xt, "op='dis'", d);
        assertTrue(dis.contains("pltype=\"txt\"><row><col>"), dis);
        assertEquals(d, callOut(xt, "op='ass'", dis));
        // FieldPlTypeConverter: there and back through base64 and through text
        String fc = "com.sap.b1i.bpc_tools.FieldPlTypeConverter";
        String b64 = callOut(fc, "op='XML2XXX' pl='xml'", d);
        assertTrue(b64.contains("pltype=\"b64\">PD94"), b64);
        assertEquals(d, callOut(fc, "op='XXX2XML' pl='xml'", b64));
        String txt = callOut(fc, "op='XML2TXT' pl='xml'", d);
        // XML2TXT gives the document as escaped text, declaration included, so the ampersand ends
        // up escaped twice.
        assertTrue(txt.endsWith("pltype=\"xml\">&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;"
            + "&lt;d&gt;h&amp;amp;i&lt;/d&gt;</bfa:io>"), txt);
        assertEquals(d, callOut(fc, "op='TXT2XML' pl='xml'", txt));
        // a class that does not exist
        assertEquals(27, assertThrows(BizProcException.class,
            () -> callOut("no.such.Callable", "", d)).getErrIndex());
    }

    /** A callable that holds the flow until the test lets it go. **/
    public static class Gate implements Callable {
        /**
         * Each latch counts down only once, so Gate holds a flow only once per class load; only
         * cancelStopsRunningFlow uses it.
         */
        static final CountDownLatch ENTERED = new CountDownLatch(1);
        static final CountDownLatch RELEASE = new CountDownLatch(1);

        public boolean isThreadSafe() {
            return true;
        }

        public boolean usesJDBC() {
            return false;
        }

        public boolean call(Properties inP, BizProcMessage inM, Properties outP, BizProcMessage outM,
            Connection conn, String jobID) throws Exception {
            ENTERED.countDown();
            // Blocks the flow until RELEASE counts down; it returns false if that takes more than
            // 20 seconds.
            return RELEASE.await(20, TimeUnit.SECONDS);
        }

        public void mustDestroy() {
        }
    }

    @Test
    void cancelStopsRunningFlow() throws Exception {
        // Runs the flow on another thread so this thread can cancel it; any Throwable is returned
        // rather than thrown, so the future always completes normally.
        CompletableFuture<Throwable> run = CompletableFuture.supplyAsync(() -> {
            try {
                run1("call.bfd", "<o cls='com.sap.b1i.bizprocessor.StructFlowTest$Gate'/>");
                return null;
            }
            catch (Throwable th) {
                return th;
            }
        });
        // Waits until the flow is inside Gate.call, so exactly one execution is running.
        assertTrue(Gate.ENTERED.await(20, TimeUnit.SECONDS));
        String[][] exe = BizProcessor.getCurrentExecutions();
        assertEquals(1, exe.length);
        // Column 1 of an execution row holds the path of the running flow.
        assertEquals("/test/struct/call.bfd", exe[0][1]);
        assertTrue(bpc.cancel(false, 0));
        // Releases the gate so the call returns and the cancelled flow can end.
        Gate.RELEASE.countDown();
        Throwable th = run.get(20, TimeUnit.SECONDS);
        // The outer exception must recommend a retry.
        assertTrue(th instanceof BizProcException && ((BizProcException) th).retryRecommended(), "" + th);
        // Walks the cause chain to error index 115; if none carries it, getCause reaches null and
        // the test fails with an exception.
        while (!(th instanceof BizProcException && ((BizProcException) th).getErrIndex() == 115))
            th = th.getCause();
        assertTrue(bpc.wasActiveCancellation());
        // Once the run has ended, no execution remains.
        assertEquals(0, BizProcessor.getCurrentExecutions().length);
    }
}
