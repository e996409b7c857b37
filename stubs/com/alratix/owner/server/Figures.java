// Stand-in for the app's server, not the real one: every figure the owner app reads (dashboard,
// calendar, categories, transactions, reports, product and inventory lists), computed from the
// stand-in's data for the asked period and workspace. Money is integer cents, shares basis points.
package com.alratix.owner.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

final class Figures {
    static final String[][] CARDS = {
        {"BUSINESS_RECEIVED", "营业净实收", "money"}, {"TOTAL_RECEIVED", "总实收", "money"}, {"COST", "成本", "money"},
        {"GROSS_PROFIT", "销售毛利", "money"}, {"GROSS_MARGIN", "毛利率", "percent"}, {"NET_SALES", "净销售", "money"},
        {"GROSS_SALES", "销售额", "money"}, {"DISCOUNT", "折扣", "money"}, {"ORDER_COUNT", "订单数", "number"}};
    static final List<String> PROFIT_CARDS = List.of("COST", "GROSS_PROFIT", "GROSS_MARGIN");

    final Data data;
    final Data.Staff staff;
    final Sessions.Workspace ws;
    final Map<String, String> q;
    /** One clock reading per request, so every figure of a reply agrees with its cursor. */
    final Instant now;
    final LocalDate today;

    Figures(Data data, Data.Staff staff, Sessions.Workspace ws, Map<String, String> q) {
        this.data = data;
        this.staff = staff;
        this.ws = ws;
        this.q = q;
        this.now = data.now();
        this.today = LocalDate.ofInstant(now, data.zone);
    }

    /** [start, end) of from..through, ending now at the latest. */
    record Period(LocalDate from, LocalDate through, Instant start, Instant end) {
        boolean singleDay() { return from.equals(through); }
    }

    /** Sums of documents; a return's amounts are negative, its refunds count positive in ref. */
    static final class Tot {
        long gross, salesNet, net, cost, pcs, orders, returns;
        final long[] recv = new long[2], ref = new long[2];

        static Tot of(Iterable<Data.Doc> docs) {
            Tot t = new Tot();
            for (Data.Doc d : docs) t.add(d);
            return t;
        }

        void add(Data.Doc d) {
            net += d.net();
            cost += d.cost();
            pcs += d.pcs();
            for (int m = 0; m < 2; m++) if (d.sale()) recv[m] += d.pay[m]; else ref[m] -= d.pay[m];
            if (d.sale()) { orders++; gross += d.gross(); salesNet += d.net(); } else returns++;
        }

        long received() { return recv[0] + recv[1]; }
        long refunded() { return ref[0] + ref[1]; }
        long netReceived() { return received() - refunded(); }
        long profit() { return net - cost; }
    }

    // ---- periods and helpers -------------------------------------------------------------

    Period period() {
        LocalDate from = date("from", today), through = date("through", from);
        if (through.isBefore(from) || ChronoUnit.DAYS.between(from, through) > 366)
            throw new IllegalArgumentException("from..through must be 1 to 367 days");
        return span(from, through);
    }

    private LocalDate date(String name, LocalDate fallback) {
        String value = q.getOrDefault(name, "");
        try {
            return value.isEmpty() ? fallback : LocalDate.parse(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad date " + name + "=" + value);
        }
    }

    Period span(LocalDate from, LocalDate through) {
        Instant start = data.startOf(from), end = data.startOf(through.plusDays(1));
        if (end.isAfter(now)) end = now.isBefore(start) ? start : now;
        return new Period(from, through, start, end);
    }

    /** The comparison period; when this one ends early (today), that one ends as early in its last day. */
    Period compare(Period p, String how) {
        long days = ChronoUnit.DAYS.between(p.from, p.through) + 1;
        boolean previous = how.equals("PREVIOUS");
        LocalDate from = previous ? p.from.minusDays(days) : p.from.minusYears(1);
        LocalDate through = previous ? p.through.minusDays(days) : p.through.minusYears(1);
        Period c = span(from, through);
        Duration cut = Duration.between(p.end, data.startOf(p.through.plusDays(1)));
        Instant end = data.startOf(through.plusDays(1)).minus(cut);
        return new Period(from, through, c.start, end.isBefore(c.start) ? c.start : end.isAfter(c.end) ? c.end : end);
    }

    List<Data.Doc> docs(Period p) { return data.docs(ws.storeIds(), p.start, p.end); }

    int intParam(String name, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(q.getOrDefault(name, ""))));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static long bps(long part, long total) { return total == 0 ? 0 : Math.round(part * 10_000.0 / total); }

