/*
 * Uploads the example stylesheet and BizFlow from the examples folder once the fixture is open. It
 * then runs the flow on an inline person document and expects a single UTF-8 greeting as the only
 * output.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExampleFlowTest extends BizStoreFixture {

    @BeforeAll
    static void setUp() throws Exception {
        open();
        upload("/example/bfd/hello.xsl", Files.readAllBytes(Paths.get("examples/hello.xsl")), "xsl");
        upload("/example/bfd/hello.bfd", Files.readAllBytes(Paths.get("examples/hello.bfd")), "bfd");
    }

    @Test
    void exampleFlowGreets() throws Exception {
        String[] out = runText("/example/bfd/hello.bfd", "<person><name>Bob</name></person>", "xml", "");
        assertEquals(1, out.length);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><greeting>Hello, Bob!</greeting>", out[0]);
    }
}
