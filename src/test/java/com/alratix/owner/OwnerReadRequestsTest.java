package com.alratix.owner;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Shows how OwnerReadRequests merges reads by key. start returns a Request only to the first
 * caller; later callers for the same key get null and are attached as listeners. A published value
 * also reaches late subscribers until finish releases the key.
 */
public class OwnerReadRequestsTest {
    private final OwnerReadRequests<String> requests = new OwnerReadRequests<>();
    private final List<String> got = new ArrayList<>();

    @Test
    public void callersShareARequestUntilFinish() {
        OwnerReadRequests.Request<String> first = requests.start("k", got::add, null);
        assertNull(requests.start("k", v -> got.add("2" + v), null));
        assertNotNull(requests.start("other", got::add, null));
        first.publish("v");
        // After publish, a new caller for the key still joins and receives the kept value at once.
        assertNull(requests.start("k", v -> got.add("3" + v), null));
        assertEquals(List.of("v", "2v", "3v"), got);
        requests.finish("k", first);
        assertNotNull(requests.start("k", got::add, null));
    }

    @Test
    public void staleFinishKeepsNewerRequest() {
        OwnerReadRequests.Request<String> old = requests.start("k", got::add, null);
        requests.clear();
        requests.start("k", got::add, null);
        // A finish that passes a request already replaced after clear leaves the newer request in
        // place, so the key stays busy.
        requests.finish("k", old);
        assertNull(requests.start("k", got::add, null));
    }

    @Test
    public void subscribingDuringDeliveryGetsValueOnce() {
        // A listener that subscribes while the value is being delivered receives it once, not
        // twice.
        requests.start("k", v -> requests.start("k", got::add, null), null).publish("v");
        assertEquals(List.of("v"), got);
    }

    @Test
    public void failReportsWhetherHandled() {
        OwnerReadRequests.Request<String> request = requests.start("k", got::add, null);
        // fail answers false when no caller gave an error handler, and true once one has.
        assertFalse(request.fail("e"));
        requests.start("k", got::add, got::add);
        assertTrue(request.fail("e2"));
        assertEquals(List.of("e2"), got);
    }
}
