/*
 * Drives the persist atom end to end: each persist call wraps a dataset/group and a body into one
 * message, runs persist.bfd, and compares the single result with an expected string built from
 * PRE, acc and INI. Every run commits, so within a test the calls must stay in their order: a
 * store run comes first and later runs read, change or delete what it left. Each test works on its
 * own group or dataset, so one test's data never shows up in another's results. Stored time stamps
 * are stripped before comparing, so results don't depend on when the test runs.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The persist atom: store_op and access_op of one flow (persist.bfd), whose dataset, group,
 * payloads and up to three access operations come from the message; each run commits, so what one
 * run stores a later run reads. persistpt.bfd puts a stylesheet ahead of a pass-through persist atom.
 **/
class PersistFlowTest extends BizStoreFixture {

    /**
     * Fixed start of every result document; each expected string appends its operations to it and
     * closes with </bfa:persist>.
     */
    private static final String PRE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><bfa:persist "
        + "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\" schemaversion=\"1.0\">";
    /**
     * Initiator attribute that every out_doc carrying a payload shows in these results; it is
     * compared exactly as written.
     */
    private static final String INI = " initiator=\"[----]B1iP_BizProcessor\"";

    /**
     * Runs once for the class: open() comes first, then the two flows and the stylesheet that
     * persistpt.bfd applies are uploaded before any test runs them.
     */
    @BeforeAll
    static void setUp() throws Exception {
        open();
        uploadRes("struct", "struct/persist.bfd");
        uploadRes("struct", "struct/latin.xsl");
        uploadRes("struct", "struct/persistpt.bfd");
    }

    /** Runs the flow on dataset/group ds; gives the bfa:persist document without time stamps. **/
    private static String persist(final String ds, final String body) throws Exception {
        // The slash becomes the quote and g attribute, so "tstruct/pst" gives ds='tstruct'
        // g='pst'. The body must finish the o start tag itself (">" or " keyonly='2'>"), because
        // only "</o>" is added after it.
        String[] out = runText("/test/struct/persist.bfd", "<o ds='" + ds.replace("/", "' g='") + "'" + body
            + "</o>", "xml", "");
        assertEquals(1, out.length);
        // Removes every 14-digit stored attribute so results match across runs.
        return out[0].replaceAll(" stored=\"\\d{14}\"", "");
    }

    /** An access_op of the message: operation, alias, unique, selval1, selcond, next. **/
    private static String q(final String op, final String a, final String u, final String v, final String c,
        final String n) {
        // Values go in single quotes, so a value containing an apostrophe would break the message.
        return "<q op='" + op + "' a='" + a + "' u='" + u + "' v='" + v + "' c='" + c + "' n='" + n + "'/>";
    }

    /** The bfa:access_op element start as the result document gives it. **/
    private static String acc(final String ds, final String op, final String a, final String u, final String v,
        final String c, final String n) {
        // ds must contain a slash, or dg[1] throws. The element start is left open so callers
        // append either "/>" for no result or ">" plus out_docs.
        String[] dg = ds.split("/");
        return "<bfa:access_op dataset=\"" + dg[0] + "\" group=\"" + dg[1] + "\" alias=\"" + a + "\" unique=\"" + u
            + "\" operation=\"" + op + "\" selval1=\"" + v + "\" selval2=\"\" selcond=\"" + c + "\" next=\"" + n + "\"";
    }

