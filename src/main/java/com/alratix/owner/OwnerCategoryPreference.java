/*
 * Stores category display settings in SharedPreferences for each scope. The active mode is kept
 * under the scope key plus ":mode", and a set of chosen category keys for each mode is kept under
 * the scope key plus ":SYSTEM" or ":MERCHANT". Mode strings are normalized on every read and
 * write, so anything but SYSTEM counts as MERCHANT. A missing set means every category is visible.
 */
package com.alratix.owner;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Category display choice, stored per base, actor and shop. */
final class OwnerCategoryPreference {
    private final SharedPreferences storage;
    private final String key;

    OwnerCategoryPreference(Context context, String base, String actor, String shop) {
        this(context.getSharedPreferences("category-display", Context.MODE_PRIVATE),
                base, actor, shop);
    }

    OwnerCategoryPreference(SharedPreferences storage, String base, String actor, String shop) {
        this.storage = storage;
        key = scopeKey(base, actor, shop);
    }

    static String scopeKey(String base, String actor, String shop) {
        // Each part is prefixed with its length, so boundaries stay unambiguous: ("ab","c","")
        // gives "2:ab1:c0:" while ("a","bc","") gives "1:a2:bc0:". None of the parts may be null.
        return part(base) + part(actor) + part(shop);
    }

    private static String part(String value) {
        return value.length() + ":" + value;
    }

    static String normalizeMode(String mode) {
        return "SYSTEM".equals(mode) ? "SYSTEM" : "MERCHANT";
    }

    static String nextMode(String mode) {
        return normalizeMode(mode).equals("MERCHANT") ? "SYSTEM" : "MERCHANT";
    }

    static String label(String mode) {
        return normalizeMode(mode).equals("MERCHANT") ? "门店分类" : "系统分类";
    }

    static boolean visible(String key, Set<String> selected) {
        return selected == null || selected.contains(key);
    }

    static boolean visible(JSONObject category, Set<String> selected) {
        // A null selection makes this first check true, so the loop never sees null. A category
        // also shows when any of its drilldown ids is selected, e.g. key A with ids [B, C] is
        // visible for {C}.
        if (visible(category.optString("key"), selected)) return true;
        JSONArray ids = category.optJSONArray("drilldownCategoryIds");
        if (ids != null) for (int i = 0; i < ids.length(); i++) {
            if (selected.contains(ids.optString(i))) return true;
        }
        return false;
    }

    String mode() { return normalizeMode(storage.getString(key + ":mode", null)); }
    /**
     * The empty map makes save rewrite only the mode and leave both stored selections as they
     * were.
     */
    void toggleMode() { save(nextMode(mode()), Collections.emptyMap()); }

    Set<String> selected() { return selected(mode()); }

    Set<String> selected(String mode) {
        java.util.Set<String> stored = storage.getStringSet(key + ":" + normalizeMode(mode), null);
        // Returns a copy, so callers can edit it without touching the stored set. Null means
        // nothing was saved for that mode.
        return stored != null ? new HashSet<>(stored) : null;
    }

    void save(String activeMode, Map<String, Set<String>> selectionsByMode) {
        SharedPreferences.Editor editor = storage.edit()
                .putString(key + ":mode", normalizeMode(activeMode));
        for (Map.Entry<String, Set<String>> entry : selectionsByMode.entrySet()) {
            // Null entries are skipped, so the stored set for that mode, if any, is left
            // unchanged.
            if (entry.getValue() == null) continue;
            editor.putStringSet(key + ":" + normalizeMode(entry.getKey()),
                    new HashSet<>(entry.getValue()));
        }
        editor.apply();
    }

    /** Presentation-only unit for a category in the current mode. */
    String unit(String categoryKey) {
        // Only SYSTEM mode gives VAPE and JKY their own units; every other case returns the
        // default unit.
        boolean systemMode = mode().equals("SYSTEM");
        if (systemMode && categoryKey.equals("VAPE")) return "支";
        if (systemMode && categoryKey.equals("JKY")) return "盒";
        return "件";
    }
}
