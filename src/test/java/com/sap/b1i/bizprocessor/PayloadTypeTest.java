/*
 * Checks every payload type group end to end. flowMsg builds a message, or an empty one for a run
 * without input, sets the input properties and the URL-encoded output properties as "out", runs
 * the uploaded copy flow and takes its single output. flow and text wrap this for strings, errors
 * collects the error indices along the cause chain of a failing run, and convert drives one
 * converter directly. Expected XML is compared as exact strings, so attribute order and namespace
 * declarations matter.
 */
package com.sap.b1i.bizprocessor;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.b1i.bpc_pltype.Multipart2Converter;
import com.sap.b1i.bpc_pltype.StructuredTxtConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every payload type group through a flow: the input converter turns the file into XML, the flow
 * copies it (pltype/copy.bfd), and the output property bpm.pltype (with the other output
 * properties, handed in as the input property "out") picks the converter for the output file.
 **/
class PayloadTypeTest extends BizStoreFixture {

    static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * io in the default namespace, as the structured converters write it; BFA is the prefixed form
     * that the tests expect from the text, binary and container types.
     */
    static final String IO = "xmlns=\"urn:com.sap.b1i.bizprocessor:bizatoms\"";
    static final String BFA = "xmlns:bfa=\"urn:com.sap.b1i.bizprocessor:bizatoms\"";
    /** The XML of the csv text a;b **/
    static final String AB = "<io " + IO + " pltype=\"csv\"><row><col>a</col><col>b</col></row></io>";

    @BeforeAll
    static void setUp() throws Exception {
        open();
        // The three resources go to /test/pltype/; the regex test refers to rules.xml by that URI.
        uploadRes("pltype", "pltype/copy.xsl");
        uploadRes("pltype", "pltype/copy.bfd");
        uploadRes("pltype", "pltype/rules.xml");
    }

    /**
     * Runs the copy flow on data of the payload type (null data: a run without input) with the
     * input properties; out holds the output properties (empty: the XML comes out as xml).
     **/
    static BizProcMessage flowMsg(byte[] data, String plType, String in, String out) throws Exception {
        BizProcMessage msg = data == null ? new BizProcMessage() : new BizProcMessage(data, plType);
        // out is URL-encoded so that its commas and equals signs stay inside the one input
        // property: "bpm.pltype=csv" becomes out=bpm.pltype%3Dcsv.
        msg.setBFProperties(new BFProperties(in + ",out=" + URLEncoder.encode(out, "UTF-8"), false));
        // Only the first output of the copy flow is taken.
        return run("/test/pltype/copy.bfd", msg)[0];
    }

    static String flow(String text, String plType, String in, String out) throws Exception {
        return text(flowMsg(text.getBytes(UTF_8), plType, in, out));
    }

    static String text(BizProcMessage msg) throws Exception {
        return new String(msg.getMSGPayload(), UTF_8);
    }

    static String file(String name) throws Exception {
        return new String(res("pltype/" + name), UTF_8);
    }

    /** The error numbers (or exception classes) along the cause chain of the failing run. **/
    static String errors(Executable run) {
        StringBuilder ret = new StringBuilder();
        // assertThrows checks that the top exception is a BizProcException. The loop then walks
        // each cause, writing the error index of a BizProcException or else the simple class name,
        // which gives for example "3 ParseException".
        for (Throwable t = assertThrows(BizProcException.class, run); t != null; t = t.getCause())
            ret.append(t instanceof BizProcException ? "" + ((BizProcException) t).getErrIndex()
                : t.getClass().getSimpleName()).append(' ');
        return ret.toString().trim();
    }

    @Test
    void textTypesInAndOut() throws Exception {
        String csv = file("rows.csv");
        // rows.csv parses with a quoted field holding the delimiter and a doubled quote, an empty
        // field as <col/>, and an empty line as one empty column.
        assertEquals(DECL + "<io " + IO + " pltype=\"csv\"><row><col>a</col><col>x;\"y</col><col/><col>b</col></row>"
            + "<row><col/></row><row><col>c</col></row></io>", flow(csv, "csv", "", ""));
        // Writing back as csv reproduces the file exactly.
        assertEquals(csv, flow(csv, "csv", "", "bpm.pltype=csv"));

        // own delimiters, wrapping, skipping and encoding, in and out
        String own = "bpm.linedeli=\\n,bpm.fielddelichar=%2c,bpm.textwrapchar=',bpm.skipempty=true,bpm.encoding=UTF-8";
        assertEquals(DECL + "<io " + IO + " pltype=\"txt\"><row><col>é</col><col>x,y</col><col>b</col></row></io>",
            flow("é,'x,y',,b\n", "txt", own, ""));
        // The output as iif with the same settings keeps the wrapping, and the skipped field is
        // missing from the text as well.
        assertEquals("é,'x,y',b\n", flow("é,'x,y',,b\n", "txt", own, "bpm.pltype=iif," + own));
        // transparent: the text as it is
        assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"txt\"><![CDATA[a  b\nc]]></bfa:io>",
            flow("a  b\nc", "txt", "bpm.transparent=true", ""));
        assertEquals("a  b\nc", flow("a  b\nc", "txt", "bpm.transparent=true", "bpm.pltype=txt"));

