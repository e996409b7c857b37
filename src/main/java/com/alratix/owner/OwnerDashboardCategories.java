/*
 * Builds the owner dashboard's category section in two forms. The first is a panel with metric
 * tabs, a stacked share bar and a grid of category cells. The second is a static builder for a
 * grid of sales cards that can be collapsed and expanded. Both forms filter rows through
 * visibleRows using the preference's selected set, format numbers with format, and size their
 * grids with gridCapacity and balancedColumns. The panel keeps the chosen metric in a field and
 * reports tab clicks through changeMetric before it rebuilds itself. The card builder keeps its
 * expanded flag inside a click handler and reports changes through changeExpanded.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vertical white panel with rounded corners and full-width layout params; the constructor stores
 * its inputs and renders right away, and render runs again after each tab click.
 */
final class OwnerDashboardCategories extends LinearLayout {
    /**
     * Null when the dashboard has no such array; visibleRows returns an empty list for a null
     * array.
     */
    private final JSONArray categories;
    /**
     * When this is null, can returns false, which hides the profit and inventory tabs.
     */
    private final JSONObject permissions;
    private final OwnerCategoryPreference preference;
    private final Consumer<String> changeMetric;
    private final Consumer<JSONObject> openCategory;
    /**
     * The active metric key; render may reset it to netSalesCents when a permission is missing,
     * and each tab click overwrites it.
     */
    private String metric;

