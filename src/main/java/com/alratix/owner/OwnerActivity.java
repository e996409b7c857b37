package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
  private static final int ITEM_BG = 0xfff0faf6;
  private static final int HEADQUARTERS_BG = 0xfff0faf6;
  private static final int REPORT_ORDER_REQUEST = 21;
  private static final int CATEGORY_REQUEST = 22;
  /**
   * Single thread, so bootstrap loads run one at a time.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
  private final Map<Integer, ScrollView> pages = new HashMap<>();
  private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
  private final Handler refreshHandler = new Handler(Looper.getMainLooper());
  private final OwnerRefreshPolicy refreshPolicy = new OwnerRefreshPolicy();
  /**
   * Retries only while in the foreground, with the login screen closed and no bootstrap accepted
   * yet. It is posted 5 s after a failed offline fallback.
   */
  private final Runnable reconnect =
      () -> {
        if (refreshPolicy.foreground() && !this.loginOpen && this.bootstrap == null) requestRefresh();
      };
  /**
   * Reposts itself every 120 s. Once the activity is no longer in the foreground it stops, and
   * onResume starts it again.
   */
  private final Runnable autoRefresh =
      new Runnable() {
        @Override
        public void run() {
          if (!refreshPolicy.foreground()) return;
          if (refreshPolicy.periodic(bootstrap != null && !loginOpen)) refreshIfReady();
          refreshHandler.postDelayed(this, 120_000);
        }
      };
  private LocalCache cache;
  private SavedLogin savedLogin;
  private AndroidAppUpdater updater;
  private LinearLayout shell, nav;
  private OwnerChrome chrome;
  private LinearLayout header;
  private ImageView logo;
  private Button storeButton;
  private TextView status;
  private FrameLayout content;
  private JSONObject bootstrap, dashboard;
  private String renderedDashboard = "";
  private LinearLayout renderedDashboardCards;
  private boolean dashboardLoading;
  private int dashboardTicket;
  private SalesCalendarView salesCalendar;
  private CategoryTableView categoryTable;
  private LinearLayout warehouseHost;
  private JSONObject workspaceTree;
  private int selected, prevWorkspaceTab, warehouseFlowRequest;
  private String categoryEntryId = "", categoryEntryLabel = "", categoryEntryGroup = "";
  private Bundle pendingCategorySelection;
  private JSONObject flowData;
  private boolean hotProductsByQuantity;
  private boolean pendingChooseStore, workspaceSwitchPending;
  private PopupWindow workspacePopup;
  private String scope = "", fingerprint = "", store = "", workspaceMode = "STORE";
  private String profitCenter = "", profitCenterName = "", branch = "", branchName = "";
  private String day = "", through = "", today = "", metric = "netSalesCents";
  private String prevWorkspaceMode = "",
      prevWorkspaceStore = "",
      prevWorkspaceCenter = "",
      prevWorkspaceBranch = "";
  private String prevWorkspaceWarehouse = "",
      prevWorkspaceWarehouseName = "",
      prevWorkspaceCenterName = "",
      prevWorkspaceBranchName = "";
  private String warehouse = "", warehouseName = "", flowWarehouse = "";
  private int flowDays = 15;
  private boolean flowInbound = true;
  private final Set<String> expandedBranches = new HashSet<>();
  private String categoryOrganization = "", categoryUser = "";
  private boolean followsToday = true, categoryCardsExpanded;
  private View firstRead, todayOverview;
  private LinearLayout todayCards,
      todayFacts,
      todayToolbar,
      todayWideSecondary,
      todayWideFooter;
  private boolean detailOpen, offline, loginOpen, awaitingFirstRead;
  private boolean validating, forceRefresh, scrollToSelectedDay, mobileEntryOpened;
  private String mobileEntryFingerprint = "";
  private String comparisonHref = "";
  /**
   * Incremented in onDestroy. Every background task captures it as generation, and a UI callback
   * whose generation no longer matches is dropped.
   */
  private volatile int epoch;
  private long lastValidated;
  private long sessionExpiresAt;

  /**
   * The field is cleared before dismissing, so a second call finds null and does nothing.
   */
  private void dismissWorkspacePanel() {
    PopupWindow popup = workspacePopup;
    workspacePopup = null;
    if (popup != null && popup.isShowing()) popup.dismiss();
  }

  private OwnerCategoryPreference categoryPreference() {
    return new OwnerCategoryPreference(this, categoryOrganization, categoryUser, store);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // The category selection is restored separately from the other fields and kept until it can be
    // applied.
    pendingCategorySelection = saved == null ? null : saved.getBundle("categorySelection");
    cache = new LocalCache(getApplicationContext());
    savedLogin = new SavedLogin(getApplicationContext());
    updater = new AndroidAppUpdater(this);
    CookieManager.getInstance().setAcceptCookie(true);
    if (saved != null) {
      selected = saved.getInt("tab", 0);
      mobileEntryOpened = saved.getBoolean("mobileEntryOpened", false);
      mobileEntryFingerprint = saved.getString("mobileEntryFingerprint", "");
      fingerprint = saved.getString("sessionFingerprint", "");
      store = saved.getString("store", "");
      workspaceMode = saved.getString("workspaceMode", "STORE");
      warehouse = saved.getString("warehouse", "");
      warehouseName = saved.getString("warehouseName", "");
      flowDays = saved.getInt("flowDays", 15);
      flowInbound = saved.getBoolean("flowInbound", true);
      profitCenter = saved.getString("profitCenter", "");
      profitCenterName = saved.getString("profitCenterName", "");
      branch = saved.getString("branch", "");
      branchName = saved.getString("branchName", "");
      day = saved.getString("day", "");
      through = saved.getString("through", "");
      followsToday = saved.getBoolean("followsToday", true);
      categoryCardsExpanded = saved.getBoolean("categoryCardsExpanded", false);
    }
    buildShell();
    // Android 13 and later deliver back presses through this dispatcher.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
  }

  private void buildShell() {
    shell = column();
    shell.setBackgroundColor(Color.WHITE);
    chrome = new OwnerChrome(this, this::chooseStore, this::requestRefresh, this::showTab);
    header = chrome.header;
    nav = chrome.nav;
    logo = chrome.logo;
    storeButton = chrome.storeButton;
    shell.addView(header);
    status = text("", 11, Color.rgb(112, 123, 128));
    status.setPadding(dp(14), 0, dp(14), dp(5));
    status.setVisibility(View.GONE);
    shell.addView(status);
    content = new FrameLayout(this);
    // The content area takes all height left over between the header and the nav bar.
    shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    setContentView(shell);
    setBusinessChrome(false);
    // On Android 11 and later the window draws under the system bars. The root is padded by the
    // bar and cutout insets so content stays visible.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      shell.setOnApplyWindowInsetsListener(
          (root, insets) -> {
            Insets safe =
                insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            root.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            return insets;
          });
    }
    getWindow().setStatusBarColor(Color.rgb(23, 61, 92));
    getWindow().setNavigationBarColor(Color.WHITE);
  }

  @Override
  protected void onResume() {
    super.onResume();
    updater.resume();
    refreshPolicy.resume();
    refreshIfReady();
    refreshHandler.removeCallbacks(autoRefresh);
    refreshHandler.postDelayed(autoRefresh, 120_000);
  }

  @Override
  protected void onPause() {
    dismissWorkspacePanel();
    // Write session cookies to storage so they survive the process being killed.
    CookieManager.getInstance().flush();
    refreshPolicy.pause();
    refreshHandler.removeCallbacks(autoRefresh);
    // A pending reconnect must not fire in the background.
    refreshHandler.removeCallbacks(reconnect);
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) refreshIfReady();
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    saved.putInt("tab", selected);
    saved.putBoolean("mobileEntryOpened", mobileEntryOpened);
    saved.putString("mobileEntryFingerprint", mobileEntryFingerprint);
    saved.putString("sessionFingerprint", fingerprint);
    saved.putString("store", store);
    saved.putString("workspaceMode", workspaceMode);
    saved.putString("warehouse", warehouse);
    saved.putString("warehouseName", warehouseName);
    saved.putInt("flowDays", flowDays);
    saved.putBoolean("flowInbound", flowInbound);
    saved.putString("profitCenter", profitCenter);
    saved.putString("profitCenterName", profitCenterName);
    saved.putString("branch", branch);
    saved.putString("branchName", branchName);
    saved.putString("day", day);
    saved.putString("through", through);
    saved.putBoolean("followsToday", followsToday);
    saved.putBoolean("categoryCardsExpanded", categoryCardsExpanded);
    saveCategorySelection(saved);
    super.onSaveInstanceState(saved);
  }

  private void saveCategorySelection(Bundle saved) {
    // Saved only while the detail view is open. The session and workspace are stored with the
    // selection.
    if (!detailOpen || categoryTable == null) return;
    Bundle state = categoryTable.selectionState();
    state.putString("entryId", categoryEntryId);
    state.putString("entryLabel", categoryEntryLabel);
    state.putString("entryGroup", categoryEntryGroup);
    state.putString("scope", scope);
    state.putString("fingerprint", fingerprint);
    state.putString("store", store);
    state.putString("workspaceMode", workspaceMode);
    state.putString("from", day);
    state.putString("through", through);
    if (content.getChildAt(0) instanceof ScrollView)
      state.putInt("scrollY", ((ScrollView) content.getChildAt(0)).getScrollY());
    saved.putBundle("categorySelection", state);
  }

  @Override
  protected void onDestroy() {
    refreshPolicy.pause();
    refreshHandler.removeCallbacks(autoRefresh);
    refreshHandler.removeCallbacks(reconnect);
    // Bump the epoch before shutting the executors down, so callbacks already posted to the UI
    // thread see a mismatch and do nothing.
    epoch++;
    worker.shutdownNow();
    cacheWorker.shutdownNow();
    readWorker.shutdownNow();
    super.onDestroy();
  }

  private void requestRefresh() {
    forceRefresh = true;
    refreshPolicy.request();
    refreshIfReady();
  }

  private void refreshIfReady() {
    // The policy decides whether a refresh may run now. Forcing it and zeroing lastValidated
    // bypass the 30 s throttle in validateSession.
    if (!refreshPolicy.take(hasWindowFocus(), validating)) return;
    forceRefresh = true;
    lastValidated = 0;
    if (salesCalendar != null && !today.isEmpty()) salesCalendar.refresh(today);
    validateSession();
  }

  private void reloadCategorySelection() {
    if (categoryTable != null) {
      Bundle state = categoryTable.selectionState();
      showCategoryTable(
          categoryEntryId,
          categoryEntryLabel,
          categoryEntryGroup,
          state.getString("categorySystem", "K1"),
          state);
    }
  }

  private void validateSession() {
    // Only one validation may be in flight. Every UI callback clears the flag before doing
    // anything else.
    if (validating) return;
    refreshHandler.removeCallbacks(reconnect);
    String cookie = CookieManager.getInstance().getCookie("https://owner-portal.example");
    String nextFingerprint = LocalCachePolicy.sessionFingerprint(cookie);
    // No session cookie means no session, so state is cleared and login shown.
    if (nextFingerprint.isEmpty()) {
      invalidate();
      showLogin();
      return;
    }
    // Skip the request when the same session was validated less than 30 s ago and a bootstrap is
    // loaded, unless a refresh was forced.
    if (!forceRefresh
        && bootstrap != null
        && nextFingerprint.equals(fingerprint)
        && System.currentTimeMillis() - lastValidated < 30_000) return;
    validating = true;
    int generation = epoch;
    boolean switching = workspaceSwitchPending;
    // The previous workspace is only reused when the cookie still belongs to the same session. A
    // different session starts in store mode with no store.
    String targetStore = nextFingerprint.equals(fingerprint) ? store : "";
    String targetMode = nextFingerprint.equals(fingerprint) ? workspaceMode : "STORE";
    String targetCenter = nextFingerprint.equals(fingerprint) ? profitCenter : "";
    String targetBranch = nextFingerprint.equals(fingerprint) ? branch : "";
    boolean headquarters = nextFingerprint.equals(fingerprint) && !isStoreMode();
    String query =
        headquarters
            ? workspaceQuery()
            : targetStore.isEmpty() ? "" : "&storeId=" + encode(targetStore);
    // Cache key for this workspace, matching the keys written below. For example, headquarters in
    // PROFIT_CENTER mode gives "bootstrap:PROFIT_CENTER:" plus the center id, store mode gives
    // "bootstrap:" plus the store id, and no store gives plain "bootstrap".
    String bootstrapKey =
        headquarters
            ? "bootstrap:"
                + targetMode
                + ("PROFIT_CENTER".equals(targetMode)
                    ? ":" + targetCenter
                    : "BRANCH".equals(targetMode) ? ":" + targetBranch : "")
            : targetStore.isEmpty() ? "bootstrap" : "bootstrap:" + targetStore;
    // A new session must not show the old one's data, so business state is cleared before the
    // request starts.
    if (!nextFingerprint.equals(fingerprint)) {
      if (!nextFingerprint.equals(mobileEntryFingerprint)) mobileEntryOpened = false;
      hideBusiness();
      clearPrivateChrome();
      setBusinessChrome(false);
      scope = store = "";
      workspaceMode = "STORE";
      profitCenter = profitCenterName = branch = branchName = day = through = "";
      followsToday = true;
      bootstrap = dashboard = null;
      pages.clear();
    }
    setStatus("正在同步…");
    if (bootstrap == null) showFirstRead();
    worker.execute(
        () -> {
          // Read the cached copy before the network call, so the catch block has something to fall
          // back on.
          JSONObject local = cache.read("session:" + nextFingerprint, bootstrapKey);
          try {
            LocalApi.Response response =
                LocalApi.get("resource=bootstrap" + query, null);
            JSONObject body = response.body == null ? null : response.body.optJSONObject("data");
            JSONObject access =
                body == null ? null : body.optJSONObject("workspaceAccess");
            // When the server says this account's home is headquarters, the first response is
            // replaced by the headquarters bootstrap.
            if (response.status == 200
                && body != null
                && OwnerNavigationPolicy.headquartersHome(
                    access != null && access.optBoolean("headquarters"),
                    body.optString("activeStoreId")))
              response = LocalApi.get("resource=bootstrap&workspace=HEADQUARTERS", null);
            // 401 always ends at the login screen. A 403 or 409 during a workspace switch restores
            // the previous workspace and shows the server's error. Otherwise 403 goes to login
            // with a toast, and 409 falls through to the throw below, so the catch tries the
            // cached bootstrap.
            if (response.status == 401 || response.status == 403 || response.status == 409) {
              if (response.status != 401 && switching) {
                String message = response.body == null ? "" : response.body.optString("error");
                runOnUiThread(
                    () -> {
                      if (generation != epoch) return;
                      validating = false;
                      restoreWorkspace();
                      toast(message.isEmpty() ? "该工作区没有权限查看" : message);
                    });
                return;
              }
              if (response.status != 409) {
                boolean forbidden = response.status == 403;
                runOnUiThread(
                    () -> {
                      if (generation != epoch) return;
                      validating = false;
                      invalidate();
                      showLogin();
                      if (forbidden) toast("没有权限访问当前工作区，请确认账号授权");
                    });
                return;
              }
            }
            if (response.status != 200 || response.body == null)
              throw new IllegalStateException("Session unavailable");
            JSONObject session = response.body;
            String cacheScope = session.optString("cacheScope");
            // Only contract version 1 with a non-empty cacheScope is accepted. Anything else is
            // treated as a failure and takes the offline path.
            if (cacheScope.isEmpty() || session.optInt("contractVersion") != 1)
              throw new IllegalStateException("Unsupported contract");
            // The epoch check, the cookie check and the cache writes run under one lock on the
            // cache.
            synchronized (cache) {
              if (generation != epoch) return;
              // The cookie changed while the request was running. The response is discarded and
              // validation restarts for the new session.
              if (!currentSession(nextFingerprint)) {
                runOnUiThread(
                    () -> {
                      if (generation == epoch) {
                        validating = false;
                        invalidate();
                        validateSession();
                      }
                    });
                return;
              }
              JSONObject previous =
                  cache.read("session:" + nextFingerprint, "bootstrap");
              // A missing or different cacheScope wipes the whole cache before the new bootstrap
              // is stored.
              if (previous == null || !cacheScope.equals(previous.optString("cacheScope")))
                cache.clear();
              // Stored under plain "bootstrap", which the scope comparison above reads, and again
              // under the workspace key for offline fallback.
              cache.save("session:" + nextFingerprint, "bootstrap", session, response.etag);
              JSONObject data = session.optJSONObject("data");
              if (data != null) {
                JSONObject activeWorkspace = data.optJSONObject("activeWorkspace");
                String mode =
                    activeWorkspace == null ? "STORE" : activeWorkspace.optString("mode", "STORE");
                String key =
                    "HEADQUARTERS".equals(mode)
                        ? "bootstrap:HEADQUARTERS"
                        : "PROFIT_CENTER".equals(mode)
                            ? "bootstrap:PROFIT_CENTER:" + activeWorkspace.optString("profitCenterId")
                            : "BRANCH".equals(mode)
                                ? "bootstrap:BRANCH:" + activeWorkspace.optString("branchId")
                                : "bootstrap:" + data.optString("activeStoreId");
                cache.save("session:" + nextFingerprint, key, session, response.etag);
              }
            }
            runOnUiThread(
                () -> {
                  if (generation == epoch) {
                    validating = false;
                    acceptBootstrap(session, nextFingerprint, false);
                  }
                });
          } catch (Exception ignored) {
            JSONObject localSession = local == null ? null : local.optJSONObject("session");
            JSONObject localData = local == null ? null : local.optJSONObject("data");
            JSONObject localWorkspace =
                localData == null ? null : localData.optJSONObject("activeWorkspace");
            // In store mode with no target store, any cached store is accepted.
            boolean sameWorkspace =
                headquarters
                    ? localWorkspace != null
                        && targetMode.equals(localWorkspace.optString("mode"))
                        && (!"PROFIT_CENTER".equals(targetMode)
                            || targetCenter.equals(localWorkspace.optString("profitCenterId")))
                        && (!"BRANCH".equals(targetMode)
                            || targetBranch.equals(localWorkspace.optString("branchId")))
                    : targetStore.isEmpty()
                        || targetStore.equals(
                            localData == null ? "" : localData.optString("activeStoreId"));
            boolean allowed =
                localSession != null
                    && localData != null
                    && sameWorkspace
                    && LocalCachePolicy.offlineAllowed(
                        nextFingerprint,
                        LocalCachePolicy.sessionFingerprint(
                            CookieManager.getInstance().getCookie("https://owner-portal.example")),
                        localSession.optLong("expiresAt"),
                        System.currentTimeMillis());
            runOnUiThread(
                () -> {
                  if (generation != epoch) return;
                  validating = false;
                  if (allowed) acceptBootstrap(local, nextFingerprint, true);
                  else {
                    hideBusiness();
                    clearPrivateChrome();
                    bootstrap = null;
                    scope = "";
                    pages.clear();
                    store = "";
                    workspaceMode = "STORE";
                    profitCenter = profitCenterName = branch = branchName = "";
                    setBusinessChrome(false);
                    setStatus("暂时无法连接 K1，正在自动重试");
                    content.addView(button("重新连接", v -> validateSession()));
                    if (refreshPolicy.foreground()) refreshHandler.postDelayed(reconnect, 5_000);
                  }
                });
          }
        });
  }

}
