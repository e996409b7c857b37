/*
 * Makes HTTP calls to the one configured origin: a form login that reports whether a session
 * cookie was issued, retried JSON reads by query or path, and JSON posts limited to two message
 * operations. Requests never follow redirects and send the WebView's cookies for the origin. Reads
 * and posts end in read, which maps status, headers and body to a Response and always disconnects.
 * Only a 304 carries a cache scope and session expiry; other outcomes leave them empty and 0.
 */
package com.alratix.owner;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

/** Facade for owner approved same-origin resources and explicit operations. */
final class LocalApi {
    static final String ORIGIN = BuildConfig.API_ORIGIN;

    static final class Response {
        final int status;
        final JSONObject body;
        final String etag;
        final String cacheScope;
        final long expiresAt;

        /**
         * Shorthand for responses with no cache scope or expiry.
         */
        Response(int status, JSONObject body, String etag) {
            this(status, body, etag, "", 0);
        }

        Response(int status, JSONObject body, String etag, String cacheScope, long expiresAt) {
            this.status = status;
            this.body = body;
            this.etag = etag;
            this.cacheScope = cacheScope;
            this.expiresAt = expiresAt;
        }
    }

    static final class LoginResponse {
        final boolean accepted;
        final int status;
        final String location;
        final java.util.List<String> cookies;

        LoginResponse(boolean accepted, int status, String location,
                java.util.List<String> cookies) {
            this.accepted = accepted;
            this.status = status;
            this.location = location;
            this.cookies = cookies;
        }
    }

    /**
     * Redirects are not followed so the server's 302 or 303, its Location and its Set-Cookie
     * headers can be inspected directly.
     */
    static LoginResponse login(
            String organizationCode, String usernameOrMobile, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + "/store-login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty(
                "Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty(
                "User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME);
        // Each field is URL-encoded as UTF-8, so an & or = inside a password cannot split the
        // form.
        String body = "organizationCode=" + java.net.URLEncoder.encode(organizationCode, "UTF-8") +
                "&username=" + java.net.URLEncoder.encode(usernameOrMobile, "UTF-8") +
                "&password=" + java.net.URLEncoder.encode(password, "UTF-8") +
                "&mobileApp=1";
        // stage records how far the exchange got, letting LoginFailure.from tell a connect failure
        // from a send or response failure.
        String stage = "CONNECT";
        try {
            try (OutputStream output = connection.getOutputStream()) {
                stage = "SEND";
                output.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            stage = "RESPONSE";
            int status = connection.getResponseCode();
            java.util.List<String> cookies = new java.util.ArrayList<>();
            stage = "SESSION";
            for (Map.Entry<String, java.util.List<String>> entry
                    : connection.getHeaderFields().entrySet()) {
                // The status line sits under a null key in the header map, hence the null check.
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                    cookies.addAll(entry.getValue());
                }
            }
            boolean session = false;
            for (String cookie : cookies) {
                // A session cookie whose value is empty, with the name followed directly by a
                // semicolon, does not count.
                if (cookie.startsWith("k1_staff_session=")
                        && !cookie.startsWith("k1_staff_session=;")) session = true;
            }
            // Both a 302/303 and a non-empty session cookie are needed. A 200, or a redirect
            // without the cookie, returns accepted false while still passing back the status,
            // Location and cookies.
            boolean accepted = (status == 302 || status == 303) && session;
            return new LoginResponse(accepted, status,
                    connection.getHeaderField("Location"), cookies);
        } catch (Exception error) {
            throw LoginFailure.from(error, stage);
        } finally {
            connection.disconnect();
        }
    }

    static Response get(String resource, String ifNoneMatch) throws Exception {
        // Each attempt opens a fresh connection, because read disconnects the previous one.
        return NetworkRead.retry(() -> getOnce(resource, ifNoneMatch));
    }

