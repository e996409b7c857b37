package com.alratix.owner;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private CategoryTableView categoryTable;
    private int selected;
    private boolean detailOpen;

    private void drawRows(LinearLayout page, JSONArray rows) { drawRows(page, rows, true); }

    private void drawRows(LinearLayout page, JSONArray rows, boolean allMetrics) {
        // A null or empty array shows a single placeholder row, and null entries are skipped.
        if (rows == null || rows.length() == 0) { page.addView(text("暂无记录", 14, gray())); return; }

        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            LinearLayout item = card();
            final LinearLayout details = column();
            // Order sets priority. Display names are tried first, then order numbers, store, date
            // and code.
            String[] names = {"displayName", "name", "product_name", "display_name", "order_no", "order_number", "order_code", "store_name", "occurred_at", "date", "code"};
            String primary = "";
            
            // The first non-empty name-like field becomes the row title.
            for (int j = 0; j < names.length; j++) {
                final String k = names[j];
                if (!row.optString(k).isEmpty()) {
                    primary = row.optString(k);
                    break;
                }
            }

            // Hourly rows have no name, so the hour becomes the title, for example 9 shows as
            // "09:00".
            if (primary.isEmpty() && row.has("hour")) primary = String.format(Locale.US, "%02d:00", row.optInt("hour"));

            LinearLayout summary = row();
            TextView title = text(primary, 14, Color.rgb(21, 32, 39));
            title.setTypeface(null, Typeface.BOLD);
            summary.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            final TextView arrow = text("⌄", 18, gray());
            summary.addView(arrow);

            // 44dp keeps the tappable header at a usable touch size.
            summary.setMinimumHeight(dp(44));
            summary.setFocusable(true);
            summary.setContentDescription(primary + " · 明细");
            // Each tap toggles the hidden details and flips the arrow to match.
            summary.setOnClickListener(v -> {
                boolean show = details.getVisibility() == View.GONE;
                details.setVisibility(show ? View.VISIBLE : View.GONE);
                arrow.setText(show ? "⌃" : "⌄");
            });
            item.addView(summary);

            // Array order fixes display order. Aliases of one metric that appear together each get
            // their own line, with the same label.
            String[] details1 = {"productCode", "product_code", "barcode", "payment_method", "event_type", "occurred_at", "created_at", "actor_name", "stockPcs", "quantity_pcs", "current_stock_pcs", "stock_pcs", "net_sales_cents", "sales_cents", "net_cents", "total_cents", "amount_cents", "refund_cents", "gross_profit_cents", "inventory_value_cents", "unit_price_cents", "selling_price_cents", "order_count"};
            for (int j = 0; j < details1.length; j++) {
                String k = details1[j];
                // The compact mode drops the creation time and the current stock lines.
                if (!allMetrics && (k.equals("created_at") || k.equals("current_stock_pcs"))) continue;
                if (row.has(k)) {
                    String label = metricLabel(k);
                    details.addView(text(label + "   " + displayField(row, k), 13, gray()));
                }
            }

            JSONArray units = row.optJSONArray("units");
            if (units != null) {
                for (int j = 0; j < units.length(); j++) {
                    JSONObject u = units.optJSONObject(j);
                    if (u != null) {
                        String line = u.optString("unitCode") + "   " + u.optString("barcode") + "   " + format(u, "effectivePriceCents", "money");
                        details.addView(text(line, 13, gray()));
                    }
                }
            }

            // Details start collapsed, so only the summary shows until it is tapped.
            details.setVisibility(View.GONE);
            item.addView(details);
            page.addView(item);
        }
    }

    private String displayField(JSONObject row, String k) {
        // The null check comes first so JSON null shows a dash instead of the text "null".
        if (row.isNull(k)) return "—";
        if (k.endsWith("cents")) {
            return format(row, k, "money");
        }

        String v = row.optString(k);
        if (k.equals("created_at") || k.equals("occurred_at")) {
            // If parsing fails, the raw string is kept and shown as is.
            try {
                return DisplayTime.format(v, DisplayTime.zone(this), "MM-dd HH:mm");
            } catch (Exception e) {
            }
        }

        // When k is not payment_method, each case repeats the same failing test, so control falls
        // through harmlessly and leaves the switch.
        switch(v) {
            case "CASH": if(k.equals("payment_method")) return "现金";
            case "CARD": if(k.equals("payment_method")) return "刷卡";
            case "QR": if(k.equals("payment_method")) return "扫码";
            case "VOUCHER": if(k.equals("payment_method")) return "券";
            case "OTHER": if(k.equals("payment_method")) return "其他";
        }
        if (k.equals("event_type")) {
            if (v.equals("SALE")) return "销售";
            if (v.equals("RETURN")) return "退货";
            if (v.equals("PAYMENT")) return "收款";
            if (v.equals("REFUND")) return "退款";
        }
        return v;
    }

    private static String format(JSONObject row, String key, String kind) {
        if (!row.has(key) || row.isNull(key)) return "—";
        double value = row.optDouble(key, Double.NaN);
        if (!Double.isFinite(value)) return "—";
        // For example, 123456 cents shows as "1,234.56", and percent 0.125 shows as "12.5%".
        // Non-numeric values give NaN and show a dash.
        if (kind.equals("money")) return String.format(Locale.US, "%,.2f", value / 100);
        if (kind.equals("percent")) return String.format(Locale.US, "%.1f%%", value * 100);
        return String.format(Locale.US, "%,.0f", value);
    }

    /**
     * Unknown keys fall back to the raw key as their label.
     */
    private static String metricLabel(String key) {
        switch (key) {
            case "sales_cents": case "net_sales_cents": case "netSalesCents": return "净销售";
            case "current_stock_pcs": case "stock_pcs": case "stockPcs": return "库存";
            case "net_cents": case "amount_cents": case "total_cents": return "金额";
            case "received_cents": case "net_received_cents": return "实收";
            case "refund_cents": case "refunded_cents": return "退款";
            case "sales_cost_cents": return "销售成本";
            case "gross_profit_cents": case "grossProfitCents": return "销售毛利";
            case "inventory_value_cents": case "inventoryValueCents": return "库存金额";
            case "quantity_pcs": case "standardQuantityPcs": case "salesQuantityPcs": return "数量";
            case "order_count": return "订单数";
            case "productCode": case "product_code": return "商品代码";
            case "barcode": return "条码";
            case "event_type": return "类型";
            case "occurred_at": case "created_at": return "时间";
            case "actor_name": return "员工";
            case "gross_sales_cents": return "销售额";
            case "payment_method": return "支付方式";
            case "selling_price_cents": case "unit_price_cents": return "售价";
            default: return key;
        }
    }

    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private LinearLayout row() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.HORIZONTAL); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    private LinearLayout card() { LinearLayout v = column(); v.setPadding(dp(12), dp(9), dp(12), dp(9)); v.setBackground(shape(Color.WHITE, 14)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2); p.setMargins(0, dp(4), 0, dp(4)); v.setLayoutParams(p); return v; }
    private void addWeighted(LinearLayout row, View v) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); p.setMargins(dp(3), dp(6), dp(3), dp(6)); row.addView(v, p); }

    private TextView text(String value, int sp, int color) { TextView v = new TextView(this); v.setText(DisplayTime.text(this, value)); v.setTextSize(sp); v.setTextColor(color); v.setPadding(0, dp(2), 0, dp(2)); return v; }
    private TextView title(String value) { TextView v = text(value, 18, Color.rgb(21, 32, 39)); v.setTypeface(null, Typeface.BOLD); return v; }
    private void fitSingleLine(TextView view, int minSp, int maxSp) {
        view.setMaxLines(1);
        view.setHorizontallyScrolling(false);
        view.setIncludeFontPadding(false);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // Autosize uses 1sp steps between the bounds.
        view.setAutoSizeTextTypeUniformWithConfiguration(minSp, maxSp, 1, TypedValue.COMPLEX_UNIT_SP);
    }
    private Button listButton(String value, View.OnClickListener listener) {
        Button button = button(value, listener);
        fitSingleLine(button, 11, 14);
        button.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        params.setMargins(0, dp(4), 0, dp(4));
        button.setLayoutParams(params);
        return button;
    }
    /**
     * The disabled state must come before the empty state set, which matches every state. In the
     * other order, disabled buttons would be green too.
     */
    private Button button(String value, View.OnClickListener listener) { Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{Color.rgb(188, 198, 194), green()})); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(6), dp(4), dp(6), dp(4)); b.setStateListAnimator(null); b.setElevation(0); b.setBackground(shape(Color.WHITE, 12)); b.setOnClickListener(listener); return b; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); d.setStroke(dp(1), Color.rgb(225, 231, 227)); return d; }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private int windowWidthDp() { return getResources().getConfiguration().screenWidthDp; }
    /**
     * 24dp is reserved for side padding, and the width is never reported below 160dp.
     */
    private int contentWidthDp() { return Math.max(160, windowWidthDp() - 24); }
    /**
     * The tile width floor of 48 keeps the division sane. For example, 360dp gives 336 content,
     * and a 100dp tile gives 3 columns before the maxColumns cap.
     */
    private int gridCapacity(int minTileDp, int maxColumns) { return Math.max(1, Math.min(maxColumns, contentWidthDp() / Math.max(48, minTileDp))); }
    // Spreads items evenly over the fewest rows that fit maxColumns.
    private int balancedColumns(int itemCount, int maxColumns) {
        if (itemCount <= 0) return 1;
        // maxColumns must be at least 1. For 5 items with max 4 this gives 2 rows and 3 columns.
        // For 8 items it gives 2 rows and 4 columns.
        int rows = (itemCount + maxColumns - 1) / maxColumns;
        return Math.max(1, (itemCount + rows - 1) / rows);
    }
    /**
     * This is true when evenly split tiles would each be wider than maxTileDp.
     */
    private boolean capTileWidth(int columns, int maxTileDp) { return columns > 0 && contentWidthDp() / columns > maxTileDp; }
    private int green() { return Color.rgb(0, 112, 92); }
    private int gray() { return Color.rgb(112, 123, 128); }
    /**
     * No toast is shown while the activity is finishing.
     */
    private void toast(String value) { if (!isFinishing()) Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
    private void goBack() {
        // Back closes an open detail first, then returns from another tab to tab 0, and only
        // finishes the activity from tab 0.
        if (detailOpen && categoryTable != null) { categoryTable.back(); return; }
        if (detailOpen) showTab(selected);
        else if (selected == 0) finish();
        else showTab(0);
    }
    @Override public void onBackPressed() { goBack(); }
    /**
     * UTF-8 is always supported, so the checked exception cannot occur in practice and is rethrown
     * unchecked.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); } }

    private final class TreeRowLayout extends LinearLayout {
        private final int level;
        private final boolean last;
        private final boolean[] ancestorLast;

        TreeRowLayout(int level, boolean last, boolean[] ancestorLast) {
            super(OwnerActivity.this);
            this.level = level;
            this.last = last;
            this.ancestorLast = ancestorLast;
            // LinearLayout skips onDraw by default, so without this no connector lines would be
            // drawn.
            setWillNotDraw(false);
        }

        // Draws tree connector lines: a vertical line for each ancestor that still has siblings below,
        // plus the elbow for this row.
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (level <= 0) return;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(152, 170, 163));
            paint.setStrokeWidth(Math.max(2, dp(1)));
            float indent = dp(16);
            float left = dp(12);
            float start = dp(6);
            // Rounded to a whole pixel so the horizontal elbow lands on a pixel row and stays
            // crisp.
            float mid = Math.round(getHeight() / 2f);
            if (ancestorLast != null) {
                // ancestorLast[p] says whether the ancestor at depth p was the last child. Only
                // ancestors with later siblings get a full-height line, and indexes past the array
                // are ignored.
                for (int ancestor = 1; ancestor < level; ancestor++) {
                    int parent = ancestor - 1;
                    if (parent < ancestorLast.length && !ancestorLast[parent]) {
                        float continuing = Math.round(parent * indent + left + start);
                        canvas.drawLine(continuing, 0, continuing, getHeight(), paint);
                    }
                }
            }
            // With dp equal to px, level 1 puts the vertical at 18 and the elbow runs to 25. Level
            // 2 puts the vertical at 34 and the elbow runs to 41.
            float x = Math.round((level - 1) * indent + left + start);
            canvas.drawLine(x, 0, x, mid, paint);
            canvas.drawLine(x, mid, Math.round(left + level * indent - dp(3)), mid, paint);
            // The line continues below only if more siblings follow this row.
            if (!last) canvas.drawLine(x, mid, x, getHeight(), paint);
        }
    }

}
