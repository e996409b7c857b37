/*
 * Stateless rules that map app paths to native shell behaviour: which bottom tab a path selects,
 * which paths the web content may open, and when the headquarters home, native store picker or
 * mobile entry applies. Each method is a pure function of its arguments. allowedPath first rejects
 * encoded or traversal-style paths, then allows /retail except listed subtrees, then a short list
 * of store and account prefixes.
 */
package com.alratix.owner;

final class OwnerNavigationPolicy {
    static final int ONLINE_REQUEST = 20;
    static final String NATIVE_SHELL_AGENT = "K1RetailNativeShell/1";
    /**
     * Subtrees under /retail that allowedPath rejects; each is matched as a whole path segment
     * through inside.
     */
    private static final String[] EXCLUDED = {"/retail/pos", "/retail/pos-software", "/retail/daily-close",
        "/retail/daily-close-mobile", "/retail/cash-handover", "/retail/headquarters/store-business/pos",
        "/retail/headquarters/store-business/pos-software",
        "/retail/headquarters/store-business/cash-handover", "/retail/workday-sync", "/retail/releases",
        "/retail/resources", "/retail/development-docs", "/retail/procurement/blueprint"};

    static boolean headquartersHome(boolean headquarters, String activeHash) {
        return headquarters && "store-main".equals(activeHash);
    }

    /**
     * Returns a tab index 0 to 4, or -1 when the path has no native tab. The home section is
     * checked before the path, so section "more" gives 1 even for /retail/my. Report paths give 2
     * only for a null, empty or DIRECTORY date; with any other date they fall through to -1.
     */
    static int nativeTab(String path, String homeSection, String reportDate) {
        if ("more".equals(homeSection) || "organization".equals(homeSection)) return 1;
        if ("/retail".equals(path) || "/retail/headquarters".equals(path)) return 0;
        if ("/retail/workbench".equals(path) || "/retail/more".equals(path)) return 1;
        if (("/retail/reports".equals(path) || "/retail/headquarters/reports".equals(path))
            && (reportDate == null || reportDate.isEmpty() || "DIRECTORY".equals(reportDate))) return 2;
        if ("/retail/messages".equals(path)) return 3;
        if ("/retail/my".equals(path)) return 4;
        return ("/retail-app/index.html".equals(path) || "/retail-app/".equals(path)) ? 1 : -1;
    }

    /**
     * Unlike nativeTab this matches by prefix, so /retail/reports/daily gives 2, and a null or
     * unknown path falls back to 1.
     */
    static int businessTab(String path) {
        if (path != null && path.startsWith("/retail/account")) return 4;
        if (path != null
            && (path.startsWith("/retail/reports") || path.startsWith("/retail/headquarters/reports"))) return 2;
        return 1;
    }

    static boolean nativeStorePicker(String path, boolean restoring) {
        return !restoring && ("/retail/stores/select".equals(path)
            || "/retail/workspaces/select".equals(path));
    }

    static boolean allowedPath(String value) {
        if (value == null) return false;
        // Backslashes are turned into slashes first, so a path like \retail\..\x is caught by the
        // same dot-segment check.
        String path = value.replace('\\', '/');
        // Rejects any percent sign so encoded dots or slashes cannot pass, plus empty segments and
        // . or .. segments such as /retail/../admin.
        if (path.contains("%") || path.contains("//")
            || path.matches(".*(?:^|/)\\.{1,2}(?:/|$).*")) return false;
        // /retail/pos/x is rejected, but /retail/posx is allowed because inside needs an exact
        // match or a following slash.
        if (inside(path, "/retail")) {
            for (String excluded : EXCLUDED) if (inside(path, excluded)) return false;
            return true;
        }
        String[] allowed = {"/store", "/store-login", "/store-logout", "/register", "/privacy-locked"};
        for (String prefix : allowed) if (inside(path, prefix)) return true;
        return false;
    }

    /** Leading major number of a version string such as "120.0.1", or 0 when it cannot be parsed. */
    static int chromiumMajor(String version) {
        // Needs digits followed by a dot: "120" alone returns 0, and a leading number too large
        // for int makes parseInt throw, which also yields 0.
        if (version == null || !version.matches("\\d+\\..*")) return 0;
        try {
            return Integer.parseInt(version.substring(0, version.indexOf('.')));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    static boolean shouldOpenMobileEntry(String path, boolean restoring, boolean setupComplete) {
        return !restoring && !setupComplete && "/retail/smart-order".equals(path);
    }

    /**
     * Segment-aware prefix test: /store matches /store and /store/x but not /store-login, which is
     * therefore listed on its own.
     */
    private static boolean inside(String path, String prefix) {
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }
}