    private static Response getOnce(String resource, String ifNoneMatch) throws Exception {
        long started = OwnerReadTrace.start();
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + "/api/retail-local?" + resource).openConnection();
        connection.setInstanceFollowRedirects(false);
        // Bootstrap reads get a 45 s read timeout instead of 30 s.
        boolean bootstrap = resource.startsWith("resource=bootstrap");
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(bootstrap ? 45_000 : 30_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME);
        // The WebView cookie store lets these reads share the web pages' session; with no cookies
        // the request goes out without a Cookie header.
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        // A non-empty cached ETag makes the read conditional, and read reports an unchanged
        // resource as a 304 with a null body.
        if (ifNoneMatch != null && !ifNoneMatch.isEmpty()) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        try {
            return read(connection);
        } finally {
            // The trace label is the first query parameter without its prefix, so
            // "resource=orders&page=2" gives "orders".
            OwnerReadTrace.end("network", resource.split("&", 2)[0]
                    .replace("resource=", ""), started, 1);
        }
    }

    static Response getPath(String path) throws Exception {
        return NetworkRead.retry(() -> getPathOnce(path));
    }

    /**
     * Same request as getOnce but without the conditional header or timing trace, for an absolute
     * path on the origin.
     */
    private static Response getPathOnce(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME);
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        return read(connection);
    }

    static Response post(String path, JSONObject payload) throws Exception {
        // Only the headquarters message path and a per-message read path pass. The id may hold
        // letters, digits, underscore and hyphen, so "/k1-api/customer-messages/ab_1/read" is
        // accepted, while an id with a slash or dot throws before any connection opens.
        if (!path.equals("/k1-api/headquarters/customer-messages")
                && !path.matches("/k1-api/customer-messages/[a-zA-Z0-9_-]+/read")) {
            throw new IllegalArgumentException("Unsupported operation");
        }
        HttpURLConnection connection = (HttpURLConnection)
                new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(30_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME);
        String cookies = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookies != null) connection.setRequestProperty("Cookie", cookies);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception error) {
            // A failed body write disconnects here because read, which otherwise disconnects, is
            // never reached.
            connection.disconnect();
            throw error;
        }
        return read(connection);
    }

    private static Response read(HttpURLConnection connection) throws Exception {
        try {
            int status = connection.getResponseCode();
            if (status == 304) {
                String scope = connection.getHeaderField("X-K1-Cache-Scope");
                String expires = connection.getHeaderField("X-K1-Session-Expires");
                long expiresAt = 0;
                try {
                    // Long.parseLong also throws NumberFormatException for a null header, so a
                    // missing expiry stays 0.
                    expiresAt = Long.parseLong(expires);
                } catch (RuntimeException ignored) {
                    // A missing or invalid expiry cannot update the offline session.
                }
                return new Response(status, null, connection.getHeaderField("ETag"),
                        scope == null ? "" : scope, expiresAt);
            }
            if (status >= 300 && status < 400 && status != 304) {
                // A redirect is replaced by the status WebSessionPolicy.redirectStatus derives
                // from its Location, with no body or ETag.
                return new Response(
                        WebSessionPolicy.redirectStatus(ORIGIN, connection.getHeaderField("Location")),
                        null, null);
            }
            if (status < 200 || status >= 300) {
                // Other non-success statuses pass through with no body.
                return new Response(status, null, connection.getHeaderField("ETag"));
            }
            String type = connection.getContentType();
            // A success without a JSON content type, such as an HTML page, is reported as status
            // 401 with no body.
            if (type == null || !type.toLowerCase(java.util.Locale.ROOT).contains("application/json")) {
                return new Response(401, null, null);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            long downloadStarted = OwnerReadTrace.start();
            try (InputStream input = NetworkRead.body(connection, connection.getInputStream())) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bodies are capped at 12 MiB.
                    if (output.size() + read > 12 * 1024 * 1024) {
                        throw new IllegalStateException("Response too large");
                    }
                    output.write(buffer, 0, read);
                }
            }
            OwnerReadTrace.end("download", "http", downloadStarted, output.size());
            NetworkRead.complete(connection, output.size());
            long parseStarted = OwnerReadTrace.start();
            // The body must be a JSON object; an array or malformed text throws JSONException to
            // the caller.
            JSONObject parsed = new JSONObject(new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            OwnerReadTrace.end("parse", "http", parseStarted, output.size());
            return new Response(status, parsed, connection.getHeaderField("ETag"));
        } finally {
            connection.disconnect();
        }
    }
}
