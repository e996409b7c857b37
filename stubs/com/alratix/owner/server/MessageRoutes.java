// Stand-in for the app's server, not the real one: store messages (list, mark read, and
// headquarters sending to stores, idempotent on clientRequestId).
package com.alratix.owner.server;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MessageRoutes {
    private MessageRoutes() {}

    static void register(StubServer server) {
        server.route("POST", "/k1-api/customer-messages/*/read", MessageRoutes::markRead);
        server.route("POST", "/k1-api/headquarters/customer-messages", MessageRoutes::send);
    }

    /** Messages addressed to a store of the workspace and already sent, newest first. */
    static List<Data.Message> visible(Data data, Sessions.Workspace ws) {
        Instant now = data.now();
        List<Data.Message> out = new ArrayList<>();
        for (Data.Message m : data.messages)
            if (!m.createdAt.isAfter(now) && m.storeIds.stream().anyMatch(ws.storeIds()::contains)) out.add(m);
        out.sort(Comparator.comparing((Data.Message m) -> m.createdAt).reversed().thenComparing(m -> m.id));
        return out;
    }

    static Map<String, Object> row(Data data, Data.Message m, String userId) {
        List<Object> names = new ArrayList<>();
        for (String id : m.storeIds) if (data.store(id) != null) names.add(data.store(id).shortName);
        Instant read = m.readBy.get(userId);
        return Json.obj("id", m.id, "title", m.title, "body", m.body, "sender_label", m.sender,
                "created_at", m.createdAt.truncatedTo(ChronoUnit.SECONDS).toString(),
                "read_at", read == null ? null : read.truncatedTo(ChronoUnit.SECONDS).toString(),
                "store_ids", m.storeIds, "store_names", names);
    }

    /** data for resource=messages&limit=&offset=. */
    static Map<String, Object> list(Call call, Sessions.Session session, Sessions.Workspace ws) {
        Data data = call.data();
        List<Data.Message> all = visible(data, ws);
        int limit = parse(call.query("limit"), 50, 1, 200), offset = parse(call.query("offset"), 0, 0, Integer.MAX_VALUE);
        List<Object> items = new ArrayList<>();
        for (Data.Message m : all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit)))
            items.add(row(data, m, session.staff.id));
        long unread = all.stream().filter(m -> !m.readBy.containsKey(session.staff.id)).count();
        boolean more = offset + limit < all.size();
        return Json.obj("items", items, "total", all.size(), "unread_count", unread, "has_more", more,
                "next_offset", more ? offset + limit : null);
    }

    static void markRead(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        String id = call.segments[2];
        Data data = call.data();
        Sessions.Workspace everything = new Sessions.Workspace("STORE", "", "", "", "", new ArrayList<>(session.staff.stores));
        for (Data.Message m : visible(data, everything)) {
            if (!m.id.equals(id)) continue;
            m.readBy.putIfAbsent(session.staff.id, data.now());
            call.json(200, row(data, m, session.staff.id));
            return;
        }
        call.error(404, "消息不存在");
    }

    static void send(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        if (!session.staff.canSendMessages) { call.error(403, "没有发送信息的权限"); return; }
        Map<String, Object> body = call.json();
        String title = Json.str(body, "title", "").trim(), text = Json.str(body, "body", "").trim();
        String requestId = Json.str(body, "clientRequestId", "").trim();
        List<String> stores = Json.strings(body.get("storeIds"));
        List<String> allowed = call.server.sessions.storeIds(session.staff);
        if (title.isEmpty() || text.isEmpty() || stores.isEmpty() || requestId.isEmpty() || !allowed.containsAll(stores)) {
            call.error(400, "请填写标题、内容并选择有权限的接收门店");
            return;
        }
        Data data = call.data();
        synchronized (data.messages) {
            for (Data.Message m : data.messages)
                if (requestId.equals(m.clientRequestId) && session.staff.id.equals(m.senderUserId)) {
                    call.json(200, Json.obj("created", false, "message", row(data, m, session.staff.id)));
                    return;
                }
            Data.Message m = new Data.Message();
            m.id = "msg-" + (data.messages.size() + 1) + "-" + Sessions.sha256(requestId).substring(0, 8);
            m.title = title;
            m.body = text;
            m.sender = session.staff.displayName;
            m.senderUserId = session.staff.id;
            m.clientRequestId = requestId;
            m.createdAt = data.now();
            m.storeIds = stores;
            m.readBy.put(session.staff.id, m.createdAt);
            data.messages.add(m);
            call.json(201, Json.obj("created", true, "message", row(data, m, session.staff.id)));
        }
    }

    static int parse(String value, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
