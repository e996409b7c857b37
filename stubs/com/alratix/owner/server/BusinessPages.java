// Stand-in for the app's server, not the real one: the business pages NativeBusinessActivity reads
// as JSON (PAGES.md), computed from the stand-in's data, and the posts of their forms, which change it.
package com.alratix.owner.server;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

final class BusinessPages {
    static final String QUICK = "/retail/inventory/counts/quick";
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Each store's business day start (HH:mm), as the 经营日设置 form last saved it. */
    private final Map<String, String> businessDays = new ConcurrentHashMap<>();
    /** The changes the forms made: {ISO time, operation, detail}, shown by the OPERATIONS report. */
    private final List<String[]> operations = new CopyOnWriteArrayList<>();

    static void register(StubServer server) {
        BusinessPages pages = new BusinessPages();
        server.route("GET", "/retail/products", pages::catalog);
        server.route("GET", "/retail/products/prices", pages::prices);
        server.route("GET", "/retail/products/categories", pages::categories);
        server.route("*", QUICK, pages::quickCount);
        server.route("GET", "/retail/reports", pages::report);
        server.route("GET", "/retail/headquarters/reports", pages::report);
        server.route("POST", "/api/products/*/prices", pages::changePrices);
        server.route("POST", "/api/retail/stores/*/business-day", pages::saveBusinessDay);
        server.route("*", "/api/products/*/image", pages::image);
        server.route("GET", "/api/retail/products/export", pages::export);
    }

