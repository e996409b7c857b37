package com.alratix.owner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.time.DateTimeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
  /**
   * A single thread keeps login submissions in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final ExecutorService cacheWorker = Executors.newSingleThreadExecutor();
  private final ExecutorService readWorker = Executors.newFixedThreadPool(2);
  private final Map<Integer, ScrollView> pages = new HashMap<>();
  private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
  private OwnerChrome chrome;
  private CategoryTableView categoryTable;
  private Bundle pendingCategorySelection;
  private SavedLogin savedLogin;
  private LocalCache cache;
  private FrameLayout content;
  private TextView status;
  private View firstRead;
  private SalesCalendarView salesCalendar;
  private JSONObject bootstrap;
  private JSONObject dashboard;
  private JSONObject workspaceTree;
  private JSONObject flowData;
  private LinearLayout renderedDashboardCards;
  private LinearLayout todayFacts;
  private String scope = "";
  private String fingerprint = "";
  private String store = "";
  private String warehouse = "";
  private String warehouseName = "";
  private String flowWarehouse = "";
  private String workspaceMode = "STORE";
  private String profitCenter = "";
  private String profitCenterName = "";
  private String branch = "";
  private String branchName = "";
  private String day = "";
  private String through = "";
  private String today = "";
  private String renderedDashboard = "";
  private String prevWorkspaceMode = "";
  private String prevWorkspaceStore = "";
  private String prevWorkspaceCenter = "";
  private String prevWorkspaceBranch = "";
  private String prevWorkspaceWarehouse = "";
  private String prevWorkspaceWarehouseName = "";
  private String prevWorkspaceCenterName = "";
  private String prevWorkspaceBranchName = "";
  private int prevWorkspaceTab;
  private boolean followsToday = true;
  private int selected;
  private long lastValidated;
  private long sessionExpiresAt;
  /**
   * This is volatile because worker threads compare it with a captured token after the login and
   * before the remote read.
   */
  private volatile int epoch;
  private boolean detailOpen;
  private boolean forceRefresh;
  private boolean validating;
  private boolean workspaceSwitchPending;
  private boolean pendingChooseStore;
  private boolean loginOpen;
  private boolean mobileEntryOpened;
  private boolean awaitingFirstRead;
  private boolean offline;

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
    showTab(selected = prevWorkspaceTab);
  }

  private void selectWorkspace(String mode, String storeId) {
    // Bumping the epoch first makes callbacks of reads already in flight fail their version check.
    // This covers both the cache-read and remote-read callbacks, since the pending set is cleared
    // next.
    epoch++;
    pending.clear();
    // This must run before any field changes so restoreWorkspace can return to the previous
    // selection.
    rememberWorkspace();
    workspaceMode = mode;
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
    validateSession();
  }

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

  private void syncStatus(JSONObject response) {
    setStatus(offline ? "离线 · 正在显示本地数据" : "");
  }

  private void setStatus(String message) {
    status.setText(message);
    // The status line stays hidden while the login screen is open, even when it has text.
    status.setVisibility(message.isEmpty() || loginOpen ? View.GONE : View.VISIBLE);
  }

  private void setBusinessChrome(boolean visible) {
    chrome.setVisible(visible);
  }

  private void showFirstRead() {
    awaitingFirstRead = true;
    if (firstRead == null) firstRead = new OwnerLoadingView(this);
    // Adding a view that already has a parent throws, so the loading view is attached only when it
    // is not already in content.
    if (firstRead.getParent() != content) {
      content.addView(firstRead, new FrameLayout.LayoutParams(-1, -1));
    }
    setBusinessChrome(false);
  }

  private void finishFirstRead() {
    if (firstRead != null && firstRead.getParent() == content) content.removeView(firstRead);
    firstRead = null;
    awaitingFirstRead = false;
    setBusinessChrome(bootstrap != null && !loginOpen);
  }

  private void finishFirstReadIfReady() {
    // The loading overlay stays until both the dashboard and a finished calendar are present.
    if (awaitingFirstRead && dashboard != null && salesCalendar != null && !salesCalendar.loading()) {
      finishFirstRead();
    }
  }

  private void hideBusiness() {
    // This finishes the first read before clearing views, so awaitingFirstRead is not left true.
    finishFirstRead();
    content.removeAllViews();
  }

  private void clearPrivateChrome() {
    chrome.clear();
    pendingChooseStore = false;
  }

  private boolean currentSession(String session) {
    return WebSessionPolicy.sameAccount(session, LocalCachePolicy.sessionFingerprint(
      CookieManager.getInstance().getCookie("https://owner-shop.example")));
  }

  /**
   * A stale epoch or a different scope drops the result silently. A changed account cookie clears
   * all state and revalidates before dropping it.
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

  private void invalidate() {
    // The epoch bump and the cache clear are made under the cache lock together. Any code that
    // also locks the cache sees both or neither.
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

  private void showLogin() {
    // This guard prevents stacking a second login screen.
    if (loginOpen) return;
    loginOpen = true;
    setBusinessChrome(false);
    status.setVisibility(View.GONE);
    ScrollView scroll = new ScrollView(this);
    LinearLayout root = column();
    root.setPadding(dp(24), dp(40), dp(24), dp(24));
    scroll.addView(root);
    root.addView(text("登录 K1", 28, 0xff000000));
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
    // This keeps the password out of the view's saved instance state.
    password.setSaveEnabled(false);
    root.addView(password);
    SavedLogin.Account saved = savedLogin.read();
    if (saved != null) {
      organization.setText(saved.organization);
      user.setText(saved.username);
      password.setText(saved.password);
    }
    TextView error = text("", 14, 0xffae2b2b);
    root.addView(error);
    // The listener is attached below because it needs to reference submit itself.
    Button submit = button("登录", v -> {});
    root.addView(submit);
    submit.setOnClickListener(v -> {
    String employee = user.getText().toString().trim();
    String secret = password.getText().toString();
    String company = organization.getText().toString().trim();
    if (employee.isEmpty() || secret.isEmpty()) { error.setText("请填写员工账号和密码"); return; }
    // This captures the epoch at submit time. If invalidate or a workspace switch runs meanwhile,
    // the login result is ignored and no credentials are saved.
    int token = epoch;
    submit.setEnabled(false);
    error.setText("");
    worker.execute(() -> {
    try {
    LocalApi.LoginResponse res = LocalApi.login(company, employee, secret);
    // Credentials are saved only for an accepted login whose epoch is still current. This runs on
    // the worker thread, off the UI thread.
    boolean stored = res.accepted && token == epoch && savedLogin.save(company, employee, secret);
    runOnUiThread(() -> {
    if (token != epoch) return;
    submit.setEnabled(true);
    if (!res.accepted) {
      // The failure code is read from the "error" query parameter of the redirect location, when
      // there is one.
      String code = res.location == null ? null : Uri.parse(res.location).getQueryParameter("error");
      error.setText(LoginFailure.responseMessage(res.status, code));
      return;
    }
    if (!stored) toast("登录成功，但账号密码未能保存，请下次重新输入");
    password.setText("");
    // Each setCookie call reports back asynchronously, so this counter lets only the last callback
    // flush and revalidate. With an empty cookie list no callback ever runs, and the login screen
    // stays open.
    AtomicInteger remaining = new AtomicInteger(res.cookies.size());
    for (String item : res.cookies) CookieManager.getInstance().setCookie("https://owner-shop.example", item,
      value -> { if (remaining.decrementAndGet() == 0 && token == epoch) {
    CookieManager.getInstance().flush();
        loginOpen = false;
        lastValidated = 0L;
        validateSession(); }});
    });
    } catch (Exception exception) {
      LoginFailure failure = LoginFailure.from(exception, "CLIENT");
      Log.w("K1Login", failure.diagnostic());
      runOnUiThread(() -> { if (token == epoch) { submit.setEnabled(true); error.setText(failure.getMessage()); } });
    }
    });
    });
    root.addView(button("首次激活 / 忘记密码", v -> openOnline("/store/recover?mobileApp=1")));
    content.removeAllViews();
    content.addView(scroll);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request == 10) { loginOpen = false; lastValidated = 0L; }
    if (request == 22) {
      lastValidated = 0L;
      // && binds tighter than ||, so this reads: no data, or no nativeTab, no expired session and
      // no different storeId. Only results carrying one of those three fall through to the
      // request-20 handling.
      if (data == null || !data.hasExtra("nativeTab") && !data.getBooleanExtra("sessionExpired", false)
        && (!data.hasExtra("storeId") || store.equals(data.getStringExtra("storeId")))) {
        forceRefresh = true;
        return;
      }
      request = 20;
    }
    if (request == 21) {
      lastValidated = 0L;
      if (data == null || !data.hasExtra("nativeTab") && !data.getBooleanExtra("sessionExpired", false)
        && (!data.hasExtra("storeId") || store.equals(data.getStringExtra("storeId")))) {
        return;
      }
      request = 20;
    }
    if (request == 20) {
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
        // The store changes only outside warehouse mode, and then either when the id differs or in
        // headquarters mode, even with the same id.
        if (storeId != null && !isWarehouseMode() && (!storeId.equals(store) || isHeadquarters())) {
          workspaceMode = "STORE";
          store = storeId;
          pages.clear();
          dashboard = null;
          salesCalendar = null;
          forceRefresh = true;
          storeChanged = true;
        }
        // The tab index is clamped to 0..4, so 7 becomes 4 and -1 becomes 0.
        selected = Math.max(0, Math.min(4, data.getIntExtra("nativeTab", selected)));
        pendingChooseStore = data.getBooleanExtra("chooseStore", false);
        String from = data.getStringExtra("from");
        String to = data.getStringExtra("through");
        if (from != null) {
          // A missing or empty end date makes the range a single day.
          if (to == null || to.isEmpty()) to = from;
          try {
            if (OwnerDashboardPeriod.validRange(from, to)) {
              day = from;
              through = to;
              followsToday = from.equals(today) && through.equals(today);
              // Only pages 0 and 2 are dropped so they rebuild for the new period. The other tabs
              // keep their views.
              pages.remove(0);
              pages.remove(2);
              dashboard = null;
            }
          } catch (DateTimeException ignored) {
            // Malformed dates leave the current period unchanged.
          }
        }
      }
      // The cached view is reshown only for the same store and a session still allowed offline.
      // Otherwise business content is removed.
      if (!storeChanged && bootstrap != null && LocalCachePolicy.offlineAllowed(fingerprint,
        LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie("https://owner-shop.example")),
        sessionExpiresAt, System.currentTimeMillis())) {
        setBusinessChrome(true);
        showTab(selected, false);
      } else {
        hideBusiness();
      }
    }
  }

  private void openOnline(String href) {
    openOnline(href, 20);
  }

  private void openOnline(String href, int requestCode) {
    if (!LocalCachePolicy.allowedOperation(href)) {
      toast("该功能不可在零售版打开");
      return;
    }
    // Recovery opens without a result, so onActivityResult never sees it.
    if (href.startsWith("/store/recover")) {
      startActivity(new Intent(this, NativeRecoveryActivity.class));
      return;
    }
    // Retail pages open only while the stored session still passes the offline check. Otherwise
    // all state is cleared and login is shown.
    if (href.startsWith("/retail") && !LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie("https://owner-shop.example")),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    lastValidated = 0L;
    startActivityForResult(new Intent(this, NativeBusinessActivity.class).putExtra("storeId", store)
      .putExtra("cacheScope", scope).putExtra("sessionFingerprint", fingerprint).putExtra("href", href), requestCode);
  }

  private void showTab(int tab) {
    // This is computed before showTab builds the page. Only an already-built Today page is
    // refetched here, because a new page renders itself.
    boolean reopenToday = tab == 0 && bootstrap != null && pages.containsKey(0);
    showTab(tab, false);
    if (reopenToday && todayFacts != null && salesCalendar != null) {
      fetchDashboard(todayFacts, true);
      salesCalendar.refresh(today);
    }
  }

  private void showTab(int tab, boolean refresh) {
    long start = OwnerReadTrace.start();
    selected = tab;
    detailOpen = false;
    categoryTable = null;
    chrome.select(tab);
    if (bootstrap == null) return;
    if (!LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie("https://owner-shop.example")),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    // Without the DAILY report, tab 0 shows only a shortcut to the workbench. That view is never
    // cached in pages.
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
      if (tab == 0) renderToday(root);
      else if (tab == 1) renderWorkbench(root);
      else if (tab == 2) renderReports(root);
      else if (tab == 3) renderMessages(root, 0, false);
      else renderMy(root);
    }
    if (content.getChildAt(0) != page) {
      content.removeAllViews();
      content.addView(page, new FrameLayout.LayoutParams(-1, -1));
    }
    if (refresh) requestRefresh();
    OwnerReadTrace.end("tab", "navigation", start, tab);
  }

  private boolean hasReport(String value) {
    JSONArray reports = bootstrap.optJSONArray("reports");
    if (reports != null) {
      for (int i = 0; i < reports.length(); i++) {
        if (reports.optJSONObject(i).optString("value").equals(value)) return true;
      }
    }
    return false;
  }

  private void fetch(String resource, String extra, Consumer<JSONObject> done) {
    fetch(resource, extra, done, null);
  }

  private void fetch(String resource, String extra, Consumer<JSONObject> done, Consumer<String> failed) {
    // The refresh flag defaults to forceRefresh.
    fetch(resource, extra, done, failed, forceRefresh);
  }

  private void fetch(String resource, String extra, Consumer<JSONObject> done, Consumer<String> failed,
      boolean refresh) {
    long start = OwnerReadTrace.start();
    if (!LocalCachePolicy.offlineAllowed(fingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie("https://owner-shop.example")),
      sessionExpiresAt, System.currentTimeMillis())) {
      invalidate();
      showLogin();
      return;
    }
    // Calendar queries carry no from/through range, only the workspace and the extra part.
    String query = "resource=" + resource + workspaceQuery()
      + (resource.equals("calendar") ? "" : "&from=" + encode(day) + "&through=" + encode(through))
      + (extra.isEmpty() ? "" : "&" + extra);
    // These values are captured now, because the background steps must compare against the state
    // at request time.
    String cacheScope = scope;
    String session = fingerprint;
    String from = day;
    String to = through;
    int version = epoch;
    // The key starts with the epoch, so a read started before a workspace switch or invalidate
    // never shares an entry with one started after it. For example, epoch 3 and scope "s1" give
    // "3:s1:resource=...".
    String key = version + ":" + cacheScope + ":" + query;
    OwnerReadRequests.Request<JSONObject> request = pending.start(key, done, failed);
    // When start returns null, nothing is queued for this call.
    if (request == null) return;
    cacheWorker.execute(() -> {
      OwnerReadTrace.end("cache-queue", resource, start, 0);
      long cacheStart = OwnerReadTrace.start();
      JSONObject cached = cache.read(cacheScope, query);
      OwnerReadTrace.end("cache", resource, cacheStart, cached == null ? 0 : 1);
      // A cached copy is published immediately, even when a remote read follows. The caller may
      // therefore receive data twice.
      if (cached != null) {
        runOnUiThread(() -> {
          if (requestActive(version, session, cacheScope)) {
            syncStatus(cached);
            request.publish(cached.optJSONObject("data"));
          }
        });
      }
      // Offline, no remote read happens. A missing cache entry goes to the failure handler, and
      // the toast appears only when fail returns false.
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
      // The reuse decision takes the refresh flag and the cached sync time. Whenever the cache is
      // reused, the request is finished here and never reaches the network.
      if (cached != null
        && LocalCachePolicy.reuseResponse(resource, refresh, LocalCache.syncedAt(cached), System.currentTimeMillis())) {
        runOnUiThread(() -> pending.finish(key, request));
        return;
      }
      // This rechecks the epoch after the cache read, so a switch made meanwhile skips the remote
      // read.
      if (version != epoch) {
        runOnUiThread(() -> pending.finish(key, request));
        return;
      }
      // Month calendar reads resume from the cached sync cursor.
      boolean calendar = resource.equals("calendar") && extra.startsWith("month=");
      // An empty cursor, meaning no cached calendar, is sent as "start".
      String cursor = calendar ? CalendarSync.cursor(cached) : "";
      String remoteQuery = query
        + (calendar ? "&calendarSync=" + encode(cursor.isEmpty() ? "start" : cursor) : "");
      // Remote reads run on a pool of two, so at most two overlap, while cache reads stay
      // serialized on cacheWorker.
      readWorker.execute(() -> readRemote(version, resource, from, to, key, request, start, remoteQuery,
        cacheScope, query, cached, session, calendar, cursor));
    });
  }
}
