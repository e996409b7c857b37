/*
 * Pins OwnerNavigationPolicy's static rules. They map a web path to a bottom-tab index, decide
 * when native screens open, check paths against an allowlist and parse the Chromium major version.
 * nativeTab answers -1 when no tab applies, while businessTab gives a tab even for a null path.
 */
package com.alratix.owner;

import static com.alratix.owner.OwnerNavigationPolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OwnerNavigationPolicyTest {
    @Test
    public void tabsFollowSectionThenPath() {
        // Per the test name, a section argument is considered before the path, so "more" puts a
        // messages path on tab 1 and "DIRECTORY" sends a headquarters path to tab 2.
        assertEquals(1, nativeTab("/retail/messages", "more", null));
        assertEquals(0, nativeTab("/retail/headquarters", "", null));
        assertEquals(2, nativeTab("/retail/headquarters/reports", null, "DIRECTORY"));
        assertEquals(-1, nativeTab("/retail/reports", null, "2024-03-01"));
        assertEquals(4, nativeTab("/retail/my", null, null));
        assertEquals(1, nativeTab("/retail-app/", null, null));
        assertEquals(-1, nativeTab("/retail/other", null, null));
        // businessTab maps each shown case, including null, to a tab index instead of -1.
        assertEquals(4, businessTab("/retail/account/security"));
        assertEquals(2, businessTab("/retail/reports/x"));
        assertEquals(1, businessTab(null));
    }

    @Test
    public void entryGatesHoldOutsideRestore() {
        assertTrue(headquartersHome(true, "store-main"));
        assertFalse(headquartersHome(false, "store-main"));
        assertTrue(nativeStorePicker("/retail/workspaces/select", false));
        assertFalse(nativeStorePicker("/retail/workspaces/select", true));
        assertTrue(shouldOpenMobileEntry("/retail/smart-order", false, false));
        assertFalse(shouldOpenMobileEntry("/retail/smart-order", false, true));
        assertFalse(shouldOpenMobileEntry("/retail/smart-order", true, false));
    }

    @Test
    public void allowedPathRejectsTricksAndExclusions() {
        // Backslashes count as slashes, and ".." inside a segment name is accepted. A whole ".."
        // segment, encoded or not, is refused, as are an empty segment, the excluded cash-handover
        // path and any path outside /retail.
        assertTrue(allowedPath("\\retail\\reports"));
        assertTrue(allowedPath("/retail/posx"));
        assertTrue(allowedPath("/retail/a..b"));
        assertFalse(allowedPath("/retail/headquarters/store-business/cash-handover/1"));
        assertFalse(allowedPath("/retail/../pos"));
        assertFalse(allowedPath("/retail/%2e%2e/pos"));
        assertFalse(allowedPath("/retail//pos"));
        assertFalse(allowedPath("/stores"));
        assertFalse(allowedPath(null));
    }

    @Test
    public void chromiumMajorOrZero() {
        // Only the part before the first dot is read. A missing dot, a number too large for an int
        // or null all give 0.
        assertEquals(120, chromiumMajor("120.0.6099.1"));
        assertEquals(0, chromiumMajor("120"));
        assertEquals(0, chromiumMajor("99999999999.0"));
        assertEquals(0, chromiumMajor(null));
    }
}
