/*
 * Tests the pure rules behind the device cache: how long a saved reply may be reused, how the
 * session cookie becomes a fingerprint, when offline use is allowed, and which operation paths are
 * accepted.
 */
package com.alratix.owner;

import static com.alratix.owner.LocalCachePolicy.*;
import static org.junit.Assert.*;

import java.time.Instant;
import org.junit.Test;

public class LocalCachePolicyTest {
    private static final long NOW = 1_700_000_000_000L;

    private static boolean reuse(String resource, long ageSeconds) {
        // The receipt is an ISO-8601 instant ageSeconds before the fixed NOW; a negative age puts
        // it in the future.
        return reuseResponse(resource, false, Instant.ofEpochMilli(NOW - ageSeconds * 1000).toString(), NOW);
    }

    @Test
    public void reuseNeedsAFreshReceipt() {
        // Products may be reused at ages up to 179 s, and dashboard at 29 s but not at 45 s. A
        // future receipt, the calendar resource even at age 0, a true second argument, or an
        // unparseable receipt are never reused.
        assertTrue(reuse("products", 179));
        assertFalse(reuse("products", 180));
        assertTrue(reuse("dashboard", 29));
        assertFalse(reuse("dashboard", 45));
        assertFalse(reuse("products", -1));
        assertFalse(reuse("calendar", 0));
        assertFalse(reuseResponse("products", true, Instant.ofEpochMilli(NOW).toString(), NOW));
        assertFalse(reuseResponse("products", false, "yesterday", NOW));
    }

    @Test
    public void fingerprintHashesTheSessionCookie() {
        // Only the k1_staff_session pair is hashed, giving 64 lowercase hex characters; an empty
        // session value or a null header gives "".
        String print = sessionFingerprint("a=1; k1_staff_session=abc");
        assertEquals(hash("k1_staff_session=abc"), print);
        assertTrue(print.matches("[0-9a-f]{64}"));
        assertEquals("", sessionFingerprint("k1_staff_session=; x=1"));
        assertEquals("", sessionFingerprint(null));
    }

    @Test
    public void offlineNeedsTheSameUnexpiredSession() {
        // The expiry must be strictly after NOW, in both the string and millisecond forms, and the
        // two fingerprints must be equal and non-empty; an unparseable expiry fails.
        assertTrue(offlineAllowed("f", "f", Instant.ofEpochMilli(NOW + 1000).toString(), NOW));
        assertFalse(offlineAllowed("f", "f", Instant.ofEpochMilli(NOW).toString(), NOW));
        assertFalse(offlineAllowed("f", "g", "2099-01-01T00:00:00Z", NOW));
        assertFalse(offlineAllowed("", "", "2099-01-01T00:00:00Z", NOW));
        assertFalse(offlineAllowed("f", "f", "never", NOW));
        assertTrue(offlineAllowed("f", "f", NOW + 1, NOW));
        assertFalse(offlineAllowed("f", "f", NOW, NOW));
        assertFalse(offlineAllowed("", "", NOW + 1, NOW));
    }

    @Test
    public void operationsAreLocalAllowedPaths() {
        // A path with one leading slash passes even with dot segments in its query, while a path
        // starting with two slashes is refused.
        assertTrue(allowedOperation("/retail/reports?from=a/../pos"));
        assertFalse(allowedOperation("//retail/reports"));
    }
}
