/*
 * Lets a store owner build a flavour menu, edit it and render it for an on-screen preview, a PNG
 * or PDF file, or a print job. The menu is a JSON draft saved in shared preferences under an
 * organization, user and store key. Every button opens a dialog or an external activity that
 * changes the draft, and most edits finish in save(), which persists the draft and redraws the
 * preview. Image decoding, catalog paging and file writing run on the supplied executor and post
 * results back with runOnUiThread, where ticket counters drop results that are out of date. The
 * host activity must forward activity results and permission results to handleActivityResult and
 * onRequestPermissionsResult. All output goes through drawSheet, which draws one logical sheet
 * (794 by 1123 for A4, 430 wide for mobile) that each caller scales to its target.
 */
package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native flavour-menu editor. It renders the menu with Android Canvas for the preview, PNG, PDF and print output.
 */
final class NativeMenuView extends LinearLayout {
    private final Activity activity;
    /**
     * Background executor for image decoding, catalog requests and export writing; UI state is
     * touched only from the posted runOnUiThread blocks.
     */
    private final ExecutorService worker;
    /**
     * Host payload, read for organizationId, userId, warehouseId, presets and seriesChoices; this
     * class only reads it.
     */
    private final JSONObject data;
    /**
     * Passed through to NativeHttp.request together with store for the catalog call.
     */
    private final String href;
    private final String store;
    /**
     * Shared-preferences key for this draft, so each organization, user and store keeps its own
     * menu.
     */
    private final String key;
    /**
     * The live menu document; its fields are changed in place, and the preview and save() read it
     * directly.
     */
    private JSONObject draft;
    private final TextView status;
    private final Preview preview;
    private final LinearLayout gallery;
    /**
     * Icon code to decoded bitmap, filled once in the constructor and passed unchanged to every
     * render, including background exports.
     */
    private final Map<String, Bitmap> icons = new HashMap<>();
    /**
     * Product image drawn in the sheet header; null while loading or when there is none, and
     * drawSheet then widens the title text.
     */
    private Bitmap hero;
    /**
     * Incremented by each loadHero and poster call; a finished background load applies its bitmap
     * only if the ticket it captured still matches.
     */
    private int imageTicket;
    /**
     * Same scheme for the reference gallery, so thumbnails from an earlier gallery load are
     * recycled instead of shown.
     */
    private int galleryTicket;
    /**
     * True while an export is being written; export() ignores clicks until the worker clears it on
     * the UI thread.
     */
    private boolean exporting;
    /**
     * Remembered between launching the save-file picker and handling its result, which arrives
     * later in handleActivityResult.
     */
    private String exportType = "pdf";
    /**
     * FileProvider URI of the temp file the camera writes into; it is read back when the CAMERA or
     * REFERENCE_CAMERA result arrives.
     */
    private Uri cameraFile;
    /**
     * Records which camera flow asked for permission so onRequestPermissionsResult can restart the
     * same one.
     */
    private boolean pendingReferenceCamera;

    /**
     * Request codes owned by this view; handleActivityResult claims only the five activity codes
     * and onRequestPermissionsResult only CAMERA_PERMISSION, so the host's own codes must differ.
     */
    private static final int IMAGE = 81;
    private static final int CAMERA = 82;
    private static final int EXPORT = 83;
    private static final int REFERENCES = 84;
    private static final int REFERENCE_CAMERA = 85;
    private static final int CAMERA_PERMISSION = 86;

    // Flavour keyword to icon code; matched icons are ordered by where the keyword appears in the name.
    private static final String[][] ICON_RULES = {
        {"strawberry", "1f353"}, {"watermelon", "1f349"}, {"grape", "1f347"}, {"cherry", "1f352"},
        {"blackberry", "1fad0"}, {"blueberry", "1fad0"}, {"raspberry", "1f353"}, {"kiwi", "1f95d"},
        {"pineapple", "1f34d"}, {"orange", "1f34a"}, {"fanta", "1f34a"}, {"mango", "1f96d"},
        {"mint", "1f33f"}, {"cola", "1f964"}, {"apple", "1f34e"}, {"banana", "1f34c"},
        {"peach", "1f351"}, {"lemon", "1f34b"}, {"grapefruit", "1f34a"}, {"coconut", "1f965"},
        {"tobacco", "1f342"}, {"skittles", "1f36c"}, {"chupa", "1f36c"}, {"starburst", "1f36c"},
        {"bubble gum", "1f36c"}, {"passion", "1f379"}, {"tropical", "1f379"}, {"ice", "1f9ca"},
        {"yogurt", "1f95b"}, {"drink", "1f379"}, {"swirl", "1f36c"}, {"forest", "1fad0"},
        {"monster", "1f36c"}, {"roulette", "1f36c"}, {"ribena", "1fad0"}, {"dragon", "1fad0"}
    };

