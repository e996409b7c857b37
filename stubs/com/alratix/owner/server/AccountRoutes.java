// Stand-in for the app's server, not the real one: sign-in, sign-out and the web store selection.
package com.alratix.owner.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

final class AccountRoutes {
    private AccountRoutes() {}

    static void register(StubServer server) {
        server.route("POST", "/store-login", AccountRoutes::login);
        server.route("*", "/store-logout", AccountRoutes::logout);
        server.route("POST", "/retail/stores/select", AccountRoutes::selectStore);
    }

    /**
     * Form organizationCode, username, password, mobileApp=1. Right: 302 with the session cookie.
     * Wrong: 302 back to /store-login?error=<message>; the app shows that text as it is.
     */
    static void login(Call call) throws Exception {
        Map<String, String> form = call.form();
        String org = form.getOrDefault("organizationCode", "").trim();
        String user = form.getOrDefault("username", "").trim().toLowerCase();
        String password = form.getOrDefault("password", "");
        Data data = call.data();
        String mobile = "1".equals(form.get("mobileApp")) ? "&mobileApp=1" : "";
        if (org.isEmpty() || user.isEmpty() || password.isEmpty()) {
            call.redirect("/store-login?error=" + encode("请填写企业代码、员工账号和密码") + mobile);
            return;
        }
        Data.Staff staff = data.staff.get(user);
        if (!org.equalsIgnoreCase(data.orgCode)) {
            call.redirect("/store-login?error=" + encode("企业代码不存在") + mobile);
            return;
        }
        if (staff == null || !staff.password.equals(password)) {
            call.redirect("/store-login?error=" + encode("账号或密码错误") + mobile);
            return;
        }
        Sessions.Session old = call.session();
        if (old != null) call.server.sessions.drop(old.token);
        Sessions.Session session = call.server.sessions.create(staff);
        call.addHeader("Set-Cookie", sessionCookie(session.token, session.expiresAt, call.data().now()));
        call.redirect(staff.headquarters ? "/retail/headquarters?mobileApp=1" : "/retail?mobileApp=1");
    }

    static String sessionCookie(String token, long expiresAt, Instant now) {
        long maxAge = Math.max(0, (expiresAt - now.toEpochMilli()) / 1000);
        return Sessions.COOKIE + "=" + token + "; Path=/; Max-Age=" + maxAge + "; Expires="
                + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(expiresAt).atOffset(ZoneOffset.UTC))
                + "; HttpOnly; SameSite=Lax";
    }

    static void logout(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session != null) call.server.sessions.drop(session.token);
        call.addHeader("Set-Cookie", Sessions.COOKIE + "=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
        call.redirect("/store-login");
    }

    /** Form storeId, returnTo, mobileApp=1: makes the store the session's active one, then 302 to returnTo. */
    static void selectStore(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) {
            call.redirect("/store-login");
            return;
        }
        Map<String, String> form = call.form();
        String returnTo = form.getOrDefault("returnTo", "");
        if (!returnTo.startsWith("/") || returnTo.startsWith("//") || returnTo.contains("\\")) returnTo = "/retail?mobileApp=1";
        Sessions.Workspace chosen = call.server.sessions.resolve(session.staff,
                Map.of("storeId", form.getOrDefault("storeId", "")), null);
        if (chosen == null) {
            call.redirect(returnTo + (returnTo.contains("?") ? "&" : "?") + "error=" + encode("没有权限访问该门店"));
            return;
        }
        session.workspace = chosen;
        call.redirect(returnTo);
    }

    static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }
}
