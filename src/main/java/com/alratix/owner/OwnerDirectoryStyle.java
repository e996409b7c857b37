/*
 * Maps route keys and report keys to icon names, ARGB colours, group indices and sort positions
 * through switch lookups that each have a fallback for unknown input. Each icon name that
 * workbenchIcon and reportIcon return has its own case in OwnerIconView.vectorResource.
 * reportGroup indexes REPORT_GROUP_TITLES, and reportOrder ranks keys by their position in
 * REPORT_ORDER.
 */
package com.alratix.owner;

/// Maps workbench and report keys to icons, colours, groups and display order.
final class OwnerDirectoryStyle {

    /// Route keys may carry a headquarters prefix; the icon depends only on the remaining key.
    static String workbenchIcon(String key) {
        // Handled before prefix stripping, which would otherwise shorten this key to messages and
        // give the messages-square icon.
        if ("headquarters-messages".equals(key)) return "building-2";
        // Only one prefix is removed, and headquarters-store- is tried before headquarters-, its
        // own prefix; in the other order headquarters-store-finance would leave store-finance and
        // fall through to the default.
        String routeKey = key.startsWith("headquarters-store-") ? key.substring("headquarters-store-".length())
                : key.startsWith("headquarters-") ? key.substring("headquarters-".length())
                : key.startsWith("hq-") ? key.substring("hq-".length()) : key;
        return switch (routeKey) {
            case "low-stock" -> "triangle-alert";
            case "staff-roles" -> "shield-check";
            case "public-warehouses" -> "warehouse";
            case "smart-order" -> "shopping-cart";
            case "product-add" -> "package-plus";
            case "products", "merchant-products" -> "package";
            case "prices" -> "tag";
            case "external-review" -> "badge-check";
            case "finance" -> "receipt-text";
            case "merchant-categories", "product-categories" -> "folder-tree";
            case "product-sources" -> "database";
            case "shopping-orders" -> "clipboard-list";
            case "payroll" -> "banknote";
            case "shopping-settings" -> "settings-2";
            case "finance-settings" -> "cog";
            case "inventory-adjustments" -> "sliders-horizontal";
            case "inventory-openings" -> "flag";
            case "shopping-replenishment" -> "boxes";
            case "messages" -> "messages-square";
            case "delivery-days" -> "calendar-range";
            case "barcode-verification" -> "scan-barcode";
            case "store-payables" -> "hand-coins";
            case "finance-accounts" -> "list-tree";
            case "setup" -> "book-open";
            case "staff" -> "user-round";
            case "pos-software" -> "monitor-smartphone";
            case "staff-roster" -> "calendar-days";
            case "smart-order-picking" -> "package-check";
            case "source-mapping" -> "link-2";
            case "business-risk" -> "shield-alert";
            case "staff-permissions" -> "key-round";
            case "inventory-counts" -> "clipboard-check";
            case "purchase-tracking", "procurement" -> "truck";
            case "inventory-losses" -> "package-x";
            case "members" -> "users";
            case "security" -> "lock";
            case "promotions" -> "badge-percent";
            case "shopping-products" -> "shopping-bag";
            case "reports", "finance-reports" -> "file-chart-column";
            case "organization" -> "network";
            case "product-smart-import" -> "upload";
            case "integrations" -> "plug";
            case "shopping-preview" -> "eye";
            case "inventory-movements" -> "arrow-left-right";
            case "payment-center" -> "credit-card";
            case "operating-day-close" -> "calendar-check";
            // Unknown keys, including keys whose remainder after stripping is unlisted, get the
            // grid icon.
            default -> "layout-grid";
        };
    }

    /**
     * Each group has a foreground here and a background in workbenchBackground under the same
     * group names; the values are ARGB ints with an 0xFF alpha byte, so they are fully opaque.
     */
    static int workbenchColor(String group) {
        return switch (group) {
            case "PRODUCTS" -> 0xFF1D6FBF;
            case "INVENTORY" -> 0xFF0F8A75;
            case "PROCUREMENT" -> 0xFF2C8C46;
            case "FINANCE" -> 0xFF6C8C12;
            case "STAFF" -> 0xFF6B4FBF;
            case "POS" -> 0xFFB03A5B;
            default -> 0xFF4A6076;
        };
    }

    static int workbenchBackground(String group) {
        return switch (group) {
            case "PRODUCTS" -> 0xFFE3F0FF;
            case "INVENTORY" -> 0xFFDFF7F2;
            case "PROCUREMENT" -> 0xFFE3F8E6;
            case "FINANCE" -> 0xFFF2F9D8;
            case "STAFF" -> 0xFFEFE8FB;
            case "POS" -> 0xFFFFE8EF;
            default -> 0xFFE9EFF6;
        };
    }

    /**
     * Title i names group i from reportGroup, so six titles cover returns 0 to 5; each key in
     * REPORT_ORDER maps to 0 to 4, so the last title is reached only by keys absent from that
     * switch.
     */
    static final String[] REPORT_GROUP_TITLES = {
            "营业总览", "商品", "库存与采购", "财务与对账", "员工", "其他"
    };

    static int reportGroup(String key) {
        // A null key throws NullPointerException from the string switch; reportOrder instead ranks
        // null last.
        return switch (key) {
            case "DAILY", "TIME", "STORES", "OPERATIONS", "PERIOD_COMPARE" -> 0;
            case "PRODUCTS", "CATEGORIES", "PRODUCT_FLOW" -> 1;
            case "INVENTORY", "PURCHASING" -> 2;
            case "PROFIT", "RECONCILIATION", "PAYMENTS", "TRANSACTIONS" -> 3;
            case "STAFF_REGISTERS" -> 4;
            default -> 5;
        };
    }

    static String reportIcon(String key) {
        // Keys not listed get the clock icon.
        return switch (key) {
            case "DAILY" -> "notebook-text";
            case "PERIOD_COMPARE" -> "arrow-left-right";
            case "STORES" -> "chart-no-axes-column";
            case "TIME" -> "trending-up";
            case "OPERATIONS" -> "store";
            case "PRODUCTS" -> "package";
            case "CATEGORIES" -> "tags";
            case "PRODUCT_FLOW" -> "receipt-text";
            case "INVENTORY" -> "warehouse";
            case "PROFIT" -> "coins";
            case "PURCHASING" -> "truck";
            case "RECONCILIATION" -> "scale";
            case "PAYMENTS" -> "wallet";
            case "STAFF_REGISTERS" -> "users";
            case "TRANSACTIONS" -> "receipt";
            default -> "clock";
        };
    }

    /// Display order of report keys; unknown keys sort last.
    static final String[] REPORT_ORDER = {
            "DAILY", "PERIOD_COMPARE", "STORES", "TIME", "OPERATIONS",
            "PRODUCTS", "CATEGORIES", "PRODUCT_FLOW", "INVENTORY", "PURCHASING",
            "PROFIT", "RECONCILIATION", "PAYMENTS", "TRANSACTIONS", "STAFF_REGISTERS"
    };

    /**
     * A linear scan whose index is the sort rank.
     */
    static int reportOrder(String key) {
        for (int index = 0; index < REPORT_ORDER.length; index++) {
            if (REPORT_ORDER[index].equals(key)) return index;
        }
        // Unknown or null keys get 15, the array length, so they sort after every listed key and
        // tie with each other.
        return REPORT_ORDER.length;
    }
}
