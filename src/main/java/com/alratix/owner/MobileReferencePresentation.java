/*
 * Static predicates over a route path: an exact-match list of enabled paths, a prefix check for
 * ordering paths, and two checks that combine one exact path with request flags.
 */
package com.alratix.owner;

final class MobileReferencePresentation {
    static boolean productCatalog(String path, boolean legacyRequested, String fallbackNotice) {
        // True for the products path only when legacyRequested is set or fallbackNotice is exactly
        // "商品"; a null notice counts as not matching.
        return "/retail/products".equals(path)
            && (legacyRequested || "商品".equals(fallbackNotice));
    }
    static boolean categoryTree(String path, boolean legacyRequested) {
        return "/retail/products/categories".equals(path) && !legacyRequested;
    }
    static boolean ordering(String path) {
        if (path == null) return false;
        // Matches a base itself or anything below it after a slash, so "/retail/payroll/x" matches
        // but "/retail/payrolls" does not.
        for (String base : new String[]{"/retail/smart-order","/retail/store-smart-order","/retail/payroll"}) {
            if (path.equals(base) || path.startsWith(base + "/")) return true;
        }
        return false;
    }
    static boolean enabled(String path) {
        // Ordering routes are rejected before the list, so adding one of them to the switch below
        // would have no effect.
        if (path == null || ordering(path)) return false;
        // Matching is exact, so a trailing slash or query string on a listed path returns false.
        switch (path) {
            case "/retail/products":
            case "/retail/products/add":
            case "/retail/products/sources":
            case "/retail/products/categories":
            case "/retail/shopping/products":
            case "/retail/shopping/orders":
            case "/retail/shopping/settings":
            case "/retail/shopping/preview":
            case "/retail/menus":
            case "/retail/security":
            case "/retail/reports":
            case "/retail/headquarters/reports":
            case "/retail/products/low-stock":
            case "/retail/inventory/counts/quick":
            case "/retail/inventory/movements":
            case "/retail/inventory/adjustments":
            case "/retail/inventory/losses":
            case "/retail/inventory/openings":
            case "/retail/products/prices":
            case "/retail/products/intelligent-import":
                return true;
        }
        return false;
    }
}
