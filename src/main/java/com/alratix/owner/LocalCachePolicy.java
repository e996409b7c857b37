package com.alratix.owner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

/** Shared cache rules used by cold start and every owner WebView tab. */
final class LocalCachePolicy {
    /**
     * Returns whether a fresh local receipt may be reused without checking the
     * server. A receipt dated in the future is treated as stale.
     */
    static boolean reuseResponse(
            String resource, boolean manualRefresh, String syncedAt, long nowMillis) {
        // A manual refresh and the calendar always go to the server.
        if (manualRefresh || "calendar".equals(resource)) return false;
        try {
            long cachedAt = Instant.parse(syncedAt).toEpochMilli();
            long ageMillis = nowMillis - cachedAt;
            // Products may be reused for under 3 minutes, everything else for under 30 s. A 45 s
            // old non-product receipt is therefore stale.
            long maxAgeMillis = "products".equals(resource) ? 3 * 60_000L : 30_000L;
            // A negative age means the receipt is in the future and is stale. An unparseable
            // syncedAt falls into the catch.
            return ageMillis >= 0 && ageMillis < maxAgeMillis;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /** Returns the opaque fingerprint of the k1_staff_session cookie. */
    static String sessionFingerprint(String cookieHeader) {
        if (cookieHeader == null) return "";
        for (String part : cookieHeader.split(";")) {
            String token = part.trim();
            // "k1_staff_session=" is 17 characters, so the value must be non-empty. The hash
            // covers the name as well as the value.
            if (token.startsWith("k1_staff_session=") && token.length() > 17) {
                return hash(token);
            }
        }
        return "";
    }

    /** Returns a stable irreversible fingerprint suitable for device storage. */
    static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder fingerprint = new StringBuilder();
            for (byte part : digest) {
                // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
                fingerprint.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            return fingerprint.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /** Allows limited offline use only for one unexpired matching session. */
    static boolean offlineAllowed(String currentFingerprint, String storedFingerprint,
            String expiresAt, long nowMillis) {
        // An empty stored fingerprint never matches, not even an empty current one.
        if (storedFingerprint.isEmpty() || !storedFingerprint.equals(currentFingerprint)) return false;
        try {
            return Instant.parse(expiresAt).toEpochMilli() > nowMillis;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /** Same rule as above with the expiry given in epoch milliseconds. */
    static boolean offlineAllowed(String currentFingerprint, String storedFingerprint,
            long expiresAtMillis, long nowMillis) {
        return !storedFingerprint.isEmpty()
                && storedFingerprint.equals(currentFingerprint)
                && expiresAtMillis > nowMillis;
    }

    /** Accepts only local absolute paths that the navigation policy allows. */
    static boolean allowedOperation(String operationPath) {
        // Rejecting "//" prevents a host-relative URL. The query is stripped before the path
        // check.
        return operationPath != null && operationPath.startsWith("/")
                && !operationPath.startsWith("//")
                && OwnerNavigationPolicy.allowedPath(operationPath.split("\\?", 2)[0]);
    }
}
