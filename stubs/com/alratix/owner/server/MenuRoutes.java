// Stand-in for the app's server, not the real one: the flavour-menu and security-test pages (JSON
// for NativeMenuView and NativeSecurityView), the store catalog the menu reads a series from, and
// the presets' images under /flavour-sheets/, drawn here as PNGs.
package com.alratix.owner.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class MenuRoutes {
    private MenuRoutes() {}

    /** Product id to [flavour number, English flavour name, puff count], from menu.json. */
    private static final Map<String, Object> FLAVOURS = load();

    static void register(StubServer server) {
        server.route("GET", "/retail/menus", MenuRoutes::menu);
        server.route("GET", "/retail/security", MenuRoutes::security);
        server.route("GET", "/k1-api/store-products/catalog", MenuRoutes::catalog);
        server.route("GET", "/flavour-sheets/*", MenuRoutes::image);
    }

    private static Map<String, Object> load() {
        try (InputStream in = MenuRoutes.class.getResourceAsStream("menu.json")) {
            return Json.map(Json.map(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8))).get("flavours"));
        } catch (Exception e) { throw new IllegalStateException("menu.json", e); }
    }

    /** organizationId, userId, the warehouse supplying the page's store, presets and the catalog's brand/series pairs. */
    static void menu(Call call) throws Exception {
        Sessions.Session session = call.session();
        String store = store(call, session);
        if (store == null) return;
        Data data = call.data();
        String warehouse = "";
        for (String id : call.server.sessions.warehouseIds(session.staff))
            if (warehouse.isEmpty() && data.warehouses.get(id).supplies.contains(store)) warehouse = id;
        Map<String, Object> choices = new LinkedHashMap<>();
        for (Data.Product p : data.products.values())
            choices.putIfAbsent(p.brand + "\n" + p.series, Json.obj("brandName", p.brand, "seriesName", p.series));
        call.json(200, Json.obj("title", "口味菜单", "storeName", data.store(store).name, "organizationId", data.orgId,
                "userId", session.staff.id, "warehouseId", warehouse, "presets", new ArrayList<>(presets(data).values()),
                "seriesChoices", new ArrayList<>(choices.values())));
    }

    static void security(Call call) throws Exception {
        Sessions.Session session = call.session();
        String store = store(call, session);
        if (store != null) call.json(200, Json.obj("title", "安防测试", "storeName", call.data().store(store).name,
                "organizationId", call.data().orgId, "userId", session.staff.id, "storeId", store));
    }

    /** The store the app names in its Referer (__k1_tab_store), else the session's; null after answering a refusal. */
    private static String store(Call call, Sessions.Session session) throws Exception {
        if (session == null) { call.error(401, "请重新登录"); return null; }
        String referer = call.header("Referer");
        int query = referer == null ? -1 : referer.indexOf('?');
        String id = query < 0 ? "" : Call.decodeForm(referer.substring(query + 1)).getOrDefault("__k1_tab_store", "");
        if (id.isEmpty()) id = session.workspace.storeId();
        if (call.data().store(id) != null && session.staff.stores.contains(id)) return id;
        call.error(403, "没有权限查看该门店");
        return null;
    }

    /** One preset per series with flavours, keyed by its code prefix (YL-S1-GRP gives yl-s1). */
    private static Map<String, Map<String, Object>> presets(Data data) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Data.Product p : data.products.values()) {
            List<Object> f = Json.array(FLAVOURS.get(p.id));
            if (f.isEmpty()) continue;
            String id = p.code.replaceAll("-[^-]*$", "").toLowerCase();
            long puffs = ((Number) f.get(2)).longValue();
            Map<String, Object> preset = out.computeIfAbsent(id, k -> Json.obj("id", k, "brand", p.brand, "series", p.series,
                    "puffs", puffs > 0 ? String.valueOf(puffs) : "", "template", "CLASSIC", "imageUrl", "/flavour-sheets/" + k + ".png",
                    "intro", p.series + (puffs > 0 ? " · " + puffs + " PUFFS" : "") + " · SELECTED FLAVOURS", "flavours", new ArrayList<>()));
            ((List<Object>) preset.get("flavours")).add(Json.obj("number", f.get(0), "name", f.get(1), "note", p.code));
        }
        return out;
    }

    /**
     * organizationId, storeId, warehouseId (optional), brandName, seriesName; paged=1 gives pages of
     * pageSize (50) with pagination.totalPages. A store or warehouse the account may not see is refused.
     */
    static void catalog(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) { call.error(401, "请重新登录"); return; }
        Data data = call.data();
        String warehouse = call.query("warehouseId");
        if (!data.orgId.equals(call.query("organizationId")) || !session.staff.stores.contains(call.query("storeId"))
                || !warehouse.isEmpty() && !call.server.sessions.warehouseIds(session.staff).contains(warehouse)) {
            call.error(403, "没有权限查看该门店或仓库的商品");
            return;
        }
        List<Object> items = new ArrayList<>();
        for (Data.Product p : data.products.values()) {
            if (!call.query("brandName").isEmpty() && !p.brand.equals(call.query("brandName"))
                    || !call.query("seriesName").isEmpty() && !p.series.equals(call.query("seriesName"))) continue;
            List<Object> f = Json.array(FLAVOURS.get(p.id));
            Map<String, Object> item = Json.obj("product_id", p.id, "product_code", p.code, "system_name", p.name,
                    "brand_name", p.brand, "series_name", p.series, "price_cents", p.priceCents, "flavor_no", f.isEmpty() ? "" : f.get(0));
            if (!f.isEmpty()) item.put("flavor_name_en", f.get(1));
            if (!f.isEmpty() && ((Number) f.get(2)).longValue() > 0) item.put("puff_count", f.get(2));
            items.add(item);
        }
        boolean paged = "1".equals(call.query("paged"));
        int size = paged ? MessageRoutes.parse(call.query("pageSize"), 50, 1, 200) : Math.max(1, items.size());
        int pages = Math.max(1, (items.size() + size - 1) / size), page = paged ? MessageRoutes.parse(call.query("page"), 1, 1, pages) : 1;
        call.json(200, Json.obj("items", items.subList(Math.min(items.size(), (page - 1) * size), Math.min(items.size(), page * size)),
                "pagination", Json.obj("page", page, "pageSize", size, "totalItems", items.size(), "totalPages", pages)));
    }

    /** /flavour-sheets/<preset id>.png: a diagonal gradient in the preset's own colours. */
    static void image(Call call) throws Exception {
        String name = call.segments[1];
        if (!name.endsWith(".png") || !presets(call.data()).containsKey(name.substring(0, name.length() - 4))) {
            call.error(404, "no such image");
            return;
        }
        int hue = name.hashCode(), size = 240;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                int t = (x + y) * 255 / (2 * size - 2);
                image.setRGB(x, y, ((hue >> 16 & 255) * (255 - t) / 255) << 16 | ((hue >> 8 & 255) * t / 255) << 8 | (hue & 255));
            }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        call.send(200, "image/png", out.toByteArray());
    }
}
