/*
 * Drives MainActivity under Robolectric and plays the WebView renderer's part by hand. Three
 * shadows make every androidx.webkit feature check pass, record the message listeners and
 * document-start scripts the activity registers, and turn a file-chooser result into the picked
 * Uri. A StubServer is started once per class. Before each test a manager login stores the session
 * cookies, and the bootstrap cacheScope and the cookie fingerprint are read so open() can pass
 * them as extras. Tests then feed WebViewClient and WebChromeClient callbacks, fetch page HTML
 * over HTTP to see what the page offers, and check the activity's intents, toasts, visibility and
 * result.
 */
package com.alratix.owner;

import static com.alratix.owner.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.webkit.*;
import android.widget.Button;
import androidx.webkit.*;
import com.alratix.owner.server.StubServer;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 22 under Robolectric's WebView (it loads nothing: the tests play the renderer's part). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.Features.class, MainActivityTest.Compat.class, MainActivityTest.Chooser.class})
public class MainActivityTest {
    /** The renderer's side of androidx.webkit, which Robolectric's WebView lacks. */
    @Implements(WebViewFeature.class)
    public static class Features {
        /**
         * Every feature is reported present, so any androidx.webkit feature check the activity
         * makes passes.
         */
        @Implementation public static boolean isFeatureSupported(String feature) { return true; }
    }

    @Implements(WebViewCompat.class)
    public static class Compat {
        /**
         * Keyed by listener name, and post() looks a listener up here to deliver a page message.
         * The map is static and never cleared, so a later activity registering the same name
         * replaces the earlier listener.
         */
        static final Map<String, WebViewCompat.WebMessageListener> listeners = new HashMap<>();
        /**
         * Cleared in signIn() before each test, so index 0 and index 1 are the first and second
         * script the current activity added.
         */
        static final List<String> scripts = new ArrayList<>();

        /**
         * The origin set is ignored, so a listener is stored whatever origins the activity allows.
         */
        @Implementation public static void addWebMessageListener(WebView view, String name, Set<String> origins,
                WebViewCompat.WebMessageListener listener) { listeners.put(name, listener); }

        /**
         * No ScriptHandler is returned, so nothing can later remove a recorded script.
         */
        @Implementation public static ScriptHandler addDocumentStartJavaScript(WebView view, String script,
                Set<String> origins) { scripts.add(script); return null; }
    }

    /** The WebView provider's file-chooser result, absent under Robolectric: the picked document, if any. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Chooser {
        /**
         * Only RESULT_OK with a data Uri gives a one-element array. A cancel, a null intent or an
         * intent without data gives null, meaning nothing was picked.
         */
        @Implementation public static Uri[] parseResult(int code, Intent data) {
            return code != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    // VIDEO is the one resource each Camera request asks for. QUICK is the page the tests expect
    // to be allowed the camera.
    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE, QUICK = "/retail/inventory/counts/quick";
    private static StubServer server;
    // Set in signIn() before each test and passed as extras by open(). A test may swap scope for
    // one open.
    private String origin, scope, fingerprint;
    private MainActivity activity;
    private WebView web;

    // One server is shared by every test in the class and stopped after the last one.
    @BeforeClass public static void serve() throws Exception {
        server = StandIn.start();
    }

    @AfterClass public static void stop() { server.stop(); }

    // The order matters: origin must be set before the login stores cookies on it, and the
    // bootstrap call needs that session before it can return cacheScope.
    @Before public void signIn() throws Exception {
        origin = BuildConfig.API_ORIGIN;
        Compat.scripts.clear();
        signIn("manager", "manager123");
        scope = LocalApi.get("resource=bootstrap", null).body.getString("cacheScope");
        // Computed from the manager's cookies. A later login as another account changes the
        // cookies, but this value stays as it was.
        fingerprint = LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(origin));
    }

    private void signIn(String user, String password) throws Exception {
        // Each cookie from the login goes into the WebView cookie store for origin, which both the
        // activity and http() read.
        for (String cookie : LocalApi.login("K1DEMO", user, password).cookies) CookieManager.getInstance().setCookie(origin, cookie);
    }