    @Test
    void storeThenLaterRunsRead() throws Exception {
        String ds = "tstruct/pst";
        String a = "<doc id=\"a\"><tag>x</tag><tag>y</tag></doc>";
        String b = "<doc id=\"b\"><tag>x</tag></doc>";
        // keyonly='2' in the message shows up as keyonly="false" with history-depth="2". Each doc
        // yields one unique id key and one non-unique tag key per tag element, so a gets tag keys
        // x and y.
        String st = "<bfa:store_op dataset=\"tstruct\" group=\"pst\" keyonly=\"false\" history-depth=\"2\">";
        // Both docs are stored by one message, giving two store_op elements in document order.
        assertEquals(PRE + st + "<bfa:virtual_doc>" + a + "</bfa:virtual_doc><bfa:xkey_def alias=\"id\" keyval=\"a\" "
            + "unique=\"true\"/><bfa:xkey_def alias=\"tag\" keyval=\"x\" unique=\"false\"/><bfa:xkey_def alias=\"tag\" "
            + "keyval=\"y\" unique=\"false\"/></bfa:store_op>" + st + "<bfa:virtual_doc>" + b + "</bfa:virtual_doc>"
            + "<bfa:xkey_def alias=\"id\" keyval=\"b\" unique=\"true\"/><bfa:xkey_def alias=\"tag\" keyval=\"x\" "
            + "unique=\"false\"/></bfa:store_op></bfa:persist>", persist(ds, " keyonly='2'>" + a + b));
        // by the unique key (named), by a non-unique key (unnamed), attributes only
        assertEquals(PRE + acc(ds, "SEL", "id", "true", "a", "EQ", "0") + "><bfa:out_doc name=\"a\" size=\"80\"" + INI
            + ">" + a + "</bfa:out_doc></bfa:access_op>" + acc(ds, "SEC", "tag", "false", "x", "EQ", "0")
            + "><bfa:out_doc name=\"\" size=\"80\"" + INI + ">" + a + "</bfa:out_doc><bfa:out_doc name=\"\" size=\"68\""
            + INI + ">" + b + "</bfa:out_doc></bfa:access_op>" + acc(ds, "SEM", "id", "true", "b", "EQ", "0")
            + "><bfa:out_doc name=\"b\" size=\"68\"" + INI + "/></bfa:access_op></bfa:persist>",
            persist(ds, ">" + q("SEL", "id", "true", "a", "EQ", "0") + q("SEC", "tag", "false", "x", "EQ", "0")
                + q("SEM", "id", "true", "b", "EQ", "0")));
        // a new version of a keeps the old one in its history
        persist(ds, " keyonly='2'><doc id='a'><tag>z</tag></doc>");
        // After a is stored again with tag z, HIS with unique "1" returns the earlier version with
        // history-count 1. KEY returns only the new keys (z, no x), and S4U on tag x now finds
        // only b; the next value -1 is echoed unchanged.
        assertEquals(PRE + acc(ds, "HIS", "id", "1", "a", "EQ", "0") + "><bfa:out_doc name=\"a\" size=\"80\"" + INI
            + " history-count=\"1\">" + a + "</bfa:out_doc></bfa:access_op>" + acc(ds, "KEY", "id", "true", "a", "EQ",
            "0") + "><bfa:out_doc><bfa:keyval alias=\"id\" keyval=\"a\" unique=\"true\"/><bfa:keyval alias=\"tag\" "
            + "keyval=\"z\" unique=\"false\"/></bfa:out_doc></bfa:access_op>" + acc(ds, "S4U", "tag", "false", "x",
            "EQ", "-1") + "><bfa:out_doc name=\"\" size=\"68\"" + INI + ">" + b + "</bfa:out_doc></bfa:access_op>"
            + "</bfa:persist>", persist(ds, ">" + q("HIS", "id", "1", "a", "EQ", "0")
                + q("KEY", "id", "true", "a", "EQ", "0") + q("S4U", "tag", "false", "x", "EQ", "-1")));
        // keyonly: keys without a payload
        persist(ds, " keyonly='true'><doc id='c'><tag>w</tag></doc>");
        // Shared by the KEC and K4U results, since both read c's keys.
        String keys = "><bfa:out_doc><bfa:keyval alias=\"id\" keyval=\"c\" unique=\"true\"/><bfa:keyval alias=\"tag\" "
            + "keyval=\"w\" unique=\"false\"/></bfa:out_doc></bfa:access_op>";
        // c was stored keys only, so SEL on c finds no payload and gives an empty access_op, while
        // KEC (LE w) and K4U still return its key set.
        assertEquals(PRE + acc(ds, "SEL", "id", "true", "c", "EQ", "0") + "/>" + acc(ds, "KEC", "tag", "false", "w",
            "LE", "0") + keys + acc(ds, "K4U", "id", "true", "c", "EQ", "0") + keys + "</bfa:persist>",
            persist(ds, ">" + q("SEL", "id", "true", "c", "EQ", "0") + q("KEC", "tag", "false", "w", "LE", "0")
                + q("K4U", "id", "true", "c", "EQ", "0")));
    }

    @Test
    void passThroughKeepsAWindows1252InputAndAnAbsentNextReadsAll() throws Exception {
        String ds = "tstruct/pt";
        // keyonly='0' stores a and b with payloads, both carrying tag x.
        persist(ds, " keyonly='0'><doc id='a'><tag>x</tag></doc><doc id='b'><tag>x</tag></doc>");
        // the stylesheet hands the message on in windows-1252; the access_op has no next
        String in = "<o ds=\"tstruct\" g=\"pt\"><q a=\"tag\" c=\"EQ\" op=\"SEC\" u=\"false\" v=\"x\"/><x>\u00e9</x></o>";
        // The input holds é; the in_doc must come back exactly equal to it after the stylesheet's
        // windows-1252 step.
        String[] out = runText("/test/struct/persistpt.bfd", in, "xml", "");
        assertEquals(1, out.length);
        // Ends with the opening of doc's id attribute so each use supplies the id; its leading ">"
        // also closes the preceding "</bfa:out_doc" end tag.
        String doc = "><bfa:out_doc name=\"\" size=\"68\"" + INI + "><doc id=\"";
        // The q element had no n attribute, yet the result reports next="0" and returns both a and
        // b.
        assertEquals(PRE + "<bfa:in_doc>" + in + "</bfa:in_doc>" + acc(ds, "SEC", "tag", "false", "x", "EQ", "0") + doc
            + "a\"><tag>x</tag></doc></bfa:out_doc" + doc + "b\"><tag>x</tag></doc></bfa:out_doc></bfa:access_op>"
            + "</bfa:persist>", out[0].replaceAll(" stored=\"\\d{14}\"", ""));
    }

