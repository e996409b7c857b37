/*
 * Camera barcode scanner screen whose layout is built in code: it streams preview frames, hands
 * throttled copies to one background thread for ZXing decoding, and on the first decoded text
 * returns it as the "barcode" extra with RESULT_OK and finishes. The camera is opened only while
 * the activity is resumed, the surface is valid and camera permission is granted; open is called
 * from every callback that can change one of these and does nothing once a camera is held. release
 * runs on pause and on surface destruction, and the decoding flag keeps at most one frame queued
 * or decoding at a time.
 */
package com.alratix.owner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeBarcodeActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * A single worker thread runs decodes one at a time off the UI thread; it is shut down in
     * onDestroy.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a frame is handed to the decoder until its decode ends; preview frames
     * arriving meanwhile are dropped.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    private SurfaceView preview;
    private TextView status;
    private Camera camera;
    /**
     * Volatile because the decoder thread reads resumed while lifecycle callbacks write it.
     */
    private volatile boolean resumed;
    private volatile long lastFrame;
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this); back.setText("返回"); back.setOnClickListener(v -> finish()); root.addView(back);
        status = new TextView(this); status.setText("将条码放入画面中"); status.setTextSize(18); status.setGravity(Gravity.CENTER); root.addView(status);
        // Zero height with weight 1 makes the preview fill the space left below the button and
        // status text.
        preview = new SurfaceView(this); root.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        preview.getHolder().addCallback(this); setContentView(root);
        // The grant arrives in onRequestPermissionsResult, which calls open again.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
    @Override protected void onResume() { super.onResume(); resumed = true; open(); }
    /**
     * resumed is cleared before releasing so a decode result posted afterwards is ignored instead
     * of finishing a paused screen.
     */
    @Override protected void onPause() { resumed = false; release(); super.onPause(); }
    @Override protected void onDestroy() { decoder.shutdownNow(); super.onDestroy(); }
    @Override public void onRequestPermissionsResult(int c, String[] p, int[] grants) {
        super.onRequestPermissionsResult(c, p, grants);
        // Only the first grant is checked and the request code is ignored, since this screen asks
        // for one permission.
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) open();
        else status.setText("相机权限未开启，可返回手工输入条码");
    }
    @Override public void surfaceCreated(SurfaceHolder h) { open(); }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) { open(); }
    @Override public void surfaceDestroyed(SurfaceHolder h) { release(); }
    private void open() {
        // These guards make repeated calls harmless; the camera starts only on the call where
        // resumed, a valid surface and the permission all hold.
        if (camera != null || !resumed || !preview.getHolder().getSurface().isValid()) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try {
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();
            List<String> focus = p.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // E.g. supported widths 1920, 1280, 800 and 640 select 640; if none lies in range the
            // camera keeps its default preview size.
            Camera.Size selected = null;
            // Pick the narrowest supported preview size between 640 and 1280 pixels wide.
            for (Camera.Size size : p.getSupportedPreviewSizes())
                if (size.width >= 640 && size.width <= 1280
                    && (selected == null || size.width < selected.width)) selected = size;
            if (selected != null) p.setPreviewSize(selected.width, selected.height);
            camera.setParameters(p);
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            // Display rotation values 1, 2 and 3 are Surface.ROTATION_90, ROTATION_180 and
            // ROTATION_270.
            int degrees = rotation == 1 ? 90 : rotation == 2 ? 180 : rotation == 3 ? 270 : 0;
            // E.g. a sensor mounted at 90 degrees gives 90 in natural portrait and (90 - 90 + 360)
            // % 360 = 0 when the display is rotated 90 degrees.
            camera.setDisplayOrientation((info.orientation - degrees + 360) % 360);
            camera.setPreviewDisplay(preview.getHolder());
            camera.setPreviewCallback((data, previewCamera) -> {
                long now = SystemClock.elapsedRealtime();
                // Frames within 180 ms of the last accepted one are skipped, and compareAndSet
                // lets a frame through only when no decode is in flight, claiming the flag for it.
                if (!resumed || now - lastFrame < 180 || !decoding.compareAndSet(false, true)) return;
                lastFrame = now;
                Camera.Size size = previewCamera.getParameters().getPreviewSize();
                // Keeps only the first width * height bytes, the luminance plane of the default
                // NV21 preview, e.g. 307200 bytes for 640x480, in its own array for the decoder
                // thread.
                byte[] frame = Arrays.copyOf(data, size.width * size.height);
                decoder.execute(() -> decode(frame, size.width, size.height));
            });
            camera.startPreview();
        } catch (Exception e) { release(); status.setText("暂时无法打开相机，可返回手工输入条码"); }
    }
    private void decode(byte[] frame, int width, int height) {
        try {
            // Hints restrict decoding to the listed retail 1D codes plus QR and Data Matrix.
            MultiFormatReader reader = new MultiFormatReader();
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.ITF,
                BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX));
            reader.setHints(hints);
            try {
                Result result;
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                } catch (NotFoundException first) {
                    // Retry with the luminance plane rotated by 90 degrees.
                    byte[] rotated = new byte[frame.length];
                    // Pixel (x, y) moves to row x, column height - 1 - y of a height-wide image, a
                    // clockwise turn: with width 4 and height 2, pixel (0, 0) lands at index 1.
                    for (int y = 0; y < height; y++) for (int x = 0; x < width; x++)
                        rotated[x * height + height - y - 1] = frame[y * width + x];
                    // Clears state left by the failed first attempt before decodeWithState is used
                    // again.
                    reader.reset();
                    // Width and height are swapped to match the rotated buffer.
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false);
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                }
                if (result == null) return;
                String text = result.getText();
                runOnUiThread(() -> {
                    // Dropped when the screen is paused or already finishing, so a late or second
                    // result cannot set a result or finish twice.
                    if (!resumed || isFinishing()) return;
                    preview.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    setResult(RESULT_OK, new Intent().putExtra("barcode", text));
                    finish();
                });
            } catch (Exception ignored) {
            } finally { decoding.set(false); }
        } catch (Exception fatal) {
            decoding.set(false);
        } catch (Error fatal) {
            // An Error also frees the flag before it is rethrown.
            decoding.set(false);
            throw fatal;
        }
    }
    private void release() {
        // Returns early when already released, since onPause and surfaceDestroyed can both call
        // this.
        if (camera == null) return;
        // The callback is cleared first so no frames are delivered while the camera is stopping.
        camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null;
    }
}