    @Test public void theFirstLoadWaitsForTheSessionCheck() throws Exception {
        String right = scope;
        // A cacheScope that differs from the session's bootstrap scope must make the activity
        // finish before it loads any URL.
        scope = "cs-of-another-session";
        open("/retail/staff", null);
        await(activity::isFinishing);
        assertNull(loaded());
        scope = right;
        // Once the scope matches, the same path opens, so the refusal came from the scope alone.
        openLoaded("/retail/staff");
    }

    @Test public void aChosenStoreIsPostedThenTheReturnPageIsChecked() throws Exception {
        open("/retail/staff?mobileApp=1", "store-2");
        await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL blank = shadowOf(web).getLastLoadDataWithBaseURL();
        // The blank page's data holds storeId and returnTo as JSON string literals. Wrapping both
        // in brackets and parsing them as a JSONArray undoes their escaping.
        Matcher form = Pattern.compile("storeId:(\"[^\"]*\"),returnTo:(\"[^\"]*\")").matcher(blank.data);
        assertTrue(form.find());
        JSONArray fields = new JSONArray("[" + form.group(1) + "," + form.group(2) + "]");
        // Reports the blank page as started and finished, as the renderer would before it submits
        // the form.
        page(blank.baseUrl);
        // http() turns off redirect following, so the Location header of the store-select response
        // can be read below.
        HttpURLConnection post = http("/retail/stores/select");
        post.setDoOutput(true);
        // returnTo is URL-encoded because it is a path with its own query. storeId is sent as
        // parsed.
        post.getOutputStream().write(("storeId=" + fields.getString(0) + "&returnTo="
            + URLEncoder.encode(fields.getString(1), "UTF-8") + "&mobileApp=1").getBytes(StandardCharsets.UTF_8));
        // Location is a path, so it is prefixed with origin. page() treats a full url as
        // navigation events to the client, not as a fetch.
        page(origin + post.getHeaderField("Location"));
        await(() -> web.getVisibility() == View.VISIBLE);
        // The page is now shown, and a button whose label starts with the chosen store's name must
        // be present.
        assertNotNull(find(activity, b -> b instanceof Button && ((Button) b).getText().toString().startsWith("徐家汇店")));
    }

    @Test public void aNativeTabIsHandedBackWithItsPeriod() throws Exception {
        openLoaded("/retail/staff");
        // Starting a navigation to the reports page must finish the activity and hand back tab 2,
        // with the from and through query values copied into the result.
        client().onPageStarted(web, origin + "/retail/reports?from=2025-03-01&through=2025-03-31", null);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals(2, result.getIntExtra("nativeTab", -1));
        assertEquals("2025-03-01", result.getStringExtra("from"));
        assertEquals("2025-03-31", result.getStringExtra("through"));
    }

