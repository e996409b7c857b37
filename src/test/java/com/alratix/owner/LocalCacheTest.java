/*
 * Tests LocalCache on the Robolectric application context, where replies are stored by scope and
 * key. A reply whose session expiresAt has passed is not read back, though its ETag still is.
 * Removing a resource drops every key for that resource, but only within one scope. The cache is
 * closed after each test.
 */
package com.alratix.owner;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device cache behind the offline fallback: live sessions only, copies stamped, resources dropped by prefix. */
@RunWith(RobolectricTestRunner.class)
public class LocalCacheTest {
    private final LocalCache cache = new LocalCache(RuntimeEnvironment.getApplication());

    private static JSONObject reply(long expiresAt) throws Exception {
        // expiresAt is epoch milliseconds; data is left empty because only the session expiry
        // matters here.
        return new JSONObject().put("session", new JSONObject().put("expiresAt", expiresAt)).put("data", new JSONObject());
    }

    @Test public void anExpiredSessionsReplyIsNotServedButItsEtagStillIs() throws Exception {
        // The session has already been expired for one millisecond when the reply is saved.
        cache.save("s", "resource=dashboard", reply(System.currentTimeMillis() - 1), "\"e1\"");
        assertNull(cache.read("s", "resource=dashboard"));
        assertEquals("\"e1\"", cache.etag("s", "resource=dashboard"));
        // A key that was never saved has no ETag.
        assertNull(cache.etag("s", "resource=calendar"));
    }

    @Test public void savedCopiesAreStampedAndARemovedResourceGoesOnlyInItsScope() throws Exception {
        JSONObject live = reply(System.currentTimeMillis() + 60_000);
        for (String key : new String[] {"resource=dashboard&from=a", "resource=dashboard&from=b", "resource=messages"})
            cache.save("s", key, live, null);
        cache.save("t", "resource=dashboard&from=a", live, null);
        // The caller's object must not gain the _cachedAt stamp, yet the copy read back reports a
        // non-empty syncedAt, so the stamp goes on a separate copy.
        assertFalse(live.has("_cachedAt"));
        assertFalse(LocalCache.syncedAt(cache.read("s", "resource=messages")).isEmpty());
        // Matches both dashboard keys whatever their from value, but neither messages in scope s
        // nor the same key in scope t.
        cache.removeResource("s", "dashboard");
        assertNull(cache.read("s", "resource=dashboard&from=a"));
        assertNull(cache.read("s", "resource=dashboard&from=b"));
        assertNotNull(cache.read("s", "resource=messages"));
        assertNotNull(cache.read("t", "resource=dashboard&from=a"));
    }

    @After public void close() { cache.close(); }
}
