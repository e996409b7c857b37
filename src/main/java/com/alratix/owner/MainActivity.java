/*
 * Hosts the app's web pages in a WebView and routes every main-frame load through an origin and
 * path check, sending foreign links to other apps and disallowed paths back to HOME. A launch URL
 * under "/retail" starts a protected operation: the page stays hidden until a background bootstrap
 * request confirms the cookie session still matches the fingerprint, scope and store from the
 * intent, and a mismatch, a 401 or a 403 closes the activity. Links to native destinations finish
 * the activity with a result naming a tab. Web camera requests, file uploads, exports sent over
 * message bridges and downloads are handled alongside, and epoch counters discard async results
 * that arrive too late.
 */
package com.alratix.owner;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Entry URL loaded by default and the origin that trusted() compares every URL against.
   */
  private static final String HOME = BuildConfig.ENTRY_URL;
  /**
   * Request codes: PICK_UPLOAD and SAVE_EXPORT come back in onActivityResult, QUICK_COUNT_CAMERA
   * and UPLOAD_CAMERA in onRequestPermissionsResult.
   */
  private static final int PICK_UPLOAD = 1001, SAVE_EXPORT = 1002, QUICK_COUNT_CAMERA = 1003, UPLOAD_CAMERA = 1004;
  private WebView web;
  private ProgressBar progress;
  private LinearLayout errorPanel;
  /**
   * The page's file chooser callback, held until a picker returns; chooseUpload answers an older
   * one with null before replacing it, and onDestroy answers any leftover.
   */
  private ValueCallback<Uri[]> uploadCallback;
  /**
   * Decoded export bytes waiting for the user to pick a save location; while non-null, a second
   * export is refused.
   */
  private byte[] pendingExport;
  /**
   * URL of the last page whose load started; the retry button reloads it and verifySession takes
   * the highlighted business tab from its path.
   */
  private String retryUrl = HOME;
  /**
   * Set by showLoadError and cleared on the next page start; while set, onPageFinished skips its
   * work and camera requests are refused.
   */
  private boolean loadFailed;
  /**
   * While true, the first load of "/platform" is redirected to HOME; a finished "/retail" page
   * clears it and "/store-login" sets it again.
   */
  private boolean ownerLandingPending = true;
  /**
   * True when the launch target's path starts with "/retail"; it turns on session checks, the
   * title bar and the native hand-off paths.
   */
  private boolean protectedOperation;
  /**
   * One-way flag set by closePrivateOperation, returnToNative and onDestroy; afterwards page
   * starts are stopped and pending callbacks return early.
   */
  private boolean operationClosed;
  /**
   * Stays false until the WebView is configured, so verifySession does nothing on the
   * outdated-WebView screen, where onCreate returns before this point.
   */
  private boolean webReady;
  /**
   * The first load, run once by startInitialOperation; while it is non-null, verifySession treats
   * the check as the initial entry.
   */
  private Runnable initialOperation;
  /**
   * Only one session check runs at a time; calls made while one is in flight are dropped, not
   * queued, so their callbacks never run.
   */
  private boolean sessionChecking;
  /**
   * True while the store-selection form post is in flight, so the blank page at API_ORIGIN +
   * "/retail" is neither treated as a navigation nor verified.
   */
  private boolean selectingStore;
  /**
   * Bumped by each session check and by every close; a background result whose captured epoch
   * differs is ignored.
   */
  private int sessionEpoch;
  /**
   * Single thread, so session and camera bootstrap requests run one at a time in submission order;
   * it is shut down in onDestroy.
   */
  private final ExecutorService sessionWorker = Executors.newSingleThreadExecutor();
  /**
   * Fingerprint, cache scope and store id come from the launching intent and are compared with the
   * live cookie and the bootstrap response.
   */
  private String expectedFingerprint = "";
  private String expectedScope = "";
  private String selectedStore = "";
  /**
   * Text of the downloads.js asset, injected at document start where supported and again after
   * each finished trusted page.
   */
  private String downloadScript;
  private String updateBridgeScript;
  private TextView businessTitle;
  private OwnerChrome chrome;
  private AndroidAppUpdater updater;
  /**
   * A page's camera request held while the session and the runtime permission are checked; it is
   * later granted, denied by cancelCameraRequest, or dropped when the page cancels it.
   */
  private PermissionRequest pendingCameraRequest;
  /**
   * True while a background camera bootstrap request is in flight, so verifyCameraSession does not
   * start a second one.
   */
  private boolean cameraSessionChecking;
  /**
   * True while the system camera permission dialog is open; onPause then keeps the pending
   * request, since the dialog itself pauses the activity.
   */
  private boolean cameraRuntimeRequestPending;
  /**
   * Set by onResume and cleared by onPause; camera access is only granted while the activity is in
   * the foreground.
   */
  private boolean cameraForeground;
  /**
   * Set after a grant, so stopCameraCapture only injects its track-stopping script when capture
   * was actually allowed.
   */
  private boolean cameraCaptureActive;
  /**
   * Bumped on cancel; a camera check that finishes under an older epoch is ignored.
   */
  private int cameraRequestEpoch;

  /**
   * Content URI of the temporary photo file, returned to the page when the camera app reports
   * success without a data URI.
   */
  private Uri cameraOutput;
  /**
   * Chooser parameters kept while the UPLOAD_CAMERA permission dialog is open, so the picker can
   * open once the user answers.
   */
  private WebChromeClient.FileChooserParams pendingUploadParams;

  /**
   * Builds the whole view tree in code; if the WebView's Chromium major version is known and below
   * 111 it shows an update screen instead, otherwise it configures settings, bridges and clients
   * and starts the first load, behind a session check for protected operations.
   */
  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String requestedUrl = getIntent().getStringExtra("url");
    // Early estimate taken from the raw extra, needed before the title bar is built; it is
    // recomputed after the URL has been validated.
    protectedOperation = requestedUrl != null && Uri.parse(requestedUrl).getPath() != null && Uri.parse(requestedUrl).getPath().startsWith("/retail");
    expectedFingerprint = getIntent().getStringExtra("sessionFingerprint");
    expectedScope = getIntent().getStringExtra("cacheScope");
    selectedStore = getIntent().getStringExtra("storeId");
    // A missing store id becomes "", which later means no store selection and the all-stores
    // label.
    if (selectedStore == null) selectedStore = "";
    FrameLayout content = new FrameLayout(this);
    content.setBackgroundColor(Color.rgb(243, 246, 244));
    web = new WebView(this);
    content.addView(web, new FrameLayout.LayoutParams(-1, -1));
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // A 3dp horizontal progress strip laid over the top edge of the page.
    content.addView(progress, new FrameLayout.LayoutParams(-1, dp(3), Gravity.TOP));

    errorPanel = new LinearLayout(this); errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setGravity(Gravity.CENTER); errorPanel.setPadding(dp(24), dp(24), dp(24), dp(24));
    errorPanel.setBackgroundColor(Color.rgb(243, 246, 244));
    TextView message = new TextView(this); message.setText("暂时无法打开 K1 零售版\n请检查网络后重试"); message.setTextSize(18); message.setGravity(Gravity.CENTER);
    errorPanel.addView(message);
    Button retry = new Button(this); retry.setText("重新加载");
    retry.setOnClickListener(v -> {
      // Retry re-verifies the session first; if the first load never ran, it runs that load, so
      // the store selection still happens, otherwise it reloads retryUrl.
      if (protectedOperation) verifySession(() -> { if (initialOperation != null) startInitialOperation(); else web.loadUrl(retryUrl); });
      else web.loadUrl(retryUrl);
    });
    errorPanel.addView(retry); errorPanel.setVisibility(View.GONE);
    content.addView(errorPanel, new FrameLayout.LayoutParams(-1, -1));

    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setBackgroundColor(Color.WHITE);
    // The first callback asks for tab 1 with the store chooser, the second reloads after
    // verification, and the third forwards a tab index.
    chrome = new OwnerChrome(this, () -> requestNativeNavigation(1, true), () -> {
      if (protectedOperation) verifySession(() -> web.reload());
      else web.reload();
    }, tab -> requestNativeNavigation(tab, false));
    screen.addView(chrome.header);
    // The title bar exists only for protected operations, so businessTitle stays null otherwise
    // and updateBusinessTitle returns early.
    if (protectedOperation) {
      LinearLayout titleBar = new LinearLayout(this);
      titleBar.setGravity(Gravity.CENTER_VERTICAL); titleBar.setPadding(dp(12), 0, dp(12), 0);
      Button back = new Button(this); back.setText("‹ 返回"); back.setAllCaps(false); back.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); back.setMinWidth(0); back.setMinimumWidth(0); back.setPadding(0, 0, dp(10), 0); back.setTextColor(Color.rgb(51,65,85)); back.setBackgroundColor(Color.TRANSPARENT);
      back.setOnClickListener(v -> goBackOrFinish()); titleBar.addView(back, new LinearLayout.LayoutParams(dp(68), dp(44)));
      businessTitle = new TextView(this); businessTitle.setTextSize(15); businessTitle.setTextColor(Color.rgb(15,23,42)); businessTitle.setTypeface(null, Typeface.BOLD); businessTitle.setSingleLine(); businessTitle.setEllipsize(TextUtils.TruncateAt.END);
      titleBar.addView(businessTitle, new LinearLayout.LayoutParams(0, -2, 1)); screen.addView(titleBar);
    }
    screen.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
    screen.addView(chrome.nav);
    // The chrome stays hidden until a session check that is not the initial entry succeeds.
    chrome.setVisible(false);
    setContentView(screen);
    getWindow().setStatusBarColor(Color.rgb(23,61,92)); getWindow().setNavigationBarColor(Color.WHITE);
    updater = new AndroidAppUpdater(this);
    // On API 30 and up the window draws edge to edge, so the root pads itself: sides and top by
    // system bars and cutout, bottom by the larger of the bar and the keyboard, e.g. a 48px bar
    // and an 800px keyboard give 800px, keeping the page above the keyboard.
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setDecorFitsSystemWindows(false);
      screen.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
        int bottom = Math.max(bars.bottom, keyboard.bottom);
        v.setPadding(bars.left, bars.top, bars.right, bottom);
        return insets;
      });
    }
    PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(this);
    // With no reported WebView package, major stays 0 and the version gate below is skipped.
    int major = webViewPackage == null ? 0 : OwnerNavigationPolicy.chromiumMajor(webViewPackage.versionName);
    // For example, a major version of 110 shows the update panel, while 111 or above continues to
    // normal setup.
    if (major > 0 && major < 111) {
      message.setText("当前 WebView 内核版本为 " + major + "，K1 需要 111 或更新版本。\n请更新 Android System WebView 后重新打开。");
      retry.setText("更新后重试"); retry.setOnClickListener(v -> recreate());
      Button store = new Button(this); store.setText("打开 WebView 更新页面");
      // The store link targets the active provider when it is one particular package, and a fixed
      // WebView package id otherwise.
      String packageName = "com.android.chrome".equals(webViewPackage.packageName) ? webViewPackage.packageName : "com.google.android.webview";
      store.setOnClickListener(v -> openExternal(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
      errorPanel.addView(store);
      Button settings = new Button(this); settings.setText("打开系统应用设置");
      settings.setOnClickListener(v -> {
        try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + webViewPackage.packageName))); }
        catch (ActivityNotFoundException e) { toast("请在系统设置中更新 Android System WebView"); }
      });
      errorPanel.addView(settings);
      progress.setVisibility(View.GONE); web.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE);
      // Returning here leaves webReady false and the WebView unconfigured, so no page is ever
      // loaded.
      return;
    }
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // File access off, mixed content blocked and safe browsing on.
    settings.setAllowFileAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSafeBrowsingEnabled(true);
    // Multiple windows are enabled so target=_blank links reach onCreateWindow, where they are
    // redirected.
    settings.setSupportMultipleWindows(true);
    // A suffix on the default user agent names the shell and its version to the server.
    settings.setUserAgentString(settings.getUserAgentString() + " K1RetailOwner/" + BuildConfig.VERSION_NAME + " " + OwnerNavigationPolicy.NATIVE_SHELL_AGENT);
    CookieManager.getInstance().setAcceptCookie(true);
    WebView.setWebContentsDebuggingEnabled(false);
    installDownloads();
    installUpdateBridge();
    installNavigationBridge();

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Only main-frame navigations go through navigate(); subframes load unchecked here.
        return req.isForMainFrame() && navigate(req.getUrl());
      }
      @Override public void onPageStarted(WebView webView, String started, Bitmap icon) {
        // Any new page start ends camera use.
        cancelCameraRequest();
        stopCameraCapture();
        if (operationClosed) { webView.stopLoading(); return; }
        Uri uri = Uri.parse(started);
        // Pages outside the app origin are stopped and handed to an external app.
        if (!trusted(uri)) {
          webView.stopLoading();
          openExternal(uri);
          return;
        }
        String path = uri.getPath();
        // Skips the native-destination check only for the store-selection blank page, whose URL is
        // the base URL passed to loadDataWithBaseURL.
        if (protectedOperation && !(selectingStore && started.equals(BuildConfig.API_ORIGIN + "/retail")) && handleNativeDestination(uri)) { webView.stopLoading(); return; }
        if (!protectedOperation && path != null && path.startsWith("/retail")) {
          webView.stopLoading(); setResult(RESULT_OK); finish(); return;
        }
        if (protectedOperation) {
          // The page is hidden while it loads and shown again only after verifySession succeeds in
          // onPageFinished.
          web.setVisibility(View.INVISIBLE);
          // A changed account or any of the store, login, logout or privacy-lock pages ends the
          // protected operation.
          if (!sameNativeAccount() || "/store".equals(path) || "/store-login".equals(path) || "/store-logout".equals(path) || "/privacy-locked".equals(path)) {
            closePrivateOperation();
            return;
          }
        }
        if ("/store-login".equals(path)) ownerLandingPending = true;
        // The first "/platform" page after a login is replaced with HOME.
        if (ownerLandingPending && "/platform".equals(path)) {
          ownerLandingPending = false; webView.stopLoading(); webView.loadUrl(HOME); return;
        }
        // Paths the policy rejects fall back to HOME, though "/api/" paths pass so downloads can
        // load.
        if (!OwnerNavigationPolicy.allowedPath(path) && !isApiDownload(uri)) {
          webView.stopLoading(); webView.loadUrl(HOME); return;
        }
        // The page counts as a real load only after every redirect rule above has let it through.
        retryUrl = started; loadFailed = false; errorPanel.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
      }
      @Override public void doUpdateVisitedHistory(WebView webView, String updated, boolean reload) {
        // Also catches URL changes reported through history updates, which can move to a native
        // destination or leave the stocktake document without a new page start.
        if (protectedOperation && !(selectingStore && updated.equals(BuildConfig.API_ORIGIN + "/retail"))) handleNativeDestination(Uri.parse(updated));
        if (!StocktakeCameraPolicy.isQuickCountDocument(BuildConfig.API_ORIGIN, updated)) {
          cancelCameraRequest();
          stopCameraCapture();
        }
      }
      @Override public void onPageFinished(WebView webView, String finished) {
        if (operationClosed) return;
        progress.setVisibility(View.GONE);
        // Nothing runs for failed loads or for pages that finished off the app origin.
        if (!loadFailed && trusted(Uri.parse(finished))) {
          if (protectedOperation) {
            // The blank store-selection page keeps the page hidden and selectingStore set until
            // the page the server redirects to finishes.
            if (selectingStore && finished.equals(BuildConfig.API_ORIGIN + "/retail")) return;
            selectingStore = false;
            verifySession(() -> { web.setVisibility(View.VISIBLE); updateBusinessTitle(); });
          }
          // In login mode, the first finished "/retail" page with a non-empty session fingerprint
          // cookie flushes cookies and returns RESULT_OK to the caller.
          if (getIntent().getBooleanExtra("login", false) && Uri.parse(finished).getPath().startsWith("/retail")
              && !LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)).isEmpty()) {
            CookieManager.getInstance().flush(); setResult(RESULT_OK); finish(); return;
          }
          if (Uri.parse(finished).getPath().startsWith("/retail")) ownerLandingPending = false;
          // Re-injecting the scripts after every finished page covers WebViews without
          // document-start injection.
          if (downloadScript != null) webView.evaluateJavascript(downloadScript, null);
          if (updateBridgeScript != null) webView.evaluateJavascript(updateBridgeScript, null);
          if (Uri.parse(finished).getPath().startsWith("/retail")) updater.check();
        }
      }
      @Override public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures show the error panel; failed subresources are ignored.
        if (req.isForMainFrame()) showLoadError();
      }
      @Override public void onReceivedHttpError(WebView webView, WebResourceRequest req, WebResourceResponse response) {
        // Inside a protected operation, a 401 or 403 on the main document ends the operation; any
        // main-frame status of 500 or more shows the error panel.
        if (req.isForMainFrame() && protectedOperation
            && (response.getStatusCode() == 401 || response.getStatusCode() == 403)) {
          closePrivateOperation();
          return;
        }
        if (req.isForMainFrame() && response.getStatusCode() >= 500) showLoadError();
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int next) { progress.setProgress(next); }
      @Override public void onPermissionRequest(PermissionRequest request) { requestQuickCountCamera(request); }
      // The page withdrew its own request, so it is dropped without deny() and the epoch is bumped
      // to discard any check in flight.
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (request == pendingCameraRequest) {
          pendingCameraRequest = null;
          cameraRequestEpoch++;
          cameraSessionChecking = false;
        }
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        return chooseUpload(cb, params);
      }
      // Only user-initiated windows are opened, and the popup is never shown: its first navigation
      // goes to the main WebView or an external app, and the popup is destroyed.
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message msg) {
        if (!user) return false;
        WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView window, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Trusted links that navigate() does not consume are loaded in the main WebView.
            if (trusted(uri)) { if (!navigate(uri)) web.loadUrl(uri.toString()); }
            else openExternal(uri);
            window.destroy();
            return true;
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) msg.obj;
        transport.setWebView(popup); msg.sendToTarget(); return true;
      }
    });
    web.setDownloadListener((url, agent, disposition, mime, length) -> download(url, agent, disposition, mime));
    // API 33 and up uses the back dispatcher; older versions use onBackPressed.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBackOrFinish);
    String requested = getIntent().getStringExtra("url");
    // A missing, foreign or disallowed launch URL is replaced with HOME.
    if (requested == null || !trusted(Uri.parse(requested)) || !OwnerNavigationPolicy.allowedPath(Uri.parse(requested).getPath())) requested = HOME;
    // Recomputed from the validated target, so a rejected "/retail" URL that fell back to HOME is
    // no longer protected.
    protectedOperation = Uri.parse(requested).getPath().startsWith("/retail");
    String target = requested;
    // The first load is kept as a runnable so it can run after the session check, or later from
    // retry or onResume.
    initialOperation = () -> {
      // With a store id and a "/retail" target, a blank page at API_ORIGIN + "/retail" posts the
      // selection form instead of loading the target directly.
      if (selectedStore != null && !selectedStore.isEmpty() && Uri.parse(target).getPath().startsWith("/retail")) {
        selectingStore = true;
        // Keeps the encoded path and query, e.g. a target of ".../retail/reports?view=day" gives
        // returnTo "/retail/reports?view=day".
        String returnTo = Uri.parse(target).getEncodedPath() + (Uri.parse(target).getEncodedQuery() == null ? "" : "?" + Uri.parse(target).getEncodedQuery());
        // Posts the store selection from a blank page, then the server redirects to returnTo.
        String script = "const f=document.createElement('form');f.method='POST';f.action='/retail/stores/select';"
          + "for(const [name,value] of Object.entries({storeId:" + JSONObject.quote(selectedStore) + ",returnTo:" + JSONObject.quote(returnTo) + ",mobileApp:'1'})){"
          + "const i=document.createElement('input');i.type='hidden';i.name=name;i.value=value;f.append(i)}document.body.append(f);f.submit();";
        web.loadDataWithBaseURL(BuildConfig.API_ORIGIN + "/retail", "<!doctype html><meta charset='utf-8'><p>正在打开…</p><script>" + script.replace("<", "\\u003c") + "</script>", "text/html", "UTF-8", null);
      } else web.loadUrl(target);
    };
    webReady = true;
    if (protectedOperation) {
      web.setVisibility(View.INVISIBLE);
      verifySession(this::startInitialOperation);
    } else startInitialOperation();
  }

  /**
   * The field is cleared before the run, so the first load happens at most once, and never after
   * the operation has closed.
   */
  private void startInitialOperation() {
    Runnable start = initialOperation;
    initialOperation = null;
    if (start != null && !operationClosed) start.run();
  }

  /**
   * Compares the expected fingerprint with one derived from the current cookie for API_ORIGIN.
   */
  private boolean sameNativeAccount() {
    return WebSessionPolicy.sameAccount(expectedFingerprint,
      LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)));
  }

  /**
   * Hides the page, checks the local account at once, then asks the server for bootstrap data on
   * the worker thread; onValid runs on the UI thread only if that answer is accepted and the
   * account still matches.
   */
  private void verifySession(Runnable onValid) {
    if (!webReady || operationClosed || sessionChecking) return;
    web.setVisibility(View.INVISIBLE);
    if (!sameNativeAccount()) { closePrivateOperation(); return; }
    // initialEntry is captured on the UI thread because initialOperation may be cleared before the
    // worker finishes.
    sessionChecking = true; int epoch = ++sessionEpoch; boolean initialEntry = initialOperation != null;
    sessionWorker.execute(() -> {
      try {
        // The store id goes with the request only on the initial entry, e.g. store "A 1" adds
        // "&storeId=A%201".
        String query = "resource=bootstrap" + (initialEntry && !selectedStore.isEmpty() ? "&storeId=" + Uri.encode(selectedStore) : "");
        LocalApi.Response response = LocalApi.get(query, null);
        // A 5xx becomes an exception, which shows the retry panel instead of closing the
        // operation; any other non-200 status closes it.
        if (response.status >= 500) throw new IllegalStateException("Session service unavailable");
        JSONObject body = response.body;
        JSONObject data = body == null ? null : body.optJSONObject("data");
        JSONObject session = body == null ? null : body.optJSONObject("session");
        // Valid needs status 200, both data and session objects, and policy acceptance of
        // fingerprint, scope, store and expiry against the current time.
        boolean valid = response.status == 200 && data != null && session != null
          && WebSessionPolicy.accepts(expectedFingerprint,
            LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)),
            expectedScope, body.optString("cacheScope"), selectedStore, data.optString("activeStoreId"),
            session.optLong("expiresAt"), System.currentTimeMillis());
        runOnUiThread(() -> {
          // Results from a closed operation or an older check are ignored.
          if (operationClosed || epoch != sessionEpoch) return;
          sessionChecking = false;
          // The account is checked again on the UI thread because the cookie may have changed
          // during the request.
          if (valid && sameNativeAccount()) {
            errorPanel.setVisibility(View.GONE);
              // The name stays the all-stores label when no entry's id matches selectedStore; if
              // several match, the last one wins.
              JSONArray stores = data.optJSONArray("stores"); String storeName = "全部门店";
              if (stores != null) for (int i = 0; i < stores.length(); i++) { JSONObject store = stores.optJSONObject(i); if (store != null && selectedStore.equals(store.optString("id"))) storeName = store.optString("name"); }
              chrome.setStoreName(storeName); chrome.select(OwnerNavigationPolicy.businessTab(Uri.parse(retryUrl).getPath()));
              // On the initial entry the chrome stays hidden.
              chrome.setVisible(!initialEntry); onValid.run();
          } else closePrivateOperation();
        });
      } catch (Exception exception) {
        // Failures reset sessionChecking so the retry button can start a fresh check.
        runOnUiThread(() -> { if (!operationClosed && epoch == sessionEpoch) { sessionChecking = false; showLoadError(); } });
      }
    });
  }

  /**
   * Runs only once: it stops camera use, marks the operation closed, bumps the epoch so checks in
   * flight are discarded, clears history and finishes without setting a result.
   */
  private void closePrivateOperation() {
    if (operationClosed) return;
    cancelCameraRequest();
    stopCameraCapture();
    operationClosed = true; sessionEpoch++;
    web.setVisibility(View.INVISIBLE); web.stopLoading(); web.clearHistory();
    toast("账号或门店权限已变化，请重新打开"); finish();
  }

  // Same scheme, host and effective port as the app origin.
  private boolean trusted(Uri uri) {
    Uri base = Uri.parse(HOME);
    int basePort = base.getPort() == -1 ? ("https".equals(base.getScheme()) ? 443 : 80) : base.getPort();
    int uriPort = uri.getPort() == -1 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort();
    return base.getScheme().equals(uri.getScheme()) && base.getHost().equalsIgnoreCase(uri.getHost()) && basePort == uriPort;
  }

  /**
   * Returns true when it has taken over the navigation (a native hand-off, a redirect to HOME or
   * an external app) and false to let the WebView load it.
   */
  private boolean navigate(Uri uri) {
    if (!StocktakeCameraPolicy.isQuickCountDocument(BuildConfig.API_ORIGIN, uri.toString())) {
      cancelCameraRequest();
      stopCameraCapture();
    }
    // A changed account ends a protected operation before any navigation.
    if (protectedOperation && !sameNativeAccount()) { closePrivateOperation(); return true; }
    if (trusted(uri)) {
      if (protectedOperation && handleNativeDestination(uri)) return true;
      // Allowed paths and "/api/" downloads load normally; other trusted paths are replaced with
      // HOME.
      if (OwnerNavigationPolicy.allowedPath(uri.getPath()) || isApiDownload(uri)) return false;
      web.loadUrl(HOME); return true;
    }
    openExternal(uri); return true;
  }

  /**
   * Returns true when the URI was taken over natively, and false to keep it in the WebView after
   * updating the highlighted business tab.
   */
  private boolean handleNativeDestination(Uri uri) {
    if (operationClosed || !protectedOperation || !trusted(uri)) return false;
    if (!sameNativeAccount()) { closePrivateOperation(); return true; }
    String path = uri.getPath();
    // The "/retail/my" password panel is redirected to the account page instead.
    if ("/retail/my".equals(path) && "password".equals(uri.getQueryParameter("panel"))) {
      web.loadUrl(BuildConfig.API_ORIGIN + "/retail/account?mobileApp=1&localLegacy=1"); return true;
    }
    int tab = OwnerNavigationPolicy.nativeTab(path, uri.getQueryParameter("mobileSection"), uri.getQueryParameter("view"));
    // A native tab match finishes the activity and forwards the URI's from and through parameters.
    if (tab >= 0) { returnToNative(tab, false, uri); return true; }
    if (OwnerNavigationPolicy.nativeStorePicker(path, selectingStore)) { returnToNative(1, true); return true; }
    chrome.select(OwnerNavigationPolicy.businessTab(path));
    return false;
  }

  /**
   * Maps tab 0–4 to a retail path, or the store-selection path when chooseStore is set; other
   * indices are ignored.
   */
  private void requestNativeNavigation(int tab, boolean chooseStore) {
    if (operationClosed || !protectedOperation) return;
    if (!sameNativeAccount()) { closePrivateOperation(); return; }
    String[] paths = {"/retail", "/retail/workbench", "/retail/reports", "/retail/messages", "/retail/my"};
    if (tab < 0 || tab >= paths.length) return;
    String target = chooseStore ? "/retail/stores/select" : paths[tab];
    // A hidden page cannot take the event, so the activity hands off to native at once.
    if (web.getVisibility() != View.VISIBLE) {
      returnToNative(tab, chooseStore);
      return;
    }
    // The page handles the move only if it has a ready navigation guard element; the script then
    // returns true, and any other result, "false" included, falls back to a native hand-off. The
    // target is quoted as a JavaScript string literal.
    String script = "(() => { const guard=document.querySelector('[data-k1-native-navigation-guard=ready]'); if(!guard)return false;"
      + "window.dispatchEvent(new CustomEvent('k1-native-navigation',{detail:{href:__K1_TARGET__}}));return true; })()"
      .replace("__K1_TARGET__", JSONObject.quote(target));
    web.evaluateJavascript(script, result -> { if (!"true".equals(result)) returnToNative(tab, chooseStore); });
  }

  private void returnToNative(int tab, boolean chooseStore) {
    returnToNative(tab, chooseStore, null);
  }

  /**
   * Works like closePrivateOperation but reports RESULT_OK with the tab, the store-chooser flag
   * and, when a URI is given, its from and through parameters, which may be null.
   */
  private void returnToNative(int tab, boolean chooseStore, Uri uri) {
    if (operationClosed || !protectedOperation) return;
    cancelCameraRequest();
    stopCameraCapture();
    operationClosed = true; sessionEpoch++;
    web.setVisibility(View.INVISIBLE); web.stopLoading();
    Intent result = new Intent().putExtra("nativeTab", tab).putExtra("chooseStore", chooseStore);
    if (uri != null) {
      result.putExtra("from", uri.getQueryParameter("from"));
      result.putExtra("through", uri.getQueryParameter("through"));
    }
    setResult(RESULT_OK, result); finish();
  }

  /**
   * Registers a message channel for API_ORIGIN; main-frame messages carry a URL that is checked as
   * a native destination, and if it is not taken over the title is refreshed. It is skipped when
   * the feature is missing.
   */
  private void installNavigationBridge() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    WebViewCompat.addWebMessageListener(web, "K1OwnerNavigation", Collections.singleton(BuildConfig.API_ORIGIN),
      (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
        if (isMainFrame && trusted(sourceOrigin) && protectedOperation && message.getData() != null) {
          String current = view.getUrl();
          if (current != null && trusted(Uri.parse(current)) && !handleNativeDestination(Uri.parse(message.getData()))) updateBusinessTitle();
        }
      });
  }

  /**
   * Paths under "/api/" count as downloads and pass the path policy.
   */
  private boolean isApiDownload(Uri uri) {
    String path = uri.getPath();
    return path != null && path.startsWith("/api/");
  }

  private void openExternal(Uri uri) {
    String scheme = uri.getScheme();
    // Only http, https, tel and mailto links are handed out; other schemes are dropped silently.
    if (!("https".equals(scheme) || "http".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme))) return;
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException e) { toast("手机上没有可以打开此链接的应用"); }
  }

  /**
   * Stops camera use, marks the load failed and shows the retry panel over the page.
   */
  private void showLoadError() {
    cancelCameraRequest();
    stopCameraCapture();
    loadFailed = true; progress.setVisibility(View.GONE); errorPanel.setVisibility(View.VISIBLE);
  }

  /**
   * Rounds dp to pixels, e.g. density 2.75 turns dp(3) into 8.25, rounded to 8.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  /**
   * A grant needs an open, protected, successfully loaded operation with the same account, and
   * stocktake policy approval of the request origin, current page URL and requested resources.
   */
  private boolean cameraRequestAllowed(PermissionRequest request) {
    return request != null && !operationClosed && protectedOperation && !loadFailed
      && sameNativeAccount()
      && StocktakeCameraPolicy.allows(BuildConfig.API_ORIGIN, request.getOrigin().toString(),
        web.getUrl(), request.getResources());
  }

  /**
   * Denies at once in the background, while a permission dialog is open, or when policy refuses;
   * otherwise it replaces any earlier pending request, denying it, and starts the check.
   */
  private void requestQuickCountCamera(PermissionRequest request) {
    if (!cameraForeground || cameraRuntimeRequestPending || !cameraRequestAllowed(request)) {
      request.deny();
      return;
    }
    cancelCameraRequest();
    pendingCameraRequest = request;
    verifyCameraSession();
  }

  /**
   * Also called from onResume and after a granted permission to resume a pending request; it does
   * nothing when no request is pending or a check is already running.
   */
  private void verifyCameraSession() {
    PermissionRequest request = pendingCameraRequest;
    if (request == null || cameraSessionChecking || cameraRuntimeRequestPending
      || !cameraForeground) return;
    if (!cameraRequestAllowed(request)) {
      cancelCameraRequest();
      return;
    }
    // The epoch is captured so a cancel during the request makes its result stale.
    int epoch = cameraRequestEpoch;
    cameraSessionChecking = true;
    sessionWorker.execute(() -> {
      boolean valid = false;
      try {
        LocalApi.Response response = LocalApi.get("resource=bootstrap", null);
        JSONObject body = response.body;
        JSONObject data = body == null ? null : body.optJSONObject("data");
        JSONObject session = body == null ? null : body.optJSONObject("session");
        // Same acceptance test as verifySession but without a store id; a 5xx or an exception
        // simply counts as invalid.
        valid = response.status == 200 && data != null && session != null
          && WebSessionPolicy.accepts(expectedFingerprint,
            LocalCachePolicy.sessionFingerprint(CookieManager.getInstance()
              .getCookie(BuildConfig.API_ORIGIN)),
            expectedScope, body.optString("cacheScope"), selectedStore,
            data.optString("activeStoreId"), session.optLong("expiresAt"),
            System.currentTimeMillis());
      } catch (Exception ignored) { }
      boolean allowed = valid;
      runOnUiThread(() -> {
        // Results for a cancelled, replaced or closed request are dropped.
        if (epoch != cameraRequestEpoch || request != pendingCameraRequest || operationClosed) return;
        cameraSessionChecking = false;
        if (!allowed || !cameraRequestAllowed(request)) {
          cancelCameraRequest();
          return;
        }
        // In the background the request stays pending with the check flag cleared, so onResume
        // runs the check again.
        if (!cameraForeground) return;
        // Without the runtime permission, the system dialog is shown and the check restarts in
        // onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          cameraRuntimeRequestPending = true;
          requestPermissions(new String[] {Manifest.permission.CAMERA}, QUICK_COUNT_CAMERA);
          return;
        }
        // Cleared before the grant so a later cancel does not deny a request that was already
        // granted.
        pendingCameraRequest = null;
        request.grant(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        cameraCaptureActive = true;
      });
    });
  }

  /**
   * Bumps the epoch, clears the check flag and denies any pending request.
   */
  private void cancelCameraRequest() {
    cameraRequestEpoch++;
    cameraSessionChecking = false;
    PermissionRequest request = pendingCameraRequest;
    pendingCameraRequest = null;
    if (request != null) request.deny();
  }

  /**
   * Stops every media track on each video element and detaches the stream, and only when capture
   * had been granted.
   */
  private void stopCameraCapture() {
    if (!cameraCaptureActive || web == null) return;
    cameraCaptureActive = false;
    web.evaluateJavascript("document.querySelectorAll('video').forEach(v=>{const s=v.srcObject;"
      + "if(s&&s.getTracks)s.getTracks().forEach(t=>t.stop());v.srcObject=null;});", null);
  }

  /**
   * For UPLOAD_CAMERA the picker opens whatever the answer, and openUploadPicker adds the camera
   * only if the permission was granted; for QUICK_COUNT_CAMERA only a single granted result
   * restarts the camera check, anything else denies.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == UPLOAD_CAMERA) {
      FileChooserParams params = pendingUploadParams;
      pendingUploadParams = null;
      if (!operationClosed && uploadCallback != null && params != null) openUploadPicker(params);
      return;
    }
    if (code != QUICK_COUNT_CAMERA) return;
    cameraRuntimeRequestPending = false;
    if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED
      && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) verifyCameraSession();
    else cancelCameraRequest();
  }

  private boolean chooseUpload(ValueCallback<Uri[]> cb, FileChooserParams params) {
    if (uploadCallback != null) uploadCallback.onReceiveValue(null);
    uploadCallback = cb;
    cameraOutput = null;
    boolean image = false;
    for (String type : params.getAcceptTypes()) if (type.startsWith("image/")) image = true;
    if (image && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
      && new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(getPackageManager()) != null) {
      pendingUploadParams = params;
      requestPermissions(new String[] {Manifest.permission.CAMERA}, UPLOAD_CAMERA);
      return true;
    }
    return openUploadPicker(params);
  }

  /**
   * Builds the picker, offers a camera capture into a cache file for image types when the
   * permission is held, and always returns true.
   */
  private boolean openUploadPicker(FileChooserParams params) {
    Intent file = params.createIntent();
    if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) file.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    boolean image = false;
    for (String type : params.getAcceptTypes()) if (type.startsWith("image/")) image = true;
    if (image && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        && camera.resolveActivity(getPackageManager()) != null) {
      try {
        File folder = new File(getCacheDir(), "camera");
        // A cache folder that cannot be created falls back to the plain picker.
        if (!folder.exists() && !folder.mkdirs()) throw new IOException("Camera folder unavailable");
        File photo = File.createTempFile("photo-", ".jpg", folder);
        // The authority must match the app's FileProvider entry; a mismatch throws
        // IllegalArgumentException and also falls back to the plain picker.
        cameraOutput = FileProvider.getUriForFile(this, getPackageName() + ".files", photo);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutput);
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A capture request in single mode goes straight to the camera; otherwise the camera is
        // offered beside the file picker.
        if (params.isCaptureEnabled() && params.getMode() != FileChooserParams.MODE_OPEN_MULTIPLE) {
          startActivityForResult(camera, PICK_UPLOAD); return true;
        }
        Intent chooser = Intent.createChooser(file, "选择上传方式");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {camera});
        startActivityForResult(chooser, PICK_UPLOAD); return true;
      } catch (IOException | IllegalArgumentException ignored) { cameraOutput = null; }
    }
    // With no app to pick files, the page gets null and the callback is released.
    try { startActivityForResult(file, PICK_UPLOAD); }
    catch (ActivityNotFoundException e) { uploadCallback.onReceiveValue(null); uploadCallback = null; toast("手机暂时无法选择文件"); }
    return true;
  }

  /**
   * Loads downloads.js (a missing asset fails activity start) and registers the channel that turns
   * data: URLs posted by the page into a save dialog; the whole setup is skipped when message
   * listeners are unsupported.
   */
  private void installDownloads() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    try (InputStream input = getAssets().open("downloads.js")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      downloadScript = new String(output.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) { throw new IllegalStateException("Missing download integration", e); }
    WebViewCompat.addWebMessageListener(web, "K1Downloads", Collections.singleton(BuildConfig.API_ORIGIN),
      (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
        if (!isMainFrame || !trusted(sourceOrigin)) return;
        try {
          String payload = message.getData();
          // 37,748,736 characters is 36 MiB, room for about 25 MiB encoded as base64 (roughly 33.3
          // MiB) plus the JSON wrapper.
          if (payload == null || payload.length() > 37_748_736) { toast("文件过大，请在浏览器中下载"); return; }
          JSONObject json = new JSONObject(payload);
          String dataUrl = json.getString("data");
          int comma = dataUrl.indexOf(",");
          // Only base64 data URLs are accepted, e.g. "data:text/csv;base64,QUJD" yields the mime
          // type "text/csv".
          if (!dataUrl.startsWith("data:") || comma < 0 || !dataUrl.substring(0, comma).endsWith(";base64")) return;
          if (pendingExport != null) { toast("请先完成当前文件的保存"); return; }
          pendingExport = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
          // The decoded size is limited to 25 MiB.
          if (pendingExport.length > 25 * 1024 * 1024) { pendingExport = null; toast("文件过大，请在浏览器中下载"); return; }
          String mime = dataUrl.substring(5, comma).split(";")[0];
          Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          create.addCategory(Intent.CATEGORY_OPENABLE);
          create.setType(mime.isEmpty() ? "application/octet-stream" : mime);
          // Directory parts are stripped from the suggested name, e.g. "../a/b.csv" becomes
          // "b.csv"; a missing name defaults to "K1-export".
          create.putExtra(Intent.EXTRA_TITLE, new File(json.optString("filename", "K1-export")).getName());
          startActivityForResult(create, SAVE_EXPORT);
        } catch (Exception e) { pendingExport = null; toast("暂时无法保存文件，请重试"); }
      });
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT))
      WebViewCompat.addDocumentStartJavaScript(web, downloadScript, Collections.singleton(BuildConfig.API_ORIGIN));
  }

  /**
   * Injects a script that, only in the top frame and only when the channel exists, exposes a
   * version getter and an update check and fires a ready event; the listener accepts "CHECK" only
   * from the main frame of a trusted page on an allowed path.
   */
  private void installUpdateBridge() {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
    updateBridgeScript = "(() => { if (window.top !== window || !window.K1OwnerUpdates) return;"
      + " window.K1RetailOwner = { getVersion: () => " + JSONObject.quote("1.0.69")
      + ", checkForUpdates: () => window.K1OwnerUpdates.postMessage('CHECK') };"
      + " window.dispatchEvent(new Event('k1-owner-ready')); })();";
    WebViewCompat.addWebMessageListener(web, "K1OwnerUpdates", Collections.singleton(BuildConfig.API_ORIGIN),
      (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
        String current = view.getUrl();
        if (!isMainFrame || !trusted(sourceOrigin) || current == null) return;
        Uri uri = Uri.parse(current);
        if (!trusted(uri) || !OwnerNavigationPolicy.allowedPath(uri.getPath())) return;
        if ("CHECK".equals(message.getData())) updater.checkManually();
      });
    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      WebViewCompat.addDocumentStartJavaScript(web, updateBridgeScript, Collections.singleton(BuildConfig.API_ORIGIN));
    }
  }

  /**
   * Foreign blob URLs cannot be fetched, so the user gets a hint; other foreign URLs go to an
   * external app.
   */
  private void download(String url, String agent, String disposition, String mime) {
    Uri uri = Uri.parse(url);
    if (!trusted(uri)) {
      if ("blob".equals(uri.getScheme())) toast("请使用页面的导出按钮保存文件，或更新手机的 Android System WebView");
      else openExternal(uri);
      return;
    }
    String name = URLUtil.guessFileName(url, disposition, mime);
    DownloadManager.Request request = new DownloadManager.Request(uri);
    // Cookie and user agent are forwarded so the system downloader makes the same authenticated
    // request as the page.
    String cookies = CookieManager.getInstance().getCookie(url);
    if (cookies != null) request.addRequestHeader("Cookie", cookies);
    request.addRequestHeader("User-Agent", agent);
    if (mime != null) request.setMimeType(mime);
    request.setTitle(name);
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    // The file is saved in the app's external Downloads folder under a random UUID prefix, so
    // files with the same name never collide, and any path in the name is stripped.
    request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, UUID.randomUUID() + "-" + new File(name).getName());
    try { ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request); toast("开始下载，完成后可从手机通知打开"); }
    catch (RuntimeException e) { toast("下载未开始，请重试"); }
  }

  /**
   * Returns the upload result to the page or writes a pending export to the chosen document.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PICK_UPLOAD && uploadCallback != null) {
      Uri[] result = FileChooserParams.parseResult(resultCode, data);
      // A multi-select ClipData replaces the parsed result so every picked file is returned.
      if (resultCode == RESULT_OK && data != null && data.getClipData() != null) {
        int count = data.getClipData().getItemCount();
        result = new Uri[count];
        for (int i = 0; i < count; i++) result[i] = data.getClipData().getItemAt(i).getUri();
      }
      // A camera capture without a data URI returns the prepared photo file.
      if (result == null && resultCode == RESULT_OK && cameraOutput != null) result = new Uri[] {cameraOutput};
      uploadCallback.onReceiveValue(result); uploadCallback = null; cameraOutput = null;
    }
    if (requestCode == SAVE_EXPORT && pendingExport != null) {
      // The export is cleared before the result is checked, so a cancelled save frees the slot for
      // the next export.
      byte[] bytes = pendingExport; pendingExport = null;
      if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
      Uri destination = data.getData();
      // The write runs off the UI thread, and each outcome posts a toast back to it.
      new Thread(() -> {
        try (OutputStream output = getContentResolver().openOutputStream(destination)) {
          if (output == null) throw new IOException("Destination unavailable");
          output.write(bytes);
          runOnUiThread(() -> toast("文件已保存"));
        } catch (IOException e) { runOnUiThread(() -> toast("文件保存失败，请重试")); }
      }).start();
    }
  }

  /**
   * evaluateJavascript returns a JSON-encoded string, so it is wrapped in brackets and parsed to
   * unescape it, e.g. raw "\"Sales\"" sets the title to Sales.
   */
  private void updateBusinessTitle() {
    if (businessTitle == null || operationClosed) return;
    web.evaluateJavascript("document.querySelector('h1')?.textContent?.trim() || ''", raw -> {
      if (operationClosed) return;
      try { businessTitle.setText(new JSONArray("[" + raw + "]").optString(0)); }
      catch (JSONException ignored) { }
    });
  }

  /**
   * A visible protected page is asked to click its own back control; if none exists, finishBack
   * runs.
   */
  private void goBackOrFinish() {
    if (protectedOperation && web.getVisibility() == View.VISIBLE) {
      String script = "(() => { const back=document.querySelector('[data-k1-mobile-back]'); if(!back)return false;back.click();return true; })()";
      web.evaluateJavascript(script, result -> { if (!"true".equals(result)) finishBack(); });
    } else finishBack();
  }

  /**
   * A protected operation hides the page, clears history and finishes; otherwise the WebView goes
   * back in history or the activity finishes.
   */
  private void finishBack() {
    cancelCameraRequest();
    stopCameraCapture();
    if (protectedOperation) { web.setVisibility(View.INVISIBLE); web.stopLoading(); web.clearHistory(); }
    else if (web.canGoBack()) web.goBack();
    else finish();
    if (protectedOperation) finish();
  }

  @Override public void onBackPressed() { goBackOrFinish(); }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * The pending camera request is kept while the permission dialog is open; cookies are flushed
   * and a protected page is hidden so the session is checked again on resume.
   */
  @Override protected void onPause() {
    cameraForeground = false;
    if (!cameraRuntimeRequestPending) cancelCameraRequest();
    stopCameraCapture();
    CookieManager.getInstance().flush();
    if (protectedOperation) web.setVisibility(View.INVISIBLE);
    web.onPause();
    super.onPause();
  }

  /**
   * Re-verifies a protected operation, then runs a first load that has not yet happened or shows
   * the page if the last load succeeded, and resumes any pending camera check.
   */
  @Override protected void onResume() {
    super.onResume();
    cameraForeground = true;
    if (web != null) {
      web.onResume();
      if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) stopCameraCapture();
      if (protectedOperation) verifySession(() -> {
        if (initialOperation != null) startInitialOperation();
        else if (!loadFailed) web.setVisibility(View.VISIBLE);
      });
      verifyCameraSession();
    }
    if (updater != null) updater.resume();
  }

  /**
   * Answers open callbacks, marks the operation closed, bumps the epoch so late results are
   * ignored, and interrupts pending checks before destroying the WebView.
   */
  @Override protected void onDestroy() {
    cancelCameraRequest();
    stopCameraCapture();
    pendingUploadParams = null;
    if (uploadCallback != null) uploadCallback.onReceiveValue(null);
    operationClosed = true; sessionEpoch++; sessionWorker.shutdownNow();
    web.destroy();
    super.onDestroy();
  }
}
