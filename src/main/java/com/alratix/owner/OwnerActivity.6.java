package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    /**
     * Generation counter, raised on every workspace switch. Background reads capture it and drop
     * their result on the UI thread if it has changed since.
     */
    private volatile int epoch;
    private boolean detailOpen;
    private boolean forceRefresh;
    private long lastValidated;
    private int selected;
    private LocalCache cache;
    private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
    private final Map<Integer, ScrollView> pages = new HashMap<>();
    private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
    private SalesCalendarView salesCalendar;
    private JSONObject dashboard;
    private String scope = "";
    private String store = "";
    private String workspaceMode = "STORE";
    private String profitCenter = "";
    private String profitCenterName = "";
    private String branch = "";
    private String branchName = "";
    private String warehouse = "";
    private String warehouseName = "";
    private JSONObject flowData;
    private LinearLayout todayFacts;
    private boolean categoryCardsExpanded;
    private String flowWarehouse = "";
    private int flowDays = 15;
    private boolean flowInbound = true;
    /**
     * Raised on each warehouse flow load, so only the newest request's response is drawn, even
     * within one epoch.
     */
    private int warehouseFlowRequest;
    private LinearLayout warehouseHost;
    private boolean workspaceSwitchPending;

    private void chooseCards() {
        if (dashboard == null) return;
        String[] keys = {"BUSINESS_RECEIVED", "TOTAL_RECEIVED", "COST", "GROSS_PROFIT", "GROSS_MARGIN"};
        String[] labels = {"营业净实收", "总实收", "成本", "销售毛利", "毛利率"};
        JSONObject analyticsPayload = dashboard.optJSONObject("analytics");
        JSONObject dashPayload = analyticsPayload == null ? null : analyticsPayload.optJSONObject("dashboard");
        JSONObject perms = dashPayload == null ? null : dashPayload.optJSONObject("permissions");
        if (perms == null || !perms.optBoolean("profitVisible")) {
            // Without profit permission only the first two labels remain. The keys array keeps all
            // five entries, but selectedCards and the dialog follow labels, so only
            // BUSINESS_RECEIVED and TOTAL_RECEIVED can be chosen.
            labels = Arrays.copyOf(labels, 2);
        }
        boolean[] selectedCards = new boolean[labels.length];
        JSONArray current = dashboard.optJSONArray("cards");
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                for (int j = 0; j < selectedCards.length; j++) {
                    // Pre-ticks a choice when its key already appears among the dashboard's
                    // current cards. Matching is by key, not position.
                    if (current.optJSONObject(i).optString("key").equals(keys[j])) selectedCards[j] = true;
                }
            }
        }
        new AlertDialog.Builder(this).setTitle("关键指标")
            .setMultiChoiceItems(labels, selectedCards, (dialog, which, isChecked) -> selectedCards[which] = isChecked)
            .setNegativeButton("取消", null)
            .setPositiveButton("对比方式", (dialog, ignored) -> {
                JSONArray selected = new JSONArray();
                for (int i = 0; i < selectedCards.length; i++) if (selectedCards[i]) selected.put(keys[i]);
                // At least one card must be chosen. The choice is never persisted otherwise.
                if (selected.length() < 1 || selected.length() > 9) { toast("请选择 1 至 9 个指标"); return; }
                new AlertDialog.Builder(this).setTitle("指标对比")
                    .setItems(new String[]{"不显示", "环比", "同期"}, (cmpDialog, mode) -> {
                        try {
                            JSONObject payload = new JSONObject()
                                .put("cards", selected)
                                .put("comparison", new String[]{"NONE", "PREVIOUS", "SAME_PERIOD"}[mode]);
                            String base = "https://retail-owner.example";
                            // Secure is added only when the base is https. The callback flushes
                            // the cookie, drops this scope's cached dashboard, then refetches.
                            // That order makes the new request carry the new setting instead of
                            // being served from cache.
                            CookieManager.getInstance().setCookie(base,
                                "k1_report_cards=" + encode(payload.toString()) + "; Path=/; SameSite=Lax"
                                    + (base.startsWith("https:") ? "; Secure" : ""),
                                saved -> { CookieManager.getInstance().flush(); cache.removeResource(scope, "dashboard"); fetchDashboard(todayFacts); });
                        } catch (Exception ignoredError) { toast("设置未保存，请重试"); }
                    }).show();
            }).show();
    }

    private void drawDashboardCards(LinearLayout host, JSONObject data) {
        JSONArray cards = data.optJSONArray("cards");
        if (cards == null) return;
        List<JSONObject> normal = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            String key = card.optString("key");
            // These keys are never drawn as tiles on this screen.
            if (key.equals("NET_SALES") || key.equals("GROSS_SALES") || key.equals("TOTAL_RECEIVABLE")
                || key.equals("DISCOUNT") || key.equals("ORDER_COUNT")) continue;
            // Business received gets its own receipt card and is kept out of the tile grid.
            if (key.equals("BUSINESS_RECEIVED")) {
                drawReceiptCard(host, card, data.optJSONObject("analytics"));
                continue;
            }
            normal.add(card);
        }
        int perRow = gridCapacity(80, 6);
        int columns = balancedColumns(normal.size(), perRow);
        // On narrow windows tiles get a fixed 240dp width and are centred. Otherwise each tile
        // shares its row by equal weight.
        boolean phone = windowWidthDp() < 600 && capTileWidth(columns, 240);
        // Cards are chunked into rows of `columns` tiles, so the last row may be shorter.
        for (int start = 0; start < normal.size(); start += columns) {
            LinearLayout rowView = row();
            if (phone) rowView.setGravity(Gravity.CENTER_HORIZONTAL);
            for (int i = start; i < Math.min(start + columns, normal.size()); i++) {
                JSONObject item = normal.get(i);
                LinearLayout tile = card();
                tile.setGravity(Gravity.CENTER);
                tile.setPadding(dp(3), dp(6), dp(3), dp(6));
                TextView label = text(item.optString("label"), 12, gray());
                label.setGravity(Gravity.CENTER);
                tile.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                TextView value = text(format(item, "value", item.optString("format")), 18, green());
                value.setTypeface(null, Typeface.BOLD);
                fitSingleLine(value, 9, 18);
                value.setGravity(Gravity.CENTER);
                tile.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
                String change = cardChange(item);
                // The comparison label is appended only when there is a change text and
                // comparisonLabel is present and not JSON null.
                TextView comparison = text(change.isEmpty() ? "" : change + (item.isNull("comparisonLabel") ? "" : " " + item.optString("comparisonLabel")), 13, cardChangeColor(item));
                comparison.setGravity(Gravity.CENTER);
                tile.addView(comparison, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tile.setMinimumHeight(dp(92));
                wireCardDetail(tile, item);
                LinearLayout.LayoutParams params = phone
                        ? new LinearLayout.LayoutParams(dp(240), -2)
                        : new LinearLayout.LayoutParams(0, -2, 1);
                params.setMargins(dp(2), dp(3), dp(2), dp(3));
                rowView.addView(tile, params);
            }
            host.addView(rowView);
        }
        JSONObject payload = data.optJSONObject("analytics");
        JSONObject panel = payload == null ? null : payload.optJSONObject("dashboard");
        // The per-store breakdown appears only outside store mode.
        if (!isStoreMode()) drawHeadquartersStores(host, payload);
        // Tapping a category opens detail only when the CATEGORIES report is available. The
        // expanded flag is kept in a field so it survives redraws.
        if (panel != null) host.addView(OwnerDashboardCategories.salesCards(this,
            panel.optJSONArray("coreCategories"), categoryPreference(),
            hasReport("CATEGORIES") ? this::showCoreCategory : null,
            this::switchTodayCategoryMode, categoryCardsExpanded,
            value -> categoryCardsExpanded = value));
    }

    private void switchTodayCategoryMode() {
        categoryPreference().toggleMode();
        // Clearing the dashboard and forcing the fetch makes the toggled mode reload rather than
        // reuse the old data.
        dashboard = null;
        fetchDashboard(todayFacts, true);
    }

    private void renderWarehouseCommands(LinearLayout host, boolean phone) {
        LinearLayout card = card();
        card.addView(text(warehouseName, 16, Color.rgb(21, 32, 39)));
        // Phones get a shorter action list. Only "flow" opens the native flow screen; every other
        // action opens the web page with its tab name.
        String[][] actions = phone
            ? new String[][]{{"进出货流水", "flow"}, {"库存流水", "movements"}, {"出货单", "outbound"}}
            : new String[][]{{"库存查询", "stock"}, {"进货与收货", "purchase"}, {"出货单", "outbound"},
                {"库存流水", "movements"}, {"仓库资料", "settings"}};
        for (String[] action : actions) {
            card.addView(button(action[0], ignored -> {
                if (action[1].equals("flow")) openWarehouseFlow(warehouse, warehouseName);
                else openOnline("/retail/warehouses?publicWarehouseId=" + encode(warehouse)
                    + "&tab=" + action[1]);
            }));
        }
        host.addView(card);
    }

    private boolean isWarehouseMode() { return "WAREHOUSE".equals(workspaceMode); }

    private void selectWarehouse(String nextWarehouse, String name) {
        if (nextWarehouse == null || nextWarehouse.isEmpty()) return;
        // Bumping the epoch first makes any in-flight reads for the previous workspace discard
        // their results.
        epoch++;
        pending.clear();
        // The current workspace is saved before the fields are overwritten, so restoreWorkspace
        // can return to it, for example on a 403.
        rememberWorkspace();
        workspaceMode = "WAREHOUSE";
        warehouse = nextWarehouse;
        warehouseName = name == null || name.isEmpty() ? "仓库" : name;
        // Warehouse mode carries no store, profit centre or branch.
        store = ""; profitCenter = ""; profitCenterName = ""; branch = ""; branchName = "";
        flowData = null; flowWarehouse = "";
        // Cached pages and views are dropped so every tab rebuilds for the new warehouse.
        updateStoreLabel(); pages.clear(); dashboard = null; salesCalendar = null;
        detailOpen = false; hideBusiness(); forceRefresh = true; lastValidated = 0; selected = 0; showTab(0);
    }

    private void renderWarehouseWorkspace(LinearLayout host) {
        LinearLayout container = column();
        host.addView(container);
        warehouseHost = container;
        loadWarehouseFlow(container);
    }

    private void loadWarehouseFlow(LinearLayout host) {
        host.removeAllViews();
        LinearLayout loading = card();
        loading.addView(text("正在读取仓库流水…", 13, gray()));
        host.addView(loading);
        // These values are captured on the UI thread, because the worker must not read fields that
        // a later switch may change.
        String requestedWarehouse = warehouse;
        int days = flowDays;
        int requestEpoch = epoch;
        int request = ++warehouseFlowRequest;
        readWorker.execute(() -> {
            JSONObject result = null;
            String message = "网络异常，请稍后重试";
            // Status stays 0 when the request throws, so neither the 401 nor the 403 branch fires
            // and the network message is shown.
            int status = 0;
            try {
                LocalApi.Response response = LocalApi.getPath(
                    "/api/retail/public-warehouses?warehouseId=" + Uri.encode(requestedWarehouse)
                        + "&operation=flow&days=" + days);
                status = response.status;
                // Only a 200 with a body counts as success. A 403 gets a permission message and
                // other statuses show their code.
                if (response.status == 200 && response.body != null) result = response.body;
                else message = response.status == 403
                    ? "没有权限访问该仓库，请联系总部管理员"
                    : "仓库流水读取失败（" + response.status + "）";
            } catch (Exception error) { /* The network error message is shown below. */ }
            JSONObject payload = result;
            String errorText = message;
            int statusCode = status;
            runOnUiThread(() -> {
                // The result is ignored if the workspace, the request, the mode or the warehouse
                // changed meanwhile, or if the activity is going away.
                if (requestEpoch != epoch || request != warehouseFlowRequest
                    || !isWarehouseMode() || !requestedWarehouse.equals(warehouse)
                    || isFinishing() || isDestroyed()) return;
                // A 401 ends the session instead of showing an error card.
                if (statusCode == 401) { invalidate(); showLogin(); return; }
                // A 403 during a pending switch returns to the previous workspace instead of
                // showing an empty warehouse.
                if (statusCode == 403 && workspaceSwitchPending) {
                    restoreWorkspace();
                    toast("没有权限访问该仓库，请联系总部管理员");
                    return;
                }
                host.removeAllViews();
                if (payload == null) {
                    LinearLayout failed = card();
                    failed.addView(text(errorText == null ? "仓库流水读取失败" : errorText, 13, Color.rgb(21, 32, 39)));
                    host.addView(failed);
                    return;
                }
                // The pending switch is confirmed only once data has loaded successfully.
                workspaceSwitchPending = false;
                flowData = payload;
                flowWarehouse = requestedWarehouse;
                drawWarehouseFlowCards(host, payload);
            });
        });
    }

    private void drawWarehouseFlowCards(LinearLayout host, JSONObject payload) {
        JSONArray series = payload.optJSONArray("series");
        JSONObject today = payload.optJSONObject("today");
        if (today == null) today = new JSONObject();
        // The series is taken to end with today, so yesterday is the second-to-last entry. With 15
        // days that is index 13. With fewer than two entries there is no comparison.
        JSONObject yesterday = series != null && series.length() > 1
            ? series.optJSONObject(series.length() - 2) : null;
        LinearLayout card = card();
        card.addView(title("仓库流水"), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout tiles = row();
        tiles.addView(warehouseTile("今日进货", today.optInt("inboundPcs"), today.optInt("inboundOrders"),
            yesterday == null ? null : yesterday.optInt("inboundPcs"),
            green(), Color.rgb(240, 250, 246)), new LinearLayout.LayoutParams(0, -2, 1));
        tiles.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        tiles.addView(warehouseTile("今日出货", today.optInt("outboundPcs"), today.optInt("outboundOrders"),
            yesterday == null ? null : yesterday.optInt("outboundPcs"),
            Color.rgb(46, 110, 142), Color.rgb(242, 246, 249)), new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(-1, -2);
        tileParams.topMargin = dp(6); card.addView(tiles, tileParams);
        LinearLayout controls = row();
        controls.addView(dayToggle());
        controls.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        controls.addView(modeToggle());
        LinearLayout.LayoutParams controlParams = new LinearLayout.LayoutParams(-1, -2);
        controlParams.topMargin = dp(10); card.addView(controls, controlParams);
        // A chart needs at least two points, matching the yesterday rule above.
        if (series != null && series.length() > 1) {
            FlowBarChartView chart = new FlowBarChartView(this);
            chart.setData(series, flowInbound);
            LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(-1, dp(130));
            chartParams.topMargin = dp(6); card.addView(chart, chartParams);
        }
        card.addView(text("单位：件（基础单位）", 11, gray()), new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.setMargins(0, dp(4), 0, dp(4)); host.addView(card, cardParams);

        warehouseStockCard(host, payload.optJSONObject("stock"));
        // The day count the server reports is preferred, falling back to the requested flowDays.
        warehouseOutboundCard(host, payload.optJSONObject("outbound"), payload.optInt("days", flowDays));

        JSONArray movements = payload.optJSONArray("movements");
        if (movements != null && movements.length() > 0) {
            LinearLayout recent = card();
            recent.addView(title("今日流水"), new LinearLayout.LayoutParams(-1, -2));
            // At most three movements are shown here. The full list is on the flow screen.
            int limit = Math.min(3, movements.length());
            for (int i = 0; i < limit; i++) {
                JSONObject item = movements.optJSONObject(i);
                if (item == null) continue;
                LinearLayout rowView = row();
                rowView.addView(text(DisplayTime.format(item.optString("time", ""),
                        DisplayTime.zone(this), "HH:mm"), 11, gray()),
                        new LinearLayout.LayoutParams(dp(42), -2));
                TextView name = text(item.optString("productName"), 12, Color.rgb(21, 32, 39));
                name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, 1);
                nameParams.leftMargin = dp(6); rowView.addView(name, nameParams);
                int delta = item.optInt("deltaPcs");
                // Positive deltas show "+" in green. Others show a minus sign before the absolute
                // value.
                rowView.addView(text((delta > 0 ? "+" : "−") + String.format(Locale.US, "%,d", Math.abs(delta)) + " 件",
                    12, delta > 0 ? green() : Color.rgb(46, 110, 142)));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = dp(7); recent.addView(rowView, rowParams);
            }
            TextView viewAll = text("查看全部 ›", 12, gray());
            viewAll.setGravity(Gravity.END);
            viewAll.setOnClickListener(ignored -> {
                Intent intent = new Intent(this, WarehouseFlowActivity.class);
                // This uses the warehouse current at tap time, not the one the payload was loaded
                // for.
                intent.putExtra("warehouseId", warehouse);
                intent.putExtra("warehouseName", warehouseName);
                startActivity(intent);
            });
            LinearLayout.LayoutParams allParams = new LinearLayout.LayoutParams(-1, -2);
            allParams.topMargin = dp(6); recent.addView(viewAll, allParams);
            LinearLayout.LayoutParams recentParams = new LinearLayout.LayoutParams(-1, -2);
            recentParams.setMargins(0, dp(4), 0, dp(4));
            host.addView(recent, recentParams);
        }
        warehouseTodoCard(host, payload.optJSONObject("todos"));
    }

    /** Current warehouse inventory with category composition. */
    private void warehouseStockCard(LinearLayout host, JSONObject stock) {
        // No stock object means no stock card at all.
        if (stock == null) return;
        JSONArray categories = stock.optJSONArray("categories");
        LinearLayout card = card();
        LinearLayout heading = row();
        heading.addView(title("仓库库存"), new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(text(String.format(Locale.US, "%,d", stock.optLong("totalPcs"))
                + " 件 · " + stock.optInt("productCount") + " 商品", 11, gray()));
        card.addView(heading);
        List<JSONObject> rows = new ArrayList<>();
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                JSONObject item = categories.optJSONObject(i);
                if (item != null) rows.add(item);
            }
        }
        // With no categories a hint replaces the share bar and rows, and the card is added without
        // the full-width params used below.
        if (rows.isEmpty()) {
            TextView empty = text("商品还没有设置分类，设置后这里会按 DZY / JKY 等分类统计", 11, gray());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(6); card.addView(empty, params);
            host.addView(card);
            return;
        }
        int[] colors = sharePalette(rows.size());
        drawShareBar(card, rows, "pcs", colors);
        int index = 0;
        for (JSONObject item : rows) {
            LinearLayout rowView = row();
            rowView.setPadding(0, dp(7), 0, dp(7));
            // The modulo keeps the colour lookup in range even if the palette is shorter than the
            // row list.
            rowView.addView(shareDot(colors[index % colors.length]), shareDotParams());
            TextView name = text(item.optString("name", "其他"), 13, Color.rgb(21, 32, 39));
            name.setMaxLines(1);
            rowView.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView counts = text(String.format(Locale.US, "%d 商品 · %,d 件",
                item.optInt("productCount"), item.optLong("pcs")), 11, gray());
            counts.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rowView.addView(counts, new LinearLayout.LayoutParams(dp(112), -2));
            TextView percent = text(percent(item.optInt("shareBps")), 11, gray());
            percent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            rowView.addView(percent, new LinearLayout.LayoutParams(dp(46), -2));
            card.addView(rowView);
            index++;
        }
        host.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

}
