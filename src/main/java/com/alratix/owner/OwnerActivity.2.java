package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private ImageView logo;
    private FrameLayout content;
    private final Map<Integer, ScrollView> pages = new HashMap<>();
    private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
    private Button storeButton;
    private OwnerChrome chrome;
    private LinearLayout todayFacts;
    private AndroidAppUpdater updater;

    private JSONObject bootstrap;
    private JSONObject dashboard;
    private JSONObject workspaceTree;
    private String workspaceMode = "STORE";
    private String profitCenter = "";
    private String profitCenterName = "";
    private String branch = "";
    private String branchName = "";
    private String warehouse = "";
    private String warehouseName = "";
    private String categoryOrganization = "";
    private String categoryUser = "";
    private PopupWindow workspacePopup;
    private boolean workspaceSwitchPending;
    private Bundle pendingCategorySelection;
    private boolean mobileEntryOpened;
    private String mobileEntryFingerprint = "";
    private CategoryTableView categoryTable;
    private SalesCalendarView salesCalendar;
    private boolean loginOpen;
    private boolean detailOpen;
    private boolean offline;
    private boolean forceRefresh;
    private boolean awaitingFirstRead;
    private String scope = "";
    private String fingerprint = "";
    private String store = "";
    private String today = "";
    private String day = "";
    private String through = "";
    private boolean followsToday = true;
    private int selected;
    private long sessionExpiresAt;
    private long lastValidated;
    private boolean pendingChooseStore;
    private boolean validating;
    private volatile int epoch;

    private void acceptBootstrap(JSONObject response, String expectedFingerprint, boolean offlineResponse) {
        // A response from a session that is no longer current is dropped, and the session is
        // checked again, so stale data is never applied.
        if (!currentSession(expectedFingerprint)) { invalidate(); validateSession(); return; }
        String nextScope = response.optString("cacheScope");
        JSONObject nextData = response.optJSONObject("data");
        boolean sameScope = scope.equals(nextScope);
        // This compares the serialized data text. Equal text within the same scope lets the pages
        // built from it be kept further down.
        boolean dataUnchanged = sameScope && bootstrap != null && nextData != null
                && bootstrap.toString().equals(nextData.toString());
        // A detail view with content for the same scope is left in place instead of rebuilding the
        // selected tab.
        boolean resumingBusiness = detailOpen && sameScope && content.getChildCount() > 0;
        // Everything cached belongs to one cache scope, so a new scope drops all of it, including
        // the workspace tree.
        if (!sameScope) {
            pages.clear();
            dashboard = null;
            salesCalendar = null;
            workspaceTree = null;
        }
        scope = nextScope;
        fingerprint = expectedFingerprint;
        bootstrap = response.optJSONObject("data");
        offline = offlineResponse;
        JSONObject session = response.optJSONObject("session");
        sessionExpiresAt = session == null ? 0 : session.optLong("expiresAt");
        categoryOrganization = session == null ? "" : session.optString("organizationId");
        categoryUser = session == null ? "" : session.optString("userId");
        // The session fields above are stored even when the response has no data.
        if (bootstrap == null) { invalidate(); return; }
        loginOpen = false;
        setBusinessChrome(true);
        String nextToday = bootstrap.optString("today");
        // The range is recomputed against the new today. If today, the start or the end moved,
        // pages 0 and 2 and the dashboard depend on dates and are rebuilt.
        String[] nextRange = OwnerDashboardPeriod.refreshedRange(day, through, nextToday, followsToday);
        boolean resetInputPage = !today.equals(nextToday)
                || !day.equals(nextRange[0])
                || !through.equals(nextRange[1]);
        if (resetInputPage) {
            pages.remove(0);
            pages.remove(2);
            dashboard = null;
        }
        today = nextToday;
        day = nextRange[0];
        through = nextRange[1];
        logo.setImageResource(R.drawable.k1_logo);
        boolean storeChanged = false;
        {
            workspaceSwitchPending = false;
            JSONObject work = bootstrap.optJSONObject("activeWorkspace");
            String activeMode = work == null ? "STORE" : work.optString("mode", "STORE");
            if (!activeMode.equals("HEADQUARTERS") && !activeMode.equals("PROFIT_CENTER")
                    && !activeMode.equals("BRANCH")) activeMode = "STORE";
            // The selected warehouse only takes over while the activity is in warehouse mode.
            JSONArray warehouses = isWarehouseMode() ? bootstrap.optJSONArray("warehouses") : null;
            boolean warehouseExists = false;
            if (warehouses != null) {
                for (int i = 0; i < warehouses.length(); i++) {
                    JSONObject item = warehouses.optJSONObject(i);
                    if (item != null && warehouse.equals(item.optString("id"))) {
                        warehouseExists = true;
                        warehouseName = item.optString("name", warehouseName);
                        break;
                    }
                }
            }
            if (warehouseExists) activeMode = "WAREHOUSE";
            // Ids of inactive modes become "", so a switch between modes always counts as a change
            // below.
            String activeProfitCenter = "PROFIT_CENTER".equals(activeMode) ? work.optString("profitCenterId", "") : "";
            String activeBranch = "BRANCH".equals(activeMode) ? work.optString("branchId", "") : "";
            String activeStore = "STORE".equals(activeMode) ? bootstrap.optString("activeStoreId", "") : "";
            storeChanged = !workspaceMode.equals(activeMode) || !store.equals(activeStore)
                    || !profitCenter.equals(activeProfitCenter) || !branch.equals(activeBranch);
            workspaceMode = activeMode;
            store = activeStore;
            profitCenter = activeProfitCenter;
            branch = activeBranch;
            if (storeChanged) {
                pages.clear();
                dashboard = null;
                salesCalendar = null;
            }
        }
        String mobileEntryHref = bootstrap.optString("mobileEntryHref", "");
        // The flag is set before opening, so later bootstraps pass it back in. Returning here
        // skips tab rendering, the first-read handling and the update check.
        if (OwnerNavigationPolicy.shouldOpenMobileEntry(
                mobileEntryHref, offlineResponse, mobileEntryOpened)) {
            mobileEntryOpened = true;
            mobileEntryFingerprint = expectedFingerprint;
            hideBusiness();
            setBusinessChrome(false);
            openOnline(mobileEntryHref);
            return;
        }
        JSONArray reports = bootstrap.optJSONArray("reports");
        boolean serverReportsDaily = false;
        if (reports != null) {
            for (int i = 0; i < reports.length(); i++) {
                if (reports.optJSONObject(i).optString("value").equals("DAILY")) {
                    serverReportsDaily = true;
                }
            }
        }
        // Tab 0 is only kept when the server lists a DAILY report or warehouse mode is active;
        // otherwise selection moves to tab 1.
        if (selected == 0 && !serverReportsDaily && !isWarehouseMode()) selected = 1;
        // This is read before pages 1, 2 and 4 are removed. It is only used for tabs 0 and 3,
        // whose pages survive that removal and are refreshed in place.
        boolean preservePage = pages.containsKey(selected);
        // Pages built from the previous bootstrap data are dropped once that data changes.
        if (!dataUnchanged) {
            pages.remove(1);
            pages.remove(2);
            pages.remove(4);
        }
        updateStoreLabel();
        // Offline data is recorded as never validated.
        lastValidated = offline ? 0 : System.currentTimeMillis();
        syncStatus(response);
        // The saved selection is consumed either way. It is restored only if scope, session,
        // store, mode and date range all still match; otherwise it is discarded.
        if (pendingCategorySelection != null) {
            Bundle pending = pendingCategorySelection;
            pendingCategorySelection = null;
            if (scope.equals(pending.getString("scope"))
                    && fingerprint.equals(pending.getString("fingerprint"))
                    && store.equals(pending.getString("store"))
                    && workspaceMode.equals(pending.getString("workspaceMode"))
                    && day.equals(pending.getString("from"))
                    && through.equals(pending.getString("through"))) {
                showCategoryTable(
                        pending.getString("entryId", ""),
                        pending.getString("entryLabel", "全部分类"),
                        pending.getString("entryGroup", ""),
                        pending.getString("categorySystem", "K1"),
                        pending);
                resumingBusiness = true;
            }
        }
        // A forced refresh bumps epoch and clears queued reads before the tab is rebuilt.
        if (forceRefresh && !resumingBusiness) {
            epoch++;
            pending.clear();
        }
        // While resuming with the category table open, only the table's data is reloaded.
        if (resumingBusiness && forceRefresh && categoryTable != null) {
            epoch++;
            pending.clear();
            reloadCategorySelection();
        }
        if (!resumingBusiness) {
            SalesCalendarView previousCalendar = salesCalendar;
            showTab(selected, false);
            if (selected == 0) {
                if (preservePage && todayFacts != null) fetchDashboard(todayFacts);
                if (salesCalendar != null && salesCalendar == previousCalendar) salesCalendar.refresh(today);
            } else if (preservePage && selected == 3) {
                ScrollView page = pages.get(3);
                if (page != null) renderMessages((LinearLayout) page.getChildAt(0), 0, false);
            }
        }
        // On tab 0 the first read waits for the dashboard; other tabs finish it at once.
        if (awaitingFirstRead) {
            if (selected == 0) {
                showFirstRead();
                finishFirstReadIfReady();
            } else {
                finishFirstRead();
            }
        }
        forceRefresh = false;
        // The store chooser needs bootstrap, so a request made before it arrived is served only
        // now.
        if (pendingChooseStore) {
            pendingChooseStore = false;
            chooseStore();
        }
        // Update checks run only on online responses.
        if (!offline) updater.check();
    }

    private void updateStoreLabel() {
        JSONObject work = bootstrap == null ? null : bootstrap.optJSONObject("activeWorkspace");
        if (isHeadquarters() && bootstrap != null) {
            String name = work != null && "HEADQUARTERS".equals(work.optString("mode"))
                    ? work.optString("name")
                    : bootstrap.optJSONObject("profile").optString("organizationName") + " 总部";
            chrome.setStoreName(name);
            return;
        }
        if ("PROFIT_CENTER".equals(workspaceMode)) {
            String name = work != null && "PROFIT_CENTER".equals(work.optString("mode"))
                    ? work.optString("name") : profitCenterName;
            if (name.isEmpty()) name = "利润中心";
            chrome.setStoreName(name + " 利润中心");
            return;
        }
        if ("BRANCH".equals(workspaceMode)) {
            String name = work != null && "BRANCH".equals(work.optString("mode"))
                    ? work.optString("name") : branchName;
            if (name.isEmpty()) name = "机构";
            // The suffix is not doubled: "华东机构" stays as it is, while "华东" becomes "华东 机构".
            chrome.setStoreName(name.endsWith("机构") ? name : name + " 机构");
            return;
        }
        if (isWarehouseMode()) {
            chrome.setStoreName(warehouseName.isEmpty() ? "仓库" : warehouseName);
            return;
        }
        JSONArray stores = bootstrap == null ? null : bootstrap.optJSONArray("stores");
        // An unmatched or empty store id shows "全部门店". If ids repeat, the last match wins.
        String name = "全部门店";
        if (stores != null) {
            for (int i = 0; i < stores.length(); i++) {
                JSONObject item = stores.optJSONObject(i);
                if (store.equals(item.optString("id"))) {
                    name = item.optString("name");
                }
            }
        }
        chrome.setStoreName(name);
    }

    private void chooseStore() {
        if (bootstrap == null || validating) return;
        // The tree is fetched lazily and cached until the scope changes. On failure it stays null,
        // so the next call retries.
        if (workspaceTree == null) {
            setStatus("正在读取工作区结构…");
            fetch("workspace-tree", "", response -> {
                setStatus("");
                if (response == null) { toast("工作区结构读取失败"); return; }
                workspaceTree = response;
                showWorkspaceTree();
            });
            return;
        }
        showWorkspaceTree();
    }

    private void showWorkspaceTree() {
        JSONObject tree = workspaceTree;
        if (tree == null) return;
        // Any open panel is closed first, so only one is shown.
        dismissWorkspacePanel();
        // The window is created after the rows that need it, so they reach it through this holder.
        PopupWindow[] windowRef = new PopupWindow[1];
        LinearLayout rows = column();
        ScrollView popupScroll = new ScrollView(this);
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(Color.WHITE);
        panel.setCornerRadius(dp(14));
        panel.setStroke(1, Color.rgb(214, 226, 221));
        popupScroll.setBackground(panel);
        rows.setPadding(0, 0, 0, dp(6));
        popupScroll.addView(rows, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int[] anchor = new int[2];
        storeButton.getLocationOnScreen(anchor);
        int idealWidth = storeButton.getWidth() > 0
                ? storeButton.getWidth() : screenWidth - dp(48);
        int popupWidth;
        int xOffset;
        // On narrow windows the popup spans the screen minus 8dp on each side. The offset moves it
        // from the button to 8dp from the left edge. For example, with the button at x=100px and
        // 8dp=16px, the offset is -84px.
        if (windowWidthDp() < 360) {
            popupWidth = screenWidth - dp(16);
            xOffset = dp(8) - anchor[0];
        } else {
            int maxWidth = screenWidth - anchor[0] - dp(12);
            // Otherwise the popup takes the button width, but no more than the space to the right
            // edge minus 12dp, unless that space is under 200dp.
            popupWidth = Math.min(idealWidth, Math.max(dp(200), maxWidth));
            xOffset = 0;
        }
        // Height is kept between 120dp and 70% of the screen height.
        int maxPopupHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
        Runnable[] sizePopup = new Runnable[1];
        // Rows get this runnable so expanding or collapsing a branch rebuilds and resizes the
        // panel. On the first run no window exists yet, so only the layout is set.
        sizePopup[0] = () -> {
            rows.removeAllViews();
            buildWorkspaceRows(tree, rows, windowRef, sizePopup);
            rows.measure(
                    View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int popupHeight = Math.min(
                    Math.max(rows.getMeasuredHeight(), dp(120)), maxPopupHeight);
            popupScroll.setLayoutParams(new FrameLayout.LayoutParams(
                    popupWidth, popupHeight));
            if (windowRef[0] != null) windowRef[0].update(popupWidth, popupHeight);
        };
        // The current branch is expanded before the first build, so its rows count in the initial
        // height.
        expandCurrentBranch(tree);
        sizePopup[0].run();
        PopupWindow workspace = new PopupWindow(
                popupScroll,
                popupWidth,
                Math.min(Math.max(rows.getMeasuredHeight(), dp(120)), maxPopupHeight),
                true);
        // A background drawable lets outside touches dismiss the window. It is transparent so the
        // rounded panel supplies the visible background.
        workspace.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        workspace.setOutsideTouchable(true);
        workspace.setElevation(dp(10));
        workspace.setAnimationStyle(android.R.style.Animation_Dialog);
        windowRef[0] = workspace;
        workspacePopup = workspace;
        workspace.showAsDropDown(storeButton, xOffset, dp(4));
    }

}