    @Test
    void deleteThenGoneOrUnknownOperation() throws Exception {
        String ds = "tstruct/del";
        // Three docs share tag x, so after the deletions below a query on x shows whether anything
        // is left.
        persist(ds, " keyonly='0'><doc id='a'><tag>x</tag></doc><doc id='b'><tag>x</tag></doc>"
            + "<doc id='c'><tag>x</tag></doc>");
        // S4D returns a's payload, DEL returns nothing, and K4D returns c's keys; the next
        // assertion shows all three are gone afterwards.
        assertEquals(PRE + acc(ds, "S4D", "id", "true", "a", "EQ", "0") + "><bfa:out_doc name=\"a\" size=\"68\"" + INI
            + "><doc id=\"a\"><tag>x</tag></doc></bfa:out_doc></bfa:access_op>" + acc(ds, "DEL", "id", "true", "b", "EQ",
            "0") + "/>" + acc(ds, "K4D", "id", "true", "c", "EQ", "0") + "><bfa:out_doc><bfa:keyval alias=\"id\" "
            + "keyval=\"c\" unique=\"true\"/><bfa:keyval alias=\"tag\" keyval=\"x\" unique=\"false\"/></bfa:out_doc>"
            + "</bfa:access_op></bfa:persist>", persist(ds, ">" + q("S4D", "id", "true", "a", "EQ", "0")
                + q("DEL", "id", "true", "b", "EQ", "0") + q("K4D", "id", "true", "c", "EQ", "0")));
        // Neither SEC on x nor KEC from the empty value upward (GE "") finds anything, so payloads
        // and keys were both removed.
        assertEquals(PRE + acc(ds, "SEC", "tag", "false", "x", "EQ", "0") + "/>" + acc(ds, "KEC", "tag", "false", "",
            "GE", "0") + "/></bfa:persist>", persist(ds, ">" + q("SEC", "tag", "false", "x", "EQ", "0")
                + q("KEC", "tag", "false", "", "GE", "0")));
        // An unknown operation name makes the run fail with error index 63 instead of giving a
        // result.
        assertEquals(63, assertThrows(BizProcException.class,
            () -> persist(ds, ">" + q("SEX", "id", "true", "a", "EQ", "0"))).getErrIndex());
    }

    @Test
    void listAndRename() throws Exception {
        persist("tren/g1", " keyonly='0'><doc id='a'><tag>x</tag></doc>");
        // DSS reports empty dataset and group even though the message named them; GRP lists tren's
        // groups; ALS lists g1's aliases with their uniqueness.
        String list = "<bfa:access_op dataset=\"\" group=\"\" alias=\"\" unique=\"\" operation=\"DSS\" selval1=\"tren\" "
            + "selval2=\"\" selcond=\"EQ\" next=\"0\"><bfa:out_doc><bfa:name>tren</bfa:name></bfa:out_doc>"
            + "</bfa:access_op><bfa:access_op dataset=\"tren\" group=\"\" alias=\"\" unique=\"\" operation=\"GRP\" "
            + "selval1=\"\" selval2=\"\" selcond=\"GE\" next=\"0\"><bfa:out_doc><bfa:name>g1</bfa:name></bfa:out_doc>"
            + "</bfa:access_op><bfa:access_op dataset=\"tren\" group=\"g1\" alias=\"\" unique=\"\" operation=\"ALS\" "
            + "selval1=\"\" selval2=\"\" selcond=\"GE\" next=\"0\"><bfa:out_doc><bfa:name unique=\"true\">id</bfa:name>"
            + "<bfa:name unique=\"false\">tag</bfa:name></bfa:out_doc></bfa:access_op>";
        // "-" fills the alias for operations that use none; the results show alias and unique as
        // empty.
        String ops = ">" + q("DSS", "-", "false", "tren", "EQ", "0") + q("GRP", "-", "false", "", "GE", "0")
            + q("ALS", "-", "false", "", "GE", "0");
        assertEquals(PRE + list + "</bfa:persist>", persist("tren/g1", ops));
        // renames apply at commit: alias, group, then dataset
        persist("tren/g1", ">" + q("REI", "tag", "false", "label", "EQ", "0") + q("REG", "-", "false", "g2", "EQ", "0")
            + q("RED", "-", "false", "tren2", "EQ", "0"));
        // The replace chain turns the expected lists into the renamed names, and the new names
        // must be used to address the data.
        assertEquals(PRE + list.replace("tren", "tren2").replace("g1", "g2").replace(">tag<", ">label<")
            + "</bfa:persist>", persist("tren2/g2", ops.replace("tren", "tren2")));
        // DSS with EQ on the old name tren finds nothing, so the dataset was renamed rather than
        // copied.
        assertEquals(PRE + "<bfa:access_op dataset=\"\" group=\"\" alias=\"\" unique=\"\" operation=\"DSS\" "
            + "selval1=\"tren\" selval2=\"\" selcond=\"EQ\" next=\"0\"/></bfa:persist>",
            persist("tren2/g2", ">" + q("DSS", "-", "false", "tren", "EQ", "0")));
    }
}
