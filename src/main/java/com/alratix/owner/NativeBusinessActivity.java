/*
 * Shows one business page natively from the JSON a server sends, or sends the user elsewhere. The
 * open method routes a link: it can return a native tab or the store picker to the caller, hand
 * the link to MainActivity, start a file download for /api/ paths, or call load. Load fetches the
 * page on the single worker thread, and render then builds the menu or security view, product
 * catalog, report table, forms and links from that JSON. Every background reply is checked against
 * the ticket counter, so a new load, form, render or close drops replies that are still pending.
 * Picker, scan, save and web results return through onActivityResult, which first offers them to
 * the menu view.
 */
package com.alratix.owner;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Host of the business pages opened by OwnerActivity.openOnline. Pages MobileReferencePresentation
 * enables are read as JSON, the page contract the server sends, and shown natively; other pages
 * open in MainActivity, whose result is handed back unchanged.
 */
public final class NativeBusinessActivity extends Activity {
  /**
   * Request codes for startActivityForResult; onActivityResult tells results apart by them once
   * the menu view has declined the result.
   */
  private static final int WEB = 1, PICK = 2, SAVE = 3, SCAN = 4;
  /**
   * One thread runs page loads, form sends, downloads and file writes in order, and NativeMenuView
   * is handed the same executor, so a slow download delays the next load.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Image fetches for catalog rows and form previews use their own two threads, so they never
   * queue behind page requests.
   */
  private final ExecutorService images = Executors.newFixedThreadPool(2);
  /**
   * href is the page being shown, and load does nothing while it is empty. store can be changed by
   * a storeId query parameter, while openedStore keeps the intent's value so finishWith can report
   * a switch. catalogKey is the context key written into saved catalog state.
   */
  private String href = "", store = "", openedStore = "", scope = "", fingerprint = "", catalogKey = "";
  private OwnerChrome chrome;
  private TextView title;
  private LinearLayout body;
  private JSONObject page;
  private NativeProductCatalogView catalog;
  private NativeMenuView menu;
  /**
   * Holds catalog selection between catalog views: while a form covers the catalog, after a
   * restore, or until the next render hands it to a new catalog.
   */
  private Bundle catalogState;
  /**
   * The pick and scan targets are set when the user starts a picker or the scanner and are read
   * when the result arrives; a later start replaces the earlier target.
   */
  private EditText scanTarget;
  private FormEditor pickEditor;
  private String pickKey;
  private TextView pickName;
  /**
   * Downloaded bytes wait here between the download and the save dialog's result, and are cleared
   * on any SAVE result.
   */
  private byte[] pendingDownload;
  /** Raised by every load, form and close; a reply carrying an older ticket is dropped. */
  private int ticket;
  /**
   * closed is set by finishWith, onDestroy or a web result, and blocks further loads and results.
   * formOpen is true while showForm's single form replaces the page.
   */
  private boolean closed, formOpen;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    fingerprint = extra("sessionFingerprint");
    scope = extra("cacheScope");
    openedStore = extra("storeId");
    // After recreation the saved store wins over the intent's, so a store switched through a
    // storeId link survives a rotation.
    store = saved == null ? openedStore : saved.getString("store", openedStore);
    // Selection saved before recreation is kept for the first catalog that render builds.
    catalogState = saved == null ? null : saved.getBundle("catalog");
    LinearLayout screen = column();
    screen.setBackgroundColor(Color.WHITE);
    // The store button finishes with tab 1 and chooseStore set, refresh reloads the same href, and
    // a tab tap finishes with that tab's index.
    chrome = new OwnerChrome(this, () -> finishWith(new Intent().putExtra("nativeTab", 1).putExtra("chooseStore", true)),
      this::load, tab -> finishWith(new Intent().putExtra("nativeTab", tab).putExtra("chooseStore", false)));
    screen.addView(chrome.header);
    LinearLayout bar = new LinearLayout(this);
    bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(12), 0, dp(12), 0);
    Button back = button("‹ 返回", v -> back()); back.setBackgroundColor(Color.TRANSPARENT);
    bar.addView(back, new LinearLayout.LayoutParams(dp(68), dp(44)));
    title = text("", 15, Color.rgb(15, 23, 42)); title.setTypeface(null, Typeface.BOLD); title.setSingleLine();
    bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    screen.addView(bar);
    body = column(); body.setPadding(dp(12), dp(8), dp(12), dp(20));
    ScrollView scroll = new ScrollView(this);
    scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
    screen.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    screen.addView(chrome.nav);
    // The header and bottom bar stay hidden until the first render, so the loading text and errors
    // show under the back bar alone.
    chrome.setVisible(false);
    setContentView(screen);
    if (Build.VERSION.SDK_INT >= 30) {
      // On API 30 and later the window draws behind the system bars, so the listener pads the
      // screen by the bars, the display cutout and the keyboard to keep content and focused inputs
      // visible.
      getWindow().setDecorFitsSystemWindows(false);
      screen.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }
    getWindow().setStatusBarColor(Color.rgb(23, 61, 92)); getWindow().setNavigationBarColor(Color.WHITE);
    // API 33 and later send back gestures through this callback; older versions use onBackPressed,
    // and both paths reach back().
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    // The saved href is reopened rather than the intent's; open may finish the activity at once
    // when the link belongs elsewhere.
    open(saved == null ? extra("href") : saved.getString("href", extra("href")));
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("href", href); out.putString("store", store);
    // A live catalog's current selection is saved; with no catalog shown, the state held while a
    // form covers it is saved instead.
    Bundle state = catalog != null ? catalogState() : catalogState;
    if (state != null) out.putBundle("catalog", state);
  }

  /**
   * Raising the ticket makes pending replies from the worker return without touching views;
   * shutdownNow interrupts the running request.
   */
  @Override protected void onDestroy() { closed = true; ticket++; worker.shutdownNow(); images.shutdownNow(); super.onDestroy(); }

  @Override public void onBackPressed() { back(); }

  /**
   * Back from a form redraws the cached page JSON without fetching again; otherwise the page ends
   * with an empty result.
   */
  private void back() {
    if (formOpen && page != null) render(page);
    else finishWith(new Intent());
  }

  /** Native tabs and the store picker go back to OwnerActivity; enabled paths load here; the rest open in MainActivity. */
  private void open(String target) {
    // The checks run in this order: operation policy, storeId, native tab, store picker, web-only
    // pages, and finally a native load.
    if (closed) return;
    if (!LocalCachePolicy.allowedOperation(target)) {
      toast("该功能不可在零售版打开");
      // When no page has been shown yet there is nothing to stay on, so the activity ends instead
      // of showing an empty screen.
      if (page == null) finishWith(new Intent());
      return;
    }
    Uri uri = Uri.parse(target);
    String path = uri.getPath(), id = uri.getQueryParameter("storeId");
    // The storeId parameter is applied before routing, so a tab result or a web page opened from
    // this link already carries the new store.
    if (id != null && !id.isEmpty()) store = id;
    int tab = OwnerNavigationPolicy.nativeTab(path, uri.getQueryParameter("mobileSection"), uri.getQueryParameter("view"));
    if (tab >= 0) {
      // The from and through query values are passed with the tab result for OwnerActivity.
      finishWith(new Intent().putExtra("nativeTab", tab).putExtra("chooseStore", false)
        .putExtra("from", uri.getQueryParameter("from")).putExtra("through", uri.getQueryParameter("through")));
    } else if (OwnerNavigationPolicy.nativeStorePicker(path, false)) {
      finishWith(new Intent().putExtra("nativeTab", 1).putExtra("chooseStore", true));
    } else if (!MobileReferencePresentation.enabled(path)
        || "/retail/products/categories".equals(path) && !MobileReferencePresentation.categoryTree(path, legacy(uri))) {
      // For example /retail/products/categories is enabled, yet it still opens on the web when
      // MobileReferencePresentation.categoryTree rejects the path with its localLegacy flag.
      web(target);
    } else {
      href = target;
      load();
    }
  }

  private void web(String target) {
    // The relative path is prefixed with API_ORIGIN, and the session fingerprint, cache scope and
    // store go along, so the web view opens the same account and store.
    startActivityForResult(new Intent(this, MainActivity.class).putExtra("url", BuildConfig.API_ORIGIN + target)
      .putExtra("sessionFingerprint", fingerprint).putExtra("cacheScope", scope).putExtra("storeId", store), WEB);
  }

  /**
   * Captures href, the tab path and store before handing off, so a later store or link change
   * cannot alter the request already in flight.
   */
  private void load() {
    if (closed || href.isEmpty()) return;
    // The account is checked before fetching, so a cookie that now belongs to another account ends
    // the page instead of loading that account's data.
    if (!sameAccount()) { expire(); return; }
    // Only the reply whose ticket still matches is shown; any later load, render, form or close
    // makes this one stale.
    int current = ++ticket;
    String target = href, tab = tabPath(), shop = store;
    formOpen = false;
    body.removeAllViews();
    body.addView(text("正在读取…", 13, gray()));
    worker.execute(() -> {
      NativeHttp.Result result = null;
      String error = null;
      try { result = NativeHttp.request("GET", target, null, tab, shop); }
      catch (Exception e) { error = e.getMessage() == null ? "暂时无法读取，请稍后重试" : e.getMessage(); }
      NativeHttp.Result reply = result;
      String failure = error;
      // Error text comes from the exception message when the request threw, else from the body's
      // error, then its message, then a default.
      runOnUiThread(() -> {
        if (closed || current != ticket) return;
        // A 401 reply, or a cookie that changed account during the request, ends the page with
        // sessionExpired set.
        if (reply != null && (reply.status == 401 || !sameAccount())) expire();
        else if (reply != null && reply.status == 200) render(reply.body);
        else failed(failure != null ? failure : reply.body.optString("error", reply.body.optString("message", "暂时无法读取，请稍后重试")));
      });
    });
  }

  /**
   * The retry button calls load again with the same href, store and tab.
   */
  private void failed(String message) {
    body.removeAllViews();
    body.addView(text(message, 14, Color.rgb(185, 28, 28)));
    body.addView(button("重新加载", v -> load()));
  }

  private void render(JSONObject data) {
    Uri uri = Uri.parse(href);
    String path = uri.getPath();
    // A products page whose catalog presentation MobileReferencePresentation rejects for this
    // path, legacy flag and fallbackNotice opens on the web, and the current body stays as it was.
    if ("/retail/products".equals(path) && !MobileReferencePresentation.productCatalog(path, legacy(uri), data.optString("fallbackNotice"))) { web(href); return; }
    // The old catalog's selection is read before the reset below, so it carries into the catalog
    // built from the new data.
    Bundle state = catalog != null ? catalogState() : catalogState;
    // Raising the ticket here drops pending submits from the forms this render is about to
    // discard.
    page = data; formOpen = false; catalog = null; catalogState = null; ticket++;
    body.removeAllViews();
    title.setText(data.optString("title"));
    if (!data.optString("storeName").isEmpty()) chrome.setStoreName(data.optString("storeName"));
    chrome.select(OwnerNavigationPolicy.businessTab(path));
    chrome.setVisible(true);
    // A page with seriesChoices gets the menu view; only when there is none can a page with userId
    // and storeId show the security view, so at most one of the two appears.
    menu = data.has("seriesChoices") ? new NativeMenuView(this, data, tabPath(), store, worker) : null;
    if (menu != null) body.addView(menu);
    else if (data.has("userId") && data.has("storeId")) body.addView(new NativeSecurityView(this, data));
    JSONArray products = data.optJSONArray("products");
    if (products != null) {
      // The key combines path, q, categoryId, sort and store, so changing any of them gives a
      // catalog a different context.
      catalogKey = NativeProductCatalogView.presentationKey(path, uri.getQueryParameter("q"),
        uri.getQueryParameter("categoryId"), uri.getQueryParameter("sort"), store);
      // Screens at least 600dp wide get the wide catalog layout; categoryTotal falls back to the
      // number of products sent.
      catalog = new NativeProductCatalogView(this, products, this::bindExpanded, this::openItem, null,
        data.optString("categoryLabel"), data.optInt("categoryTotal", products.length()),
        getResources().getConfiguration().screenWidthDp >= 600, null, state, catalogKey);
      // Each product id maps to three price cells, padded with a dash; for example ["12.00"]
      // becomes {"12.00", "—", "—"}.
      Map<String, String[]> prices = new HashMap<>();
      JSONObject byProduct = data.optJSONObject("prices");
      for (Iterator<String> keys = byProduct == null ? null : byProduct.keys(); keys != null && keys.hasNext(); ) {
        String id = keys.next();
        JSONArray cells = byProduct.optJSONArray(id);
        if (cells != null) prices.put(id, new String[] {cells.optString(0, "—"), cells.optString(1, "—"), cells.optString(2, "—")});
      }
      catalog.applyPrices(prices);
      JSONArray categoryIds = data.optJSONArray("categoryIds");
      // Choosing categories selects the set of category ids the page supplied.
      if (categoryIds != null) catalog.setCategorySelectHandler(() -> {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < categoryIds.length(); i++) ids.add(categoryIds.optString(i));
        catalog.applyCategorySelection(ids);
      });
      body.addView(catalog);
    }
    JSONObject table = data.optJSONObject("table");
    if (table != null) {
      JSONArray items = table.optJSONArray("items");
      NativeReportTableView view = new NativeReportTableView(this, table, (anchor, index, action) -> {
        JSONObject item = items == null ? null : items.optJSONObject(index);
        // Opening clears the body, so it waits until the table's touch event has ended.
        if (item != null) body.post(() -> openItem(action, item));
      });
      JSONArray rows = table.optJSONArray("rows");
      boolean hasZeroRows = false;
      // The hide-zero checkbox appears only when at least one row is flagged zero.
      for (int i = 0; rows != null && i < rows.length(); i++) hasZeroRows |= rows.optJSONObject(i).optBoolean("zero");
      if (hasZeroRows) {
        CheckBox hide = new CheckBox(this); hide.setText("隐藏无发生额的行");
        hide.setOnCheckedChangeListener((b, checked) -> view.setHideZero(checked));
        body.addView(hide);
      }
      body.addView(view, new LinearLayout.LayoutParams(-1, -2));
    }
    JSONArray forms = data.optJSONArray("forms");
    // Each entry in forms gets its own FormEditor, and each editor submits alone.
    for (int i = 0; forms != null && i < forms.length(); i++) body.addView(new FormEditor(forms.optJSONObject(i)).view);
    JSONArray links = data.optJSONArray("links");
    // Links go through go, so /api/ links download a file and other links are routed by open.
    for (int i = 0; links != null && i < links.length(); i++) {
      String link = links.optJSONObject(i).optString("href");
      body.addView(button(links.optJSONObject(i).optString("label"), v -> go(link)), new LinearLayout.LayoutParams(-1, -2));
    }
  }

  /**
   * Expanded catalog rows show the product image on the image pool, with the current tab path and
   * store for the request.
   */
  private void bindExpanded(LinearLayout box, JSONObject product) {
    if (!product.optString("image").isEmpty())
      box.addView(new NativeImageView(this, product.optString("image"), product.optString("title"), tabPath(), store, images));
  }

  /** A product's or a report row's target: the form titled label, else the action labelled label, else its href. */
  private void openItem(String label, JSONObject item) {
    JSONArray forms = item.optJSONArray("forms");
    for (int i = 0; forms != null && i < forms.length(); i++) {
      // The first form whose title matches wins, and forms are searched before actions, so a form
      // and an action sharing a label open the form.
      if (label.equals(forms.optJSONObject(i).optString("title"))) { showForm(forms.optJSONObject(i)); return; }
    }
    JSONArray actions = item.optJSONArray("actions");
    for (int i = 0; actions != null && i < actions.length(); i++) {
      if (label.equals(actions.optJSONObject(i).optString("label"))) { go(actions.optJSONObject(i).optString("href")); return; }
    }
    // When nothing matches and the item has no href, the tap does nothing.
    if (!item.optString("href").isEmpty()) go(item.optString("href"));
  }

  private void showForm(JSONObject form) {
    // The catalog's selection is kept so back, which redraws the page, restores it.
    if (catalog != null) catalogState = catalogState();
    // Raising the ticket drops any load reply that would replace the form; formOpen makes back
    // return to the cached page.
    catalog = null; ticket++; formOpen = true;
    body.removeAllViews();
    title.setText(form.optString("title"));
    body.addView(new FormEditor(form).view);
  }

  private void go(String target) {
    // Paths under /api/ are treated as file downloads; everything else is a page link.
    if (target.startsWith("/api/")) download(target); else open(target);
  }

  /** Fetches the file with the session, names it by its Content-Disposition and lets the user save it. */
  private void download(String path) {
    // Tab path and store are read on the UI thread before the work moves to the worker.
    String tab = tabPath(), shop = store;
    toast("正在下载…");
    worker.execute(() -> {
      HttpURLConnection c = null;
      try {
        c = NativeHttp.connect("GET", path, tab, shop);
        int code = c.getResponseCode();
        // A 401, or a redirect whose Location WebSessionPolicy.redirectStatus maps to 401, ends
        // the page as an expired session.
        if (code == 401 || code >= 300 && code < 400 && WebSessionPolicy.redirectStatus(BuildConfig.API_ORIGIN, c.getHeaderField("Location")) == 401) {
          runOnUiThread(this::expire); return;
        }
        // Any other status besides 200 throws into the catch below, which shows the failure toast.
        if (code != 200) throw new IllegalStateException();
        byte[] bytes;
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { NativeHttp.copy(in, out); bytes = out.toByteArray(); }
        String segment = Uri.parse(path).getLastPathSegment();
        // The last path segment is the fallback name when Content-Disposition gives none.
        String name = NativeDownloadName.resolve(c.getHeaderField("Content-Disposition"), segment == null ? "" : segment);
        // Parameters are cut from the content type, so "text/csv; charset=utf-8" becomes
        // "text/csv".
        String mime = c.getContentType() == null ? "application/octet-stream" : c.getContentType().split(";")[0].trim();
        runOnUiThread(() -> {
          if (closed) return;
          // The whole file is held in memory until the save dialog returns; starting another
          // download first replaces it.
          pendingDownload = bytes;
          startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType(mime).putExtra(Intent.EXTRA_TITLE, name), SAVE);
        });
      } catch (Exception e) {
        runOnUiThread(() -> toast("下载失败，请重试"));
      } finally { if (c != null) c.disconnect(); }
    });
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The menu view gets the first chance at every result, including request codes it shares with
    // this class.
    if (menu != null && menu.handleActivityResult(request, result, data)) return;
    if (request == WEB) {
      // The web page's result is passed back to OwnerActivity unchanged, and closed stops any
      // further routing here.
      closed = true; ticket++;
      setResult(result, data);
      finish();
    } else if (request == SCAN && result == RESULT_OK && data != null && scanTarget != null) {
      scanTarget.setText(data.getStringExtra("barcode"));
    } else if (request == PICK && result == RESULT_OK && data != null && data.getData() != null && pickEditor != null) {
      Uri uri = data.getData();
      // The last path segment is the fallback name; the provider's display name replaces it when
      // the query returns one.
      String name = uri.getLastPathSegment();
      try (Cursor cursor = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
      } catch (RuntimeException ignored) { }
      String mime = getContentResolver().getType(uri);
      // The file is stored under its field key, so picking again for the same field replaces the
      // earlier choice.
      pickEditor.files.put(pickKey, new NativeHttp.Attachment(name == null ? "file" : name, mime == null ? "application/octet-stream" : mime, uri));
      pickName.setText(name);
    } else if (request == SAVE) {
      byte[] bytes = pendingDownload;
      // The bytes are cleared whatever the result, so a cancelled save does not keep the file in
      // memory.
      pendingDownload = null;
      if (bytes == null || result != RESULT_OK || data == null || data.getData() == null) return;
      Uri destination = data.getData();
      // Writing happens on the worker, after any load or send already queued there.
      worker.execute(() -> {
        try (OutputStream out = getContentResolver().openOutputStream(destination)) {
          out.write(bytes);
          runOnUiThread(() -> toast("文件已保存"));
        } catch (Exception e) { runOnUiThread(() -> toast("文件保存失败，请重试")); }
      });
    }
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    if (menu == null || !menu.onRequestPermissionsResult(request, permissions, results)) super.onRequestPermissionsResult(request, permissions, results);
  }

  /** The fields of one form laid out in a NativeFlowLayout, with its referenceSettings part, files and submit. */
  final class FormEditor {
    final JSONObject form;
    /**
     * The editor's root view; render or showForm adds it to the body.
     */
    final LinearLayout view = column();
    final TextView message = text("", 13, gray());
    /**
     * Insertion order keeps submitted values in field order; cells lets the referenceSettings part
     * show or hide a field's cell by key.
     */
    final Map<String, View> inputs = new LinkedHashMap<>();
    final Map<String, View> cells = new HashMap<>();
    final Map<String, NativeHttp.Attachment> files = new LinkedHashMap<>();
    /**
     * Keys of number fields, whose text becomes a BigDecimal only in JSON submits.
     */
    final Set<String> numbers = new HashSet<>();
    /**
     * A one-element array so the worker's reply handler can clear the same flag that blocks a
     * second submit.
     */
    final boolean[] busy = new boolean[1];

    FormEditor(JSONObject form) {
      this.form = form;
      view.setPadding(0, dp(8), 0, dp(8));
      TextView heading = text(form.optString("title"), 15, Color.rgb(21, 32, 39)); heading.setTypeface(null, Typeface.BOLD);
      view.addView(heading);
      NativeFlowLayout grid = new NativeFlowLayout(NativeBusinessActivity.this, 150);
      JSONArray fields = form.optJSONArray("fields");
      for (int i = 0; fields != null && i < fields.length(); i++) {
        JSONObject field = fields.optJSONObject(i);
        // A missing type counts as text, and any type not handled below gets a plain single-line
        // EditText.
        String key = field.optString("key"), type = field.optString("type", "text"), value = field.optString("value");
        LinearLayout cell = column();
        cell.addView(text(field.optString("label"), 12, gray()));
        if (type.equals("checkbox")) {
          CheckBox box = new CheckBox(NativeBusinessActivity.this); box.setChecked(field.optBoolean("value"));
          inputs.put(key, box); cell.addView(box);
        } else if (type.equals("choice")) {
          JSONArray options = field.optJSONArray("options");
          String[] labels = new String[options == null ? 0 : options.length()];
          // When no option's value equals the field value, the first option stays selected.
          int chosen = 0;
          for (int j = 0; j < labels.length; j++) {
            labels[j] = options.optJSONObject(j).optString("label");
            if (value.equals(options.optJSONObject(j).optString("value"))) chosen = j;
          }
          Spinner spinner = new Spinner(NativeBusinessActivity.this);
          spinner.setAdapter(new ArrayAdapter<>(NativeBusinessActivity.this, android.R.layout.simple_spinner_dropdown_item, labels));
          // The options array rides in the tag so submit can map the selected position back to its
          // value.
          spinner.setSelection(chosen); spinner.setTag(options);
          inputs.put(key, spinner); cell.addView(spinner);
        } else if (type.equals("image") || type.equals("file")) {
          if (type.equals("image") && !value.isEmpty())
            cell.addView(new NativeImageView(NativeBusinessActivity.this, value, field.optString("label"), tabPath(), store, images));
          TextView name = text("", 12, gray());
          cell.addView(button(type.equals("image") ? "选择图片" : "选择文件", v -> {
            // Only one pick is pending at a time; the result is written to whichever editor and
            // field started it last.
            pickEditor = this; pickKey = key; pickName = name;
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
              .setType(type.equals("image") ? "image/*" : field.optString("accept", "*/*")), PICK);
          }));
          cell.addView(name);
        } else {
          EditText edit = new EditText(NativeBusinessActivity.this); edit.setText(value); edit.setSingleLine();
          if (type.equals("number")) {
            numbers.add(key);
            // Number fields get a keyboard that allows decimals and a minus sign.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
          }
          inputs.put(key, edit);
          if (type.equals("barcode")) {
            LinearLayout line = new LinearLayout(NativeBusinessActivity.this);
            line.addView(edit, new LinearLayout.LayoutParams(0, -2, 1));
            // The scan result is written into this field's EditText when SCAN returns.
            line.addView(button("扫码", v -> { scanTarget = edit; startActivityForResult(new Intent(NativeBusinessActivity.this, NativeBarcodeActivity.class), SCAN); }));
            cell.addView(line);
          } else cell.addView(edit);
        }
        cells.put(key, cell);
        grid.addView(cell);
      }
      view.addView(grid, new LinearLayout.LayoutParams(-1, -2));
      // The part's checkbox joins inputs, so its state is submitted; while checked, the shows cell
      // is visible and the hides cell is gone.
      JSONObject part = form.optJSONObject("referenceSettings");
      if (part != null) {
        CheckBox box = new CheckBox(NativeBusinessActivity.this); box.setText(part.optString("label"));
        box.setChecked(part.optBoolean("value"));
        inputs.put(part.optString("key"), box);
        referenceSettings(this, box, cells.get(part.optString("shows")), true, cells.get(part.optString("hides")), false);
        view.addView(box);
      }
      view.addView(message);
      view.addView(button(form.optString("submitLabel", "提交"), v -> submit()), new LinearLayout.LayoutParams(-1, -2));
    }

    void submit() {
      // While a send is in flight, further taps are ignored.
      if (busy[0]) return;
      JSONObject values = new JSONObject();
      // Any failure while building the values returns without sending or showing a message.
      try {
        for (Map.Entry<String, View> input : inputs.entrySet()) {
          View v = input.getValue();
          if (v instanceof CheckBox box) values.put(input.getKey(), box.isChecked());
          else if (v instanceof Spinner spinner) {
            JSONArray options = (JSONArray) spinner.getTag();
            JSONObject option = options == null ? null : options.optJSONObject(spinner.getSelectedItemPosition());
            if (option != null) values.put(input.getKey(), option.optString("value"));
          } else values.put(input.getKey(), ((EditText) v).getText().toString().trim());
        }
      } catch (Exception e) { return; }
      Map<String, NativeHttp.Upload> uploads = new LinkedHashMap<>();
      for (Map.Entry<String, NativeHttp.Attachment> file : files.entrySet()) {
        NativeHttp.Attachment a = file.getValue();
        // Each upload opens its content stream only when NativeHttp asks for it on the worker.
        uploads.put(file.getKey(), new NativeHttp.Upload(a.name, a.mime) {
          @Override InputStream open() throws Exception { return getContentResolver().openInputStream(a.uri); }
        });
      }
      JSONObject action = form.optJSONObject("action") == null ? new JSONObject() : form.optJSONObject("action");
      busy[0] = true;
      message.setTextColor(gray()); message.setText("正在提交…");
      // The ticket when submitting; a render, form or close before the reply makes it stale.
      int current = ticket;
      String method = action.optString("method", "POST"), path = action.optString("path"), tab = tabPath(), shop = store;
      boolean json = "json".equals(action.optString("encoding"));
      worker.execute(() -> send(this, values, uploads, numbers, json, method, path, tab, shop, busy, current));
    }
  }

  /** A checkbox that shows one dependent view when its state equals firstShown and the other when it equals secondShown. */
  private static void referenceSettings(FormEditor editor, CheckBox box, View first, boolean firstShown, View second, boolean secondShown) {
    box.setOnCheckedChangeListener((button, checked) -> {
      if (first != null) first.setVisibility(checked == firstShown ? View.VISIBLE : View.GONE);
      if (second != null) second.setVisibility(checked == secondShown ? View.VISIBLE : View.GONE);
      // Toggling clears the editor's message, removing any earlier submit error.
      editor.message.setText("");
    });
    // The initial state is applied once here, because the listener only runs on later changes.
    if (first != null) first.setVisibility(box.isChecked() == firstShown ? View.VISIBLE : View.GONE);
    if (second != null) second.setVisibility(box.isChecked() == secondShown ? View.VISIBLE : View.GONE);
  }

  /** Runs on the worker: multipart with files, JSON when asked, else urlencoded; then shows the reply. */
  private void send(FormEditor editor, JSONObject values, Map<String, NativeHttp.Upload> uploads, Set<String> numbers, boolean json,
                    String method, String path, String tab, String shop, boolean[] busy, int current) {
    NativeHttp.Result result = null;
    String error = "提交失败，请重试";
    try {
      // Files force a multipart request; otherwise the action's encoding picks JSON or urlencoded.
      if (!uploads.isEmpty()) result = NativeHttp.multipart(method, path, values, uploads, tab, shop);
      else if (json) {
        for (String key : numbers) {
          // Number text such as "12.50" becomes BigDecimal 12.50; empty or non-numeric text is
          // sent as the string it was.
          try { if (!values.optString(key).isEmpty()) values.put(key, new BigDecimal(values.optString(key))); }
          catch (NumberFormatException ignored) { }
        }
        result = NativeHttp.request(method, path, values, tab, shop);
      } else result = NativeHttp.form(method, path, values, tab, shop);
    } catch (Exception e) { if (e.getMessage() != null) error = e.getMessage(); }
    NativeHttp.Result reply = result;
    String failure = error;
    runOnUiThread(() -> {
      // busy is cleared before the stale check, so an editor still on screen can submit again even
      // if this reply is dropped.
      busy[0] = false;
      if (closed || current != ticket) return;
      if (reply != null && reply.status == 401) { expire(); return; }
      if (reply != null && reply.status >= 200 && reply.status < 300) {
        toast(reply.body.optString("message", "已保存"));
        String next = reply.body.optString("href");
        // With no href in the reply, the current page reloads; otherwise the href is routed like
        // any link.
        if (next.isEmpty()) load(); else open(next);
        return;
      }
      editor.message.setTextColor(Color.rgb(185, 28, 28));
      // Errors prefer the body's error, then its message, then the exception text or default.
      editor.message.setText(reply == null ? failure : reply.body.optString("error", reply.body.optString("message", failure)));
    });
  }

  /**
   * Needs a live catalog; callers check catalog before calling.
   */
  private Bundle catalogState() {
    Bundle state = new Bundle();
    state.putString("context", catalogKey);
    state.putStringArrayList("selected", catalog.selectedProductIds());
    state.putStringArrayList("expanded", catalog.expandedProductIds());
    return state;
  }

  private boolean sameAccount() {
    // Compares the fingerprint passed in the intent with one derived from the current cookies for
    // API_ORIGIN.
    return WebSessionPolicy.sameAccount(fingerprint, LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)));
  }

  private void expire() { finishWith(new Intent().putExtra("sessionExpired", true)); }

  /** Ends the page with a result for OwnerActivity, adding storeId when the pages moved to another store. */
  private void finishWith(Intent result) {
    // Only the first finish sets a result; later calls return at once.
    if (closed) return;
    closed = true; ticket++;
    // storeId is added only when pages here moved to another store.
    if (!store.equals(openedStore)) result.putExtra("storeId", store);
    setResult(RESULT_OK, result);
    finish();
  }

  private static boolean legacy(Uri uri) { return "1".equals(uri.getQueryParameter("localLegacy")); }
  /**
   * Requests use the page path as their tab, or "/retail" when href has no path.
   */
  private String tabPath() { return Uri.parse(href).getPath() == null ? "/retail" : Uri.parse(href).getPath(); }
  private String extra(String name) { String value = getIntent().getStringExtra(name); return value == null ? "" : value; }
  private int gray() { return Color.rgb(112, 123, 128); }
  /**
   * Converts dp to pixels; at density 2.0, dp(12) gives 24.
   */
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private void toast(String value) { if (!isFinishing()) Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
  private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
  private TextView text(String value, int sp, int color) { TextView v = new TextView(this); v.setText(value); v.setTextSize(sp); v.setTextColor(color); v.setPadding(0, dp(2), 0, dp(2)); return v; }
  private Button button(String value, View.OnClickListener listener) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(Color.rgb(0, 112, 92)); b.setOnClickListener(listener); return b; }
}