    static Double rate(Double current, Double prior) {
        if (current == null || prior == null || prior == 0) return null;
        return Math.round((current - prior) / Math.abs(prior) * 10_000) / 10_000.0;
    }

    Object profit(long cents) { return staff.profitVisible ? (Object) cents : null; }

    Map<String, Object> permissions() {
        return Json.obj("profitVisible", staff.profitVisible, "inventoryValueVisible", staff.inventoryValueVisible);
    }

    /** Pieces of the product in stock at the workspace's stores. */
    long stock(Data.Product p) {
        long pcs = 0;
        for (String id : ws.storeIds()) pcs += p.stock.getOrDefault(id, 0);
        return pcs;
    }

    /** Per product: {pcs, net sales, cost, documents}. */
    static Map<Data.Product, long[]> byProduct(List<Data.Doc> docs) {
        Map<Data.Product, long[]> out = new LinkedHashMap<>();
        for (Data.Doc d : docs) {
            Set<Data.Product> seen = new HashSet<>();
            for (Data.Line l : d.lines) {
                long[] v = out.computeIfAbsent(l.product, k -> new long[4]);
                v[0] += l.pcs;
                v[1] += l.net;
                v[2] += l.cost;
                if (d.sale() && seen.add(l.product)) v[3]++;
            }
        }
        return out;
    }

    static String hourLabel(int hour) { return String.format(Locale.ROOT, "%02d:00", hour); }

    static Map<String, Object> pagination(int page, int size, int total) {
        int pages = (int) Math.max(1, ((long) total + size - 1) / size);
        return Json.obj("page", page, "page_size", size, "total", total, "page_count", pages, "total_pages", pages);
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return all.subList(from, Math.min(all.size(), from + size));
    }

    String time(Instant instant) { return instant.truncatedTo(ChronoUnit.SECONDS).toString(); }

    // ---- dashboard -----------------------------------------------------------------------

    Map<String, Object> dashboard(String reportCardsCookie) {
        Period p = period();
        List<Data.Doc> docs = docs(p);
        Tot t = Tot.of(docs);
        List<String> chosen = new ArrayList<>(List.of("BUSINESS_RECEIVED", "TOTAL_RECEIVED", "COST", "GROSS_PROFIT", "GROSS_MARGIN"));
        String comparison = "PREVIOUS";
        if (reportCardsCookie != null && !reportCardsCookie.isEmpty()) {
            try {
                Map<String, Object> setting = Json.map(Json.parse(URLDecoder.decode(reportCardsCookie, StandardCharsets.UTF_8)));
                if (setting.get("cards") instanceof List) chosen = Json.strings(setting.get("cards"));
                comparison = Json.str(setting, "comparison", comparison);
            } catch (RuntimeException ignored) {
                // An unreadable setting falls back to the defaults.
            }
        }
        if (!List.of("NONE", "PREVIOUS", "SAME_PERIOD").contains(comparison)) comparison = "PREVIOUS";
        Tot prior = comparison.equals("NONE") ? null : Tot.of(docs(compare(p, comparison)));
        List<Object> cards = new ArrayList<>();
        for (String[] def : CARDS) {
            if (!chosen.contains(def[0]) || (PROFIT_CARDS.contains(def[0]) && !staff.profitVisible)) continue;
            Double value = cardValue(def[0], t);
            Map<String, Object> card = Json.obj("key", def[0], "label", def[1], "value", value, "format", def[2],
                    "comparisonLabel", prior == null ? null : comparison.equals("PREVIOUS") ? "环比" : "同期",
                    "comparisonRate", prior == null ? null : rate(value, cardValue(def[0], prior)));
            if (def[0].equals("BUSINESS_RECEIVED") || def[0].equals("TOTAL_RECEIVED")) {
                boolean net = def[0].equals("BUSINESS_RECEIVED");
                List<Object> methods = new ArrayList<>();
                for (int m = 0; m < 2; m++) {
                    double v = net ? t.recv[m] - t.ref[m] : t.recv[m];
                    Double before = prior == null ? null : (double) (net ? prior.recv[m] - prior.ref[m] : prior.recv[m]);
                    methods.add(Json.obj("method", Data.METHODS[m], "value", (long) v, "comparisonRate", rate(v, before)));
                }
                card.put("paymentMethods", methods);
            }
            cards.add(card);
        }
        String mode = "MERCHANT".equals(q.get("dashboardCategoryMode")) ? "MERCHANT" : "SYSTEM";
        Map<String, Object> trends = Json.obj("daily", daily(p));
        if (p.singleDay()) trends.put("hourly", Json.obj("hours", hourly(p, docs)));
        Map<String, Object> analytics = Json.obj(
                "dashboard", Json.obj("mode", mode, "grouping", "NAME", "permissions", permissions(),
                        "coreCategories", coreCategories(mode, docs)),
                "summary", summary(t),
                "payment_status", "COMPLETE", "unallocated_received_cents", 0, "unallocated_refunded_cents", 0,
                "payments", payments(t),
                "trends", trends,
                "time", Json.obj("hours", hours(docs)),
                "products", products(docs));
        if (!ws.mode().equals("STORE")) analytics.put("store_comparison", storeComparison(docs));
        return Json.obj("from", p.from.toString(), "through", p.through.toString(), "timeZone", data.zone.getId(),
                "comparison", comparison, "cards", cards, "analytics", analytics);
    }

