// Stand-in for the app's server, not the real one: the business pages that are not native, as
// plain HTML for MainActivity. /retail/staff: the staff list, its CSV export as a data: link (what
// downloads.js hands to the app) and a photo upload input. /retail/account: the signed-in account
// and its password form. /retail/warehouses: one warehouse's stock, documents, movements and details.
package com.alratix.owner.server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class WebPageRoutes {
    private static final int DAYS = 15;

    private WebPageRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/retail/staff", WebPageRoutes::staff);
        server.route("*", "/retail/account", WebPageRoutes::account);
        server.route("GET", "/retail/warehouses", WebPageRoutes::warehouse);
    }

    static void staff(Call call) throws Exception {
        if (call.session() == null) {
            call.redirect("/store-login");
            return;
        }
        StringBuilder rows = new StringBuilder(), csv = new StringBuilder("账号,姓名,角色\n");
        for (Data.Staff s : call.data().staff.values()) {
            rows.append("<li>").append(s.displayName).append(" · ").append(s.role).append("</li>");
            csv.append(s.username).append(',').append(s.displayName).append(',').append(s.role).append('\n');
        }
        String export = Base64.getEncoder().encodeToString(csv.toString().getBytes(StandardCharsets.UTF_8));
        html(call, 200, "员工管理", "<ul>" + rows + "</ul>"
                + "<a download='staff.csv' href='data:text/csv;base64," + export + "'>导出</a>"
                + "<label>员工照片 <input type='file' name='photo' accept='image/*' capture='environment'></label>");
    }

    /**
     * GET: the account of the session and its password form. POST (urlencoded current, password,
     * confirm): changes the account's password, then 302 back with ?success= or ?error=.
     */
    static void account(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) {
            call.redirect("/store-login");
            return;
        }
        Data.Staff s = session.staff;
        if (call.method.equals("POST")) {
            Map<String, String> form = call.form();
            String password = form.getOrDefault("password", "");
            String error = !s.password.equals(form.getOrDefault("current", "")) ? "当前密码错误"
                    : password.isEmpty() ? "请填写新密码"
                    : !password.equals(form.get("confirm")) ? "两次输入的新密码不一致" : null;
            if (error == null) s.password = password;
            call.redirect("/retail/account?" + (error == null ? "success=" + AccountRoutes.encode("密码已修改") : "error=" + AccountRoutes.encode(error)));
            return;
        }
        Data data = call.data();
        html(call, 200, "账号资料", "<p>" + escape(call.query("error") + call.query("success")) + "</p>"
                + table(new String[] {"姓名", "账号", "企业", "角色"}, List.<Object[]>of(new Object[] {s.displayName, s.username, data.orgName + "（" + data.orgCode + "）", s.role}))
                + "<form method='post' action='/retail/account'><h2>修改密码</h2>"
                + "<label>当前密码 <input type='password' name='current'></label>"
                + "<label>新密码 <input type='password' name='password'></label>"
                + "<label>确认新密码 <input type='password' name='confirm'></label><button>保存</button></form>");
    }

    /**
     * publicWarehouseId=W[&tab=stock|purchase|outbound|movements|settings]: that tab of the
     * warehouse, or every tab without one; documents and movements of the last DAYS days.
     */
    static void warehouse(Call call) throws Exception {
        Sessions.Session session = call.session();
        if (session == null) {
            call.redirect("/store-login");
            return;
        }
        Data data = call.data();
        Data.Warehouse w = data.warehouses.get(call.query("publicWarehouseId"));
        if (w == null || !call.server.sessions.warehouseIds(session.staff).contains(w.id)) {
            html(call, 403, "没有权限访问该仓库", "<p>请联系总部管理员</p>");
            return;
        }
        String tab = call.query("tab");
        List<Data.Movement> recent = new ArrayList<>();
        for (LocalDate d = data.today(); d.isAfter(data.today().minusDays(DAYS)); d = d.minusDays(1))
            for (Data.Movement m : data.movements(w.id, d)) if (!m.at.isAfter(data.now())) recent.add(m);
        recent.sort(Comparator.comparing((Data.Movement m) -> m.at).reversed());
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(data.zone);
        List<Object[]> stock = new ArrayList<>(), inbound = new ArrayList<>(), outbound = new ArrayList<>(), lines = new ArrayList<>();
        for (Data.Product p : data.products.values()) stock.add(new Object[] {p.name, p.stock.getOrDefault(w.id, 0)});
        for (Data.Movement m : recent) {
            boolean in = m.type.equals("INBOUND");
            if (in) inbound.add(new Object[] {m.number, time.format(m.at), m.total(), m.discrepancy ? "有差异" : "一致"});
            else outbound.add(new Object[] {m.number, time.format(m.at), data.store(m.storeId).name, m.total()});
            for (Map.Entry<Data.Product, Integer> line : m.pcs.entrySet())
                lines.add(new Object[] {time.format(m.at), line.getKey().name, in ? line.getValue() : -line.getValue(), m.number});
        }
        StringBuilder body = new StringBuilder();
        if (tab.isEmpty() || tab.equals("stock")) body.append("<h2>库存查询</h2>").append(table(new String[] {"商品", "库存（件）"}, stock));
        if (tab.isEmpty() || tab.equals("purchase")) body.append("<h2>进货与收货</h2>").append(table(new String[] {"单号", "收货时间", "件数", "核对"}, inbound));
        if (tab.isEmpty() || tab.equals("outbound")) body.append("<h2>出货单</h2>").append(table(new String[] {"单号", "出货时间", "门店", "件数"}, outbound));
        if (tab.isEmpty() || tab.equals("movements")) body.append("<h2>库存流水</h2>").append(table(new String[] {"时间", "商品", "变动（件）", "单号"}, lines));
        if (tab.isEmpty() || tab.equals("settings"))
            body.append("<h2>仓库资料</h2>").append(table(new String[] {"名称", "地址"}, List.<Object[]>of(new Object[] {w.name, w.address})));
        html(call, 200, w.name, body.toString());
    }

    private static String table(String[] head, List<Object[]> rows) {
        StringBuilder out = new StringBuilder("<table><tr>");
        for (String label : head) out.append("<th>").append(escape(label)).append("</th>");
        out.append("</tr>");
        for (Object[] row : rows) {
            out.append("<tr>");
            for (Object cell : row) out.append("<td>").append(escape(String.valueOf(cell))).append("</td>");
            out.append("</tr>");
        }
        return out.append("</table>").toString();
    }

    private static void html(Call call, int status, String title, String body) throws Exception {
        String html = "<!doctype html><meta charset='utf-8'><title>" + escape(title) + "</title><h1>" + escape(title) + "</h1>" + body;
        call.send(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }
}
