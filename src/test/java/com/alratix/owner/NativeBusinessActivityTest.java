/*
 * Opens NativeBusinessActivity the way the app does. tap() starts OwnerActivity, taps a bottom tab
 * and then a workspace item by content description, and keeps the intent OwnerActivity started for
 * a result; open() replays that intent into a new NativeBusinessActivity. Each test first logs in
 * as the manager against a StubServer shared by the class, and reads the server's data to build
 * expected text. The tests cover the catalog, its selection across recreation, a touch-driven
 * report table, file export, image upload, handing non-native pages to MainActivity, session loss,
 * quick counts from the scanner, and the scanner decoding a preview frame.
 */
package com.alratix.owner;

import static com.alratix.owner.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import com.alratix.owner.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Predicate;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16, 17, 20-23: OwnerActivity opens NativeBusinessActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeBusinessActivityTest {
    private static StubServer server;
    /**
     * Set by tap(), so a test can pass a finished page's result back to it.
     */
    private OwnerActivity owner;
    /**
     * The intent OwnerActivity started for a result. open() and restarts replay it, and the
     * returned result is matched against it.
     */
    private Intent opened;

    @BeforeClass public static void serve() throws Exception { server = StandIn.start(); }

    @AfterClass public static void stop() { server.stop(); }

    @Before public void signIn() throws Exception {
        for (String cookie : LocalApi.login("K1DEMO", "manager", "manager123").cookies)
            CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, cookie);
    }

    @Test public void theCatalogShowsTheStandInsProductsAndPrices() throws Exception {
        NativeBusinessActivity page = open(1, "商品资料");
        await(() -> find(page, withText("云岚一次性 青提")) != null);
        assertNotNull(find(page, withText("$59.00")));
        assertNotNull(find(page, withText("库存 46")));
        // The expected count comes from the server's product list, so the test follows the data.
        // Tapping the row that holds the category count must select every product.
        int total = server.data.products.size();
        ((View) find(page, withText("本分类 " + total)).getParent()).performClick();
        assertNotNull(find(page, withText("已选 " + total + "/" + total)));
    }

    @Test public void theCatalogKeepsItsSelectionAcrossARestart() throws Exception {
        tap(1, "商品资料");
        ActivityController<NativeBusinessActivity> page = Robolectric.buildActivity(NativeBusinessActivity.class, opened).setup();
        // The checkbox is found by its content description, which names the product it selects.
        Predicate<View> box = v -> "选择 云岚一次性 西瓜".equals(String.valueOf(v.getContentDescription()));
        await(() -> find(page.get(), box) != null);
        ((CheckBox) find(page.get(), box)).setChecked(true);
        // recreate() builds a new activity, so the checked box below must come from restored
        // state.
        page.recreate();
        await(() -> find(page.get(), box) != null);
        assertTrue(((CheckBox) find(page.get(), box)).isChecked());
    }

    @Test public void aReportTableShowsItsRowsAndAFingerOnARowActionOpensItsPage() throws Exception {
        NativeBusinessActivity page = open(2, "商品销售");
        await(() -> find(page, NativeReportTableView.class::isInstance) != null);
        View table = find(page, NativeReportTableView.class::isInstance);
        // The table's description starts with its title and its row and column counts.
        assertTrue(table.getContentDescription().toString().startsWith("商品销售，10 行，5 列"));
        // An accessibility node reads as the column label and the cell text joined by a comma. Its
        // bounds give the row's y for the gestures below.
        assertEquals("商品，云岚一次性 青提", table.getAccessibilityNodeProvider().createAccessibilityNodeInfo(6).getText().toString());
        // A finger swipes the row left to the action column, then taps its first button (流水).
        Rect cell = new Rect();
        table.getAccessibilityNodeProvider().createAccessibilityNodeInfo(6).getBoundsInParent(cell);
        float y = cell.exactCenterY();
        long down = SystemClock.uptimeMillis();
        // The swipe runs from near the right edge to x 4 over 1000 ms, scrolling the row left to
        // its action column.
        finger(table, down, down, MotionEvent.ACTION_DOWN, table.getWidth() - 4, y);
        finger(table, down, down + 500, MotionEvent.ACTION_MOVE, 4, y);
        finger(table, down, down + 1000, MotionEvent.ACTION_UP, 4, y);
        table.getAccessibilityNodeProvider().createAccessibilityNodeInfo(10).getBoundsInParent(cell);
        // Moves 8 dp into node 10's cell, converted to pixels by the display density, so the tap
        // lands on the first button in that cell.
        float x = cell.left + 8 * page.getResources().getDisplayMetrics().density;
        finger(table, down + 2000, down + 2000, MotionEvent.ACTION_DOWN, x, y);
        finger(table, down + 2000, down + 2050, MotionEvent.ACTION_UP, x, y);
        // The tap must open the row's flow page, found by its title.
        await(() -> find(page, withText("商品流水")) != null);
        // A row without cells, which is drawn blank, reads as a dash.
        View blank = new NativeReportTableView(page, new org.json.JSONObject(
                "{\"columns\":[{\"label\":\"商品\"}],\"rows\":[{\"height\":12}]}"), null);
        assertEquals("商品，—", blank.getAccessibilityNodeProvider().createAccessibilityNodeInfo(2).getText().toString());
    }

    @Test public void aFileLinkIsSavedUnderItsResolvedName() throws Exception {
        NativeBusinessActivity page = open(1, "商品资料");
        await(() -> find(page, withText("导出商品")) != null);
        find(page, withText("导出商品")).performClick();
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent create = shadowOf(page).getNextStartedActivityForResult().intent;
        // The suggested name uses the server's date, so the name the app resolved, not a fixed
        // one, is checked.
        assertEquals("商品资料-" + server.data.today() + ".csv", create.getStringExtra(Intent.EXTRA_TITLE));
        File saved = new File(page.getCacheDir(), "saved.csv");
        shadowOf(page).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        await(() -> "文件已保存".equals(ShadowToast.getTextOfLatestToast()));
        // The saved CSV must contain the first product's full row as the server exports it.
        assertTrue(Files.readString(saved.toPath()).contains("YL-S1-GRP,云岚一次性 青提,6970000000011"));
    }

    @Test public void aPageThatIsNotNativeGoesToMainActivityAndItsTabComesBack() throws Exception {
        NativeBusinessActivity page = open(1, "员工管理");
        // The staff page has no native form, so the activity must start MainActivity for a result
        // with the full url and the same session fingerprint.
        Intent web = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(BuildConfig.API_ORIGIN + "/retail/staff", web.getStringExtra("url"));
        assertEquals(opened.getStringExtra("sessionFingerprint"), web.getStringExtra("sessionFingerprint"));
        // A nativeTab of 2 coming back must finish the business page too.
        shadowOf(page).receiveResult(web, Activity.RESULT_OK, new Intent().putExtra("nativeTab", 2).putExtra("chooseStore", false));
        assertTrue(page.isFinishing());
        // Hands the page's result to OwnerActivity as the answer to its original intent. The owner
        // must then show the reports tab, whose item is found by its content description.
        shadowOf(owner).receiveResult(opened, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        await(() -> find(owner, v -> "商品销售".equals(String.valueOf(v.getContentDescription())) && v.isShown()) != null);
    }

    @Test public void aLostSessionAnswersSessionExpired() throws Exception {
        tap(1, "商品资料");
        // Pulls the k1_staff_session value out of the cookie header and drops that session on the
        // server, so the next request is unauthenticated.
        server.sessions.drop(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN).replaceAll(".*k1_staff_session=([^;]*).*", "$1"));
        NativeBusinessActivity page = Robolectric.buildActivity(NativeBusinessActivity.class, opened).setup().get();
        await(page::isFinishing);
        // The activity must finish and flag sessionExpired in its result, not stay open.
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("sessionExpired", false));
    }

    @Test public void aScannedQuickCountChangesTheCatalogsStock() throws Exception {
        NativeBusinessActivity page = open(1, "快速盘点");
        await(() -> find(page, withText("扫码")) != null);
        find(page, withText("扫码")).performClick();
        Intent scan = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(NativeBarcodeActivity.class.getName(), scan.getComponent().getClassName());
        // Returns the scanned barcode as the scanner's result, as NativeBarcodeActivity does.
        shadowOf(page).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "6970000000035"));
        field(page, "实盘数量（件）").setText("57");
        find(page, withText("提交盘点")).performClick();
        // The submit must report the counted product and quantity. The catalog opened afterwards
        // must then show the new stock of 57.
        await(() -> "已盘点 云岚一次性 冰薄荷：57 件".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> find(page, withText("商品资料")) != null);
        find(page, withText("商品资料")).performClick();
        await(() -> find(page, withText("库存 57")) != null);
    }

    @Test public void aRefusedPriceIsShownByTheFormAndAnAcceptedOneByTheCatalog() throws Exception {
        NativeBusinessActivity page = productForm("云岚一次性 西瓜", "调价");
        // A negative cash price must be refused by the form with its message, while a valid one
        // saved next shows up in the catalog formatted to two decimals.
        field(page, "现金价").setText("-1");
        find(page, withText("保存价格")).performClick();
        await(() -> find(page, withText("价格不能为负数")) != null);
        field(page, "现金价").setText("61.5");
        find(page, withText("保存价格")).performClick();
        await(() -> find(page, withText("$61.50")) != null);
    }

    @Test public void aPickedImageIsSentAsMultipart() throws Exception {
        NativeBusinessActivity page = productForm("云岚一次性 青提", "商品图片");
        find(page, withText("选择图片")).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        File image = new File(page.getCacheDir(), "photo.png");
        // A few bytes are written to stand as the picked image. They are compared byte for byte
        // after the upload, so their content does not matter.
        Files.write(image.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10});
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        find(page, withText("上传图片")).performClick();
        await(() -> "图片已上传".equals(ShadowToast.getTextOfLatestToast()));
        HttpURLConnection get = (HttpURLConnection) new URL(BuildConfig.API_ORIGIN + "/api/products/p-001/image").openConnection();
        get.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN));
        // The server must return exactly the uploaded bytes for the product's image.
        assertArrayEquals(Files.readAllBytes(image.toPath()), get.getInputStream().readAllBytes());
    }

    @Test @Config(shadows = Preview.class) public void theScannerReturnsTheBarcodeOfAPreviewFrame() throws Exception {
        // The camera permission is granted and camera 0 is registered before the scanner is built,
        // so it can open a camera at setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        NativeBarcodeActivity scanner = Robolectric.buildActivity(NativeBarcodeActivity.class).setup().get();
        // Reads the scanner's private camera field to learn its preview size and to deliver a
        // frame to its callback.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix bars = new MultiFormatWriter().encode("6970000000011", BarcodeFormat.CODE_128, size.width, size.height);
        // The frame is sized width times height times 3/2, and only the first width times height
        // bytes, the luminance plane, are filled. A 640 by 480 preview, for example, gives 307200
        // luminance bytes in a 460800-byte frame.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (bars.get(x, y) ? 0 : 255);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(camera).invokePreviewCallback(frame);
        await(scanner::isFinishing);
        // The scanner must finish with the decoded text as its barcode extra.
        assertEquals("6970000000011", shadowOf(scanner).getResultIntent().getStringExtra("barcode"));
    }

    /** Robolectric's preview holder has no surface; the device's has a valid one. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {
        /**
         * A Surface over a SurfaceTexture gives the holder a real Surface object to return.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() { @Override public Surface getSurface() { return surface; } };
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * Opens the catalog, taps the named product's more-actions control, then picks the form by its
     * text in the dialog that appears.
     */
    private NativeBusinessActivity productForm(String product, String form) throws Exception {
        NativeBusinessActivity page = open(1, "商品资料");
        await(() -> find(page, v -> (product + " 更多操作").equals(String.valueOf(v.getContentDescription()))) != null);
        find(page, v -> (product + " 更多操作").equals(String.valueOf(v.getContentDescription()))).performClick();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), withText(form)).performClick();
        return page;
    }

    private static EditText field(Activity page, String label) {
        // The input is the EditText inside the same parent as the label with that text.
        return (EditText) find((View) find(page, withText(label)).getParent(), EditText.class::isInstance);
    }

    private static void finger(View view, long down, long at, int action, float x, float y) {
        // Each gesture reuses one down time, so the view treats the events as one touch sequence.
        view.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
    }

    private NativeBusinessActivity open(int tab, String label) throws Exception {
        tap(tab, label);
        return Robolectric.buildActivity(NativeBusinessActivity.class, opened).setup().get();
    }

    private void tap(int tab, String label) throws Exception {
        owner = Robolectric.buildActivity(OwnerActivity.class).setup().windowFocusChanged(true).get();
        // Tab indexes 0 to 4 map to these content descriptions.
        String name = new String[] {"今日", "工作台", "报表", "消息", "我的"}[tab];
        await(() -> find(owner, v -> name.equals(String.valueOf(v.getContentDescription())) && v.isShown()) != null);
        find(owner, v -> name.equals(String.valueOf(v.getContentDescription()))).performClick();
        // Requiring a click listener skips views that only share the label's description.
        Predicate<View> item = v -> label.equals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners();
        await(() -> find(owner, item) != null);
        find(owner, item).performClick();
        // The started intent is kept in opened for open() and for passing results back.
        opened = shadowOf(owner).getNextStartedActivityForResult().intent;
    }
}