    @Test public void anUploadTakesACameraPhotoThroughTheFileProvider() throws Exception {
        grantCamera();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A matching ACTION_IMAGE_CAPTURE activity is registered, so the package manager can
        // resolve a camera app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        openLoaded("/retail/staff");
        // Reads the accept value of the input marked capture from the served staff page, so the
        // chooser asks for what the page declares.
        Matcher input = Pattern.compile("accept='([^']*)' capture").matcher(page("/retail/staff"));
        assertTrue(input.find());
        // A one-element holder lets the callback lambda store the chosen Uris.
        Uri[][] chosen = new Uri[1][];
        // The params mimic that capture input: single-file open mode with capture enabled, and the
        // page's accept type on both the types and the fallback GET_CONTENT intent.
        chrome().onShowFileChooser(web, files -> chosen[0] = files, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {input.group(1)}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(input.group(1)); }
        });
        // With capture enabled and a camera app present, the activity must start the capture
        // intent for a result.
        Intent shot = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri photo = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri must come from the app's own FileProvider authority, so the camera app
        // writes into a file the app owns.
        assertEquals("com.alratix.owner.files", photo.getAuthority());
        // Writes two bytes through the content resolver, as a camera app would, so the size check
        // below can count them.
        try (OutputStream out = activity.getContentResolver().openOutputStream(photo)) { out.write(new byte[] {(byte) 0xFF, (byte) 0xD8}); }
        // The result carries no data. Chooser.parseResult would give null for it, so receiving the
        // photo Uri shows the activity answers with the Uri it handed out.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, chosen[0]);
        // The two written bytes must land in the file of that name under cache/camera.
        assertEquals(2, new File(activity.getCacheDir(), "camera/" + photo.getLastPathSegment()).length());
    }

    @Test public void aPageExportIsSavedThroughTheDocumentPicker() throws Exception {
        openLoaded("/retail/staff");
        // Script 0 is the one that posts downloads to the native side.
        assertTrue(Compat.scripts.get(0).contains("K1Downloads.postMessage"));
        Matcher link = Pattern.compile("download='([^']*)' href='([^']*)'").matcher(page("/retail/staff"));
        assertTrue(link.find());
        // Posts the page's download link as JSON: the href as data and the download attribute as
        // filename.
        post("K1Downloads", new JSONObject().put("data", link.group(2)).put("filename", link.group(1)).toString());
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        // The picker intent must carry the CSV type and the filename from the page as its title.
        assertEquals("text/csv", create.getType());
        assertEquals("staff.csv", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(activity.getCacheDir(), "saved.csv");
        // A file Uri is returned as the picked document, so the saved bytes can be read back from
        // the cache dir.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        // Waits for the saved-file toast before reading, then checks the file holds the manager's
        // staff row.
        await(() -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains("manager,李店长,STORE_MANAGER"));
    }

    @Test public void anApiDownloadGoesToDownloadManagerWithTheSessionCookie() throws Exception {
        openLoaded("/retail/staff");
        String url = origin + "/api/retail/exports/staff.csv";
        // Fires the WebView's download listener for an API export, as the renderer does for an
        // attachment response.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "K1", "attachment; filename=staff.csv", "text/csv", 64);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(Uri.parse(url), shadowOf(request).getUri());
        // The request must carry a Cookie header equal to the cookie store's value for that url.
        // Without it, DownloadManager would fetch without the session.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", CookieManager.getInstance().getCookie(url))));
    }

    @Test public void theQuickCountPageGetsTheCameraAfterTheRuntimeGrant() throws Exception {
        // The camera is not granted here, so the page's request must first trigger a runtime
        // permission request.
        openLoaded(QUICK);
        Camera request = new Camera(origin + "/");
        chrome().onPermissionRequest(request);
        await(() -> shadowOf(activity).getLastRequestedPermission() != null);
        grantCamera();
        // Passes the recorded request code back with a granted CAMERA result, as the system dialog
        // would.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> request.granted != null);
        // After the grant, the pending web request is granted exactly the video resource.
        assertArrayEquals(new String[] {VIDEO}, request.granted);
    }

    @Test public void cameraRequestsFromAnotherOriginOrPageAreDenied() throws Exception {
        // The camera is granted up front, so these denials come from origin and page checks alone,
        // not from the runtime permission.
        grantCamera();
        openLoaded(QUICK);
        Camera foreign = new Camera("https://elsewhere.example/");
        chrome().onPermissionRequest(foreign);
        assertTrue(foreign.denied);
        // Loading the staff page moves the view off the quick-count page, so a same-origin request
        // must now be denied as well.
        web.loadUrl(origin + "/retail/staff");
        Camera otherPage = new Camera(origin + "/");
        chrome().onPermissionRequest(otherPage);
        assertTrue(otherPage.denied);
        assertNull(otherPage.granted);
    }

    @Test public void thePageUpdateBridgeStartsAManualCheck() throws Exception {
        openLoaded("/retail/staff");
        // Script 1 posts CHECK to the update listener, so the page can ask the app to check for
        // updates.
        assertTrue(Compat.scripts.get(1).contains("K1OwnerUpdates.postMessage('CHECK')"));
        post("K1OwnerUpdates", "CHECK");
        // A CHECK message must start a manual update check, which shows the checking toast.
        assertEquals("正在检查更新", ShadowToast.getTextOfLatestToast());
    }

    @Test public void anOldWebViewIsStoppedWithAnUpdateLink() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.google.android.webview";
        old.versionName = "110.0.5481.153";
        // Makes the current WebView package report an old version before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(old);
        open("/retail/staff", null);
        // With that version the activity loads nothing and instead shows a button that opens the
        // WebView package's store listing.
        assertNull(loaded());
        find(activity, b -> b instanceof Button && "打开 WebView 更新页面".equals(((Button) b).getText().toString())).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
            shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void aPathOutsideTheAllowedOnesOpensHome() throws Exception {
        // A path outside the allowed set is replaced by BuildConfig.ENTRY_URL instead of being
        // loaded.
        open("/retail/pos", null);
        await(() -> loaded() != null);
        assertEquals(BuildConfig.ENTRY_URL, loaded());
    }

    @Test public void anotherAccountSigningInClosesTheOperation() throws Exception {
        openLoaded("/retail/staff");
        // Logging in as the clerk replaces the session cookies, so the cookie fingerprint no
        // longer matches the one the activity was opened with.
        signIn("clerk", "clerk123");
        // The next page start is where the activity compares sessions. It must finish and show the
        // permissions-changed toast.
        client().onPageStarted(web, origin + "/retail/staff", null);
        assertTrue(activity.isFinishing());
        assertEquals("账号或门店权限已变化，请重新打开", ShadowToast.getTextOfLatestToast());
    }

    // Records what the activity does with a web permission request: the resources granted, or that
    // it was denied.
    private static final class Camera extends PermissionRequest {
        final Uri origin;
        String[] granted;
        boolean denied;

        Camera(String origin) { this.origin = Uri.parse(origin); }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return new String[] {VIDEO}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private void open(String path, String store) {
        // storeId may be null, and the activity then gets no store to post. The url is origin plus
        // the given path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", origin + path)
            .putExtra("sessionFingerprint", fingerprint).putExtra("cacheScope", scope).putExtra("storeId", store);
        // setup() runs the activity through create, start and resume, so the WebView exists and
        // the first checks have begun.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        web = (WebView) find(activity, WebView.class::isInstance);
    }

    /** Opens the page and plays the renderer's load of it until the page is checked and shown. */
    private void openLoaded(String path) throws Exception {
        open(path, null);
        // The WebView stays invisible until the session check passes, so nothing is shown before
        // then.
        assertEquals(View.INVISIBLE, web.getVisibility());
        await(() -> loaded() != null);
        // An allowed path must be loaded exactly as requested.
        assertEquals(origin + path, loaded());
        // loaded() is a full url, so this plays the renderer's start and finish of that page.
        page(loaded());
        await(() -> web.getVisibility() == View.VISIBLE);
    }

    /** A full url: the client hears it start and finish. A path: its HTML as the renderer gets it. */
    private String page(String url) throws Exception {
        // A leading slash marks a path to fetch; anything else is a full url to report as
        // navigation events.
        if (!url.startsWith("/")) {
            client().onPageStarted(web, url, null);
            client().onPageFinished(web, url);
            return null;
        }
        HttpURLConnection get = http(url);
        // A non-200 response fails the test here instead of returning an error page as HTML.
        assertEquals(200, get.getResponseCode());
        return new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private HttpURLConnection http(String path) throws Exception {
        // Every request carries the cookie store's current cookies for origin, so the server sees
        // the same session as the activity.
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        // Redirects are not followed, so callers can read the status and the Location header
        // themselves.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(origin));
        return connection;
    }

    private void post(String listener, String message) {
        // Delivers the message as if it came from the API origin's main frame, with no reply
        // proxy. A name the activity never registered gives a null listener and the call fails.
        Compat.listeners.get(listener).onPostMessage(web, new WebMessageCompat(message), Uri.parse(origin), true, null);
    }

    private void grantCamera() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA); }
    // Null until the activity calls loadUrl on the view.
    private String loaded() { return shadowOf(web).getLastLoadedUrl(); }
    private WebViewClient client() { return shadowOf(web).getWebViewClient(); }
    private WebChromeClient chrome() { return shadowOf(web).getWebChromeClient(); }
}
