/*
 * Runs LibraryInfo.main with standard output sent to a buffer and checks that it prints exactly
 * one line of library name and version.
 */
package com.oracle.jipher.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LibraryInfoTest {

    @Test
    void mainPrintsNameAndVersion() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            LibraryInfo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("Oracle Jipher PKI v10.15" + System.lineSeparator(), buf.toString("UTF-8"));
    }
}
