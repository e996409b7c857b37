// Stand-in for the app's server, not the real one: /retail/staff, a business page that is not
// native, as plain HTML for MainActivity: the staff list, its CSV export as a data: link (what
// downloads.js hands to the app) and a photo upload input.
package com.alratix.owner.server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class WebPageRoutes {
    private WebPageRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/retail/staff", WebPageRoutes::staff);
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
        String html = "<!doctype html><meta charset='utf-8'><title>员工管理</title><h1>员工管理</h1><ul>" + rows + "</ul>"
                + "<a download='staff.csv' href='data:text/csv;base64," + export + "'>导出</a>"
                + "<label>员工照片 <input type='file' name='photo' accept='image/*' capture='environment'></label>";
        call.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
