// Stand-in for the app's server, not the real one: staff sessions (the k1_staff_session cookie),
// each with its active workspace, and the rules for which workspaces an account may see.
package com.alratix.owner.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Sessions {
    public static final String COOKIE = "k1_staff_session";
    private final Data data;
    private final Map<String, Session> byToken = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static final class Session {
        public final String token, cacheScope;
        public final Data.Staff staff;
        public final long expiresAt;
        public volatile Workspace workspace;

        Session(String token, Data.Staff staff, long expiresAt, Workspace workspace) {
            this.token = token;
            this.staff = staff;
            this.expiresAt = expiresAt;
            this.workspace = workspace;
            this.cacheScope = "cs-" + sha256(staff.id + "|" + token).substring(0, 24);
        }
    }

    /**
     * mode is HEADQUARTERS, PROFIT_CENTER, BRANCH or STORE; storeId is the store last chosen, kept
     * in the other modes too; storeIds are the stores whose figures the workspace covers.
     */
    public record Workspace(String mode, String storeId, String profitCenterId, String branchId, String name,
                            List<String> storeIds) {
        public String key() {
            return mode + ":" + switch (mode) {
                case "PROFIT_CENTER" -> profitCenterId;
                case "BRANCH" -> branchId;
                case "STORE" -> storeId;
                default -> "";
            };
        }
    }

    public Sessions(Data data) { this.data = data; }

    public Session create(Data.Staff staff) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        Session session = new Session(token, staff, data.now().toEpochMilli() + data.sessionMillis, initial(staff));
        byToken.put(token, session);
        return session;
    }

    /** The live session for a token, or null; an expired one is dropped. */
    public Session find(String token) {
        Session session = token == null ? null : byToken.get(token);
        if (session != null && session.expiresAt <= data.now().toEpochMilli()) {
            byToken.remove(token);
            return null;
        }
        return session;
    }

    public void drop(String token) { if (token != null) byToken.remove(token); }

    /** Headquarters accounts start at headquarters on the main store, others on their first store. */
    public Workspace initial(Data.Staff staff) {
        if (staff.headquarters) return headquarters(data.mainStoreId);
        for (String id : storeIds(staff)) return store(id);
        return new Workspace("STORE", "", "", "", "", List.of());
    }

    /** Stores the account may open as a store workspace, in data order, without the main store. */
    public List<String> storeIds(Data.Staff staff) {
        List<String> out = new ArrayList<>();
        for (String id : data.stores.keySet())
            if (staff.stores.contains(id) && !id.equals(data.mainStoreId)) out.add(id);
        return out;
    }

    public List<String> warehouseIds(Data.Staff staff) {
        List<String> out = new ArrayList<>();
        for (String id : data.warehouses.keySet())
            if (staff.headquarters || staff.warehouses.contains(id)) out.add(id);
        return out;
    }

    private Workspace headquarters(String storeId) {
        return new Workspace("HEADQUARTERS", storeId, "", "", data.hqName, new ArrayList<>(data.stores.keySet()));
    }

    private Workspace store(String id) {
        return new Workspace("STORE", id, "", "", data.store(id).name, List.of(id));
    }

    /** The stores of a center the account may see. */
    public List<String> visible(Data.Staff staff, Data.Center center) {
        List<String> out = new ArrayList<>();
        for (String id : center.storeIds) if (staff.stores.contains(id)) out.add(id);
        return out;
    }

    /**
     * The workspace the query names (workspace=HEADQUARTERS | PROFIT_CENTER&profitCenterId= |
     * BRANCH&branchId= | storeId=), or the current one when it names none; null when the account
     * may not see it.
     */
    public Workspace resolve(Data.Staff staff, Map<String, String> q, Workspace current) {
        String mode = q.getOrDefault("workspace", "");
        String keep = current == null ? "" : current.storeId();
        switch (mode) {
            case "HEADQUARTERS" -> { return staff.headquarters ? headquarters(keep) : null; }
            case "PROFIT_CENTER" -> {
                Data.Center center = data.centers.get(q.getOrDefault("profitCenterId", ""));
                List<String> ids = center == null ? List.of() : visible(staff, center);
                return ids.isEmpty() ? null : new Workspace(mode, keep, center.id, "", center.name, ids);
            }
            case "BRANCH" -> {
                for (Data.Branch branch : data.branches) {
                    if (!branch.id.equals(q.getOrDefault("branchId", ""))) continue;
                    List<String> ids = new ArrayList<>();
                    for (Data.Center center : branch.centers) ids.addAll(visible(staff, center));
                    return ids.isEmpty() ? null : new Workspace(mode, keep, "", branch.id, branch.name, ids);
                }
                return null;
            }
            case "" -> {
                String storeId = q.get("storeId");
                if (storeId == null || storeId.isEmpty()) return current;
                if (data.store(storeId) == null || !staff.stores.contains(storeId)) return null;
                return storeId.equals(data.mainStoreId) ? headquarters(storeId) : store(storeId);
            }
            default -> { return null; }
        }
    }

    public static String sha256(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
