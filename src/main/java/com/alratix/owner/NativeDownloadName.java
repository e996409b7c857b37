/*
 * Derives a bare file name from a Content-Disposition header, preferring the UTF-8 filename* form,
 * then a quoted or unquoted filename, then the fallback, and finally strips any directory part.
 */
package com.alratix.owner;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NativeDownloadName {
    static String resolve(String disposition, String fallback) {
        String name = null;
        if (disposition != null) {
            Matcher encoded = Pattern.compile("(?i)filename\\*=UTF-8''([^;]+)").matcher(disposition);
            if (encoded.find()) {
                try {
                    // "+" is escaped first so URLDecoder keeps it literal instead of turning it
                    // into a space; a decode failure leaves name null so the plain form is tried.
                    name = URLDecoder.decode(encoded.group(1).trim().replace("+", "%2B"), "UTF-8");
                } catch (Exception ignored) {}
            }
            if (name == null) {
                Matcher plain = Pattern.compile("(?i)filename=\"([^\"]+)\"|filename=([^;]+)").matcher(disposition);
                if (plain.find()) name = plain.group(1) == null ? plain.group(2).trim() : plain.group(1);
            }
        }
        String base = name == null || name.isEmpty() ? fallback : name;
        base = base.replace('\\', '/');
        // Keeps only the text after the last slash, e.g. "a\\b/c.csv" becomes "c.csv"; a name
        // ending in a slash becomes empty and falls back below.
        base = base.substring(base.lastIndexOf('/') + 1);
        return base.isEmpty() ? "K1-export" : base;
    }
    private NativeDownloadName() {}
}
