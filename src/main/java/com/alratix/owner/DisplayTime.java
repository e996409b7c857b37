/*
 * Keeps the display time zone, Melbourne by default or Shanghai, and rewrites timestamps in text
 * into it. The choice is stored both in shared preferences and in a cookie for the API origin.
 * zone prefers the cookie and falls back to preferences. format converts one timestamp, and text
 * applies it to every timestamp found in a string.
 */
package com.alratix.owner;

import android.content.Context;
import android.webkit.CookieManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DisplayTime {
    static final String KEY = "k1_display_time_zone";
    static final String AUSTRALIA = "Australia/Melbourne";
    static final String CHINA = "Asia/Shanghai";
    private static final Pattern TIMESTAMP = Pattern.compile(
            "\\b\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2})?\\b");

    /**
     * Any value other than exactly the Shanghai id becomes Melbourne, null included.
     */
    static String normalize(String value) {
        return CHINA.equals(value) ? CHINA : AUSTRALIA;
    }

    static String zone(Context context) {
        String cookies = CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN);
        if (cookies != null) for (String cookie : cookies.split(";")) {
            String value = cookie.trim();
            if (value.startsWith(KEY + "=")) return normalize(value.substring(KEY.length() + 1));
        }
        return normalize(context.getSharedPreferences("display-time", Context.MODE_PRIVATE)
                .getString(KEY, AUSTRALIA));
    }

    /**
     * completed runs only after the cookie store has accepted the cookie and been flushed; the
     * cookie lasts 31536000 seconds, which is 365 days.
     */
    static void select(Context context, String value, Runnable completed) {
        String zone = normalize(value);
        context.getSharedPreferences("display-time", Context.MODE_PRIVATE).edit()
                .putString(KEY, zone).apply();
        CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN,
                KEY + "=" + zone + "; Path=/; Max-Age=31536000; SameSite=Lax", ignored -> {
                    CookieManager.getInstance().flush();
                    completed.run();
                });
    }

    /**
     * Spaces become T for ISO parsing; any parse or zone failure returns the input unchanged.
     */
    static String format(String value, String zone, String pattern) {
        if (value == null) return "—";
        try {
            String text = value.replace(' ', 'T');
            // Timestamps without an offset are taken as UTC.
            if (text.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?")) text += "Z";
            return Instant.parse(text).atZone(ZoneId.of(normalize(zone)))
                    .format(DateTimeFormatter.ofPattern(pattern));
        } catch (Exception ignored) { return value; }
    }

    static String text(Context context, String rendered) {
        if (rendered == null) return "";
        Matcher matcher = TIMESTAMP.matcher(rendered);
        StringBuffer buffer = new StringBuffer();
        String zone = zone(context);
        // The zone is read once per call. quoteReplacement keeps a $ or \ in the formatted text
        // from being read as a group reference.
        while (matcher.find()) matcher.appendReplacement(buffer,
                Matcher.quoteReplacement(format(matcher.group(), zone, "yyyy-MM-dd HH:mm:ss")));
        matcher.appendTail(buffer);
        return buffer.toString();
    }
}
