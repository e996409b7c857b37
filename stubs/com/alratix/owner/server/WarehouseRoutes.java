// Stand-in for the app's server, not the real one: the warehouse flow read
// (GET /api/retail/public-warehouses?warehouseId=&operation=flow&days=N), from generated movements.
package com.alratix.owner.server;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WarehouseRoutes {
    private WarehouseRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/api/retail/public-warehouses", WarehouseRoutes::flow);
    }

    static void flow(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        Data data = call.data();
        Data.Warehouse w = data.warehouses.get(call.query("warehouseId"));
        if (w == null || !call.server.sessions.warehouseIds(session.staff).contains(w.id)) {
            call.json(403, Json.obj("error", "没有权限访问该仓库", "message", "没有权限访问该仓库，请联系总部管理员"));
            return;
        }
        if (!call.query("operation").equals("flow")) { call.error(400, "unsupported operation"); return; }
        int days = MessageRoutes.parse(call.query("days"), 15, 1, 90);
        Instant now = data.now();
        LocalDate today = LocalDate.ofInstant(now, data.zone);
        List<Object> series = new ArrayList<>();
        Map<String, long[]> toStores = new LinkedHashMap<>();
        long outboundTotal = 0;
        int discrepancies = 0;
        List<Data.Movement> todays = new ArrayList<>();
        for (LocalDate d = today.minusDays(days - 1L); !d.isAfter(today); d = d.plusDays(1)) {
            long in = 0, out = 0, inOrders = 0, outOrders = 0;
            for (Data.Movement m : data.movements(w.id, d)) {
                if (m.at.isAfter(now)) continue;
                if (d.equals(today)) todays.add(m);
                if (m.type.equals("INBOUND")) {
                    in += m.total();
                    inOrders++;
                    if (m.discrepancy && !d.isBefore(today.minusDays(6))) discrepancies++;
                } else {
                    out += m.total();
                    outOrders++;
                    toStores.computeIfAbsent(m.storeId, k -> new long[1])[0] += m.total();
                    outboundTotal += m.total();
                }
            }
            series.add(Json.obj("date", d.toString(), "inboundPcs", in, "outboundPcs", out,
                    "inboundOrders", inOrders, "outboundOrders", outOrders));
        }
        Map<String, Object> todayTotals = Json.map(series.get(series.size() - 1));
        List<Object> stores = new ArrayList<>();
        for (Map.Entry<String, long[]> e : toStores.entrySet())
            stores.add(Json.obj("storeId", e.getKey(), "name", data.store(e.getKey()).name, "pcs", e.getValue()[0],
                    "shareBps", Figures.bps(e.getValue()[0], outboundTotal)));
        Map<String, long[]> byCategory = new LinkedHashMap<>();
        long stockTotal = 0, productCount = 0;
        for (Data.Product p : data.products.values()) {
            int pcs = p.stock.getOrDefault(w.id, 0);
            if (pcs <= 0) continue;
            List<Data.Category> path = data.path("SYSTEM", p.systemCategory);
            long[] v = byCategory.computeIfAbsent(path.isEmpty() ? "其他" : path.get(0).name, k -> new long[2]);
            v[0] += pcs;
            v[1]++;
            stockTotal += pcs;
            productCount++;
        }
        List<Object> categories = new ArrayList<>();
        for (Map.Entry<String, long[]> e : byCategory.entrySet())
            categories.add(Json.obj("name", e.getKey(), "pcs", e.getValue()[0], "productCount", e.getValue()[1],
                    "count", e.getValue()[1], "shareBps", Figures.bps(e.getValue()[0], stockTotal)));
        List<Object> movements = new ArrayList<>();
        todays.sort((a, b) -> b.at.compareTo(a.at));
        for (Data.Movement m : todays)
            for (Map.Entry<Data.Product, Integer> line : m.pcs.entrySet())
                movements.add(Json.obj("time", m.at.truncatedTo(ChronoUnit.SECONDS).toString(), "productName", line.getKey().name,
                        "deltaPcs", m.type.equals("INBOUND") ? line.getValue() : -line.getValue(), "type", m.type,
                        "documentNo", m.number, "storeId", m.storeId));
        int toReceive = 0, toShip = 0;
        for (LocalDate d = today; !d.isAfter(today.plusDays(2)); d = d.plusDays(1))
            for (Data.Movement m : movementsAhead(data, w, d, today))
                if (m.at.isAfter(now)) { if (m.type.equals("INBOUND")) toReceive++; else if (d.equals(today)) toShip++; }
        call.json(200, Json.obj("warehouse", Json.obj("id", w.id, "name", w.name), "days", days, "timeZone", data.zone.getId(),
                "series", series,
                "today", Json.obj("inboundPcs", todayTotals.get("inboundPcs"), "inboundOrders", todayTotals.get("inboundOrders"),
                        "outboundPcs", todayTotals.get("outboundPcs"), "outboundOrders", todayTotals.get("outboundOrders")),
                "stock", Json.obj("totalPcs", stockTotal, "productCount", productCount, "categories", categories),
                "outbound", Json.obj("totalPcs", outboundTotal, "stores", stores),
                "movements", movements,
                "todos", Json.obj("toReceive", toReceive, "toShip", toShip, "discrepancy", discrepancies)));
    }

    /** Today's movements, and the receipts planned for the next days (not generated as movements yet). */
    private static List<Data.Movement> movementsAhead(Data data, Data.Warehouse w, LocalDate d, LocalDate today) {
        if (!d.isAfter(today)) return data.movements(w.id, d);
        List<Data.Movement> planned = new ArrayList<>();
        if (Math.floorMod(d.toEpochDay(), w.restockEveryDays) == 0) {
            Data.Movement m = new Data.Movement();
            m.type = "INBOUND";
            m.at = data.at(d, 14, 0, 0);
            planned.add(m);
        }
        return planned;
    }
}
