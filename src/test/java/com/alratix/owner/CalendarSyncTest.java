/*
 * Tests the calendar sync helpers: reading the sync cursor from a cached month grid, merging a
 * partial delta into a full grid, and deciding with ahead() how two cursors compare. Grids begin
 * at a fixed 2024-02-26 and hold one object per day with v set to 0. Deltas list only the changed
 * days, each with v set to 9. Cursors passed to ahead() are Base64url-encoded JSON objects holding
 * a scope, a today date and a list of points.
 */
package com.alratix.owner;

import static com.alratix.owner.CalendarSync.*;
import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.Base64;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    private static final LocalDate START = LocalDate.parse("2024-02-26");

    /**
     * Adds scope "s" and the given points to the extra JSON and, unless that JSON sets today,
     * today 2024-03-10; each point string such as "a,b,9" becomes an array of three strings.
     */
    private static String mark(String json, String... points) throws JSONException {
        JSONObject o = new JSONObject(json).put("scope", "s").put("points", new JSONArray());
        if (!o.has("today")) o.put("today", "2024-03-10");
        for (String point : points) o.getJSONArray("points").put(new JSONArray(point.split(",")));
        return Base64.getUrlEncoder().encodeToString(o.toString().getBytes());
    }

    /**
     * Builds a month 2024-03 reply in cache scope s1 whose days run consecutively from START; for
     * 28 days, gridFrom is 2024-02-26 and gridThrough is 2024-03-24, because 2024 has a 29
     * February. The cursor is an Object so a test can pass a non-string.
     */
    private static JSONObject grid(Object cursor, int days) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < days; i++) list.put(new JSONObject().put("date", START.plusDays(i).toString()).put("v", 0));
        return new JSONObject().put("cacheScope", "s1").put("data", new JSONObject().put("month", "2024-03")
                .put("gridFrom", START.toString()).put("gridThrough", START.plusDays(days - 1).toString())
                .put("days", list).put("sync", new JSONObject().put("cursor", cursor)));
    }

    /**
     * Keeps the grid bounds of a 28-day grid, marks the sync block partial with the base cursor it
     * applies to, and replaces the days with only the listed dates.
     */
    private static JSONObject partial(String base, String cursor, String... dates) throws JSONException {
        JSONObject delta = grid(cursor, 28), data = delta.getJSONObject("data");
        data.getJSONObject("sync").put("partial", true).put("baseCursor", base);
        data.put("days", new JSONArray());
        for (String date : dates) data.getJSONArray("days").put(new JSONObject().put("date", date).put("v", 9));
        return delta;
    }

    private static boolean ahead(String current, String candidate, String previous) throws JSONException {
        return CalendarSync.ahead(grid(current, 28), grid(candidate, 28), previous);
    }

    @Test
    public void cursorNeedsAWholeConsecutiveGrid() throws JSONException {
        assertEquals("c", cursor(grid("c", 28)));
        // A grid of 27 or of 43 days has no cursor.
        assertEquals("", cursor(grid("c", 27)));
        assertEquals("", cursor(grid("c", 43)));
        // A non-string cursor also gives an empty cursor, as does a null grid.
        assertEquals("", cursor(grid(7, 28)));
        assertEquals("", cursor(null));
        JSONObject gap = grid("c", 28);
        // Day 3 (2024-02-29) is set to 2024-03-01, which repeats day 4 and leaves a gap, so the
        // grid is no longer consecutive.
        gap.getJSONObject("data").getJSONArray("days").getJSONObject(3).put("date", "2024-03-01");
        assertEquals("", cursor(gap));
    }

    @Test
    public void mergeReplacesChangedDaysInOrder() throws JSONException {
        JSONObject full = grid("c2", 28), delta = partial("c1", "c2", "2024-03-05", "2024-02-27");
        // A delta that is not partial replaces the cached reply outright, so merge returns that
        // same object.
        assertSame(full, merge(grid("c1", 28), full));
        String before = delta.toString();
        JSONObject data = merge(grid("c1", 28), delta).getJSONObject("data");
        // The delta must not be changed by merge.
        assertEquals(before, delta.toString());
        JSONArray days = data.getJSONArray("days");
        assertEquals(28, days.length());
        // 2024-02-27 is index 1 and 2024-03-05 is index 8, so those two become 9 while their
        // neighbours 0 and 7 stay 0, giving "0909" even though the delta lists the dates out of
        // order.
        assertEquals("0909", "" + days.getJSONObject(0).get("v") + days.getJSONObject(1).get("v")
                + days.getJSONObject(7).get("v") + days.getJSONObject(8).get("v"));
        // The merged sync block keeps only the new cursor; partial and baseCursor are dropped.
        assertEquals("{\"cursor\":\"c2\"}", data.getJSONObject("sync").toString());
    }

    @Test
    public void mergeRejectsMismatches() throws JSONException {
        JSONObject moved = grid("c1", 28), noDays = partial("c1", "c2");
        moved.getJSONObject("data").put("month", "2024-02");
        noDays.getJSONObject("data").remove("days");
        // The cases are: no cached grid, a base cursor unlike the cached one, another cache scope,
        // another month, a delta with no days, a date outside the grid, a date listed twice, and
        // an empty new cursor.
        JSONObject[][] cases = {{null, partial("c1", "c2")}, {grid("c1", 28), partial("c0", "c2")},
            {grid("c1", 28).put("cacheScope", "s2"), partial("c1", "c2")}, {moved, partial("c1", "c2")},
            {grid("c1", 28), noDays}, {grid("c1", 28), partial("c1", "c2", "2024-04-01")},
            {grid("c1", 28), partial("c1", "c2", "2024-03-01", "2024-03-01")},
            {grid("c1", 28), partial("c1", "", "2024-03-01")}};
        for (JSONObject[] pair : cases) assertThrows(JSONException.class, () -> merge(pair[0], pair[1]));
    }

    @Test
    public void aheadNeedsNoPointBehindAndSomethingNewer() throws JSONException {
        // The result is true only when the first cursor has no point count below the second and at
        // least one above it; 5/4 against 1/2 fails because one point is behind.
        assertTrue(ahead(mark("{}", "a,b,10"), mark("{}", "a,b,9"), null));
        assertFalse(ahead(mark("{}", "a,b,9"), mark("{}", "a,b,9"), null));
        assertFalse(ahead(mark("{}", "a,b,5", "c,d,1"), mark("{}", "a,b,4", "c,d,2"), null));
        // A later today counts as newer, and so does pgPending 1 against 2, but pgPending 1
        // against a missing pgPending does not.
        assertTrue(ahead(mark("{today:'2024-03-11'}", "a,b,9"), mark("{}", "a,b,9"), null));
        assertTrue(ahead(mark("{pgPending:1}", "a,b,9"), mark("{pgPending:2}", "a,b,9"), null));
        assertFalse(ahead(mark("{pgPending:1}", "a,b,9"), mark("{}", "a,b,9"), null));
        // A first cursor that cannot be decoded is never ahead.
        assertFalse(ahead("not base64!", mark("{}", "a,b,9"), ""));
    }

    @Test
    public void otherBaselineDefersToPreviousCache() throws JSONException {
        // The two cursors share no point with the same first two elements, so the result depends
        // on previous: null, or a previous sharing the current point key, gives false, while an
        // empty string or a previous with a new key gives true.
        String current = mark("{}", "a,b,1"), other = mark("{}", "x,b,9");
        assertFalse(ahead(current, other, null));
        assertTrue(ahead(current, other, ""));
        assertFalse(ahead(current, other, mark("{}", "a,b,7")));
        assertTrue(ahead(current, other, mark("{}", "a,y,1")));
    }
}
