// Stand-in for the app's server, not the real one: the data model of the stand-in. It loads
// data.json (organization, stores, staff, categories, products, messages) and generates sales
// orders and warehouse movements deterministically from the seed, relative to the server's today,
// so every run has sales today and over the recent months.
package com.alratix.owner.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Data {
    public static final int CASH = 0, CARD = 1;
    public static final String[] METHODS = {"CASH", "CARD"};
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    public final Map<String, Object> raw;
    public final long seed;
    public final int historyDays;
    public final long sessionMillis;
    public final String orgId, orgCode, orgName, hqName, mainStoreId;
    public final ZoneId zone;
    public final Map<String, Store> stores = new LinkedHashMap<>();
    public final List<Branch> branches = new ArrayList<>();
    public final Map<String, Center> centers = new LinkedHashMap<>();
    public final Map<String, Warehouse> warehouses = new LinkedHashMap<>();
    public final Map<String, Staff> staff = new LinkedHashMap<>();
    /** Category system ("SYSTEM" or "MERCHANT") to its categories by id, parents first. */
    public final Map<String, Map<String, Category>> categories = new LinkedHashMap<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Object> sales;
    private final Map<String, List<Doc>> dayCache = new ConcurrentHashMap<>();
    /** A fixed clock for tests (null = the system clock). */
    public volatile Instant fixedNow;

    public static final class Store {
        public String id, name, shortName, code, centerId, branchId;
        public int ordersPerDay;
        public List<String> cashiers;
    }

    public static final class Branch {
        public String id, name;
        public final List<Center> centers = new ArrayList<>();
    }

    public static final class Center {
        public String id, name, branchId;
        public List<String> storeIds, warehouseIds;
    }

    public static final class Warehouse {
        public String id, name, address, centerId;
        public List<String> supplies;
        public int restockEveryDays;
    }

    public static final class Staff {
        public String id, username, password, displayName, role, phone;
        public boolean headquarters, canManageStaff, canSendMessages, profitVisible, inventoryValueVisible;
        public Set<String> stores, warehouses;
        public List<String> reports;
    }

    public static final class Category {
        public String id, name, parentId, core, code, system;
        public int level;
    }

    public static final class Product {
        public String id, code, name, brand, series, systemCategory, merchantCategory, barcode, boxBarcode;
        public long priceCents, costCents, boxPriceCents;
        public int weight, boxSize;
        public Map<String, Integer> stock = new LinkedHashMap<>();
    }

    public static final class Message {
        public String id, title, body, sender, senderUserId, clientRequestId;
        public Instant createdAt;
        public List<String> storeIds;
        public final Map<String, Instant> readBy = new ConcurrentHashMap<>();
    }

    /** A sale or a return document. Amounts of a return are negative. */
    public static final class Doc {
        public String id, number, storeId, type, cashier, register, refOrderId;
        public Instant at;
        public LocalDate date;
        public int hour;
        public final List<Line> lines = new ArrayList<>();
        public final long[] pay = new long[2];

        public boolean sale() { return "SALE".equals(type); }
        public long net() { long t = 0; for (Line l : lines) t += l.net; return t; }
        public long gross() { long t = 0; for (Line l : lines) t += l.unitPrice * l.qty; return t; }
        public long cost() { long t = 0; for (Line l : lines) t += l.cost; return t; }
        public long pcs() { long t = 0; for (Line l : lines) t += l.pcs; return t; }
    }

    public static final class Line {
        public Product product;
        public String unit;
        public int qty, pcs;
        public long unitPrice, effectivePrice, net, cost;
    }

    /** A warehouse receipt (INBOUND) or a transfer to a store (OUTBOUND); pcs are positive. */
    public static final class Movement {
        public String id, number, warehouseId, storeId, type;
        public Instant at;
        public LocalDate date;
        public boolean discrepancy;
        public final Map<Product, Integer> pcs = new LinkedHashMap<>();

        public int total() { int t = 0; for (int v : pcs.values()) t += v; return t; }
    }

    public Data(Map<String, Object> raw) {
        this.raw = raw;
        seed = Json.num(raw, "seed", 1);
        historyDays = (int) Json.num(raw, "historyDays", 400);
        sessionMillis = Json.num(raw, "sessionHours", 12) * 3_600_000L;
        Map<String, Object> org = Json.map(raw.get("organization"));
        orgId = Json.str(org, "id", "org");
        orgCode = Json.str(org, "code", "");
        orgName = Json.str(org, "name", "");
        zone = ZoneId.of(Json.str(org, "timeZone", "Asia/Shanghai"));
        Map<String, Object> hq = Json.map(raw.get("headquarters"));
        hqName = Json.str(hq, "name", orgName);
        mainStoreId = Json.str(hq, "mainStoreId", "");
        sales = Json.map(raw.get("sales"));
        for (Object o : Json.array(raw.get("stores"))) {
            Map<String, Object> m = Json.map(o);
            Store s = new Store();
            s.id = Json.str(m, "id", "");
            s.name = Json.str(m, "name", s.id);
            s.shortName = Json.str(m, "shortName", s.name);
            s.code = Json.str(m, "code", s.id);
            s.ordersPerDay = (int) Json.num(m, "ordersPerDay", 0);
            s.cashiers = Json.strings(m.get("cashiers"));
            stores.put(s.id, s);
        }
        for (Object o : Json.array(raw.get("warehouses"))) {
            Map<String, Object> m = Json.map(o);
            Warehouse w = new Warehouse();
            w.id = Json.str(m, "id", "");
            w.name = Json.str(m, "name", w.id);
            w.address = Json.str(m, "address", "");
            w.supplies = Json.strings(m.get("supplies"));
            w.restockEveryDays = (int) Math.max(1, Json.num(m, "restockEveryDays", 4));
            warehouses.put(w.id, w);
        }
        for (Object o : Json.array(raw.get("branches"))) {
            Map<String, Object> m = Json.map(o);
            Branch b = new Branch();
            b.id = Json.str(m, "id", "");
            b.name = Json.str(m, "name", b.id);
            for (Object co : Json.array(m.get("centers"))) {
                Map<String, Object> cm = Json.map(co);
                Center c = new Center();
                c.id = Json.str(cm, "id", "");
                c.name = Json.str(cm, "name", c.id);
                c.branchId = b.id;
                c.storeIds = Json.strings(cm.get("stores"));
                c.warehouseIds = Json.strings(cm.get("warehouses"));
                for (String id : c.storeIds) { stores.get(id).centerId = c.id; stores.get(id).branchId = b.id; }
                for (String id : c.warehouseIds) warehouses.get(id).centerId = c.id;
                b.centers.add(c);
                centers.put(c.id, c);
            }
            branches.add(b);
        }
        for (Object o : Json.array(raw.get("staff"))) {
            Map<String, Object> m = Json.map(o);
            Staff s = new Staff();
            s.id = Json.str(m, "id", "");
            s.username = Json.str(m, "username", "");
            s.password = Json.str(m, "password", "");
            s.phone = Json.str(m, "phone", "");
            s.displayName = Json.str(m, "displayName", s.username);
            s.role = Json.str(m, "role", "");
            s.headquarters = Json.bool(m, "headquarters");
            s.canManageStaff = Json.bool(m, "canManageStaff");
            s.canSendMessages = Json.bool(m, "canSendMessages");
            s.profitVisible = Json.bool(m, "profitVisible");
            s.inventoryValueVisible = Json.bool(m, "inventoryValueVisible");
            s.stores = new LinkedHashSet<>(Json.strings(m.get("stores")));
            s.warehouses = new LinkedHashSet<>(Json.strings(m.get("warehouses")));
            s.reports = Json.strings(m.get("reports"));
            staff.put(s.username.toLowerCase(), s);
        }
        Map<String, Object> systems = Json.map(raw.get("categories"));
        for (String system : systems.keySet()) {
            Map<String, Category> byId = new LinkedHashMap<>();
            for (Object o : Json.array(systems.get(system))) {
                Map<String, Object> m = Json.map(o);
                Category c = new Category();
                c.id = Json.str(m, "id", "");
                c.name = Json.str(m, "name", c.id);
                c.parentId = Json.str(m, "parent", null);
                c.system = system;
                Category parent = c.parentId == null ? null : byId.get(c.parentId);
                c.level = parent == null ? 1 : parent.level + 1;
                c.core = Json.str(m, "core", parent == null ? null : parent.core);
                c.code = Json.str(m, "code", parent == null ? null : parent.code);
                byId.put(c.id, c);
            }
            categories.put(system, byId);
        }
        for (Object o : Json.array(raw.get("products"))) {
            Map<String, Object> m = Json.map(o);
            Product p = new Product();
            p.id = Json.str(m, "id", "");
            p.code = Json.str(m, "code", p.id);
            p.name = Json.str(m, "name", p.id);
            p.brand = Json.str(m, "brand", "");
            p.series = Json.str(m, "series", "");
            p.systemCategory = Json.str(m, "system", null);
            p.merchantCategory = Json.str(m, "merchant", null);
            p.barcode = Json.str(m, "barcode", "");
            p.priceCents = Json.num(m, "priceCents", 0);
            p.costCents = Json.num(m, "costCents", 0);
            p.weight = (int) Json.num(m, "weight", 1);
            Map<String, Object> box = Json.map(m.get("box"));
            p.boxSize = (int) Json.num(box, "size", 0);
            p.boxBarcode = Json.str(box, "barcode", null);
            p.boxPriceCents = Json.num(box, "priceCents", 0);
            for (Map.Entry<String, Object> e : Json.map(m.get("stock")).entrySet())
                p.stock.put(e.getKey(), ((Number) e.getValue()).intValue());
            products.put(p.id, p);
        }
        LocalDate today = today();
        for (Object o : Json.array(raw.get("messages"))) {
            Map<String, Object> m = Json.map(o);
            Message msg = new Message();
            msg.id = Json.str(m, "id", "");
            msg.title = Json.str(m, "title", "");
            msg.body = Json.str(m, "body", "");
            msg.sender = Json.str(m, "sender", "");
            msg.createdAt = at(today.minusDays(Json.num(m, "daysAgo", 0)), (int) Json.num(m, "hour", 9), 0, 0);
            msg.storeIds = Json.strings(m.get("stores"));
            messages.add(msg);
        }
    }

    /** Loads data.json from the classpath, else from -Dk1.stubData, else from ./stubs/.... */
    public static Data load() throws IOException {
        try (InputStream in = Data.class.getResourceAsStream("data.json")) {
            if (in != null) return new Data(Json.map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))));
        }
        Path file = Path.of(System.getProperty("k1.stubData", "stubs/com/alratix/owner/server/data.json"));
        return new Data(Json.map(Json.parse(Files.readString(file, StandardCharsets.UTF_8))));
    }

    public Instant now() { Instant fixed = fixedNow; return fixed != null ? fixed : Instant.now(); }
    public LocalDate today() { return LocalDate.ofInstant(now(), zone); }
    public Instant startOf(LocalDate date) { return date.atStartOfDay(zone).toInstant(); }
    public Instant at(LocalDate date, int hour, int minute, int second) {
        return date.atTime(LocalTime.of(hour, minute, second)).atZone(zone).toInstant();
    }
    public int hourOf(Instant instant) { return instant.atZone(zone).getHour(); }

    public double setting(String key, double fallback) { return Json.real(sales, key, fallback); }

    public Store store(String id) { return id == null ? null : stores.get(id); }

    public Category category(String system, String id) {
        Map<String, Category> byId = categories.get(system);
        return byId == null || id == null ? null : byId.get(id);
    }

    /** The ancestors of a category, top level first, ending with the category itself. */
    public List<Category> path(String system, String id) {
        List<Category> path = new ArrayList<>();
        for (Category c = category(system, id); c != null; c = category(system, c.parentId)) path.add(0, c);
        return path;
    }

    /** Every document of the stores whose time lies in [from, to), oldest first. */
    public List<Doc> docs(Collection<String> storeIds, Instant from, Instant to) {
        List<Doc> out = new ArrayList<>();
        if (!from.isBefore(to)) return out;
        LocalDate last = LocalDate.ofInstant(to.minusNanos(1), zone);
        for (LocalDate d = LocalDate.ofInstant(from, zone); !d.isAfter(last); d = d.plusDays(1))
            for (String storeId : storeIds)
                for (Doc doc : day(storeId, d))
                    if (!doc.at.isBefore(from) && doc.at.isBefore(to)) out.add(doc);
        out.sort(Comparator.comparing((Doc doc) -> doc.at).thenComparing(doc -> doc.id));
        return out;
    }

    /** All documents of one store and local date, generated once, regardless of the clock. */
    public List<Doc> day(String storeId, LocalDate date) {
        LocalDate today = today();
        if (date.isAfter(today) || date.isBefore(today.minusDays(historyDays))) return List.of();
        return dayCache.computeIfAbsent(storeId + "|" + date, key -> generate(store(storeId), date));
    }

    private List<Doc> generate(Store store, LocalDate date) {
        if (store == null || store.ordersPerDay <= 0) return List.of();
        Random r = new Random(seed * 1_000_003L + store.code.hashCode() * 7_919L + date.toEpochDay());
        List<Object> hourWeights = Json.array(sales.get("hourWeights"));
        boolean weekend = date.getDayOfWeek().getValue() >= 6;
        double factor = (weekend ? setting("weekendFactor", 1.3) : 1) * (1 + 0.12 * Math.sin(date.toEpochDay() / 29.0));
        int count = (int) Math.max(0, Math.round(store.ordersPerDay * factor * (0.8 + 0.4 * r.nextDouble())));
        List<Instant> times = new ArrayList<>();
        for (int i = 0; i < count; i++) times.add(at(date, pick(r, hourWeights), r.nextInt(60), r.nextInt(60)));
        Collections.sort(times);
        List<Product> catalog = new ArrayList<>(products.values());
        List<Object> productWeights = new ArrayList<>();
        for (Product p : catalog) productWeights.add((long) p.weight);
        List<Doc> docs = new ArrayList<>();
        String day = date.format(DAY);
        for (int i = 0; i < count; i++) {
            Doc d = new Doc();
            d.id = "o-" + store.id + "-" + day + "-" + (i + 1);
            d.number = store.code + "-" + day + "-" + String.format("%04d", i + 1);
            d.storeId = store.id;
            d.type = "SALE";
            d.at = times.get(i);
            d.date = date;
            d.hour = hourOf(d.at);
            d.cashier = store.cashiers.isEmpty() ? "" : store.cashiers.get(r.nextInt(store.cashiers.size()));
            d.register = store.code + "-POS-" + (1 + r.nextInt(2));
            int lineCount = 1 + (r.nextDouble() < 0.35 ? 1 : 0) + (r.nextDouble() < 0.1 ? 1 : 0);
            Set<Product> chosen = new LinkedHashSet<>();
            for (int k = 0; k < lineCount; k++) chosen.add(catalog.get(pick(r, productWeights)));
            for (Product p : chosen) {
                Line l = new Line();
                l.product = p;
                boolean box = p.boxSize > 0 && r.nextDouble() < setting("boxShare", 0.25);
                l.unit = box ? "BOX" : "PCS";
                l.qty = box ? 1 : 1 + (r.nextDouble() < 0.2 ? 1 : 0);
                l.pcs = l.qty * (box ? p.boxSize : 1);
                l.unitPrice = box ? p.boxPriceCents : p.priceCents;
                l.effectivePrice = r.nextDouble() < setting("discountShare", 0.1)
                        ? Math.round(l.unitPrice * (r.nextBoolean() ? 0.9 : 0.95)) : l.unitPrice;
                l.net = l.effectivePrice * l.qty;
                l.cost = p.costCents * l.pcs;
                d.lines.add(l);
            }
            long total = d.net();
            if (r.nextDouble() < setting("splitPaymentShare", 0.05)) {
                d.pay[CASH] = Math.min(total, Math.round(total * (0.3 + 0.4 * r.nextDouble()) / 100.0) * 100);
                d.pay[CARD] = total - d.pay[CASH];
            } else d.pay[r.nextDouble() < setting("cardShare", 0.6) ? CARD : CASH] = total;
            docs.add(d);
        }
        List<Doc> returns = new ArrayList<>();
        for (Doc sale : docs) {
            if (r.nextDouble() >= setting("refundShare", 0.03)) continue;
            Instant when = sale.at.plusSeconds(600 + r.nextInt(4800));
            if (!LocalDate.ofInstant(when, zone).equals(date)) continue;
            Line sold = sale.lines.get(0);
            Doc ret = new Doc();
            ret.id = "r-" + store.id + "-" + day + "-" + (returns.size() + 1);
            ret.number = "R" + store.code + "-" + day + "-" + String.format("%04d", returns.size() + 1);
            ret.storeId = store.id;
            ret.type = "RETURN";
            ret.at = when;
            ret.date = date;
            ret.hour = hourOf(when);
            ret.cashier = sale.cashier;
            ret.register = sale.register;
            ret.refOrderId = sale.id;
            Line l = new Line();
            l.product = sold.product;
            l.unit = sold.unit;
            l.qty = -sold.qty;
            l.pcs = -sold.pcs;
            l.unitPrice = sold.unitPrice;
            l.effectivePrice = sold.effectivePrice;
            l.net = -sold.net;
            l.cost = -sold.cost;
            ret.lines.add(l);
            ret.pay[sale.pay[CARD] >= sale.pay[CASH] ? CARD : CASH] = l.net;
            returns.add(ret);
        }
        docs.addAll(returns);
        docs.sort(Comparator.comparing((Doc doc) -> doc.at));
        return Collections.unmodifiableList(docs);
    }

    private static int pick(Random r, List<Object> weights) {
        long total = 0;
        for (Object w : weights) total += ((Number) w).longValue();
        long x = (long) (r.nextDouble() * total);
        for (int i = 0; i < weights.size(); i++) {
            x -= ((Number) weights.get(i)).longValue();
            if (x < 0) return i;
        }
        return weights.size() - 1;
    }

    /**
     * Movements of a warehouse on a local date, whatever the clock says: each morning a transfer
     * to every supplied store replaces what it sold the day before, and every restockEveryDays
     * days an afternoon receipt replaces what was sent out since the last one.
     */
    public List<Movement> movements(String warehouseId, LocalDate date) {
        Warehouse w = warehouses.get(warehouseId);
        List<Movement> out = new ArrayList<>();
        if (w == null || date.isAfter(today()) || date.isBefore(today().minusDays(historyDays - 1))) return out;
        String day = date.format(DAY);
        for (String storeId : w.supplies) {
            Movement m = new Movement();
            for (Doc doc : day(storeId, date.minusDays(1)))
                for (Line l : doc.lines) m.pcs.merge(l.product, l.pcs, Integer::sum);
            m.pcs.values().removeIf(v -> v <= 0);
            if (m.pcs.isEmpty()) continue;
            m.id = "tr-" + w.id + "-" + storeId + "-" + day;
            m.number = "TR-" + day + "-" + store(storeId).code;
            m.warehouseId = w.id;
            m.storeId = storeId;
            m.type = "OUTBOUND";
            m.date = date;
            m.at = at(date, 10, 30, 0);
            out.add(m);
        }
        if (Math.floorMod(date.toEpochDay(), w.restockEveryDays) == 0) {
            Movement m = new Movement();
            for (int k = 1; k <= w.restockEveryDays; k++)
                for (String storeId : w.supplies)
                    for (Doc doc : day(storeId, date.minusDays(k + 1L)))
                        for (Line l : doc.lines) m.pcs.merge(l.product, l.pcs, Integer::sum);
            m.pcs.replaceAll((p, v) -> (v + 9) / 10 * 10);
            m.pcs.values().removeIf(v -> v <= 0);
            if (!m.pcs.isEmpty()) {
                m.id = "po-" + w.id + "-" + day;
                m.number = "PO-" + day;
                m.warehouseId = w.id;
                m.type = "INBOUND";
                m.date = date;
                m.at = at(date, 14, 0, 0);
                m.discrepancy = new Random(seed + date.toEpochDay()).nextDouble() < 0.2;
                out.add(m);
            }
        }
        return out;
    }
}
