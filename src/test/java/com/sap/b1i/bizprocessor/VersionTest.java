/*
 * Checks that Version.getVersion gives exactly "0.40.2 (<n/a>)" and that checkCompatibility
 * returns null.
 */
package com.sap.b1i.bizprocessor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void versionLineAndCompatibleArchives() {
        assertEquals("0.40.2 (<n/a>)", Version.getVersion());
        assertNull(Version.checkCompatibility());
    }
}
