package com.alratix.owner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private String store = "";
    private String workspaceMode = "STORE";
    private String profitCenter = "";
    private String profitCenterName = "";
    private String branch = "";
    private String branchName = "";
    /**
     * Ids of branches expanded in the switcher. The set is kept across popup rebuilds.
     */
    private final Set<String> expandedBranches = new HashSet<>();
    private String prevWorkspaceMode = "";
    private String prevWorkspaceStore = "";
    private String prevWorkspaceCenter = "";
    private String prevWorkspaceBranch = "";
    private String prevWorkspaceWarehouse = "";
    private String prevWorkspaceWarehouseName = "";
    private String prevWorkspaceCenterName = "";
    private String prevWorkspaceBranchName = "";
    private String warehouse = "";
    private String warehouseName = "";
    private int selected;
    private int prevWorkspaceTab;
    private boolean workspaceSwitchPending;

    /**
     * Fills the workspace switcher from the workspaces JSON in this order: headquarters, sorted
     * branches with their expanded centers, stores and warehouses, then direct stores and
     * unassigned headquarters warehouses. popupHolder and popupContent are one-slot arrays read at
     * click time, so both can be set after the rows are built.
     */
    private void buildWorkspaceRows(JSONObject workspaces, LinearLayout content, PopupWindow[] popupHolder, Runnable[] popupContent) {
        // Collects every warehouse id listed under any center of any branch, whether or not that
        // branch is expanded, so the headquarters list below can leave those out.
        Set<String> assignedWarehouses = new HashSet<>();
        List<JSONObject> branches = orderedBranches(workspaces);
        int branchTotal = branches.size();
        for (JSONObject popupBranch : branches) {
            JSONArray popupCenters = popupBranch.optJSONArray("centers");
            if (popupCenters == null) continue;
            for (int popupIndex = 0; popupIndex < popupCenters.length(); popupIndex++) {
                JSONObject popupCenter = popupCenters.optJSONObject(popupIndex);
                JSONArray popupCenterWarehouses = popupCenter == null ? null : popupCenter.optJSONArray("warehouses");
                if (popupCenterWarehouses == null) continue;
                for (int popupWarehouseIndex = 0; popupWarehouseIndex < popupCenterWarehouses.length(); popupWarehouseIndex++) {
                    JSONObject popupWarehouse = popupCenterWarehouses.optJSONObject(popupWarehouseIndex);
                    if (popupWarehouse != null) assignedWarehouses.add(popupWarehouse.optString("id"));
                }
            }
        }
        JSONArray direct = workspaces.optJSONArray("stores");
        JSONArray directWarehouses = workspaces.optJSONArray("headquartersWarehouses");
        List<JSONObject> unassigned = new ArrayList<>();
        if (directWarehouses != null) for (int popupIndex = 0; popupIndex < directWarehouses.length(); popupIndex++) {
            JSONObject popupWarehouse = directWarehouses.optJSONObject(popupIndex);
            // A headquarters warehouse appears under "总部仓库" only when no center already lists its
            // id. A missing id is read as an empty string and matched the same way.
            if (popupWarehouse != null && !assignedWarehouses.contains(popupWarehouse.optString("id"))) unassigned.add(popupWarehouse);
        }
        boolean hasDirect = direct != null && direct.length() > 0;
        boolean hasUnassigned = !unassigned.isEmpty();
        LinearLayout header = row(); header.setPadding(dp(12), dp(6), dp(12), dp(4));
        TextView popupTitle = text("切换工作区", 15, Color.rgb(21, 32, 39)); popupTitle.setTypeface(null, Typeface.BOLD);
        header.addView(popupTitle, new LinearLayout.LayoutParams(0, -2, 1)); header.addView(text("点名称看汇总", 11, gray())); content.addView(header);
        JSONObject popupHeadquarters = workspaces.optJSONObject("headquarters");
        // A headquarters object without an "available" key is shown.
        if (popupHeadquarters != null && popupHeadquarters.optBoolean("available", true)) {
            boolean hqSelected = isHeadquarters();
            // The count covers every non-null branch, accessible or not.
            LinearLayout row = treeRow(content, "总部 · " + popupHeadquarters.optString("name"), branchTotal + " 个机构", 0, 15, hqSelected ? green() : Color.rgb(21, 32, 39), true, hqSelected, 0xfff0faf6);
            row.setContentDescription("切换到总部");
            row.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!isHeadquarters()) selectWorkspace("HEADQUARTERS", ""); });
        }
        for (int branchIndex = 0; branchIndex < branchTotal; branchIndex++) {
            JSONObject item = branches.get(branchIndex); if (item == null) continue;
            String bid = item.optString("id"); String bname = item.optString("name"); JSONArray centers = item.optJSONArray("centers");
            int centerTotal = centers == null ? 0 : centers.length(); boolean branchSelected = "BRANCH".equals(workspaceMode) && bid.equals(branch);
            boolean accessible = item.optBoolean("accessible", true);
            // The last branch draws as the final sibling only when no direct store or headquarters
            // warehouse rows follow it at the same level.
            boolean expanded = expandedBranches.contains(bid); boolean lastBranch = branchIndex == branchTotal - 1 && !hasDirect && !hasUnassigned;
            // The name part opens the branch summary and closes the popup. For an inaccessible
            // branch it only shows a toast and leaves the popup open. The arrow part flips this
            // branch's id in expandedBranches, then posts popupContent[0] so the popup is rebuilt
            // from the new set after the click returns.
            branchRow(content, bname, accessible ? centerTotal + " 个中心" : "无权限", expanded, branchSelected, accessible, lastBranch,
                v -> { if (!accessible) { toast("该机构下没有你有权限的门店，无法查看汇总"); return; } popupHolder[0].dismiss(); if (!branchSelected) selectBranch(bid, bname); },
                () -> { if (expanded) expandedBranches.remove(bid); else expandedBranches.add(bid); content.post(popupContent[0]); });
            if (!expanded || centers == null) continue;
            for (int centerIndex = 0; centerIndex < centerTotal; centerIndex++) {
                JSONObject popupCenter = centers.optJSONObject(centerIndex);
                if (popupCenter == null) continue; String cid = popupCenter.optString("id"); String cname = popupCenter.optString("name");
                boolean centerSelected = "PROFIT_CENTER".equals(workspaceMode) && cid.equals(profitCenter);
                JSONArray children = popupCenter.optJSONArray("stores"); JSONArray childWarehouses = popupCenter.optJSONArray("warehouses");
                int childTotal = children == null ? 0 : children.length(); int warehouseTotal = childWarehouses == null ? 0 : childWarehouses.length();
                String children_summary = warehouseTotal > 0 ? childTotal + " 店 · " + warehouseTotal + " 仓 · 汇总" : childTotal + " 店 · 汇总";
                boolean centerAccessible = popupCenter.optBoolean("accessible", true);
                boolean lastCenter = centerIndex == centerTotal - 1;
                // Holds the last-sibling flags of the enclosing levels, outermost first. A center
                // row has only its branch above it.
                boolean[] ancestorLast = { lastBranch };
                LinearLayout centerRow = treeRow(content, "利润中心 · " + cname, centerAccessible ? children_summary : "无权限", 2, 13, centerSelected ? green() : Color.rgb(21, 32, 39), false, centerSelected, 0, lastCenter, ancestorLast);
                centerRow.setContentDescription("汇总查看 " + cname + " 利润中心");
                centerRow.setOnClickListener(v -> { if (!centerAccessible) { toast("该利润中心没有你有权限的门店"); return; } popupHolder[0].dismiss(); if (!centerSelected) selectProfitCenter(cid, cname); });
                // Store and warehouse rows sit under both the branch and the center, so they carry
                // both flags.
                boolean[] centerAncestors = { lastBranch, lastCenter };
                for (int storeIndex = 0; storeIndex < childTotal; storeIndex++) {
                    JSONObject item2 = children.optJSONObject(storeIndex); if (item2 == null) continue; String id = item2.optString("id"); String name = item2.optString("name"); boolean active_store = isStoreMode() && id.equals(store);
                    // A store is the last child only when the center has no warehouses, because
                    // warehouse rows follow the stores.
                    boolean lastStore = storeIndex == childTotal - 1 && warehouseTotal == 0;
                    LinearLayout storeRow = treeRow(content, treeName(name, "门店"), active_store ? "当前" : "进入", 3, 13, active_store ? green() : Color.rgb(21, 32, 39), active_store, active_store, active_store ? 0xfff0faf6 : 0, lastStore, centerAncestors);
                    // Clicking the current store only closes the popup. This check reads the live
                    // mode and store at click time.
                    storeRow.setContentDescription("切换到门店 " + name); storeRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!isStoreMode() || !id.equals(store)) selectWorkspace("STORE", id); });
                }
                for (int warehouseIndex = 0; warehouseIndex < warehouseTotal; warehouseIndex++) {
                    JSONObject warehouseItem = childWarehouses.optJSONObject(warehouseIndex); if (warehouseItem == null) continue;
                    String warehouseId = warehouseItem.optString("id"); String warehouseName = warehouseItem.optString("name");
                    boolean warehouseSelected = isWarehouseMode() && warehouseId.equals(warehouse);
                    assignedWarehouses.add(warehouseId);
                    boolean lastWarehouse = warehouseIndex == warehouseTotal - 1;
                    LinearLayout warehouseRow = treeRow(content, treeName(warehouseName, "仓库"), warehouseSelected ? "当前" : "进入", 3, 13, warehouseSelected ? green() : gray(), false, warehouseSelected, warehouseSelected ? 0xfff0faf6 : 0, lastWarehouse, centerAncestors);
                    warehouseRow.setContentDescription("切换到仓库 " + warehouseName); warehouseRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!warehouseSelected) selectWarehouse(warehouseId, warehouseName); });
                }
            }
        }
        if (hasDirect) for (int directIndex = 0; directIndex < direct.length(); directIndex++) {
            JSONObject item = direct.optJSONObject(directIndex); if (item == null) continue; String id = item.optString("id"); String name = item.optString("name"); boolean active_store = isStoreMode() && id.equals(store);
            // A direct store is last only when no unassigned warehouse group follows it.
            boolean lastStore = directIndex == direct.length() - 1 && !hasUnassigned;
            LinearLayout directRow = treeRow(content, treeName(name, "门店"), active_store ? "当前" : "进入", 1, 13, active_store ? green() : Color.rgb(21, 32, 39), active_store, active_store, active_store ? 0xfff0faf6 : 0, lastStore, null);
            directRow.setContentDescription("切换到门店 " + name); directRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!active_store) selectWorkspace("STORE", id); });
        }
        if (hasUnassigned) {
            // Header for unassigned headquarters warehouses. It is always drawn as the last
            // top-level sibling, and its children get a single true ancestor flag.
            treeRow(content, "总部仓库", unassigned.size() + " 个", 1, 14, Color.rgb(21, 32, 39), true, false, 0, true, null);
            boolean[] ancestorLast = { true };
            for (int warehouseIndex = 0; warehouseIndex < unassigned.size(); warehouseIndex++) {
                JSONObject warehouseItem = unassigned.get(warehouseIndex);
                String warehouseId = warehouseItem.optString("id"); String warehouseName = warehouseItem.optString("name");
                boolean warehouseSelected = isWarehouseMode() && warehouseId.equals(warehouse);
                boolean lastWarehouse = warehouseIndex == unassigned.size() - 1;
                treeRow(content, treeName(warehouseName, "仓库"), warehouseSelected ? "当前" : "进入", 2, 13, warehouseSelected ? green() : gray(), false, warehouseSelected, warehouseSelected ? 0xfff0faf6 : 0, lastWarehouse, ancestorLast)
                    .setOnClickListener(v -> { popupHolder[0].dismiss(); if (!warehouseSelected) selectWarehouse(warehouseId, warehouseName); });
            }
        }
    }

    private LinearLayout branchRow(LinearLayout content, String name, String summary, boolean expanded, boolean selected, boolean accessible, boolean lastBranch, View.OnClickListener open, Runnable toggle) {
        TreeRowLayout rowLayout = new TreeRowLayout(1, lastBranch, null);
        // dp(28) matches treeRow's indent at depth 1 (12 + 16), so branch rows line up with direct
        // stores.
        rowLayout.setOrientation(LinearLayout.HORIZONTAL); rowLayout.setGravity(Gravity.CENTER_VERTICAL); rowLayout.setPadding(dp(28), 0, dp(6), 0); rowLayout.setMinimumHeight(dp(38));
        if (selected) rowLayout.setBackgroundColor(0xfff0faf6);
        LinearLayout nameButton = row(); nameButton.setMinimumHeight(dp(38)); nameButton.setGravity(Gravity.CENTER_VERTICAL); nameButton.setPadding(0, dp(5), 0, dp(5));
        nameButton.setContentDescription((accessible ? "查看 " : "无权查看 ") + name + " 机构汇总"); nameButton.setOnClickListener(open);
        TextView title = text((selected ? "✓ " : "") + "机构 · " + name, 14, selected ? green() : accessible ? Color.rgb(21, 32, 39) : gray()); title.setTypeface(null, Typeface.BOLD); nameButton.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        rowLayout.addView(nameButton, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout expandButton = row(); expandButton.setMinimumWidth(dp(40)); expandButton.setMinimumHeight(dp(38)); expandButton.setGravity(Gravity.CENTER_VERTICAL); expandButton.setPadding(dp(4), 0, 0, 0);
        expandButton.setContentDescription((expanded ? "收起 " : "展开 ") + name);
        expandButton.setOnClickListener(v -> { if (toggle != null) toggle.run(); });
        TextView countText = text(summary, 11, selected ? green() : gray());
        countText.setMaxLines(1);
        expandButton.addView(countText);
        TextView arrowText = text(expanded ? "▾" : "▸", 15, selected ? green() : Color.rgb(90, 110, 102));
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(18), -2); arrowParams.leftMargin = dp(6); expandButton.addView(arrowText, arrowParams);
        rowLayout.addView(expandButton);
        content.addView(rowLayout, new LinearLayout.LayoutParams(-1, -2)); return rowLayout;
    }

    private void expandCurrentBranch(JSONObject workspaces) {
        // Leaves at most one branch expanded. In BRANCH mode that is the selected branch,
        // otherwise the branch holding the current profit center, store or warehouse.
        expandedBranches.clear(); List<JSONObject> branches = orderedBranches(workspaces); if (branches.isEmpty()) return;
        String selectedId = "BRANCH".equals(workspaceMode) ? branch : "";
        if (selectedId.isEmpty()) for (JSONObject candidate : branches) {
            JSONArray centers = candidate.optJSONArray("centers"); if (centers == null) continue; boolean contains = false;
            for (int centerIndex = 0; centerIndex < centers.length() && !contains; centerIndex++) {
                JSONObject center = centers.optJSONObject(centerIndex); if (center == null) continue;
                contains = "PROFIT_CENTER".equals(workspaceMode) && profitCenter.equals(center.optString("id"));
                JSONArray children = center.optJSONArray("stores");
                for (int childIndex = 0; children != null && childIndex < children.length() && !contains; childIndex++) { JSONObject child = children.optJSONObject(childIndex); contains = child != null && isStoreMode() && store.equals(child.optString("id")); }
                JSONArray childWarehouses = center.optJSONArray("warehouses");
                for (int childIndex = 0; childWarehouses != null && childIndex < childWarehouses.length() && !contains; childIndex++) { JSONObject child = childWarehouses.optJSONObject(childIndex); contains = child != null && isWarehouseMode() && warehouse.equals(child.optString("id")); }
            }
            if (contains) { selectedId = candidate.optString("id"); break; }
        }
        // With no match, as in headquarters mode or for a direct store, the first branch in weight
        // order is expanded. A branch with an empty id is never added.
        if (selectedId.isEmpty()) selectedId = branches.get(0).optString("id");
        if (!selectedId.isEmpty()) expandedBranches.add(selectedId);
    }

    private List<JSONObject> orderedBranches(JSONObject workspaces) {
        List<JSONObject> branches = new ArrayList<>(); JSONArray all = workspaces.optJSONArray("branches");
        // Null entries are dropped, so branches holds only objects.
        if (all != null) for (int i = 0; i < all.length(); i++) { JSONObject item = all.optJSONObject(i); if (item != null) branches.add(item); }
        // Heaviest branches first, ties by name
        Collections.sort(branches, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                // Sorts by weight, descending. Equal weights fall back to ascending name, as
                // String.compareTo orders it.
                int pressure = branchWeight(right) - branchWeight(left);
                return pressure == 0 ? left.optString("name").compareTo(right.optString("name")) : pressure;
            }
        });
        return branches;
    }

    private int branchWeight(JSONObject item) {
        int stores = 0; int warehouses = 0; JSONArray centers = item.optJSONArray("centers");
        if (centers != null) for (int i = 0; i < centers.length(); i++) {
            JSONObject center = centers.optJSONObject(i); if (center == null) continue;
            JSONArray childStores = center.optJSONArray("stores"); JSONArray childWarehouses = center.optJSONArray("warehouses");
            stores += childStores == null ? 0 : childStores.length(); warehouses += childWarehouses == null ? 0 : childWarehouses.length();
        }
        // Store count dominates the weight. 2 stores and 5 warehouses weigh 2005, which ranks
        // above 1 store and 999 warehouses at 1999. Warehouses decide only between equal store
        // counts, while they stay below 1000.
        return stores * 1000 + warehouses;
    }

    /**
     * "东区" with suffix "仓库" becomes "东区  仓库", with two spaces. A name that already ends in the
     * suffix is kept as is.
     */
    private static String treeName(String name, String suffix) { return name.endsWith(suffix) ? name : name + "  " + suffix; }

    private LinearLayout treeRow(LinearLayout content, String title, String detail, int depth, int size, int color, boolean bold, boolean checked, int background) {
        // Defaults to a last sibling with no ancestor flags.
        return treeRow(content, title, detail, depth, size, color, bold, checked, background, true, null);
    }

    private LinearLayout treeRow(LinearLayout content, String title, String detail, int depth, int size, int color, boolean bold, boolean checked, int bg, boolean last, boolean[] ancestors) {
        TreeRowLayout line = new TreeRowLayout(depth, last, ancestors); line.setOrientation(LinearLayout.HORIZONTAL);
        // The indent grows by 16 per depth level: depth 0 gives dp(12), depth 3 gives dp(60).
        line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(dp(12 + depth * 16), dp(5), dp(10), dp(5)); line.setMinimumHeight(dp(32));
        if (bg != 0) line.setBackgroundColor(bg);
        TextView left = text((checked ? "✓ " : "") + title, size, color); if (bold) left.setTypeface(null, Typeface.BOLD);
        line.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        // The right-hand detail is left out when it is null or empty.
        if (detail != null && !detail.isEmpty()) { TextView right = text(detail, 11, checked ? green() : gray()); right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); right.setMaxLines(1); line.addView(right); }
        content.addView(line, new LinearLayout.LayoutParams(-1, -2)); return line;
    }

    /**
     * The divider height is half of dp(1), rounded and never below 1. A dp(1) of 3 gives 2, and a
     * dp(1) of 1 gives 1.
     */
    private void treeDivider(LinearLayout content) { View divider = new View(this); divider.setBackgroundColor(Color.rgb(231, 237, 234)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, Math.round(dp(1) * 0.5f))); params.setMargins(dp(12), dp(4), dp(12), dp(4)); content.addView(divider, params); }

    private void openWarehouseFlow(String warehouseId, String warehouseName) {
        // A null or empty id starts nothing.
        if (warehouseId == null || warehouseId.isEmpty()) return;
        Intent flow = new Intent(this, WarehouseFlowActivity.class);
        flow.putExtra("warehouseId", warehouseId);
        flow.putExtra("warehouseName", warehouseName);
        startActivity(flow);
    }

    private boolean isHeadquarters() { return "HEADQUARTERS".equals(workspaceMode); }
    private boolean isStoreMode() { return "STORE".equals(workspaceMode); }

    /**
     * Each non-empty result begins with "&" so it can be appended to an existing query. Warehouse
     * mode is checked first and adds no workspace parameters. Store mode with an empty store id
     * adds none either.
     */
    private String workspaceQuery() {
        if (isWarehouseMode()) return "";
        if (isHeadquarters()) return "&workspace=HEADQUARTERS";
        if ("PROFIT_CENTER".equals(workspaceMode)) return "&workspace=PROFIT_CENTER&profitCenterId=" + encode(profitCenter);
        if ("BRANCH".equals(workspaceMode)) return "&workspace=BRANCH&branchId=" + encode(branch);
        return store.isEmpty() ? "" : "&storeId=" + encode(store);
    }

    /**
     * Snapshots the current workspace and tab and marks a switch as pending. It must run before
     * any of these fields change, or it records the new values.
     */
    private void rememberWorkspace() {
        prevWorkspaceMode = workspaceMode; prevWorkspaceStore = store; prevWorkspaceCenter = profitCenter;
        prevWorkspaceBranch = branch; prevWorkspaceWarehouse = warehouse; prevWorkspaceWarehouseName = warehouseName;
        prevWorkspaceCenterName = profitCenterName; prevWorkspaceBranchName = branchName;
        prevWorkspaceTab = selected; workspaceSwitchPending = true;
    }
}