    /** Figures for the page's store (storeId, else the Referer's __k1_tab_store, else the session's); null once 401/403 is sent. */
    private static Figures figures(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return null; }
        String store = call.query("storeId"), referer = call.header("Referer");
        if (store.isEmpty() && referer != null) store = Call.decodeForm(URI.create(referer).getRawQuery()).getOrDefault("__k1_tab_store", "");
        Sessions.Workspace ws = store.isEmpty() ? session.workspace
                : call.server.sessions.resolve(session.staff, Map.of("storeId", store), session.workspace);
        if (ws == null) { call.error(403, "没有权限访问该门店"); return null; }
        return new Figures(call.data(), session.staff, ws, call.query);
    }

    void catalog(Call call) throws Exception {
        Figures f = figures(call);
        if (f == null) return;
        String needle = call.query("q").toLowerCase(Locale.ROOT), category = call.query("categoryId");
        String system = call.query("classification").equals("MERCHANT") ? "MERCHANT" : "SYSTEM";
        List<Object> products = new ArrayList<>();
        Map<String, Object> prices = Json.obj();
        for (Data.Product p : f.data.products.values()) {
            List<Data.Category> path = f.data.path(system, system.equals("MERCHANT") ? p.merchantCategory : p.systemCategory);
            if (!needle.isEmpty() && !(p.name + " " + p.code + " " + p.barcode).toLowerCase(Locale.ROOT).contains(needle)) continue;
            if (!category.isEmpty() && path.stream().noneMatch(c -> c.id.equals(category))) continue;
            String flow = "/retail/reports?view=PRODUCT_FLOW&productId=" + p.id;
            Map<String, Object> image = Json.obj("key", "image", "label", "商品图片", "type", "image");
            Map<String, Object> product = Json.obj("productId", p.id, "title", p.name, "subtitle", p.brand + " · " + p.series, "href", flow,
                    "values", Json.list(value("单件条码", p.barcode), value("库存", f.stock(p)),
                            value("分类", path.isEmpty() ? "—" : path.get(path.size() - 1).name),
                            value("PCS 条码 / 售价 AUD", p.barcode + " · AUD " + money(p.priceCents))),
                    "forms", Json.list(priceForm(p), Json.obj("title", "商品图片", "submitLabel", "上传图片",
                            "action", Json.obj("path", "/api/products/" + p.id + "/image"), "fields", Json.list(image))),
                    "actions", Json.list(Json.obj("label", "销售流水", "href", flow)));
            if (images.containsKey(p.id)) { product.put("image", "/api/products/" + p.id + "/image"); image.put("value", product.get("image")); }
            products.add(product);
            prices.put(p.id, Json.list("$" + money(p.priceCents), "$" + money(p.priceCents), "$" + money(p.costCents)));
        }
        Data.Category chosen = f.data.category(system, category);
        call.json(200, Json.obj("title", "商品资料", "storeName", f.ws.name(), "fallbackNotice", "商品", "products", products,
                "categoryLabel", chosen == null ? "全部商品" : chosen.name, "categoryTotal", products.size(),
                "categoryIds", products.stream().map(p -> ((Map<?, ?>) p).get("productId")).toList(), "prices", prices,
                "links", Json.list(Json.obj("label", "快速盘点", "href", QUICK), Json.obj("label", "导出商品", "href", "/api/retail/products/export"))));
    }

    void prices(Call call) throws Exception {
        Figures f = figures(call);
        if (f == null) return;
        List<Object> rows = new ArrayList<>(), items = new ArrayList<>();
        for (Data.Product p : f.data.products.values()) {
            Map<String, Object> row = row(items.size(), p.name, money(p.priceCents), money(p.costCents), "");
            row.put("actions", Json.list("调价"));
            rows.add(row);
            items.add(Json.obj("forms", Json.list(priceForm(p))));
        }
        call.json(200, Json.obj("title", "价格管理", "storeName", f.ws.name(), "table", Json.obj("title", "价格管理",
                "columns", columns("商品", "现金价", "进价", "操作"), "actionColumn", 3, "rows", rows, "items", items)));
    }

    /** The category tree of one classification as an indented table; a row opens the catalog of its category. */
    void categories(Call call) throws Exception {
        Figures f = figures(call);
        if (f == null) return;
        String system = call.query("classification").equals("MERCHANT") ? "MERCHANT" : "SYSTEM";
        List<Object> rows = new ArrayList<>(), items = new ArrayList<>();
        tree(f, system, null, call.query("categoryId"), rows, items);
        call.json(200, Json.obj("title", "商品分类", "storeName", f.ws.name(), "table", Json.obj("title", "商品分类",
                "columns", columns("分类", "商品数"), "rows", rows, "items", items)));
    }

    private void tree(Figures f, String system, String parent, String chosen, List<Object> rows, List<Object> items) {
        for (Data.Category c : f.data.categories.get(system).values()) {
            if (!Objects.equals(c.parentId, parent)) continue;
            long count = f.data.products.values().stream().filter(p -> f.data.path(system,
                    system.equals("MERCHANT") ? p.merchantCategory : p.systemCategory).contains(c)).count();
            Map<String, Object> row = row(items.size(), c.name, count);
            row.put("indent", c.level - 1);
            if (c.id.equals(chosen)) row.put("tone", "highlight");
            rows.add(row);
            items.add(Json.obj("href", "/retail/products?classification=" + system + "&categoryId=" + c.id));
            tree(f, system, c.id, chosen, rows, items);
        }
    }

    /** GET: the count form. POST (urlencoded): sets the counted pieces at the place, or redirects back with ?error=. */
    void quickCount(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (call.method.equals("GET")) {
            Figures f = figures(call);
            if (f == null) return;
            List<Object> places = new ArrayList<>();
            for (String id : call.server.sessions.storeIds(f.staff)) places.add(Json.obj("value", id, "label", f.data.store(id).name));
            for (String id : call.server.sessions.warehouseIds(f.staff)) places.add(Json.obj("value", id, "label", f.data.warehouses.get(id).name));
            call.json(200, Json.obj("title", "快速盘点", "storeName", f.ws.name(), "forms", Json.list(Json.obj("title", "快速盘点",
                    "submitLabel", "提交盘点", "action", Json.obj("path", QUICK, "method", "POST"), "fields", Json.list(
                            Json.obj("key", "barcode", "label", "条码", "type", "barcode"),
                            Json.obj("key", "location", "label", "盘点位置", "type", "choice", "value", f.ws.storeId(), "options", places),
                            Json.obj("key", "quantity", "label", "实盘数量（件）", "type", "number"),
                            Json.obj("key", "boxes", "label", "实盘箱数", "type", "number")),
                    "referenceSettings", Json.obj("key", "byBox", "label", "按箱清点", "value", false, "shows", "boxes", "hides", "quantity"))),
                    "links", Json.list(Json.obj("label", "商品资料", "href", "/retail/products"))));
            return;
        }
        if (session == null) { call.redirect("/store-login"); return; }
        Map<String, String> form = call.form();
        String barcode = form.getOrDefault("barcode", "").trim(), place = form.getOrDefault("location", "");
        boolean byBox = "true".equals(form.get("byBox"));
        Data.Product product = null;
        for (Data.Product p : call.data().products.values())
            if (!barcode.isEmpty() && (barcode.equals(p.barcode) || barcode.equals(p.boxBarcode))) product = p;
        String error = null;
        int pcs = 0;
        try { pcs = Integer.parseInt(form.getOrDefault(byBox ? "boxes" : "quantity", "").trim()); }
        catch (NumberFormatException e) { error = "请填写整数数量"; }
        if (product == null) error = "条码不存在：" + barcode;
        else if (!call.server.sessions.storeIds(session.staff).contains(place) && !call.server.sessions.warehouseIds(session.staff).contains(place))
            error = "没有权限盘点该位置";
        else if (byBox && product.boxSize <= 0) error = "该商品没有箱规，请按件清点";
        else if (error == null && pcs < 0) error = "数量不能为负数";
        if (error != null) { call.redirect(QUICK + "?error=" + encode(error)); return; }
        if (byBox) pcs *= product.boxSize;
        product.stock.put(place, pcs);
        operations.add(new String[] {call.data().now().toString(), "盘点", product.name + " @" + place + "：" + pcs + " 件"});
        call.redirect(QUICK + "?success=" + encode("已盘点 " + product.name + "：" + pcs + " 件"));
    }

    /** JSON {price, cost} in currency units; negative or missing values are refused. */
    void changePrices(Call call) throws Exception {
        if (call.session() == null) { call.error(401, "请重新登录"); return; }
        Data.Product p = call.data().products.get(call.segments[2]);
        if (p == null) { call.error(404, "商品不存在"); return; }
        Map<String, Object> body = call.json();
        long price, cost;
        try {
            price = Math.round(Double.parseDouble(String.valueOf(body.get("price"))) * 100);
            cost = Math.round(Double.parseDouble(String.valueOf(body.get("cost"))) * 100);
        } catch (NumberFormatException e) { call.error(400, "请填写价格"); return; }
        if (price < 0 || cost < 0) { call.error(400, "价格不能为负数"); return; }
        p.priceCents = price;
        p.costCents = cost;
        operations.add(new String[] {call.data().now().toString(), "调价", p.name + "：" + money(price) + " / " + money(cost)});
        call.json(200, Json.obj("message", "价格已更新", "href", "/retail/products"));
    }

    /** JSON {start}: the store's business day start as HH:mm; an empty or invalid time is refused. */
    void saveBusinessDay(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        String store = call.segments[3];
        if (call.server.sessions.resolve(session.staff, Map.of("storeId", store), session.workspace) == null) { call.error(403, "没有权限访问该门店"); return; }
        String start = String.valueOf(call.json().getOrDefault("start", "")).trim();
        if (!start.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) { call.error(400, start.isEmpty() ? "请填写经营日开始时间" : "请按 HH:mm 填写时间：" + start); return; }
        businessDays.put(store, start);
        operations.add(new String[] {call.data().now().toString(), "经营日设置", call.data().store(store).name + "：" + start});
        call.json(200, Json.obj("message", "经营日设置已保存"));
    }

    /** GET: the uploaded picture. POST (multipart, file part "image"): keeps it as the product's picture. */
    void image(Call call) throws Exception {
        if (call.session() == null) { call.error(401, "请重新登录"); return; }
        String id = call.segments[2];
        if (call.method.equals("GET")) {
            if (images.containsKey(id)) call.send(200, "image/png", images.get(id));
            else call.error(404, "没有图片");
            return;
        }
        String type = call.header("Content-Type");
        if (!call.data().products.containsKey(id) || type == null || !type.startsWith("multipart/form-data")) { call.error(400, "请选择图片"); return; }
        String text = new String(call.body(), StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"image\"; filename=")) continue;
            images.put(id, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            operations.add(new String[] {call.data().now().toString(), "商品图片", call.data().products.get(id).name});
            call.json(200, Json.obj("message", "图片已上传", "href", "/retail/products"));
            return;
        }
        call.error(400, "请选择图片");
    }

    void export(Call call) throws Exception {
        Figures f = figures(call);
        if (f == null) return;
        StringBuilder csv = new StringBuilder("商品编码,商品名称,条码,库存,售价\n");
        for (Data.Product p : f.data.products.values())
            csv.append(String.join(",", p.code, p.name, p.barcode, String.valueOf(f.stock(p)), money(p.priceCents))).append('\n');
        call.addHeader("Content-Disposition", "attachment; filename=\"products.csv\"; filename*=UTF-8''" + encode("商品资料-" + f.today + ".csv"));
        call.send(200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A report view as a table for the period (from/through; PERIOD_COMPARE aFrom..bThrough). */
    void report(Call call) throws Exception {
        if (call.query("view").equals("TRANSACTIONS") && !call.query("orderId").isEmpty()) { order(call); return; }
        Figures f = figures(call);
        if (f == null) return;
        if (call.query("businessDaySettings").equals("1")) {
            String store = f.ws.storeId();
            call.json(200, Json.obj("title", "经营日设置", "storeName", f.data.store(store).name, "forms", Json.list(Json.obj("title", "经营日设置",
                    "submitLabel", "保存", "action", Json.obj("path", "/api/retail/stores/" + store + "/business-day", "method", "POST", "encoding", "json"),
                    "fields", Json.list(Json.obj("key", "start", "label", "经营日开始时间（HH:mm）", "type", "text",
                            "value", businessDays.getOrDefault(store, "00:00")))))));
            return;
        }
        String view = call.query("view");
        if (!f.staff.reports.contains(view) || view.equals("PROFIT") && !f.staff.profitVisible) { call.error(403, "没有权限查看该报表"); return; }
        Figures.Period period = f.period();
        List<Data.Doc> docs = f.docs(period);
        List<Object> rows = new ArrayList<>(), items = new ArrayList<>(), columns;
        Map<String, Object> table = Json.obj();
        String dates = "&from=" + period.from() + "&through=" + period.through();
        switch (view) {
            case "DAILY" -> {
                columns = columns("日期", "订单数", "净销售", "净实收");
                for (LocalDate d = period.from(); !d.isAfter(period.through()); d = d.plusDays(1)) {
                    LocalDate day = d;
                    Figures.Tot t = Figures.Tot.of(docs.stream().filter(doc -> doc.date.equals(day)).toList());
                    rows.add(zero(row(-1, d, t.orders, money(t.net), money(t.netReceived())), t.orders + t.returns == 0));
                }
            }
            case "PAYMENTS" -> {
                columns = columns("收款方式", "收款", "退款", "净收款", "笔数");
                for (Object o : Json.array(Json.map(f.report(view).get("summary")).get("rows"))) {
                    Map<String, Object> m = Json.map(o);
                    rows.add(row(-1, "CASH".equals(m.get("payment_method")) ? "现金" : "刷卡", money((Long) m.get("received_cents")),
                            money((Long) m.get("refunded_cents")), money((Long) m.get("net_cents")), m.get("transaction_count")));
                }
            }
            case "PROFIT" -> {
                columns = columns("门店", "净销售", "成本", "毛利", "毛利率");
                for (Object o : Json.array(f.report(view).get("rows"))) {
                    Map<String, Object> m = Json.map(o);
                    rows.add(row(-1, m.get("store_short_name"), money((Long) m.get("net_sales_cents")), money((Long) m.get("sales_cost_cents")),
                            money((Long) m.get("gross_profit_cents")), money((Long) m.get("gross_margin_bps")) + "%"));
                }
            }
            case "PRODUCTS" -> {
                columns = columns("商品", "销量（件）", "净销售", "库存", "操作");
                table.put("actionColumn", 4);
                Map<Data.Product, long[]> sold = Figures.byProduct(docs);
                for (Data.Product p : f.data.products.values()) {
                    long[] v = sold.getOrDefault(p, new long[4]);
                    Map<String, Object> row = zero(row(items.size(), p.name, v[0], money(v[1]), f.stock(p), ""), v[0] == 0);
                    row.put("actions", Json.list("流水"));
                    rows.add(row);
                    items.add(Json.obj("href", "/retail/reports?view=PRODUCT_FLOW&productId=" + p.id + dates));
                }
            }
            case "PRODUCT_FLOW" -> {
                columns = columns("时间", "商品", "数量", "净销售");
                for (Object o : Json.array(f.report(view).get("rows"))) {
                    Map<String, Object> m = Json.map(o);
                    rows.add(row(-1, m.get("occurred_at"), m.containsKey("product_name") ? m.get("product_name") : f.data.products.get(call.query("productId")).name,
                            m.get("quantity_pcs"), money((Long) m.get("net_sales_cents"))));
                }
            }
            case "STORES" -> {
                columns = columns("门店", "订单数", "净销售");
                for (String id : call.server.sessions.storeIds(f.staff)) {
                    Figures.Tot t = Figures.Tot.of(f.data.docs(List.of(id), period.start(), period.end()));
                    rows.add(row(items.size(), f.data.store(id).name, t.orders, money(t.net)));
                    items.add(Json.obj("href", "/retail/reports?view=DAILY" + dates + "&storeId=" + id));
                }
            }
            case "PERIOD_COMPARE" -> {
                columns = columns("期间", "订单数", "净销售", "净实收");
                for (String side : new String[] {"a", "b"}) {
                    Figures.Period p = f.span(LocalDate.parse(call.query(side + "From")), LocalDate.parse(call.query(side + "Through")));
                    Figures.Tot t = Figures.Tot.of(f.docs(p));
                    rows.add(row(-1, p.from() + " ~ " + p.through(), t.orders, money(t.net), money(t.netReceived())));
                }
            }
            case "OPERATIONS" -> {
                columns = columns("时间", "操作", "内容");
                for (String[] op : operations) rows.add(row(-1, (Object[]) op));
            }
            default -> { call.error(400, "该报表没有移动版：" + view); return; }
        }
        String title = view;
        for (Object o : Json.array(f.data.raw.get("reports"))) if (view.equals(Json.map(o).get("value"))) title = (String) Json.map(o).get("label");
        table.putAll(Json.obj("title", title, "columns", columns, "rows", rows, "items", items));
        call.json(200, Json.obj("title", title, "storeName", f.ws.name(), "table", table));
    }

    /** view=TRANSACTIONS&orderId=: one order of the period (from/through): its time, lines, payments and total. */
    private void order(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        Figures f = new Figures(call.data(), session.staff, session.workspace, call.query);
        Figures.Period period = f.period();
        Data.Doc order = null;
        for (Data.Doc d : f.data.docs(f.data.stores.keySet(), period.start(), period.end())) if (d.id.equals(call.query("orderId"))) order = d;
        if (order == null) { call.error(404, "订单不存在：" + call.query("orderId")); return; }
        if (!session.staff.stores.contains(order.storeId)) { call.error(403, "没有权限查看该订单"); return; }
        List<Object> rows = new ArrayList<>(List.of(row(-1, "时间", "", "", f.time(order.at))));
        for (Data.Line l : order.lines)
            rows.add(row(-1, l.product.name, l.qty + (l.unit.equals("BOX") ? " 箱" : " 件"), money(l.unitPrice), money(l.net)));
        for (int m = 0; m < Data.METHODS.length; m++)
            if (order.pay[m] != 0) rows.add(row(-1, m == Data.CASH ? "现金" : "刷卡", "", "", money(order.pay[m])));
        Map<String, Object> total = row(-1, "合计", order.pcs() + " 件", "", money(order.net()));
        total.put("tone", "total");
        rows.add(total);
        call.json(200, Json.obj("title", "订单 " + order.number, "storeName", f.data.store(order.storeId).name,
                "table", Json.obj("title", order.number, "columns", columns("商品", "数量", "单价", "净销售"), "rows", rows)));
    }

    private static Map<String, Object> priceForm(Data.Product p) {
        return Json.obj("title", "调价", "submitLabel", "保存价格",
                "action", Json.obj("path", "/api/products/" + p.id + "/prices", "method", "POST", "encoding", "json"),
                "fields", Json.list(Json.obj("key", "price", "label", "现金价", "type", "number", "value", money(p.priceCents)),
                        Json.obj("key", "cost", "label", "进价", "type", "number", "value", money(p.costCents))));
    }

    private static Map<String, Object> row(int source, Object... cells) {
        List<Object> text = new ArrayList<>();
        for (Object cell : cells) text.add(String.valueOf(cell));
        return Json.obj("cells", text, "sourceIndex", source);
    }

    private static Map<String, Object> zero(Map<String, Object> row, boolean zero) { row.put("zero", zero); return row; }

    private static List<Object> columns(String... labels) {
        List<Object> out = new ArrayList<>();
        for (String label : labels) out.add(Json.obj("label", label));
        return out;
    }

    private static Map<String, Object> value(String label, Object value) { return Json.obj("label", label, "value", String.valueOf(value)); }

    static String money(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    private static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"); }
}
