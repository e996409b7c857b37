/*
 * Checks how resolve picks a download's file name from a Content-Disposition style header and a
 * fallback name. A percent-encoded UTF-8 filename* that decodes is preferred, then the plain
 * filename, then the fallback, with any directory parts dropped.
 */
package com.alratix.owner;

import static com.alratix.owner.NativeDownloadName.resolve;
import static org.junit.Assert.*;

import org.junit.Test;

public class NativeDownloadNameTest {
    @Test
    public void encodedNameWins() {
        // The parameter name is matched regardless of case, and a '+' in the encoded name stays a
        // literal plus rather than becoming a space.
        assertEquals("报表+1.csv", resolve("a; filename=\"p.csv\"; FILENAME*=UTF-8''%E6%8A%A5%E8%A1%A8+1.csv", "f"));
        // The filename* value with %ZZ does not decode, so the plain filename is used instead.
        assertEquals("p.csv", resolve("a; filename*=UTF-8''bad%ZZ; filename=\"p.csv\"", "f"));
    }

    @Test
    public void plainNamesAndFallback() {
        assertEquals("a b.csv", resolve("a; filename=\"a b.csv\"", "f"));
        assertEquals("x.csv", resolve("a; filename= x.csv ; size=1", "f"));
        assertEquals("f.csv", resolve("attachment", "f.csv"));
        assertEquals("f.csv", resolve(null, "f.csv"));
    }

    @Test
    public void directoryPartsAreStripped() {
        assertEquals("c.csv", resolve("a; filename=\"a\\b/c.csv\"", "f"));
        // Stripping "dir/" leaves nothing, so the result is "K1-export" rather than the fallback
        // "f".
        assertEquals("K1-export", resolve("a; filename=\"dir/\"", "f"));
    }
}
