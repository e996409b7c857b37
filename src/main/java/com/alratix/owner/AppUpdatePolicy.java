/*
 * Pure checks on release data from the server: numeric version ordering and the fields' format
 * limits, both used before any dialog or download.
 */
package com.alratix.owner;

final class AppUpdatePolicy {
    static boolean newer(String candidate, String current) {
        // Both values need exactly three dot-separated digit groups; anything else gives false.
        if (candidate == null || current == null
                || !candidate.matches("\\d+\\.\\d+\\.\\d+")
                || !current.matches("\\d+\\.\\d+\\.\\d+")) {
            return false;
        }
        String[] left = candidate.split("\\.");
        String[] right = current.split("\\.");
        for (int index = 0; index < 3; index++) {
            try {
                // Numeric, not textual: "1.10.0" is newer than "1.9.9". A group too long for a
                // long throws and yields false.
                long leftValue = Long.parseLong(left[index]);
                long rightValue = Long.parseLong(right[index]);
                if (leftValue != rightValue) return leftValue > rightValue;
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    static boolean metadataValid(String version, String fileName, String sha256, long sizeBytes) {
        return version != null
                && version.matches("\\d+\\.\\d+\\.\\d+")
                && ("K1-Retail-Owner-" + version + ".apk").equals(fileName)
                && sha256 != null
                && sha256.matches("[a-fA-F0-9]{64}")
                && sizeBytes > 0
                && sizeBytes <= 500_000_000;
    }
}