    static Double cardValue(String key, Tot t) {
        return switch (key) {
            case "BUSINESS_RECEIVED" -> (double) t.netReceived();
            case "TOTAL_RECEIVED" -> (double) t.received();
            case "COST" -> (double) t.cost;
            case "GROSS_PROFIT" -> (double) t.profit();
            case "GROSS_MARGIN" -> t.net == 0 ? null : Math.round(t.profit() * 10_000.0 / t.net) / 10_000.0;
            case "NET_SALES" -> (double) t.net;
            case "GROSS_SALES" -> (double) t.gross;
            case "DISCOUNT" -> (double) (t.gross - t.salesNet);
            case "ORDER_COUNT" -> (double) t.orders;
            default -> null;
        };
    }

    Map<String, Object> summary(Tot t) {
        return Json.obj("order_count", t.orders, "return_count", t.returns, "quantity_pcs", t.pcs,
                "gross_sales_cents", t.gross, "net_sales_cents", t.net, "received_cents", t.received(),
                "refunded_cents", t.refunded(), "net_received_cents", t.netReceived(),
                "sales_cost_cents", profit(t.cost), "gross_profit_cents", profit(t.profit()),
                "gross_margin_bps", staff.profitVisible ? (Object) bps(t.profit(), t.net) : null);
    }

    static List<Object> payments(Tot t) {
        List<Object> out = new ArrayList<>();
        for (int m = 0; m < 2; m++)
            out.add(Json.obj("payment_method", Data.METHODS[m], "received_cents", t.recv[m],
                    "refunded_cents", t.ref[m], "net_cents", t.recv[m] - t.ref[m]));
        return out;
    }

    /** Hour buckets {net received, net sales, orders} of documents. */
    static long[][] perHour(List<Data.Doc> docs) {
        long[][] hours = new long[24][3];
        for (Data.Doc d : docs) {
            hours[d.hour][0] += d.pay[0] + d.pay[1];
            hours[d.hour][1] += d.net();
            if (d.sale()) hours[d.hour][2]++;
        }
        return hours;
    }

    /** One day against the whole day before, over the hours either day sold in. */
    List<Object> hourly(Period p, List<Data.Doc> docs) {
        long[][] day = perHour(docs);
        long[][] before = perHour(docs(span(p.from.minusDays(1), p.from.minusDays(1))));
        int first = 24, last = -1;
        for (int h = 0; h < 24; h++) if (day[h][2] + before[h][2] > 0) { first = Math.min(first, h); last = h; }
        if (last < 0) { first = 9; last = 22; }
        int current = p.from.equals(today) ? data.hourOf(now) : 23;
        List<Object> out = new ArrayList<>();
        for (int h = first; h <= last; h++) {
            boolean future = h > current || p.from.isAfter(today);
            out.add(Json.obj("hour", h, "label", hourLabel(h),
                    "net_received_cents", future ? null : day[h][0], "net_sales_cents", future ? null : day[h][1],
                    "order_count", future ? null : day[h][2],
                    "prior_day_received_cents", before[h][0], "prior_day_sales_cents", before[h][1]));
        }
        return out;
    }

