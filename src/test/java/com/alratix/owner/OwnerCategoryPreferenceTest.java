/*
 * Checks OwnerCategoryPreference against Robolectric SharedPreferences. The test drives save,
 * toggleMode and selected on one store's preference, then reads a second store's preference from
 * the same storage to show the scope. It then checks the static visible filter on a JSON category.
 */
package com.alratix.owner;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Today's category choice: per organization, user and store, per mode, matched by key or drilldown id. */
@RunWith(RobolectricTestRunner.class)
public class OwnerCategoryPreferenceTest {
    /**
     * One preferences file backs every instance in a test, so separation between stores must come
     * from the scope key, not from separate files.
     */
    private final SharedPreferences storage =
            RuntimeEnvironment.getApplication().getSharedPreferences("category-display", Context.MODE_PRIVATE);

    @Test public void eachModeKeepsItsSelectionPerStoreAndToggleOnlyFlipsTheMode() {
        OwnerCategoryPreference shop = new OwnerCategoryPreference(storage, "org", "u", "store-1");
        assertEquals("MERCHANT", shop.mode());
        // SYSTEM is saved as the current mode, so a single toggle is expected to land on MERCHANT
        // and show that mode's m-1 set.
        shop.save("SYSTEM", Map.of("SYSTEM", Set.of("VAPE"), "MERCHANT", Set.of("m-1")));
        shop.toggleMode();
        assertEquals("MERCHANT", shop.mode());
        assertEquals(Set.of("m-1"), shop.selected());
        Map<String, Set<String>> keep = new HashMap<>();
        // A null set for SYSTEM is expected to keep the earlier VAPE choice rather than clear it,
        // as the next assertion checks.
        keep.put("SYSTEM", null);
        shop.save("SYSTEM", keep);
        assertEquals(Set.of("VAPE"), shop.selected());
        assertEquals("支", shop.unit("VAPE"));
        assertNull(new OwnerCategoryPreference(storage, "org", "u", "store-2").selected());
        // The scope key must not merely join its parts: "ab"+"c" and "a"+"bc" would then collide.
        assertNotEquals(OwnerCategoryPreference.scopeKey("ab", "c", ""), OwnerCategoryPreference.scopeKey("a", "bc", ""));
    }

    @Test public void aCategoryIsShownWhenItsKeyOrOneOfItsDrilldownIdsIsChosen() throws Exception {
        JSONObject merged = new JSONObject().put("key", "招牌口味").put("drilldownCategoryIds", new JSONArray().put("m-1").put("m-9"));
        // A null selection shows every category; otherwise a match on either the key or any one
        // drilldown id is enough.
        assertTrue(OwnerCategoryPreference.visible(merged, null));
        assertTrue(OwnerCategoryPreference.visible(merged, Set.of("m-9")));
        assertTrue(OwnerCategoryPreference.visible(merged, Set.of("招牌口味")));
        assertFalse(OwnerCategoryPreference.visible(merged, Set.of("m-2")));
    }
}
