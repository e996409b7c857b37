/*
 * Sends JSON, URL-encoded form and multipart requests to the configured API origin, sharing the
 * WebView's CookieManager so native calls use the same session as the web pages. target checks and
 * resolves the path, and connect opens a connection with fixed headers, cookies and a Referer that
 * names the tab and store. Each sending method writes its body and then hands the connection to
 * response, which stores any Set-Cookie headers and turns 304s, redirects and JSON bodies into a
 * Result. Only GET goes through NetworkRead.retry, and redirects are never followed automatically.
 */
package com.alratix.owner;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class NativeHttp {
  /**
   * The two-argument constructor leaves etag null, scope empty and expiry 0; only a 304 in
   * response fills expiresAt from a header.
   */
  static final class Result { final int status; final JSONObject body; final String etag; final String cacheScope; final long expiresAt; Result(int s, JSONObject b) { this(s, b, null, "", 0L); } Result(int s, JSONObject b, String tag, String scope, long expires) { status = s; body = b; etag = tag; cacheScope = scope; expiresAt = expires; } }
  /**
   * field, when set, replaces the uploads map key as the multipart field name; open is called once
   * per write and its stream is closed after copying.
   */
  abstract static class Upload { final String name, mime; String field; Upload(String name, String mime) { this.name = name; this.mime = mime; } abstract InputStream open() throws Exception; }
  static final class Attachment { final String name, mime; final Uri uri; Attachment(String n, String m, Uri u) { name = n; mime = m; uri = u; } }
  private NativeHttp() {}
  /**
   * Accepts /api/ and /k1-api/ paths, and /retail/ paths only when allowedPath passes; backslashes
   * and fragments are rejected. After resolving against API_ORIGIN, the scheme and authority must
   * stay the same and no path segment may be "." or "..", so "/api/../x" throws.
   */
  static URL target(String path) throws Exception { if (path == null || (!path.startsWith("/api/") && !path.startsWith("/k1-api/") && (!path.startsWith("/retail/") || !OwnerNavigationPolicy.allowedPath(Uri.parse(path).getPath()))) || path.contains("\\") || path.contains("#")) throw new IllegalArgumentException("业务地址无效"); URL origin = new URL(BuildConfig.API_ORIGIN), t = new URL(origin, path); if (!origin.getProtocol().equals(t.getProtocol()) || !origin.getAuthority().equals(t.getAuthority()) || t.getPath().matches(".*(?:^|/)\\.\\.?(?:/|$).*")) throw new IllegalArgumentException("业务地址无效"); return t; }
  /**
   * Redirects are turned off so response and form can read 3xx statuses themselves. The Referer is
   * API_ORIGIN plus tabPath with __k1_tab_frame=1 and __k1_tab_store=storeId appended. Nothing is
   * sent yet, so callers can still add headers and a body.
   */
  static HttpURLConnection connect(String method, String path, String tabPath, String storeId) throws Exception { HttpURLConnection c = (HttpURLConnection) target(path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setRequestMethod(method); c.setRequestProperty("Accept", "application/json"); c.setRequestProperty("Origin", BuildConfig.API_ORIGIN); c.setRequestProperty("User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME + " K1RetailNative/1"); String cookie = CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN); if (cookie != null) c.setRequestProperty("Cookie", cookie); c.setRequestProperty("Referer", Uri.parse(BuildConfig.API_ORIGIN + tabPath).buildUpon().appendQueryParameter("__k1_tab_frame", "1").appendQueryParameter("__k1_tab_store", storeId).build().toString()); return c; }
  static Result request(String method, String path, JSONObject body, String tabPath, String storeId) throws Exception { return request(method, path, body, tabPath, storeId, null); }
  /**
   * A non-GET is sent exactly once, so a failed write is not repeated by the retry wrapper.
   */
  static Result request(String method, String path, JSONObject body, String tabPath, String storeId, String etag) throws Exception { return method.equals("GET") ? NetworkRead.retry(() -> requestOnce(method, path, body, tabPath, storeId, etag)) : requestOnce(method, path, body, tabPath, storeId, etag); }
  /**
   * If-None-Match is sent only for a GET with a non-empty etag; any other method needs a non-null
   * body, written as UTF-8 JSON.
   */
  private static Result requestOnce(String method, String path, JSONObject body, String tabPath, String storeId, String etag) throws Exception { HttpURLConnection c = connect(method, path, tabPath, storeId); try { if (method.equals("GET") && etag != null && !etag.isEmpty()) c.setRequestProperty("If-None-Match", etag); if (!method.equals("GET")) { c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } } return response(c); } finally { c.disconnect(); } }
  /**
   * The boundary is "K1" plus a random UUID with dashes removed. Chunked mode streams file data in
   * 8192-byte chunks instead of buffering the whole body. A field whose key matches an upload's
   * map key or its field is skipped, so the file part is the only part with that name. Part names,
   * filenames and MIME types pass through safe before going into headers.
   */
  static Result multipart(String method, String path, JSONObject fields, Map<String, Upload> uploads, String tabPath, String storeId) throws Exception { HttpURLConnection c = connect(method, path, tabPath, storeId); String b = "K1" + UUID.randomUUID().toString().replace("-", ""); c.setDoOutput(true); c.setChunkedStreamingMode(8192); c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b); try { try (OutputStream out = c.getOutputStream()) { Iterator<String> keys = fields.keys(); while (keys.hasNext()) { String k = keys.next(); boolean file = uploads.containsKey(k); for (Upload u : uploads.values()) if (k.equals(u.field)) file = true; if (file) continue; write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + safe(k) + "\"\r\n\r\n" + fields.optString(k) + "\r\n"); } for (Map.Entry<String, Upload> entry : uploads.entrySet()) { Upload u = entry.getValue(); write(out, "--" + b + "\r\nContent-Disposition: form-data; name=\"" + safe(u.field == null ? entry.getKey() : u.field) + "\"; filename=\"" + safe(u.name) + "\"\r\nContent-Type: " + safe(u.mime) + "\r\n\r\n"); try (InputStream i = u.open()) { copy(i, out); } write(out, "\r\n"); } write(out, "--" + b + "--\r\n"); } return response(c); } finally { c.disconnect(); } }
  /**
   * A JSONArray value becomes repeated pairs, so {"tag":["a","b"],"q":"x y"} encodes as
   * tag=a&tag=b&q=x+y. Cookies are stored before the status is checked. A 3xx Location is resolved
   * against API_ORIGIN, must keep its authority, and is mapped to a status by UriResult.
   */
  static Result form(String method, String path, JSONObject fields, String tabPath, String storeId) throws Exception { HttpURLConnection c = connect(method, path, tabPath, storeId); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); try { StringBuilder b = new StringBuilder(); Iterator<String> keys = fields.keys(); while (keys.hasNext()) { String k = keys.next(); Object v = fields.get(k); JSONArray a = v instanceof JSONArray ? (JSONArray) v : null; for (int i = 0; i < (a == null ? 1 : a.length()); i++) { if (b.length() > 0) b.append('&'); b.append(URLEncoder.encode(k, "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(a == null ? v : a.get(i)), "UTF-8")); } } try (OutputStream out = c.getOutputStream()) { out.write(b.toString().getBytes(StandardCharsets.UTF_8)); } int code = c.getResponseCode(); applyCookies(c); if (code >= 300 && code < 400) { URL next = new URL(new URL(BuildConfig.API_ORIGIN), c.getHeaderField("Location")); if (!next.getAuthority().equals(new URL(BuildConfig.API_ORIGIN).getAuthority())) throw new IOException("业务跳转地址无效"); return new UriResult(next).result; } return response(c); } finally { c.disconnect(); } }
  private static void write(OutputStream out, String value) throws IOException { out.write(value.getBytes(StandardCharsets.UTF_8)); }
  /**
   * Copies in 8192-byte reads until end of stream; neither stream is closed here.
   */
  static void copy(InputStream in, OutputStream out) throws IOException { byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n); }
  /**
   * Removes CR, LF and double quotes, so a value cannot close the quoted parameter or start a new
   * header line; a"b.jpg becomes ab.jpg.
   */
  private static String safe(String value) { return value.replace("\r", "").replace("\n", "").replace("\"", ""); }
  /**
   * Checks run in this order: a 503 from redirectStatus, then /store or /store-login (401), then
   * an error query value (400), then an allowed path (200), and otherwise 403. For an allowed
   * /retail/x?success=ok the result is 200 with message "ok" and href "/retail/x?success=ok".
   */
  private static final class UriResult { final Result result; UriResult(URL next) throws Exception { Uri uri = Uri.parse(next.toString()); String error = uri.getQueryParameter("error"), success = uri.getQueryParameter("success"); result = WebSessionPolicy.redirectStatus(BuildConfig.API_ORIGIN, next.toString()) == 503 ? new Result(503, new JSONObject().put("error", "服务暂时不可用，提交结果未确认，请先刷新核对；原输入已保留")) : uri.getPath().equals("/store") || uri.getPath().equals("/store-login") ? new Result(401, new JSONObject().put("error", "请重新登录")) : error != null ? new Result(400, new JSONObject().put("error", error)) : OwnerNavigationPolicy.allowedPath(uri.getPath()) ? new Result(200, new JSONObject().put("message", success == null ? "已保存" : success).put("href", uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getEncodedQuery()))) : new Result(403, new JSONObject().put("error", "当前操作未获授权")); } }
  static Result response(HttpURLConnection c) throws Exception {
    // Reading the status waits for the headers, and that wait is traced. Cookies are stored before
    // any branch, so redirects and errors also update the session.
    long started = OwnerReadTrace.start(); int status = c.getResponseCode(); OwnerReadTrace.end("headers", "native-http", started, 1); applyCookies(c);
    // A 304 has no body; a missing or non-numeric expiry header makes parseLong throw, which
    // leaves expiresAt at 0.
    if (status == 304) { long expiresAt; try { expiresAt = Long.parseLong(c.getHeaderField("X-K1-Session-Expires")); } catch (RuntimeException ignored) { expiresAt = 0; } return new Result(status, new JSONObject(), c.getHeaderField("ETag"), c.getHeaderField("X-K1-Cache-Scope"), expiresAt); }
    if (status >= 300 && status < 400) {
      // The status returned for a redirect comes from redirectStatus on the Location, and the
      // message depends on whether it is 503.
      int redirect = WebSessionPolicy.redirectStatus(BuildConfig.API_ORIGIN, c.getHeaderField("Location"));
      return new Result(redirect, new JSONObject().put("error", redirect == 503 ? "服务暂时不可用，请稍后重试" : "登录已失效，请重新登录"));
    }
    // Error statuses also throw here if their content type is not JSON.
    String type = c.getContentType(); if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json")) throw new IOException("业务服务没有返回有效数据");
    InputStream raw = status >= 400 ? c.getErrorStream() : c.getInputStream();
    if (raw == null) return new Result(status, new JSONObject(), c.getHeaderField("ETag"), c.getHeaderField("X-K1-Cache-Scope"), 0L);
    // The whole body is buffered before parsing, and NetworkRead.complete receives its byte count.
    // A top-level value that is not an object is wrapped, so [1,2] becomes {"items":[1,2]}.
    try (InputStream in = NetworkRead.body(c, raw); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { started = OwnerReadTrace.start(); copy(in, buffer); NetworkRead.complete(c, buffer.size()); OwnerReadTrace.end("download", "native-http", started, buffer.size()); started = OwnerReadTrace.start(); Object value = new JSONTokener(buffer.toString(StandardCharsets.UTF_8.name())).nextValue(); JSONObject body = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("items", value); OwnerReadTrace.end("parse", "native-http", started, buffer.size()); return new Result(status, body, c.getHeaderField("ETag"), c.getHeaderField("X-K1-Cache-Scope"), 0L); } }
  /**
   * Header names are matched case-insensitively, and the status line's null key is skipped; every
   * Set-Cookie value is stored under API_ORIGIN.
   */
  private static void applyCookies(HttpURLConnection c) { for (Map.Entry<String, List<String>> entry : c.getHeaderFields().entrySet()) if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) for (String value : entry.getValue()) CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, value); }
}
