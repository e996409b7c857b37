/*
 * Builds a scrollable category ranking table from the category_analysis part of a JSON snapshot,
 * with a heading, a category-system switch, level filters and a sortable grid of metrics. The
 * constructor flattens the level1 to level3 arrays into rows once and fixes the profit and
 * inventory permissions. Every later change mutates only the level, firstId, secondId, coreGroup,
 * metric and sort fields and then calls render. Those changes come from a filter, a drill-down
 * tap, a header click, back or a restore. render discards all child views and rebuilds them from
 * these fields. Switching system and opening products go through the callbacks, and selectionState
 * and restoreSelection carry the same fields through a Bundle.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CategoryTableView extends LinearLayout {
    /**
     * Every parsed row from all three levels; filled once in the constructor and only read
     * afterwards, with scope picking the rows for the current view.
     */
    private final List<CategoryTableModel.Row> rows = new ArrayList<>();
    private final Runnable close;
    private final Consumer<String> switchSystem;
    private final Consumer<String> openProducts;
    private final boolean profitVisible;
    private final boolean inventoryVisible;
    private final String categorySystem;
    /**
     * Metric whose share column is shown; falls back to netSalesCents whenever the requested
     * metric's column is not permitted.
     */
    private String metric;
    /**
     * sort is the last header key clicked and sortDirection its state from nextSort. A direction
     * of 0 means an empty sort key is passed. A direction of 2 shows an up arrow and is passed as
     * true to sorted.
     */
    private String sort = "";
    /**
     * Ids of the chosen level-one and level-two categories; an empty string means no filter at
     * that level.
     */
    private String firstId = "";
    private String secondId = "";
    private String coreGroup = "";
    private String entryTitle;
    private int sortDirection = 0;
    /**
     * Level of the rows listed in the table: 1, 2 or 3. K1 views start at 2 and MERCHANT views at
     * 1.
     */
    private int level = 2;
    /**
     * Horizontal offset of the metric columns, carried across renders so a rebuild does not jump
     * back to the first column.
     */
    private int scrollX;
    /**
     * Incremented by each render so spinner listeners built by an earlier render can tell they are
     * stale.
     */
    private int renderGeneration;
    private HorizontalScrollView numericScroll;

    CategoryTableView(Context context, JSONObject snapshot, String entryTitle, String selectedId,
                      String coreGroupKey, String requestedMetric, String system,
                      Consumer<String> systemChange, Consumer<String> productNavigation,
                      Runnable close) {
        super(context);
        setOrientation(VERTICAL);
        this.close = close;
        this.entryTitle = entryTitle;
        // MERCHANT views ignore the core group key and start at level 1 (set below).
        coreGroup = system.equals("MERCHANT") ? "" : coreGroupKey;
        metric = requestedMetric;
        categorySystem = system;
        switchSystem = systemChange;
        openProducts = productNavigation;
        if (system.equals("MERCHANT")) {
            level = 1;
        }
        JSONObject analysis = snapshot.optJSONObject("category_analysis");
        JSONObject permissions = analysis == null ? null : analysis.optJSONObject("permissions");
        profitVisible = permissions != null && permissions.optBoolean("profitVisible");
        inventoryVisible = permissions != null && permissions.optBoolean("inventoryValueVisible");
        // A requested metric hidden by the permissions falls back to net sales, so the share
        // column never follows a hidden metric.
        if (metric.equals("grossProfitCents") && !profitVisible
                || metric.equals("inventoryValueCents") && !inventoryVisible) {
            this.metric = "netSalesCents";
        }
        // Each row gets the array's level (1 to 3), not the view's current level.
        if (analysis != null) for (int rowLevel = 1; rowLevel <= 3; rowLevel++) {
            JSONArray array = analysis.optJSONArray("level" + rowLevel);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.optJSONObject(i);
                if (row == null) continue;
                JSONObject source = row.optJSONObject("metrics");
                Map<String, Double> values = new HashMap<>();
                // Only the listed keys with finite numbers are kept. A missing, null or
                // non-numeric value (optDouble gives NaN) is left out and later shows as a dash.
                if (source != null) for (String key : new String[] {
                        "salesQuantityPcs", "netSalesCents", "grossProfitCents", "inventoryValueCents",
                        "salesShareBps", "quantityShareBps", "grossProfitShareBps", "inventoryValueShareBps"
                }) if (source.has(key) && !source.isNull(key)) {
                    double value = source.optDouble(key, Double.NaN);
                    if (Double.isFinite(value)) values.put(key, value);
                }
                rows.add(new CategoryTableModel.Row(row.optString("id"), nullable(row, "parentId"),
                        row.optString("name"), row.optString("coreCategoryKey"), rowLevel, values));
            }
        }
        // The selected row's level sets the starting filters. A level-one row sets firstId only,
        // and a level-two row opens level 3 under itself. A level-three row opens level 3 under
        // its parent and looks up the grandparent for firstId, which stays empty if the parent row
        // is absent.
        CategoryTableModel.Row selected = CategoryTableModel.find(rows, selectedId);
        if (selected != null) {
            if (selected.level == 1) this.firstId = selected.id;
            else if (selected.level == 2) {
                level = 3;
                this.secondId = selected.id;
                this.firstId = selected.parentId;
            } else {
                level = 3;
                this.secondId = selected.parentId;
                CategoryTableModel.Row parent = CategoryTableModel.find(rows, selected.parentId);
                if (parent != null) this.firstId = parent.parentId;
            }
        } else if (!selectedId.isEmpty()) {
            this.firstId = selectedId;
        }
        render();
    }

    /**
     * In MERCHANT views each call steps up one level and rebuilds: 3 to 2 clears secondId, and 2
     * to 1 clears firstId. At level 1, and in every K1 view, it runs close instead.
     */
    void back() {
        if (categorySystem.equals("MERCHANT") && level > 1) {
            if (level == 3) {
                secondId = "";
                level = 2;
            } else {
                firstId = "";
                level = 1;
            }
            render();
        } else close.run();
    }

    /**
     * Captures every field render reads, plus the live scroll offset of the metric columns. When
     * no table exists it uses the stored offset instead, so restoreSelection can rebuild the same
     * view.
     */
    Bundle selectionState() {
        Bundle state = new Bundle();
        state.putInt("level", level);
        state.putString("firstId", firstId);
        state.putString("secondId", secondId);
        state.putString("coreGroup", coreGroup);
        state.putString("metric", metric);
        state.putString("categorySystem", categorySystem);
        state.putString("sort", sort);
        state.putInt("sortDirection", sortDirection);
        state.putInt("scrollX", numericScroll == null ? scrollX : numericScroll.getScrollX());
        return state;
    }

    void restoreSelection(Bundle state) {
        level = state.getInt("level", level);
        firstId = state.getString("firstId", "");
        secondId = state.getString("secondId", "");
        coreGroup = state.getString("coreGroup", coreGroup);
        metric = state.getString("metric", metric);
        // The Bundle may come from a view where profit or inventory columns were visible, so
        // metric and sort are checked again against this view's permissions. A hidden sort key
        // drops back to unsorted.
        if (metric.equals("grossProfitCents") && !profitVisible
                || metric.equals("inventoryValueCents") && !inventoryVisible) {
            metric = "netSalesCents";
        }
        sort = state.getString("sort", "");
        sortDirection = state.getInt("sortDirection", 0);
        if (sort.startsWith("grossProfit") && !profitVisible
                || sort.startsWith("inventoryValue") && !inventoryVisible) {
            sort = "";
            sortDirection = 0;
        }
        scrollX = state.getInt("scrollX", 0);
        // Clearing the old scroll view stops render from overwriting the restored offset with the
        // current scroll position.
        numericScroll = null;
        render();
    }

    private void render() {
        // Bumped before the rebuild so callbacks from spinners about to be removed are ignored.
        renderGeneration++;
        // Saves the scroll offset before the old table is removed; drawTable reapplies it.
        if (numericScroll != null) scrollX = numericScroll.getScrollX();
        removeAllViews();
        LinearLayout heading = row();
        heading.addView(label(level == 1 ? "商户分类" : level == 3 ? "三级品类" : "二级品类",
                        18, true), new LayoutParams(0, dp(44), 1));
        heading.addView(action("返回", this::back, false), new LayoutParams(dp(62), dp(40)));
        ((LayoutParams) heading.getChildAt(1).getLayoutParams()).leftMargin = dp(8);
        addView(heading);
        LinearLayout systems = row();
        systems.setContentDescription("分类体系");
        // Tapping the active system does nothing. The other one is handed to switchSystem, because
        // categorySystem is fixed for this view.
        for (String system : new String[] {"K1", "MERCHANT"}) addControl(systems,
                action(system.equals("K1") ? "系统分类" : "商户分类", () -> {
                    if (!categorySystem.equals(system)) switchSystem.accept(system);
                }, categorySystem.equals(system)));
        addView(systems);
        if (categorySystem.equals("MERCHANT")) addView(action("查看与维护商户分类",
                () -> openProducts.accept(""), false), new LayoutParams(-1, dp(40)));
        // Filters appear only below level 1. The level-two spinner lists only children of firstId.
        if (level != 1) {
            LinearLayout filters = row();
            addFilter(filters, 1);
            addFilter(filters, 2);
            addView(filters);
        }
        drawTable();
    }

    /**
     * Builds one spinner whose first entries are fixed choices and whose remaining entries are the
     * rows at targetLevel, so position minus offset indexes options. On the level-two spinner the
     * fixed choices are all-level-two and all-level-three-ranking, so offset is 2 and position 3
     * maps to options.get(1).
     */
    private void addFilter(LinearLayout filters, int targetLevel) {
        final int generation = renderGeneration;
        List<CategoryTableModel.Row> options = CategoryTableModel.scope(rows, targetLevel,
                targetLevel == 2 ? firstId : "", "", "");
        List<String> choices = new ArrayList<>();
        choices.add(targetLevel == 1 ? "全部一级品类" : "全部二级品类");
        if (targetLevel == 2) choices.add("全部三级排名");
        // A level-one id starting with "[" stands for several merged categories of the same name.
        String mergedLevelOne = targetLevel == 1 && firstId.startsWith("[") ? firstId : "";
        if (!mergedLevelOne.isEmpty()) choices.add("所选同名分类");
        int offset = choices.size();
        // Index 1 is preselected in two cases: when it names the merged level-one entry, or on the
        // level-two spinner when level 3 is shown with no level-two id. Otherwise index 0 is used,
        // and a matching option below overrides either choice.
        int selection = mergedLevelOne.isEmpty()
                && (targetLevel != 2 || level != 3 || !secondId.isEmpty()) ? 0 : 1;
        String selectedId = targetLevel == 1 ? firstId : secondId;
        for (int i = 0; i < options.size(); i++) {
            choices.add(options.get(i).name);
            if (options.get(i).id.equals(selectedId)) selection = offset + i;
        }
        LinearLayout field = column();
        field.addView(label(targetLevel == 1 ? "一级品类" : "二级品类", 11, false));
        Spinner spinner = new Spinner(getContext(), Spinner.MODE_DROPDOWN);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackground(shape(Color.WHITE, 10));
        spinner.setContentDescription(targetLevel == 1 ? "一级品类" : "二级品类");
        spinner.setSelection(selection);
        field.addView(spinner, new LayoutParams(-1, dp(44)));
        LayoutParams fieldLayout = new LayoutParams(0, -2, 1);
        fieldLayout.setMargins(dp(2), dp(8), dp(2), dp(10));
        filters.addView(field, fieldLayout);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners from an earlier render may still report their initial selection.
                if (generation != renderGeneration) return;
                // On a merged level-one spinner, position 1 returns the merged id; any other fixed
                // entry means no filter.
                String chosen = !mergedLevelOne.isEmpty() && position == 1 ? mergedLevelOne
                        : position < offset ? "" : options.get(position - offset).id;
                // The level-one spinner always leads to level 2. On the level-two spinner only
                // position 0 stays at level 2; every other entry opens level 3, including the
                // all-level-three choice with an empty id.
                int chosenLevel = targetLevel != 1 && position != 0 ? 3 : 2;
                if (targetLevel == 1) {
                    // When the reported choice equals the current state nothing is rebuilt, which
                    // covers the current spinner reporting the selection it was built with.
                    if (firstId.equals(chosen)) return;
                    // Changing level one resets the core group and the level-two choice, since
                    // both were picked under the old parent.
                    coreGroup = "";
                    firstId = chosen;
                    secondId = "";
                } else {
                    if (secondId.equals(chosen) && level == chosenLevel) return;
                    secondId = chosen;
                }
                level = chosenLevel;
                render();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void drawTable() {
        // Columns are quantity and net sales, then profit and inventory only when permitted, and
        // last the share column for the chosen metric.
        List<String> keys = new ArrayList<>();
        keys.add("salesQuantityPcs");
        keys.add("netSalesCents");
        if (profitVisible) keys.add("grossProfitCents");
        if (inventoryVisible) keys.add("inventoryValueCents");
        keys.add(CategoryTableModel.shareKey(metric));
        // Rows come from scope with the current filters. Direction 0 passes an empty sort key, and
        // only direction 2 passes true.
        List<CategoryTableModel.Row> visible = CategoryTableModel.sorted(
                CategoryTableModel.scope(rows, level, firstId, secondId, coreGroup),
                sortDirection == 0 ? "" : sort,
                sortDirection == 2);
        LinearLayout table = row();
        LinearLayout names = column();
        LinearLayout values = column();
        // The name column sits outside the horizontal scroller so names stay in place while metric
        // columns scroll. Both sides use 44dp cells so their rows line up.
        names.addView(header("分类", "name", dp(100)));
        LinearLayout metricHeader = row();
        for (String key : keys) metricHeader.addView(header(columnLabel(key), key, width(key)));
        values.addView(metricHeader);
        for (int index = 0; index < visible.size(); index++) {
            CategoryTableModel.Row row = visible.get(index);
            int background = index % 2 == 0 ? Color.WHITE : Color.rgb(248, 251, 249);
            // The arrow marks level-two names, which open their level-three children when tapped.
            TextView name = cell(row.name + (level == 2 ? " ›" : ""), dp(100), true, background);
            name.setMaxLines(2);
            if (level == 2) name.setOnClickListener(ignored -> {
                firstId = row.parentId;
                secondId = row.id;
                level = 3;
                render();
            });
            // For MERCHANT views this listener replaces the level-two one. A row with any child in
            // rows is drilled into, and the new level is the row's own level plus one. A row
            // without children opens its products instead.
            if (categorySystem.equals("MERCHANT")) name.setOnClickListener(ignored -> {
                for (CategoryTableModel.Row child : rows) if (child.parentId.equals(row.id)) {
                    if (row.level == 1) {
                        firstId = row.id;
                        secondId = "";
                    } else secondId = row.id;
                    level = row.level + 1;
                    render();
                    return;
                }
                openProducts.accept(row.id);
            });
            names.addView(name);
            LinearLayout item = row();
            for (String key : keys) item.addView(cell(formatted(row.value(key), key),
                    width(key), false, background));
            values.addView(item);
        }
        table.setGravity(Gravity.TOP);
        table.addView(names, new LayoutParams(dp(100), -2));
        numericScroll = new HorizontalScrollView(getContext());
        numericScroll.setHorizontalScrollBarEnabled(true);
        numericScroll.addView(values, new FrameLayout.LayoutParams(-2, -2));
        table.addView(numericScroll, new LayoutParams(0, -2, 1));
        LayoutParams tableLayout = new LayoutParams(-1, -2);
        tableLayout.topMargin = dp(6);
        addView(table, tableLayout);
        // The scroll is posted so it runs after the new scroller has laid out its content; before
        // layout there is no content width to scroll into.
        numericScroll.post(() -> numericScroll.scrollTo(scrollX, 0));
        // The empty message goes below the header row, which is still drawn.
        if (visible.isEmpty()) {
            TextView empty = label("暂无分类", 13, false);
            empty.setPadding(dp(8), dp(16), dp(8), dp(16));
            addView(empty);
        }
    }

    /**
     * Marks the active sort column with ↑ for direction 2 and ↓ for any other nonzero direction.
     */
    private TextView header(String title, String key, int width) {
        TextView view = cell(title + (sort.equals(key)
                && sortDirection != 0 ? sortDirection
                == 2 ? " ↑" : " ↓" : ""), width,
                key.equals("name"), Color.rgb(237, 246, 241));
        view.setTypeface(null, Typeface.BOLD);
        view.setContentDescription("按" + title + "排序");
        view.setOnClickListener(ignored -> {
            // nextSort gets the previous key and direction together with the clicked key, and sort
            // is overwritten only afterwards.
            sortDirection = CategoryTableModel.nextSort(sort, sortDirection, key);
            sort = key;
            render();
        });
        return view;
    }

    /**
     * Names and headers ellipsize on one line. Numeric cells instead shrink from 12sp to 8sp in
     * 1sp steps to fit their fixed width.
     */
    private TextView cell(String text, int width, boolean alignLeading, int color) {
        TextView view = label(text, 12, false);
        view.setGravity((alignLeading ? Gravity.START : Gravity.END) | Gravity.CENTER_VERTICAL);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setBackground(shape(color, 0));
        view.setMaxLines(1);
        if (alignLeading) view.setEllipsize(TextUtils.TruncateAt.END);
        else view.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1,
                TypedValue.COMPLEX_UNIT_SP);
        view.setLayoutParams(new LayoutParams(width, dp(44)));
        return view;
    }

    /**
     * Builds a flat rounded button with the default minimum widths, elevation and press animation
     * removed, so it can share a row evenly; the active button is green and bold.
     */
    private Button action(String text, Runnable click, boolean active) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(11);
        button.setTextColor(active ? green() : Color.rgb(54, 68, 62));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(5), 0, dp(5), 0);
        button.setMaxLines(1);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setBackground(shape(active ? Color.rgb(233, 247, 241) : Color.WHITE, 10));
        button.setStateListAnimator(null);
        button.setElevation(0);
        if (active) button.setTypeface(null, Typeface.BOLD);
        button.setOnClickListener(ignored -> click.run());
        return button;
    }

    private void addControl(LinearLayout group, View child) {
        // Equal weights give each control the same share of the row.
        LayoutParams layout = new LayoutParams(0, dp(40), 1);
        layout.setMargins(dp(2), dp(4), dp(2), dp(4));
        group.addView(child, layout);
    }

    private TextView label(String text, int sp, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Color.rgb(29, 43, 35));
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    /**
     * Rounded fill with a 1dp light border; radius 0 gives the square table cells.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), Color.rgb(221, 230, 225));
        return drawable;
    }

    private int green() {
        return Color.rgb(0, 112, 92);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.5, 44 becomes 110.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Maps a JSON null or missing key to an empty string, so a top-level row gets an empty
     * parentId rather than null or the text null.
     */
    private static String nullable(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    private static String columnLabel(String key) {
        // Share keys of every metric fall to the default label.
        return switch (key) {
            case "salesQuantityPcs" -> "标准销量";
            case "netSalesCents" -> "净销售";
            case "grossProfitCents" -> "销售毛利";
            case "inventoryValueCents" -> "库存金额";
            default -> "占比";
        };
    }

    private int width(String key) {
        // Widths in dp: 78 for share columns, 88 for quantity and 112 for money.
        return dp(key.endsWith("Bps") ? 78 : key.equals("salesQuantityPcs") ? 88 : 112);
    }

    /**
     * Share values are basis points shown as a percent with one decimal (1234 becomes 12.3%). Cent
     * values become currency units with grouping (123456 becomes 1,234.56). Quantities are grouped
     * with no decimals, and Locale.US fixes the separators.
     */
    private static String formatted(Double value, String key) {
        if (value == null) return "—";
        if (key.endsWith("Bps")) return String.format(Locale.US, "%.1f%%", value / 100);
        if (key.endsWith("Cents")) return String.format(Locale.US, "%,.2f", value / 100);
        return String.format(Locale.US, "%,.0f", value);
    }
}
