/*
 * Converts payloads through BizProcMessage with the shared accessor from the fixture. It covers
 * HTML round trips, non-UTF-8 XML and dui input turned into UTF-8 XML, and the MIME type owner
 * after a converter is removed. The produced XML is read with StylesheetGapsTest.parse.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Payload conversions through BizProcMessage, with the converters that PLTConvPool hands out.
 **/
class MessageGapsTest extends BizStoreFixture {

    @BeforeAll
    static void setUp() throws Exception {
        open();
    }

    static String utf8(final byte[] data) throws Exception {
        return new String(data, "UTF-8");
    }

    @Test
    void htmPayloadsRoundTripThroughXmlTwiceInARow() throws Exception {
        // the second conversion takes the pooled converters the first one released
        for (String html : new String[] { "<html><p>a &amp; b</p></html>", "<p>x < y]]></p>" }) {
            BizProcMessage msg = new BizProcMessage(html.getBytes("UTF-8"), "htm");
            String xml = utf8(msg.getUtf8XmlPayload(acc));
            // The text content of the root equals the original HTML, so the markup is carried as
            // text and not parsed.
            assertEquals(html, StylesheetGapsTest.parse(xml).getDocumentElement().getTextContent(), xml);
            // Converting back to htm must give back the original bytes.
            msg.convert2PayloadType("htm", acc);
            assertEquals(html, utf8(msg.getMSGPayload()));
        }
    }

    @Test
    void latin1AndDuiPayloadsComeOutAsUtf8Xml() throws Exception {
        // Bytes encoded in ISO-8859-1 with a matching declaration; the ü and ß must survive the
        // conversion to UTF-8.
        byte[] latin1 = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>Gr\u00fc\u00dfe</a>".getBytes("ISO-8859-1");
        String xml = utf8(new BizProcMessage(latin1, "xml").getUtf8XmlPayload(acc));
        assertEquals("Gr\u00fc\u00dfe", StylesheetGapsTest.parse(xml).getDocumentElement().getTextContent(), xml);
        // a dui payload is XML, so it is not wrapped as binary by the default converter
        BizProcMessage dui = new BizProcMessage("<d>x</d>".getBytes("UTF-8"), "dui");
        assertEquals("d", StylesheetGapsTest.parse(utf8(dui.getUtf8XmlPayload(acc))).getDocumentElement().getTagName());
    }

    @Test
    void removingAConverterKeepsTheMimeTypeOfTheOneThatOwnsIt() throws Exception {
        // nil shares text/plain with txt, which was registered first and owns the MIME type
        BasicMessage.removeConverterClass("nil");
        // The finally block registers nil again with NilConverter, so later tests see the registry
        // as it was.
        try {
            BizProcMessage mum = new BizProcMessage("--B\r\nContent-Type: text/plain\r\n\r\nx y\r\n--B--\r\n"
                .getBytes("UTF-8"), "mum");
            String xml = utf8(mum.getUtf8XmlPayload(acc));
            // The text/plain part is typed txt, the type that owns the MIME type, and not nil.
            assertTrue(xml.contains(" pltype=\"txt\""), xml);
        } finally {
            BasicMessage.addConverterClass("com.sap.b1i.bpc_pltype.NilConverter", false);
        }
    }
}
