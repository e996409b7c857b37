// Stand-in for the app's server, not the real one: one HTTP exchange as route handlers see it
// (query, form and JSON bodies, cookies, the session, and JSON or redirect replies).
package com.alratix.owner.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Call {
    public final HttpExchange exchange;
    public final StubServer server;
    public final String method, path;
    /** The path's segments, so "/a/b" gives ["a", "b"]; handlers of "*" patterns read them. */
    public final String[] segments;
    public final Map<String, String> query;
    private byte[] body;
    private boolean answered;

    Call(HttpExchange exchange, StubServer server) {
        this.exchange = exchange;
        this.server = server;
        method = exchange.getRequestMethod().toUpperCase();
        path = exchange.getRequestURI().getPath();
        segments = path.replaceAll("^/+|/+$", "").split("/");
        query = decodeForm(exchange.getRequestURI().getRawQuery());
    }

    public Data data() { return server.data; }

    public String query(String name) { return query.getOrDefault(name, ""); }

    public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    public byte[] body() throws IOException {
        if (body == null) body = exchange.getRequestBody().readAllBytes();
        return body;
    }

    /** An application/x-www-form-urlencoded body; for a repeated name the last value wins. */
    public Map<String, String> form() throws IOException {
        return decodeForm(new String(body(), StandardCharsets.UTF_8));
    }

    /** A JSON object body, or an empty map when the body is empty or not an object. */
    public Map<String, Object> json() throws IOException {
        String text = new String(body(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new LinkedHashMap<>() : Json.map(Json.parse(text));
    }

    public String cookie(String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers)
            for (String part : header.split(";")) {
                String item = part.trim();
                if (item.startsWith(name + "=")) return item.substring(name.length() + 1);
            }
        return null;
    }

    /** The live staff session of the request's cookie, or null. */
    public Sessions.Session session() { return server.sessions.find(cookie(Sessions.COOKIE)); }

    public void addHeader(String name, String value) { exchange.getResponseHeaders().add(name, value); }

    public boolean answered() { return answered; }

    public void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public void error(int status, String message) throws IOException { json(status, Json.obj("error", message)); }

    public void redirect(String location) throws IOException {
        addHeader("Location", location);
        send(302, null, null);
    }

    /** Sends the reply; a null body sends none (as a 302 or 304 needs). */
    public void send(int status, String type, byte[] bytes) throws IOException {
        answered = true;
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Cache-Control", "private, no-cache");
        boolean empty = bytes == null || status == 304 || method.equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        exchange.close();
    }

    public static Map<String, String> decodeForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }
}
