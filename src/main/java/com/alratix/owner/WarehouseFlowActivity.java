/*
 * Shows one warehouse's stock flow. It reads the warehouse id and name from the launching intent,
 * builds a fixed header above a scrolling body, then fetches a flow JSON object on a background
 * thread and rebuilds the body from it. load is the only path to the network. render rebuilds
 * every card from the last fetched object, so switching the inbound/outbound direction redraws
 * without refetching, while switching the day range refetches with the new days value. A counter,
 * loads, ties each result to the call that started it. All views are built in code with helpers
 * that scale text by screen width and convert dp to pixels.
 */
package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 仓库流水：今日进出货、当前库存、近 N 天流水图和今日动账明细。
 */
public final class WarehouseFlowActivity extends Activity {
    /**
     * Intent extra keys. In onCreate a missing id becomes an empty string and a missing name
     * becomes 仓库.
     */
    static final String EXTRA_ID = "warehouseId";
    static final String EXTRA_NAME = "warehouseName";
    private String warehouseId = "";
    private String warehouseName = "";
    private LinearLayout body;
    /**
     * The last successful response, kept so directionToggle can call render again. It stays null
     * until a load succeeds, and the toggle only exists after that.
     */
    private JSONObject flow;
    private FlowBarChartView chart;
    private TextView title;
    /**
     * Each load call increments this. The UI-thread callback compares its captured number against
     * it, so a response from an older call is dropped.
     */
    private int loads;
    /**
     * Selects which series the chart draws. It survives reloads because render reads it each time
     * it builds the chart.
     */
    private boolean inbound = true;
    /**
     * The range sent with the next request. rangeToggle only ever sets 7 or 30.
     */
    private int days = 7;
    private int green = Color.rgb(0, 112, 92);
    /**
     * Field initializers run before onCreate, so these accessors already return the colours while
     * the header is built.
     */
    private int gray() {
        return gray;
    }
    private int ink() {
        return ink;
    }
    private int blue = Color.rgb(46, 110, 142);
    private int ink = Color.rgb(21, 32, 39);
    private int gray = Color.rgb(112, 123, 128);

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        warehouseId = getIntent().getStringExtra(EXTRA_ID);
        warehouseName = getIntent().getStringExtra(EXTRA_NAME);
        if (warehouseId == null) warehouseId = "";
        if (warehouseName == null) warehouseName = "仓库";

