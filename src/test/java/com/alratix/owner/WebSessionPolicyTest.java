/*
 * Checks WebSessionPolicy's two rules: which status a redirect from an app page maps to, and
 * whether a cached session may be reused.
 */
package com.alratix.owner;

import static com.alratix.owner.WebSessionPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class WebSessionPolicyTest {
    /**
     * Each case starts from a page on BuildConfig.API_ORIGIN, so a relative location counts as the
     * same origin.
     */
    private static int status(String location) {
        return redirectStatus(BuildConfig.API_ORIGIN + "/retail/x", location);
    }

    @Test
    public void onlySameOriginUnavailableStoreIs503() {
        // A 503 needs the exact /store path on the same origin and a reason parameter of exactly
        // session-unavailable, in any parameter position. Every other case, including a malformed
        // URL, gives 401.
        assertEquals(503, status("/store?a=1&reason=session-unavailable"));
        assertEquals(503, status(BuildConfig.API_ORIGIN + "/store?reason=session-unavailable"));
        assertEquals(401, status("https://elsewhere.test/store?reason=session-unavailable"));
        assertEquals(401, status("/store?reason=session-unavailable2"));
        assertEquals(401, status("/store/?reason=session-unavailable"));
        assertEquals(401, status("/store"));
        assertEquals(401, status("http://[bad"));
    }

    @Test
    public void acceptsNeedsMatchingUnexpiredCache() {
        // The first three argument pairs must be equal, and the first number must exceed the
        // second. A null fifth argument skips the third pair, but an empty first or second pair
        // refuses.
        assertTrue(accepts("u", "u", "t", "t", "o", "o", 2, 1));
        assertTrue(accepts("u", "u", "t", "t", null, "x", 2, 1));
        assertFalse(accepts("u", "u", "t", "t", "o", "x", 2, 1));
        assertFalse(accepts("u", "u", "t", "t", "o", "o", 1, 1));
        assertFalse(accepts("u", "u", "", "", "o", "o", 2, 1));
        assertFalse(accepts("u", "v", "t", "t", "o", "o", 2, 1));
        assertFalse(accepts("", "", "t", "t", "o", "o", 2, 1));
    }
}
