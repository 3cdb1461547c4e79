/*
 * Pins the toolkit's reported version, JRE vendor and two property values in a single test, so any
 * change to one of them fails here.
 */
package com.oracle.jipher.internal.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ToolkitTest {

    @Test
    void toolkitFactsComeFromTheOneVersionAndTheSystemProperties() {
        assertEquals("10.34", Version.version());
        assertEquals(10.34, Version.versionDouble());
        assertEquals(Jre.Vendor.ORACLE, Jre.getVendor());
        assertFalse(Jre.isSemeru());
        // Expects the user directory to equal the JVM's java.io.tmpdir property as read at test
        // time.
        assertEquals(System.getProperty("java.io.tmpdir"), ToolkitProperties.getJipherUserDir());
        assertEquals("FIPS", ToolkitProperties.getFipsEnforcementValue());
    }
}
