// Stand-in for the app's server, not the real one: staff password recovery (SMS-verified phone).
package com.alratix.owner.server;

import java.util.Map;

final class RecoveryRoutes {
    private RecoveryRoutes() {}

    static void register(StubServer server) {
        server.route("GET", "/api/retail-native/recovery-config", call -> call.json(200, call.data().raw.get("recoveryConfig")));
        server.route("POST", "/api/staff-recovery/check", call -> { if (staff(call, call.json()) != null) call.json(200, Json.obj("ok", true)); });
        server.route("POST", "/api/staff-recovery/reset", RecoveryRoutes::reset);
    }

    /** The account named by organizationCode and username, or null after answering 404. */
    static Data.Staff staff(Call call, Map<String, Object> body) throws Exception {
        Data.Staff staff = call.data().staff.get(Json.str(body, "username", "").trim().toLowerCase());
        if (staff != null && call.data().orgCode.equalsIgnoreCase(Json.str(body, "organizationCode", "").trim())) return staff;
        call.json(404, Json.obj("message", "机构代码或员工账号不存在"));
        return null;
    }

    /** firebaseIdToken must name the account's phone ("standin:<E.164>", see the Firebase stand-in). */
    static void reset(Call call) throws Exception {
        Map<String, Object> body = call.json();
        Data.Staff staff = staff(call, body);
        if (staff == null) return;
        String password = Json.str(body, "newPassword", "");
        if (staff.phone.isEmpty() || !("standin:" + staff.phone).equals(Json.str(body, "firebaseIdToken", "")))
            call.json(403, Json.obj("message", "验证的手机号与账号备案手机号不一致"));
        else if (password.length() < 8 || password.length() > 128) call.json(400, Json.obj("error", "新密码须为 8 至 128 位"));
        else {
            staff.password = password;
            call.json(200, Json.obj("message", "密码已重设"));
        }
    }
}
