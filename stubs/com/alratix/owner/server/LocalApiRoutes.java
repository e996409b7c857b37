// Stand-in for the app's server, not the real one: GET /api/retail-local?resource=..., the
// app's read endpoint, in its envelope {cacheScope, session, data} with ETag and 304 replies.
package com.alratix.owner.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class LocalApiRoutes {
    private LocalApiRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/api/retail-local", LocalApiRoutes::read);
    }

    static void read(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) {
            call.error(401, "请重新登录");
            return;
        }
        String resource = call.query("resource");
        Sessions.Workspace ws = call.server.sessions.resolve(session.staff, call.query, session.workspace);
        if (ws == null) {
            call.error(403, "该工作区没有权限查看");
            return;
        }
        Data data = call.data();
        Figures figures = new Figures(data, session.staff, ws, call.query);
        Object payload;
        switch (resource) {
            case "bootstrap" -> {
                session.workspace = ws;
                payload = bootstrap(call.server, session, ws, figures);
            }
            case "workspace-tree" -> payload = workspaceTree(call.server, session.staff);
            case "dashboard" -> payload = figures.dashboard(call.cookie("k1_report_cards"));
            case "calendar" -> payload = figures.calendar(session.cacheScope);
            case "category" -> payload = figures.categoryAnalysis();
            case "transactions" -> payload = figures.transactions();
            case "report" -> {
                String view = call.query("view");
                if (!session.staff.reports.contains(view) || (view.equals("PROFIT") && !session.staff.profitVisible)) {
                    call.error(403, "没有权限查看该报表");
                    return;
                }
                payload = figures.report(view);
                if (payload == null) {
                    call.error(400, "该报表没有原生数据：" + view);
                    return;
                }
            }
            case "products" -> payload = figures.catalog(false);
            case "inventory" -> payload = figures.catalog(true);
            case "messages" -> payload = MessageRoutes.list(call, session, ws);
            default -> {
                call.error(404, "unknown resource: " + resource);
                return;
            }
        }
        Map<String, Object> envelope = Json.obj("cacheScope", session.cacheScope,
                "session", Json.obj("expiresAt", session.expiresAt, "organizationId", data.orgId, "userId", session.staff.id),
                "data", payload);
        if (resource.equals("bootstrap")) envelope.put("contractVersion", 1);
        sendCached(call, session, envelope);
    }

    /** JSON with an ETag of its bytes; a matching If-None-Match gets 304 with the scope and expiry. */
    static void sendCached(Call call, Sessions.Session session, Object body) throws Exception {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + Sessions.sha256(new String(bytes, StandardCharsets.UTF_8)).substring(0, 32) + "\"";
        call.addHeader("ETag", etag);
        call.addHeader("X-K1-Cache-Scope", session.cacheScope);
        call.addHeader("X-K1-Session-Expires", String.valueOf(session.expiresAt));
        String match = call.header("If-None-Match");
        if (match != null && (match.trim().equals(etag) || match.trim().equals("W/" + etag))) {
            call.send(304, null, null);
            return;
        }
        call.addHeader("x-k1-body-bytes", String.valueOf(bytes.length));
        call.send(200, "application/json; charset=utf-8", bytes);
    }

    static Map<String, Object> bootstrap(StubServer server, Sessions.Session session, Sessions.Workspace ws, Figures figures) {
        Data data = server.data;
        Data.Staff staff = session.staff;
        List<Object> stores = new ArrayList<>(), warehouses = new ArrayList<>(), reports = new ArrayList<>();
        for (String id : server.sessions.storeIds(staff)) {
            Data.Store s = data.store(id);
            stores.add(Json.obj("id", s.id, "name", s.name, "shortName", s.shortName));
        }
        for (String id : server.sessions.warehouseIds(staff)) warehouses.add(Json.obj("id", id, "name", data.warehouses.get(id).name));
        for (Object o : Json.array(data.raw.get("reports")))
            if (staff.reports.contains(Json.str(Json.map(o), "value", ""))) reports.add(o);
        List<Object> centers = new ArrayList<>(), branches = new ArrayList<>();
        for (Data.Branch b : data.branches) {
            boolean any = false;
            for (Data.Center c : b.centers)
                if (!server.sessions.visible(staff, c).isEmpty()) { centers.add(c.id); any = true; }
            if (any) branches.add(b.id);
        }
        boolean many = stores.size() > 1 || staff.headquarters;
        return Json.obj(
                "today", figures.today.toString(),
                "timeZone", data.zone.getId(),
                "activeStoreId", ws.storeId(),
                "workspaceAccess", Json.obj("headquarters", staff.headquarters, "profitCenterIds", centers, "branchIds", branches),
                "activeWorkspace", Json.obj("mode", ws.mode(), "profitCenterId", ws.profitCenterId(), "branchId", ws.branchId(),
                        "name", ws.name(), "storeIds", ws.storeIds()),
                "stores", stores,
                "warehouses", warehouses,
                "profile", Json.obj("organizationName", data.orgName, "organizationCode", data.orgCode,
                        "displayName", staff.displayName, "username", staff.username, "role", staff.role),
                "reports", reports,
                "reportGroups", data.raw.get("reportGroups"),
                "storeComparisonHref", many && staff.reports.contains("STORES") ? "/retail/reports?view=STORES&preset=TODAY" : null,
                "mobileEntryHref", "/retail?mobileApp=1",
                "canManageStaff", staff.canManageStaff,
                "canSendMessages", staff.canSendMessages,
                "messageRecipients", staff.canSendMessages ? stores : List.of(),
                "workbench", data.raw.get("workbench"),
                "myLinks", data.raw.get("myLinks"));
    }

    static Map<String, Object> workspaceTree(StubServer server, Data.Staff staff) {
        Data data = server.data;
        List<Object> branches = new ArrayList<>(), direct = new ArrayList<>(), hqWarehouses = new ArrayList<>();
        List<String> allowedWarehouses = server.sessions.warehouseIds(staff);
        for (Data.Branch b : data.branches) {
            List<Object> centers = new ArrayList<>();
            boolean branchAccessible = false;
            for (Data.Center c : b.centers) {
                List<Object> stores = new ArrayList<>(), warehouses = new ArrayList<>();
                for (String id : server.sessions.visible(staff, c)) stores.add(Json.obj("id", id, "name", data.store(id).name));
                for (String id : c.warehouseIds)
                    if (allowedWarehouses.contains(id)) warehouses.add(Json.obj("id", id, "name", data.warehouses.get(id).name));
                branchAccessible |= !stores.isEmpty();
                centers.add(Json.obj("id", c.id, "name", c.name, "accessible", !stores.isEmpty(), "stores", stores, "warehouses", warehouses));
            }
            branches.add(Json.obj("id", b.id, "name", b.name, "accessible", branchAccessible, "centers", centers));
        }
        for (String id : server.sessions.storeIds(staff))
            if (data.store(id).centerId == null) direct.add(Json.obj("id", id, "name", data.store(id).name));
        if (staff.headquarters)
            for (String id : allowedWarehouses) hqWarehouses.add(Json.obj("id", id, "name", data.warehouses.get(id).name));
        return Json.obj("headquarters", Json.obj("name", data.hqName, "available", staff.headquarters),
                "branches", branches, "stores", direct, "headquartersWarehouses", hqWarehouses);
    }
}