    /** The period's totals per hour of day. */
    static List<Object> hours(List<Data.Doc> docs) {
        long[][] sums = perHour(docs);
        List<Object> out = new ArrayList<>();
        for (int h = 0; h < 24; h++)
            if (sums[h][2] > 0 || sums[h][1] != 0)
                out.add(Json.obj("hour", h, "label", hourLabel(h), "net_received_cents", sums[h][0],
                        "net_sales_cents", sums[h][1], "order_count", sums[h][2]));
        return out;
    }

    /** 14 days ending with the period's last day (today at the latest), each against a month before. */
    List<Object> daily(Period p) {
        LocalDate end = p.through.isAfter(today) ? today : p.through;
        List<Object> out = new ArrayList<>();
        for (LocalDate d = end.minusDays(13); !d.isAfter(end); d = d.plusDays(1)) {
            Tot day = Tot.of(docs(span(d, d)));
            Tot before = Tot.of(docs(span(d.minusMonths(1), d.minusMonths(1))));
            out.add(Json.obj("date", d.toString(), "label", d.toString().substring(5), "net_sales_cents", day.net,
                    "net_received_cents", day.netReceived(), "order_count", day.orders,
                    "prior_month_cents", before.net, "prior_month_received_cents", before.netReceived()));
        }
        return out;
    }

