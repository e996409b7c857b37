package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private String warehouse = "";
    private LinearLayout warehouseHost;
    private JSONObject flowData;
    private int flowDays = 15;
    private boolean flowInbound = true;

    private void warehouseOutboundCard(LinearLayout parent, JSONObject outbound, int days) {
        if (outbound == null) return;
        JSONArray data = outbound.optJSONArray("stores");
        List<JSONObject> stores = new ArrayList<>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) stores.add(item);
            }
        }
        LinearLayout card = card();
        LinearLayout head = row();
        head.addView(title("出货去向 · 近 " + days + " 天"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(text(stores.isEmpty() ? "—" : String.format(Locale.US, "%,d 件 · %d 店",
                outbound.optLong("totalPcs"), stores.size()), 11, gray()));
        card.addView(head);
        // With no stores the header shows "—" instead of totals, and the card is still added with
        // an explanatory line.
        if (stores.isEmpty()) {
            TextView empty = text("这段时间没有从该仓发出的配货单", 11, gray());
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = dp(6);
            card.addView(empty, p);
            parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        int[] colors = sharePalette(stores.size());
        drawShareBar(card, stores, "pcs", colors);
        int  ink = Color.rgb(21, 32, 39);
        int i = 0;
        for (JSONObject store : stores) {
            String storeId = store.optString("storeId", "");
            // A row with an empty storeId is shown but cannot switch workspace. Its count uses the
            // ink colour, and its hint column stays in place with empty text so the columns line
            // up.
            final boolean unassigned = storeId.isEmpty();
            LinearLayout line = row();
            line.setPadding(0, dp(7), 0, dp(7));
            // Colours cycle by row index, matching the segment colours chosen in drawShareBar.
            line.addView(shareDot(colors[i % colors.length]), shareDotParams());
            TextView name = text(store.optString("name", "未知门店"), 13, ink);
            name.setMaxLines(1);
            line.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            TextView pcs = text(String.format(Locale.US, "%,d 件", store.optLong("pcs")), 13, unassigned ? ink : green());
            pcs.setTypeface(null, Typeface.BOLD);
            pcs.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(pcs, new LinearLayout.LayoutParams(dp(92), -2));
            TextView share = text(percent(store.optInt("shareBps")), 11, gray());
            share.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(share, new LinearLayout.LayoutParams(dp(46), -2));
            TextView switchHint = text(unassigned ? "" : "切换 ›", 11, green());
            switchHint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(switchHint, new LinearLayout.LayoutParams(dp(42), -2));
            if (!unassigned) {
                line.setMinimumHeight(dp(42));
                line.setContentDescription("切换到门店 " + store.optString("name"));
                line.setOnClickListener(v -> selectWorkspace("STORE", storeId));
            }
            card.addView(line);
            i++;
        }
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    private void warehouseTodoCard(LinearLayout parent, JSONObject todo) {
        if (todo == null) return;
        int toReceive = todo.optInt("toReceive"), toShip = todo.optInt("toShip"), disc = todo.optInt("discrepancy");
        LinearLayout card = card();
        LinearLayout head = row();
        head.addView(title("待办"), new LinearLayout.LayoutParams(0, -2, 1));
        head.addView(text("共 " + (toReceive + toShip + disc) + " 项", 11, gray()));
        card.addView(head);
        card.addView(todoRow("待收货", toReceive, green(), Color.rgb(240, 250, 246)));
        card.addView(todoRow("待发货", toShip, Color.rgb(46, 110, 142), Color.rgb(242, 246, 249)));
        card.addView(todoRow("到货有差异", disc, Color.rgb(163, 45, 45), Color.rgb(252, 235, 235)));
        parent.addView(card, new LinearLayout.LayoutParams(-1, -2));
    }

    private LinearLayout todoRow(String label, int count, int color, int tint) {
        LinearLayout line = row();
        line.setPadding(0, dp(6), 0, dp(6));
        LinearLayout badge = column();
        GradientDrawable r = new GradientDrawable();
        r.setColor(tint); r.setCornerRadius(dp(7));
        badge.setBackground(r); badge.setGravity(Gravity.CENTER);
        View dot = new View(this); GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color); dot.setBackground(d);
        badge.addView(dot, new LinearLayout.LayoutParams(dp(7), dp(7)));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(26), dp(26));
        bp.rightMargin = dp(9); line.addView(badge, bp);
        line.addView(text(label, 13, Color.rgb(21, 32, 39)), new LinearLayout.LayoutParams(0, -2, 1));
        // Zero and negative counts are greyed out, both here and in the hint below.
        TextView n = text(String.valueOf(count), 15, count > 0 ? color : Color.rgb(150, 160, 156));
        n.setTypeface(null, Typeface.BOLD); n.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(n, new LinearLayout.LayoutParams(dp(30), -2));
        line.addView(text("单", 11, gray()), new LinearLayout.LayoutParams(dp(20), -2));
        // Fixed-width action hint so every row's chevrons share one column.
        TextView hint = text("处理 ›", 11, count <= 0 ? Color.rgb(180, 190, 185) : color);
        hint.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        line.addView(hint, new LinearLayout.LayoutParams(dp(42), -2));
        line.setContentDescription(label + " " + count + " 单");
        line.setOnClickListener(v -> openOnline("/retail/warehouses?publicWarehouseId=" + encode(warehouse)));
        return line;
    }

    /**
     * 占比条与圆点的配色：分段不超过 3 个用 3 色板，否则用 5 色阶梯。
     */
    private int[] sharePalette(int count) {
        if (count <= 3) {
            return new int[]{green(), Color.rgb(74, 183, 89), Color.rgb(160, 171, 181)};
        }
        return new int[]{green(), Color.rgb(46, 156, 142), Color.rgb(108, 159, 191),
                Color.rgb(155, 168, 181), Color.rgb(195, 204, 210)};
    }

    private View shareDot(int color) {
        View dot = new View(this);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL); d.setColor(color);
        dot.setBackground(d);
        return dot;
    }

    private LinearLayout.LayoutParams shareDotParams() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(8), dp(8));
        p.rightMargin = dp(6);
        return p;
    }

    private void drawShareBar(LinearLayout card, List<JSONObject> rows, String key, int[] colors) {
        long total = 0;
        for (JSONObject row : rows) total += row.optLong(key);
        // A single row or a zero total draws no bar. A negative value gets a zero share and no
        // segment. A rounding shortfall, such as three equal thirds giving 3333 each, leaves a
        // thin strip of the grey background showing.
        if (total <= 0 || rows.size() < 2) return;
        LinearLayout bar = row();
        GradientDrawable r = new GradientDrawable();
        r.setColor(Color.rgb(230, 233, 237));
        r.setCornerRadius(dp(5));
        bar.setBackground(r);
        bar.setClipToOutline(true);
        bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        bar.setWeightSum(10000);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(10));
        barParams.setMargins(0, dp(8), 0, dp(2));
        card.addView(bar, barParams);
        int i = 0;
        long consumed = 0;
        for (JSONObject row : rows) {
            long value = row.optLong(key);
            // Weights in basis points, clamped so rounding never exceeds
            // the LinearLayout's weight sum.
            long share = Math.max(0L, Math.min(10000L - consumed, Math.round(value * 10000d / total)));
            if (share > 0) {
                View seg = new View(this);
                seg.setBackgroundColor(colors[i % colors.length]);
                bar.addView(seg, new LinearLayout.LayoutParams(0, -1, share));
                consumed += share;
            }
            // The index advances even when a row gets no segment, so segment colours stay in step
            // with the dots in the rows, which use the same index.
            i++;
        }
    }

    private String percent(int basisPoints) {
        // A value in basis points prints with one decimal, so 1234 gives "12.3%".
        return String.format(Locale.US, "%.1f%%", basisPoints / 100d);
    }

    private LinearLayout.LayoutParams warehouseToggleLayout(Button button, int minDp, int minHeightDp) {
        // Single-line mode is set before measuring, so the width is taken from one unwrapped line.
        button.setSingleLine(true);
        Paint paint = button.getPaint();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int textWidth = (int) Math.ceil(paint.measureText(button.getText().toString()));
        int width = Math.max(dp(minDp), textWidth + button.getPaddingLeft() + button.getPaddingRight());
        // The height comes from the font's full top-to-bottom extent plus padding, so large font
        // scales grow the button instead of clipping the label. The dp minimums set the floor.
        int height = Math.max(dp(minHeightDp), fm.bottom - fm.top + button.getPaddingTop() + button.getPaddingBottom());
        return new LinearLayout.LayoutParams(width, height);
    }

    /** 分段开关：15 天 / 30 天。 */
    private View dayToggle() {
        LinearLayout seg = row();
        GradientDrawable rr = new GradientDrawable();
        rr.setColor(Color.rgb(240, 250, 246)); rr.setCornerRadius(dp(9));
        seg.setBackground(rr);
        for (int d : new int[]{15, 30}) {
            Button b = button(d + " 天", v -> {
                // Tapping the day range that is already selected does nothing. Any other choice
                // reloads the flow data, because the range changes what the server returns.
                if (flowDays == d) return;
                flowDays = d;
                if (warehouseHost != null) loadWarehouseFlow(warehouseHost);
            });
            b.setTextSize(11);
            // The selected styling is fixed when the toggle is built. It reflects the new flowDays
            // only once the toggle is rebuilt.
            b.setTextColor(flowDays == d ? green() : gray());
            GradientDrawable p = new GradientDrawable();
            p.setCornerRadius(dp(7));
            p.setColor(flowDays == d ? Color.WHITE : Color.TRANSPARENT);
            b.setBackground(p);
            seg.addView(b, warehouseToggleLayout(b, 48, 28));
        }
        return seg;
    }

    /** 进货 / 出货 开关。 */
    private View modeToggle() {
        LinearLayout seg = row();
        GradientDrawable outer = new GradientDrawable();
        outer.setColor(Color.WHITE); outer.setCornerRadius(dp(9));
        outer.setStroke(1, Color.rgb(215, 227, 223));
        seg.setBackground(outer);
        for (boolean inbound : new boolean[]{true, false}) {
            Button b = button(inbound ? "进货" : "出货", v -> {
                if (flowInbound == inbound) return;
                flowInbound = inbound;
                // This redraws from the cached flowData without a new request. Before any data
                // arrives, only the flag changes.
                if (warehouseHost != null && flowData != null) {
                    warehouseHost.removeAllViews();
                    drawWarehouseFlowCards(warehouseHost, flowData);
                }
            });
            b.setTextSize(11); b.setTextColor(inbound == flowInbound ? Color.WHITE : gray());
            GradientDrawable p = new GradientDrawable();
            p.setCornerRadius(dp(8));
            p.setColor(inbound == flowInbound ? green() : Color.TRANSPARENT);
            b.setBackground(p);
            seg.addView(b, warehouseToggleLayout(b, 52, 28));
        }
        return seg;
    }

    /** 进出货单格：件数大字 + 单数 + 可选环比。 */
    private View warehouseTile(String label, int pcs, int records, Integer prevPcs, int tone, int bg) {
        LinearLayout tile = column();
        GradientDrawable r = new GradientDrawable();
        r.setColor(bg); r.setCornerRadius(dp(10));
        tile.setBackground(r); tile.setPadding(dp(10), dp(8), dp(10), dp(8));
        tile.addView(text(label, 11, gray()));
        LinearLayout nums = row();
        nums.addView(text(String.format(Locale.US, "%,d", pcs), 19, tone));
        nums.addView(text(" 件", 11, tone));
        nums.addView(text(" / ", 13, Color.rgb(180, 190, 185)));
        nums.addView(text(String.valueOf(records), 13, Color.rgb(21, 32, 39)));
        nums.addView(text(" 单", 11, gray()));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = dp(2); tile.addView(nums, np);
        // With no previous value, or a previous value of zero, the comparison line is left out to
        // avoid dividing by zero. For example, 120 against 100 shows "↑ 20.0%", and no change
        // shows "↑ 0.0%".
        if (prevPcs != null && prevPcs > 0) {
            double v = (pcs - prevPcs) * 100.0 / prevPcs;
            tile.addView(text(String.format(Locale.US, "%s %.1f%% 环比", v < 0 ? "↓" : "↑", Math.abs(v)),
                    11, v < 0 ? Color.rgb(163, 45, 45) : tone));
        }
        return tile;
    }

    /** 净实收占比条 + 门店清单 + 合计。 */
    private void drawHeadquartersStores(LinearLayout host, JSONObject dashboard) {
        LinearLayout card = card();
        card.addView(title("各门店营业净实收"));
        JSONArray array = dashboard == null ? null : dashboard.optJSONArray("store_comparison");
        List<JSONObject> rows = new ArrayList<>();
        long total = 0; boolean complete = true;
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                boolean known = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents");
                // A single missing or null receipt value marks the data incomplete. The total then
                // shows "—", every percentage shows "—" and the share bar is skipped.
                complete &= known;
                // Math.addExact throws ArithmeticException on overflow instead of wrapping, so the
                // whole card fails rather than showing a wrong total.
                if (known) total = Math.addExact(total, item.optLong("net_receipts_cents"));
                // store-main with zero receipts and zero orders is left out of the list.
                boolean warehouseOnly = "store-main".equals(item.optString("store_id"))
                        && known && item.optLong("net_receipts_cents") == 0
                        && item.has("order_count") && item.optInt("order_count") == 0;
                // The skip needs a known zero receipt value and an order_count that is present and
                // zero. The row still counts toward complete and total, which is harmless since it
                // adds zero.
                if (!warehouseOnly) rows.add(item);
            }
        }
        int[] colors;
        // This uses the same palettes as sharePalette, chosen by the count after filtering, so the
        // bar, the dots and the outbound card use matching colours.
        if (rows.size() <= 3) {
            colors = new int[]{green(), Color.rgb(74, 183, 89), Color.rgb(160, 171, 181)};
        } else {
            colors = new int[]{green(), Color.rgb(46, 156, 142), Color.rgb(108, 159, 191),
                    Color.rgb(155, 168, 181), Color.rgb(195, 204, 210)};
        }
        // The share bar only appears when every value is known, the total is positive and there is more than one row.
        if (complete && total > 0 && rows.size() > 1) {
            LinearLayout bar = row();
            GradientDrawable rr = new GradientDrawable();
            rr.setColor(Color.rgb(230, 233, 237)); rr.setCornerRadius(dp(5));
            bar.setBackground(rr); bar.setClipToOutline(true);
            bar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            bar.setWeightSum(10000);
            LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1, dp(10));
            barParams.setMargins(0, dp(8), 0, dp(2));
            card.addView(bar, barParams);
            long consumed = 0; int i = 0;
            for (JSONObject item : rows) {
                long value = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents")
                        ? item.optLong("net_receipts_cents") : 0;
                // Same clamping as drawShareBar. The bar only draws when every value is known, so
                // the zero fallback above never applies here.
                long share = Math.max(0L, Math.min(10000L - consumed, Math.round(value * 10000.0 / total)));
                if (share > 0) {
                    View seg = new View(this); seg.setBackgroundColor(colors[i % colors.length]);
                    bar.addView(seg, new LinearLayout.LayoutParams(0, -1, share));
                    consumed += share;
                }
                i++;
            }
        }
        int ink = Color.rgb(21, 32, 39);
        int i = 0;
        for (JSONObject item : rows) {
            boolean known = item.has("net_receipts_cents") && !item.isNull("net_receipts_cents");
            LinearLayout line = row();
            line.setPadding(0, dp(8), 0, dp(8));
            View dot = new View(this); GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL); d.setColor(colors[i % colors.length]);
            dot.setBackground(d);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(dp(8), dp(8));
            dp.rightMargin = dp(6); line.addView(dot, dp);
            String name = item.optString("store_short_name", item.optString("store_name"));
            TextView nameView = text(name, 14, ink);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1));
            TextView value = text(known ? receiptMoney(item.optLong("net_receipts_cents")) : "—", 16, green());
            value.setTypeface(null, Typeface.BOLD);
            fitSingleLine(value, 9, 16);
            value.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // On screens under 360dp with enlarged fonts the value column shrinks from 112dp to
            // 84dp, leaving room for the name. fitSingleLine shrinks the text to fit.
            boolean narrowLargeFont = windowWidthDp() < 360
                    && getResources().getConfiguration().fontScale > 1f;
            line.addView(value, new LinearLayout.LayoutParams(dp(narrowLargeFont ? 84 : 112), -2));
            TextView pct = text(complete && total > 0 && known ? String.format(Locale.US, "%.1f%%",
                    item.optLong("net_receipts_cents") * 100.0 / total) : "—", 11, gray());
            pct.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            line.addView(pct, new LinearLayout.LayoutParams(dp(50), -2));
            String storeId = item.optString("store_id");
            line.setContentDescription(nameView.getText() + " 营业净实收 " + value.getText());
            // A row without a store_id is not clickable and keeps its natural height.
            if (!storeId.isEmpty()) {
                line.setMinimumHeight(dp(44));
                line.setOnClickListener(v -> selectWorkspace("STORE", storeId));
            }
            card.addView(line);
            i++;
        }
        LinearLayout total$ = row();
        total$.setPadding(0, dp(12), 0, dp(4));
        TextView totalLabel = text("合计", 15, Color.rgb(21, 32, 39));
        totalLabel.setTypeface(null, Typeface.BOLD);
        total$.addView(totalLabel, new LinearLayout.LayoutParams(0, -2, 1));
        TextView totalValue = text(complete ? receiptMoney(total) : "—", 21, green());
        totalValue.setTypeface(null, Typeface.BOLD);
        fitSingleLine(totalValue, 9, 21);
        totalValue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        total$.addView(totalValue, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(total$);
        host.addView(card);
    }

    private String receiptMoney(long cents) {
        // The amount is in cents with scale 2, so 123456 prints as "1,234.56" and -1234 as
        // "-12.34".
        return String.format(Locale.US, "%,.2f", BigDecimal.valueOf(cents, 2));
    }
}
