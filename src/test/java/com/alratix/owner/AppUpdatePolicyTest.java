/*
 * Checks the two pure update rules: numeric version comparison and the validity of release
 * metadata.
 */
package com.alratix.owner;

import static com.alratix.owner.AppUpdatePolicy.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class AppUpdatePolicyTest {
    @Test
    public void newerComparesNumerically() {
        assertTrue(newer("1.10.0", "1.9.0"));
        assertFalse(newer("1.9.9", "2.0.0"));
        assertFalse(newer("1.0.69", "1.0.69"));
        // A suffixed version, a part too large to parse as a number, or a null candidate never
        // counts as newer.
        assertFalse(newer("2.0.0-beta", "1.0.0"));
        assertFalse(newer("99999999999999999999.0.0", "1.0.0"));
        assertFalse(newer(null, "1.0.0"));
    }

    @Test
    public void metadataNeedsNameDigestAndSize() {
        String sha = "aB".repeat(32), apk = "K1-Retail-Owner-1.2.3.apk";
        // A size of 500,000,000 bytes is the largest accepted; a size of zero, a file name for
        // another version, or a non-hex digest all fail.
        assertTrue(metadataValid("1.2.3", apk, sha, 500_000_000));
        assertFalse(metadataValid("1.2.3", apk, sha, 500_000_001));
        assertFalse(metadataValid("1.2.3", apk, sha, 0));
        assertFalse(metadataValid("1.2.4", apk, sha, 1));
        assertFalse(metadataValid("1.2.3", apk, "g" + sha.substring(1), 1));
    }
}