    List<Object> products(List<Data.Doc> docs) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Data.Product, long[]> e : sortedByNet(byProduct(docs))) {
            Data.Product p = e.getKey();
            List<Data.Category> system = data.path("SYSTEM", p.systemCategory);
            List<Object> merchantPath = new ArrayList<>();
            for (Data.Category c : data.path("MERCHANT", p.merchantCategory)) merchantPath.add(c.name);
            out.add(Json.obj("id", p.id, "name", p.name, "product_name", p.name, "product_code", p.code,
                    "net_sales_cents", e.getValue()[1], "quantity_pcs", e.getValue()[0],
                    "gross_profit_cents", profit(e.getValue()[1] - e.getValue()[2]),
                    "category_code", system.size() > 1 ? system.get(1).code : system.isEmpty() ? null : system.get(0).code,
                    "merchant_category_path", merchantPath));
        }
        return out;
    }

    static List<Map.Entry<Data.Product, long[]>> sortedByNet(Map<Data.Product, long[]> byProduct) {
        List<Map.Entry<Data.Product, long[]>> list = new ArrayList<>(byProduct.entrySet());
        list.sort(Comparator.comparingLong((Map.Entry<Data.Product, long[]> e) -> -e.getValue()[1])
                .thenComparing(e -> e.getKey().id));
        return list;
    }

    List<Object> storeComparison(List<Data.Doc> docs) {
        List<Object> out = new ArrayList<>();
        for (String id : ws.storeIds()) {
            Data.Store s = data.store(id);
            Tot t = Tot.of(docs.stream().filter(d -> d.storeId.equals(id)).toList());
            out.add(Json.obj("store_id", id, "store_name", s.name, "store_short_name", s.shortName,
                    "net_receipts_cents", t.netReceived(), "net_sales_cents", t.net, "order_count", t.orders));
        }
        return out;
    }

    /**
     * SYSTEM: one entry per core group (VAPE, JKY, OTHER) over the level-1 system categories of
     * that group. MERCHANT: one entry per level-1 merchant category name (grouping by NAME).
     */
    List<Object> coreCategories(String mode, List<Data.Doc> docs) {
        Map<String, List<Data.Category>> groups = new LinkedHashMap<>();
        for (Data.Category c : data.categories.get(mode).values())
            if (c.level == 1) groups.computeIfAbsent(mode.equals("SYSTEM") ? c.core : c.name, k -> new ArrayList<>()).add(c);
        Map<Data.Product, long[]> sold = byProduct(docs);
        Map<String, long[]> sums = new LinkedHashMap<>();
        long[] total = new long[4];
        for (String key : groups.keySet()) {
            long[] v = new long[4];
            for (Data.Product p : data.products.values()) {
                List<Data.Category> path = data.path(mode, mode.equals("SYSTEM") ? p.systemCategory : p.merchantCategory);
                if (path.isEmpty() || !groups.get(key).contains(path.get(0))) continue;
                long[] s = sold.getOrDefault(p, new long[4]);
                v[0] += s[0];
                v[1] += s[1];
                v[2] += s[1] - s[2];
                v[3] += stock(p) * p.costCents;
            }
            sums.put(key, v);
            for (int i = 0; i < 4; i++) total[i] += v[i];
        }
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, List<Data.Category>> g : groups.entrySet()) {
            long[] v = sums.get(g.getKey());
            List<Object> ids = new ArrayList<>();
            for (Data.Category c : g.getValue()) ids.add(c.id);
            boolean inventory = staff.inventoryValueVisible;
            out.add(Json.obj("key", g.getKey(), "label", mode.equals("SYSTEM") ? g.getValue().get(0).name : g.getKey(),
                    "drilldownCategoryId", ids.get(0), "drilldownCategoryIds", ids,
                    "metrics", Json.obj("standardQuantityPcs", v[0], "netSalesCents", v[1],
                            "grossProfitCents", profit(v[2]), "inventoryValueCents", inventory ? v[3] : null,
                            "netSalesShareBps", bps(v[1], total[1]), "quantityShareBps", bps(v[0], total[0]),
                            "grossProfitShareBps", staff.profitVisible ? bps(v[2], total[2]) : null,
                            "inventoryValueShareBps", inventory ? bps(v[3], total[3]) : null)));
        }
        return out;
    }

    // ---- calendar ------------------------------------------------------------------------

    /**
     * A month grid (Monday to Sunday, 28 to 42 days) of net receipts per day. The cursor is
     * URL-safe Base64 of {scope, points:[[workspace, month, asOfMillis]], today}; given the
     * client's cursor for the same scope and month, the reply is partial: only days that changed
     * since (new documents after asOf, or days that stopped being in the future).
     */
    Map<String, Object> calendar(String cacheScope) {
        YearMonth month;
        try {
            month = q.getOrDefault("month", "").isEmpty() ? YearMonth.from(today) : YearMonth.parse(q.get("month"));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad month");
        }
        LocalDate from = month.atDay(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        LocalDate through = month.atEndOfMonth().with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        String scope = cacheScope + "|" + ws.key();
        String sent = q.getOrDefault("calendarSync", "");
        Set<LocalDate> changed = null;
        if (!sent.isEmpty() && !sent.equals("start")) {
            try {
                Map<String, Object> cursor = Json.map(Json.parse(new String(Base64.getUrlDecoder().decode(sent), StandardCharsets.UTF_8)));
                List<Object> point = Json.array(Json.array(cursor.get("points")).get(0));
                Instant asOf = Instant.ofEpochMilli(Long.parseLong(point.get(2).toString()));
                LocalDate clientToday = LocalDate.parse(Json.str(cursor, "today", ""));
                if (scope.equals(cursor.get("scope")) && ws.key().equals(point.get(0)) && month.toString().equals(point.get(1))
                        && !asOf.isAfter(now) && !clientToday.isAfter(today)) {
                    changed = new LinkedHashSet<>();
                    for (LocalDate d = from; !d.isAfter(through); d = d.plusDays(1))
                        if (d.isAfter(clientToday) && !d.isAfter(today)) changed.add(d);
                    for (Data.Doc d : data.docs(ws.storeIds(), asOf, now)) changed.add(d.date);
                }
            } catch (RuntimeException ignored) {
                changed = null; // an unreadable or foreign cursor gets the whole grid
            }
        }
        List<Object> days = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(through); d = d.plusDays(1)) {
            if (changed != null && !changed.contains(d)) continue;
            days.add(Json.obj("date", d.toString(),
                    "netReceiptsCents", d.isAfter(today) ? null : Tot.of(docs(span(d, d))).netReceived()));
        }
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(Json.write(Json.obj("scope", scope,
                "points", List.of(List.of(ws.key(), month.toString(), String.valueOf(now.toEpochMilli()))),
                "today", today.toString())).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> sync = Json.obj("cursor", cursor, "partial", changed != null);
        if (changed != null) sync.put("baseCursor", sent);
        return Json.obj("month", month.toString(), "gridFrom", from.toString(), "gridThrough", through.toString(),
                "timeZone", data.zone.getId(), "today", today.toString(), "days", days, "sync", sync);
    }

    // ---- category analysis ---------------------------------------------------------------

    Map<String, Object> categoryAnalysis() {
        String system = "MERCHANT".equals(q.get("categorySystem")) ? "MERCHANT" : "SYSTEM";
        Map<Data.Product, long[]> sold = byProduct(docs(period()));
        Map<Data.Category, long[]> sums = new LinkedHashMap<>();
        Map<Data.Category, Set<String>> cores = new LinkedHashMap<>();
        long[][] levelTotals = new long[4][4];
        for (Data.Category c : data.categories.get(system).values()) { sums.put(c, new long[4]); cores.put(c, new LinkedHashSet<>()); }
        for (Data.Product p : data.products.values()) {
            long[] s = sold.getOrDefault(p, new long[4]);
            List<Data.Category> systemPath = data.path("SYSTEM", p.systemCategory);
            for (Data.Category c : data.path(system, system.equals("SYSTEM") ? p.systemCategory : p.merchantCategory)) {
                long[] v = sums.get(c);
                long[] add = {s[0], s[1], s[1] - s[2], stock(p) * p.costCents};
                for (int i = 0; i < 4; i++) { v[i] += add[i]; levelTotals[c.level][i] += add[i]; }
                if (!systemPath.isEmpty()) cores.get(c).add(systemPath.get(0).core);
            }
        }
        Map<String, Object> analysis = Json.obj("system", system, "permissions", permissions(),
                "level1", new ArrayList<>(), "level2", new ArrayList<>(), "level3", new ArrayList<>());
        for (Map.Entry<Data.Category, long[]> e : sums.entrySet()) {
            Data.Category c = e.getKey();
            long[] v = e.getValue(), t = levelTotals[Math.min(3, c.level)];
            String core = c.core != null ? c.core : cores.get(c).size() == 1 ? cores.get(c).iterator().next() : null;
            Json.array(analysis.get("level" + Math.min(3, c.level))).add(Json.obj("id", c.id, "parentId", c.parentId,
                    "name", c.name, "coreCategoryKey", core, "code", c.code,
                    "metrics", Json.obj("salesQuantityPcs", v[0], "netSalesCents", v[1], "grossProfitCents", profit(v[2]),
                            "inventoryValueCents", staff.inventoryValueVisible ? v[3] : null,
                            "salesShareBps", bps(v[1], t[1]), "quantityShareBps", bps(v[0], t[0]),
                            "grossProfitShareBps", staff.profitVisible ? bps(v[2], t[2]) : null,
                            "inventoryValueShareBps", staff.inventoryValueVisible ? bps(v[3], t[3]) : null)));
        }
        return Json.obj("category_analysis", analysis);
    }

    // ---- transactions and reports --------------------------------------------------------

    Map<String, Object> docRow(Data.Doc d) {
        Data.Store s = data.store(d.storeId);
        List<Object> units = new ArrayList<>();
        for (Data.Line l : d.lines)
            units.add(Json.obj("productId", l.product.id, "productName", l.product.name, "unitCode", l.unit,
                    "barcode", l.unit.equals("BOX") ? l.product.boxBarcode : l.product.barcode,
                    "quantity", l.qty, "effectivePriceCents", l.effectivePrice));
        long cash = d.pay[Data.CASH], card = d.pay[Data.CARD];
        Map<String, Object> row = Json.obj("id", d.id, "store_id", d.storeId, "store_short_name", s.shortName,
                "document_type", d.type, d.sale() ? "order_no" : "return_no", d.number, "hour", d.hour,
                "occurred_at", time(d.at), "net_cents", cash + card, "net_sales_cents", d.net(), "quantity_pcs", d.pcs(),
                "payment_method", cash != 0 && card != 0 ? "MIXED" : card != 0 ? "CARD" : "CASH",
                "cashier_name", d.cashier, "register_name", d.register, "units", units);
        if (d.refOrderId != null) row.put("reference", d.refOrderId);
        return row;
    }

    Map<String, Object> transactions() {
        List<Data.Doc> docs = new ArrayList<>(docs(period()));
        String hour = q.getOrDefault("hour", "");
        if (!hour.isEmpty()) {
            int h = Integer.parseInt(hour);
            docs.removeIf(d -> d.hour != h);
        }
        docs.sort(Comparator.comparing((Data.Doc d) -> d.at).reversed());
        Tot t = Tot.of(docs);
        int size = intParam("pageSize", 20, 1, 100), pageNo = intParam("page", 1, 1, Integer.MAX_VALUE);
        List<Object> rows = new ArrayList<>();
        for (Data.Doc d : page(docs, pageNo, size)) rows.add(docRow(d));
        Map<String, Object> summary = Json.obj("transaction_count", docs.size(), "order_count", t.orders,
                "quantity_pcs", t.pcs, "net_sales_cents", t.net, "net_received_cents", t.netReceived(),
                "refunded_cents", t.refunded());
        return Json.obj("hour", hour.isEmpty() ? null : Integer.parseInt(hour), "summary", summary, "rows", rows,
                "pagination", pagination(pageNo, size, docs.size()));
    }

    /** data for resource=report&view=PAYMENTS|PROFIT|PRODUCTS|PRODUCT_FLOW; null for other views. */
    Map<String, Object> report(String view) {
        Period p = period();
        List<Data.Doc> docs = docs(p);
        // Without page or pageSize the report answers every row in one page.
        boolean whole = !q.containsKey("page") && !q.containsKey("pageSize");
        int size = whole ? Integer.MAX_VALUE : intParam("pageSize", 50, 1, 200), pageNo = intParam("page", 1, 1, Integer.MAX_VALUE);
        switch (view) {
            case "PAYMENTS" -> {
                String only = q.getOrDefault("paymentMethod", "");
                List<Object> events = new ArrayList<>();
                long[] recv = new long[2], ref = new long[2], count = new long[2];
                for (int i = docs.size() - 1; i >= 0; i--) {
                    Data.Doc d = docs.get(i);
                    for (int m = 0; m < 2; m++) {
                        if (d.pay[m] == 0 || (!only.isEmpty() && !only.equals(Data.METHODS[m]))) continue;
                        if (d.sale()) recv[m] += d.pay[m]; else ref[m] -= d.pay[m];
                        count[m]++;
                        events.add(Json.obj("id", d.id + "-" + Data.METHODS[m], "store_id", d.storeId,
                                "store_short_name", data.store(d.storeId).shortName,
                                d.sale() ? "order_no" : "return_no", d.number, "event_type", d.sale() ? "PAYMENT" : "REFUND",
                                "payment_method", Data.METHODS[m], "occurred_at", time(d.at), "net_cents", d.pay[m],
                                "cashier_name", d.cashier));
                    }
                }
                List<Object> methods = new ArrayList<>();
                for (int m = 0; m < 2; m++)
                    if (only.isEmpty() || only.equals(Data.METHODS[m]))
                        methods.add(Json.obj("payment_method", Data.METHODS[m], "received_cents", recv[m],
                                "refunded_cents", ref[m], "net_cents", recv[m] - ref[m], "transaction_count", count[m]));
                long r = recv[0] + recv[1], f = ref[0] + ref[1];
                return Json.obj("view", view, "paymentMethod", only.isEmpty() ? null : only,
                        "summary", Json.obj("received_cents", r, "refunded_cents", f, "net_received_cents", r - f,
                                "transaction_count", count[0] + count[1], "rows", methods),
                        "rows", page(events, pageNo, size), "pagination", pagination(pageNo, size, events.size()));
            }
            case "PROFIT" -> {
                Tot t = Tot.of(docs);
                List<Object> rows = new ArrayList<>();
                for (String id : ws.storeIds()) {
                    Tot s = Tot.of(docs.stream().filter(d -> d.storeId.equals(id)).toList());
                    if (s.orders == 0 && s.returns == 0) continue;
                    rows.add(Json.obj("store_id", id, "store_short_name", data.store(id).shortName,
                            "net_sales_cents", s.net, "sales_cost_cents", s.cost, "gross_profit_cents", s.profit(),
                            "gross_margin_bps", bps(s.profit(), s.net)));
                }
                List<Object> products = new ArrayList<>();
                for (Map.Entry<Data.Product, long[]> e : sortedByNet(byProduct(docs))) {
                    long[] v = e.getValue();
                    products.add(Json.obj("id", e.getKey().id, "name", e.getKey().name, "product_code", e.getKey().code,
                            "quantity_pcs", v[0], "net_sales_cents", v[1], "sales_cost_cents", v[2],
                            "gross_profit_cents", v[1] - v[2], "gross_margin_bps", bps(v[1] - v[2], v[1])));
                }
                return Json.obj("view", view, "summary", Json.obj("net_sales_cents", t.net, "sales_cost_cents", t.cost,
                                "gross_profit_cents", t.profit(), "gross_margin_bps", bps(t.profit(), t.net),
                                "cost_coverage_bps", 10_000, "cost_status", "COMPLETE"),
                        "products", products, "rows", rows);
            }
            case "PRODUCTS" -> {
                List<Object> all = new ArrayList<>();
                Tot t = Tot.of(docs);
                for (Map.Entry<Data.Product, long[]> e : sortedByNet(byProduct(docs))) {
                    long[] v = e.getValue();
                    Data.Product pr = e.getKey();
                    all.add(Json.obj("id", pr.id, "name", pr.name, "product_code", pr.code, "barcode", pr.barcode,
                            "quantity_pcs", v[0], "net_sales_cents", v[1], "gross_profit_cents", profit(v[1] - v[2]),
                            "order_count", v[3]));
                }
                return Json.obj("view", view, "summary", Json.obj("quantity_pcs", t.pcs, "net_sales_cents", t.net,
                                "gross_profit_cents", profit(t.profit()), "order_count", t.orders),
                        "products", page(all, pageNo, size), "pagination", pagination(pageNo, size, all.size()));
            }
            case "PRODUCT_FLOW" -> {
                String productId = q.getOrDefault("productId", "");
                if (!productId.isEmpty() && !data.products.containsKey(productId)) throw new IllegalArgumentException("no such product");
                Predicate<Data.Line> wanted = l -> productId.isEmpty() || l.product.id.equals(productId);
                List<Object> rows = new ArrayList<>();
                long pcs = 0, net = 0;
                Set<String> orders = new HashSet<>();
                for (int i = docs.size() - 1; i >= 0; i--) {
                    Data.Doc d = docs.get(i);
                    for (Data.Line l : d.lines) {
                        if (!wanted.test(l)) continue;
                        pcs += l.pcs;
                        net += l.net;
                        if (d.sale()) orders.add(d.id);
                        Map<String, Object> row = Json.obj("id", d.id, "store_id", d.storeId,
                                "store_short_name", data.store(d.storeId).shortName, "document_type", d.type,
                                d.sale() ? "order_no" : "return_no", d.number, "event_type", d.sale() ? "SALE" : "RETURN",
                                "occurred_at", time(d.at), "quantity_pcs", l.pcs, "net_sales_cents", l.net,
                                "unit_price_cents", l.effectivePrice, "cashier_name", d.cashier);
                        if (productId.isEmpty()) row.put("product_name", l.product.name);
                        rows.add(row);
                    }
                }
                return Json.obj("view", view, "productId", productId.isEmpty() ? null : productId,
                        "summary", Json.obj("quantity_pcs", pcs, "net_sales_cents", net, "order_count", orders.size()),
                        "rows", page(rows, pageNo, size), "pagination", pagination(pageNo, size, rows.size()));
            }
            default -> { return null; }
        }
    }

    // ---- product and inventory lists -----------------------------------------------------

    Map<String, Object> catalog(boolean inventory) {
        String needle = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        List<Object> all = new ArrayList<>();
        long pcsTotal = 0, valueTotal = 0;
        for (Data.Product p : data.products.values()) {
            String hay = String.join(" ", p.name, p.code, p.barcode, p.brand, p.series).toLowerCase(Locale.ROOT);
            if (!needle.isEmpty() && !hay.contains(needle)) continue;
            long pcs = stock(p);
            pcsTotal += pcs;
            valueTotal += pcs * p.costCents;
            List<Data.Category> path = data.path("SYSTEM", p.systemCategory);
            Map<String, Object> row = Json.obj("id", p.id, "name", p.name, "product_code", p.code, "barcode", p.barcode);
            if (inventory) {
                row.put("current_stock_pcs", pcs);
                row.put("inventory_value_cents", staff.inventoryValueVisible ? (Object) (pcs * p.costCents) : null);
                row.put("selling_price_cents", p.priceCents);
            } else {
                List<Object> units = new ArrayList<>(List.of(Json.obj("unitCode", "PCS", "barcode", p.barcode, "effectivePriceCents", p.priceCents)));
                if (p.boxSize > 0) units.add(Json.obj("unitCode", "BOX", "barcode", p.boxBarcode, "effectivePriceCents", p.boxPriceCents, "pcs", p.boxSize));
                row.putAll(Json.obj("brand_name", p.brand, "series_name", p.series,
                        "category_name", path.isEmpty() ? null : path.get(path.size() - 1).name,
                        "selling_price_cents", p.priceCents, "stock_pcs", pcs, "units", units));
            }
            all.add(row);
        }
        int size = intParam("pageSize", 50, 1, 200), pageNo = intParam("page", 1, 1, Integer.MAX_VALUE);
        return Json.obj("q", needle, "summary", Json.obj("stock_pcs", pcsTotal,
                        "inventory_value_cents", staff.inventoryValueVisible ? (Object) valueTotal : null),
                "products", page(all, pageNo, size), "pagination", pagination(pageNo, size, all.size()));
    }
}
