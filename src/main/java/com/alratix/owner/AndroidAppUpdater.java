/*
 * Checks a server for a newer Android release of this app, downloads it into the cache, verifies
 * it and passes it to the system installer. check() needs a session cookie and, for automatic
 * calls, a one-minute throttle, then fetches JSON metadata on a worker thread. Confirming the
 * dialog leads to download(), which streams and hashes the package, then verifyPackage() matches
 * package name, version and signers against the installed app. install() either opens the
 * installer or first sends the user to the unknown-sources setting, and resume() completes that
 * detour. The worker threads touch the shared fields only inside lambdas posted with
 * runOnUiThread.
 */
package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AndroidAppUpdater {
    /**
     * The same origin is used both to look up the session cookie and as the request host, so the
     * cookie test and the requests refer to one site.
     */
    private static final String ORIGIN = BuildConfig.API_ORIGIN;
    private static final String RELEASE_URL =
            ORIGIN + "/api/retail-app-installer?platform=android&appUpdate=1";

    /**
     * Supplies the UI thread, the cache directory, the package manager and the dialog context for
     * every step.
     */
    private final Activity activity;

    /**
     * True from the start of a metadata request until its finally block posts the reset, so
     * overlapping checks are refused.
     */
    private boolean checking;
    private boolean downloading;
    /**
     * Set just before the unknown-sources settings screen is opened, so resume() knows to retry
     * the install when the user comes back.
     */
    private boolean waitingForInstallPermission;
    /**
     * Decides whether the results of a running check are shown as toasts; a manual call during an
     * automatic check sets it so that check's result is still reported.
     */
    private volatile boolean manualFeedbackRequested;
    /**
     * Version last offered in a dialog; automatic checks skip re-offering it, and failure or
     * decline paths clear it so the next check offers it again.
     */
    private String promptedVersion;
    private File pendingInstall;
    /**
     * elapsedRealtime in milliseconds when the last check started, or 0 before the first one.
     */
    private long lastCheck;

    AndroidAppUpdater(Activity activity) {
        this.activity = activity;
    }

    void check() {
        check(false);
    }

    void checkManually() {
        check(true);
    }

    private void check(boolean manual) {
        // A running download takes precedence; manual calls get a toast, automatic ones return
        // silently.
        if (downloading) {
            if (manual) toast("更新正在下载");
            return;
        }
        if (checking) {
            if (manual) {
                manualFeedbackRequested = true;
                toast("正在检查更新");
            }
            return;
        }
        // Only automatic calls are throttled, and the zero test lets the very first one through.
        // Example: lastCheck 100000 and now 130000 give 30000 < 60000, so the call returns.
        if (!manual && SystemClock.elapsedRealtime() - lastCheck < 60_000L && lastCheck != 0) return;
        // The cookie is read here on the calling thread and captured by the worker, which sends it
        // as is.
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie == null || !cookie.contains("k1_staff_session=")) {
            if (manual) toast("请先登录，再检查更新");
            return;
        }
        checking = true;
        // A new check resets the flag, so feedback from an earlier manual request does not leak
        // into an automatic one.
        manualFeedbackRequested = manual;
        if (manual) toast("正在检查更新");
        lastCheck = SystemClock.elapsedRealtime();
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = connect(RELEASE_URL + "&metadata=1", cookie);
                if (connection.getResponseCode() != 200) throw new IllegalStateException("Release check unavailable");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] bytes = new byte[4096];
                    int count;
                    while ((count = input.read(bytes)) != -1) {
                        // Caps the metadata body at 16384 bytes. Example: 14000 bytes held plus a
                        // 4096-byte read makes 18096, so parsing is abandoned.
                        if (buffer.size() + count > 16_384) throw new IllegalArgumentException("Metadata too large");
                        buffer.write(bytes, 0, count);
                    }
                }
                JSONObject json = new JSONObject(new String(
                        buffer.toByteArray(), StandardCharsets.UTF_8));
                // getString and getLong throw on a missing key, which lands in the catch block
                // like any other bad response.
                String version = json.getString("version");
                String fileName = json.getString("fileName");
                String sha256 = json.getString("sha256");
                long sizeBytes = json.getLong("sizeBytes");
                if (!"android".equals(json.getString("platform"))
                        || !AppUpdatePolicy.metadataValid(version, fileName, sha256, sizeBytes)) {
                    throw new IllegalArgumentException("Invalid release metadata");
                }
                // An equal or older version, or one newer() cannot parse, counts as up to date;
                // the finally block still runs after this return.
                if (!AppUpdatePolicy.newer(version, BuildConfig.VERSION_NAME)) {
                    activity.runOnUiThread(() -> {
                        if (manualFeedbackRequested) toast("当前已是最新版本 " + BuildConfig.VERSION_NAME);
                    });
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // Automatic checks never show the same version twice in a row, but a manual
                    // check always shows the dialog. Choosing the negative button leaves
                    // promptedVersion set.
                    if (!manualFeedbackRequested && version.equals(promptedVersion)) return;
                    promptedVersion = version;
                    new AlertDialog.Builder(activity)
                            .setTitle("K1 零售版有更新")
                            .setMessage("新版本 " + version + "，点击后自动下载并打开系统安装。")
                            .setNegativeButton("稍后", null)
                            .setPositiveButton("立即更新", (dialog, which) ->
                                    download(version, fileName, sha256, sizeBytes))
                            .show();
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (manualFeedbackRequested) toast("暂时无法检查更新，请稍后重试");
                });
            } finally {
                if (connection != null) connection.disconnect();
                // Posted after any result lambda from the same thread, so the UI thread handles
                // the result before the flags are cleared.
                activity.runOnUiThread(() -> {
                    checking = false;
                    manualFeedbackRequested = false;
                });
            }
        }, "k1-update-check").start();
    }

    private HttpURLConnection connect(String url, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 3xx reply fails the status check instead of being
        // chased to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("User-Agent", "K1RetailOwner/" + BuildConfig.VERSION_NAME);
        connection.setRequestProperty("Cache-Control", "no-cache");
        return connection;
    }

    private void download(String version, String fileName, String sha256, long sizeBytes) {
        // Stops a second tap from starting a parallel download; the flag is cleared only in the
        // finally block.
        if (downloading) return;
        String cookie = CookieManager.getInstance().getCookie(ORIGIN);
        if (cookie == null || !cookie.contains("k1_staff_session=")) {
            toast("请先登录，再检查更新");
            return;
        }
        downloading = true;
        toast("正在下载 K1 " + version);
        new Thread(() -> {
            HttpURLConnection connection = null;
            File file = null;
            boolean complete = false;
            try {
                File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IllegalStateException("Update cache unavailable");
                }
                // metadataValid forced fileName to the fixed prefix, the version's digits and
                // dots, and the .apk suffix.
                file = new File(directory, fileName);
                // Unlike the metadata request, this one omits the metadata parameter, so the
                // server returns the package itself.
                connection = connect(RELEASE_URL, cookie);
                if (connection.getResponseCode() != 200) throw new IllegalStateException("Download unavailable");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65_536];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // Stops as soon as the stream goes past the advertised size, rather than
                        // writing the excess to disk.
                        if (total > sizeBytes) throw new IllegalStateException("Release size mismatch");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                }
                // The byte count must match exactly; the case-insensitive test is needed because
                // the metadata may give the hash in upper-case hex while hex() produces lower
                // case.
                if (total != sizeBytes || !hex(digest.digest()).equalsIgnoreCase(sha256)) {
                    throw new IllegalStateException("Release integrity mismatch");
                }
                verifyPackage(file, version);
                // Set before posting to the UI, so the finally block keeps the verified file
                // instead of deleting it.
                complete = true;
                File downloaded = file;
                activity.runOnUiThread(() -> {
                    // If the activity is gone, pendingInstall stays unset and the file just
                    // remains in the cache.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    pendingInstall = downloaded;
                    install();
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    // Clearing promptedVersion lets the next automatic check offer this version
                    // again.
                    promptedVersion = null;
                    toast("更新未完成，请稍后重试");
                });
            } finally {
                if (connection != null) connection.disconnect();
                // Removes partial or rejected downloads; files that passed every check survive.
                if (!complete && file != null) file.delete();
                activity.runOnUiThread(() -> downloading = false);
            }
        }, "k1-update-download").start();
    }

    // The archive must be this app, carry the expected version name, a higher
    // version code and the same signing certificates as the installed app.
    private void verifyPackage(File file, String expectedVersion) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        // From API level 28 signing certificates come through signingInfo; older levels use the
        // signatures array.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo installed = packageManager.getPackageInfo(activity.getPackageName(), flags);
        PackageInfo candidate = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (candidate == null
                || !activity.getPackageName().equals(candidate.packageName)
                || !expectedVersion.equals(candidate.versionName)) {
            throw new IllegalStateException("Wrong application");
        }
        long installedVersion = Build.VERSION.SDK_INT >= 28
                ? installed.getLongVersionCode()
                : installed.versionCode;
        long candidateVersion = Build.VERSION.SDK_INT >= 28
                ? candidate.getLongVersionCode()
                : candidate.versionCode;
        // The version code must be strictly higher, and the signer hash arrays must match element
        // for element.
        if (candidateVersion <= installedVersion || !Arrays.equals(signerHashes(installed), signerHashes(candidate))) {
            throw new IllegalStateException("Wrong signer or downgrade");
        }
    }

    private String[] signerHashes(PackageInfo packageInfo) throws Exception {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28) {
            // signingInfo may be null, which leads to the missing-signature exception below.
            signatures = packageInfo.signingInfo == null
                    ? null
                    : packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signatures = packageInfo.signatures;
        }
        if (signatures == null || signatures.length == 0) throw new IllegalStateException("Missing signature");
        String[] values = new String[signatures.length];
        for (int index = 0; index < signatures.length; index++) {
            values[index] = hex(MessageDigest.getInstance("SHA-256").digest(signatures[index].toByteArray()));
        }
        // Sorting makes the comparison independent of the order in which the certificates are
        // reported.
        Arrays.sort(values);
        return values;
    }

    void resume() {
        // Runs only after the settings detour; the flag is cleared first so a later resume does
        // not retry again.
        if (waitingForInstallPermission) {
            waitingForInstallPermission = false;
            if (activity.getPackageManager().canRequestPackageInstalls()) install();
            else {
                promptedVersion = null;
                toast("允许安装 K1 更新后可重试");
            }
        }
        // Always ends with an automatic check, which the one-minute throttle may skip.
        check();
    }

    private void install() {
        // Nothing to install, or no live activity to show a dialog or start the installer from.
        if (pendingInstall == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装 K1 更新")
                    .setMessage("更新包已下载，请在系统设置中允许此应用安装更新。")
                    .setNegativeButton("稍后", (dialog, which) -> promptedVersion = null)
                    .setPositiveButton("打开设置", (dialog, which) -> {
                        try {
                            // Set before startActivity so that resume() finds it when the settings
                            // screen returns.
                            waitingForInstallPermission = true;
                            activity.startActivity(
                                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + activity.getPackageName())));
                        } catch (ActivityNotFoundException exception) {
                            waitingForInstallPermission = false;
                            toast("请在系统设置中允许安装 K1 更新");
                        }
                    })
                    .show();
            return;
        }
        try {
            // The authority is the package name followed by ".files", and the URI points at the
            // verified file in the cache.
            Uri uri = FileProvider.getUriForFile(
                    activity, activity.getPackageName() + ".files", pendingInstall);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Writes the cookie store to persistent storage before control passes to the
            // installer.
            CookieManager.getInstance().flush();
            activity.startActivity(intent);
            // Cleared only after the installer has started; if it cannot start, pendingInstall is
            // kept.
            pendingInstall = null;
            promptedVersion = null;
        } catch (ActivityNotFoundException exception) {
            toast("系统暂时无法打开安装程序");
            promptedVersion = null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff stops sign extension: byte -1 becomes 255 and prints as "ff", not a
        // negative value.
        for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    private void toast(String message) {
        // Toasts are dropped once the activity is finishing or destroyed, because callbacks from
        // worker threads can arrive late.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }
}