    /**
     * Builds the screen top to bottom: each add() appends a button, so the call order is the
     * on-screen order, with the gallery placed after the reference buttons and the preview after
     * the flavour buttons.
     */
    NativeMenuView(Activity activity, JSONObject data, String href, String store, ExecutorService worker) {
        super(activity);
        this.activity = activity;
        this.worker = worker;
        this.data = data;
        this.href = href;
        this.store = store;
        // For example organizationId "o1", userId "u2" and store "s3" give the key "o1:u2:s3".
        key = data.optString("organizationId") + ":" + data.optString("userId") + ":" + store;
        setOrientation(VERTICAL);
        // The draft must exist before any button, the preview or the hero load reads it.
        draft = readDraft();
        status = new TextView(activity);
        status.setTextSize(13);
        addView(status);
        preview = new Preview();
        gallery = new LinearLayout(activity);
        gallery.setOrientation(VERTICAL);
        // Load all flavour icons up front, before any user action.
        for (String[] rule : ICON_RULES) {
            // Several keywords share one code, so each distinct code is decoded only once.
            if (icons.containsKey(rule[1])) continue;
            try (InputStream icon = activity.getAssets().open("flavour-sheets/icons/" + rule[1] + ".png")) {
                icons.put(rule[1], BitmapFactory.decodeStream(icon));
            } catch (IOException missingIcon) {
                // A missing asset stops construction, so every code listed in ICON_RULES has a
                // bitmap once the view exists.
                throw new IllegalStateException("口味图标缺失", missingIcon);
            }
        }
        add("从商品系列读取", this::chooseSeries);
        add("载入成品口味单", this::choosePreset);
        add("粘贴口味文字", this::quickText);
        add("品牌、系列及介绍", this::editHeader);
        add("版式、配色及语言", this::editLayout);
        add("查看成品参考模板", this::chooseReferenceTemplate);
        // The chosen image comes back through handleActivityResult with the IMAGE code.
        add("选择产品图片", () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), IMAGE));
        // Edits imageUrl directly in the draft; on save, generatedHero is cleared so the typed
        // address, not the poster, is used the next time the view is built.
        add("产品图片地址", () -> edit("产品图片地址", new String[]{"imageUrl"}, new String[]{"图片 HTTPS 地址"}, draft, () -> {
            put(draft, "generatedHero", false);
            save();
            loadHero(draft.optString("imageUrl"));
        }));
        add("拍摄产品图片", () -> camera(false));
        // Multiple selection is allowed; the picks arrive with the REFERENCES code and replace the
        // stored references in acceptReferences.
        add("选择多张参考图片", () -> activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REFERENCES));
        add("拍摄参考图片", () -> camera(true));
        addView(gallery);
        // Opens a web image search for the brand and series; Uri.encode escapes spaces and other
        // reserved characters in the query.
        add("查看图片资料", () -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://www.google.com/search?tbm=isch&q=" + Uri.encode(
                draft.optString("brand") + " " + draft.optString("series") + " product")))));
        add("生成彩页门头图", this::poster);
        add("编辑口味", this::editRows);
        add("添加口味", () -> editRow(-1));
        add("生成产品简介", this::intro);
        // The preview fills the width; its height is worked out in Preview.onMeasure from the
        // sheet's aspect ratio.
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        add("保存 PNG 图片", () -> export("png"));
        add("导出 PDF", () -> export("pdf"));
        add("打印", this::print);
        // A generated poster is redrawn locally; otherwise the stored image address is loaded.
        if (draft.optBoolean("generatedHero")) poster();
        else loadHero(draft.optString("imageUrl"));
        // Thumbnails for stored reference images load in the background once the gallery container
        // is in place.
        loadReferenceGallery();
    }

    /**
     * Returns the stored draft for this key, or a new default draft when none is stored or the
     * stored text does not parse.
     */
    private JSONObject readDraft() {
        try {
            String value = activity.getSharedPreferences("native-menu", Context.MODE_PRIVATE).getString(key, null);
            if (value != null) return new JSONObject(value);
        } catch (Exception ignored) { }
        JSONObject next = new JSONObject();
        put(next, "storeName", "K1 PRODUCT MENU");
        put(next, "brand", "");
        put(next, "series", "");
        put(next, "intro", "SELECTED FLAVOURS · PRICES AND STOCK ARE SUBJECT TO IN-STORE AVAILABILITY");
        put(next, "template", "CLASSIC");
        put(next, "referenceTemplate", "STANDARD_A4");
        put(next, "arrangement", "LIST");
        put(next, "headerSize", "FIFTH");
        put(next, "productImageSize", "XLARGE");
        put(next, "language", "EN");
        put(next, "mode", "A4");
        put(next, "rows", new JSONArray());
        return next;
    }

    /**
     * apply() writes asynchronously. requestLayout is needed because a mobile sheet's height
     * depends on the row count, and invalidate redraws the content.
     */
    private void save() {
        activity.getSharedPreferences("native-menu", Context.MODE_PRIVATE)
            .edit().putString(key, draft.toString()).apply();
        preview.requestLayout();
        preview.invalidate();
    }

    /**
     * Appends the button at the current end of this layout, so buttons appear in the order they
     * are added.
     */
    private void add(String label, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        addView(button);
    }

    /**
     * Single status line; each message replaces the previous one.
     */
    private void note(String message) { status.setText(message); }

    /**
     * Lists the host's presets as "brand · series"; nothing happens when the host supplied none.
     */
    private void choosePreset() {
        JSONArray presets = data.optJSONArray("presets");
        if (presets == null) return;
        String[] labels = new String[presets.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject preset = presets.optJSONObject(index);
            labels[index] = preset.optString("brand") + " · " + preset.optString("series");
        }
        new AlertDialog.Builder(activity).setTitle("选择成品口味单")
            .setItems(labels, (dialog, which) -> applyPreset(presets.optJSONObject(which))).show();
    }

    /**
     * Replaces the content and most layout settings with the preset's values; storeName, promotion
     * and the reference images are left as they were.
     */
    private void applyPreset(JSONObject preset) {
        put(draft, "source", "QUICK");
        put(draft, "brand", preset.optString("brand"));
        put(draft, "series", preset.optString("series"));
        put(draft, "intro", preset.optString("intro"));
        put(draft, "template", preset.optString("template"));
        String presetId = preset.optString("id");
        // Known preset ids map to a matching reference template; any other id falls back to
        // STANDARD_A4.
        String referenceTemplate = presetId.equals("iget-bar-pro-10000") ? "BAR_PRO_GREEN"
            : presetId.equals("alibarbar-9000") ? "ALIBARBAR_9000_GOLD"
            : presetId.equals("iget-bar-plus-s3-10000") ? "BAR_PLUS_S3_TEAL"
            : presetId.equals("alibarbar-ingot-30000") ? "INGOT_GOLD_LARGE" : "STANDARD_A4";
        put(draft, "referenceTemplate", referenceTemplate);
        put(draft, "generatedHero", false);
        put(draft, "imageUrl", preset.optString("imageUrl"));
        put(draft, "language", "EN");
        put(draft, "mode", "A4");
        put(draft, "headerSize", "COMPACT");
        put(draft, "productImageSize", "XLARGE");
        put(draft, "arrangement", "LIST");
        put(draft, "defaultPrice", "");
        put(draft, "cartonPrice", "");
        JSONArray rows = new JSONArray();
        JSONArray flavours = preset.optJSONArray("flavours");
        if (flavours != null) for (int index = 0; index < flavours.length(); index++) {
            // Each flavour is copied so draft rows do not share objects with the host data, and
            // the preset's puff count is stamped on every row.
            JSONObject flavour = copy(flavours.optJSONObject(index));
            put(flavour, "puff", preset.optString("puffs"));
            rows.put(flavour);
        }
        put(draft, "rows", rows);
        save();
        // Runs after save() so the preview first redraws without the old image, then shows the
        // preset image once it has loaded.
        loadHero(preset.optString("imageUrl"));
        note("已载入成品口味单，可继续编辑");
    }

    /**
     * The codes, labels and imagesByCode arrays are matched by index, so a new template needs an
     * entry in all three and in editLayout's options.
     */
    private void chooseReferenceTemplate() {
        String[] codes = {"STANDARD_A4", "BAR_PRO_GREEN", "ALIBARBAR_9000_GOLD", "BAR_PLUS_S3_TEAL", "INGOT_GOLD_LARGE"};
        String[] labels = {"标准自适应", "成品参考 · 墨绿", "成品参考 · 黑金34款", "成品参考 · 青蓝", "成品参考 · 黑金大字"};
        String[] imagesByCode = {"standard-a4", "bar-pro-green", "alibarbar-9000-gold", "bar-plus-s3-teal", "ingot-gold-large"};
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        // The dialog is created before the loop so each thumbnail's click handler can dismiss it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("成品参考模板")
            .setView(scroll).setNegativeButton("关闭", null).create();
        for (int index = 0; index < codes.length; index++) {
            TextView name = new TextView(activity); name.setText(labels[index]); content.addView(name);
            ImageView thumbnail = new ImageView(activity); thumbnail.setAdjustViewBounds(true);
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setContentDescription(labels[index]);
            content.addView(thumbnail, new LayoutParams(-1, dp(280)));
            // Copy of index that the lambdas below can capture.
            int selected = index;
            worker.execute(() -> {
                try (InputStream image = activity.getAssets().open("flavour-sheets/template-previews/" + imagesByCode[selected] + ".png")) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 4 decodes at a quarter of the width and height, one
                    // sixteenth of the pixels, which is enough for a thumbnail.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeStream(image, null, options);
                    activity.runOnUiThread(() -> thumbnail.setImageBitmap(bitmap));
                } catch (Exception error) {
                    activity.runOnUiThread(() -> note("参考模板暂时无法读取"));
                }
            });
            thumbnail.setOnClickListener(view -> {
                put(draft, "referenceTemplate", codes[selected]);
                // Template choice by position: indexes 2 and 4 give DARK, index 3 gives FRESH and
                // the rest give CLASSIC; drawSheet also treats any GOLD reference as dark.
                put(draft, "template", selected == 2 || selected == 4 ? "DARK" : selected == 3 ? "FRESH" : "CLASSIC");
                put(draft, "mode", "A4");
                put(draft, "headerSize", "COMPACT");
                put(draft, "productImageSize", "XLARGE");
                put(draft, "arrangement", "LIST");
                save(); dialog.dismiss();
            });
        }
        dialog.show();
    }

    /** Show the stored reference images, one labelled thumbnail per page. */
    private void loadReferenceGallery() {
        // Raising the ticket and clearing the views makes this call replace any earlier gallery
        // load whose decodes are still running.
        int ticket = ++galleryTicket;
        gallery.removeAllViews();
        JSONArray references = draft.optJSONArray("referenceImages");
        if (references == null) return;
        for (int index = 0; index < references.length(); index++) {
            String source = references.optString(index);
            TextView label = new TextView(activity);
            label.setText("参考图片第 " + (index + 1) + " 页");
            gallery.addView(label);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("参考图片第 " + (index + 1) + " 页");
            gallery.addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, dp(180)));
            worker.execute(() -> {
                try {
                    Bitmap bitmap = decodeImage(source, 4);
                    // A bitmap that arrives after a newer gallery load has started is recycled
                    // rather than shown.
                    activity.runOnUiThread(() -> { if (ticket == galleryTicket) image.setImageBitmap(bitmap); else if (bitmap != null) bitmap.recycle(); });
                } catch (Exception error) {
                    activity.runOnUiThread(() -> { if (ticket == galleryTicket) label.setText("参考图片无法读取，请重新选择"); });
                }
            });
        }
        // The count line appears only when at least one reference is stored.
        if (references.length() > 0) note("已载入 " + references.length() + " 张参考图片，可粘贴识别文字合并口味");
    }

    /** Camera photos are appended to the stored references; picked documents replace them. */
    private void acceptReferences(Intent result, boolean camera) {
        // Read access is made persistent for every listed URI. A URI that does not allow
        // this throws SecurityException, which is ignored, leaving it readable only for this
        // session.
        JSONArray references = camera ? draft.optJSONArray("referenceImages") : new JSONArray();
        // Covers a draft that has no referenceImages yet.
        if (references == null) references = new JSONArray();
        // The camera writes into cameraFile, so its URI is appended; if no temp file was prepared,
        // nothing is added.
        if (camera) { if (cameraFile != null) references.put(cameraFile.toString()); }
        else if (result != null) {
            // Multiple picks come in ClipData and a single pick may come only in getData, so both
            // are checked.
            ClipData clip = result.getClipData();
            if (clip != null) for (int index = 0; index < clip.getItemCount(); index++)
                references.put(clip.getItemAt(index).getUri().toString());
            else if (result.getData() != null) references.put(result.getData().toString());
            // The list here holds only the newly picked URIs, because the picker path starts from
            // an empty array.
            for (int index = 0; index < references.length(); index++)
                try { activity.getContentResolver().takePersistableUriPermission(Uri.parse(references.optString(index)), Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (SecurityException ignored) { }
        }
        put(draft, "referenceImages", references);
        save(); loadReferenceGallery();
    }

    /**
     * Two-step choice: distinct brand names sorted, then the distinct series of that brand in
     * catalog order; choosing a series starts paging at page 1 with an empty row list.
     */
    private void chooseSeries() {
        JSONArray choices = data.optJSONArray("seriesChoices");
        if (choices == null || choices.length() == 0) { note("当前没有商品系列"); return; }
        ArrayList<String> brands = new ArrayList<>();
        for (int index = 0; index < choices.length(); index++) {
            String brand = choices.optJSONObject(index).optString("brandName");
            if (!brands.contains(brand)) brands.add(brand);
        }
        // Natural String order, so capitalised names sort before lower-case ones.
        Collections.sort(brands);
        new AlertDialog.Builder(activity).setTitle("品牌")
            .setItems(brands.toArray(new String[0]), (dialog, brandIndex) -> {
                String selectedBrand = brands.get(brandIndex);
                ArrayList<String> seriesNames = new ArrayList<>();
                for (int index = 0; index < choices.length(); index++) {
                    JSONObject choice = choices.optJSONObject(index);
                    if (selectedBrand.equals(choice.optString("brandName")) && !seriesNames.contains(choice.optString("seriesName")))
                        seriesNames.add(choice.optString("seriesName"));
                }
                new AlertDialog.Builder(activity).setTitle("系列")
                    .setItems(seriesNames.toArray(new String[0]), (seriesDialog, seriesIndex) -> readSeries(selectedBrand, seriesNames.get(seriesIndex), 1, new JSONArray()))
                    .show();
            }).show();
    }

    /**
     * Fetches one page of 50 items per call and appends it to the shared rows array, calling
     * itself for the next page. The draft changes only after the last page; a failure on any page
     * leaves it untouched and shows the error.
     */
    private void readSeries(String brand, String series, int page, JSONArray rows) {
        note("正在读取商品系列…");
        worker.execute(() -> {
            try {
                NativeHttp.Result result = NativeHttp.request("GET",
                    "/k1-api/store-products/catalog?organizationId=" + Uri.encode(data.optString("organizationId"))
                        + "&storeId=" + Uri.encode(store) + "&warehouseId=" + Uri.encode(data.optString("warehouseId"))
                        + "&paged=1&pageSize=50&page=" + page + "&brandName=" + Uri.encode(brand)
                        + "&seriesName=" + Uri.encode(series), new JSONObject(), href, store);
                // A status other than 200 becomes an IOException carrying the server's error text,
                // then its message text, then a fixed fallback.
                if (result.status != 200) throw new IOException(result.body.optString("error",
                    result.body.optString("message", "商品读取失败")));
                JSONArray items = result.body.optJSONArray("items");
                if (items != null) for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    // Maps one catalog item to a row; price_cents is shown in units with two
                    // decimals in the US locale, so 1250 becomes "12.50", and a null price becomes
                    // an empty string.
                    rows.put(new JSONObject()
                        .put("number", item.optString("flavor_no"))
                        .put("name", item.optString("flavor_name_en", item.optString("system_name")))
                        .put("note", item.optString("product_code"))
                        .put("price", item.isNull("price_cents") ? "" : String.format(Locale.US, "%.2f", item.optDouble("price_cents") / 100d))
                        .put("puff", item.optString("puff_count")));
                }
                JSONObject pagination = result.body.optJSONObject("pagination");
                // totalPages defaults to 1, so a response with no pagination ends after this page;
                // with 3 pages, pages 1 and 2 schedule the next call and page 3 updates the draft.
                if (pagination != null && page < pagination.optInt("totalPages", 1)) {
                    // readSeries updates the status view, so the next page is requested from the UI thread.
                    activity.runOnUiThread(() -> readSeries(brand, series, page + 1, rows));
                    return;
                }
                activity.runOnUiThread(() -> {
                    put(draft, "source", "CATALOG");
                    put(draft, "brand", brand);
                    put(draft, "series", series);
                    put(draft, "rows", rows);
                    put(draft, "generatedHero", false);
                    put(draft, "imageUrl", "");
                    // One brand and series pair gets a fixed header setup; otherwise the intro is
                    // built from the first row's puff count, so brand "X", series "Y" and puff
                    // "6000" give "X Y · 6000 PUFF · PRICES AND STOCK…".
                    if (brand.equalsIgnoreCase("IGET") && series.equalsIgnoreCase("ONE")) {
                        put(draft, "headerSize", "FIFTH");
                        put(draft, "arrangement", "LIST");
                        put(draft, "template", "FRESH");
                        put(draft, "intro", "IGET ONE · 12000 PUFFS · DIGITAL DISPLAY");
                    } else if (rows.length() > 0) {
                        String puffs = rows.optJSONObject(0).optString("puff");
                        put(draft, "intro", brand + " " + series + (puffs.isEmpty() ? "" : " · " + puffs + " PUFF")
                            + " · PRICES AND STOCK ARE SUBJECT TO IN-STORE AVAILABILITY");
                    }
                    // Raises the image ticket and clears the hero, so the old product image goes
                    // away and any load still running is ignored.
                    loadHero("");
                    save();
                    note("已读取 " + rows.length() + " 个口味");
                });
            } catch (Exception error) { activity.runOnUiThread(() -> note(error.getMessage())); }
        });
    }

    /**
     * Turns pasted text into rows, one per non-empty line, replacing all current rows.
     */
    private void quickText() {
        EditText input = new EditText(activity);
        input.setMinLines(7);
        input.setHint("每行一个口味，可包含编号、备注及价格");
        new AlertDialog.Builder(activity).setTitle("粘贴口味文字").setView(input)
            .setNegativeButton("取消", null).setPositiveButton("生成口味单", (dialog, which) -> {
                JSONArray rows = new JSONArray();
                String[] lines = input.getText().toString().split("\\r?\\n");
                int count = 1;
                for (String line : lines) {
                    String value = line.trim();
                    if (value.isEmpty()) continue;
                    // Leading digits become the row number; otherwise the row number is the count
                    // of non-empty lines so far.
                    Matcher numberMatch = Pattern.compile("^\\s*(\\d+)").matcher(value);
                    String number = numberMatch.find() ? numberMatch.group(1) : String.valueOf(count);
                    // Removes the leading number and its separators, such as "3. " or "12) ".
                    String text = value.replaceFirst("^\\s*\\d+[.)、\\-\\s]+", "").trim();
                    String price = "";
                    // A trailing price with an optional "$" or "AUD" prefix. For "3. Mango Ice -
                    // cold $12.5" the price is "12.5", the text becomes "Mango Ice - cold", and
                    // the split below gives name "Mango Ice" and note "cold".
                    Matcher priceMatch = Pattern.compile("(?:\\$|AUD\\s*)?(\\d+(?:\\.\\d{1,2})?)\\s*$",
                        Pattern.CASE_INSENSITIVE).matcher(text);
                    if (priceMatch.find()) {
                        price = priceMatch.group(1);
                        text = text.substring(0, priceMatch.start()).trim().replaceFirst("[|，,\\-]+$", "");
                    }
                    String[] parts = text.split("\\s*[-—|]\\s*", 2);
                    JSONObject row = new JSONObject();
                    // Single-digit numbers are padded, so "3" becomes "03"; longer numbers are
                    // kept as they are.
                    put(row, "number", number.length() < 2 ? "0" + number : number);
                    put(row, "name", parts[0]);
                    put(row, "note", parts.length > 1 ? parts[1] : "");
                    put(row, "price", price);
                    rows.put(row);
                    count++;
                }
                // With no usable lines the existing rows are left unchanged.
                if (rows.length() == 0) { note("请至少填写一个口味"); return; }
                put(draft, "rows", rows);
                save();
            }).show();
    }

    private void editHeader() {
        edit("品牌、系列及介绍", new String[]{"storeName", "brand", "series", "intro", "promotion", "defaultPrice", "cartonPrice"},
            new String[]{"门头名称", "品牌", "系列 / 口数", "产品介绍", "促销文字", "默认价 AUD", "会员 / 整箱价 AUD"}, draft, this::save);
    }

    /**
     * Generic form with one label and field per key, prefilled from target. Values are written to
     * target only when Save is pressed, and then onSave runs; Cancel changes nothing. keys and
     * labels must be the same length, and only intro allows several lines.
     */
    private void edit(String title, String[] keys, String[] labels, JSONObject target, Runnable onSave) {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(VERTICAL);
        ArrayList<EditText> inputs = new ArrayList<>();
        for (int index = 0; index < keys.length; index++) {
            TextView label = new TextView(activity); label.setText(labels[index]); content.addView(label);
            EditText input = new EditText(activity); input.setText(target.optString(keys[index]));
            input.setSingleLine(!keys[index].equals("intro")); content.addView(input); inputs.add(input);
        }
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setNegativeButton("取消", null)
            .setPositiveButton("保存", (dialog, which) -> {
                for (int index = 0; index < keys.length; index++) put(target, keys[index], inputs.get(index).getText().toString());
                onSave.run();
            }).show();
    }

    /**
     * Lists rows as "number · name"; with no rows it goes straight to adding a new one.
     */
    private void editRows() {
        JSONArray rows = draft.optJSONArray("rows");
        if (rows == null || rows.length() == 0) { editRow(-1); return; }
        String[] labels = new String[rows.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject row = rows.optJSONObject(index);
            labels[index] = row.optString("number") + " · " + row.optString("name");
        }
        new AlertDialog.Builder(activity).setTitle("编辑口味").setItems(labels, (dialog, which) -> editRow(which)).show();
    }

    /**
     * Edits a copy, so cancelling leaves the stored row intact. Save appends a new row or replaces
     * the one at position. A new row is numbered from the current count, so with 4 rows it gets
     * "05".
     */
    private void editRow(int position) {
        JSONArray rows = draft.optJSONArray("rows");
        if (rows == null) { rows = new JSONArray(); put(draft, "rows", rows); }
        JSONObject row = position < 0 ? new JSONObject() : copy(rows.optJSONObject(position));
        if (position < 0) put(row, "number", String.format(Locale.US, "%02d", rows.length() + 1));
        // Final alias of rows that the save lambda can capture.
        JSONArray activeRows = rows;
        edit("编辑口味", new String[]{"number", "name", "note", "puff", "price", "memberPrice"},
            new String[]{"编号", "口味名称", "备注", "口数", "价格 AUD", "会员价 AUD"}, row, () -> {
                try {
                    if (position < 0) activeRows.put(row); else activeRows.put(position, row);
                    save();
                } catch (Exception error) { note(error.getMessage()); }
            });
        // A row saved with an empty name stays in the array, but visibleRows leaves it out of
        // every render.
        if (position >= 0) note("删除口味：在口味编辑中将名称清空并保存");
    }

    /**
     * fields, options and labels are matched by index. Each spinner starts on the option equal to
     * the draft value, or on the first option when nothing matches, and Save writes every field
     * back.
     */
    private void editLayout() {
        String[] fields = {"template", "referenceTemplate", "arrangement", "headerSize", "productImageSize", "language", "mode"};
        String[][] options = {{"CLASSIC", "FRESH", "DARK", "MINIMAL"}, {"STANDARD_A4", "BAR_PRO_GREEN", "ALIBARBAR_9000_GOLD", "BAR_PLUS_S3_TEAL", "INGOT_GOLD_LARGE"}, {"LIST", "TWO_COLUMN", "CARDS"}, {"COMPACT", "FIFTH", "QUARTER"}, {"SMALL", "MEDIUM", "LARGE", "XLARGE"}, {"EN", "BILINGUAL"}, {"A4", "MOBILE"}};
        String[][] labels = {{"高端墨绿", "现代极简", "高端黑金", "纯白打印"}, {"标准自适应", "成品参考 · 墨绿", "成品参考 · 黑金34款", "成品参考 · 青蓝", "成品参考 · 黑金大字"}, {"自适应", "固定双列", "卡片"}, {"紧凑", "约1/5", "约1/4"}, {"小", "中", "大", "特大"}, {"English only", "English + 中文"}, {"A4", "手机版"}};
        LinearLayout content = new LinearLayout(activity); content.setOrientation(VERTICAL);
        ArrayList<Spinner> spinners = new ArrayList<>();
        for (int field = 0; field < fields.length; field++) {
            Spinner spinner = new Spinner(activity);
            spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels[field]));
            for (int option = 0; option < options[field].length; option++) if (options[field][option].equals(draft.optString(fields[field]))) spinner.setSelection(option);
            content.addView(spinner); spinners.add(spinner);
        }
        new AlertDialog.Builder(activity).setTitle("版式、配色及语言").setView(content).setNegativeButton("取消", null)
            .setPositiveButton("保存", (dialog, which) -> {
                for (int field = 0; field < fields.length; field++) put(draft, fields[field], options[field][spinners.get(field).getSelectedItemPosition()]);
                save();
            }).show();
    }

    /**
     * Replaces the intro with a fixed sentence built from the current brand and series.
     */
    private void intro() {
        String brand = draft.optString("brand");
        String series = draft.optString("series");
        put(draft, "intro", brand + " " + series + ". Explore the available flavours below. Product specifications, pricing and stock availability are subject to in-store confirmation.");
        save();
    }

    /**
     * Without camera permission it asks first and returns; onRequestPermissionsResult calls this
     * again with the same flag once permission is granted.
     */
    private void camera(boolean references) {
        if (activity.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingReferenceCamera = references;
            activity.requestPermissions(new String[]{android.Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        try {
            File directory = new File(activity.getCacheDir(), "camera");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("无法准备相机图片");
            File file = File.createTempFile("menu-", ".jpg", directory);
            // The authority must name a FileProvider set up for the cache directory, or
            // getUriForFile throws and the fallback note is shown.
            cameraFile = FileProvider.getUriForFile(activity, "com.alratix.owner.files", file);
            // EXTRA_OUTPUT makes the camera write the full image to cameraFile, and the grant
            // flags let the camera app write to that URI.
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraFile)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, references ? REFERENCE_CAMERA : CAMERA);
        } catch (Exception error) { note("暂时无法打开相机，请选择产品图片"); }
    }

    /**
     * Returns false for other request codes so the host can handle them; only the first result is
     * checked because only one permission is requested.
     */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        if (requestCode != CAMERA_PERMISSION) return false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) camera(pendingReferenceCamera);
        else note("相机权限未开启，可选择已有图片");
        return true;
    }

    /** Decode an image from a content URI or an HTTPS address, downsampled by sampleSize. */
    private Bitmap decodeImage(String source, int sampleSize) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = sampleSize;
        if (source.startsWith("content:")) {
            try (InputStream stream = activity.getContentResolver().openInputStream(Uri.parse(source))) {
                Bitmap value = BitmapFactory.decodeStream(stream, null, options); if (value == null) throw new IOException("图片格式无法读取"); return value;
            }
        }
        if (source.startsWith("/flavour-sheets/")) source = BuildConfig.API_ORIGIN + source;
        if (!source.startsWith("https://") && !source.startsWith(BuildConfig.API_ORIGIN + "/flavour-sheets/")) throw new IOException("请填写 HTTPS 图片地址");
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        // Waits up to 12 s to connect and 30 s for reads, and does not follow redirects.
        connection.setConnectTimeout(12000); connection.setReadTimeout(30000); connection.setInstanceFollowRedirects(false);
        try (InputStream stream = connection.getInputStream()) {
            Bitmap value = BitmapFactory.decodeStream(stream, null, options); if (value == null) throw new IOException("图片格式无法读取"); return value;
        } finally { connection.disconnect(); }
    }

    /**
     * Clears the hero at once so the preview drops the old image, and stops there for an empty
     * source. The bitmap, decoded at half size, is used only if the ticket is still current and
     * the activity is not finishing; otherwise it is recycled.
     */
    private void loadHero(String source) { int ticket = ++imageTicket; hero = null; preview.invalidate(); if (source.isEmpty()) return; worker.execute(() -> {
        try { Bitmap image = decodeImage(source, 2); activity.runOnUiThread(() -> { if (ticket == imageTicket && !activity.isFinishing()) { hero = image; preview.invalidate(); } else image.recycle(); }); }
        catch (Exception error) { activity.runOnUiThread(() -> { if (ticket == imageTicket) note("产品图片暂时无法读取，请重新选择"); }); }
    });
    }

    /** Draw a local gradient poster with brand and series and use it as the product image. */
    private void poster() {
        // Raising the ticket makes any image load still running discard its result instead of
        // replacing the poster.
        imageTicket += 1;
        // A 900 by 900 square whose gradient runs from a fixed dark colour to gold for the DARK
        // template and to green otherwise; brand and series are shrunk to fit 760 pixels.
        Bitmap image = Bitmap.createBitmap(900, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new LinearGradient(0, 0, 900, 900, 0xFF082B29, draft.optString("template").equals("DARK") ? 0xFFC7A45B : 0xFF54C987, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, 900, 900, 70, 70, paint); paint.setShader(null);
        paint.setColor(Color.WHITE); paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(32); canvas.drawText("K1 PRODUCT MENU", 70, 130, paint);
        drawFit(canvas, paint, draft.optString("brand"), 70, 410, 760, 100);
        drawFit(canvas, paint, draft.optString("series"), 70, 505, 760, 54);
        paint.setTextSize(30); canvas.drawText("SELECTED FLAVOURS", 70, 645, paint);
        // generatedHero tells the constructor to redraw the poster next time instead of loading
        // imageUrl.
        hero = image; put(draft, "generatedHero", true); save();
    }

    /**
     * The type is remembered because the picker answers later through handleActivityResult. The
     * suggested file name is a fixed prefix, then the brand (or "Menu" when it is blank), then the
     * extension.
     */
    private void export(String type) {
        if (exporting) return;
        exportType = type;
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType(type.equals("pdf") ? "application/pdf" : "image/png")
            .putExtra(Intent.EXTRA_TITLE, "K1-" + (draft.optString("brand").isEmpty() ? "Menu" : draft.optString("brand")) + "." + type), EXPORT);
    }

    /**
     * Returns false only for request codes it does not own. A cancelled or failed result is still
     * claimed but changes nothing.
     */
    boolean handleActivityResult(int request, int result, Intent data) {
        if (request != IMAGE && request != CAMERA && request != EXPORT && request != REFERENCES && request != REFERENCE_CAMERA) return false;
        if (result != Activity.RESULT_OK) return true;
        if (request == REFERENCES || request == REFERENCE_CAMERA) { acceptReferences(data, request == REFERENCE_CAMERA); return true; }
        if (request == EXPORT && data != null && data.getData() != null) {
            Uri uri = data.getData(); String type = exportType;
            // The draft is copied and the hero captured on the UI thread, so edits made while the
            // file is written do not change its content.
            JSONObject exportDraft = copy(draft); Bitmap exportHero = hero;
            exporting = true;
            // exporting is cleared on the UI thread after both success and failure, which lets
            // export() accept clicks again.
            worker.execute(() -> { try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IOException("无法保存文件");
                if (type.equals("pdf")) writePdf(output, exportDraft, exportHero, icons); else writePng(output, exportDraft, exportHero, icons);
                activity.runOnUiThread(() -> { exporting = false; note("文件已保存"); });
            } catch (Exception error) { activity.runOnUiThread(() -> { exporting = false; note(error.getMessage()); }); } });
            return true;
        }
        // The camera result comes from cameraFile, since the camera writes there, while a picked
        // image comes from the returned data.
        Uri image = request == CAMERA ? cameraFile : data == null ? null : data.getData();
        if (image != null) {
            if (request == IMAGE) {
                // A persistable grant lets the stored imageUrl be opened again after a restart; a
                // provider that refuses it leaves access for this session only.
                try { activity.getContentResolver().takePersistableUriPermission(image, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
                catch (SecurityException ignored) { }
            }
            put(draft, "generatedHero", false); put(draft, "imageUrl", image.toString()); save(); loadHero(image.toString());
        }
        return true;
    }

    /**
     * Prints a copy of the draft forced to A4, so the print job is one A4 page even when the menu
     * is set to mobile.
     */
    private void print() {
        JSONObject printDraft = copy(draft); put(printDraft, "mode", "A4"); Bitmap snapshot = hero;
        ((PrintManager) activity.getSystemService(Context.PRINT_SERVICE)).print("K1 商品口味单", new PrintDocumentAdapter() {
            @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel, LayoutResultCallback callback, Bundle metadata) {
                // Reports a one-page document; the write callback always renders that single page
                // whatever range is requested.
                if (cancel.isCanceled()) callback.onLayoutCancelled(); else callback.onLayoutFinished(new PrintDocumentInfo.Builder("K1-menu.pdf").setPageCount(1).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
            }
            @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel, WriteResultCallback callback) {
                try (OutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
                    if (cancel.isCanceled()) callback.onWriteCancelled(); else { writePdf(output, printDraft, snapshot, icons); callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }
                } catch (Exception error) { callback.onWriteFailed(error.getMessage()); }
            }
        }, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    /**
     * Leaves out null entries and rows whose name is blank after trimming, which is how a cleared
     * row is hidden.
     */
    private static ArrayList<JSONObject> visibleRows(JSONObject draft) {
        ArrayList<JSONObject> rows = new ArrayList<>(); JSONArray items = draft.optJSONArray("rows"); if (items == null) return rows;
        for (int index = 0; index < items.length(); index++) { JSONObject row = items.optJSONObject(index); if (row != null && !row.optString("name").trim().isEmpty()) rows.add(row); }
        return rows;
    }

    private static boolean mobile(JSONObject draft) { return "MOBILE".equals(draft.optString("mode")); }
    /**
     * Logical sheet width for drawing; every output scales from these units.
     */
    private static int sheetWidth(JSONObject draft) { return mobile(draft) ? 430 : 794; }
    /**
     * Two columns, except a LIST on A4 with more than 30 rows, which gets three; 31 rows in LIST
     * on A4 give 3 columns.
     */
    private static int columns(JSONObject draft, int rows) { return mobile(draft) || !"LIST".equals(draft.optString("arrangement")) || rows <= 30 ? 2 : 3; }
    /**
     * QUARTER gives 280, FIFTH 235 and any other value 200.
     */
    private static int headerHeight(JSONObject draft) { return draft.optString("headerSize").equals("QUARTER") ? 280 : draft.optString("headerSize").equals("FIFTH") ? 235 : 200; }
    /**
     * A4 is fixed at 1123. Mobile grows with rows at 72 each plus 55, with a minimum of 650: a
     * FIFTH header with 20 rows in 2 columns gives 235 + 55 + 10 × 72 = 1010.
     */
    private static int sheetHeight(JSONObject draft) {
        if (!mobile(draft)) return 1123; int rows = visibleRows(draft).size();
        return Math.max(650, headerHeight(draft) + 55 + (int) Math.ceil(rows / (double) columns(draft, rows)) * 72);
    }

    /**
     * A4 renders at 2480 by 3508, about 3.12 times the logical sheet; mobile renders at 1290 wide,
     * three times 430, and three times the logical height. The bitmap is recycled even if
     * compression fails.
     */
    private static void writePng(OutputStream output, JSONObject draft, Bitmap hero, Map<String, Bitmap> icons) throws IOException {
        int width = mobile(draft) ? 1290 : 2480, height = mobile(draft) ? sheetHeight(draft) * 3 : 3508;
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try { Canvas canvas = new Canvas(image); canvas.scale(width / (float) sheetWidth(draft), height / (float) sheetHeight(draft));
            drawSheet(canvas, draft, hero, icons);
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("无法保存 PNG 图片");
        } finally { image.recycle(); }
    }

    /**
     * Page size is in PDF points: A4 is 595 by 842, and mobile is 323 wide with three quarters of
     * the logical height, so a 1010 sheet becomes 758.
     */
    private static void writePdf(OutputStream output, JSONObject draft, Bitmap hero, Map<String, Bitmap> icons) throws Exception {
        int width = mobile(draft) ? 323 : 595, height = mobile(draft) ? Math.round(sheetHeight(draft) * .75f) : 842;
        PdfDocument document = new PdfDocument();
        try { PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(width, height, 1).create());
            page.getCanvas().scale(width / (float) sheetWidth(draft), height / (float) sheetHeight(draft));
            drawSheet(page.getCanvas(), draft, hero, icons);
            document.finishPage(page); document.writeTo(output);
        } finally { document.close(); }
    }


    /**
     * Matches keywords as substrings of the lower-cased name, orders them by first position, drops
     * repeated codes and keeps at most limit codes, using a default when nothing matches. "Mint
     * Strawberry" yields the mint code, then the strawberry code; "Grapefruit" matches both grape
     * and grapefruit at position 0, and the stable sort keeps their ICON_RULES order.
     */
    private static ArrayList<String> iconCodes(String name, int limit) {
        String lower = name.toLowerCase(Locale.ROOT); ArrayList<String[]> matches = new ArrayList<>();
        for (String[] rule : ICON_RULES) if (lower.contains(rule[0])) matches.add(rule);
        matches.sort(Comparator.comparingInt(value -> lower.indexOf(value[0])));
        ArrayList<String> result = new ArrayList<>();
        for (String[] match : matches) if (!result.contains(match[1]) && result.size() < limit) result.add(match[1]);
        if (result.isEmpty()) result.add("1f36c");
        return result;
    }

    /** Renders the menu sheet; shared by the preview, PNG, PDF and print output. */
    private static void drawSheet(Canvas canvas, JSONObject draft, Bitmap hero, Map<String, Bitmap> icons) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // All drawing below uses logical units; the caller's canvas scale maps them to pixels or
        // points.
        float width = sheetWidth(draft), height = sheetHeight(draft), margin = mobile(draft) ? 18 : 30;
        paint.setColor(Color.WHITE); canvas.drawRect(0, 0, width, height, paint);
        String theme = draft.optString("template"), ref = draft.optString("referenceTemplate");
        // Dark colouring applies to the DARK theme and to any GOLD reference template; a TEAL
        // reference changes only the header colour.
        boolean dark = theme.equals("DARK") || ref.contains("GOLD"), minimal = theme.equals("MINIMAL");
        int headerColor = dark ? 0xFF21180D : ref.contains("TEAL") ? 0xFF061E28 : 0xFF071F1B;
        int accentColor = dark ? 0xFFC7A45B : minimal ? 0xFF222222 : 0xFF42C77A;
        float headerH = headerHeight(draft); paint.setColor(minimal ? Color.WHITE : headerColor);
        canvas.drawRect(0, 0, width, headerH, paint);
        paint.setColor(minimal ? Color.BLACK : Color.WHITE); paint.setTextSize(mobile(draft) ? 10 : 14); paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(draft.optString("storeName"), margin, 30, paint);
        // Space for the image column is reserved only when there is a hero: 240 on A4 and 130 on
        // mobile.
        float textWidth = width - margin * 2 - (hero == null ? 0 : mobile(draft) ? 130 : 240);
        drawFit(canvas, paint, draft.optString("brand"), margin, 78, textWidth, mobile(draft) ? 30 : 40);
        drawFit(canvas, paint, draft.optString("series"), margin, 108, textWidth, mobile(draft) ? 17 : 23);
        if (hero != null) {
            // The hero keeps its aspect ratio within the size limit and the header height less 20
            // (100 on mobile), aligned right. An XLARGE 900 by 900 image under a 235 header uses
            // min(190/900, 215/900), so it is drawn 190 square.
            float imageSize = draft.optString("productImageSize").equals("SMALL") ? 100 : draft.optString("productImageSize").equals("MEDIUM") ? 135 : draft.optString("productImageSize").equals("LARGE") ? 165 : 190;
            float maxWidth = mobile(draft) ? imageSize * .65f : imageSize;
            float scale = Math.min(maxWidth / hero.getWidth(), (mobile(draft) ? 100 : headerH - 20) / hero.getHeight());
            canvas.drawBitmap(hero, null, new RectF(width - margin - hero.getWidth() * scale, 10, width - margin, 10 + hero.getHeight() * scale), paint);
        }
        // On mobile both price boxes are drawn at 0.8 scale, so the second box ends at 18 + (255 +
        // 235) × 0.8 = 410, inside the 430 width.
        if (mobile(draft)) { canvas.save(); canvas.translate(margin, 125); canvas.scale(.8f, .8f); price(canvas, paint, "CASH", 0, 0, accentColor); price(canvas, paint, "CARD", 255, 0, accentColor); canvas.restore(); }
        else { price(canvas, paint, "CASH", margin, 125, accentColor); price(canvas, paint, "CARD", 280, 125, accentColor); }
        paint.setColor(minimal ? 0xFF333333 : 0xFFDDDDDD);
        // The intro sits 20 units above the header's bottom edge and is shrunk to fit between the
        // margins.
        drawFit(canvas, paint, english(draft.optString("intro"), draft.optString("language")), margin, headerH - 20, width - margin * 2, mobile(draft) ? 10 : 12);
        String promotion = draft.optString("promotion");
        // A non-empty promotion goes to the right of the price boxes on A4, or above the intro
        // line on mobile.
        if (!promotion.isEmpty()) { paint.setColor(minimal ? 0xFF8C6400 : 0xFFF9E799); drawFit(canvas, paint, english(promotion, draft.optString("language")), mobile(draft) ? margin : 535, mobile(draft) ? headerH - 38 : 175, mobile(draft) ? width - margin * 2 : 225, mobile(draft) ? 11 : 14); }
        // Rows fill each column top to bottom before moving to the next; 31 rows in 3 columns give
        // 11 per column, so the 12th row starts column two.
        ArrayList<JSONObject> rows = visibleRows(draft); int col = columns(draft, rows.size()), perCol = Math.max(1, (int) Math.ceil(rows.size() / (double) col));
        // On A4 the row height shares the space below the header, capped at 150: with a FIFTH
        // header and 11 per column it is (1123 − 235 − 67) / 11 ≈ 74.6.
        float gap = mobile(draft) ? 10 : 16, colW = (width - margin * 2 - gap * (col - 1)) / col, rowH = mobile(draft) ? 72 : Math.min(150, (height - headerH - 67) / perCol);
        // Title size is 27% of the row height, at least 11 and at most 16 on mobile, 28 for
        // INGOT_GOLD_LARGE, or 22; a 74.6 row gives about 20.1.
        float titleSize = Math.max(11, Math.min(mobile(draft) ? 16 : ref.equals("INGOT_GOLD_LARGE") ? 28 : 22, rowH * .27f));
        for (int index = 0; index < rows.size(); index++) {
            JSONObject row = rows.get(index); int cIndex = index / perCol, r = index % perCol; float x = margin + cIndex * (colW + gap), y = headerH + 16 + r * rowH;
            paint.setColor(0xFFFAFCFB); if (draft.optString("arrangement").equals("CARDS")) canvas.drawRoundRect(x, y, x + colW, y + rowH - 4, 7, 7, paint);
            paint.setColor(accentColor); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f); canvas.drawCircle(x + 15, y + rowH / 2, 14, paint); paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF162B25); paint.setTypeface(Typeface.MONOSPACE); drawFit(canvas, paint, row.optString("number"), x + 5, y + rowH / 2 + 5, 23, 12);
            // More than 30 rows give one 24-unit icon per row, otherwise up to two 28-unit icons
            // that overlap by 4; the position moves on even when a bitmap is missing.
            float iconX = x + 37, iconSize = rows.size() > 30 ? 24 : 28;
            for (String code : iconCodes(row.optString("name"), rows.size() > 30 ? 1 : 2)) {
                Bitmap icon = icons.get(code); if (icon != null) canvas.drawBitmap(icon, null, new RectF(iconX, y + (rowH - iconSize) / 2, iconX + iconSize, y + (rowH + iconSize) / 2), paint); iconX += iconSize - 4;
            }
            float textX = iconX + 5; paint.setTypeface(Typeface.DEFAULT_BOLD); String name = english(row.optString("name"), draft.optString("language"));
            // The name may wrap to two lines; the note below is fitted onto one line near the
            // row's bottom.
            drawWrapped(canvas, paint, name, textX, y + rowH * .38f, x + colW - textX, titleSize);
            String detail = english(row.optString("note"), draft.optString("language"));
            if (!detail.isEmpty()) { paint.setColor(0xFF64716B); drawFit(canvas, paint, detail, textX, y + rowH - 8, x + colW - textX, Math.max(9, titleSize * .63f)); }
            paint.setColor(0xFFDBE4DF); canvas.drawLine(x, y + rowH - 2, x + colW, y + rowH - 2, paint);
        }
        paint.setColor(0xFF67736D); paint.setTypeface(Typeface.DEFAULT);
        drawFit(canvas, paint, "PRICES AND STOCK MAY CHANGE · PLEASE CONFIRM WITH STORE STAFF", margin, height - 20, width - margin * 2, 9);
    }

    private static void price(Canvas canvas, Paint paint, String label, float x, float y, int accent) {
        paint.setColor(Color.WHITE); canvas.drawRoundRect(x, y, x + 235, y + 53, 9, 9, paint);
        paint.setColor(accent); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawRoundRect(x, y, x + 235, y + 53, 9, 9, paint); paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(x + 4, y + 4, x + 90, y + 49, 6, 6, paint); paint.setColor(0xFF12332B); paint.setTextSize(21); canvas.drawText(label, x + 13, y + 34, paint);
    }
    /**
     * Only for EN: a few fixed phrases are replaced with English ones, with a longer phrase
     * replaced before a shorter one it contains; then any remaining CJK characters from U+3400 to
     * U+9FFF are removed and spaces collapsed. BILINGUAL text is returned unchanged.
     */
    private static String english(String value, String language) {
        if (!language.equals("EN")) return value;
        return value.replace("两件优惠", "TWO-ITEM SPECIAL").replace("买二送一", "BUY 2, GET 1 FREE")
            .replace("本周会员价", "MEMBER PRICE THIS WEEK").replace("会员价", "MEMBER PRICE").replace("新品", "NEW ARRIVAL").replace("特价", "SPECIAL PRICE")
            .replaceAll("[\\u3400-\\u9fff]+", "").replaceAll("\\s+", " ").trim();
    }

    /**
     * Shrinks the text in 0.5 steps down to size 8; if it is still too wide it is squeezed
     * sideways, so a line measuring 250 in a width of 200 is scaled by 0.8. The paint keeps the
     * reduced size afterwards.
     */
    private static void drawFit(Canvas canvas, Paint paint, String text, float x, float y, float width, float textSize) {
        paint.setTextSize(textSize); while (paint.measureText(text) > width && paint.getTextSize() > 8) paint.setTextSize(paint.getTextSize() - .5f);
        float measured = paint.measureText(text);
        canvas.save();
        if (measured > width && measured > 0) { canvas.translate(x, y); canvas.scale(width / measured, 1); canvas.drawText(text, 0, 0, paint); }
        else canvas.drawText(text, x, y, paint);
        canvas.restore();
    }
    /** Keep long product names legible by wrapping them onto a second line. */
    private static void drawWrapped(Canvas canvas, Paint paint, String text, float x, float y, float width, float textSize) {
        paint.setTextSize(textSize); if (paint.measureText(text) <= width) { canvas.drawText(text, x, y, paint); return; }
        String[] words = text.split(" "); String first = ""; int index = 0;
        for (; index < words.length; index++) { String next = first.isEmpty() ? words[index] : first + " " + words[index]; if (paint.measureText(next) > width && !first.isEmpty()) break; first = next; }
        drawFit(canvas, paint, first, x, y, width, textSize);
        StringBuilder rest = new StringBuilder(); for (; index < words.length; index++) { if (rest.length() > 0) rest.append(' '); rest.append(words[index]); }
        drawFit(canvas, paint, rest.toString(), x, y + textSize + 2, width, textSize);
    }

    /**
     * Deep copy through the JSON text, so nested rows are not shared; if parsing fails it returns
     * an empty object.
     */
    private static JSONObject copy(JSONObject source) { try { return new JSONObject(source.toString()); } catch (Exception ignored) { return new JSONObject(); } }
    /**
     * Turns the checked JSONException, raised for example by a non-finite number, into an
     * unchecked exception so lambdas can call put.
     */
    private static void put(JSONObject target, String key, Object value) { try { target.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); } }
    /**
     * Converts density-independent pixels to device pixels for this display.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * On-screen copy of the sheet, scaled to the view's width; the height keeps the sheet's ratio,
     * so a 1080-pixel-wide A4 preview is about 1527 pixels tall.
     */
    private final class Preview extends View {
        Preview() { super(activity); setContentDescription("口味单原生预览"); }
        /**
         * Reads the live draft and hero on every draw, so any save() or hero change shows after
         * invalidate.
         */
        @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float scale = getWidth() / (float) sheetWidth(draft); canvas.save(); canvas.scale(scale, scale); drawSheet(canvas, draft, hero, icons); canvas.restore(); }
        @Override protected void onMeasure(int width, int height) { int measured = MeasureSpec.getSize(width); setMeasuredDimension(measured, Math.round(measured * (float) sheetHeight(draft) / sheetWidth(draft))); }
    }
}
