/*
 * Tests the app updater under Robolectric against the server from StandIn.start(), with the
 * k1.releaseDir property pointing at a temporary folder that the tests fill with release files.
 * Each test writes a release, starts a check through checkManually() or resume(), then waits for
 * toasts, dialogs and started activities to see how the offer, download, package check and
 * installer launch turned out. Setup for the whole class creates the folder and starts the server
 * once. Setup for each test empties the folder, signs in again and builds a fresh activity and
 * updater, so no test sees another test's release or dialog.
 */
package com.alratix.owner;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.alratix.owner.Screen.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.webkit.CookieManager;
import com.alratix.owner.server.StubServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Job 14 against the stand-in's release folder: check, offer, download, package check, installer. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAppUpdaterTest {
    private static StubServer server;
    /**
     * Shared by every test in the class, which is why signIn() deletes its files before each test.
     */
    private static File releases;
    private Activity activity;
    private AndroidAppUpdater updater;

    @BeforeClass public static void serve() throws Exception {
        releases = Files.createTempDirectory("k1-releases").toFile();
        // Set before the server starts and cleared in stop(), so the property lasts exactly as
        // long as the server.
        System.setProperty("k1.releaseDir", releases.getPath());
        server = StandIn.start();
    }

    @AfterClass public static void stop() {
        server.stop();
        System.clearProperty("k1.releaseDir");
    }

    @Before public void signIn() throws Exception {
        // Without this, a 1.0.70 file written by an earlier test would still be in the folder and
        // would be offered again.
        for (File file : releases.listFiles()) file.delete();
        // Logs in through LocalApi and stores each returned cookie under BuildConfig.API_ORIGIN in
        // the shared CookieManager, giving the updater a signed-in session.
        for (String cookie : LocalApi.login("K1DEMO", "manager", "manager123").cookies)
            CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, cookie);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        updater = new AndroidAppUpdater(activity);
    }

    @Test public void aReleaseNoNewerThanThisAppIsUpToDate() throws Exception {
        // A release equal to 1.0.69 only produces the up-to-date toast naming that version; no
        // offer dialog may appear.
        release("1.0.69", "this build");
        updater.checkManually();
        await(() -> "当前已是最新版本 1.0.69".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void aNewerReleaseIsOfferedDownloadedAndRefusedByThePackageCheck() throws Exception {
        // The file holds plain text and acceptArchive() is not called, so the package manager has
        // no archive info for the download and the package check refuses it.
        release("1.0.70", "not a package");
        // Uses the resume() path instead of checkManually(); this test expects it to lead to the
        // same offer dialog.
        updater.resume();
        AlertDialog offer = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals("新版本 1.0.70，点击后自动下载并打开系统安装。", shadowOf(offer).getMessage().toString());
        offer.getButton(BUTTON_POSITIVE).performClick();
        await(() -> "更新未完成，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("正在下载 K1 1.0.70"));
        // The package check refused the download, so no installer activity may have been started
        // and cache/updates must be empty again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, updates().list().length);
    }

    @Test public void aDownloadThatNoLongerMatchesItsCheckIsRefused() throws Exception {
        release("1.0.70", "first build");
        acceptArchive();
        updater.checkManually();
        AlertDialog offer = await(ShadowAlertDialog::getLatestAlertDialog);
        // The release is replaced after the offer is shown but before the tap, so the downloaded
        // bytes differ from the ones the check saw; the download is refused even though
        // acceptArchive() would accept the archive.
        release("1.0.70", "later build");
        offer.getButton(BUTTON_POSITIVE).performClick();
        await(() -> "更新未完成，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, updates().list().length);
    }

    @Test public void aMatchingArchiveOfThisAppSignedAlikeOpensTheInstaller() throws Exception {
        release("1.0.70", "first build");
        acceptArchive();
        // Lets the app request package installs, so the only remaining condition for opening the
        // installer is the archive check.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        updater.checkManually();
        await(ShadowAlertDialog::getLatestAlertDialog).getButton(BUTTON_POSITIVE).performClick();
        // The installer intent must carry the app's content URI for the file in cache/updates,
        // together with the package-archive MIME type.
        Intent install = await(shadowOf(activity)::getNextStartedActivity);
        assertEquals("content://com.alratix.owner.files/updates/K1-Retail-Owner-1.0.70.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /**
     * Writes the text under the release file name for that version; the text is never a real APK,
     * so only acceptArchive() can make a download pass the package check.
     */
    private static void release(String version, String bytes) throws Exception {
        Files.writeString(new File(releases, "K1-Retail-Owner-" + version + ".apk").toPath(), bytes);
    }

    /**
     * The folder the tests expect downloads to land in; after a refusal it must hold no files.
     */
    private File updates() { return new File(activity.getCacheDir(), "updates"); }

    /** The package parser's view of the downloaded 1.0.70: this app, a higher code, signed like the installed one. */
    private void acceptArchive() {
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        // The installed package and the archive share one SigningInfo object, so their signatures
        // are equal.
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a0b")});
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing;
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.versionName = "1.0.70";
        archive.setLongVersionCode(71);
        archive.signingInfo = signing;
        // Registered under the absolute path the download is expected to take, so only a file at
        // exactly that path gets this archive info.
        packages.setPackageArchiveInfo(new File(updates(), "K1-Retail-Owner-1.0.70.apk").getAbsolutePath(), archive);
    }
}
