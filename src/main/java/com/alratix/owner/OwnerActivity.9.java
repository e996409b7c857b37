package com.alratix.owner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private final Map<Integer, ScrollView> pages = new HashMap<>();
    private JSONObject bootstrap;
    private FrameLayout content;
    private int selected;
    private boolean detailOpen;
    private String categoryEntryId = "";
    private String categoryEntryLabel = "";
    private String categoryEntryGroup = "";
    private String scope = "";
    private String store = "";
    private String workspaceMode = "STORE";
    private String day = "";
    private String through = "";
    private String metric = "netSalesCents";
    private CategoryTableView categoryTable;

    private void renderWorkbench(LinearLayout page) {
        if (isWarehouseMode()) { renderWarehouseCommands(page, false); return; }
        JSONArray groups = bootstrap.optJSONArray("workbench");
        if (groups == null) return;
        for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
            JSONObject group = groups.optJSONObject(groupIndex);
            LinearLayout card = card(); card.setPadding(dp(12), dp(16), dp(12), dp(16));
            TextView label = text(group.optString("label"), 15, Color.rgb(15, 23, 42)); label.setTypeface(null, Typeface.BOLD); card.addView(label);
            JSONArray items = group.optJSONArray("items"); JSONArray visible = new JSONArray();
            if (items != null) for (int item = 0; item < items.length(); item++) {
                JSONObject entry = items.optJSONObject(item);
                // Inventory entries are dropped whether they match by label or by path, ignoring
                // any query string. A group left with no visible items gets no card.
                if (entry == null || entry.optString("label").equals("库存查询")
                        || entry.optString("href").split("\\?", 2)[0].equals("/retail/inventory")) continue;
                visible.put(entry);
            } if (visible.length() == 0) continue;
            int groupColor = OwnerDirectoryStyle.workbenchColor(group.optString("key"));
            int groupBackground = OwnerDirectoryStyle.workbenchBackground(group.optString("key"));
            // Example: screenWidthDp 360 leaves 312dp; at font scale 1.0 that is 312 / 64 = 4
            // tiles, and at 1.3 it is 312 / 83.2 = 3 tiles. The result is capped at 4, or 8 on
            // windows at least 600dp wide.
            int availableWidth = Math.max(0, getResources().getConfiguration().screenWidthDp - 48);
            int maximum = windowWidthDp() >= 600 ? 8 : 4;
            // Font scale is floored at 1, so a smaller system font never fits more tiles per row
            // than the 64dp baseline allows.
            float font = Math.max(1F, getResources().getConfiguration().fontScale);
            // Tiles per row: fit 64dp tiles (scaled by font size) into the screen width
            int columns = Math.max(1, Math.min(maximum, (int) (availableWidth / (64F * font))));
            // Each row holds `columns` tiles with equal weight. A short last row is padded with
            // empty weighted views so its tiles keep the same width as full rows.
            for (int row = 0; row < visible.length(); row += columns) {
                LinearLayout line = row();
                for (int index = row; index < Math.min(row + columns, visible.length()); index++) {
                    JSONObject item = visible.optJSONObject(index);
                    LinearLayout tile = column(); tile.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); tile.setPadding(dp(2), dp(8), dp(2), dp(6));
                    FrameLayout iconBox = new FrameLayout(this);
                    GradientDrawable iconBackground = new GradientDrawable(); iconBackground.setColor(groupBackground); iconBackground.setCornerRadius(dp(12));
                    iconBox.setBackground(iconBackground);
                    iconBox.addView(new OwnerIconView(this, OwnerDirectoryStyle.workbenchIcon(item.optString("key")), groupColor), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
                    tile.addView(iconBox, new LinearLayout.LayoutParams(dp(40), dp(40)));
                    TextView name = text(item.optString("label"), 12, Color.rgb(51, 65, 85)); name.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); name.setIncludeFontPadding(false);
                    name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, dp(34)); layout.topMargin = dp(6); tile.addView(name, layout);
                    tile.setMinimumHeight(dp(104)); tile.setContentDescription(item.optString("label")); tile.setFocusable(true); tile.setOnClickListener(v -> openWorkbench(item)); line.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
                } for (int index = line.getChildCount(); index < columns; index++) line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(100), 1));
                card.addView(line);
            } page.addView(card);
        }
    }

    private void openWorkbench(JSONObject item) {
        // mobileApp=1 is added only to price pages that lack it. It is joined with "?" or "&"
        // depending on whether a query already exists.
        String href = item.optString("href"); boolean migratedPrice = href.startsWith("/retail/products/prices");
        if (migratedPrice && !href.contains("mobileApp=")) href += (href.contains("?") ? "&" : "?") + "mobileApp=1";
        // The _ts timestamp makes every open of a product page a distinct URL. It is skipped when
        // the href already carries one.
        if (href.startsWith("/retail/products") && !href.contains("_ts=")) href += (href.contains("?") ? "&" : "?") + "_ts=" + System.currentTimeMillis();
        String path = href.split("\\?", 2)[0];
        if (path.equals("/retail/inventory")) showCatalog(true, 1, "");
        else openOnline(href);
    }

    private void renderReports(LinearLayout page) {
        if (isWarehouseMode()) { renderWarehouseCommands(page, true); return; }
        JSONArray reports = bootstrap.optJSONArray("reports");
        if (reports == null) return;
        ArrayList<JSONObject> usable = new ArrayList<>();
        for (int index = 0; index < reports.length(); index++) {
            JSONObject report = reports.optJSONObject(index);
            if (report != null) usable.add(report);
        }
        SharedPreferences usage = getSharedPreferences("k1.report.usage", MODE_PRIVATE);
        // Reports are sorted by how often this scope opened them, most used first. Ties fall back
        // to the fixed reportOrder, ascending. Counts are kept per "scope:value" key, so each
        // scope ranks its reports separately.
        usable.sort((left, right) -> {
            int frequency = Integer.compare(
                    usage.getInt(scope + ":" + right.optString("value"), 0),
                    usage.getInt(scope + ":" + left.optString("value"), 0));
            return frequency == 0 ? Integer.compare(OwnerDirectoryStyle.reportOrder(left.optString("value")),
                    OwnerDirectoryStyle.reportOrder(right.optString("value"))) : frequency;
        });
        JSONArray groups = bootstrap.optJSONArray("reportGroups");
        // Without server groups, the static titles and reportGroup() mapping are used, and the
        // loop index is the group id.
        int groupCount = groups == null ? OwnerDirectoryStyle.REPORT_GROUP_TITLES.length : groups.length();
        for (int group = 0; group < groupCount; group++) {
            JSONObject definition = groups == null ? null : groups.optJSONObject(group);
            String key = definition == null ? "" : definition.optString("key");
            ArrayList<JSONObject> items = new ArrayList<>();
            for (JSONObject report : usable) {
                // With server groups, a report without "group" counts as "other". A report whose
                // group matches no key is never shown.
                int assigned = definition == null ? OwnerDirectoryStyle.reportGroup(report.optString("value"))
                        : (key.equals(report.optString("group", "other")) ? group : -1);
                if (assigned == group) items.add(report);
            }
            if (items.isEmpty()) continue;
            LinearLayout card = card(); card.setPadding(dp(16), dp(16), dp(16), dp(16));
            TextView label = text(definition == null ? OwnerDirectoryStyle.REPORT_GROUP_TITLES[group] : definition.optString("label"), 15, Color.rgb(15, 23, 42));
            label.setTypeface(null, Typeface.BOLD); card.addView(label);
            // Reports are laid out two per row. A row with a single item gets an empty filler so
            // that item keeps half the width.
            for (int index = 0; index < items.size(); index += 2) {
                LinearLayout line = row();
                for (int offset = index; offset < Math.min(index + 2, items.size()); offset++) {
                    JSONObject report = items.get(offset);
                    LinearLayout item = row(); item.setPadding(0, dp(6), dp(4), dp(6));
                    OwnerIconView icon = new OwnerIconView(this, OwnerDirectoryStyle.reportIcon(report.optString("value")), Color.rgb(51, 65, 85));
                    LinearLayout.LayoutParams iconLayout = new LinearLayout.LayoutParams(dp(20), dp(20)); iconLayout.rightMargin = dp(10); item.addView(icon, iconLayout);
                    item.addView(text(report.optString("label"), 13, Color.rgb(30, 41, 59)), new LinearLayout.LayoutParams(0, -2, 1));
                    item.setMinimumHeight(dp(48)); item.setContentDescription(report.optString("label")); item.setFocusable(true); item.setOnClickListener(v -> openReport(report));
                    LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1); if (offset > index) half.leftMargin = dp(8); line.addView(item, half);
                } if (line.getChildCount() == 1) line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(48), 1));
                card.addView(line);
            } page.addView(card);
        }
    }

    private void openReport(JSONObject report) {
        String view = report.optString("value"); SharedPreferences usage = getSharedPreferences("k1.report.usage", MODE_PRIVATE);
        // The open count is saved before navigating. The cached page under key 2 is dropped so it
        // is built again, not reused, next time it is shown.
        String key = scope + ":" + view; usage.edit().putInt(key, usage.getInt(key, 0) + 1).apply(); pages.remove(2);
        if (view.equals("STORES")) {
            // optString returns the text "null" for a JSON null, so both that and an empty value
            // fall back to the locally built comparison URL.
            String canonical = bootstrap.optString("storeComparisonHref", "");
            openOnline(canonical.isEmpty() || canonical.equals("null")
                    ? "/retail/reports?view=STORES&storeId=" + encode(store) : canonical); return;
        }
        // Period comparison takes its date query from OwnerDashboardPeriod and adds localLegacy=1.
        // Operations sends no storeId.
        if (view.equals("PERIOD_COMPARE")) {
            openOnline("/retail/reports?view=PERIOD_COMPARE&"
                    + OwnerDashboardPeriod.comparisonQuery(day, through) + "&storeId=" + encode(store)
                    + "&localLegacy=1"); return;
        } else if (view.equals("OPERATIONS")) openOnline("/retail/reports?view=" + encode(view)
                + "&preset=CUSTOM&from=" + encode(day) + "&through=" + encode(through)
                + "&localLegacy=1");
        else if (view.equals("CATEGORIES")) showCategory("", "全部分类", false);
        else if (view.equals("TRANSACTIONS")) showTransactions("", report.optString("label"));
        else openOnline("/retail/reports?view=" + encode(view) + "&preset=CUSTOM&from=" + encode(day)
                + "&through=" + encode(through) + "&storeId=" + encode(store));
    }

    private LinearLayout detailBody(String title) {
        // Clearing categoryTable keeps a later category load from reading selection state off a
        // table that is no longer on screen.
        detailOpen = true; categoryTable = null;
        ScrollView scroll = new ScrollView(this); LinearLayout page = column(); page.setPadding(dp(12), dp(4), dp(12), dp(14)); scroll.addView(page);
        Button back = button("‹ 返回", v -> showTab(selected));
        LinearLayout.LayoutParams backLayout = new LinearLayout.LayoutParams(dp(88), dp(42)); backLayout.bottomMargin = dp(8); page.addView(back, backLayout);
        // The back button and title are always the first two children. The loaders delete children
        // from index 2 onward, so these two survive a reload.
        page.addView(title(title)); content.removeAllViews(); content.addView(scroll); return page;
    }

    private void showCategory(String id, String title, boolean other) {
        showCategoryTable(id, title, other ? "OTHER" : "");
    }

    private void showCoreCategory(JSONObject category) {
        final String rawId = category.optString("drilldownCategoryId", "");
        // A JSON null arrives as the text "null" and is treated as no id.
        final String drilldownId = rawId.equals("null") ? "" : rawId;
        JSONArray rawIds = category.optJSONArray("drilldownCategoryIds");
        // When several drilldown ids are given, they are passed on as the JSON array's text and
        // take precedence over the single id.
        final String categoryId = rawIds == null || rawIds.length() == 0 ? drilldownId : rawIds.toString();
        final String key = category.optString("key");
        // A group is passed only in SYSTEM mode and only for the VAPE, JKY and OTHER keys. Every
        // other case gets an empty group.
        String group = categoryPreference().mode().equals("SYSTEM") &&
                (key.equals("VAPE") || key.equals("JKY") || key.equals("OTHER")) ? key : "";
        showCategoryTable(categoryId, category.optString("label"), group);
    }

    private void showCategoryTable(String id, String title, String group) {
        showCategoryTable(id, title, group, "K1");
    }

    private void showCategoryTable(String id, String title, String group, String drilldownSystem) {
        showCategoryTable(id, title, group, drilldownSystem, null);
    }

    private void showCategoryTable(String id, String title, String group, String drilldownSystem,
                                   Bundle restoreState) {
        // The entry id, label and group record which category table is open.
        categoryEntryId = id; categoryEntryLabel = title; categoryEntryGroup = group;
        detailOpen = true; categoryTable = null;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout page = column(); page.setPadding(dp(12), dp(4), dp(12), dp(14)); scroll.addView(page);
        content.removeAllViews(); content.addView(scroll);

        LinearLayout toolbar = row(); toolbar.addView(title(title), new LinearLayout.LayoutParams(0, dp(44), 1));
        toolbar.addView(button("返回", v -> showTab(selected)), new LinearLayout.LayoutParams(dp(62), dp(40)));
        page.addView(toolbar);

        fetch("category", drilldownSystem.equals("K1") ? "" : "categorySystem=MERCHANT", data -> {
            // The response is ignored when nothing came back or when the content area now shows a
            // different view, meaning the user left before it arrived.
            if (data == null || content.getChildAt(0) != scroll) return;
            // On the first install the caller's restoreState supplies selection and scroll. If the
            // callback runs again after a table is installed, the current table's selection
            // carries over and scroll stays put.
            boolean restoring = categoryTable == null && restoreState != null;
            Bundle pendingState = categoryTable != null ? categoryTable.selectionState() : restoreState;
            Bundle selectionToRestore = pendingState;
            CategoryTableView table = new CategoryTableView(this, data, title, id, group, metric,
                    drilldownSystem, openId -> showCategoryTable("", "全部分类", "", openId),
                    merchantCategoryId -> openOnline(
                            "/retail/products/categories?classification=MERCHANT&categoryId="
                                    + encode(merchantCategoryId), 22),
                    () -> showTab(selected));
            if (selectionToRestore != null) table.restoreSelection(selectionToRestore);
            page.removeAllViews(); page.addView(table); categoryTable = table;
            // Posting the scroll defers it until the new table has been laid out, so the saved
            // scrollY can take effect.
            if (restoring) scroll.post(() -> scroll.scrollTo(0, restoreState.getInt("scrollY", 0)));
        });
    }

    private void showDaily(String date) {
        selectPeriod(date, date);
    }

    private void showTransactions(String query, String title) { showTransactions(query, title, 1); }
    private void showTransactions(String query, String title, int offset) {
        // A single-day range shows only that day. Otherwise it shows "day 至 through".
        String subtitle = reportWorkspaceName() + " · " + day + (day.equals(through) ? "" : " 至 " + through);
        String reportHref = transactionReportHref(query, offset);
        LinearLayout page = detailBody(title);
        // "&" is inserted only when the query is non-empty, so page stays a valid first parameter.
        fetch("transactions", query + (query.isEmpty() ? "" : "&") + "page=" + offset, data -> {
            if (data == null) return;
            while (page.getChildCount() > 2) page.removeViewAt(2);
            page.addView(text(subtitle, 14, gray())); drawReportFacts(page, data); drawReportRows(page, data.optJSONArray("rows"), reportHref);
            JSONObject pagination = data.optJSONObject("pagination");
            if (pagination != null) { LinearLayout pager = row();
                if (offset > 1) pager.addView(button("上一页", v -> showTransactions(query, title, offset - 1)));
                // A missing page_count reads as 0, which hides the next-page button.
                if (offset < pagination.optInt("page_count")) pager.addView(button("下一页", v -> showTransactions(query, title, offset + 1)));
                page.addView(pager); }
        });
    }

    private String transactionReportHref(String query, int offset) {
        String stores = store;
        if (!isStoreMode()) {
            // Outside store mode the report covers every store of the active workspace
            JSONObject workspace = bootstrap.optJSONObject("activeWorkspace");
            JSONArray storeIds = workspace == null ? null : workspace.optJSONArray("storeIds");
            StringBuilder joined = new StringBuilder();
            if (storeIds != null) for (int index = 0; index < storeIds.length(); index++) {
                String storeId = storeIds.optString(index);
                if (storeId.isEmpty()) continue;
                if (joined.length() > 0) joined.append(',');
                joined.append(storeId);
            }
            stores = joined.toString();
        }
        // This returns null when no store id is available, either an empty store in store mode or
        // a workspace with no usable storeIds. Ids are joined with commas and empty ones are
        // skipped.
        return stores.isEmpty() ? null : "/retail/reports?view=TRANSACTIONS&preset=CUSTOM&storeId="
                + encode(stores) + "&from=" + encode(day) + "&through=" + encode(through)
                + "&page=" + offset + (query.isEmpty() ? "" : "&" + query);
    }

    private void showReport(String view, String title) {
        showReport(view, title, "", 1);
    }

    private void showReport(String view, String title, String query, int offset) {
        // Only these two views are paged, at 50 rows per page.
        boolean pagedView = view.equals("PRODUCT_FLOW") || view.equals("PRODUCTS");
        String subtitle = reportWorkspaceName() + " · " + day + (day.equals(through) ? "" : " 至 " + through);
        LinearLayout page = detailBody(title);
        fetch("report", "view=" + encode(view) + (query.isEmpty() ? "" : "&" + query)
                + (pagedView ? "&page=" + offset + "&pageSize=50" : ""), data -> {
            if (data == null) return;
            while (page.getChildCount() > 2) page.removeViewAt(2);
            page.addView(text(subtitle, 14, gray())); drawReportFacts(page, data);
            int sections = 0;
            for (String[] section : OwnerReportPresentation.sections(view)) {
                Object value = data;
                // Section paths are dotted keys walked through nested objects. Any step that is
                // not a JSONObject turns the value into null.
                for (String part : section[0].split("\\.")) value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
                // Both missing keys and explicit JSON nulls skip the section, and neither counts
                // toward the empty-state check.
                if (value == null || value == JSONObject.NULL) continue;
                sections++;
                page.addView(text(section[1], 15, Color.rgb(21, 32, 39)));
                if (value instanceof JSONArray) drawReportRows(page, (JSONArray) value);
                else if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; drawReportFacts(page, object); drawReportRows(page, object.optJSONArray("rows")); }
            }
            // The empty message appears only when no section rendered and there is no summary to
            // show through drawReportFacts.
            if (sections == 0 && !data.has("summary")) page.addView(text("当前范围暂无记录", 14, gray()));
            JSONObject pagination = data.optJSONObject("pagination");
            if (pagedView && pagination != null) {
                LinearLayout pager = row();
                if (offset > 1) pager.addView(button("上一页", v -> showReport(view, title, query, offset - 1)));
                pager.addView(text("第 " + offset + " 页", 12, gray()));
                if (offset < catalogPageCount(pagination)) pager.addView(button("下一页", v -> showReport(view, title, query, offset + 1)));
                page.addView(pager);
            }
        });
    }
    private String reportWorkspaceName() {
        // Outside store mode the workspace name is used. Without a workspace this falls back to
        // the store's name, and to "" if the store is not listed.
        if (!workspaceMode.equals("STORE")) {
            JSONObject workspace = bootstrap.optJSONObject("activeWorkspace");
            if (workspace != null) return workspace.optString("name");
        }
        JSONArray stores = bootstrap.optJSONArray("stores");
        if (stores != null) for (int index = 0; index < stores.length(); index++) {
            JSONObject item = stores.optJSONObject(index);
            if (item != null && store.equals(item.optString("id"))) return item.optString("name");
        }
        return "";
    }

    private String reportDisplayField(JSONObject row, String field) {
        // Null and empty values show as an em dash.
        if (row.isNull(field) || row.optString(field).isEmpty()) return "—";
        // Basis points are divided by 100 to get a percent, so 1234 shows as "12.3%". Locale.US
        // keeps the decimal separator a dot.
        if (field.endsWith("_bps")) return String.format(Locale.US, "%.1f%%", row.optDouble(field) / 100);
        // An unrecognised cost_status falls out of the switch and is shown through displayField.
        if (field.equals("cost_status")) switch (row.optString(field)) {
            case "KNOWN": return "已知";
            case "COMPLETE": return "完整";
            case "INCOMPLETE": return "不完整";
            case "UNKNOWN": return "未知";
        }
        return displayField(row, field);
    }

}
