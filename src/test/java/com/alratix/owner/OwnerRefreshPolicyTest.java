package com.alratix.owner;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Pins when OwnerRefreshPolicy grants a refresh: take hands out a pending refresh only once, and
 * only after resume with its first argument true and its second false.
 */
public class OwnerRefreshPolicyTest {
    private final OwnerRefreshPolicy policy = new OwnerRefreshPolicy();

    @Test
    public void refreshIsTakenOnceWhenAuthenticatedInForeground() {
        // A request made before resume is kept: take refuses it in the background but grants it
        // after resume.
        policy.request();
        assertFalse(policy.take(true, false));
        policy.resume();
        assertFalse(policy.take(false, false));
        assertTrue(policy.take(true, false));
        assertFalse(policy.take(true, false));
    }

    @Test
    public void suspendedTransferDropsRefresh() {
        policy.resume();
        // Per the test name, a take with its second argument true drops the refresh, so the next
        // take finds nothing.
        assertFalse(policy.take(true, true));
        assertFalse(policy.take(true, false));
    }

    @Test
    public void periodicNeedsForegroundAndNetwork() {
        // periodic answers false in the background or when its argument is false; only a true
        // answer makes the next take succeed.
        assertFalse(policy.periodic(true));
        policy.resume();
        policy.take(true, false);
        assertFalse(policy.periodic(false));
        assertFalse(policy.take(true, false));
        assertTrue(policy.periodic(true));
        assertTrue(policy.take(true, false));
    }
}
