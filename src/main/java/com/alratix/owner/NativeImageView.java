/*
 * Shows a remotely loaded image capped at 220dp high, fetched and decoded on the given executor
 * and set on the UI thread. The cookie fingerprint taken at construction must still match when the
 * bitmap is ready, or the bitmap is dropped.
 */
package com.alratix.owner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;

final class NativeImageView extends ImageView {
  /**
   * Same-origin /api/ and /k1-api/ images go through NativeHttp.connect for cookies and headers;
   * other hosts must be https. Any non-200 status or exception leaves the view empty. inSampleSize
   * doubles until the image is at most 512 wide and 1024 high: for 2000×3000 it becomes 4, giving
   * 500×750. If the activity is finishing or the session changed, the bitmap is recycled instead
   * of shown.
   */
  NativeImageView(Activity activity, String path, String description, String tabPath, String storeId, ExecutorService imageExecutor) { super(activity); setContentDescription(description); setAdjustViewBounds(true); setScaleType(ScaleType.FIT_CENTER); setMaxHeight(Math.round(220f * getResources().getDisplayMetrics().density)); String cookieFingerprint = LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)); imageExecutor.execute(() -> { HttpURLConnection c = null; try { URL origin = new URL(BuildConfig.API_ORIGIN), target = new URL(origin, path); boolean same = target.getProtocol().equals(origin.getProtocol()) && target.getAuthority().equals(origin.getAuthority()); if (!same && !target.getProtocol().equals("https")) return; c = same && (target.getPath().startsWith("/api/") || target.getPath().startsWith("/k1-api/")) ? NativeHttp.connect("GET", target.getFile(), tabPath, storeId) : (HttpURLConnection) target.openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(false); if (c.getResponseCode() != 200) return; byte[] body; try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { NativeHttp.copy(in, out); body = out.toByteArray(); } BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(body, 0, body.length, bounds); bounds.inSampleSize = 1; while (bounds.outWidth / bounds.inSampleSize > 512 || bounds.outHeight / bounds.inSampleSize > 1024) bounds.inSampleSize *= 2; bounds.inJustDecodeBounds = false; Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, bounds); activity.runOnUiThread(() -> { if (!activity.isFinishing() && cookieFingerprint.equals(LocalCachePolicy.sessionFingerprint(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN)))) setImageBitmap(bitmap); else if (bitmap != null) bitmap.recycle(); }); } catch (Exception ignored) { } finally { if (c != null) c.disconnect(); } }); }
}
