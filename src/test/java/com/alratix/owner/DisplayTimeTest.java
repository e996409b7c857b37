/*
 * Tests timestamp formatting and the choice between the two display zones. A zone chosen through
 * select() takes priority over the saved preference until cookies are removed.
 */
package com.alratix.owner;

import static com.alratix.owner.DisplayTime.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.webkit.CookieManager;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayTimeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void prefer(String zone) {
        // Uses commit() so zone() sees the value at once.
        context.getSharedPreferences("display-time", Context.MODE_PRIVATE).edit().putString(KEY, zone).commit();
    }

    @Test
    public void formatConvertsIntoOneOfTwoZones() {
        assertEquals("—", format(null, CHINA, "HH:mm"));
        // A time without a zone is read as UTC, so 00:00 shows as 08:00 in the China zone.
        assertEquals("2024-01-01 08:00", format("2024-01-01 00:00:00", CHINA, "yyyy-MM-dd HH:mm"));
        // 00:00+08:00 is 16:00 UTC, and the expected 03:00 lies eleven hours later, so "UTC" is
        // not applied as given; unparseable text comes back unchanged.
        assertEquals("03:00", format("2024-01-01T00:00:00.5+08:00", "UTC", "HH:mm"));
        assertEquals("soon", format("soon", CHINA, "HH:mm"));
    }

    @Test
    public void cookieWinsOverPreference() {
        // With no preference and no cookie, the zone is AUSTRALIA.
        assertEquals(AUSTRALIA, zone(context));
        prefer(CHINA);
        assertEquals(CHINA, zone(context));
        AtomicBoolean done = new AtomicBoolean();
        // The callback has run by the time select() returns, and London resolves to AUSTRALIA,
        // which then outlasts a new China preference.
        select(context, "Europe/London", () -> done.set(true));
        assertTrue(done.get());
        prefer(CHINA);
        assertEquals(AUSTRALIA, zone(context));
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals(CHINA, zone(context));
    }

    @Test
    public void textRewritesOnlyTimestamps() {
        prefer(CHINA);
        // Only the full date-time is converted, keeping its seconds; the bare date is left as it
        // is.
        assertEquals("at 2024-01-01 08:00:00, 2024-01-01", text(context, "at 2024-01-01T00:00:00Z, 2024-01-01"));
        assertEquals("", text(context, null));
    }
}