        // b64 input is not decoded: the Base64 text is kept as it is.
        assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"b64\">QUI=</bfa:io>", flow("QUI=", "b64", "", ""));
        assertEquals("QUI=", flow("QUI=", "b64", "", "bpm.pltype=b64"));
        for (String t : new String[] {"pem", "htm", "html", "hta"}) {
            // The ]]> inside the text splits the CDATA into two blocks, so the text still reads
            // <p>a]]>b</p>.
            assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"" + t + "\"><![CDATA[<p>a]]]]><![CDATA[>b</p>]]>"
                + "</bfa:io>", flow("<p>a]]>b</p>", t, "", ""));
            assertEquals("<p>a]]>b</p>", flow("<p>a]]>b</p>", t, "", "bpm.pltype=" + t));
        }
    }

    /** One converter in turn: each call splits and escapes by its own delimiters, not the last call's. **/
    @Test
    void txtSettingsOfEachCall() throws Exception {
        // One converter instance is used for four calls, to show that the settings of one call do
        // not carry into the next.
        StructuredTxtConverter csv = new StructuredTxtConverter.Csv();
        String wrap = "bpm.textwrapchar='";
        // With no properties, ; separates fields and CRLF ends the line.
        assertEquals("a;b\r\n", convert(csv, false, AB, ""));
        // The result is discarded; this call only uses comma and LF delimiters, which the next
        // calls must not inherit.
        convert(csv, true, "x,'y,z'\n", wrap + ",bpm.linedeli=\\n,bpm.fielddelichar=%2c");
        // A quote character inside the text is doubled within the wrap characters: it's becomes
        // 'it''s'.
        assertEquals("'it''s'\r\n", convert(csv, false, "<io " + IO + "><row><col>it's</col></row></io>", wrap));
        // The default ; and CRLF apply again despite the previous call, and the unterminated last
        // line c becomes a row of its own.
        assertEquals(DECL + AB.replace("</row>", "</row><row><col>c</col></row>"), convert(csv, true, "a;b\r\nc", wrap));
    }

    static String convert(PayloadTypeConverter conv, boolean toXML, String data, String props) throws Exception {
        // A ContentWrapper of type csv with the parsed properties; the result is read from its
        // MSGpayload field after the conversion.
        PayloadTypeConverter.ContentWrapper cw = new PayloadTypeConverter.ContentWrapper(data.getBytes(UTF_8), "csv",
            new BFProperties(props, false), null);
        if (toXML)
            conv.convertXXX2XML(cw);
        else
            conv.convertXML2XXX(cw);
        return new String(cw.MSGpayload, UTF_8);
    }

    @Test
    void jsonBothFormsBothWays() throws Exception {
        String json = file("data.json");
        // JSON values become elements named by their type, members keep their names in name
        // attributes, and the escaped quote is decoded.
        assertEquals(DECL + "<io " + IO + " pltype=\"json\"><object><number name=\"a\">1.5</number><array name=\"b\">"
            + "<bool>true</bool><null/><string>x\"y</string></array><object name=\"c\"/></object></io>",
            flow(json, "json", "", ""));
        assertEquals(json, flow(json, "json", "", "bpm.pltype=json"));
        // the other form: a JSON list of nodes that describes any XML document
        String nodes = flow("<r x=\"1\"><s>t</s></r>", "xml", "", "bpm.pltype=json,bpm.adhoc=true");
        assertEquals("[{\"type\":\"element\",\"name\":\"r\",\"value\":[{\"type\":\"attribute\",\"name\":\"x\","
            + "\"value\":\"1\"},{\"type\":\"element\",\"name\":\"s\",\"value\":[{\"type\":\"text\",\"name\":\"\","
            + "\"value\":\"t\"}]}]}]", nodes);
        // Reading the node list back with bpm.adhoc=false rebuilds the original XML.
        assertEquals(DECL + "<r x=\"1\"><s>t</s></r>", flow(nodes, "json", "bpm.adhoc=false", ""));
        // Truncated JSON fails with error index 3, caused by a ParseException.
        assertEquals("3 ParseException", errors(() -> flow("{\"a\":1,", "json", "", "")));
    }

    @Test
    void propertiesAndUrlEncoded() throws Exception {
        // The expected XML lists property b before a.
        assertEquals(DECL + "<io " + IO + " pltype=\"prp\"><property name=\"b\" value=\"x y\"/>"
            + "<property name=\"a\" value=\"1\"/></io>", flow("a=1\nb=x y\n", "prp", "", ""));
        // bpm.header becomes the comment line #hdr at the top, and the rest is read back with
        // Properties as ISO-8859-1.
        String prp = flow("a=1\nb=x y\n", "prp", "", "bpm.pltype=prp,bpm.header=hdr");
        Properties back = new Properties();
        back.load(new ByteArrayInputStream(prp.getBytes(ISO_8859_1)));
        assertTrue(prp.startsWith("#hdr\n"));
        assertEquals("{a=1, b=x y}", new TreeMap<>(back).toString());
        // A property without a value attribute fails with 5 and then 31.
        assertEquals("5 31", errors(() -> flow("<bfa:io " + BFA + "><bfa:property name=\"a\"/></bfa:io>", "xml", "",
            "bpm.pltype=prp")));

        String ure = flow("a=1&b=x+y%26z", "ure", "", "");
        assertTrue(ure.startsWith(DECL + "<io " + IO + " pltype=\"ure\"><key name=\"a\" value=\"1\""), ure);
        // The decoded value x y&z comes with an xss_4ATT attribute holding the HTML-encoded form:
        // the space becomes &#x20; and & becomes &amp;, each escaped once more inside the
        // attribute.
        assertTrue(ure.contains("<key name=\"b\" value=\"x y&amp;z\" xss_4ATT=\"x&amp;#x20;y&amp;amp;z\""), ure);
        assertEquals("a=1&b=x+y%26z", flow("a=1&b=x+y%26z", "ure", "", "bpm.pltype=ure"));
        // ure.markup: the value of that key is a whole XML document
        assertEquals(DECL + "<r>x</r>", flow("a=1&doc=%3Cr%3Ex%3C%2Fr%3E", "ure", "ure.markup=doc", ""));
        // On output, the whole document is URL-encoded under the key d named by ure.markup.
        assertEquals("d=" + URLEncoder.encode(DECL + "<r>x</r>", "UTF-8"),
            flow("a=1&doc=%3Cr%3Ex%3C%2Fr%3E", "ure", "ure.markup=doc", "bpm.pltype=ure,ure.markup=d"));
    }

    @Test
    void regexRulesFromTheBizStore() throws Exception {
        String rules = "bpm.ruledoc=/test/pltype/rules.xml";
        // The rules in the BizStore document split each line into a key with alias k and a value.
        // charPos is the character offset: cd starts at 5, after ab=1 and its newline, and 22 at
        // 8.
        assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"rgx\" schemaName=\"kv\"><lines charPos=\"0\">"
            + "<line charPos=\"0\"><key alias=\"k\" charPos=\"0\">ab</key><val charPos=\"3\">1</val></line>"
            + "<line charPos=\"5\"><key alias=\"k\" charPos=\"5\">cd</key><val charPos=\"8\">22</val></line>"
            + "</lines></bfa:io>", flow("ab=1\ncd=22", "rgx", rules, ""));
        // Writing back as rgx is refused with 5 and 130, and a rules document that does not exist
        // gives 2 and 132.
        assertEquals("5 130", errors(() -> flow("ab=1", "rgx", rules, "bpm.pltype=rgx")));
        assertEquals("2 132", errors(() -> flow("ab=1", "rgx", "bpm.ruledoc=/test/pltype/none.xml", "")));
    }

    @Test
    void multipartFormMixedRelated(@TempDir Path dir) throws Exception {
        String form = file("form.mup");
        String head = DECL + "<bfa:io " + BFA + " encoding=\"ISO-8859-1\" pltype=\"mup\">";
        String upload = "fieldname=\"up\" filename=\"a.csv\" pltype=\"csv\">" + AB + "</bfa:fileupload></bfa:io>";
        String xml = flow(form, "mup", "", "");
        // The output starts with form field f, which carries an xss_4ATT attribute.
        assertTrue(xml.startsWith(head + "<bfa:formfield fieldname=\"f\" xss_4ATT="), xml);
        // The upload part a.csv is converted by its csv type into the XML of AB.
        assertTrue(xml.endsWith(">v&lt;1&gt;</bfa:formfield><bfa:fileupload clientfile=\"a.csv\""
            + " contenttype=\"text/plain\" " + upload), xml);
        // back: the file parts, each converted by its own type
        String mup = flow(form, "mup", "", "bpm.pltype=mup");
        // The output ends with the boundary of form.mup.
        assertTrue(mup.endsWith("\r\n--061030083021452186360A13261D02EC--\r\n"), mup);
        // Reading the multipart output back yields only the file upload part, now with content
        // type text/comma-separated-values.
        assertEquals(head + "<bfa:fileupload clientfile=\"a.csv\" contenttype=\"text/comma-separated-values\" "
            + upload, flow(mup, "mup", "", ""));
        // muh reads the same form, writing fields as bfa:key elements with escaped values.
        assertTrue(flow(form, "muh", "", "").contains("<bfa:key name=\"f\" value=\"v&lt;1&gt;\""));
        // A file upload without a pltype that holds XML cannot be written as mup: 5 and 134.
        assertEquals("5 134", errors(() -> flow("<bfa:io " + BFA + "><bfa:fileupload fieldname=\"x\"><a/>"
            + "</bfa:fileupload></bfa:io>", "xml", "", "bpm.pltype=mup")));

        // multipart/related: the start part is named in httpheader.content-type, in and out
        String parts = file("parts.mur");
        // The boundary B and the start part <j> come from this header property.
        String hdr = "httpheader.content-type="
            + URLEncoder.encode("multipart/related; boundary=B; start=\"<j>\"", "UTF-8");
        xml = DECL + "<bfa:io " + BFA + " pltype=\"mur\"><bfa:part contentID=\"t\" contenttype=\"text/plain\""
            + " pltype=\"txt\" properties=\"\" start=\"false\"><io " + IO + " pltype=\"txt\"><row><col>x</col>"
            + "<col>y</col></row></io></bfa:part><bfa:part contentID=\"j\" contenttype=\"application/json\""
            + " pltype=\"json\" properties=\"\" start=\"true\"><io " + IO + " pltype=\"json\"><object>"
            + "<bool name=\"a\">true</bool></object></io></bfa:part></bfa:io>";
        // Part j, the one named by start, gets start="true", and each part is converted by its own
        // type.
        assertEquals(xml, flow(parts, "mur", hdr, ""));
        BizProcMessage mur = flowMsg(parts.getBytes(UTF_8), "mur", hdr, "bpm.pltype=mur");
        // The output header is checked to begin with multipart/related and the start part, and is
        // then fed back as the input header to read the payload again.
        String outHdr = mur.getProperty("httpheader.content-type");
        assertTrue(outHdr.startsWith("multipart/related; start=\"<j>\""), outHdr);
        assertEquals(xml, text(flowMsg(mur.getMSGPayload(), "mur",
            "httpheader.content-type=" + URLEncoder.encode(outHdr, "UTF-8"), "")));
        // a part's charset may be a quoted string
        assertTrue(flow("--B\r\nContent-Type: text/plain; charset=\"UTF-8\"\r\n\r\né\r\n--B--\r\n", "mum",
            hdr.replace("related", "mixed"), "").contains("<col>é</col>"));

        // the program: a multipart/mixed file to <file>.xml, the boundary taken from the data
        Path in = dir.resolve("parts.mum");
        Files.write(in, res("pltype/parts.mur"));
        // main writes parts.mum.xml next to the input. The expected XML is the mur result with mum
        // as type, an empty start attribute, and start placed before properties.
        Multipart2Converter.main(new String[] {in.toString()});
        assertEquals(xml.replace("mur", "mum")
            .replaceAll("properties=\"\" start=\"\\w+\"", "start=\"\" properties=\"\""),
            Files.readString(dir.resolve("parts.mum.xml")));
    }

    @Test
    void xmlFamilyOutputOptions() throws Exception {
        byte[] latin = "<r><s>a&lt;b</s><t>é</t></r>".getBytes(ISO_8859_1);
        String in = "bpm.encoding=ISO-8859-1";
        assertEquals(DECL + "<r><s>a&lt;b</s><t>é</t></r>", text(flowMsg(latin, "rss", in, "")));
        // dui with ISO-8859-1 output and CDATA for element s gives a declaration with a
        // single-quoted version, CRLF after it, and a<b inside CDATA.
        BizProcMessage out = flowMsg(latin, "rss", in, "bpm.pltype=dui,bpm.encoding=ISO-8859-1,bpm.cdatael=s");
        assertEquals("dui", out.getPayloadType());
        assertEquals("<?xml version='1.0' encoding=\"ISO-8859-1\"?>\r\n<r><s><![CDATA[a<b]]></s><t>é</t></r>",
            new String(out.getMSGPayload(), ISO_8859_1));
        // svg gets the MIME type image/svg+xml, no declaration and a leading byte-order mark.
        out = flowMsg(latin, "rss", in, "bpm.pltype=svg,bpm.noxmldecl=true,bpm.bom=true");
        assertEquals("image/svg+xml", out.getMIMEType());
        assertEquals("\ufeff<r><s>a&lt;b</s><t>é</t></r>", text(out));
        // in: a byte-order mark without a declaration
        assertEquals(DECL + "<r>x</r>", flow("\ufeff<r>x</r>", "xml", "", ""));
    }

    @Test
    void zipEntriesAndGzip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The path ds/grp/rows.dat gives dataset ds, group grp and document rows.dat under
            // alias unified, and the entry comment carries its properties.
            ZipEntry entry = new ZipEntry("ds/grp/rows.dat");
            entry.setComment("bpm.pltype=csv");   // the entry's properties
            zip.putNextEntry(entry);
            zip.write("a;b\r\n".getBytes(UTF_8));
            // An entry without a path or comment gets empty dataset fields and takes its type,
            // json, from the extension.
            zip.putNextEntry(new ZipEntry("data.json"));
            zip.write("[1]".getBytes(UTF_8));
        }
        String xml = DECL + "<bfa:io " + BFA + " pltype=\"zip\"><bfa:zipentry alias=\"unified\" dataset=\"ds\""
            + " docname=\"rows.dat\" entryname=\"ds/grp/rows.dat\" group=\"grp\" pltype=\"csv\""
            + " properties=\"bpm.pltype=csv\">" + AB + "</bfa:zipentry><bfa:zipentry alias=\"\" dataset=\"\""
            + " docname=\"\" entryname=\"data.json\" group=\"\" pltype=\"json\" properties=\"\"><io " + IO
            + " pltype=\"json\"><array><number>1</number></array></io></bfa:zipentry></bfa:io>";
        assertEquals(xml, text(flowMsg(bytes.toByteArray(), "zip", "", "")));
        // Zipping back and reading the result again gives the same XML.
        byte[] zip = flowMsg(bytes.toByteArray(), "zip", "", "bpm.pltype=zip").getMSGPayload();
        assertEquals(xml, text(flowMsg(zip, "zip", "", "")));

        bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("a;b\r\n".getBytes(UTF_8));
        }
        // gz.-prefixed properties apply to the content, so the unpacked bytes are read as csv.
        assertEquals(DECL + AB, text(flowMsg(bytes.toByteArray(), "gz", "gz.bpm.pltype=csv", "")));
        // gz.bpm.fielddelichar=| makes the CSV inside the gzip read a|b.
        byte[] gz = flowMsg(bytes.toByteArray(), "gz", "gz.bpm.pltype=csv",
            "bpm.pltype=gz,gz.bpm.pltype=csv,gz.bpm.fielddelichar=|").getMSGPayload();
        assertEquals("a|b\r\n", new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), UTF_8));
        // Input that is not gzip fails with 3, caused by a ZipException.
        assertEquals("3 ZipException", errors(() -> flow("no gzip", "gz", "", "")));
    }

    @Test
    void binaryAndUnknownTypesAsBase64() throws Exception {
        // Six bytes give eight Base64 characters without padding.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        // png and the unknown type foo are both carried as Base64 inward and give back the same
        // bytes outward.
        for (String t : new String[] {"png", "foo"}) {
            assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"" + t + "\">iVBORwD/</bfa:io>",
                text(flowMsg(png, t, "", "")));
            assertArrayEquals(png, flowMsg(png, t, "", "bpm.pltype=" + t).getMSGPayload());
        }
    }

    @Test
    void nilRunWithoutInput() throws Exception {
        // A message without data comes out as an empty bfa:io of type nil.
        assertEquals(DECL + "<bfa:io " + BFA + " pltype=\"nil\"/>", text(flowMsg(null, null, "", "")));
        BizProcMessage out = flowMsg(null, null, "", "bpm.pltype=nil");
        assertEquals("nil", out.getPayloadType());   // the launcher writes no file for it
        assertEquals(0, out.getMSGPayload().length);
    }
}
