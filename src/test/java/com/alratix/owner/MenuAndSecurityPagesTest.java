/*
 * Opens NativeBusinessActivity on the menu page and the security page as the owner account. A
 * StubServer is shared by the class, and each test starts with a fresh owner login. The menu test
 * reads one brand's flavours from the catalog series and exports them as a PDF through the
 * document picker. Because Robolectric has no PDF backend, PdfStandIn turns the text drawn on each
 * page canvas into a small PDF whose strings can be searched. The security test drives an alarm
 * through its steps, recreates the activity to check the event state is restored, and opens
 * another store to check the state is kept per store.
 */
package com.alratix.owner;

import static com.alratix.owner.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.alratix.owner.server.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Jobs 18 and 19: the flavour menu and the security test, opened in NativeBusinessActivity against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndSecurityPagesTest {
  private static StubServer server;

  @BeforeClass public static void serve() throws Exception { server = StandIn.start(); }

  @AfterClass public static void stop() { server.stop(); }

  @Before public void signIn() throws Exception {
    // Each login cookie is stored for BuildConfig.API_ORIGIN, and open() derives the session
    // fingerprint from these same cookies.
    for (String cookie : LocalApi.login("K1DEMO", "owner", "owner123").cookies) CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, cookie);
  }

  /**
   * The PDF shadow applies to this test only, so the security test uses Robolectric's default
   * PdfDocument.
   */
  @Test @Config(shadows = PdfStandIn.class)
  public void menuFromCatalogSeriesExportsPdf() throws Exception {
    ActivityController<NativeBusinessActivity> page = open("/retail/menus", "store-1");
    // await returns the found view once it exists, so the menu is used only after it has been
    // built.
    NativeMenuView menu = (NativeMenuView) await(() -> find(page.get(), NativeMenuView.class::isInstance));
    click(menu, "从商品系列读取");
    ShadowAlertDialog brands = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    // Picks the brand by its position in the dialog's item list, so a change in brand order does
    // not break the test.
    brands.clickOnItem(Arrays.asList(brands.getItems()).indexOf("云岚"));
    // Takes the first entry of the dialog that follows the brand choice.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    // The status line is the menu view's first child, and progress and save results are read from
    // it.
    TextView status = (TextView) menu.getChildAt(0);
    await(() -> "已读取 3 个口味".contentEquals(status.getText()));
    click(menu, "导出 PDF");
    Intent create = shadowOf(page.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    Uri document = Uri.parse("content://com.alratix.owner.test/menu.pdf");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Writes to that content Uri land in memory, so the exported bytes can be inspected without a
    // document provider.
    shadowOf(page.get().getContentResolver()).registerOutputStream(document, written);
    shadowOf(page.get()).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
    await(() -> "文件已保存".contentEquals(status.getText()));
    // PdfStandIn writes drawn text as plain UTF-8 strings, so the flavour names and the brand name
    // can be found by substring.
    String pdf = written.toString(StandardCharsets.UTF_8);
    assertTrue(pdf.startsWith("%PDF"));
    for (String flavour : new String[] {"Green Grape Ice", "Watermelon Ice", "Cool Mint", "云岚"}) assertTrue(flavour, pdf.contains(flavour));
  }

  @Test public void alarmEventPersistsAfterRebuild() throws Exception {
    ActivityController<NativeBusinessActivity> page = open("/retail/security", "store-1");
    View security = await(() -> find(page.get(), NativeSecurityView.class::isInstance));
    // Steps the test alarm through raising, acknowledging and closing, in that order, as each
    // button appears.
    click(security, "模拟非法闯入");
    click(security, "确认接警");
    click(security, "关闭测试事件");
    // recreate() builds a new activity and view, so anything still shown must have been saved and
    // restored.
    page.recreate();
    View rebuilt = await(() -> find(page.get(), NativeSecurityView.class::isInstance));
    assertNotSame(security, rebuilt);
    List<String> texts = texts(rebuilt);
    assertTrue(texts.contains("非法闯入 · 已关闭"));
    // Each step must stay in the history as a line ending with its step name, while the
    // acknowledge button itself is gone.
    assertTrue(texts.stream().anyMatch(t -> t.endsWith(" 确认接警")) && texts.stream().anyMatch(t -> t.endsWith(" 关闭测试事件")));
    assertFalse(texts.contains("确认接警"));
    // A second activity for store-2 must not show store-1's closed event, so the saved state is
    // kept per store.
    View otherStore = open("/retail/security", "store-2").get().getWindow().getDecorView();
    await(() -> find(otherStore, NativeSecurityView.class::isInstance));
    assertFalse(texts(otherStore).contains("非法闯入 · 已关闭"));
  }

  private static ActivityController<NativeBusinessActivity> open(String href, String store) {
    // cacheScope is passed empty, and the fingerprint comes from the current cookies, as
    // MainActivityTest does.
    Intent intent = new Intent().setClassName("com.alratix.owner", NativeBusinessActivity.class.getName()).putExtra("href", href)
      .putExtra("storeId", store).putExtra("cacheScope", "")
      .putExtra("sessionFingerprint", LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)));
    return Robolectric.buildActivity(NativeBusinessActivity.class, intent).setup();
  }

  private static List<String> texts(View root) {
    // Collects the text of every TextView under root, in the order allViews returns them.
    return allViews(root).stream().filter(TextView.class::isInstance).map(view -> ((TextView) view).getText().toString()).toList();
  }

  /** Clicks the first shown view of exactly that text once it is there. */
  private static void click(View root, String label) throws InterruptedException {
    // await yields the first view with exactly that text once one exists. performClick returns
    // true only when a click listener ran.
    assertTrue(await(() -> views(root, withText(label)).stream().findFirst().orElse(null)).performClick());
    // Runs the work the click posted to the main looper, so the next step sees its effect.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Renderer stand-in: Robolectric has no PDF backend, so each page's drawn text goes into a plain one-page PDF. */
  @Implements(PdfDocument.class)
  public static class PdfStandIn {
    /**
     * One Canvas per started page, kept so writeTo can read what was drawn on each.
     */
    private final List<Canvas> pages = new ArrayList<>();

    @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) throws Exception {
      // Page has no public constructor, so it is built by reflection around a plain Canvas whose
      // shadow records drawn text.
      Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
      page.setAccessible(true);
      pages.add(new Canvas());
      return page.newInstance(pages.get(pages.size() - 1), info);
    }

    /**
     * Does nothing, so the canvases stay readable until writeTo.
     */
    @Implementation protected void finishPage(PdfDocument.Page page) {}

    @Implementation protected void close() {}

    @Implementation protected void writeTo(OutputStream out) throws Exception {
      // Each drawn text event becomes a text matrix at its x and y followed by a Tj. Parentheses
      // and backslashes are escaped with a backslash, as PDF literal strings require. Text from
      // every page goes into one content stream.
      StringBuilder text = new StringBuilder("BT /F1 9 Tf\n");
      for (Canvas canvas : pages) {
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        for (int i = 0; i < drawn.getTextHistoryCount(); i++)
          text.append("1 0 0 1 ").append(drawn.getDrawnTextEvent(i).x).append(' ').append(drawn.getDrawnTextEvent(i).y).append(" Tm (")
            .append(drawn.getDrawnTextEvent(i).text.replaceAll("([()\\\\])", "\\\\$1")).append(") Tj\n");
      }
      // Five objects: catalog, page tree, one A4-sized page, the content stream and a Helvetica
      // font. The stream length is measured in UTF-8 bytes after ET is appended.
      String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
        "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
        "<</Length " + text.append("ET").toString().getBytes(StandardCharsets.UTF_8).length + ">>stream\n" + text + "\nendstream",
        "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
      StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder();
      for (int i = 0; i < objects.length; i++) {
        // Each xref entry is the object's byte offset, taken before the object is appended and
        // padded to ten digits. The first object, for example, starts right after the 9-byte
        // header and gets offset 0000000009.
        xref.append(String.format("%010d 00000 n \n", pdf.toString().getBytes(StandardCharsets.UTF_8).length));
        pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
      }
      // The byte offset of the xref table, which startxref must point to.
      int start = pdf.toString().getBytes(StandardCharsets.UTF_8).length;
      // Six xref entries: the free entry 0 followed by the five objects.
      pdf.append("xref\n0 6\n0000000000 65535 f \n").append(xref).append("trailer<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
      out.write(pdf.toString().getBytes(StandardCharsets.UTF_8));
    }
  }
}