        // The root is a vertical column: a fixed header, then a scroll view given weight 1 so it
        // takes the remaining height.
        LinearLayout root = column();
        root.setBackgroundColor(Color.rgb(246, 248, 247));
        root.addView(buildHeader());
        body = column();
        body.setPadding(dp(12), dp(8), dp(12), dp(20));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);

        // On API 30 and above the window draws behind the system bars. The listener pads root by
        // the bar and cutout insets so the header and the list stay in the visible area. It
        // returns the insets unchanged.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }

        getWindow().setStatusBarColor(Color.rgb(23, 61, 92));
        getWindow().setNavigationBarColor(Color.WHITE);
        // Runs last because load clears and refills body, which must already exist.
        load();
    }

    private View buildHeader() {
        LinearLayout header = row();
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(4), dp(8), dp(10), dp(8));

        Button backBtn = button("‹", v -> finish());
        backBtn.setTextSize(17 * uiScale());
        backBtn.setTextColor(gray());
        // buttonLayout measures with the button's current paint, so the text size has to be set
        // first or the size would be computed for 13sp.
        header.addView(backBtn, buttonLayout(backBtn, 24, 34));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.k1_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(dp(30), dp(30));
        logoLp.leftMargin = dp(2);
        header.addView(logo, logoLp);

        // Kept in a field so render can replace the name when the server returns a non-empty one.
        title = text(warehouseName + "  ⌄", 13, ink());
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(238, 249, 245));
        bg.setCornerRadius(dp(8));
        title.setBackground(bg);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
        tp.leftMargin = dp(8);
        header.addView(title, tp);

        Button reload = button("↻", v -> load());
        header.addView(reload, buttonLayout(reload, 34, 34));
        return header;
    }

    /**
     * Each call clears the body to a loading line and fetches on a new thread. The range sent is
     * what days holds at the call, and the result is handed back to the UI thread, where only the
     * latest call's result is shown.
     */
    private void load() {
        body.removeAllViews();
        body.addView(text("正在读取仓库流水…", 13, gray()));
        // The id and range are copied before the thread starts, so a later change to days does not
        // alter this request. current records this call's number for the staleness check.
        final String id = warehouseId;
        final int range = days, current = ++loads;
        new Thread(() -> {
            JSONObject result = null;
            String error = null;
            try {
                // The id is URL-encoded. For example, with days at 30 the query ends in
                // operation=flow&days=30.
                LocalApi.Response res = LocalApi.getPath("/api/retail/public-warehouses?warehouseId="
                        + Uri.encode(id) + "&operation=flow&days=" + range);
                // For a 403, the server's message field wins, then its error field, then the fixed
                // permission text; with no body the fixed text is used.
                if (res.status == 403) {
                    error = res.body != null
                            ? res.body.optString("message", res.body.optString("error", "没有权限访问该仓库，请联系总部管理员"))
                            : "没有权限访问该仓库，请联系总部管理员";
                } else if (res.status != 200 || res.body == null) {
                    // Any other non-200 status, or a 200 with no body, gives a message carrying
                    // the status, for example 仓库流水读取失败（500）.
                    error = "仓库流水读取失败（" + res.status + "）";
                } else {
                    result = res.body;
                }
            } catch (Exception e) {
                error = "网络异常：" + e.getMessage();
            }
            // Effectively final copies so the UI-thread lambda can capture the outcome.
            final JSONObject loaded = result;
            final String failure = error;
            runOnUiThread(() -> {
                // Views are not touched once the activity is finishing or a newer current started.
                if (isFinishing() || current != loads) return;
                if (loaded == null) showError(failure);
                else render(loaded);
            });
        }).start();
    }

    private void showError(String message) {
        body.removeAllViews();
        LinearLayout card = card();
        // A null or empty message falls back to the permission text.
        card.addView(text(message == null || message.isEmpty()
                ? "没有权限访问该仓库，请联系总部管理员" : message, 14, ink()));
        TextView hint = text("如需查看仓库流水，请让总部管理员为该账号开通该仓库的权限。", 12, gray());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(6);
        card.addView(hint, lp);
        // Retry goes through load, which replaces this card with the loading line.
        card.addView(button("重试", v -> load()));
        body.addView(card);
    }

    /**
     * 用 series(近 N 天每天 1 条)、today、stock、movements 画出今日卡、库存卡、流水图和今日明细。
     */
    private void render(final JSONObject flow) {
        // Stored so a later direction switch can call render again with the same data.
        this.flow = flow;
        body.removeAllViews();
        JSONObject warehouse = flow.optJSONObject("warehouse");
        // The title changes only when the response carries a non-empty warehouse name; otherwise
        // the intent's name stays.
        if (warehouse != null && warehouse.optString("name", "").length() > 0) {
            warehouseName = warehouse.optString("name");
            title.setText(warehouseName + "  ⌄");
        }
        JSONArray series = flow.optJSONArray("series");
        JSONObject todayObj = flow.optJSONObject("today");
        if (todayObj == null) todayObj = new JSONObject();
        int yesterdayIn = 0, yesterdayOut = 0;
        boolean hasYesterday = false;
        // The entry before the last one in series is used as yesterday's figures. For example, a
        // 7-entry series reads index 5. With fewer than two entries the tiles get null and show no
        // comparison.
        if (series != null && series.length() > 1) {
            JSONObject y = series.optJSONObject(series.length() - 2);
            if (y != null) {
                yesterdayIn = y.optInt("inboundPcs");
                yesterdayOut = y.optInt("outboundPcs");
                hasYesterday = true;
            }
        }
        // 今天卡:进货/出货 双 metric + 环比
        LinearLayout todayCard = card();
        todayCard.addView(sectionTitle("仓库流水"));
        LinearLayout tiles = row();
        // Passing null instead of a number hides the comparison line in tile.
        tiles.addView(tile("今日进货", todayObj.optInt("inboundPcs"), todayObj.optInt("inboundOrders"),
                hasYesterday ? yesterdayIn : null, green, Color.rgb(240, 250, 246), green));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(dp(8), -2);
        tiles.addView(new View(this), gap);
        tiles.addView(tile("今日出货", todayObj.optInt("outboundPcs"), todayObj.optInt("outboundOrders"),
                hasYesterday ? yesterdayOut : null, blue, Color.rgb(242, 246, 249), blue));
        todayCard.addView(tiles);
        body.addView(todayCard);
        // 当前库存卡：总件数、商品数和各分类占比
        JSONObject stock = flow.optJSONObject("stock");
        if (stock != null) {
            LinearLayout stockCard = card();
            LinearLayout stockHead = row();
            stockHead.addView(sectionTitle("当前库存"), new LinearLayout.LayoutParams(0, -2, 1));
            // %,d with Locale.US groups thousands with commas, so 12345 shows as 12,345 件 whatever
            // the device locale.
            TextView stockTotalView = text(String.format(Locale.US, "%,d", stock.optLong("totalPcs")) + " 件", 17, ink());
            stockTotalView.setTypeface(null, android.graphics.Typeface.BOLD);
            stockHead.addView(stockTotalView);
            stockCard.addView(stockHead);
            TextView stockSubView = text(String.format(Locale.US, "%,d", stock.optLong("productCount")) + " 个商品", 11, gray());
            LinearLayout.LayoutParams ssp = new LinearLayout.LayoutParams(-1, -2);
            ssp.topMargin = dp(2);
            stockCard.addView(stockSubView, ssp);
            JSONArray categories = stock.optJSONArray("categories");
            // Starting at 1 keeps ratioBar from dividing by zero when every category has zero pcs.
            // The first pass finds the largest count, so that category's bar is full.
            long maxPcs = 1;
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.optJSONObject(i);
                if (c != null) maxPcs = Math.max(maxPcs, c.optLong("pcs"));
            }
            if (categories != null) for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.optJSONObject(i);
                if (c == null) continue;
                LinearLayout cRow = row();
                LinearLayout.LayoutParams crp = new LinearLayout.LayoutParams(-1, -2);
                crp.topMargin = dp(8);
                stockCard.addView(cRow, crp);
                cRow.addView(text(c.optString("name"), 12, ink()), new LinearLayout.LayoutParams(0, -2, 1));
                cRow.addView(text(String.format(Locale.US, "%,d", c.optLong("pcs")) + " 件 · " + c.optInt("count") + " 个", 11, gray()));
                LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, dp(5));
                barLp.topMargin = dp(3);
                // The index picks the bar colour: the first two categories get two greens and the
                // rest get gray.
                stockCard.addView(ratioBar(c.optLong("pcs"), maxPcs, i), barLp);
            }
            body.addView(stockCard);
        }
        // 近 N 天流水图卡：天数切换 + 进货/出货切换 + 柱状图
        LinearLayout chartCard = card();
        LinearLayout chartHead = row();
        // The heading reads days at render time.
        chartHead.addView(sectionTitle("近 " + days + " 天"), new LinearLayout.LayoutParams(0, -2, 1));
        chartHead.addView(rangeToggle());
        chartCard.addView(chartHead);
        LinearLayout chartSubRow = row();
        chartSubRow.addView(text("单位：件（基础单位）", 11, gray()), new LinearLayout.LayoutParams(0, -2, 1));
        chartSubRow.addView(directionToggle());
        LinearLayout.LayoutParams cltp = new LinearLayout.LayoutParams(-1, -2);
        cltp.topMargin = dp(6);
        chartCard.addView(chartSubRow, cltp);
        // A new chart is made on every render, and the field points at the newest one. setData
        // gets the whole series plus the direction flag.
        chart = new FlowBarChartView(this);
        chart.setData(series, inbound);
        LinearLayout.LayoutParams chartLp = new LinearLayout.LayoutParams(-1, dp(150));
        chartLp.topMargin = dp(8);
        chartCard.addView(chart, chartLp);
        body.addView(chartCard);
        // 动账流水
        JSONArray movements = flow.optJSONArray("movements");
        LinearLayout listCard = card();
        listCard.addView(sectionTitle("今日流水"));
        if (movements == null || movements.length() == 0) {
            listCard.addView(text("今天还没有进出货记录", 12, gray()));
        } else {
            for (int i = 0; i < movements.length(); i++) {
                JSONObject m = movements.optJSONObject(i);
                if (m == null) continue;
                LinearLayout rowItem = row();
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.topMargin = dp(7);
                listCard.addView(rowItem, rp);
                // The time column is a fixed 42dp wide, so product names start at the same
                // position on every row.
                rowItem.addView(text(DisplayTime.format(m.optString("time", ""), DisplayTime.zone(this), "HH:mm"),
                        11, gray()), new LinearLayout.LayoutParams(dp(42), -2));
                TextView product = text(m.optString("productName"), 12, ink());
                product.setSingleLine(true);
                product.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(0, -2, 1);
                pr.leftMargin = dp(6);
                rowItem.addView(product, pr);
                // Positive deltas show with + in green. Zero and negative deltas show with − in
                // blue, so −3 件 comes from -3 and 0 shows as −0 件.
                int delta = m.optInt("deltaPcs");
                rowItem.addView(text((delta > 0 ? "+" : "−") + String.format(Locale.US, "%,d", Math.abs(delta)) + " 件",
                        12, delta > 0 ? green : blue));
            }
        }
        body.addView(listCard);
    }

    /**
     * Weight 1 makes the inbound and outbound tiles share the row equally on either side of the
     * 8dp gap view.
     */
    private View tile(String label, int pcs, int orders, Integer yesterdayPcs, int metricColor, int bgColor, int upColor) {
        LinearLayout t = column();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(dp(10));
        t.setBackground(bg);
        t.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        t.setLayoutParams(lp);
        t.addView(text(label, 11, gray()));
        LinearLayout num = row();
        num.addView(text(String.format(Locale.US, "%,d", pcs), 19, metricColor), new LinearLayout.LayoutParams(-2, -2));
        num.addView(text(" 件", 11, metricColor));
        num.addView(text(" / ", 13, Color.rgb(180, 190, 185)));
        num.addView(text(String.valueOf(orders), 13, ink()));
        num.addView(text(" 单", 11, gray()));
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = dp(2);
        t.addView(num, np);
        // The comparison appears only when yesterday is above zero, which keeps the division
        // defined. For example, today 150 and yesterday 120 give (30 × 100) / 120 = 25.0, shown as
        // ↑ 25.0% 环比. Equal values show ↑ 0.0%, and a negative rate uses red with ↓.
        if (yesterdayPcs != null && yesterdayPcs > 0) {
            double rate = (pcs - yesterdayPcs) * 100.0 / yesterdayPcs;
            t.addView(text((rate < 0 ? "↓" : "↑") + String.format(Locale.US, " %.1f%%", Math.abs(rate)) + " 环比",
                    11, rate < 0 ? Color.rgb(163, 45, 45) : upColor));
        }
        return t;
    }

    private TextView sectionTitle(String value) {
        TextView t = text(value, 14, ink());
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private LinearLayout card() {
        LinearLayout card = column();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(14));
        card.setBackground(bg);
        card.setPadding(dp(12), dp(11), dp(12), dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        card.setLayoutParams(lp);
        return card;
    }

    private LinearLayout.LayoutParams buttonLayout(Button button, int minWidthDp, int minHeightDp) {
        // 按完整字符串测宽高，避免大字号时按钮文字被挤压。
        button.setSingleLine(true);
        // The result takes the larger of the dp minimum and the measured text plus padding. At
        // density 2, a 24dp minimum is 48px, and wider text wins over that.
        Paint paint = button.getPaint();
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int textWidth = (int) Math.ceil(paint.measureText(button.getText().toString()));
        int width = Math.max(dp(minWidthDp), textWidth + button.getPaddingLeft() + button.getPaddingRight());
        // Height spans top to bottom of the font metrics, the full glyph extent rather than ascent
        // to descent.
        int textHeight = metrics.bottom - metrics.top;
        int height = Math.max(dp(minHeightDp), textHeight + button.getPaddingTop() + button.getPaddingBottom());
        return new LinearLayout.LayoutParams(width, height);
    }

    private View rangeToggle() {
        LinearLayout box = row();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.rgb(240, 250, 246));
        bg.setCornerRadius(dp(9));
        box.setBackground(bg);
        // Each click sets days first and then calls load, so the request uses the new range.
        // Clicking the range already shown does nothing. The highlight reads days when built and
        // only moves after the next render.
        for (int value : new int[] {7, 30}) {
            Button b = button(value + " 天", v -> {
                if (days == value) return;
                days = value; load();
            });
            b.setTextSize(11 * uiScale());
            b.setTextColor(days == value ? green : gray());
            GradientDrawable d = new GradientDrawable();
            d.setCornerRadius(dp(7)); d.setColor(days == value ? Color.WHITE : Color.TRANSPARENT);
            b.setBackground(d);
            box.addView(b, buttonLayout(b, 46, 26));
        }
        return box;
    }

    private View directionToggle() {
        LinearLayout box = row();
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE); bg.setCornerRadius(dp(8)); bg.setStroke(1, Color.rgb(215, 227, 223)); box.setBackground(bg);
        for (boolean value : new boolean[] {true, false}) {
            // This sets inbound and re-renders from the stored flow without a network call. The
            // re-render rebuilds this toggle, so the highlight follows the choice.
            Button b = button(value ? "进货" : "出货", v -> { inbound = value; render(flow); });
            b.setTextSize(11 * uiScale()); b.setTextColor(value == inbound ? Color.WHITE : gray());
            GradientDrawable d = new GradientDrawable(); d.setCornerRadius(dp(7));
            d.setColor(value == inbound ? green : Color.TRANSPARENT); b.setBackground(d);
            box.addView(b, buttonLayout(b, 52, 26));
        }
        return box;
    }

    private View ratioBar(long pcs, long max, int index) {
        LinearLayout wrap = row();
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.rgb(230, 233, 237)); bg.setCornerRadius(dp(3));
        wrap.setBackground(bg);
        View fill = new View(this); GradientDrawable fg = new GradientDrawable(); fg.setCornerRadius(dp(3));
        fg.setColor(index == 0 ? green : index == 1 ? Color.rgb(46, 156, 142) : Color.rgb(155, 168, 181)); fill.setBackground(fg);
        // percent = round(pcs × 100 / max), clamped to 2..100 so even a zero category shows a
        // sliver. For example, 30 of 120 pcs gives 25: fill weight 25 beside a spacer of weight
        // 75.
        int percent = (int) Math.max(2, Math.min(100, Math.round(pcs * 100.0 / max)));
        wrap.addView(fill, new LinearLayout.LayoutParams(0, -1, percent));
        wrap.addView(new View(this), new LinearLayout.LayoutParams(0, -1, 100 - percent));
        return wrap;
    }

    /**
     * A text multiplier chosen by screen width in dp. For example, 650dp gives 1.2, so 13sp text
     * becomes 15.6sp. text applies it, while button sets a plain 13 and callers that want scaling
     * set the size again.
     */
    private float uiScale() {
        int width = getResources().getConfiguration().screenWidthDp;
        if (width >= 900) return 1.45f;
        if (width >= 700) return 1.3f;
        if (width >= 600) return 1.2f;
        return width < 360 ? 1.02f : 1.1f;
    }

    private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    private LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private TextView text(String value, int sp, int color) { TextView v = new TextView(this); v.setText(DisplayTime.text(this, value)); v.setTextSize(sp * uiScale()); v.setTextColor(color); return v; }
    private Button button(String value, View.OnClickListener click) {
        Button b = new Button(this); b.setText(value); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(green); b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(6), dp(4), dp(6), dp(4)); b.setStateListAnimator(null); b.setElevation(0);
        GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(10)); b.setBackground(bg);
        b.setOnClickListener(click);
        return b;
    }
    /**
     * Rounds dp × density to whole pixels; for example, 12dp at density 2.75 gives 33px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
