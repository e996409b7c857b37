/*
 * Runs the owner reporting screen: it checks the cookie session, loads a bootstrap payload for the
 * chosen workspace (a store, headquarters, a profit center, a branch or a warehouse) and draws
 * five tabs and drill-down pages from JSON read through LocalCache and LocalApi. Lifecycle
 * callbacks and refreshPolicy lead to refreshIfReady and validateSession, whose result goes to
 * acceptBootstrap; that resets stale state and calls showTab, whose renderers pull their data
 * through fetch, cache first and then a conditional network read. The epoch counter ties it
 * together: workspace switches, forced refreshes, logout and destruction raise it, and
 * asynchronous callbacks compare the value they captured before touching state. Worker threads do
 * the I/O and hand results back with runOnUiThread, and the cache object doubles as the lock
 * between cache writes and invalidate.
 */
package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its whole UI in code; back navigation reaches goBack through the platform dispatcher on
 * API 33 and up and through onBackPressed on older releases.
 */
public final class OwnerActivity extends Activity {
  /**
   * Background of the selected store, warehouse or branch row in the workspace tree; the
   * headquarters row passes HEADQUARTERS_BG on every build, whether selected or not.
   */
  private static final int ITEM_BG = 0xfff0faf6;
  private static final int HEADQUARTERS_BG = 0xfff0faf6;
  /**
   * Request codes for startActivityForResult; onActivityResult returns early for routine results
   * of these two and otherwise handles them like OwnerNavigationPolicy.ONLINE_REQUEST.
   */
  private static final int REPORT_ORDER_REQUEST = 21;
  private static final int CATEGORY_REQUEST = 22;
  /**
   * Runs session validation, login and message posts one at a time; its tasks post results back
   * with runOnUiThread and drop them when epoch has moved on.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Single thread for the cache lookup that starts each fetch, so cached copies are served in the
   * order fetch was called, before any network work is handed to readWorker.
   */
  private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
  /**
   * Two threads for network reads, used by fetchResponse and by warehouse flow loads, so two
   * requests can be in flight together.
   */
  private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
  /**
   * Built tab pages keyed by tab index 0 to 4; showTab reuses a stored page and builds one only
   * when its entry is missing, so removing a key is how the code marks a tab stale.
   */
  private final Map<Integer, ScrollView> pages = new HashMap<>();
  /**
   * Tracks in-flight reads by a key made of epoch, cache scope and query; fetch stops when start
   * returns null, and every started request is released with finish once its read ends.
   */
  private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
  private final Handler refreshHandler = new Handler(Looper.getMainLooper());
  private final OwnerRefreshPolicy refreshPolicy = new OwnerRefreshPolicy();
  /**
   * Retry posted five seconds after a failed validation that had no usable cache; it calls
   * requestRefresh only while in the foreground, with no login form up and no bootstrap loaded.
   */
  private final Runnable reconnect =
      () -> {
        if (refreshPolicy.foreground() && !this.loginOpen && this.bootstrap == null) requestRefresh();
      };
  /**
   * Periodic refresh loop: while in the foreground it asks refreshPolicy whether a periodic
   * refresh is due for a loaded business screen, then reposts itself. Once no longer in the
   * foreground it returns without reposting, and onResume starts it again.
   */
  private final Runnable autoRefresh =
      new Runnable() {
        @Override
        public void run() {
          if (!refreshPolicy.foreground()) return;
          if (refreshPolicy.periodic(bootstrap != null && !loginOpen)) refreshIfReady();
          refreshHandler.postDelayed(this, OwnerRefreshPolicy.INTERVAL_MILLIS);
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
  /**
   * bootstrap holds the data object of the accepted session response and drives every tab;
   * dashboard holds the data of the latest dashboard read and is null while a new one is loading.
   */
  private JSONObject bootstrap, dashboard;
  /**
   * Identity of the dashboard last drawn (scope, range, category mode and data text) together with
   * the card container it went into, so an identical result skips the redraw.
   */
  private String renderedDashboard = "";
  private LinearLayout renderedDashboardCards;
  private boolean dashboardLoading;
  /**
   * Raised on each fetchDashboard call; a result or failure whose captured ticket no longer
   * matches belongs to a superseded call and is ignored.
   */
  private int dashboardTicket;
  private SalesCalendarView salesCalendar;
  private CategoryTableView categoryTable;
  private LinearLayout warehouseHost;
  private JSONObject workspaceTree;
  /**
   * selected is the current tab, 0 to 4; prevWorkspaceTab is the tab saved by rememberWorkspace
   * for restoreWorkspace.
   */
  private int selected, prevWorkspaceTab;
  /**
   * Counter per loadWarehouseFlow call, so only the newest warehouse flow response is drawn.
   */
  private int warehouseFlowRequest;
  /**
   * Arguments of the open category table, kept so saveCategorySelection and
   * reloadCategorySelection can rebuild it.
   */
  private String categoryEntryId = "", categoryEntryLabel = "", categoryEntryGroup = "";
  /**
   * Category table state from a saved instance; acceptBootstrap consumes it once and reopens the
   * table only if scope, session, store, mode and range all still match.
   */
  private Bundle pendingCategorySelection;
  private JSONObject flowData;
  private boolean hotProductsByQuantity;
  private boolean pendingChooseStore, workspaceSwitchPending;
  private PopupWindow workspacePopup;
  /**
   * scope is the server's cacheScope for the accepted session, fingerprint the session fingerprint
   * derived from the API cookie; workspaceMode is STORE, HEADQUARTERS, PROFIT_CENTER, BRANCH or
   * WAREHOUSE, and store is filled only in STORE mode.
   */
  private String scope = "", fingerprint = "", store = "", workspaceMode = "STORE";
  private String profitCenter = "", profitCenterName = "", branch = "", branchName = "";
  /**
   * day and through bound the reporting range as ISO dates, today comes from bootstrap, and metric
   * is the category metric shared by the dashboard composition and the category table.
   */
  private String day = "", through = "", today = "", metric = "netSalesCents";
  /**
   * Snapshot written by rememberWorkspace before a switch, so restoreWorkspace can return to it
   * when the server refuses the new workspace.
   */
  private String prevWorkspaceMode = "",
      prevWorkspaceStore = "",
      prevWorkspaceCenter = "",
      prevWorkspaceBranch = "";
  private String prevWorkspaceWarehouse = "",
      prevWorkspaceWarehouseName = "",
      prevWorkspaceCenterName = "",
      prevWorkspaceBranchName = "";
  /**
   * flowWarehouse records which warehouse flowData was read for.
   */
  private String warehouse = "", warehouseName = "", flowWarehouse = "";
  /**
   * Days of warehouse flow requested, switched between 15 and 30 by dayToggle; flowInbound picks
   * which direction the flow chart plots.
   */
  private int flowDays = 15;
  private boolean flowInbound = true;
  /**
   * Branch ids whose centers are listed in the workspace popup; expandCurrentBranch resets the set
   * each time the popup opens.
   */
  private final Set<String> expandedBranches = new HashSet<>();
  private String categoryOrganization = "", categoryUser = "";
  /**
   * followsToday is passed to OwnerDashboardPeriod.refreshedRange on each bootstrap; picking any
   * period other than today clears it.
   */
  private boolean followsToday = true, categoryCardsExpanded;
  /**
   * firstRead is the loading overlay kept up until the first dashboard and calendar arrive;
   * todayOverview is the view scrollToTodayOverview brings into view.
   */
  private View firstRead, todayOverview;
  /**
   * Containers of the Today tab; todayWideSecondary and todayWideFooter exist only in the wide
   * layout and are null otherwise.
   */
  private LinearLayout todayCards,
      todayFacts,
      todayToolbar,
      todayWideSecondary,
      todayWideFooter;
  /**
   * detailOpen is true while a drill-down page replaces the tab; offline marks a bootstrap taken
   * from cache; awaitingFirstRead keeps the loading overlay up.
   */
  private boolean detailOpen, offline, loginOpen, awaitingFirstRead;
  /**
   * validating blocks overlapping session checks; forceRefresh makes the next reads ignore the
   * cache's freshness window; scrollToSelectedDay asks the next dashboard result to scroll to the
   * overview.
   */
  private boolean validating, forceRefresh, scrollToSelectedDay, mobileEntryOpened;
  /**
   * Session fingerprint under which the mobile entry page was last opened, so a different account
   * can be sent there again.
   */
  private String mobileEntryFingerprint = "";
  /**
   * Store comparison link from bootstrap, with the text null treated as no link; when empty the
   * receipt card leaves out its comparison action.
   */
  private String comparisonHref = "";
  /**
   * Generation counter shared by every asynchronous path. Workspace switches, forced refreshes,
   * invalidation and onDestroy raise it; callbacks capture it when they start and discard their
   * work on a mismatch. Volatile because worker threads read it.
   */
  private volatile int epoch;
  /**
   * Time of the last online bootstrap acceptance; zero forces the next validateSession to contact
   * the server even inside its 30 second window.
   */
  private long lastValidated;
  /**
   * Session expiry from the bootstrap, checked by LocalCachePolicy.offlineAllowed before tabs,
   * reads and online pages are opened.
   */
  private long sessionExpiresAt;

  /**
   * Clears the field before dismissing, so a popup already closed by a row click or an outside
   * touch is not left referenced.
   */
  private void dismissWorkspacePanel() {
    PopupWindow popup = workspacePopup;
    workspacePopup = null;
    if (popup != null && popup.isShowing()) popup.dismiss();
  }

  /**
   * Builds a fresh preference object per call, keyed by organization, user and current store, so a
   * workspace change takes effect at once.
   */
  private OwnerCategoryPreference categoryPreference() {
    return new OwnerCategoryPreference(this, categoryOrganization, categoryUser, store);
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Read before the shell is built so acceptBootstrap can restore an open category table after
    // the activity is recreated.
    pendingCategorySelection = saved == null ? null : saved.getBundle("categorySelection");
    cache = new LocalCache(getApplicationContext());
    savedLogin = new SavedLogin(getApplicationContext());
    updater = new AndroidAppUpdater(this);
    // Session state lives in cookies set for BuildConfig.API_ORIGIN, so cookies must be accepted
    // before any request or login.
    CookieManager.getInstance().setAcceptCookie(true);
    // Only selection state is restored; bootstrap, scope and pages are not saved, so the content
    // stays empty until the next validation loads them.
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
    // The dispatcher callback exists from API 33; older releases reach goBack through
    // onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) {
      getOnBackInvokedDispatcher()
          .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
    }
  }

  private void buildShell() {
    // Vertical order is header, status line, content filling the remaining height, then the bottom
    // navigation.
    shell = column();
    shell.setBackgroundColor(Color.WHITE);
    // Chrome callbacks: the store button opens the workspace switcher, the refresh action forces
    // revalidation, and tab buttons call the one-argument showTab.
    chrome = new OwnerChrome(this, this::chooseStore, this::requestRefresh, this::showTab);
    header = chrome.header;
    nav = chrome.nav;
    logo = chrome.logo;
    storeButton = chrome.storeButton;
    shell.addView(header);
    status = text("", 11, Color.rgb(112, 123, 128));
    status.setPadding(dp(14), 0, dp(14), dp(5));
    // Hidden until setStatus receives a non-empty message outside the login form.
    status.setVisibility(View.GONE);
    shell.addView(status);
    content = new FrameLayout(this);
    // Zero height with weight 1 lets content take all the space the header, status line and
    // navigation leave.
    shell.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    setContentView(shell);
    // Business chrome stays hidden until a bootstrap has been accepted.
    setBusinessChrome(false);
    // From API 30 the window draws behind the system bars, so the root pads itself by the bar and
    // cutout insets it receives.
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
    // May start a validation right away if refreshPolicy allows it.
    refreshIfReady();
    // Removed before posting so repeated resumes leave a single pending autoRefresh.
    refreshHandler.removeCallbacks(autoRefresh);
    refreshHandler.postDelayed(autoRefresh, OwnerRefreshPolicy.INTERVAL_MILLIS);
  }

  @Override
  protected void onPause() {
    // Closes the workspace popup and writes cookies to storage before the activity may be stopped;
    // both timers stay off until onResume.
    dismissWorkspacePanel();
    CookieManager.getInstance().flush();
    refreshPolicy.pause();
    refreshHandler.removeCallbacks(autoRefresh);
    refreshHandler.removeCallbacks(reconnect);
    super.onPause();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // refreshIfReady passes hasWindowFocus to refreshPolicy.take, so regaining focus is another
    // chance to run a refresh that was held back.
    if (hasFocus) refreshIfReady();
  }

  @Override
  protected void onSaveInstanceState(Bundle saved) {
    // Keys here must match those read back in onCreate.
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
    // Adds the open category table's state, if any, under categorySelection.
    saveCategorySelection(saved);
    super.onSaveInstanceState(saved);
  }

  private void saveCategorySelection(Bundle saved) {
    // Only an open category table is saved; other detail pages are rebuilt from their tab.
    if (!detailOpen || categoryTable == null) return;
    Bundle state = categoryTable.selectionState();
    state.putString("entryId", categoryEntryId);
    state.putString("entryLabel", categoryEntryLabel);
    state.putString("entryGroup", categoryEntryGroup);
    // Context saved with the selection; acceptBootstrap compares scope, fingerprint, store, mode
    // and range before restoring it.
    state.putString("scope", scope);
    state.putString("fingerprint", fingerprint);
    state.putString("store", store);
    state.putString("workspaceMode", workspaceMode);
    state.putString("from", day);
    state.putString("through", through);
    // While the table is shown the first child of content is its ScrollView, so the offset is
    // saved for scrolling back after restore.
    if (content.getChildAt(0) instanceof ScrollView)
      state.putInt("scrollY", content.getChildAt(0).getScrollY());
    saved.putBundle("categorySelection", state);
  }

  @Override
  protected void onDestroy() {
    // epoch is raised so tasks still queued or running drop their results before touching
    // destroyed views; shutdownNow then interrupts the executors.
    refreshPolicy.pause();
    refreshHandler.removeCallbacks(autoRefresh);
    refreshHandler.removeCallbacks(reconnect);
    epoch++;
    worker.shutdownNow();
    cacheWorker.shutdownNow();
    readWorker.shutdownNow();
    super.onDestroy();
  }

  /**
   * User-driven refresh: forceRefresh bypasses both the 30 second validation window and the cache
   * freshness checks of the reads that follow.
   */
  private void requestRefresh() {
    forceRefresh = true;
    refreshPolicy.request();
    refreshIfReady();
  }

  private void refreshIfReady() {
    // refreshPolicy.take decides, from window focus and whether a validation is running, if a
    // refresh may start now; on false nothing happens.
    if (!refreshPolicy.take(hasWindowFocus(), validating)) return;
    forceRefresh = true;
    // Resetting lastValidated makes validateSession go to the server even if it validated a few
    // seconds ago.
    lastValidated = 0;
    // The calendar refreshes alongside validation, and only once today is known.
    if (salesCalendar != null && !today.isEmpty()) salesCalendar.refresh(today);
    validateSession();
  }

  /**
   * Rebuilds the open category table under the same entry, passing its current selection and
   * category system so the user's place survives the reload.
   */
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

  /**
   * Checks the cookie session and loads bootstrap for the target workspace on worker, then hands
   * the result to acceptBootstrap on the main thread. When the network fails it falls back to a
   * cached bootstrap if offline use is allowed, and shows a reconnect button otherwise. The
   * validating flag keeps a second call from starting while one runs.
   */
  private void validateSession() {
    if (validating) return;
    // A new validation supersedes any pending reconnect retry.
    refreshHandler.removeCallbacks(reconnect);
    String cookie = CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN);
    String nextFingerprint = LocalCachePolicy.sessionFingerprint(cookie);
    // No fingerprint means no session cookie, so everything cached is dropped and the login form
    // is shown.
    if (nextFingerprint.isEmpty()) {
      invalidate();
      showLogin();
      return;
    }
    // Skips the request when the same session was validated less than 30 seconds ago and no
    // refresh was forced. For example, 12 seconds after the last check with an unchanged cookie,
    // nothing is sent.
    if (!forceRefresh
        && bootstrap != null
        && nextFingerprint.equals(fingerprint)
        && System.currentTimeMillis() - lastValidated < 30_000) return;
    validating = true;
    int generation = epoch;
    // Captured now, because a refused switch is only rolled back when this validation was started
    // by a workspace switch.
    boolean switching = workspaceSwitchPending;
    // When the cookie belongs to a different session, the previous workspace is not carried over
    // and the request falls back to STORE mode with no store.
    String targetStore = nextFingerprint.equals(fingerprint) ? store : "";
    String targetMode = nextFingerprint.equals(fingerprint) ? workspaceMode : "STORE";
    String targetCenter = nextFingerprint.equals(fingerprint) ? profitCenter : "";
    String targetBranch = nextFingerprint.equals(fingerprint) ? branch : "";
    // Headquarters here covers every non-store mode, including profit center, branch and
    // warehouse.
    boolean headquarters = nextFingerprint.equals(fingerprint) && !isStoreMode();
    // Example: STORE mode with store s1 gives the suffix &storeId=s1, while STORE mode without a
    // store sends no workspace parameter at all.
    String query =
        headquarters
            ? workspaceQuery()
            : targetStore.isEmpty() ? "" : "&storeId=" + encode(targetStore);
    // Cache key for this workspace, matching the keys written below. For example, headquarters in
    // PROFIT_CENTER mode gives "bootstrap:PROFIT_CENTER:" plus the center id, store mode gives
    // "bootstrap:" plus the store id, and no store gives plain "bootstrap". Warehouse mode asks
    // for the session's current workspace, whose latest copy is the plain "bootstrap".
    String bootstrapKey =
        "WAREHOUSE".equals(targetMode) ? "bootstrap" : headquarters
            ? "bootstrap:"
                + targetMode
                + ("PROFIT_CENTER".equals(targetMode)
                    ? ":" + targetCenter
                    : "BRANCH".equals(targetMode) ? ":" + targetBranch : "")
            : targetStore.isEmpty() ? "bootstrap" : "bootstrap:" + targetStore;
    // A new session fingerprint resets every piece of workspace and range state, so nothing from
    // the previous account is shown while the new bootstrap loads.
    if (!nextFingerprint.equals(fingerprint)) {
      // The mobile entry page may be opened again for a new account, but the flag stays for the
      // account whose entry was already shown.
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
    // The loading overlay appears only when nothing is loaded; a refresh of a loaded bootstrap
    // keeps the current screen visible.
    if (bootstrap == null) showFirstRead();
    worker.execute(
        () -> {
          // The cached bootstrap is read before the network call so the catch block can fall back
          // to it.
          JSONObject local = cache.read("session:" + nextFingerprint, bootstrapKey);
          try {
            LocalApi.Response response =
                LocalApi.get("resource=bootstrap" + query, null);
            JSONObject body = response.body == null ? null : response.body.optJSONObject("data");
            JSONObject access =
                body == null ? null : body.optJSONObject("workspaceAccess");
            // When the first response says this account should land on headquarters, the bootstrap
            // is read again for the headquarters workspace and that response replaces the first.
            if (response.status == 200
                && body != null
                && OwnerNavigationPolicy.headquartersHome(
                    access != null && access.optBoolean("headquarters"),
                    body.optString("activeStoreId")))
              response = LocalApi.get("resource=bootstrap&workspace=HEADQUARTERS", null);
            // A 403 or 409 during a workspace switch rolls back to the previous workspace and
            // shows the server's error. A 401, or a 403 outside a switch, ends the session and
            // shows login. A 409 outside a switch falls through to the exception below and takes
            // the offline path.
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
            // A response without cacheScope, or with a contractVersion other than 1, is treated as
            // a failure and takes the offline path.
            if (cacheScope.isEmpty() || session.optInt("contractVersion") != 1)
              throw new IllegalStateException("Unsupported contract");
            // The generation check and the saves run under the cache lock, which invalidate also
            // holds while raising epoch, so a logout cannot slip in between the check and the
            // writes.
            synchronized (cache) {
              if (generation != epoch) return;
              // The cookie moved to another account while the request ran: this result is
              // discarded, state is cleared and validation starts again for the new session.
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
              // A change of cacheScope from the last saved bootstrap clears the whole cache before
              // this response is written, so no entry from the old scope survives.
              JSONObject previous =
                  cache.read("session:" + nextFingerprint, "bootstrap");
              if (previous == null || !cacheScope.equals(previous.optString("cacheScope")))
                cache.clear();
              // The plain bootstrap key holds the latest response for this session.
              cache.save("session:" + nextFingerprint, "bootstrap", session, response.etag);
              JSONObject data = session.optJSONObject("data");
              if (data != null) {
                JSONObject activeWorkspace = data.optJSONObject("activeWorkspace");
                String mode =
                    activeWorkspace == null ? "STORE" : activeWorkspace.optString("mode", "STORE");
                // A second copy goes under the key of the workspace the server reports as active,
                // matching the keys built for bootstrapKey, so a later offline start in that
                // workspace finds it. Example: branch b7 gives bootstrap:BRANCH:b7.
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
            // Accepted on the main thread only if no newer generation has started meanwhile.
            runOnUiThread(
                () -> {
                  if (generation == epoch) {
                    validating = false;
                    acceptBootstrap(session, nextFingerprint, false);
                  }
                });
          } catch (Exception ignored) {
            // Offline fallback for any failure above, including network errors and the statuses
            // that were not handled.
            JSONObject localSession = local == null ? null : local.optJSONObject("session");
            JSONObject localData = local == null ? null : local.optJSONObject("data");
            JSONObject localWorkspace =
                localData == null ? null : localData.optJSONObject("activeWorkspace");
            // In store mode with no target store, and in warehouse mode, any cached workspace is
            // accepted.
            boolean sameWorkspace =
                headquarters
                    ? "WAREHOUSE".equals(targetMode) || localWorkspace != null
                        && targetMode.equals(localWorkspace.optString("mode"))
                        && (!"PROFIT_CENTER".equals(targetMode)
                            || targetCenter.equals(localWorkspace.optString("profitCenterId")))
                        && (!"BRANCH".equals(targetMode)
                            || targetBranch.equals(localWorkspace.optString("branchId")))
                    : targetStore.isEmpty()
                        || targetStore.equals(
                            localData == null ? "" : localData.optString("activeStoreId"));
            // Offline use needs a cached session and data for the same workspace, and
            // LocalCachePolicy.offlineAllowed must accept the cached expiry for the fingerprint
            // still in the cookie.
            boolean allowed =
                localSession != null
                    && localData != null
                    && sameWorkspace
                    && LocalCachePolicy.offlineAllowed(
                        nextFingerprint,
                        LocalCachePolicy.sessionFingerprint(
                            CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
                        localSession.optLong("expiresAt"),
                        System.currentTimeMillis());
            runOnUiThread(
                () -> {
                  if (generation != epoch) return;
                  validating = false;
                  // The cached bootstrap is accepted with offlineResponse true, which leaves
                  // lastValidated at zero so the next check goes online again.
                  if (allowed) acceptBootstrap(local, nextFingerprint, true);
                  else {
                    // Without a usable cache, workspace state is cleared and a reconnect button
                    // replaces the content.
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
                    // Automatic retry only while in the foreground; onPause removes it.
                    if (refreshPolicy.foreground()) refreshHandler.postDelayed(reconnect, 5_000);
                  }
                });
          }
        });
  }

    /**
     * Applies a bootstrap response, live or cached, on the main thread: resets whatever depends on
     * a changed scope, range or workspace, resolves the active workspace and tab, then shows the
     * tab or keeps a restored detail view. It also ends the first-read overlay, opens a switcher
     * requested by a returning page and starts an update check when online.
     */
    private void acceptBootstrap(JSONObject response, String expectedFingerprint, boolean offlineResponse) {
        // A response whose session no longer matches the cookie is discarded and validation starts
        // over.
        if (!currentSession(expectedFingerprint)) { invalidate(); validateSession(); return; }
        String nextScope = response.optString("cacheScope");
        JSONObject nextData = response.optJSONObject("data");
        boolean sameScope = scope.equals(nextScope);
        // Compares the serialized data text, so only an identical payload in the same scope keeps
        // the pages built from bootstrap.
        boolean dataUnchanged = sameScope && bootstrap != null && nextData != null
                && bootstrap.toString().equals(nextData.toString());
        // A detail page open over the same scope is kept instead of being replaced by its tab.
        boolean resumingBusiness = detailOpen && sameScope && content.getChildCount() > 0;
        // A new cacheScope invalidates every page and cached object built from the old one.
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
        // A response with no data object is treated as a lost session.
        if (bootstrap == null) { invalidate(); return; }
        loginOpen = false;
        setBusinessChrome(true);
        String nextToday = bootstrap.optString("today");
        // Returns the from and through pair to use under the new today; followsToday lets the
        // range move with it.
        String[] nextRange = OwnerDashboardPeriod.refreshedRange(day, through, nextToday, followsToday);
        boolean periodChanged = !today.equals(nextToday)
                || !day.equals(nextRange[0])
                || !through.equals(nextRange[1]);
        // Tabs 0 and 2 depend on the range, so they are rebuilt when today or the range changed.
        if (periodChanged) {
            pages.remove(0);
            pages.remove(2);
            dashboard = null;
        }
        today = nextToday;
        day = nextRange[0];
        through = nextRange[1];
        logo.setImageResource(R.drawable.k1_logo);
        boolean workspaceChanged = false;
        {
            // Any accepted bootstrap ends a pending switch, so a later refusal no longer rolls it
            // back.
            workspaceSwitchPending = false;
            JSONObject activeWorkspace = bootstrap.optJSONObject("activeWorkspace");
            String activeMode = activeWorkspace == null ? "STORE" : activeWorkspace.optString("mode", "STORE");
            // Modes other than the three headquarters kinds are treated as STORE.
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
            // An existing warehouse selection overrides the server's mode only while its id still
            // appears in the warehouses list; otherwise the mode reported by the server stands.
            if (warehouseExists) activeMode = "WAREHOUSE";
            String activeProfitCenter = "PROFIT_CENTER".equals(activeMode) ? activeWorkspace.optString("profitCenterId", "") : "";
            String activeBranch = "BRANCH".equals(activeMode) ? activeWorkspace.optString("branchId", "") : "";
            String activeStore = "STORE".equals(activeMode) ? bootstrap.optString("activeStoreId", "") : "";
            // Any change of mode, store, center or branch drops all pages, the dashboard and the
            // calendar, since they were built for another workspace.
            workspaceChanged = !workspaceMode.equals(activeMode) || !store.equals(activeStore)
                    || !profitCenter.equals(activeProfitCenter) || !branch.equals(activeBranch);
            workspaceMode = activeMode;
            store = activeStore;
            profitCenter = activeProfitCenter;
            branch = activeBranch;
            if (workspaceChanged) {
                pages.clear();
                dashboard = null;
                salesCalendar = null;
            }
        }
        // OwnerNavigationPolicy decides from the href, the offline flag and mobileEntryOpened;
        // once opened, the flag is set for this fingerprint and the method returns before any tab
        // is shown.
        String mobileEntryHref = bootstrap.optString("mobileEntryHref", "");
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
        // Whether the server offers the DAILY report, which tab 0 needs outside warehouse mode.
        boolean serverReportsDaily = false;
        if (reports != null) {
            for (int i = 0; i < reports.length(); i++) {
                if (reports.optJSONObject(i).optString("value").equals("DAILY")) {
                    serverReportsDaily = true;
                }
            }
        }
        // Without the daily report tab 0 has nothing to show, so the workbench tab is selected
        // instead.
        if (selected == 0 && !serverReportsDaily && !isWarehouseMode()) selected = 1;
        // Recorded before the removals below; it tells the code after showTab whether tab 0 or 3
        // was already built and needs its data read again.
        boolean preservePage = pages.containsKey(selected);
        // Pages built from the previous bootstrap data are dropped once that data changes.
        if (!dataUnchanged) {
            pages.remove(1);
            pages.remove(2);
            pages.remove(4);
        }
        updateStoreLabel();
        // A cached bootstrap leaves lastValidated at zero, so the next validation contacts the
        // server.
        lastValidated = offline ? 0 : System.currentTimeMillis();
        syncStatus(response);
        // Saved category state is consumed exactly once, and restored only when every part of the
        // saved context matches the accepted session.
        if (pendingCategorySelection != null) {
            Bundle savedSelection = pendingCategorySelection;
            pendingCategorySelection = null;
            if (scope.equals(savedSelection.getString("scope"))
                    && fingerprint.equals(savedSelection.getString("fingerprint"))
                    && store.equals(savedSelection.getString("store"))
                    && workspaceMode.equals(savedSelection.getString("workspaceMode"))
                    && day.equals(savedSelection.getString("from"))
                    && through.equals(savedSelection.getString("through"))) {
                showCategoryTable(
                        savedSelection.getString("entryId", ""),
                        savedSelection.getString("entryLabel", "全部分类"),
                        savedSelection.getString("entryGroup", ""),
                        savedSelection.getString("categorySystem", "K1"),
                        savedSelection);
                resumingBusiness = true;
            }
        }
        // A forced refresh raises epoch and clears pending reads, so results requested under the
        // old generation are dropped and the tab's new reads are not merged into them.
        if (forceRefresh && !resumingBusiness) {
            epoch++;
            pending.clear();
        }
        // When a restored category table stays on screen, a forced refresh reloads it under the
        // new generation instead of rebuilding the tab.
        if (resumingBusiness && forceRefresh && categoryTable != null) {
            epoch++;
            pending.clear();
            reloadCategorySelection();
        }
        // Shows the selected tab. A tab 0 page that already existed rereads its dashboard and
        // refreshes a reused calendar, and an existing tab 3 page reloads its messages, because
        // showTab renders only the pages it builds.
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
        // On tab 0 the first read waits for the dashboard; other tabs and a restored detail view
        // finish it at once.
        if (awaitingFirstRead) {
            if (selected == 0 && !resumingBusiness) {
                showFirstRead();
                finishFirstReadIfReady();
            } else {
                finishFirstRead();
            }
        }
        // Cleared only here, after the pages above have started their reads with it.
        forceRefresh = false;
        // Set by onActivityResult when a returning page asked for the workspace switcher.
        if (pendingChooseStore) {
            pendingChooseStore = false;
            chooseStore();
        }
        // Update checks run only after an online validation.
        if (!offline) updater.check();
    }

    /**
     * Sets the header name for the current mode. Headquarters, center and branch names come from
     * activeWorkspace when its mode matches, with fallbacks; a warehouse uses its stored name, and
     * a store is looked up in the bootstrap stores.
     */
    private void updateStoreLabel() {
        JSONObject activeWorkspace = bootstrap == null ? null : bootstrap.optJSONObject("activeWorkspace");
        if (isHeadquarters() && bootstrap != null) {
            String name = activeWorkspace != null && "HEADQUARTERS".equals(activeWorkspace.optString("mode"))
                    ? activeWorkspace.optString("name")
                    : bootstrap.optJSONObject("profile").optString("organizationName") + " 总部";
            chrome.setStoreName(name);
            return;
        }
        if ("PROFIT_CENTER".equals(workspaceMode)) {
            String name = activeWorkspace != null && "PROFIT_CENTER".equals(activeWorkspace.optString("mode"))
                    ? activeWorkspace.optString("name") : profitCenterName;
            if (name.isEmpty()) name = "利润中心";
            // The profit center suffix is appended once: a name already ending in it is left as
            // is, and an empty name becomes the bare suffix.
            chrome.setStoreName(name.endsWith("利润中心") ? name : name + " 利润中心");
            return;
        }
        if ("BRANCH".equals(workspaceMode)) {
            String name = activeWorkspace != null && "BRANCH".equals(activeWorkspace.optString("mode"))
                    ? activeWorkspace.optString("name") : branchName;
            if (name.isEmpty()) name = "机构";
            chrome.setStoreName(name.endsWith("机构") ? name : name + " 机构");
            return;
        }
        if (isWarehouseMode()) {
            chrome.setStoreName(warehouseName.isEmpty() ? "仓库" : warehouseName);
            return;
        }
        // When several entries share the id the last one wins; with no store or no match the
        // all-stores label stays.
        JSONArray stores = bootstrap == null ? null : bootstrap.optJSONArray("stores");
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

    /**
     * Opens the workspace switcher once bootstrap is loaded and no validation runs. The tree is
     * read once and kept in workspaceTree until a scope change or invalidate clears it.
     */
    private void chooseStore() {
        if (bootstrap == null || validating) return;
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

    /**
     * Builds the workspace popup and anchors it below the store button. Rows are rebuilt in place
     * by sizePopup whenever a branch is expanded or collapsed, and the window resizes to match.
     */
    private void showWorkspaceTree() {
        JSONObject tree = workspaceTree;
        if (tree == null) return;
        dismissWorkspacePanel();
        // One-slot holders: row handlers and the resize runnable need the window, which only
        // exists after the first build has measured the rows.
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
        // Falls back to the screen width minus 48dp when the button has not been laid out yet.
        int idealWidth = storeButton.getWidth() > 0
                ? storeButton.getWidth() : screenWidth - dp(48);
        int popupWidth;
        int xOffset;
        // Narrow windows get an almost full-width popup shifted to sit 8dp from the screen edge.
        // Otherwise the width is the button width, limited by the room right of the button but not
        // below 200dp. Example at density 3 on a 1080px screen, button at x 300 and 600px wide:
        // room is 1080 - 300 - 36 = 744, so the popup is 600px.
        if (windowWidthDp() < 360) {
            popupWidth = screenWidth - dp(16);
            xOffset = dp(8) - anchor[0];
        } else {
            int maxWidth = screenWidth - anchor[0] - dp(12);
            popupWidth = Math.min(idealWidth, Math.max(dp(200), maxWidth));
            xOffset = 0;
        }
        // The popup takes at most 70 percent of the screen height; longer trees scroll.
        int maxPopupHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.7f);
        Runnable[] sizePopup = new Runnable[1];
        // Rebuilds the rows from the current expandedBranches, measures them at the popup width
        // and sizes the scroll view, and the window once it exists, to between 120dp and the
        // height cap.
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
        // Runs before the first build so the branch holding the current workspace opens expanded.
        expandCurrentBranch(tree);
        sizePopup[0].run();
        PopupWindow workspace = new PopupWindow(
                popupScroll,
                popupWidth,
                Math.min(Math.max(rows.getMeasuredHeight(), dp(120)), maxPopupHeight),
                true);
        // The visible panel is the scroll view's own drawable; the window gets a transparent
        // background and closes on outside touches.
        workspace.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        workspace.setOutsideTouchable(true);
        workspace.setElevation(dp(10));
        workspace.setAnimationStyle(android.R.style.Animation_Dialog);
        windowRef[0] = workspace;
        workspacePopup = workspace;
        // Offset by xOffset so a narrow-window popup lines up with the screen edge, and 4dp below
        // the button.
        workspace.showAsDropDown(storeButton, xOffset, dp(4));
    }

    /**
     * Fills the workspace switcher from the workspaces JSON in this order: headquarters, sorted
     * branches with their expanded centers, stores and warehouses, then direct stores and
     * unassigned headquarters warehouses. popupHolder and rebuildPopup are one-slot arrays read at
     * click time, so both can be set after the rows are built.
     */
    private void buildWorkspaceRows(JSONObject workspaces, LinearLayout content, PopupWindow[] popupHolder, Runnable[] rebuildPopup) {
        // First pass collects every warehouse listed under any center, expanded or not, so the
        // headquarters warehouse section shows only those no center claims.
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
            if (popupWarehouse != null && !assignedWarehouses.contains(popupWarehouse.optString("id"))) unassigned.add(popupWarehouse);
        }
        // These flags tell whether a section follows the branches, which decides whether the last
        // branch draws a closing connector.
        boolean hasDirect = direct != null && direct.length() > 0;
        boolean hasUnassigned = !unassigned.isEmpty();
        LinearLayout header = row(); header.setPadding(dp(12), dp(6), dp(12), dp(4));
        TextView popupTitle = text("切换工作区", 15, Color.rgb(21, 32, 39)); popupTitle.setTypeface(null, Typeface.BOLD);
        header.addView(popupTitle, new LinearLayout.LayoutParams(0, -2, 1)); header.addView(text("点名称看汇总", 11, gray())); content.addView(header);
        JSONObject popupHeadquarters = workspaces.optJSONObject("headquarters");
        // A headquarters entry without the available flag counts as available.
        if (popupHeadquarters != null && popupHeadquarters.optBoolean("available", true)) {
            boolean hqSelected = isHeadquarters();
            LinearLayout row = treeRow(content, "总部 · " + popupHeadquarters.optString("name"), branchTotal + " 个机构", 0, 15, hqSelected ? green() : Color.rgb(21, 32, 39), true, hqSelected, HEADQUARTERS_BG);
            row.setContentDescription("切换到总部");
            row.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!isHeadquarters()) selectWorkspace("HEADQUARTERS", ""); });
        }
        for (int branchIndex = 0; branchIndex < branchTotal; branchIndex++) {
            JSONObject item = branches.get(branchIndex); if (item == null) continue;
            String bid = item.optString("id"); String bname = item.optString("name"); JSONArray centers = item.optJSONArray("centers");
            int centerTotal = centers == null ? 0 : centers.length(); boolean branchSelected = "BRANCH".equals(workspaceMode) && bid.equals(branch);
            boolean accessible = item.optBoolean("accessible", true);
            // A branch is last in the tree only when it is the final branch and neither direct
            // stores nor unassigned warehouses follow.
            boolean expanded = expandedBranches.contains(bid); boolean lastBranch = branchIndex == branchTotal - 1 && !hasDirect && !hasUnassigned;
            // The name part opens the branch summary and closes the popup. For an inaccessible
            // branch it only shows a toast and leaves the popup open. The arrow part flips this
            // branch's id in expandedBranches, then posts rebuildPopup[0] so the popup is rebuilt
            // from the new set after the click returns.
            branchRow(content, bname, accessible ? centerTotal + " 个中心" : "无权限", expanded, branchSelected, accessible, lastBranch,
                v -> { if (!accessible) { toast("该机构下没有你有权限的门店，无法查看汇总"); return; } popupHolder[0].dismiss(); if (!branchSelected) selectBranch(bid, bname); },
                () -> { if (expanded) expandedBranches.remove(bid); else expandedBranches.add(bid); content.post(rebuildPopup[0]); });
            // Collapsed branches show only their own row.
            if (!expanded || centers == null) continue;
            for (int centerIndex = 0; centerIndex < centerTotal; centerIndex++) {
                JSONObject popupCenter = centers.optJSONObject(centerIndex);
                if (popupCenter == null) continue; String cid = popupCenter.optString("id"); String cname = popupCenter.optString("name");
                boolean centerSelected = "PROFIT_CENTER".equals(workspaceMode) && cid.equals(profitCenter);
                JSONArray children = popupCenter.optJSONArray("stores"); JSONArray childWarehouses = popupCenter.optJSONArray("warehouses");
                int childTotal = children == null ? 0 : children.length(); int warehouseTotal = childWarehouses == null ? 0 : childWarehouses.length();
                // The warehouse count is added to the summary only when the center has warehouses.
                String childSummary = warehouseTotal > 0 ? childTotal + " 店 · " + warehouseTotal + " 仓 · 汇总" : childTotal + " 店 · 汇总";
                boolean centerAccessible = popupCenter.optBoolean("accessible", true);
                boolean lastCenter = centerIndex == centerTotal - 1;
                // Connector state for the center rows: whether the enclosing branch was the last
                // branch.
                boolean[] ancestorLast = { lastBranch };
                LinearLayout centerRow = treeRow(content, "利润中心 · " + cname, centerAccessible ? childSummary : "无权限", 2, 13, centerSelected ? green() : Color.rgb(21, 32, 39), false, centerSelected, 0, lastCenter, ancestorLast);
                centerRow.setContentDescription("汇总查看 " + cname + " 利润中心");
                centerRow.setOnClickListener(v -> { if (!centerAccessible) { toast("该利润中心没有你有权限的门店"); return; } popupHolder[0].dismiss(); if (!centerSelected) selectProfitCenter(cid, cname); });
                // Store and warehouse rows under this center carry both the branch and the center
                // flags, so TreeRowLayout knows which vertical lines to continue.
                boolean[] centerAncestors = { lastBranch, lastCenter };
                for (int storeIndex = 0; storeIndex < childTotal; storeIndex++) {
                    JSONObject storeItem = children.optJSONObject(storeIndex); if (storeItem == null) continue; String id = storeItem.optString("id"); String name = storeItem.optString("name"); boolean activeStore = isStoreMode() && id.equals(store);
                    // A store is last only if this center has no warehouses, since warehouses are
                    // listed after stores.
                    boolean lastStore = storeIndex == childTotal - 1 && warehouseTotal == 0;
                    LinearLayout storeRow = treeRow(content, treeName(name, "门店"), activeStore ? "当前" : "进入", 3, 13, activeStore ? green() : Color.rgb(21, 32, 39), activeStore, activeStore, activeStore ? ITEM_BG : 0, lastStore, centerAncestors);
                    storeRow.setContentDescription("切换到门店 " + name); storeRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!isStoreMode() || !id.equals(store)) selectWorkspace("STORE", id); });
                }
                for (int warehouseIndex = 0; warehouseIndex < warehouseTotal; warehouseIndex++) {
                    JSONObject warehouseItem = childWarehouses.optJSONObject(warehouseIndex); if (warehouseItem == null) continue;
                    String warehouseId = warehouseItem.optString("id"); String warehouseName = warehouseItem.optString("name");
                    boolean warehouseSelected = isWarehouseMode() && warehouseId.equals(warehouse);
                    assignedWarehouses.add(warehouseId);
                    boolean lastWarehouse = warehouseIndex == warehouseTotal - 1;
                    LinearLayout warehouseRow = treeRow(content, treeName(warehouseName, "仓库"), warehouseSelected ? "当前" : "进入", 3, 13, warehouseSelected ? green() : gray(), false, warehouseSelected, warehouseSelected ? ITEM_BG : 0, lastWarehouse, centerAncestors);
                    warehouseRow.setContentDescription("切换到仓库 " + warehouseName); warehouseRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!warehouseSelected) selectWarehouse(warehouseId, warehouseName); });
                }
            }
        }
        // Direct stores hang off the root at depth 1; the last one closes its connector only when
        // no headquarters warehouses follow.
        if (hasDirect) for (int directIndex = 0; directIndex < direct.length(); directIndex++) {
            JSONObject item = direct.optJSONObject(directIndex); if (item == null) continue; String id = item.optString("id"); String name = item.optString("name"); boolean activeStore = isStoreMode() && id.equals(store);
            boolean lastStore = directIndex == direct.length() - 1 && !hasUnassigned;
            LinearLayout directRow = treeRow(content, treeName(name, "门店"), activeStore ? "当前" : "进入", 1, 13, activeStore ? green() : Color.rgb(21, 32, 39), activeStore, activeStore, activeStore ? ITEM_BG : 0, lastStore, null);
            directRow.setContentDescription("切换到门店 " + name); directRow.setOnClickListener(v -> { popupHolder[0].dismiss(); if (!activeStore) selectWorkspace("STORE", id); });
        }
        // Headquarters warehouses claimed by no center get their own heading, drawn as the last
        // root item.
        if (hasUnassigned) {
            treeRow(content, "总部仓库", unassigned.size() + " 个", 1, 14, Color.rgb(21, 32, 39), true, false, 0, true, null);
            boolean[] ancestorLast = { true };
            for (int warehouseIndex = 0; warehouseIndex < unassigned.size(); warehouseIndex++) {
                JSONObject warehouseItem = unassigned.get(warehouseIndex);
                String warehouseId = warehouseItem.optString("id"); String warehouseName = warehouseItem.optString("name");
                boolean warehouseSelected = isWarehouseMode() && warehouseId.equals(warehouse);
                boolean lastWarehouse = warehouseIndex == unassigned.size() - 1;
                treeRow(content, treeName(warehouseName, "仓库"), warehouseSelected ? "当前" : "进入", 2, 13, warehouseSelected ? green() : gray(), false, warehouseSelected, warehouseSelected ? ITEM_BG : 0, lastWarehouse, ancestorLast)
                    .setOnClickListener(v -> { popupHolder[0].dismiss(); if (!warehouseSelected) selectWarehouse(warehouseId, warehouseName); });
            }
        }
    }

    /**
     * Branch rows split into two touch targets: the name opens the branch summary, and the summary
     * and arrow area toggles expansion. The 28dp left padding equals treeRow's padding at depth 1,
     * so the level 1 connector lines up with the other rows.
     */
    private LinearLayout branchRow(LinearLayout content, String name, String summary, boolean expanded, boolean selected, boolean accessible, boolean lastBranch, View.OnClickListener open, Runnable toggle) {
        TreeRowLayout rowLayout = new TreeRowLayout(1, lastBranch, null);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL); rowLayout.setGravity(Gravity.CENTER_VERTICAL); rowLayout.setPadding(dp(28), 0, dp(6), 0); rowLayout.setMinimumHeight(dp(38));
        if (selected) rowLayout.setBackgroundColor(ITEM_BG);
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

    /**
     * Expands at most one branch before the popup opens: the selected branch, else the branch
     * whose centers hold the current center, store or warehouse, else the first branch in sorted
     * order.
     */
    private void expandCurrentBranch(JSONObject workspaces) {
        expandedBranches.clear(); List<JSONObject> branches = orderedBranches(workspaces); if (branches.isEmpty()) return;
        String selectedId = "BRANCH".equals(workspaceMode) ? branch : "";
        if (selectedId.isEmpty()) for (JSONObject candidate : branches) {
            JSONArray centers = candidate.optJSONArray("centers"); if (centers == null) continue; boolean contains = false;
            for (int centerIndex = 0; centerIndex < centers.length() && !contains; centerIndex++) {
                JSONObject center = centers.optJSONObject(centerIndex); if (center == null) continue;
                contains = "PROFIT_CENTER".equals(workspaceMode) && profitCenter.equals(center.optString("id"));
                JSONArray children = center.optJSONArray("stores");
                // Stops at the first matching child, because contains also ends the enclosing
                // loops.
                for (int childIndex = 0; children != null && childIndex < children.length() && !contains; childIndex++) { JSONObject child = children.optJSONObject(childIndex); contains = child != null && isStoreMode() && store.equals(child.optString("id")); }
                JSONArray childWarehouses = center.optJSONArray("warehouses");
                for (int childIndex = 0; childWarehouses != null && childIndex < childWarehouses.length() && !contains; childIndex++) { JSONObject child = childWarehouses.optJSONObject(childIndex); contains = child != null && isWarehouseMode() && warehouse.equals(child.optString("id")); }
            }
            if (contains) { selectedId = candidate.optString("id"); break; }
        }
        if (selectedId.isEmpty()) selectedId = branches.get(0).optString("id");
        if (!selectedId.isEmpty()) expandedBranches.add(selectedId);
    }

    /**
     * Copies the non-null branches out of the tree and sorts them by branchWeight, heaviest first,
     * then by name.
     */
    private List<JSONObject> orderedBranches(JSONObject workspaces) {
        List<JSONObject> branches = new ArrayList<>(); JSONArray all = workspaces.optJSONArray("branches");
        if (all != null) for (int i = 0; i < all.length(); i++) { JSONObject item = all.optJSONObject(i); if (item != null) branches.add(item); }
        // Heaviest branches first, ties by name
        Collections.sort(branches, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                // Example: weights 3002 and 2005 put the first branch before the second; equal
                // weights fall back to the names.
                int byWeight = branchWeight(right) - branchWeight(left);
                return byWeight == 0 ? left.optString("name").compareTo(right.optString("name")) : byWeight;
            }
        });
        return branches;
    }

    /**
     * Stores count a thousand times a warehouse, so one extra store outweighs up to 999 extra
     * warehouses. Example: 3 stores and 2 warehouses across the centers give 3002.
     */
    private int branchWeight(JSONObject item) {
        int stores = 0; int warehouses = 0; JSONArray centers = item.optJSONArray("centers");
        if (centers != null) for (int i = 0; i < centers.length(); i++) {
            JSONObject center = centers.optJSONObject(i); if (center == null) continue;
            JSONArray childStores = center.optJSONArray("stores"); JSONArray childWarehouses = center.optJSONArray("warehouses");
            stores += childStores == null ? 0 : childStores.length(); warehouses += childWarehouses == null ? 0 : childWarehouses.length();
        }
        return stores * 1000 + warehouses;
    }

    /**
     * Adds the suffix after two spaces unless the name already ends with it, so it is never
     * doubled.
     */
    private static String treeName(String name, String suffix) { return name.endsWith(suffix) ? name : name + "  " + suffix; }

    /**
     * Shorthand for rows that are last in their group and draw no ancestor lines.
     */
    private LinearLayout treeRow(LinearLayout content, String title, String detail, int depth, int size, int color, boolean bold, boolean checked, int background) {
        return treeRow(content, title, detail, depth, size, color, bold, checked, background, true, null);
    }

    /**
     * Adds one tree row. Left padding grows 16dp per depth from 12dp so the text clears the
     * connectors TreeRowLayout draws; a check mark flags the current item and a non-empty detail
     * sits on the right. A bg of 0 leaves the row without a background.
     */
    private LinearLayout treeRow(LinearLayout content, String title, String detail, int depth, int size, int color, boolean bold, boolean checked, int bg, boolean last, boolean[] ancestors) {
        TreeRowLayout line = new TreeRowLayout(depth, last, ancestors); line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(dp(12 + depth * 16), dp(5), dp(10), dp(5)); line.setMinimumHeight(dp(32));
        if (bg != 0) line.setBackgroundColor(bg);
        TextView left = text((checked ? "✓ " : "") + title, size, color); if (bold) left.setTypeface(null, Typeface.BOLD);
        line.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        if (detail != null && !detail.isEmpty()) { TextView right = text(detail, 11, checked ? green() : gray()); right.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); right.setMaxLines(1); line.addView(right); }
        content.addView(line, new LinearLayout.LayoutParams(-1, -2)); return line;
    }

    /**
     * Hairline divider: half a dp rounded, but never thinner than one pixel.
     */
    private void treeDivider(LinearLayout content) { View divider = new View(this); divider.setBackgroundColor(Color.rgb(231, 237, 234)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, Math.round(dp(1) * 0.5f))); params.setMargins(dp(12), dp(4), dp(12), dp(4)); content.addView(divider, params); }

    /**
     * Opens the native warehouse flow screen; a null or empty id does nothing.
     */
    private void openWarehouseFlow(String warehouseId, String warehouseName) {
        if (warehouseId == null || warehouseId.isEmpty()) return;
        Intent flow = new Intent(this, WarehouseFlowActivity.class);
        flow.putExtra("warehouseId", warehouseId);
        flow.putExtra("warehouseName", warehouseName);
        startActivity(flow);
    }

    private boolean isHeadquarters() { return "HEADQUARTERS".equals(workspaceMode); }
    private boolean isStoreMode() { return "STORE".equals(workspaceMode); }

    /**
     * Query suffix naming the current workspace for bootstrap and resource reads; warehouse mode
     * sends none. Example: profit center c9 gives &workspace=PROFIT_CENTER&profitCenterId=c9.
     */
    private String workspaceQuery() {
        if (isWarehouseMode()) return "";
        if (isHeadquarters()) return "&workspace=HEADQUARTERS";
        if ("PROFIT_CENTER".equals(workspaceMode)) return "&workspace=PROFIT_CENTER&profitCenterId=" + encode(profitCenter);
        if ("BRANCH".equals(workspaceMode)) return "&workspace=BRANCH&branchId=" + encode(branch);
        return store.isEmpty() ? "" : "&storeId=" + encode(store);
    }

    /**
     * Snapshots the workspace and tab before a switch and marks the switch pending, so a refusal
     * can roll back to this state.
     */
    private void rememberWorkspace() {
        prevWorkspaceMode = workspaceMode; prevWorkspaceStore = store; prevWorkspaceCenter = profitCenter;
        prevWorkspaceBranch = branch; prevWorkspaceWarehouse = warehouse; prevWorkspaceWarehouseName = warehouseName;
        prevWorkspaceCenterName = profitCenterName; prevWorkspaceBranchName = branchName;
        prevWorkspaceTab = selected; workspaceSwitchPending = true;
    }

  /**
   * Rolls back to the snapshot from rememberWorkspace after the server refused a switch. bootstrap
   * itself was never replaced, so the previous workspace's data is drawn again when the restored
   * tab rebuilds.
   */
  private void restoreWorkspace() {
    workspaceMode = prevWorkspaceMode;
    store = prevWorkspaceStore;
    profitCenter = prevWorkspaceCenter;
    branch = prevWorkspaceBranch;
    warehouse = prevWorkspaceWarehouse;
    warehouseName = prevWorkspaceWarehouseName;
    profitCenterName = prevWorkspaceCenterName;
    branchName = prevWorkspaceBranchName;
    workspaceSwitchPending = false;
    forceRefresh = false;
    validating = false;
    pages.clear();
    dashboard = null;
    salesCalendar = null;
    detailOpen = false;
    updateStoreLabel();
    setStatus("");
    // Assigns selected before showTab so both agree on the restored tab.
    showTab(selected = prevWorkspaceTab);
  }

  /**
   * Switches to a store or headquarters workspace. epoch rises first so reads for the old
   * workspace are ignored when they return; the old state is then remembered for a rollback and
   * the new bootstrap validated with forceRefresh.
   */
  private void selectWorkspace(String mode, String storeId) {
    epoch++;
    pending.clear();
    rememberWorkspace();
    workspaceMode = mode;
    // The store id is kept only in STORE mode; center and branch are cleared unless the mode keeps
    // them.
    store = "STORE".equals(mode) ? storeId : "";
    if (!"PROFIT_CENTER".equals(mode)) {
      profitCenter = "";
      profitCenterName = "";
    }
    if (!"BRANCH".equals(mode)) {
      branch = "";
      branchName = "";
    }
    updateStoreLabel();
    pages.clear();
    dashboard = null;
    salesCalendar = null;
    detailOpen = false;
    hideBusiness();
    forceRefresh = true;
    lastValidated = 0L;
    // lastValidated is zero and forceRefresh true, so the 30 second window cannot skip this
    // validation.
    validateSession();
  }

  /**
   * Same sequence as selectWorkspace for a profit center: the center id and name are set, store
   * and branch cleared.
   */
  private void selectProfitCenter(String id, String name) {
    epoch++;
    pending.clear();
    rememberWorkspace();
    workspaceMode = "PROFIT_CENTER";
    profitCenter = id;
    profitCenterName = name;
    branch = "";
    branchName = "";
    store = "";
    updateStoreLabel();
    pages.clear();
    dashboard = null;
    salesCalendar = null;
    detailOpen = false;
    hideBusiness();
    forceRefresh = true;
    lastValidated = 0L;
    validateSession();
  }

  /**
   * Same sequence for a branch, clearing the store and the profit center.
   */
  private void selectBranch(String id, String name) {
    epoch++;
    pending.clear();
    rememberWorkspace();
    workspaceMode = "BRANCH";
    branch = id;
    branchName = name;
    store = "";
    profitCenter = "";
    profitCenterName = "";
    updateStoreLabel();
    pages.clear();
    dashboard = null;
    salesCalendar = null;
    detailOpen = false;
    hideBusiness();
    forceRefresh = true;
    lastValidated = 0L;
    validateSession();
  }

  /**
   * The response is not read; the status shows the offline notice when the bootstrap came from
   * cache and is cleared otherwise.
   */
  private void syncStatus(JSONObject response) {
    setStatus(offline ? "离线 · 正在显示本地数据" : "");
  }

  private void setStatus(String message) {
    status.setText(message);
    // The status line stays hidden on the login form even when a message is set.
    status.setVisibility(message.isEmpty() || loginOpen ? View.GONE : View.VISIBLE);
  }

  private void setBusinessChrome(boolean visible) {
    chrome.setVisible(visible);
  }

  /**
   * Adds the loading overlay over content once and hides the chrome until finishFirstRead runs.
   */
  private void showFirstRead() {
    awaitingFirstRead = true;
    if (firstRead == null) firstRead = new OwnerLoadingView(this);
    if (firstRead.getParent() != content) {
      content.addView(firstRead, new FrameLayout.LayoutParams(-1, -1));
    }
    setBusinessChrome(false);
  }

  /**
   * Removes the overlay and shows the chrome again only when a bootstrap is loaded and login is
   * not open.
   */
  private void finishFirstRead() {
    if (firstRead != null && firstRead.getParent() == content) content.removeView(firstRead);
    firstRead = null;
    awaitingFirstRead = false;
    setBusinessChrome(bootstrap != null && !loginOpen);
  }

  /**
   * Tab 0 counts as ready once a dashboard is stored and the calendar has finished loading.
   */
  private void finishFirstReadIfReady() {
    if (awaitingFirstRead && dashboard != null && salesCalendar != null && !salesCalendar.loading()) {
      finishFirstRead();
    }
  }

  /**
   * Ends any first-read overlay before emptying content, so the flag and the overlay stay in step.
   */
  private void hideBusiness() {
    finishFirstRead();
    content.removeAllViews();
  }

  private void clearPrivateChrome() {
    chrome.clear();
    pendingChooseStore = false;
  }

  /**
   * True when the given fingerprint and the one in the current cookie belong to the same account,
   * as WebSessionPolicy.sameAccount judges.
   */
  private boolean currentSession(String session) {
    return WebSessionPolicy.sameAccount(session, LocalCachePolicy.sessionFingerprint(
      CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)));
  }

  /**
   * Gate for publishing a read result: its generation must still be current, the cookie must hold
   * the same account and the cache scope must match. An account change also clears state and
   * starts a new validation.
   */
  private boolean requestActive(int version, String session, String cacheScope) {
    if (version != epoch) return false;
    if (!currentSession(session)) {
      invalidate();
      validateSession();
      return false;
    }
    return cacheScope.equals(scope);
  }

  /**
   * Drops all session-bound state. epoch rises under the cache lock, the same lock cache writers
   * hold while checking epoch, so no write for the old generation can land after the clear.
   */
  private void invalidate() {
    synchronized (cache) {
      epoch++;
      cache.clear();
    }
    pages.clear();
    pending.clear();
    bootstrap = null;
    dashboard = null;
    renderedDashboardCards = null;
    renderedDashboard = "";
    categoryTable = null;
    pendingCategorySelection = null;
    salesCalendar = null;
    workspaceTree = null;
    // The warehouse selection is forgotten too, so the next bootstrap starts from the server's
    // mode.
    warehouse = "";
    warehouseName = "";
    flowData = null;
    flowWarehouse = "";
    scope = "";
    fingerprint = "";
    store = "";
    workspaceMode = "STORE";
    profitCenter = "";
    profitCenterName = "";
    branch = "";
    branchName = "";
    day = "";
    through = "";
    followsToday = true;
    detailOpen = false;
    workspaceSwitchPending = false;
    lastValidated = 0L;
    sessionExpiresAt = 0L;
    validating = false;
    loginOpen = false;
    mobileEntryOpened = false;
    hideBusiness();
    clearPrivateChrome();
    setBusinessChrome(false);
    setStatus("");
  }

  /**
   * Shows the login form; the guard keeps repeated calls from stacking forms. loginOpen is cleared
   * again by invalidate, acceptBootstrap and the login callback.
   */
  private void showLogin() {
    if (loginOpen) return;
    loginOpen = true;
    setBusinessChrome(false);
    status.setVisibility(View.GONE);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = column();
    root.setPadding(dp(24), dp(40), dp(24), dp(24));
    scroll.addView(root);
    root.addView(text("登录 K1", 28, Color.BLACK));
    EditText organization = new EditText(this);
    organization.setHint("企业代码");
    organization.setSingleLine();
    root.addView(organization);
    EditText user = new EditText(this);
    user.setHint("员工账号");
    user.setSingleLine();
    root.addView(user);
    EditText password = new EditText(this);
    password.setHint("登录密码");
    password.setSingleLine();
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    // Keeps the password text out of the view's saved instance state.
    password.setSaveEnabled(false);
    root.addView(password);
    // Fields are prefilled from the stored account when there is one.
    SavedLogin.Account saved = savedLogin.read();
    if (saved != null) {
      organization.setText(saved.organization);
      user.setText(saved.username);
      password.setText(saved.password);
    }
    TextView error = text("", 14, 0xffae2b2b);
    root.addView(error);
    // The real listener is set after creation because it refers to submit itself.
    Button submit = button("登录", v -> {});
    root.addView(submit);
    submit.setOnClickListener(v -> {
    String employee = user.getText().toString().trim();
    String secret = password.getText().toString();
    String company = organization.getText().toString().trim();
    // The organization may be empty; employee and password may not.
    if (employee.isEmpty() || secret.isEmpty()) { error.setText("请填写员工账号和密码"); return; }
    // Login results are dropped when epoch changes before they arrive.
    int token = epoch;
    submit.setEnabled(false);
    error.setText("");
    worker.execute(() -> {
    try {
    LocalApi.LoginResponse res = LocalApi.login(company, employee, secret);
    // Credentials are stored only for an accepted login still in the same generation; a failed
    // save only shows a toast.
    boolean stored = res.accepted && token == epoch && savedLogin.save(company, employee, secret);
    runOnUiThread(() -> {
    if (token != epoch) return;
    submit.setEnabled(true);
    if (!res.accepted) {
      // The failure code comes from the error parameter of the redirect location, when the
      // response has one.
      String code = res.location == null ? null : Uri.parse(res.location).getQueryParameter("error");
      error.setText(LoginFailure.responseMessage(res.status, code));
      return;
    }
    if (!stored) toast("登录成功，但账号密码未能保存，请下次重新输入");
    // The password field is emptied once the login is accepted.
    password.setText("");
    // Validation waits for the last setCookie callback so it runs with every returned cookie in
    // place. Example: three cookies count down 3, 2, 1, 0, and only the callback reaching zero
    // flushes and validates.
    AtomicInteger remaining = new AtomicInteger(res.cookies.size());
    for (String item : res.cookies) CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, item,
      value -> { if (remaining.decrementAndGet() == 0 && token == epoch) {
    CookieManager.getInstance().flush();
        loginOpen = false;
        lastValidated = 0L;
        validateSession(); }});
    });
    } catch (Exception exception) {
      LoginFailure failure = LoginFailure.from(exception, "CLIENT");
      // Logs the diagnostic text and shows the user-facing message from LoginFailure.
      Log.w("K1Login", failure.diagnostic());
      runOnUiThread(() -> { if (token == epoch) { submit.setEnabled(true); error.setText(failure.getMessage()); } });
    }
    });
    });
    // Account recovery goes through openOnline, which routes this path to the native recovery
    // screen.
    root.addView(button("首次激活 / 忘记密码", v -> openOnline("/store/recover?mobileApp=1")));
    content.removeAllViews();
    content.addView(scroll);
  }

  /**
   * Handles results of pages opened for a result. Category and report-order results that change
   * nothing return early; anything else is handled as an online page result, which may end the
   * session, switch store, change tab or range, or request the workspace switcher.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A result for request code 10 clears the login flag and the validation time, so the next
    // check goes online.
    if (request == 10) { loginOpen = false; lastValidated = 0L; }
    if (request == CATEGORY_REQUEST) {
      lastValidated = 0L;
      // Returns early when there is no data, or when the result has no tab, no expired session and
      // either no store or the current store. Example: a result whose only extra is storeId equal
      // to store just marks a refresh.
      if (data == null || !data.hasExtra("nativeTab") && !data.getBooleanExtra("sessionExpired", false)
        && (!data.hasExtra("storeId") || store.equals(data.getStringExtra("storeId")))) {
        forceRefresh = true;
        return;
      }
      request = OwnerNavigationPolicy.ONLINE_REQUEST;
    }
    // Same test as for categories, but an early return here does not force a refresh.
    if (request == REPORT_ORDER_REQUEST) {
      lastValidated = 0L;
      if (data == null || !data.hasExtra("nativeTab") && !data.getBooleanExtra("sessionExpired", false)
        && (!data.hasExtra("storeId") || store.equals(data.getStringExtra("storeId")))) {
        return;
      }
      request = OwnerNavigationPolicy.ONLINE_REQUEST;
    }
    if (request == OwnerNavigationPolicy.ONLINE_REQUEST) {
      forceRefresh = true;
      lastValidated = 0L;
      detailOpen = false;
      boolean storeChanged = false;
      if (result == RESULT_OK && data != null) {
        if (data.getBooleanExtra("sessionExpired", false)) {
          invalidate();
          showLogin();
          return;
        }
        String storeId = data.getStringExtra("storeId");
        // A returned store switches to STORE mode unless in warehouse mode; in headquarters mode
        // it switches even when the id equals store.
        if (storeId != null && !isWarehouseMode() && (!storeId.equals(store) || isHeadquarters())) {
          // As in selectWorkspace, reads still in flight for the old workspace fail their epoch
          // check, and the center or branch of the old workspace is dropped.
          epoch++;
          pending.clear();
          workspaceMode = "STORE";
          store = storeId;
          profitCenter = profitCenterName = branch = branchName = "";
          updateStoreLabel();
          pages.clear();
          dashboard = null;
          salesCalendar = null;
          forceRefresh = true;
          storeChanged = true;
        }
        // Clamped to the five tabs: nativeTab 7 becomes 4 and -1 becomes 0; without the extra the
        // current tab stays.
        selected = Math.max(0, Math.min(4, data.getIntExtra("nativeTab", selected)));
        pendingChooseStore = data.getBooleanExtra("chooseStore", false);
        String from = data.getStringExtra("from");
        String to = data.getStringExtra("through");
        // A missing or empty end date makes a single-day range.
        if (from != null) {
          if (to == null || to.isEmpty()) to = from;
          try {
            // Only a range OwnerDashboardPeriod.validRange accepts replaces the current one, and
            // tabs 0 and 2 are rebuilt for it.
            if (OwnerDashboardPeriod.validRange(from, to)) {
              day = from;
              through = to;
              // The range follows today only when it is exactly today.
              followsToday = from.equals(today) && through.equals(today);
              pages.remove(0);
              pages.remove(2);
              dashboard = null;
            }
          } catch (DateTimeException ignored) {
            // Malformed dates leave the current period unchanged.
          }
        }
      }
      // Redraws the tab at once when the session is still usable and the store did not change;
      // otherwise content is emptied, and the flags set above make the next validation go to the
      // server.
      if (!storeChanged && bootstrap != null && LocalCachePolicy.offlineAllowed(fingerprint,
        LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
        sessionExpiresAt, System.currentTimeMillis())) {
        setBusinessChrome(true);
        showTab(selected, false);
      } else {
        hideBusiness();
      }
    }
  }

  /**
   * Opens a web-backed page with the default request code.
   */
  private void openOnline(String href) {
    openOnline(href, OwnerNavigationPolicy.ONLINE_REQUEST);
  }

  /**
   * Opens an online route in NativeBusinessActivity with the store, cache scope, session
   * fingerprint and href. Routes refused by LocalCachePolicy.allowedOperation only show a toast,
   * recovery opens the native recovery screen, and retail routes need a session offlineAllowed
   * still accepts, otherwise login is shown.
   */
  private void openOnline(String href, int requestCode) {
    if (!LocalCachePolicy.allowedOperation(href)) {
      toast("该功能不可在零售版打开");
      return;
    }
    if (href.startsWith("/store/recover")) {
      startActivity(new Intent(this, NativeRecoveryActivity.class));
      return;
    }
    if (href.startsWith("/retail") && !LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    // Clearing lastValidated makes the next check after this page returns go online.
    lastValidated = 0L;
    startActivityForResult(new Intent(this, NativeBusinessActivity.class).putExtra("storeId", store)
      .putExtra("cacheScope", scope).putExtra("sessionFingerprint", fingerprint).putExtra("href", href), requestCode);
  }

  /**
   * Tab switch from the navigation or a back button. Reopening a stored tab 0 forces a fresh
   * dashboard read and a calendar refresh, since the stored page keeps its old data.
   */
  private void showTab(int tab) {
    boolean reopenToday = tab == 0 && bootstrap != null && pages.containsKey(0);
    showTab(tab, false);
    if (reopenToday && todayFacts != null && salesCalendar != null) {
      fetchDashboard(todayFacts, true);
      salesCalendar.refresh(today);
    }
  }

  /**
   * Shows a tab, building its page on first use and reusing the stored page after that. It closes
   * any detail view first and sends the user to login when the session can no longer be used;
   * refresh asks for a full revalidation afterwards.
   */
  private void showTab(int tab, boolean refresh) {
    long start = OwnerReadTrace.start();
    selected = tab;
    detailOpen = false;
    categoryTable = null;
    // Navigation highlights the tab even when nothing else can be drawn yet.
    chrome.select(tab);
    if (bootstrap == null) return;
    if (!LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    // Without the daily report, tab 0 shows only a button leading to the workbench.
    if (tab == 0 && !hasReport("DAILY")) {
      content.removeAllViews();
      content.addView(button("打开工作台", v -> showTab(1)));
      return;
    }
    ScrollView page = pages.get(tab);
    if (page == null) {
      page = new ScrollView(this);
      page.setFillViewport(true);
      LinearLayout root = column();
      root.setPadding(dp(12), dp(6), dp(12), dp(24));
      page.addView(root);
      pages.put(tab, page);
      // Index 0 renders Today, 1 the workbench, 2 reports, 3 messages, and any other index the
      // account page.
      if (tab == 0) renderToday(root);
      else if (tab == 1) renderWorkbench(root);
      else if (tab == 2) renderReports(root);
      else if (tab == 3) renderMessages(root, 0, false);
      else renderMy(root);
    }
    // Replacing only when a different page is showing keeps the scroll position when the same tab
    // is chosen again.
    if (content.getChildAt(0) != page) {
      content.removeAllViews();
      content.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }
    if (refresh) requestRefresh();
    OwnerReadTrace.end("tab", "navigation", start, tab);
  }

  /**
   * True when bootstrap lists a report with this value; bootstrap must not be null.
   */
  private boolean hasReport(String value) {
    JSONArray reports = bootstrap.optJSONArray("reports");
    if (reports != null) {
      for (int i = 0; i < reports.length(); i++) {
        if (reports.optJSONObject(i).optString("value").equals(value)) return true;
      }
    }
    return false;
  }

  /**
   * Shorthands: no failure handler, then forceRefresh as the refresh flag.
   */
  private void fetch(String resource, String extra, Consumer<JSONObject> done) {
    fetch(resource, extra, done, null);
  }

  private void fetch(String resource, String extra, Consumer<JSONObject> done, Consumer<String> failed) {
    fetch(resource, extra, done, failed, forceRefresh);
  }

  /**
   * Reads one resource for the current workspace and range. A cached copy is published first from
   * cacheWorker; offline, that is all. Online, a recent enough cached copy ends the read,
   * otherwise fetchResponse revalidates it on readWorker. Session, scope, range and epoch are
   * captured here, so results apply only to the state that asked for them.
   */
  private void fetch(String resource, String extra, Consumer<JSONObject> done, Consumer<String> failed,
      boolean refresh) {
    long start = OwnerReadTrace.start();
    // A session that can no longer be used sends the user to login before any read starts.
    if (!LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    // Calendar reads carry their month in extra and leave out the range. Example: messages with
    // store s1 gives resource=messages&storeId=s1&from=D&through=T&limit=50&offset=0, where D and
    // T are the encoded range.
    String query = "resource=" + resource + workspaceQuery()
      + (resource.equals("calendar") ? "" : "&from=" + encode(day) + "&through=" + encode(through))
      + (extra.isEmpty() ? "" : "&" + extra);
    String cacheScope = scope;
    String session = fingerprint;
    String from = day;
    String to = through;
    int version = epoch;
    // The key includes epoch and scope, so the same query after a generation change is a new
    // request rather than a duplicate of an abandoned one.
    String key = version + ":" + cacheScope + ":" + query;
    // On a null request nothing more is started here.
    OwnerReadRequests.Request<JSONObject> request = pending.start(key, done, failed);
    if (request == null) return;
    cacheWorker.execute(() -> {
      OwnerReadTrace.end("cache-queue", resource, start, 0);
      long cacheStart = OwnerReadTrace.start();
      JSONObject cached = cache.read(cacheScope, query);
      OwnerReadTrace.end("cache", resource, cacheStart, cached == null ? 0 : 1);
      // A cached copy is shown right away, before any network result; a fresher copy later goes
      // through the same request.
      if (cached != null) {
        runOnUiThread(() -> {
          if (requestActive(version, session, cacheScope)) {
            syncStatus(cached);
            request.publish(cached.optJSONObject("data"));
          }
        });
      }
      // Offline, the cache is the only source. A miss is reported through the request's failure
      // path, and when fail returns false a toast shows the same message.
      if (offline) {
        runOnUiThread(() -> {
          pending.finish(key, request);
          if (cached == null && requestActive(version, session, cacheScope)
            && !request.fail("这部分数据尚未缓存，请联网同步")) {
            toast("这部分数据尚未缓存，请联网同步");
          }
        });
        return;
      }
      // LocalCachePolicy.reuseResponse decides from the resource, the refresh flag and the sync
      // time whether the cached copy is recent enough to skip the network.
      if (cached != null
        && LocalCachePolicy.reuseResponse(resource, refresh, LocalCache.syncedAt(cached), System.currentTimeMillis())) {
        runOnUiThread(() -> pending.finish(key, request));
        return;
      }
      // A generation change while the cache was read ends the read here.
      if (version != epoch) {
        runOnUiThread(() -> pending.finish(key, request));
        return;
      }
      // Month calendar reads resume from the cached sync cursor.
      boolean calendar = resource.equals("calendar") && extra.startsWith("month=");
      // With no cursor cached, the value start is sent.
      String cursor = calendar ? CalendarSync.cursor(cached) : "";
      String remoteQuery = query
        + (calendar ? "&calendarSync=" + encode(cursor.isEmpty() ? "start" : cursor) : "");
      readWorker.execute(() -> fetchResponse(version, resource, from, to, key, request, start, remoteQuery,
        cacheScope, query, cached, session, calendar, cursor));
    });
  }

	// Runs off the UI thread: performs the conditional read, stores the result and always releases the pending request.
	private void fetchResponse(int requestEpoch, String resource, String requestDay, String requestThrough, String pendingKey, OwnerReadRequests.Request request, long queueStarted, String remoteQuery, String requestScope, String cacheKey, JSONObject cached, String session, boolean useCalendarCache, String calendarCursor) {
		// The generation may have changed while the read waited in the queue; such reads end
		// without a request.
		if (requestEpoch != epoch) { runOnUiThread(() -> pending.finish(pendingKey, request)); return; }
		// Dashboard results are tied to a range, so a read whose range is no longer selected is
		// not sent.
		if (resource.equals("dashboard")
			&& (!requestDay.equals(day) || !requestThrough.equals(through))) {
			runOnUiThread(() -> pending.finish(pendingKey, request));
			return;
		}
		OwnerReadTrace.end("network-queue", resource, queueStarted, 0);
		try {
			// The cached ETag makes the request conditional, so an unchanged resource can answer
			// 304.
			LocalApi.Response response = LocalApi.get(
				remoteQuery,
				cache.etag(requestScope, cacheKey)
			);
			// Unauthorized, forbidden and redirect statuses other than 304 all end the session. A
			// 401 or any redirect shows login; a 403 starts a new validation after state is
			// cleared.
			if (response.status == 401
				|| response.status == 403
				|| response.status >= 300 && response.status < 304
				|| response.status > 304 && response.status < 400) {
				runOnUiThread(
					() -> {
						if (requestEpoch != epoch) { return; }
						invalidate();
						if (response.status == 401 || response.status >= 300 && response.status < 400) {
							showLogin();
						} else {
							validateSession();
						}
					}
				);
				return;
			}
			// 304 keeps the cached copy, but only if the server's scope matches and the session
			// has not expired.
			if (response.status == 304) {
				if (!requestScope.equals(response.cacheScope)
					|| response.expiresAt <= System.currentTimeMillis()) {
					runOnUiThread(
						() -> {
							if (requestEpoch != epoch) { return; }
							invalidate();
							validateSession();
						}
					);
					return;
				}
				// Nothing cached means nothing to revalidate; the finally block still releases the
				// pending entry.
				if (cached == null) {
					return;
				}
				// Stamps the revalidated copy as just received before saving it again with the new
				// ETag.
				cached.put("receivedAt", Instant.now().toString());
				JSONObject saved;
				// Writes happen under the cache lock after a last generation and account check,
				// matching invalidate.
				synchronized (cache) {
					if (requestEpoch != epoch || !currentSession(session)) { return; }
					if (useCalendarCache) {
						// Calendar entries are saved with their cursor, and saveCalendar returns
						// the object to publish.
						saved = cache.saveCalendar(
							requestScope,
							cacheKey,
							cached,
							response.etag,
							calendarCursor
						);
					} else {
						cache.save(
							requestScope,
							cacheKey,
							cached,
							response.etag
						);
						saved = cached;
					}
				}
				// applyFetchResult publishes only when the saved calendar is a different object; a
				// plain 304 keeps the copy already published from cache.
				runOnUiThread(
					() ->
						applyFetchResult(
							requestEpoch,
							session,
							requestScope,
							saved,
							useCalendarCache,
							cached,
							request
						)
				);
				return;
			}
			// Any other status, or a missing body, goes to the catch block.
			if (response.status != 200 || response.body == null) {
				throw new IllegalStateException("Data unavailable");
			}
			// A 200 for another cache scope means the session changed under this read.
			if (!requestScope.equals(response.body.optString("cacheScope"))) {
				runOnUiThread(
					() -> {
						if (requestEpoch != epoch) { return; }
						invalidate();
						validateSession();
					}
				);
				return;
			}
			// Calendar responses are merged into the cached month; other resources replace the
			// cached copy.
			JSONObject fresh = useCalendarCache
				? CalendarSync.merge(cached, response.body)
				: response.body;
			synchronized (cache) {
				if (requestEpoch != epoch || !currentSession(session)) { return; }
				if (useCalendarCache) {
					fresh = cache.saveCalendar(
						requestScope,
						cacheKey,
						fresh,
						response.etag,
						calendarCursor
					);
				} else {
					cache.save(requestScope, cacheKey, fresh, response.etag);
				}
			}
			// Effectively final copy for the lambda, since fresh may be reassigned above.
			JSONObject published = fresh;
			runOnUiThread(
				() -> {
					if (!requestActive(requestEpoch, session, requestScope)) { return; }
					syncStatus(published);
					request.publish(published.optJSONObject("data"));
				}
			);
		} catch (Exception e) {
			runOnUiThread(
				() -> {
					// Failures matter only to a still-active request. With nothing cached the
					// request's failure handler is tried first; otherwise the status line reports
					// the failed sync or that local data is shown.
					if (!requestActive(requestEpoch, session, requestScope)) { return; }
					String message = "暂时无法同步，请重试";
					if (cached == null && request.fail(message)) { return; }
					setStatus(cached == null
						? message
						: "同步未完成 · 正在显示本地数据"
					);
				}
			);
		} finally {
			// Runs after every path inside the try, including its early returns, so the key is
			// released; the returns before the try release it themselves.
			runOnUiThread(() -> pending.finish(pendingKey, request));
		}
	}

	// Publishes a revalidated cache entry only when the calendar merge produced a new object.
	private void applyFetchResult(int requestEpoch, String session, String requestScope, JSONObject body, boolean useCalendarCache, JSONObject cached, OwnerReadRequests.Request request) {
		if (!requestActive(requestEpoch, session, requestScope)) { return; }
		syncStatus(body);
		// Reference comparison, not a content comparison.
		if (useCalendarCache && body != cached) {
			request.publish(body.optJSONObject("data"));
		}
	}

	/**
	 * Window width in dp from which Today, the dashboard cards and the charts switch to their wide
	 * layouts.
	 */
	private static final int TODAY_WIDE_MIN_DP = 600;

	/**
	 * Builds tab 0. In warehouse mode it shows the warehouse flow. Otherwise it adds the period
	 * toolbar, the dashboard card and facts containers and the sales calendar, in one column on
	 * narrow windows and two on wide ones, then starts the dashboard read.
	 */
	private void renderToday(LinearLayout parent) {
		if (isWarehouseMode()) {
			renderWarehouseWorkspace(parent);
			return;
		}
		// A literal null text from the server counts as no link.
		String serverHref = bootstrap.optString("storeComparisonHref", "");
		comparisonHref =
			serverHref.equals("null") ? "" : serverHref;
		chrome.setCompareAction(null);
		todayToolbar = row();
		parent.addView(todayToolbar);
		todayOverview = todayToolbar;
		drawTodayToolbar();
		boolean wide = windowWidthDp() >= TODAY_WIDE_MIN_DP;
		todayCards = column();
		todayFacts = column();
		// The calendar survives page rebuilds while salesCalendar stays set; its reads go through
		// fetch, and each result, success or failure, lets the first-read overlay check whether it
		// can close.
		if (salesCalendar == null) {
			salesCalendar = new SalesCalendarView(
				this,
				today,
				(query, force, success, failure) ->
					fetch(
						"calendar",
						query,
						data -> {
							success.accept(data);
							finishFirstReadIfReady();
						},
						message -> {
							failure.accept(message);
							finishFirstReadIfReady();
						},
						force
					),
				this::selectCalendarRange,
				this::choosePeriod
			);
		}
		// A reused calendar may still sit in an old page, and a view can have only one parent.
		if (salesCalendar.getParent() instanceof ViewGroup group) {
			group.removeView(salesCalendar);
		}
		salesCalendar.setSelectedRange(day, through);
		// Wide layout: cards and footer on the left, facts on the right, then the calendar and the
		// secondary panel below both columns.
		if (wide) {
			LinearLayout shell = row();
			shell.setGravity(Gravity.TOP);
			LinearLayout leftSide = column();
			LinearLayout rightSide = column();
			shell.addView(leftSide, new LinearLayout.LayoutParams(0, -2, 1));
			LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
				0,
				-2,
				1
			);
			right.leftMargin = dp(12);
			shell.addView(rightSide, right);
			parent.addView(shell);
			todayWideSecondary = column();
			todayWideFooter = column();
			leftSide.addView(todayCards);
			leftSide.addView(todayWideFooter);
			rightSide.addView(todayFacts);
			parent.addView(salesCalendar);
			parent.addView(todayWideSecondary);
		} else {
			todayWideSecondary = null;
			todayWideFooter = null;
			parent.addView(todayCards);
			parent.addView(salesCalendar);
			parent.addView(todayFacts);
		}
		fetchDashboard(todayFacts);
	}

	/**
	 * Redraws the period toolbar: previous and next day arrows for a single day, the today and
	 * this-week shortcuts, the period button and settings. On narrow windows or with large fonts
	 * the actions move to a line below the shortcuts.
	 */
	private void drawTodayToolbar() {
		todayToolbar.removeAllViews();
		// The threshold scales with the font. Example: fontScale 1.3 stacks below 468dp, while
		// fontScale 0.9 still uses 360dp.
		boolean stacked = windowWidthDp() <
			360 * Math.max(1, getResources().getConfiguration().fontScale);
		boolean wide = !stacked && windowWidthDp() >= TODAY_WIDE_MIN_DP;
		todayToolbar.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		todayToolbar.setPadding(0, 0, 0, dp(4));
		boolean singleDay = day.equals(through);
		LinearLayout actions = stacked ? row() : todayToolbar;
		if (singleDay) {
			Button previous = button(
				"‹",
				v -> {
					// Steps the single-day range back one day without following today.
					String target = LocalDate.parse(day).minusDays(1).toString();
					selectPeriod(target, target);
				}
			);
			previous.setContentDescription("前一天");
			previous.setTextSize(10);
			previous.setPadding(dp(2), dp(2), dp(2), dp(2));
			previous.setMinimumWidth(dp(40));
			previous.setMinimumHeight(dp(42));
			previous.setTextSize(18);
			actions.addView(
				previous,
				new LinearLayout.LayoutParams(-2, -2)
			);
		}
		String[] week = OwnerDashboardPeriod.currentWeek(today);
		LinearLayout shortcuts = row();
		shortcuts.addView(dashboardPeriodShortcut(
			"今日销量",
			day.equals(today) && through.equals(today),
			() -> selectDashboardPeriod(false)
		), new LinearLayout.LayoutParams(0, -2, 1f));
		shortcuts.addView(dashboardPeriodShortcut(
			"本周销量",
			day.equals(week[0]) && through.equals(week[1]),
			() -> selectDashboardPeriod(true)
		), new LinearLayout.LayoutParams(0, -2, 1f));
		LinearLayout.LayoutParams overviewParams = stacked
			? new LinearLayout.LayoutParams(-1, -2)
			: new LinearLayout.LayoutParams(0, -2, 1f);
		if (wide) {
			overviewParams.rightMargin = dp(12);
		}
		todayToolbar.addView(shortcuts, overviewParams);
		if (stacked) {
			todayToolbar.addView(
				actions,
				new LinearLayout.LayoutParams(-1, -2)
			);
		}
		// Dates are ISO, so substring(5) keeps month and day. A range that starts on or before
		// today and ends after it is labeled only up to today.
		String label = singleDay
			? day.substring(5)
			: day.substring(5)
				+ " – "
				+ (through.compareTo(today) > 0 && day.compareTo(today) <= 0
					? today
					: through)
					.substring(5);
		Button period = button(label, v -> choosePeriod());
		period.setTextSize(11);
		period.setMinimumHeight(dp(42));
		period.setPadding(dp(2), dp(4), dp(2), dp(4));
		// Fixed widths outside stacked mode: 68dp for a single day, 112dp for a range.
		LinearLayout.LayoutParams periodParams = stacked
			? new LinearLayout.LayoutParams(0, -2, 1)
			: new LinearLayout.LayoutParams(dp(singleDay ? 68 : 112), -2);
		periodParams.rightMargin = dp(4);
		actions.addView(period, periodParams);
		Button settings = button("设置", v -> chooseDailySettings());
		settings.setTextSize(11);
		settings.setMinimumWidth(dp(42));
		settings.setMinimumHeight(dp(42));
		settings.setPadding(dp(4), dp(4), dp(4), dp(4));
		LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(-2, -2);
		settingsParams.rightMargin = dp(4);
		actions.addView(settings, settingsParams);
		if (singleDay) {
			Button next = button(
				"›",
				v -> {
					String target = LocalDate.parse(day).plusDays(1).toString();
					selectPeriod(target, target);
				}
			);
			next.setContentDescription("后一天");
			next.setTextSize(10);
			next.setPadding(dp(2), dp(2), dp(2), dp(2));
			next.setMinimumWidth(dp(36));
			next.setMinimumHeight(dp(42));
			// Moving past today is disabled.
			next.setEnabled(day.compareTo(today) < 0);
			actions.addView(next, new LinearLayout.LayoutParams(-2, -2));
		}
	}

	/**
	 * Staff managers with a concrete store choose between metric cards and business-day settings
	 * online; everyone else goes straight to the card picker.
	 */
	private void chooseDailySettings() {
		if (bootstrap != null
			&& bootstrap.optBoolean("canManageStaff")
			&& !store.isEmpty()
			&& !store.equals("null")) {
			new AlertDialog.Builder(this)
				.setTitle("经营日报设置")
				.setItems(
					new String[]{"指标卡设置", "经营日设置"},
					(dialog, choice) -> {
						if (choice == 0) {
							chooseCards();
						} else {
							openOnline("/retail/reports?view=DAILY&businessDaySettings=1&storeId=" + encode(store));
						}
					}
				)
				.show();
			return;
		}
		chooseCards();
	}

	/**
	 * Period shortcut button; on wide windows it gets a rounded background, and a selected one
	 * gets a tinted fill, bold text and an underline.
	 */
	private Button dashboardPeriodShortcut(
		String label,
		boolean selected,
		Runnable action
	) {
		Button button = button(label, v -> action.run());
		boolean wide = windowWidthDp() >= TODAY_WIDE_MIN_DP;
		if (wide) {
			GradientDrawable background =
				shape(selected ? Color.rgb(233, 247, 241) : Color.WHITE, 9);
			if (!selected) {
				background.setStroke(dp(1), Color.rgb(224, 232, 228));
			}
			button.setBackground(background);
			button.setStateListAnimator(null);
			button.setElevation(0);
		} else {
			button.setBackgroundColor(Color.TRANSPARENT);
		}
		button.setPadding(dp(2), 0, dp(2), 0);
		button.setTextColor(selected ? green() : gray());
		button.setTextSize(wide ? 13 : 12);
		button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		button.setMinimumHeight(dp(wide ? 44 : 42));
		button.setGravity(Gravity.CENTER);
		button.setSelected(selected);
		button.setContentDescription(label);
		if (selected) {
			button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		return button;
	}

	/**
	 * The today shortcut follows today across refreshes; the week shortcut does not.
	 */
	private void selectDashboardPeriod(boolean week) {
		String[] range = week ? OwnerDashboardPeriod.currentWeek(today) : new String[] {today, today};
		if (salesCalendar != null) {
			salesCalendar.showCurrentWeek();
		}
		selectPeriod(range[0], range[1], false, !week);
	}

	/**
	 * Reads the dashboard for the current range and category mode into the Today containers. Each
	 * call takes a new ticket, and a callback whose ticket, range or category mode has moved on is
	 * ignored.
	 */
	private void fetchDashboard(LinearLayout panel) {
		fetchDashboard(panel, forceRefresh);
	}

	private void fetchDashboard(LinearLayout panel, boolean force) {
		int ticket = ++dashboardTicket;
		String selectedDay = day;
		String selectedThrough = through;
		String category = categoryPreference().mode();
		// Card container captured now; a rebuilt page has a new container, which forces a redraw
		// even for identical data.
		LinearLayout cards = todayCards;
		dashboardLoading = true;
		// With no dashboard yet the panels are disabled until data arrives.
		if (dashboard == null) {
			setDashboardWaiting(false);
		}
		fetch(
			"dashboard",
			"dashboardCategoryGrouping=NAME&dashboardCategoryMode=" + category,
			data -> {
				long renderStarted = OwnerReadTrace.start();
				if (
					ticket != dashboardTicket
					|| !selectedDay.equals(day)
					|| !selectedThrough.equals(through)
					|| !category.equals(categoryPreference().mode())
				) return;
				// A null result still ends loading and the first-read overlay.
				if (data == null) {
					dashboardLoading = false;
					if (dashboard == null) {
						setDashboardWaiting(true);
					}
					finishFirstRead();
					return;
				}
				dashboard = data;
				dashboardLoading = false;
				// This local name shadows the session fingerprint field; it identifies what is
				// drawn, not the session.
				String fingerprint =
					scope + ":" + selectedDay + ":" + selectedThrough + ":" +
						category + ":" + data.toString();
				// Identical data for the same container skips the redraw.
				if (cards != renderedDashboardCards || !fingerprint.equals(renderedDashboard)) {
					cards.removeAllViews();
					drawDashboardCards(cards, data);
					panel.removeAllViews();
					drawDashboardAnalytics(panel, data);
					renderedDashboardCards = cards;
					renderedDashboard = fingerprint;
				}
				setDashboardInteraction(cards, true);
				setDashboardInteraction(panel, true);
				scrollToTodayOverview();
				finishFirstReadIfReady();
				OwnerReadTrace.end("render", "dashboard", renderStarted, 1);
			},
			failure -> {
				// Failure checks ticket and range but not the category mode.
				if (ticket != dashboardTicket
					|| !selectedDay.equals(day)
					|| !selectedThrough.equals(through)) return;
				dashboardLoading = false;
				if (dashboard == null) {
					setDashboardWaiting(true);
				}
				finishFirstRead();
			},
			force
		);
	}

	private void setDashboardWaiting(boolean failed) {
		if (failed) setStatus("暂时无法同步，请重试");
		setDashboardInteraction(todayCards, false);
		setDashboardInteraction(todayFacts, false);
	}

	/**
	 * Applies enabled to the view and every descendant.
	 */
	private void setDashboardInteraction(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (!(view instanceof ViewGroup group)) return;
		for (int index = 0; index < group.getChildCount(); index++) {
			setDashboardInteraction(group.getChildAt(index), enabled);
		}
	}

	/**
	 * One-shot scroll: the flag set by selectPeriod is consumed here, and the scroll is posted to
	 * run after layout, only if the same page, tab and range are still current.
	 */
	private void scrollToTodayOverview() {
		if (!scrollToSelectedDay) return;
		scrollToSelectedDay = false;
		ScrollView scroll = pages.get(0);
		View overview = todayOverview;
		String selectedDay = day;
		String selectedThrough = through;
		if (scroll == null || overview == null) return;
		scroll.post(() -> {
			if (pages.get(0) != scroll
				|| selected != 0
				|| !selectedDay.equals(day)
				|| !selectedThrough.equals(through)) return;
			scroll.smoothScrollTo(0, overview.getTop());
		});
	}

	private void selectCalendarRange(String start, String end) {
		// Picking a single calendar day scrolls back to the overview when its data arrives.
		selectPeriod(start, end, start.equals(end));
	}

	private void selectPeriod(String start, String end) {
		selectPeriod(start, end, false);
	}

	private void selectPeriod(String start, String end, boolean singleDay) {
		selectPeriod(start, end, singleDay, false);
	}

	/**
	 * Central range change. Choosing the current range again only refreshes the dashboard and
	 * calendar. A new range clears the dashboard and the reports page, then either builds tab 0 or
	 * redraws its toolbar and rereads data into the existing page.
	 */
	private void selectPeriod(
		String start,
		String end,
		boolean singleDay,
		boolean followToday
	) {
		boolean same = start.equals(day)
			&& end.equals(through);
		scrollToSelectedDay = singleDay;
		followsToday = followToday;
		if (same && pages.containsKey(0)) {
			scrollToTodayOverview();
			fetchDashboard(todayFacts, true);
			if (salesCalendar != null) {
				salesCalendar.setSelectedRange(day, through, true);
			}
			return;
		}
		day = start;
		through = end;
		dashboard = null;
		categoryTable = null;
		// The reports tab builds its links from day and through, so it is rebuilt for the new
		// range.
		pages.remove(2);
		if (!pages.containsKey(0)) {
			showTab(0, false);
			return;
		}
		drawTodayToolbar();
		fetchDashboard(todayFacts, true);
		salesCalendar.setSelectedRange(day, through, true);
		scrollToTodayOverview();
	}

	/**
	 * Period menu; the last label opens the custom picker, and the other indexes map in order onto
	 * the preset keys.
	 */
	private void choosePeriod() {
		String[] labels = {
			"今天",
			"昨天",
			"本周",
			"上周",
			"本月",
			"上月",
			"自定义",
		};
		new AlertDialog.Builder(this)
			.setTitle("选择时期")
			.setItems(
				labels,
				(dialog, choice) -> {
					if (choice == labels.length - 1) {
						chooseCustomPeriod();
						return;
					}
					String[] keys = {
						"TODAY",
						"YESTERDAY",
						"THIS_WEEK",
						"LAST_WEEK",
						"THIS_MONTH",
						"LAST_MONTH",
					};
					// Only the today preset follows today afterwards.
					String[] range =
						OwnerDashboardPeriod.preset(today, keys[choice]);
					selectPeriod(
						range[0],
						range[1],
						false,
						choice == 0
					);
				}
			)
			.setNegativeButton("取消", null)
			.show();
	}

	/**
	 * Chains two date pickers, start then end, and applies the range only if the end is not
	 * earlier and OwnerDashboardPeriod.validRange accepts it.
	 */
	private void chooseCustomPeriod() {
		pickPeriodDate(
			"开始日期",
			day,
			start ->
				pickPeriodDate(
					"结束日期",
					through,
					end -> {
						if (end.compareTo(start) < 0) {
							toast("结束日期不能早于开始日期");
						} else if (OwnerDashboardPeriod.validRange(start, end)) {
							selectPeriod(start, end);
						} else {
							toast("日期范围最多 367 天");
						}
					}));
	}

	/**
	 * DatePickerDialog counts months from 0 and LocalDate from 1, hence the shifts in both
	 * directions.
	 */
	private void pickPeriodDate(String title, String value, Consumer<String> chosen) {
		LocalDate date = LocalDate.parse(value);
		DatePickerDialog picker = new DatePickerDialog(
			this,
			(view, year, month, pickedDay) ->
				chosen.accept(LocalDate.of(year, month + 1, pickedDay).toString()),
			date.getYear(),
			date.getMonthValue() - 1,
			date.getDayOfMonth()
		);
		picker.setTitle(title);
		picker.show();
	}

    /**
     * Lets the user pick the metric cards and a comparison mode, then stores the choice as the
     * k1_report_cards cookie on the API origin. Without the profitVisible permission labels is cut
     * to two entries, and since selectedCards follows labels, only the first two keys can be
     * chosen.
     */
    private void chooseCards() {
        if (dashboard == null) return;
        String[] keys = {"BUSINESS_RECEIVED", "TOTAL_RECEIVED", "COST", "GROSS_PROFIT", "GROSS_MARGIN"};
        String[] labels = {"营业净实收", "总实收", "成本", "销售毛利", "毛利率"};
        JSONObject analyticsPayload = dashboard.optJSONObject("analytics");
        JSONObject dashPayload = analyticsPayload == null ? null : analyticsPayload.optJSONObject("dashboard");
        JSONObject perms = dashPayload == null ? null : dashPayload.optJSONObject("permissions");
        if (perms == null || !perms.optBoolean("profitVisible")) {
            labels = Arrays.copyOf(labels, 2);
        }
        boolean[] selectedCards = new boolean[labels.length];
        JSONArray current = dashboard.optJSONArray("cards");
        if (current != null) {
            for (int i = 0; i < current.length(); i++) {
                // Pre-checks the cards the dashboard already shows.
                for (int j = 0; j < selectedCards.length; j++) {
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
                // Between one and nine cards must be selected.
                if (selected.length() < 1 || selected.length() > 9) { toast("请选择 1 至 9 个指标"); return; }
                new AlertDialog.Builder(this).setTitle("指标对比")
                    .setItems(new String[]{"不显示", "环比", "同期"}, (cmpDialog, mode) -> {
                        try {
                            // Comparison index 0, 1 and 2 maps to NONE, PREVIOUS and SAME_PERIOD.
                            JSONObject payload = new JSONObject()
                                .put("cards", selected)
                                .put("comparison", new String[]{"NONE", "PREVIOUS", "SAME_PERIOD"}[mode]);
                            String base = BuildConfig.API_ORIGIN;
                            // Secure is added only for an https origin. Once the cookie is set it
                            // is flushed, the cached dashboard is removed and the dashboard read
                            // again.
                            CookieManager.getInstance().setCookie(base,
                                "k1_report_cards=" + encode(payload.toString()) + "; Path=/; SameSite=Lax"
                                    + (base.startsWith("https:") ? "; Secure" : ""),
                                saved -> { CookieManager.getInstance().flush(); cache.removeResource(scope, "dashboard"); fetchDashboard(todayFacts); });
                        } catch (Exception ignoredError) { toast("设置未保存，请重试"); }
                    }).show();
            }).show();
    }

    /**
     * Draws the dashboard cards: several sales keys are skipped, BUSINESS_RECEIVED becomes the
     * large receipt card, and the rest form a grid. Non-store workspaces then get the per-store
     * list, and a dashboard composition adds the category sales cards.
     */
    private void drawDashboardCards(LinearLayout host, JSONObject data) {
        JSONArray cards = data.optJSONArray("cards");
        if (cards == null) return;
        List<JSONObject> normal = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card == null) continue;
            String key = card.optString("key");
            if (key.equals("NET_SALES") || key.equals("GROSS_SALES") || key.equals("TOTAL_RECEIVABLE")
                || key.equals("DISCOUNT") || key.equals("ORDER_COUNT")) continue;
            if (key.equals("BUSINESS_RECEIVED")) {
                drawReceiptCard(host, card, data.optJSONObject("analytics"));
                continue;
            }
            normal.add(card);
        }
        // Up to six columns of at least 80dp fit the content width, then balancedColumns evens out
        // the rows. Example: 336dp of content fits 4, so five cards become two rows of 3 and 2.
        int perRow = gridCapacity(80, 6);
        int columns = balancedColumns(normal.size(), perRow);
        // On narrow windows where a tile would exceed 240dp, tiles get a fixed 240dp width and are
        // centered. Example: one column in 336dp of content.
        boolean phone = windowWidthDp() < TODAY_WIDE_MIN_DP && capTileWidth(columns, 240);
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
        if (!isStoreMode()) drawHeadquartersStores(host, payload);
        // Category drill-down is offered only when the CATEGORIES report exists; the expansion
        // state is written back so it survives redraws.
        if (panel != null) host.addView(OwnerDashboardCategories.salesCards(this,
            panel.optJSONArray("coreCategories"), categoryPreference(),
            hasReport("CATEGORIES") ? this::showCoreCategory : null,
            this::switchTodayCategoryMode, categoryCardsExpanded,
            value -> categoryCardsExpanded = value));
    }

    /**
     * Flips the category mode and rereads the dashboard; clearing dashboard disables the panels
     * meanwhile.
     */
    private void switchTodayCategoryMode() {
        categoryPreference().toggleMode();
        dashboard = null;
        fetchDashboard(todayFacts, true);
    }

    /**
     * Warehouse command card. phone is true from the reports tab (flow, movements, outbound) and
     * false from the workbench (the full list); the flow entry opens natively, the rest as online
     * warehouse tabs.
     */
    private void renderWarehouseCommands(LinearLayout host, boolean phone) {
        LinearLayout card = card();
        card.addView(text(warehouseName, 16, Color.rgb(21, 32, 39)));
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

    /**
     * Switches to a warehouse. Unlike the other switches it does not revalidate: it shows tab 0
     * with the current bootstrap, and the flow read there rolls the switch back on a 403.
     */
    private void selectWarehouse(String nextWarehouse, String name) {
        if (nextWarehouse == null || nextWarehouse.isEmpty()) return;
        epoch++;
        pending.clear();
        rememberWorkspace();
        workspaceMode = "WAREHOUSE";
        warehouse = nextWarehouse;
        warehouseName = name == null || name.isEmpty() ? "仓库" : name;
        store = ""; profitCenter = ""; profitCenterName = ""; branch = ""; branchName = "";
        flowData = null; flowWarehouse = "";
        updateStoreLabel(); pages.clear(); dashboard = null; salesCalendar = null;
        detailOpen = false; hideBusiness(); forceRefresh = true; lastValidated = 0; selected = 0; showTab(0);
    }

    /**
     * Warehouse version of tab 0; warehouseHost lets the day and direction toggles redraw it.
     */
    private void renderWarehouseWorkspace(LinearLayout host) {
        LinearLayout container = column();
        host.addView(container);
        warehouseHost = container;
        loadWarehouseFlow(container);
    }

    /**
     * Reads the warehouse flow for the chosen days on readWorker and draws it. A result applies
     * only if generation, request counter, mode and warehouse are unchanged and the activity is
     * alive; 401 ends the session and 403 during a switch rolls it back.
     */
    private void loadWarehouseFlow(LinearLayout host) {
        host.removeAllViews();
        LinearLayout loading = card();
        loading.addView(text("正在读取仓库流水…", 13, gray()));
        host.addView(loading);
        String requestedWarehouse = warehouse;
        int days = flowDays;
        int requestEpoch = epoch;
        int request = ++warehouseFlowRequest;
        readWorker.execute(() -> {
            JSONObject result = null;
            String message = "网络异常，请稍后重试";
            // Status stays 0 when the request throws, so the generic network message is shown.
            int status = 0;
            try {
                LocalApi.Response response = LocalApi.getPath(
                    "/api/retail/public-warehouses?warehouseId=" + Uri.encode(requestedWarehouse)
                        + "&operation=flow&days=" + days);
                status = response.status;
                if (response.status == 200 && response.body != null) result = response.body;
                else message = response.status == 403
                    ? "没有权限访问该仓库，请联系总部管理员"
                    : "仓库流水读取失败（" + response.status + "）";
            } catch (Exception error) { /* The network error message is shown below. */ }
            JSONObject payload = result;
            String errorText = message;
            int statusCode = status;
            runOnUiThread(() -> {
                if (requestEpoch != epoch || request != warehouseFlowRequest
                    || !isWarehouseMode() || !requestedWarehouse.equals(warehouse)
                    || isFinishing() || isDestroyed()) return;
                if (statusCode == 401) { invalidate(); showLogin(); return; }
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
                // A successful read confirms the switch.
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
        warehouseOutboundCard(host, payload.optJSONObject("outbound"), payload.optInt("days", flowDays));

        JSONArray movements = payload.optJSONArray("movements");
        if (movements != null && movements.length() > 0) {
            LinearLayout recent = card();
            recent.addView(title("今日流水"), new LinearLayout.LayoutParams(-1, -2));
            // Only the first three movements are listed; the view-all link opens the rest.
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
                rowView.addView(text((delta > 0 ? "+" : "−") + String.format(Locale.US, "%,d", Math.abs(delta)) + " 件",
                    12, delta > 0 ? green() : Color.rgb(46, 110, 142)));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                rowParams.topMargin = dp(7); recent.addView(rowView, rowParams);
            }
            TextView viewAll = text("查看全部 ›", 12, gray());
            viewAll.setGravity(Gravity.END);
            viewAll.setOnClickListener(ignored -> {
                Intent intent = new Intent(this, WarehouseFlowActivity.class);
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
        // With no categories the card shows a hint instead of a share bar.
        if (rows.isEmpty()) {
            TextView empty = text("商品还没有设置分类，设置后这里会按 DZY / JKY 等分类统计", 11, gray());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.topMargin = dp(6); card.addView(empty, params);
            host.addView(card);
            return;
        }
        // Rows reuse the palette cyclically, matching the share bar segments by index.
        int[] colors = sharePalette(rows.size());
        drawShareBar(card, rows, "pcs", colors);
        int index = 0;
        for (JSONObject item : rows) {
            LinearLayout rowView = row();
            rowView.setPadding(0, dp(7), 0, dp(7));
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

    /**
     * Lists where the warehouse shipped within the period, with a share bar. Rows with a store id
     * switch to that store's workspace; rows without one are plain text.
     */
    private void warehouseOutboundCard(LinearLayout parent, JSONObject outbound, int days) {
        if (outbound == null) return;
        JSONArray data = outbound.optJSONArray("stores");
        List<JSONObject> stores = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) stores.add(item);
            }
        }
        LinearLayout card = card();
        LinearLayout head = row();
        head.addView(title("出货去向 · 近 " + days + " 天"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(text(stores.isEmpty() ? "—" : String.format(Locale.US, "%,d 件 · %d 店",
                outbound.optLong("totalPcs"), stores.size()), 11, gray()));
        card.addView(head);
        if (stores.isEmpty()) {
            TextView empty = text("这段时间没有从该仓发出的配货单", 11, gray());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(6);
            card.addView(empty, p);
            parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        int[] colors = sharePalette(stores.size());
        drawShareBar(card, stores, "pcs", colors);
        int  ink = Color.rgb(21, 32, 39);
        int i = 0;
        for (JSONObject store : stores) {
            String storeId = store.optString("storeId", "");
            final boolean unassigned = storeId.isEmpty();
            LinearLayout line = row();
            line.setPadding(0, dp(7), 0, dp(7));
            line.addView(shareDot(colors[i % colors.length]), shareDotParams());
            TextView name = text(store.optString("name", "未知门店"), 13, ink);
            name.setMaxLines(1);
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView pcs = text(String.format(Locale.US, "%,d 件", store.optLong("pcs")), 13, unassigned ? ink : green());
            pcs.setTypeface(null, Typeface.BOLD);
            pcs.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(pcs, new LinearLayout.LayoutParams(dp(92), -2));
            TextView share = text(percent(store.optInt("shareBps")), 11, gray());
            share.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(share, new LinearLayout.LayoutParams(dp(46), -2));
            TextView switchHint = text(unassigned ? "" : "切换 ›", 11, green());
            switchHint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(switchHint, new LinearLayout.LayoutParams(dp(42), -2));
            if (!unassigned) {
                line.setMinimumHeight(dp(42));
                line.setContentDescription("切换到门店 " + store.optString("name"));
                line.setOnClickListener(v -> selectWorkspace("STORE", storeId));
            }
            card.addView(line);
            i++;
        }
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    private void warehouseTodoCard(LinearLayout parent, JSONObject todo) {
        if (todo == null) return;
        int toReceive = todo.optInt("toReceive"), toShip = todo.optInt("toShip"), disc = todo.optInt("discrepancy");
        LinearLayout card = card();
        LinearLayout head = row();
        head.addView(title("待办"), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(text("共 " + (toReceive + toShip + disc) + " 项", 11, gray()));
        card.addView(head);
        card.addView(todoRow("待收货", toReceive, green(), Color.rgb(240, 250, 246)));
        card.addView(todoRow("待发货", toShip, Color.rgb(46, 110, 142), Color.rgb(242, 246, 249)));
        card.addView(todoRow("到货有差异", disc, Color.rgb(163, 45, 45), Color.rgb(252, 235, 235)));
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout todoRow(String label, int count, int color, int tint) {
        LinearLayout line = row();
        line.setPadding(0, dp(6), 0, dp(6));
        LinearLayout badge = column();
        GradientDrawable r = new GradientDrawable();
        r.setColor(tint); r.setCornerRadius(dp(7));
        badge.setBackground(r); badge.setGravity(Gravity.CENTER);
        View dot = new View(this); GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color); dot.setBackground(d);
        badge.addView(dot, new LinearLayout.LayoutParams(dp(7), dp(7)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(26), dp(26));
        bp.rightMargin = dp(9); line.addView(badge, bp);
        line.addView(text(label, 13, Color.rgb(21, 32, 39)), new LinearLayout.LayoutParams(0, -2, 1));
        TextView n = text(String.valueOf(count), 15, count > 0 ? color : Color.rgb(150, 160, 156));
        n.setTypeface(null, Typeface.BOLD); n.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(n, new LinearLayout.LayoutParams(dp(30), -2));
        line.addView(text("单", 11, gray()), new LinearLayout.LayoutParams(dp(20), -2));
        // Fixed-width action hint so every row's chevrons share one column.
        TextView hint = text("处理 ›", 11, count <= 0 ? Color.rgb(180, 190, 185) : color);
        hint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(hint, new LinearLayout.LayoutParams(dp(42), -2));
        line.setContentDescription(label + " " + count + " 单");
        line.setOnClickListener(v -> openOnline("/retail/warehouses?publicWarehouseId=" + encode(warehouse)));
        return line;
    }

    /**
     * 占比条与圆点的配色：分段不超过 3 个用 3 色板，否则用 5 色阶梯。
     */
    private int[] sharePalette(int count) {
        if (count <= 3) {
            return new int[]{green(), Color.rgb(74, 183, 89), Color.rgb(160, 171, 181)};
        }
        return new int[]{green(), Color.rgb(46, 156, 142), Color.rgb(108, 159, 191),
                Color.rgb(155, 168, 181), Color.rgb(195, 204, 210)};
    }

    private View shareDot(int color) {
        View dot = new View(this);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color);
        dot.setBackground(d);
        return dot;
    }

    private LinearLayout.LayoutParams shareDotParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(8), dp(8));
        p.rightMargin = dp(6);
        return p;
    }

    /**
     * Draws a stacked bar of each row's share of key, weighted in basis points within a weight sum
     * of 10000. It needs a positive total and at least two rows.
     */
    private void drawShareBar(LinearLayout card, List<JSONObject> rows, String key, int[] colors) {
        long total = 0;
        for (JSONObject row : rows) total += row.optLong(key);
        if (total <= 0 || rows.size() < 2) return;
        LinearLayout bar = row();
        GradientDrawable r = new GradientDrawable();
        r.setColor(Color.rgb(230, 233, 237));
        r.setCornerRadius(dp(5));
        bar.setBackground(r);
        bar.setClipToOutline(true);
        bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        bar.setWeightSum(10000);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(10));
        barParams.setMargins(0, dp(8), 0, dp(2));
        card.addView(bar, barParams);
        int i = 0;
        long consumed = 0;
        for (JSONObject row : rows) {
            long value = row.optLong(key);
            // Weights in basis points, clamped so rounding never exceeds
            // the LinearLayout's weight sum.
            long share = Math.max(0L, Math.min(10000L - consumed, Math.round(value * 10000d / total)));
            if (share > 0) {
                View seg = new View(this);
                seg.setBackgroundColor(colors[i % colors.length]);
                bar.addView(seg, new LinearLayout.LayoutParams(0, -1, share));
                consumed += share;
            }
            i++;
        }
    }

    /**
     * Example: 1234 basis points gives 12.3%.
     */
    private String percent(int basisPoints) {
        return String.format(Locale.US, "%.1f%%", basisPoints / 100d);
    }

    /**
     * Sizes a toggle button to its measured text plus padding, never smaller than the given dp
     * minimums.
     */
    private LinearLayout.LayoutParams warehouseToggleLayout(Button button, int minDp, int minHeightDp) {
        button.setSingleLine(true);
        Paint paint = button.getPaint();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int textWidth = (int) Math.ceil(paint.measureText(button.getText().toString()));
        int width = Math.max(dp(minDp), textWidth + button.getPaddingLeft() + button.getPaddingRight());
        int height = Math.max(dp(minHeightDp), fm.bottom - fm.top + button.getPaddingTop() + button.getPaddingBottom());
        return new LinearLayout.LayoutParams(width, height);
    }

    /** 分段开关：15 天 / 30 天。 */
    private View dayToggle() {
        LinearLayout seg = row();
        GradientDrawable rr = new GradientDrawable();
        rr.setColor(Color.rgb(240, 250, 246)); rr.setCornerRadius(dp(9));
        seg.setBackground(rr);
        for (int d : new int[]{15, 30}) {
            Button b = button(d + " 天", v -> {
                // Reselecting the current day count does nothing; a new one rereads the flow.
                if (flowDays == d) return;
                flowDays = d;
                if (warehouseHost != null) loadWarehouseFlow(warehouseHost);
            });
            b.setTextSize(11);
            b.setTextColor(flowDays == d ? green() : gray());
            GradientDrawable p = new GradientDrawable();
            p.setCornerRadius(dp(7));
            p.setColor(flowDays == d ? Color.WHITE : Color.TRANSPARENT);
            b.setBackground(p);
            seg.addView(b, warehouseToggleLayout(b, 48, 28));
        }
        return seg;
    }

    /** 进货 / 出货 开关。 */
    private View modeToggle() {
        LinearLayout seg = row();
        GradientDrawable outer = new GradientDrawable();
        outer.setColor(Color.WHITE); outer.setCornerRadius(dp(9));
        outer.setStroke(1, Color.rgb(215, 227, 223));
        seg.setBackground(outer);
        for (boolean inbound : new boolean[]{true, false}) {
            Button b = button(inbound ? "进货" : "出货", v -> {
                // Direction changes redraw from flowData without a new read.
                if (flowInbound == inbound) return;
                flowInbound = inbound;
                if (warehouseHost != null && flowData != null) {
                    warehouseHost.removeAllViews();
                    drawWarehouseFlowCards(warehouseHost, flowData);
                }
            });
            b.setTextSize(11); b.setTextColor(inbound == flowInbound ? Color.WHITE : gray());
            GradientDrawable p = new GradientDrawable();
            p.setCornerRadius(dp(8));
            p.setColor(inbound == flowInbound ? green() : Color.TRANSPARENT);
            b.setBackground(p);
            seg.addView(b, warehouseToggleLayout(b, 52, 28));
        }
        return seg;
    }

    /** 进出货单格：件数大字 + 单数 + 可选环比。 */
    private View warehouseTile(String label, int pcs, int records, Integer prevPcs, int tone, int bg) {
        LinearLayout tile = column();
        GradientDrawable r = new GradientDrawable();
        r.setColor(bg); r.setCornerRadius(dp(10));
        tile.setBackground(r); tile.setPadding(dp(10), dp(8), dp(10), dp(8));
        tile.addView(text(label, 11, gray()));
        LinearLayout nums = row();
        nums.addView(text(String.format(Locale.US, "%,d", pcs), 19, tone));
        nums.addView(text(" 件", 11, tone));
        nums.addView(text(" / ", 13, Color.rgb(180, 190, 185)));
        nums.addView(text(String.valueOf(records), 13, Color.rgb(21, 32, 39)));
        nums.addView(text(" 单", 11, gray()));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = dp(2); tile.addView(nums, np);
        // The change appears only with a positive previous count. Example: 120 now and 100 before
        // gives up 20.0%.
        if (prevPcs != null && prevPcs > 0) {
            double v = (pcs - prevPcs) * 100.0 / prevPcs;
            tile.addView(text(String.format(Locale.US, "%s %.1f%% 环比", v < 0 ? "↓" : "↑", Math.abs(v)),
                    11, v < 0 ? Color.rgb(163, 45, 45) : tone));
        }
        return tile;
    }

    /** 净实收占比条 + 门店清单 + 合计。 */
    private void drawHeadquartersStores(LinearLayout host, JSONObject analytics) {
        LinearLayout card = card();
        card.addView(title("各门店营业净实收"));
        JSONArray array = analytics == null ? null : analytics.optJSONArray("store_comparison");
        List<JSONObject> rows = new ArrayList<>();
        long total = 0; boolean complete = true;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                // One missing value makes the list incomplete, which blanks the total, the
                // percentages and the bar.
                boolean known = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents");
                complete &= known;
                // addExact throws ArithmeticException instead of wrapping on overflow.
                if (known) total = Math.addExact(total, item.optLong("net_receipts_cents"));
                // store-main with zero receipts and zero orders is left out of the list.
                boolean warehouseOnly = "store-main".equals(item.optString("store_id"))
                        && known && item.optLong("net_receipts_cents") == 0
                        && item.has("order_count") && item.optInt("order_count") == 0;
                if (!warehouseOnly) rows.add(item);
            }
        }
        int[] colors;
        if (rows.size() <= 3) {
            colors = new int[]{green(), Color.rgb(74, 183, 89), Color.rgb(160, 171, 181)};
        } else {
            colors = new int[]{green(), Color.rgb(46, 156, 142), Color.rgb(108, 159, 191),
                    Color.rgb(155, 168, 181), Color.rgb(195, 204, 210)};
        }
        // The share bar only appears when every value is known, the total is positive and there is more than one row.
        if (complete && total > 0 && rows.size() > 1) {
            LinearLayout bar = row();
            GradientDrawable rr = new GradientDrawable();
            rr.setColor(Color.rgb(230, 233, 237)); rr.setCornerRadius(dp(5));
            bar.setBackground(rr); bar.setClipToOutline(true);
            bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            bar.setWeightSum(10000);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(10));
            barParams.setMargins(0, dp(8), 0, dp(2));
            card.addView(bar, barParams);
            long consumed = 0; int i = 0;
            for (JSONObject item : rows) {
                long value = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents")
                        ? item.optLong("net_receipts_cents") : 0;
                long share = Math.max(0L, Math.min(10000L - consumed, Math.round(value * 10000.0 / total)));
                if (share > 0) {
                    View seg = new View(this); seg.setBackgroundColor(colors[i % colors.length]);
                    bar.addView(seg, new LinearLayout.LayoutParams(0, -1, share));
                    consumed += share;
                }
                i++;
            }
        }
        int ink = Color.rgb(21, 32, 39);
        int i = 0;
        for (JSONObject item : rows) {
            boolean known = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents");
            LinearLayout line = row();
            line.setPadding(0, dp(8), 0, dp(8));
            View dot = new View(this); GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL); d.setColor(colors[i % colors.length]);
            dot.setBackground(d);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dp(8), dp(8));
            dotParams.rightMargin = dp(6); line.addView(dot, dotParams);
            String name = item.optString("store_short_name", item.optString("store_name"));
            TextView nameView = text(name, 14, ink);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
            TextView value = text(known ? receiptMoney(item.optLong("net_receipts_cents")) : "—", 16, green());
            value.setTypeface(null, Typeface.BOLD);
            fitSingleLine(value, 9, 16);
            value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // Narrow windows with enlarged fonts get a narrower value column.
            boolean narrowLargeFont = windowWidthDp() < 360
                    && getResources().getConfiguration().fontScale > 1f;
            line.addView(value, new LinearLayout.LayoutParams(dp(narrowLargeFont ? 84 : 112), -2));
            TextView pct = text(complete && total > 0 && known ? String.format(Locale.US, "%.1f%%",
                    item.optLong("net_receipts_cents") * 100.0 / total) : "—", 11, gray());
            pct.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(pct, new LinearLayout.LayoutParams(dp(50), -2));
            String storeId = item.optString("store_id");
            line.setContentDescription(nameView.getText() + " 营业净实收 " + value.getText());
            // Rows with a store id switch to that store.
            if (!storeId.isEmpty()) {
                line.setMinimumHeight(dp(44));
                line.setOnClickListener(v -> selectWorkspace("STORE", storeId));
            }
            card.addView(line);
            i++;
        }
        LinearLayout totalRow = row();
        totalRow.setPadding(0, dp(12), 0, dp(4));
        TextView totalLabel = text("合计", 15, Color.rgb(21, 32, 39));
        totalLabel.setTypeface(null, Typeface.BOLD);
        totalRow.addView(totalLabel, new LinearLayout.LayoutParams(0, -2, 1));
        TextView totalValue = text(complete ? receiptMoney(total) : "—", 21, green());
        totalValue.setTypeface(null, Typeface.BOLD);
        fitSingleLine(totalValue, 9, 21);
        totalValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        totalRow.addView(totalValue, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(totalRow);
        host.addView(card);
    }

    /**
     * Example: 123456 cents gives 1,234.56.
     */
    private String receiptMoney(long cents) {
        return String.format(Locale.US, "%,.2f", BigDecimal.valueOf(cents, 2));
    }

  /**
   * Receipt card: the business-received amount with its change, an optional comparison link, cash
   * and card lines, and the hourly chart.
   */
  private void drawReceiptCard(LinearLayout box, JSONObject dashboardCard, JSONObject analytics) {
    LinearLayout panel = card();
    panel.setPadding(dp(14), dp(8), dp(14), dp(8));
    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] { 0xffe4f6ee, 0xfffbfefc });
    background.setCornerRadius(dp(14));
    panel.setBackground(background);
    LinearLayout title = row();
    TextView titleText = text("营业净实收", 14, Color.rgb(21, 32, 39));
    titleText.setTypeface(null, Typeface.BOLD);
    title.addView(titleText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    if (comparisonHref != null && !comparisonHref.isEmpty()) {
      TextView compare = text("门店对比 ›", 11, green());
      compare.setPadding(0, 0, dp(10), 0);
      compare.setContentDescription("门店对比：全部门店");
      compare.setOnClickListener(view -> openOnline(comparisonHref));
      title.addView(compare);
    }
    // Only a hint; taps on the title reach the report through wireCardDetail below.
    if (hasReport("PAYMENTS")) title.addView(text("明细 ›", 11, gray()));
    panel.addView(title);
    TextView amount = text("", 42, green());
    amount.setTypeface(null, Typeface.BOLD);
    fitSingleLine(amount, 14, 42);
    amount.setText(amountWithChange(format(dashboardCard, "value", "money"),
        cardChange(dashboardCard), 0.75f, cardChangeColor(dashboardCard)));
    panel.addView(amount, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    wireCardDetail(title, dashboardCard);
    wireCardDetail(amount, dashboardCard);
    LinearLayout methods = row();
    JSONArray methodRows = dashboardCard.optJSONArray("paymentMethods");
    for (int index = 0; index < 2; index++) {
      String method = index == 0 ? "CASH" : "CARD";
      String label = index == 0 ? "现金" : "刷卡";
      JSONObject summary = null;
      // If the same method appears more than once, the last matching row wins. With no match, the
      // amount falls back to the row-by-row sum from analytics.
      if (methodRows != null) for (int item = 0; item < methodRows.length(); item++) {
        if (method.equals(methodRows.optJSONObject(item).optString("method"))) {
          summary = methodRows.optJSONObject(item);
        }
      }
      TextView value = text("", 14, gray());
      fitSingleLine(value, 9, 14);
      String amountText = summary == null ? receiptMethodAmount(analytics, method)
          : format(summary, "value", "money");
      // Without a method row, a dash stands in for the change whenever the card has a comparison
      // label.
      String summaryChange = summary == null
          ? (dashboardCard.isNull("comparisonLabel") ? "" : "—")
          : (dashboardCard.isNull("comparisonLabel") ? "" : rateChange(summary, "comparisonRate", false));
      value.setText(amountWithChange(label + " " + amountText, summaryChange, 0.93f,
          summary == null ? gray() : cardChangeColor(summary)));
      if (hasReport("PAYMENTS")) {
        value.setContentDescription("查看" + label + "净实收明细");
        // Cash and card lines open the payments report filtered by method.
        value.setOnClickListener(view -> showReport(
            "PAYMENTS", label + "净实收明细", "paymentMethod=" + method, 1));
      }
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
          0, dp(26), 1f);
      if (index == 0) valueParams.rightMargin = dp(8);
      methods.addView(value, valueParams);
    }
    panel.addView(methods);
    addReceiptHourlyChart(panel, analytics);

    LinearLayout.LayoutParams panelParams =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
    panelParams.setMargins(dp(2), dp(4), dp(2), dp(4));
    box.addView(panel, panelParams);
  }

  private void addReceiptHourlyChart(LinearLayout panel, JSONObject analytics) {
    if (analytics == null) return;
    // A single-day range compares today with yesterday from trends.hourly. A longer range plots
    // the period total per time point from analytics.time.
    boolean singleDay = day.equals(through);
    JSONObject hourlyObject = null;
    JSONObject trends = analytics.optJSONObject("trends");
    if (!singleDay) {
      hourlyObject = analytics.optJSONObject("time");
    } else if (trends != null) {
      hourlyObject = trends.optJSONObject("hourly");
    }
    JSONArray hourly = hourlyObject == null ? null : hourlyObject.optJSONArray("hours");
    if (hourly == null || hourly.length() == 0) return;
    String legendText = singleDay
        ? "● 今日    ● 昨日"
        : "● 各时间点净销售（本期合计）";
    SpannableString legendSpan = new SpannableString(legendText);
    legendSpan.setSpan(new ForegroundColorSpan(green()), 0, 1, 0);
    if (singleDay) {
      legendSpan.setSpan(new ForegroundColorSpan(Color.rgb(160, 171, 181)),
          legendText.lastIndexOf('●'), legendText.lastIndexOf('●') + 1, 0);
    }
    TextView legend = text(legendText, 11, gray());
    legend.setText(legendSpan);
    panel.addView(legend);
    // Half the content width on wide windows; height is 34 percent of that width within 120 to
    // 320dp. Example: a 360dp window gives 336dp and 114dp, raised to 120.
    int chartWidth = windowWidthDp() >= TODAY_WIDE_MIN_DP ? contentWidthDp() / 2 : contentWidthDp();
    int chartHeight = Math.max(120, Math.min(320, (int) (chartWidth * 0.34)));
    LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(chartHeight));
    panel.addView(new SalesChartView(this, hourly, true, true, point -> {
      if (dashboard != null) showTransactions("hour=" + point.optInt("hour"),
          point.optString("label", String.format(
              Locale.US, "%02d:00", point.optInt("hour"))) + " 交易明细");
    }), chartParams);
  }

  /**
   * Appends the change after two spaces, scaled and colored; an empty change leaves the amount
   * alone.
   */
  private CharSequence amountWithChange(String amount, String change, float relativeSize, int changeColor) {
    SpannableStringBuilder text = new SpannableStringBuilder(amount);
    if (!change.isEmpty()) {
      int changeStart = text.length();
      text.append("  ").append(change);
      text.setSpan(new RelativeSizeSpan(relativeSize), changeStart, text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new ForegroundColorSpan(changeColor), changeStart, text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }

  /**
   * No comparison label means no change text.
   */
  private String cardChange(JSONObject card) {
    if (card.isNull("comparisonLabel")) return "";
    return rateChange(card, "comparisonRate", false);
  }

  /**
   * Example: rate -0.125 gives a down arrow and 12.5%; with points the value is shown unscaled
   * with pt.
   */
  private String rateChange(JSONObject card, String key, boolean points) {
    if (card.isNull(key)) return "";
    double rate = card.optDouble(key);
    return String.format(Locale.US, "%s %.1f%s", rate < 0 ? "↓" : "↑",
        Math.abs(rate) * (points ? 1 : 100), points ? "pt" : "%");
  }

  /**
   * Gray with no rate, red when negative, green otherwise.
   */
  private int cardChangeColor(JSONObject card) {
    return card.isNull("comparisonRate") ? gray()
        : card.optDouble("comparisonRate") < 0 ? Color.rgb(176, 41, 48) : green();
  }

  /**
   * Receipt cards open PAYMENTS, cost and profit cards open PROFIT, all others open the
   * transactions list, and only when that report exists.
   */
  private void wireCardDetail(View view, JSONObject card) {
    String key = card.optString("key");
    String detail = key.equals("BUSINESS_RECEIVED") || key.equals("TOTAL_RECEIVED")
        ? "PAYMENTS" : key.equals("COST") || key.equals("GROSS_PROFIT") || key.equals("GROSS_MARGIN")
            ? "PROFIT" : "TRANSACTIONS";
    if (hasReport(detail)) {
      view.setContentDescription("查看" + card.optString("label") + "明细");
      view.setOnClickListener(value -> {
        if (detail.equals("TRANSACTIONS")) showTransactions("", card.optString("label") + "明细");
        else showReport(detail, card.optString("label") + "明细");
      });
    }
  }

  // Sums one payment method only when every payment is fully allocated; otherwise shows a dash.
  private String receiptMethodAmount(JSONObject analytics, String method) {
    if (analytics == null || !"COMPLETE".equals(analytics.optString("payment_status"))
        || analytics.optLong("unallocated_received_cents") != 0
        || analytics.optLong("unallocated_refunded_cents") != 0) return "—";
    JSONArray rows = analytics.optJSONArray("payments");
    if (rows == null) return "—";
    long total = 0;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject item = rows.optJSONObject(index);
      // A single row without net_cents makes the whole sum unknown.
      if (item == null || item.isNull("net_cents")) return "—";
      if (method.equals(item.optString("payment_method"))) {
        total += item.optLong("net_cents");
      }
    }
    return String.format(Locale.US, "%,.2f", total / 100.0);
  }

  /**
   * Draws the analytics panel: category composition, the top five products by amount or quantity,
   * the 14-day trend chart and the more-analysis button. On wide layouts the product card goes to
   * the secondary column and the button to the footer.
   */
  private void drawDashboardAnalytics(LinearLayout box, JSONObject dashboardData) {
    if (todayWideSecondary != null) todayWideSecondary.removeAllViews();
    if (todayWideFooter != null) todayWideFooter.removeAllViews();
    JSONObject analytics = dashboardData.optJSONObject("analytics");
    if (analytics == null) return;
    JSONObject composition = analytics.optJSONObject("dashboard");
    if (composition != null) box.addView(new OwnerDashboardCategories(
        this, categoryPreference(), composition, metric,
        value -> metric = value,
        hasReport("CATEGORIES") ? this::showCoreCategory : null));
    JSONObject trends = analytics.optJSONObject("trends");
    JSONArray products = analytics.optJSONArray("products");
    ArrayList<JSONObject> hotProducts = new ArrayList<>();
    if (products != null) for (int index = 0; index < products.length(); index++) {
      JSONObject product = products.optJSONObject(index);
      // Only products with positive net sales are ranked.
      if (product != null && product.optDouble("net_sales_cents") > 0) hotProducts.add(product);
    }
    // Sorts by the chosen measure, then the other one, both descending, then by name ascending.
    hotProducts.sort((left, right) -> {
      int result = Double.compare(
          right.optDouble(hotProductsByQuantity ? "quantity_pcs" : "net_sales_cents"),
          left.optDouble(hotProductsByQuantity ? "quantity_pcs" : "net_sales_cents"));
      if (result != 0) return result;
      result = Double.compare(
          right.optDouble(hotProductsByQuantity ? "net_sales_cents" : "quantity_pcs"),
          left.optDouble(hotProductsByQuantity ? "net_sales_cents" : "quantity_pcs"));
      return result != 0 ? result : left.optString("name").compareTo(right.optString("name"));
    });
    if (!hotProducts.isEmpty()) {
      LinearLayout chart = card();
      LinearLayout title = row();
      title.addView(title("热销商品"), new LinearLayout.LayoutParams(
          0, dp(38), 1));
      for (int index = 0; index < 2; index++) {
        boolean quantity = index == 1;
        // Switching the measure redraws the whole panel from the same data.
        Button metricButton = button(quantity ? "支数/盒数" : "金额", click -> {
          hotProductsByQuantity = quantity;
          box.removeAllViews();
          drawDashboardAnalytics(box, dashboardData);
        });
        fitSingleLine(metricButton, 9, 11);
        metricButton.setPadding(dp(7), 0, dp(7), 0);
        metricButton.setTextColor(hotProductsByQuantity == quantity ? green() : gray());
        metricButton.setTypeface(null, hotProductsByQuantity == quantity ? Typeface.BOLD : Typeface.NORMAL);
        if (hotProductsByQuantity == quantity) {
          GradientDrawable selected = shape(Color.rgb(233, 247, 241), 9);
          selected.setStroke(dp(1), green());
          metricButton.setBackground(selected);
        }
        metricButton.setContentDescription("热销商品按" + (quantity ? "支数盒数" : "金额") + "排序");
        LinearLayout.LayoutParams metricParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        metricParams.setMargins(dp(3), 0, dp(3), 0);
        title.addView(metricButton, metricParams);
      }
      title.addView(button("更多 ›", click -> showReport("PRODUCTS", "商品销售")));
      chart.addView(title);
      if (todayWideSecondary != null) todayWideSecondary.addView(chart);
      for (int index = 0; index < Math.min(5, hotProducts.size()); index++) {
        JSONObject product = hotProducts.get(index);
        LinearLayout entry = row();
        TextView name = text(product.optString("name",
            product.optString("product_name")), 12, Color.rgb(21, 32, 39));
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        entry.addView(name, new LinearLayout.LayoutParams(0, dp(44), 1));
        JSONArray path = product.optJSONArray("merchant_category_path");
        String category = product.optString("category_code").trim().toUpperCase(Locale.ROOT);
        String topCategory = path == null ? "" : path.optString(0).trim().toUpperCase(Locale.ROOT);
        // Counting unit from the category code or the first path entry: JKY uses boxes, VAPE and
        // DZY sticks, anything else pieces.
        String countUnit = category.equals("JKY") || topCategory.equals("JKY")
            ? "盒" : category.equals("VAPE") || category.equals("DZY")
                || topCategory.equals("VAPE") || topCategory.equals("DZY") ? "支" : "件";
        LinearLayout values = row();
        TextView sales = text(format(product, "net_sales_cents", "money"),
            hotProductsByQuantity ? 11 : 18,
            hotProductsByQuantity ? gray() : green());
        sales.setSingleLine(true);
        sales.setTypeface(null, hotProductsByQuantity ? Typeface.NORMAL : Typeface.BOLD);
        values.addView(sales);
        TextView quantity = text(format(product, "quantity_pcs", "number") + " " + countUnit,
            hotProductsByQuantity ? 18 : 11,
            hotProductsByQuantity ? green() : gray());
        quantity.setSingleLine(true);
        quantity.setTypeface(null, hotProductsByQuantity ? Typeface.BOLD : Typeface.NORMAL);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.leftMargin = dp(8);
        values.addView(quantity, countParams);
        entry.addView(values);
        if (hasReport("PRODUCT_FLOW")) entry.setOnClickListener(view -> showReport(
            "PRODUCT_FLOW", product.optString("name", product.optString("product_name"))
                + " 商品流水", "productId=" + encode(product.optString("id")), 1));
        chart.addView(entry);
      }
      if (todayWideSecondary == null) box.addView(chart);
    }
    if (trends != null) {
      JSONArray daily = trends.optJSONArray("daily");
      if (daily != null) addChart(box, "近 14 天销售趋势（对比上期）", daily, false);
    }
    (todayWideFooter == null ? box : todayWideFooter)
        .addView(listButton("更多分析", click -> showAnalysis()));
  }

  /**
   * Trend chart card; the previous-period legend entry appears only if some point has
   * prior_month_cents.
   */
  private void addChart(LinearLayout box, String chartTitle, JSONArray points, boolean hourly) {
    LinearLayout panel = card();
    panel.addView(title(chartTitle));
    boolean hasComparison = false;
    for (int index = 0; index < points.length(); index++) {
      JSONObject point = points.optJSONObject(index);
      if (point != null && point.has("prior_month_cents") && !point.isNull("prior_month_cents")) {
        hasComparison = true;
        break;
      }
    }
    String legendText = hasComparison ? "● 本期    ● 上期" : "● 本期";
    TextView legend = text(legendText, 11, gray());
    SpannableString legendSpan = new SpannableString(legendText);
    legendSpan.setSpan(new ForegroundColorSpan(green()), 0, 1, 0);
    legend.setText(legendSpan);
    panel.addView(legend);
    // Taps open an hour's transactions or switch the range to the tapped day. Height is 33 percent
    // of the content width on wide windows and 42 percent otherwise, within 210 to 360dp.
    panel.addView(new SalesChartView(this, points, hourly, point -> {
      if (dashboard == null) return;
      if (hourly) {
        showTransactions("hour=" + point.optInt("hour"),
            point.optString("label", String.format(
                Locale.US, "%02d:00", point.optInt("hour"))) + " 交易明细");
      } else {
        showDaily(point.optString("date"));
      }
    }), new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(Math.max(210, Math.min(360, (int) (contentWidthDp() *
            (windowWidthDp() >= 600 ? 0.33 : 0.42)))))));
    box.addView(panel);
  }

  /**
   * Lists every bootstrap report in a dialog and opens the chosen one.
   */
  private void showAnalysis() {
    JSONArray reports = bootstrap.optJSONArray("reports");
    if (reports == null) return;
    String[] labels = new String[reports.length()];
    for (int index = 0; index < labels.length; index++) {
      labels[index] = reports.optJSONObject(index).optString("label");
    }
    new AlertDialog.Builder(this).setTitle("更多分析")
        .setItems(labels, (d, index) -> openReport(reports.optJSONObject(index)))
        .setNegativeButton("收起", null).show();
  }

    /**
     * Workbench tab: one card per bootstrap group with its items as icon tiles, leaving out
     * inventory entries by label or path; warehouse mode shows the warehouse commands instead.
     */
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
                if (entry == null || entry.optString("label").equals("库存查询")
                        || entry.optString("href").split("\\?", 2)[0].equals("/retail/inventory")) continue;
                visible.put(entry);
            } if (visible.length() == 0) continue;
            int groupColor = OwnerDirectoryStyle.workbenchColor(group.optString("key"));
            int groupBackground = OwnerDirectoryStyle.workbenchBackground(group.optString("key"));
            int availableWidth = Math.max(0, getResources().getConfiguration().screenWidthDp - 48);
            int maximum = windowWidthDp() >= 600 ? 8 : 4;
            float fontScale = Math.max(1F, getResources().getConfiguration().fontScale);
            // Tiles per row: fit 64dp tiles (scaled by font size) into the screen width
            int columns = Math.max(1, Math.min(maximum, (int) (availableWidth / (64F * fontScale))));
            for (int rowStart = 0; rowStart < visible.length(); rowStart += columns) {
                // Short last rows are padded with empty weighted views so tiles keep the same
                // width.
                LinearLayout line = row();
                for (int index = rowStart; index < Math.min(rowStart + columns, visible.length()); index++) {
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

    /**
     * Opens a workbench item: price pages get mobileApp=1, product pages a _ts timestamp so each
     * visit has a distinct URL, and the inventory path opens the native catalog.
     */
    private void openWorkbench(JSONObject item) {
        String href = item.optString("href"); boolean migratedPrice = href.startsWith("/retail/products/prices");
        if (migratedPrice && !href.contains("mobileApp=")) href += (href.contains("?") ? "&" : "?") + "mobileApp=1";
        if (href.startsWith("/retail/products") && !href.contains("_ts=")) href += (href.contains("?") ? "&" : "?") + "_ts=" + System.currentTimeMillis();
        String path = href.split("\\?", 2)[0];
        if (path.equals("/retail/inventory")) showCatalog(true, 1, "");
        else openOnline(href);
    }

    /**
     * Reports tab: reports sorted by how often this scope opened them, ties by OwnerDirectoryStyle
     * order, then grouped by the server's reportGroups or the built-in titles, two per row.
     */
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
        usable.sort((left, right) -> {
            int frequency = Integer.compare(
                    usage.getInt(scope + ":" + right.optString("value"), 0),
                    usage.getInt(scope + ":" + left.optString("value"), 0));
            return frequency == 0 ? Integer.compare(OwnerDirectoryStyle.reportOrder(left.optString("value")),
                    OwnerDirectoryStyle.reportOrder(right.optString("value"))) : frequency;
        });
        JSONArray groups = bootstrap.optJSONArray("reportGroups");
        int groupCount = groups == null ? OwnerDirectoryStyle.REPORT_GROUP_TITLES.length : groups.length();
        for (int group = 0; group < groupCount; group++) {
            JSONObject definition = groups == null ? null : groups.optJSONObject(group);
            String key = definition == null ? "" : definition.optString("key");
            ArrayList<JSONObject> items = new ArrayList<>();
            for (JSONObject report : usable) {
                // Server groups match by key, with reports lacking a group counted as other;
                // built-in groups use OwnerDirectoryStyle.reportGroup.
                int assigned = definition == null ? OwnerDirectoryStyle.reportGroup(report.optString("value"))
                        : (key.equals(report.optString("group", "other")) ? group : -1);
                if (assigned == group) items.add(report);
            }
            if (items.isEmpty()) continue;
            LinearLayout card = card(); card.setPadding(dp(16), dp(16), dp(16), dp(16));
            TextView label = text(definition == null ? OwnerDirectoryStyle.REPORT_GROUP_TITLES[group] : definition.optString("label"), 15, Color.rgb(15, 23, 42));
            label.setTypeface(null, Typeface.BOLD); card.addView(label);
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

    /**
     * Counts the open for sorting, drops the reports page so its order is recomputed, and routes
     * each view natively or to its online page with the current range and store.
     */
    private void openReport(JSONObject report) {
        String view = report.optString("value"); SharedPreferences usage = getSharedPreferences("k1.report.usage", MODE_PRIVATE);
        String key = scope + ":" + view; usage.edit().putInt(key, usage.getInt(key, 0) + 1).apply(); pages.remove(2);
        if (view.equals("STORES")) {
            String canonical = bootstrap.optString("storeComparisonHref", "");
            openOnline(canonical.isEmpty() || canonical.equals("null")
                    ? "/retail/reports?view=STORES&storeId=" + encode(store) : canonical); return;
        }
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

    /**
     * Starts a detail page with a back button and title; callers remove children from index 2 on
     * to keep those two.
     */
    private LinearLayout detailBody(String title) {
        detailOpen = true; categoryTable = null;
        ScrollView scroll = new ScrollView(this); LinearLayout page = column(); page.setPadding(dp(12), dp(4), dp(12), dp(14)); scroll.addView(page);
        Button back = button("‹ 返回", v -> showTab(selected));
        LinearLayout.LayoutParams backLayout = new LinearLayout.LayoutParams(dp(88), dp(42)); backLayout.bottomMargin = dp(8); page.addView(back, backLayout);
        page.addView(title(title)); content.removeAllViews(); content.addView(scroll); return page;
    }

    private void showCategory(String id, String title, boolean other) {
        showCategoryTable(id, title, other ? "OTHER" : "");
    }

    /**
     * Opens the category table for a dashboard category. A literal null id counts as none, and a
     * non-empty id list is passed as its JSON text.
     */
    private void showCoreCategory(JSONObject category) {
        final String rawId = category.optString("drilldownCategoryId", "");
        final String drilldownId = rawId.equals("null") ? "" : rawId;
        JSONArray rawIds = category.optJSONArray("drilldownCategoryIds");
        final String categoryId = rawIds == null || rawIds.length() == 0 ? drilldownId : rawIds.toString();
        final String key = category.optString("key");
        String group = categoryPreference().mode().equals("SYSTEM") &&
                (key.equals("VAPE") || key.equals("JKY") || key.equals("OTHER")) ? key : "";
        // The ids belong to the mode's category system, so the table opens in that system.
        showCategoryTable(categoryId, category.optString("label"), group,
                categoryPreference().mode().equals("SYSTEM") ? "K1" : "MERCHANT");
    }

    private void showCategoryTable(String id, String title, String group) {
        showCategoryTable(id, title, group, "K1");
    }

    private void showCategoryTable(String id, String title, String group, String drilldownSystem) {
        showCategoryTable(id, title, group, drilldownSystem, null);
    }

    /**
     * Replaces content with a category table page and reads the category resource in the chosen
     * system. An existing table passes its selection to the new one; on restore, the saved
     * selection and scroll offset are applied once.
     */
    private void showCategoryTable(String id, String title, String group, String drilldownSystem,
                                   Bundle restoreState) {
        categoryEntryId = id; categoryEntryLabel = title; categoryEntryGroup = group;
        detailOpen = true; categoryTable = null;
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        LinearLayout page = column(); page.setPadding(dp(12), dp(4), dp(12), dp(14)); scroll.addView(page);
        content.removeAllViews(); content.addView(scroll);

        LinearLayout toolbar = row(); toolbar.addView(title(title), new LinearLayout.LayoutParams(0, dp(44), 1));
        toolbar.addView(button("返回", v -> showTab(selected)), new LinearLayout.LayoutParams(dp(62), dp(40)));
        page.addView(toolbar);

        fetch("category", drilldownSystem.equals("K1") ? "" : "categorySystem=MERCHANT", data -> {
            // Ignored if another page replaced this one.
            if (data == null || content.getChildAt(0) != scroll) return;
            boolean restoring = categoryTable == null && restoreState != null;
            Bundle pendingState = categoryTable != null ? categoryTable.selectionState() : restoreState;
            CategoryTableView table = new CategoryTableView(this, data, title, id, group, metric,
                    drilldownSystem, categorySystem -> showCategoryTable("", "全部分类", "", categorySystem),
                    merchantCategoryId -> openOnline(
                            "/retail/products/categories?classification=MERCHANT&categoryId="
                                    + encode(merchantCategoryId), CATEGORY_REQUEST),
                    () -> showTab(selected));
            if (pendingState != null) table.restoreSelection(pendingState);
            page.removeAllViews(); page.addView(table); categoryTable = table;
            if (restoring) scroll.post(() -> scroll.scrollTo(0, restoreState.getInt("scrollY", 0)));
        });
    }

    private void showDaily(String date) {
        selectPeriod(date, date);
    }

    private void showTransactions(String query, String title) { showTransactions(query, title, 1); }
    private void showTransactions(String query, String title, int pageNumber) {
        String subtitle = reportWorkspaceName() + " · " + day + (day.equals(through) ? "" : " 至 " + through);
        String reportHref = transactionReportHref(query, pageNumber);
        LinearLayout page = detailBody(title);
        // Each result replaces everything after the back button and title, so a second publication
        // does not stack.
        fetch("transactions", query + (query.isEmpty() ? "" : "&") + "page=" + pageNumber, data -> {
            if (data == null) return;
            while (page.getChildCount() > 2) page.removeViewAt(2);
            page.addView(text(subtitle, 14, gray())); drawReportFacts(page, data); drawReportRows(page, data.optJSONArray("rows"), reportHref);
            JSONObject pagination = data.optJSONObject("pagination");
            if (pagination != null) { LinearLayout pager = row();
                if (pageNumber > 1) pager.addView(button("上一页", v -> showTransactions(query, title, pageNumber - 1)));
                if (pageNumber < pagination.optInt("page_count")) pager.addView(button("下一页", v -> showTransactions(query, title, pageNumber + 1)));
                page.addView(pager); }
        });
    }

    /**
     * Online report link for transaction rows; null when no store id is known.
     */
    private String transactionReportHref(String query, int pageNumber) {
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
        return stores.isEmpty() ? null : "/retail/reports?view=TRANSACTIONS&preset=CUSTOM&storeId="
                + encode(stores) + "&from=" + encode(day) + "&through=" + encode(through)
                + "&page=" + pageNumber + (query.isEmpty() ? "" : "&" + query);
    }

    private void showReport(String view, String title) {
        showReport(view, title, "", 1);
    }

    /**
     * Report detail: a summary card, then each section OwnerReportPresentation lists for the view,
     * found by a dotted path. PRODUCT_FLOW and PRODUCTS are paged 50 per page.
     */
    private void showReport(String view, String title, String query, int pageNumber) {
        boolean pagedView = view.equals("PRODUCT_FLOW") || view.equals("PRODUCTS");
        String subtitle = reportWorkspaceName() + " · " + day + (day.equals(through) ? "" : " 至 " + through);
        LinearLayout page = detailBody(title);
        fetch("report", "view=" + encode(view) + (query.isEmpty() ? "" : "&" + query)
                + (pagedView ? "&page=" + pageNumber + "&pageSize=50" : ""), data -> {
            if (data == null) return;
            while (page.getChildCount() > 2) page.removeViewAt(2);
            page.addView(text(subtitle, 14, gray())); drawReportFacts(page, data);
            int sections = 0;
            for (String[] section : OwnerReportPresentation.sections(view)) {
                Object value = data;
                // Example: the path summary.rows steps into summary, then rows; a non-object on
                // the way gives null.
                for (String part : section[0].split("\\.")) value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
                if (value == null || value == JSONObject.NULL) continue;
                sections++;
                page.addView(text(section[1], 15, Color.rgb(21, 32, 39)));
                if (value instanceof JSONArray) drawReportRows(page, (JSONArray) value);
                else if (value instanceof JSONObject) { JSONObject object = (JSONObject) value; drawReportFacts(page, object); drawReportRows(page, object.optJSONArray("rows")); }
            }
            // The empty notice appears only when no section matched and there is no summary.
            if (sections == 0 && !data.has("summary")) page.addView(text("当前范围暂无记录", 14, gray()));
            JSONObject pagination = data.optJSONObject("pagination");
            if (pagedView && pagination != null) {
                LinearLayout pager = row();
                if (pageNumber > 1) pager.addView(button("上一页", v -> showReport(view, title, query, pageNumber - 1)));
                pager.addView(text("第 " + pageNumber + " 页", 12, gray()));
                if (pageNumber < catalogPageCount(pagination)) pager.addView(button("下一页", v -> showReport(view, title, query, pageNumber + 1)));
                page.addView(pager);
            }
        });
    }
    /**
     * Active workspace name outside store mode, else the current store's name, else empty.
     */
    private String reportWorkspaceName() {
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
        if (row.isNull(field) || row.optString(field).isEmpty()) return "—";
        // Example: 1250 in a _bps field gives 12.5%.
        if (field.endsWith("_bps")) return String.format(Locale.US, "%.1f%%", row.optDouble(field) / 100);
        if (field.equals("cost_status")) switch (row.optString(field)) {
            case "KNOWN": return "已知";
            case "COMPLETE": return "完整";
            case "INCOMPLETE": return "不完整";
            case "UNKNOWN": return "未知";
        }
        return displayField(row, field);
    }

    /**
     * Summary card from the summary object, or the object itself when there is none. Only numeric
     * or null fields from FIELDS are shown, two per row unless the font is large or the window
     * narrow.
     */
    private void drawReportFacts(LinearLayout parent, JSONObject summary) {
        JSONObject facts = summary.optJSONObject("summary");
        if (facts == null) facts = summary;
        LinearLayout card = card();
        boolean largeFont = getResources().getConfiguration().fontScale > 1.3f;
        int perRow = !largeFont && windowWidthDp() >= 280 ? 2 : 1;
        LinearLayout rowView = null;
        int count = 0;
        for (String[] def : OwnerReportPresentation.FIELDS) {
            if (!facts.has(def[0])) continue;
            Object value = facts.opt(def[0]);
            if (value != JSONObject.NULL && !(value instanceof Number)) continue;
            if (count % perRow == 0) {
                rowView = row();
                rowView.setGravity(Gravity.TOP);
                card.addView(rowView);
            }
            LinearLayout item = column();
            item.setPadding(0, dp(6), dp(8), dp(6));
            item.addView(text(def[1], 13, gray()));
            TextView amount = text(reportDisplayField(facts, def[0]), 20, green());
            amount.setTypeface(null, Typeface.BOLD);
            item.addView(amount);
            rowView.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            count++;
        }
        if (count > 0) {
            // Pad the last row so its cells keep the same width as the full rows.
            while (rowView.getChildCount() < perRow) {
                rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
            parent.addView(card);
        }
    }
    private void drawReportRows(LinearLayout parent, JSONArray rows) {
        drawReportRows(parent, rows, null);
    }
    /**
     * One card per row: the title from the first NAME_KEYS field, else the hour, the time or a
     * record number; the first AMOUNT_KEYS field beside it; the remaining FIELDS in a grid. With
     * an order prefix, sale rows with an id and store link to their order page.
     */
    private void drawReportRows(LinearLayout parent, JSONArray rows, String orderPrefix) {
        if (rows == null || rows.length() == 0) {
            parent.addView(text("当前范围暂无记录", 14, gray()));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String label = "";
            String nameKey = "";
            for (String key : OwnerReportPresentation.NAME_KEYS) {
                if (!row.isNull(key) && !row.optString(key).isEmpty()) {
                    nameKey = key;
                    label = row.optString(key);
                    break;
                }
            }
            if (label.isEmpty()) {
                if (row.has("hour")) label = String.format(Locale.US, "%02d:00", row.optInt("hour"));
                else if (row.has("occurred_at")) label = displayField(row, "occurred_at");
                else label = "记录 " + (i + 1);
            }
            LinearLayout card = card();
            LinearLayout heading = row();
            TextView headingLabel = text(label, 15, Color.rgb(21, 32, 39));
            headingLabel.setTypeface(null, Typeface.BOLD);
            heading.addView(headingLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String amountKey = "";
            for (String key : OwnerReportPresentation.AMOUNT_KEYS) {
                if (!row.has(key)) continue;
                amountKey = key;
                TextView amount = text(displayField(row, key), 20, green());
                amount.setTypeface(null, Typeface.BOLD);
                amount.setPadding(dp(8), 0, 0, 0);
                heading.addView(amount);
                break;
            }
            card.addView(heading);
            // Rows without document_type count as sales.
            boolean orderRow = !row.has("document_type")
                    || "SALE".equals(row.optString("document_type"));
            if (orderPrefix != null && orderRow
                    && !row.isNull("id") && !row.optString("id").isEmpty()
                    && !row.isNull("store_id") && !row.optString("store_id").isEmpty()) {
                String orderRoute = orderPrefix
                        + "&orderId=" + encode(row.optString("id"))
                        + "&detailStoreId=" + encode(row.optString("store_id"));
                heading.setFocusable(true);
                heading.setContentDescription("查看订单 " + label);
                heading.setOnClickListener(click -> openOnline(orderRoute, REPORT_ORDER_REQUEST));
            }
            boolean readable = !(getResources().getConfiguration().fontScale > 1.3f)
                    && windowWidthDp() >= 280;
            // One column for large fonts or very narrow windows, three from 600dp, two otherwise.
            int perRow = !readable
                    ? 1
                    : windowWidthDp() >= 600
                            ? 3
                            : 2;
            LinearLayout rowView = null;
            int count = 0;
            for (String[] def : OwnerReportPresentation.FIELDS) {
                String key = def[0];
                if (!row.has(key)
                        || key.equals(amountKey)
                        || key.equals(nameKey)
                        || (key.equals("store_name") && row.has("store_short_name"))) {
                    continue;
                }
                if (count % perRow == 0) {
                    rowView = row();
                    rowView.setGravity(Gravity.TOP);
                    card.addView(rowView);
                }
                LinearLayout item = column();
                item.setPadding(0, dp(6), dp(8), dp(2));
                item.addView(text(def[1], 12, gray()));
                item.addView(text(reportDisplayField(row, key), 14, Color.rgb(21, 32, 39)));
                rowView.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                count++;
            }
            if (rowView != null) {
                while (rowView.getChildCount() < perRow) {
                    rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
            JSONArray units = row.optJSONArray("units");
            if (units != null) for (int u = 0; u < units.length(); u++) {
                JSONObject unit = units.optJSONObject(u);
                if (unit != null) {
                    card.addView(text(unit.optString("unitCode") + " · " + unit.optString("barcode") + " · "
                            + format(unit, "effectivePriceCents", "money"), 13, gray()));
                }
            }
            parent.addView(card);
        }
    }
    /**
     * Searchable product or inventory list; each search or page change rebuilds the whole detail
     * page.
     */
    private void showCatalog(boolean inventory, int page, String query) {
        LinearLayout detail = detailBody(inventory ? "库存" : "商品");

        LinearLayout search = row();
        EditText searchField = new EditText(this);
        searchField.setSingleLine(true);
        searchField.setHint("搜索商品");
        searchField.setText(query);
        search.addView(searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button go = button("搜索", v -> showCatalog(inventory, 1, searchField.getText().toString()));
        search.addView(go);
        detail.addView(search);
        LinearLayout listHost = column();
        detail.addView(listHost);

        String resource = inventory ? "inventory" : "products";
        fetch(resource, "page=" + page + "&pageSize=50&q=" + encode(query), response -> {
            if (response == null) return;
            listHost.removeAllViews();
            JSONArray productRows = response.optJSONArray("products");
            drawRows(listHost, productRows == null ? response.optJSONArray("items") : productRows);

            JSONObject pagination = response.optJSONObject("pagination");
            if (pagination != null) {
                LinearLayout pager = row();
                if (page > 1) pager.addView(button("上一页", v -> showCatalog(inventory, page - 1, query)));
                pager.addView(text(
                        "第 " + page + " 页",
                        12,
                        gray()));
                if (page < catalogPageCount(pagination))
                    pager.addView(button("下一页", v -> showCatalog(inventory, page + 1, query)));
                listHost.addView(pager);
            }
        });
    }
    /**
     * Page count from page_count, else total_pages, else totalPages, else 1.
     */
    private static int catalogPageCount(JSONObject pagination) {
        return pagination.optInt("page_count",
                pagination.optInt("total_pages", pagination.optInt("totalPages", 1)));
    }
    /**
     * Loads 50 messages from offset; append keeps existing rows. Views tagged messages-footer are
     * removed before new rows are added, so the more and send buttons stay last.
     */
    private void renderMessages(LinearLayout list, int offset, boolean append) {
        fetch("messages", "limit=50&offset=" + offset, response -> {
            if (response == null) return;
            if (!append) list.removeAllViews();
            JSONArray items = response.optJSONArray("items");
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                if ("messages-footer".equals(list.getChildAt(i).getTag())) list.removeViewAt(i);
            }
            boolean empty = list.getChildCount() == 0 && (items == null || items.length() == 0);
            list.setGravity(empty ? Gravity.CENTER : Gravity.TOP);
            // An empty list takes the content height so the empty notice is centered.
            list.setMinimumHeight(empty ? Math.max(0, content.getHeight()) : 0);
            chrome.setUnread(response.optInt("unread_count"));
            if (empty) {
                TextView centered = text("暂无消息", 14, gray());
                centered.setGravity(Gravity.CENTER);
                centered.setTag("messages-footer");
                list.addView(centered);
            }
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject message = items.optJSONObject(j);
                    LinearLayout row = card();
                    String messageTitle = message.optString("title");
                    row.addView(title(messageTitle));
                    // The preview and the dialog fall back to "content" when "body" is absent.
                    String messageBody = message.optString("body", message.optString("content"));
                    TextView preview = text(messageBody, 14, gray());
                    preview.setMaxLines(3);
                    preview.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(preview);
                    row.addView(text(message.optString("sender_label") + " · "
                            + displayField(message, "created_at"), 11, gray()));
                    row.setOnClickListener(view -> {
                        new AlertDialog.Builder(this)
                                .setTitle(messageTitle)
                                .setMessage(messageBody)
                                .setPositiveButton("关闭", null)
                                .show();
                        markRead(message);
                    });
                    list.addView(row);
                }
            }
            // The more button loads from next_offset and appends.
            if (response.optBoolean("has_more")) {
                Button more = listButton("加载更多", view -> renderMessages(
                        list, response.optInt("next_offset"), true));
                more.setTag("messages-footer");
                list.addView(more);
            }
            if (bootstrap.optBoolean("canSendMessages")) {
                Button send = listButton("发送信息", view -> composeMessage());
                send.setTag("messages-footer");
                if (empty) {
                    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(160), dp(48));
                    sendParams.gravity = Gravity.CENTER_HORIZONTAL;
                    send.setLayoutParams(sendParams);
                }
                list.addView(send);
            }
        });
    }
    /**
     * Marks a message read on the server unless offline or already read; success refreshes the
     * messages page.
     */
    private void markRead(JSONObject message) {
        if (offline || !message.isNull("read_at")) return;
        int generation = epoch;
        String id = message.optString("id");
        worker.execute(() -> {
            try {
                if (generation != epoch) return;
                LocalApi.Response response = LocalApi.post(
                        "/k1-api/customer-messages/" + id + "/read", new JSONObject());
                runOnUiThread(() -> {
                    if (generation != epoch) return;
                    if (response.status == 401 || response.status == 403) {
                        invalidate();
                        validateSession();
                        return;
                    }
                    if (response.status >= 200 && response.status < 300 && response.body != null) {
                        try {
                            message.put("read_at", response.body.optString("read_at"));
                            refreshMessages();
                        } catch (Exception ignored) {}
                    }
                });
            } catch (Exception ignored) {}
        });
    }
    /**
     * Compose dialog sending a message to chosen recipient stores. The positive listener is
     * installed after the dialog shows, so validation errors keep it open.
     */
    private void composeMessage() {
        if (offline) { toast("请联网后发送消息"); return; }
        JSONArray stores = bootstrap.optJSONArray("messageRecipients");
        if (stores == null || stores.length() == 0) return;
        LinearLayout form = column();
        form.setPadding(dp(16), 0, dp(16), 0);
        EditText title = new EditText(this); title.setHint("标题"); title.setSingleLine(true);
        EditText body = new EditText(this); body.setHint("内容"); body.setMinLines(3);
        form.addView(title); form.addView(body); form.addView(text("接收门店", 14, gray()));
        CheckBox[] options = new CheckBox[stores.length()];
        for (int i = 0; i < options.length; i++) {
            options[i] = new CheckBox(this);
            options[i].setText(stores.optJSONObject(i).optString("name"));
            form.addView(options[i]);
        }
        ScrollView sheet = new ScrollView(this);
        sheet.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("发送信息").setView(sheet).setNegativeButton("取消", null)
                .setPositiveButton("发送", null)
                .create();
        // Identical content reuses its request id, so a retried send is not duplicated.
        final Map<String, String> requestIds = new HashMap<>();
        final int generation = epoch;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (generation != epoch) {
                        dialog.dismiss();
                        return;
                    }
                    JSONArray storeIds = new JSONArray();
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].isChecked()) storeIds.put(stores.optJSONObject(i).optString("id"));
                    }
                    if (storeIds.length() == 0 || title.getText().toString().trim().isEmpty()
                            || body.getText().toString().trim().isEmpty()) {
                        toast("请填写标题、内容并选择接收门店"); return;
                    }
                    try {
                    JSONObject payload = new JSONObject()
                            .put("title", title.getText().toString())
                            .put("body", body.getText().toString())
                            .put("storeIds", storeIds);
                    // The hash of title, body and stores selects the request id, so sending the
                    // same content again reuses its id.
                    String fingerprint = LocalCachePolicy.hash(payload.toString());
                    String requestId = requestIds.get(fingerprint);
                    if (requestId == null) {
                        requestId = UUID.randomUUID().toString();
                        requestIds.put(fingerprint, requestId);
                    }
                    payload.put("clientRequestId", requestId);
                    // Disabled until the send returns.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    worker.execute(() -> {
                        try {
                            if (generation != epoch) return;
                            LocalApi.Response response = LocalApi.post(
                                    "/k1-api/headquarters/customer-messages", payload);
                            runOnUiThread(() -> {
                                if (generation != epoch) return;
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                if (response.status == 401 || response.status == 403) {
                                    dialog.dismiss();
                                    invalidate();
                                    validateSession();
                                    return;
                                }
                                if (response.status >= 200 && response.status < 300) {
                                    dialog.dismiss();
                                    toast("已发送");
                                    refreshMessages();
                                } else {
                                    toast("发送未完成，请重试");
                                }
                            });
                        } catch (Exception ignored) {
                            runOnUiThread(() -> {
                                if (generation != epoch) return;
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                toast("发送未完成，请重试");
                            });
                        }
                    });
                    } catch (Exception ignored) {
                        toast("发送未开始，请重试");
                    }
                }));
        dialog.show();
    }

    /**
     * Drops cached messages and the page; rebuilds at once if tab 3 is showing.
     */
    private void refreshMessages() {
        cache.removeResource(scope, "messages");
        pages.remove(3);
        if (selected == 3) showTab(3);
    }
    /**
     * Account tab: profile, the bootstrap links other than logout, settings, update, notices and
     * logout.
     */
    private void renderMy(LinearLayout root) {
        JSONObject profile = bootstrap.optJSONObject("profile");
        if (profile != null) {
            LinearLayout card = card();
            card.addView(title(profile.optString("displayName")));
            card.addView(text(profile.optString("organizationName"), 14, gray()));
            root.addView(card);
        }
        JSONArray links = bootstrap.optJSONArray("myLinks");
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // The password link opens the account page instead of its own href.
            if (!link.optString("key").equals("logout")) root.addView(listButton(link.optString("label"),
                    v -> openOnline(link.optString("key").equals("password")
                            ? "/retail/account" : link.optString("href"))));
        }
        root.addView(listButton("设置", v -> showSettings()));
        root.addView(listButton("更新", v -> updater.checkManually()));
        root.addView(listButton("更新公告", v -> new AlertDialog.Builder(this)
                .setTitle("1.0.69 更新公告")
                .setMessage("首页关键指标移到销售日历上方，保留原有指标设置。")
                .setPositiveButton("关闭", null).show()));
        root.addView(listButton("关于", v -> new AlertDialog.Builder(this)
                .setTitle("K1 零售版").setMessage("当前版本 1.0.69")
                .setPositiveButton("关闭", null).show()));
        Button support = listButton("客服", v -> {});
        support.setEnabled(false); support.setTextColor(gray()); root.addView(support);
        root.addView(listButton("退出账号", v -> {
            // Local state is dropped first, then every cookie; login appears once removal is done
            // and flushed.
            invalidate();
            CookieManager.getInstance().removeAllCookies(ignored -> {
                CookieManager.getInstance().flush();
                showLogin();
            });
        }));
    }
    /**
     * Settings: display time zone, plus category settings when the daily report exists.
     */
    private void showSettings() {
        LinearLayout detail = detailBody("设置");
        detail.addView(title("显示时区"));
        LinearLayout timeZone = row();
        Button melbourne = button("澳洲", v -> {});
        Button shanghai = button("中国", v -> {});
        Runnable updateZone = () -> {
            String zone = DisplayTime.zone(this);
            melbourne.setSelected(zone.equals(DisplayTime.AUSTRALIA));
            shanghai.setSelected(zone.equals(DisplayTime.CHINA));
            melbourne.setTextColor(melbourne.isSelected() ? green() : gray());
            shanghai.setTextColor(shanghai.isSelected() ? green() : gray());
        };
        melbourne.setOnClickListener(v -> DisplayTime.select(this, DisplayTime.AUSTRALIA, () -> {
            // Pages are dropped so times redraw in the new zone.
            pages.clear();
            updateZone.run();
        }));
        shanghai.setOnClickListener(v -> DisplayTime.select(this, DisplayTime.CHINA, () -> {
            pages.clear();
            updateZone.run();
        }));
        timeZone.addView(melbourne, new LinearLayout.LayoutParams(0, dp(44), 1));
        timeZone.addView(shanghai, new LinearLayout.LayoutParams(0, dp(44), 1));
        detail.addView(timeZone); updateZone.run();
        if (!hasReport("DAILY")) return;
        // Category settings read the dashboard for a candidate mode and hand back its core
        // categories; after a change the ticket bump drops any dashboard read in flight and tab 0
        // is rebuilt.
        detail.addView(new OwnerCategorySettings(this, categoryPreference(), (mode, done, failed) ->
                fetch("dashboard", "dashboardCategoryGrouping=NAME&dashboardCategoryMode=" + mode, data -> {
                    JSONObject analytics = data == null ? null : data.optJSONObject("analytics");
                    JSONObject board = analytics == null ? null : analytics.optJSONObject("dashboard");
                    done.accept(board == null ? null : board.optJSONArray("coreCategories"));
                }, failed), () -> {
                    dashboardTicket++;
                    pages.remove(0);
                    dashboard = null;
                    showTab(0);
                }));
    }
    /**
     * Plain fact list from summary, or from the object itself when there is none.
     */
    private void drawFacts(LinearLayout parent, JSONObject facts) {
        JSONObject summary = facts.optJSONObject("summary");
        if (summary != null) facts = summary;
        LinearLayout card = card();
        String[] keys = {"net_sales_cents", "gross_sales_cents", "gross_profit_cents", "sales_cost_cents",
            "net_received_cents", "received_cents", "refunded_cents", "order_count",
            "quantity_pcs", "inventory_value_cents", "stock_pcs"};
        int count = 0;
        for (String key : keys) if (facts.has(key)) {
            card.addView(text(metricLabel(key) + "   "
                    + format(facts, key, key.endsWith("cents") ? "money" : "number"), 15, green()));
            count++;
        }
        if (count > 0) parent.addView(card);
    }

    private void drawRows(LinearLayout page, JSONArray rows) { drawRows(page, rows, true); }

    /**
     * Collapsible rows: the title comes from the first non-empty name-like field or the hour, and
     * details stay hidden until tapped. allMetrics false leaves out created_at and
     * current_stock_pcs.
     */
    private void drawRows(LinearLayout page, JSONArray rows, boolean allMetrics) {
        if (rows == null || rows.length() == 0) { page.addView(text("暂无记录", 14, gray())); return; }

        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            LinearLayout item = card();
            final LinearLayout details = column();
            String[] names = {"displayName", "name", "product_name", "display_name", "order_no", "order_number", "order_code", "store_name", "occurred_at", "date", "code"};
            String primary = "";
            
            // The first non-empty name-like field becomes the row title.
            for (int j = 0; j < names.length; j++) {
                final String k = names[j];
                if (!row.optString(k).isEmpty()) {
                    primary = row.optString(k);
                    break;
                }
            }

            if (primary.isEmpty() && row.has("hour")) primary = String.format(Locale.US, "%02d:00", row.optInt("hour"));

            LinearLayout summary = row();
            TextView title = text(primary, 14, Color.rgb(21, 32, 39));
            title.setTypeface(null, Typeface.BOLD);
            summary.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            final TextView arrow = text("⌄", 18, gray());
            summary.addView(arrow);

            summary.setMinimumHeight(dp(44));
            summary.setFocusable(true);
            summary.setContentDescription(primary + " · 明细");
            summary.setOnClickListener(v -> {
                boolean show = details.getVisibility() == View.GONE;
                details.setVisibility(show ? View.VISIBLE : View.GONE);
                arrow.setText(show ? "⌃" : "⌄");
            });
            item.addView(summary);

            String[] detailKeys = {"productCode", "product_code", "barcode", "payment_method", "event_type", "occurred_at", "created_at", "actor_name", "stockPcs", "quantity_pcs", "current_stock_pcs", "stock_pcs", "net_sales_cents", "sales_cents", "net_cents", "total_cents", "amount_cents", "refund_cents", "gross_profit_cents", "inventory_value_cents", "unit_price_cents", "selling_price_cents", "order_count"};
            for (int j = 0; j < detailKeys.length; j++) {
                String k = detailKeys[j];
                if (!allMetrics && (k.equals("created_at") || k.equals("current_stock_pcs"))) continue;
                if (row.has(k)) {
                    String label = metricLabel(k);
                    details.addView(text(label + "   " + displayField(row, k), 13, gray()));
                }
            }

            JSONArray units = row.optJSONArray("units");
            if (units != null) {
                for (int j = 0; j < units.length(); j++) {
                    JSONObject u = units.optJSONObject(j);
                    if (u != null) {
                        String line = u.optString("unitCode") + "   " + u.optString("barcode") + "   " + format(u, "effectivePriceCents", "money");
                        details.addView(text(line, 13, gray()));
                    }
                }
            }

            details.setVisibility(View.GONE);
            item.addView(details);
            page.addView(item);
        }
    }

    /**
     * Formats one field: null as a dash, cents as money, timestamps in the display time zone (raw
     * on parse failure), payment and event codes as labels.
     */
    private String displayField(JSONObject row, String k) {
        if (row.isNull(k)) return "—";
        if (k.endsWith("cents")) {
            return format(row, k, "money");
        }

        String v = row.optString(k);
        if (k.equals("created_at") || k.equals("occurred_at")) {
            try {
                return DisplayTime.format(v, DisplayTime.zone(this), "MM-dd HH:mm");
            } catch (Exception e) {
            }
        }

        switch(v) {
            case "CASH": if(k.equals("payment_method")) return "现金";
            case "CARD": if(k.equals("payment_method")) return "刷卡";
            case "QR": if(k.equals("payment_method")) return "扫码";
            case "VOUCHER": if(k.equals("payment_method")) return "券";
            case "OTHER": if(k.equals("payment_method")) return "其他";
        }
        if (k.equals("event_type")) {
            if (v.equals("SALE")) return "销售";
            if (v.equals("RETURN")) return "退货";
            if (v.equals("PAYMENT")) return "收款";
            if (v.equals("REFUND")) return "退款";
        }
        return v;
    }

    /**
     * Example: 123456 as money gives 1,234.56, 0.125 as percent 12.5%, 1234.6 as number 1,235.
     * Missing, null or non-finite values give a dash.
     */
    private static String format(JSONObject row, String key, String kind) {
        if (!row.has(key) || row.isNull(key)) return "—";
        double value = row.optDouble(key, Double.NaN);
        if (!Double.isFinite(value)) return "—";
        if (kind.equals("money")) return String.format(Locale.US, "%,.2f", value / 100);
        if (kind.equals("percent")) return String.format(Locale.US, "%.1f%%", value * 100);
        return String.format(Locale.US, "%,.0f", value);
    }

    /**
     * Unknown keys are shown as themselves.
     */
    private static String metricLabel(String key) {
        switch (key) {
            case "sales_cents": case "net_sales_cents": case "netSalesCents": return "净销售";
            case "current_stock_pcs": case "stock_pcs": case "stockPcs": return "库存";
            case "net_cents": case "amount_cents": case "total_cents": return "金额";
            case "received_cents": case "net_received_cents": return "实收";
            case "refund_cents": case "refunded_cents": return "退款";
            case "sales_cost_cents": return "销售成本";
            case "gross_profit_cents": case "grossProfitCents": return "销售毛利";
            case "inventory_value_cents": case "inventoryValueCents": return "库存金额";
            case "quantity_pcs": case "standardQuantityPcs": case "salesQuantityPcs": return "数量";
            case "order_count": return "订单数";
            case "productCode": case "product_code": return "商品代码";
            case "barcode": return "条码";
            case "event_type": return "类型";
            case "occurred_at": case "created_at": return "时间";
            case "actor_name": return "员工";
            case "gross_sales_cents": return "销售额";
            case "payment_method": return "支付方式";
            case "selling_price_cents": case "unit_price_cents": return "售价";
            default: return key;
        }
    }

    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    /**
     * White rounded card with default margins already set as its layout params.
     */
    private LinearLayout card() { LinearLayout v = column(); v.setPadding(dp(12), dp(9), dp(12), dp(9)); v.setBackground(shape(Color.WHITE, 14)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(4), 0, dp(4)); v.setLayoutParams(p); return v; }
    private void addWeighted(LinearLayout row, View v) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), dp(6), dp(3), dp(6)); row.addView(v, p); }

    /**
     * Text passes through DisplayTime.text before display.
     */
    private TextView text(String value, int sp, int color) { TextView v = new TextView(this); v.setText(DisplayTime.text(this, value)); v.setTextSize(sp); v.setTextColor(color); v.setPadding(0, dp(2), 0, dp(2)); return v; }
    private TextView title(String value) { TextView v = text(value, 18, Color.rgb(21, 32, 39)); v.setTypeface(null, Typeface.BOLD); return v; }
    /**
     * Shrinks text in 1sp steps between minSp and maxSp to keep one line.
     */
    private void fitSingleLine(TextView view, int minSp, int maxSp) {
        view.setMaxLines(1);
        view.setHorizontallyScrolling(false);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    private Button listButton(String value, View.OnClickListener listener) {
        Button button = button(value, listener);
        fitSingleLine(button, 11, 14);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.setMargins(0, dp(4), 0, dp(4));
        button.setLayoutParams(params);
        return button;
    }
    /**
     * Green text when enabled, light gray when disabled.
     */
    private Button button(String value, View.OnClickListener listener) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{Color.rgb(188, 198, 194), green()})); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(6), dp(4), dp(6), dp(4)); b.setStateListAnimator(null); b.setElevation(0); b.setBackground(shape(Color.WHITE, 12)); b.setOnClickListener(listener); return b; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), Color.rgb(225, 231, 227)); return d; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int windowWidthDp() { return getResources().getConfiguration().screenWidthDp; }
    private int contentWidthDp() { return Math.max(160, windowWidthDp() - 24); }
    /**
     * Example: 336dp of content with 80dp tiles fits 4, capped at maxColumns.
     */
    private int gridCapacity(int minTileDp, int maxColumns) { return Math.max(1, Math.min(maxColumns, contentWidthDp() / Math.max(48, minTileDp))); }
    // Spreads items evenly over the fewest rows that fit maxColumns.
    private int balancedColumns(int itemCount, int maxColumns) {
        if (itemCount <= 0) return 1;
        // Example: 7 items with 4 per row need 2 rows, so 4 columns: rows of 4 and 3.
        int rows = (itemCount + maxColumns - 1) / maxColumns;
        return Math.max(1, (itemCount + rows - 1) / rows);
    }
    /**
     * True when each of the columns would be wider than maxTileDp.
     */
    private boolean capTileWidth(int columns, int maxTileDp) { return columns > 0 && contentWidthDp() / columns > maxTileDp; }
    private int green() { return Color.rgb(0, 112, 92); }
    private int gray() { return Color.rgb(112, 123, 128); }
    private void toast(String value) { if (!isFinishing()) Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
    /**
     * An open category table handles back itself; another detail returns to its tab; tab 0
     * finishes the activity; other tabs return to tab 0.
     */
    private void goBack() {
        if (detailOpen && categoryTable != null) { categoryTable.back(); return; }
        if (detailOpen) showTab(selected);
        else if (selected == 0) finish();
        else showTab(0);
    }
    @Override public void onBackPressed() { goBack(); }
    /**
     * UTF-8 is always supported, so the checked exception is rethrown unchecked.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); } }

    /**
     * Tree row that draws its own connector lines: level is the depth, last whether the row ends
     * its group, and ancestorLast whether each ancestor ended its own group.
     */
    private final class TreeRowLayout extends LinearLayout {
        private final int level;
        private final boolean last;
        private final boolean[] ancestorLast;

        TreeRowLayout(int level, boolean last, boolean[] ancestorLast) {
            super(OwnerActivity.this);
            this.level = level;
            this.last = last;
            this.ancestorLast = ancestorLast;
            // LinearLayout skips drawing itself by default; this enables onDraw.
            setWillNotDraw(false);
        }

        // Draws tree connector lines: a vertical line for each ancestor that still has siblings below,
        // plus the elbow for this row.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (level <= 0) return;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(152, 170, 163));
            paint.setStrokeWidth(Math.max(2, dp(1)));
            float indent = dp(16);
            float left = dp(12);
            float start = dp(6);
            float mid = Math.round(getHeight() / 2f);
            if (ancestorLast != null) {
                for (int ancestor = 1; ancestor < level; ancestor++) {
                    int parent = ancestor - 1;
                    if (parent < ancestorLast.length && !ancestorLast[parent]) {
                        // Example with indent 16dp, left 12dp and start 6dp: the line for ancestor
                        // index 0 sits at 18dp, for index 1 at 34dp.
                        float continuing = Math.round(parent * indent + left + start);
                        canvas.drawLine(continuing, 0, continuing, getHeight(), paint);
                    }
                }
            }
            // Elbow for this row: down to the middle, then across. Example: level 3 starts at 50dp
            // and runs to 57dp.
            float x = Math.round((level - 1) * indent + left + start);
            canvas.drawLine(x, 0, x, mid, paint);
            canvas.drawLine(x, mid, Math.round(left + level * indent - dp(3)), mid, paint);
            // Rows with siblings below continue the line to the bottom.
            if (!last) canvas.drawLine(x, mid, x, getHeight(), paint);
        }
    }
}