    /**
     * The dashboard must not be null, because it is read at once, and metric must not be null,
     * because render calls metric.equals on it.
     */
    OwnerDashboardCategories(Context context, OwnerCategoryPreference preference, JSONObject dashboard, String metric,
                             Consumer<String> changeMetric, Consumer<JSONObject> openCategory) {
        super(context);
        this.preference = preference;
        this.categories = dashboard.optJSONArray("coreCategories");
        this.permissions = dashboard.optJSONObject("permissions");
        this.metric = metric;
        this.changeMetric = changeMetric;
        this.openCategory = openCategory;
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(9), dp(12), dp(9));
        setBackground(shape(Color.WHITE));
        // MATCH_PARENT width, WRAP_CONTENT height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(4), 0, dp(4));
        setLayoutParams(params);
        render();
    }

    /**
     * Keeps the input order and skips entries that are not JSON objects; the selected set is read
     * once, before the null check, and reused for every row.
     */
    static List<JSONObject> visibleRows(JSONArray rows, OwnerCategoryPreference preference) {
        List<JSONObject> result = new ArrayList<>();
        Set<String> selected = preference.selected();
        if (rows == null) return result;
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && OwnerCategoryPreference.visible(row, selected)) result.add(row);
        }
        return result;
    }

    private void render() {
        // Clears the old children so that a rebuild after a tab click replaces the panel instead
        // of appending to it.
        removeAllViews();
        TextView title = text("分类", 18, Color.rgb(21, 32, 39));
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        addView(title);

        LinearLayout tabs = row();
        String[] keys = {"netSalesCents", "standardQuantityPcs", "grossProfitCents", "inventoryValueCents"};
        String[] labels = {"净销售", "标准销量", "销售毛利", "库存金额"};
        // Falls back before the tabs are built, so one shown tab is always active; for example,
        // grossProfitCents without profitVisible becomes netSalesCents.
        if ((keys[2].equals(metric) && !can("profitVisible")) || (keys[3].equals(metric) && !can("inventoryValueVisible")))
            metric = keys[0];
        for (int index = 0; index < keys.length; index += 1) {
            String value = keys[index];
            // Java's && binds tighter than ||, so this skips the same hidden tabs that the
            // fallback check above handles.
            if ((keys[2].equals(value) && !can("profitVisible")) || keys[3].equals(value) && !can("inventoryValueVisible")) continue;
            // The value is captured per loop pass; a click stores it, notifies the caller, then
            // rebuilds the whole panel.
            Button tab = button(labels[index], () -> {
                metric = value;
                changeMetric.accept(value);
                render();
            });
            styleActive(tab, metric.equals(value));
            // Zero width with weight 1 shares the row equally among the visible tabs.
            tabs.addView(tab, new android.widget.LinearLayout.LayoutParams(0, dp(34), 1));
        }
        addView(tabs);

        // Picks the share field that matches the metric; any other key falls back to
        // netSalesShareBps.
        String shareKey = metric.equals("standardQuantityPcs") ? "quantityShareBps"
                : (metric.equals("grossProfitCents") ? "grossProfitShareBps"
                : (metric.equals("inventoryValueCents") ? "inventoryValueShareBps" : "netSalesShareBps"));
        // Shares are in basis points, so the bar's total weight is 10000.
        LinearLayout bar = row();
        bar.setBackground(shape(Color.rgb(230, 233, 237)));
        // Clipping to the background outline gives the coloured segments the bar's rounded
        // corners.
        bar.setClipToOutline(true);
        bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        bar.setWeightSum(10_000);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(14));
        barParams.setMargins(0, dp(6), 0, dp(6));
        addView(bar, barParams);

        List<JSONObject> visibleCategories = visibleRows(categories, preference);
        int[] colors = {green(), Color.rgb(74, 183, 89), Color.rgb(160, 171, 181)};
        // Example: a 411dp screen gives (411-24)/84 = 4 columns at most, and 5 categories are then
        // balanced to 3 per row (3 + 2).
        int desired = balancedColumns(visibleCategories.size(), gridCapacity(getContext(), 84, 6));
        int consumed = 0;
        int renderedIndex = 0;
        LinearLayout row = null;
        for (JSONObject category : visibleCategories) {
            JSONObject metrics = category.optJSONObject("metrics");
            // A category without metrics gets neither a segment nor a cell, and renderedIndex does
            // not advance for it.
            if (metrics == null) continue;
            // Clamps to the weight that remains, so the segments never exceed 10000; for example,
            // with 9500 consumed, a share of 800 becomes 500. Any weight left over shows as the
            // gray background.
            int share = Math.max(0, Math.min(10_000 - consumed, metrics.optInt(shareKey)));
            if (share > 0) {
                View segment = new View(getContext());
                // The colour is picked by cell index, so a category with zero share still uses up
                // a colour slot.
                segment.setBackgroundColor(colors[renderedIndex % colors.length]);
                bar.addView(segment, new LinearLayout.LayoutParams(0, -1, share));
                consumed += share;
            }
            // Index 0 always opens a row, so row is not null when the cell is added below.
            if (renderedIndex % desired == 0) {
                row = row();
                addView(row);
            }
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(dp(3), dp(2), dp(3), dp(2));
            TextView label = text(category.optString("label"), 12, Color.rgb(21, 32, 39));
            label.setGravity(Gravity.CENTER);
            label.setMaxLines(1);
            // Shrinks the label from 12 down to 8 in steps of 1; unit 2 is
            // TypedValue.COMPLEX_UNIT_SP.
            label.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);
            label.setTypeface(null, android.graphics.Typeface.BOLD);
            cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
            // Quantity is always the headline, followed by the unit the preference gives for the
            // category key.
            addValue(cell, format(metrics, "standardQuantityPcs", false) + " " + preference.unit(category.optString("key")), 18, green(), true);
            // The second line appears only for money metrics, so quantity is not shown twice.
            if (!metric.equals("standardQuantityPcs")) addValue(cell, format(metrics, metric, true), 12, Color.rgb(21, 32, 39), false);
            // Basis points divided by 100 give a percent; for example, 1234 shows as 12.3%. A
            // missing or null field shows a dash.
            addValue(cell, metrics.isNull(shareKey) ? "—" : String.format(Locale.US, "%.1f%%", metrics.optDouble(shareKey) / 100.0), 11, gray(), false);
            // A cell is clickable only when there is a callback and either a non-empty
            // drilldownCategoryIds array or a non-empty drilldownCategoryId.
            if (openCategory != null && (category.optJSONArray("drilldownCategoryIds") != null && category.optJSONArray("drilldownCategoryIds").length() > 0 || !category.isNull("drilldownCategoryId") && !category.optString("drilldownCategoryId").isEmpty())) {
                cell.setContentDescription(category.optString("label") + " 查看分类详情");
                cell.setOnClickListener(view -> openCategory.accept(category));
            }
            row.addView(cell, new LinearLayout.LayoutParams(0, -2, 1));
            renderedIndex += 1;
        }
    }

    private boolean can(String key) { return permissions != null && permissions.optBoolean(key); }


    /**
     * On screens 600dp or wider, the width left after 36dp is halved. Available width is at least
     * 160 and the tile at least 48, and the result lies between 1 and maxColumns; for example,
     * 320dp gives 296/84 = 3.
     */
    private static int gridCapacity(Context context, int tileDp, int maxColumns) {
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        int available = widthDp >= 600 ? (widthDp - 36) / 2 : widthDp - 24;
        return Math.max(1, Math.min(maxColumns, Math.max(160, available) / Math.max(48, tileDp)));
    }

    /**
     * Works out how many rows are needed, then spreads the items evenly across them; for example,
     * 5 items with at most 4 columns gives 2 rows of 3 columns instead of 4 + 1.
     */
    private static int balancedColumns(int count, int maxColumns) {
        if (count <= 0) return 1;
        int rows = (count + maxColumns - 1) / maxColumns;
        return Math.max(1, (count + rows - 1) / rows);
    }

    /**
     * Leaves out the wide-screen halving; for example, a 411dp screen with 1 column gives 387/1 >
     * 240, which is true.
     */
    private static boolean capTileWidth(Context context, int columns, int maxDp) {
        int available = Math.max(160, context.getResources().getConfiguration().screenWidthDp - 24);
        return columns > 0 && available / columns > maxDp;
    }

    /**
     * Returns a wrapper whose first child is always the header; the card rows follow it, and
     * expandedState sets how many are shown at first.
     */
    static LinearLayout salesCards(Context context, JSONArray rows, OwnerCategoryPreference preference,
                                    Consumer<JSONObject> openCategory, Runnable toggleMode,
                                    boolean expandedState, Consumer<Boolean> changeExpanded) {
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.setOrientation(VERTICAL);
        final List<JSONObject> visibleRows = visibleRows(rows, preference);
        final float density = context.getResources().getDisplayMetrics().density;
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = new TextView(context);
        title.setText("分类");
        title.setTextSize(14);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setTextColor(Color.rgb(21, 32, 39));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        Button changeUnit = new Button(context);
        // The button shows the current mode's label, while its accessibility description names the
        // next mode.
        changeUnit.setText(OwnerCategoryPreference.label(preference.mode()));
        changeUnit.setContentDescription("切换到" + OwnerCategoryPreference.label(OwnerCategoryPreference.nextMode(preference.mode())));
        changeUnit.setAllCaps(false);
        changeUnit.setTextSize(12);
        changeUnit.setTextColor(green());
        changeUnit.setMinWidth(0);
        changeUnit.setMinimumWidth(0);
        changeUnit.setMinHeight(0);
        changeUnit.setMinimumHeight((int) (40 * density));
        changeUnit.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
        changeUnit.setStateListAnimator(null);
        changeUnit.setElevation(0f);
        GradientDrawable unitBackground = new GradientDrawable();
        unitBackground.setColor(Color.WHITE);
        unitBackground.setCornerRadius(10 * density);
        unitBackground.setStroke(Math.max(1, (int) density), Color.rgb(211, 229, 222));
        changeUnit.setBackground(unitBackground);
        // The click only runs toggleMode; this view does not refresh its own labels or cards.
        changeUnit.setOnClickListener(view -> toggleMode.run());
        header.addView(changeUnit, new LinearLayout.LayoutParams(-2, -2));
        // A one-element array lets the click handler flip the flag that it captured.
        final boolean[] expanded = {expandedState};
        // The toggle only exists when there are more than 8 rows; with 8 or fewer, every row is
        // shown whatever expandedState says.
        if (visibleRows.size() > 8) {
            Button changeVisibility = new Button(context);
            changeVisibility.setText(expandedState ? "收起" : "查看全部");
            changeVisibility.setContentDescription(expandedState ? "收起分类" : "查看全部分类");
            changeVisibility.setAllCaps(false);
            changeVisibility.setTextSize(12);
            changeVisibility.setTextColor(green());
            changeVisibility.setMinWidth(0);
            changeVisibility.setMinimumWidth(0);
            changeVisibility.setMinimumHeight((int) (40 * density));
            changeVisibility.setPadding((int) (8 * density), 0, (int) (8 * density), 0);
            changeVisibility.setBackgroundColor(Color.TRANSPARENT);
            changeVisibility.setOnClickListener(view -> {
                expanded[0] = !expanded[0];
                changeVisibility.setText(expanded[0] ? "收起" : "查看全部");
                changeVisibility.setContentDescription(expanded[0] ? "收起分类" : "查看全部分类");
                // Removes every child after the header at index 0, then adds the new set of rows.
                wrapper.removeViews(1, Math.max(0, wrapper.getChildCount() - 1));
                // Shows either the first 8 rows or all of them, and then reports the new state.
                addSalesRows(context, wrapper, visibleRows.subList(0, expanded[0] ? visibleRows.size() : 8), preference, openCategory);
                changeExpanded.accept(expanded[0]);
            });
            header.addView(changeVisibility, new LinearLayout.LayoutParams(-2, -2));
        }
        wrapper.addView(header);
        int rendered = expanded[0] ? visibleRows.size() : Math.min(8, visibleRows.size());
        addSalesRows(context, wrapper, visibleRows.subList(0, rendered), preference, openCategory);
        return wrapper;
    }

    private static void addSalesRows(Context context, LinearLayout wrapper, List<JSONObject> rows,
                                     OwnerCategoryPreference preference, Consumer<JSONObject> openCategory) {
        // The font scale is held at 1 or above, so tiles grow with larger text but never shrink;
        // for example, 1.3 gives ceil(109.2) = 110dp tiles.
        final float textScale = Math.max(1f, context.getResources().getConfiguration().fontScale);
        int tileDp = (int) Math.ceil(84 * textScale);
        int columns = balancedColumns(rows.size(), gridCapacity(context, tileDp, 6));
        // On narrow screens where each tile would be wider than 240dp, the cards get a fixed 240dp
        // width and are centred instead of stretched.
        final boolean centerWideTiles = context.getResources().getConfiguration().screenWidthDp < 600
                && capTileWidth(context, columns, 240);
        final float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = null;
        for (int index = 0; index < rows.size(); index += 1) {
            if (index % columns == 0) {
                row = new LinearLayout(context);
                if (centerWideTiles) row.setGravity(Gravity.CENTER_HORIZONTAL);
                wrapper.addView(row);
            }
            JSONObject category = rows.get(index);
            // May be null; format then shows a dash for each value.
            JSONObject metrics = category.optJSONObject("metrics");
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(VERTICAL);
            card.setGravity(Gravity.CENTER);
            // These paddings are raw pixels, not dp.
            card.setPadding(4, 8, 4, 8);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(context.getResources().getDisplayMetrics().density * 12);
            background.setStroke(1, Color.rgb(225, 231, 227));
            card.setBackground(background);
            // Holds five parallel parts: label, quantity with unit, caption, net sales, caption.
            // The sizes array matches them by index.
            String[] parts = {category.optString("label"), format(metrics, "standardQuantityPcs", false) + " " + preference.unit(category.optString("key")), "销售量", format(metrics, "netSalesCents", true), "销售额"};
            int[] sizes = {12, 18, 9, 14, 9};
            for (int partIndex = 0; partIndex < parts.length; partIndex += 1) {
                TextView part = new TextView(context);
                part.setText(parts[partIndex]);
                part.setGravity(Gravity.CENTER);
                // Parts 1 and 3 are the values, which are green and later bold; the labels and
                // captions are gray.
                part.setTextColor(partIndex == 1 || partIndex == 3 ? green() : gray());
                part.setTextSize(sizes[partIndex]);
                if (partIndex == 0) {
                    part.setMaxLines(1);
                    part.setAutoSizeTextTypeUniformWithConfiguration(8, sizes[partIndex], 1, 2);
                    part.setMinHeight((int) (32 * density * textScale));
                    card.addView(part, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    part.setMaxLines(1);
                    part.setAutoSizeTextTypeUniformWithConfiguration(8, sizes[partIndex], 1, 2);
                    if (partIndex == 1 || partIndex == 3) {
                        part.setTypeface(null, android.graphics.Typeface.BOLD);
                    }
                    // Minimum heights of 23, 19 and 13 dp grow with both density and font scale,
                    // which keeps the cards in one row level.
                    part.setMinHeight((int) ((partIndex == 1 ? 23 : partIndex == 3 ? 19 : 13) * density * textScale));
                    card.addView(part, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            // Unlike the panel cells, a card is clickable whenever a callback is given, with no
            // drilldown check.
            if (openCategory != null) {
                card.setContentDescription(category.optString("label") + " 查看分类详情");
                card.setOnClickListener(view -> openCategory.accept(category));
            }
            // Uses a fixed 240dp width when centring; otherwise the cards share the row width
            // equally.
            LinearLayout.LayoutParams parameters = centerWideTiles
                    ? new LinearLayout.LayoutParams((int) (240 * density), -2)
                    : new LinearLayout.LayoutParams(0, -2, 1);
            int rowMargin = (int) (2 * density);
            parameters.setMargins(rowMargin, rowMargin, rowMargin, rowMargin);
            row.addView(card, parameters);
        }
    }

    /**
     * Allows up to 2 lines so a long value wraps instead of being cut.
     */
    private void addValue(LinearLayout parent, String raw, int size, int color, boolean emphasized) {
        TextView item = text(raw, size, color);
        item.setGravity(Gravity.CENTER);
        item.setMaxLines(2);
        if (emphasized) item.setTypeface(null, android.graphics.Typeface.BOLD);
        parent.addView(item, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * A missing, null or absent-metrics value gives a dash. Cents are divided by 100 and shown
     * with two decimals and grouping, so 123456 gives 1,234.56; a count of 1234 gives 1,234.
     * Locale.US fixes the separators.
     */
    private static String format(JSONObject metrics, String key, boolean cents) {
        return metrics == null || !metrics.has(key) || metrics.isNull(key)
                ? "—" : String.format(Locale.US, cents ? "%,.2f" : "%,.0f", metrics.optDouble(key) / (cents ? 100 : 1));
    }

    private LinearLayout row() { LinearLayout item = new LinearLayout(getContext()); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    private Button button(String text, Runnable action) { Button button = new Button(getContext()); button.setText(text); button.setAllCaps(false); button.setTextSize(12); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(dp(4), 0, dp(4), 0); button.setBackground(shape(Color.WHITE)); button.setTextColor(green()); button.setStateListAnimator(null); button.setElevation(0f); button.setOnClickListener(view -> action.run()); return button; }
    /**
     * Only the active state replaces the background; an inactive button keeps the white shape from
     * button.
     */
    private void styleActive(Button button, boolean active) { button.setSelected(active); button.setTextColor(active ? green() : gray()); button.setTypeface(null, active ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL); if (active) button.setBackground(shape(Color.rgb(233, 247, 241))); }
    private TextView text(String raw, int size, int color) { TextView item = new TextView(getContext()); item.setText(raw); item.setTextSize(size); item.setTextColor(color); item.setPadding(0, dp(2), 0, dp(2)); return item; }
    private GradientDrawable shape(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(12)); return drawable; }
    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private static int green() { return Color.rgb(0, 112, 92); }
    private static int gray() { return Color.rgb(112, 123, 128); }
}
