package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
  private JSONObject bootstrap;
  private JSONObject dashboard;
  private String day = "";
  private String through = "";
  private String metric = "netSalesCents";
  private String comparisonHref = "";
  private boolean hotProductsByQuantity;
  private LinearLayout todayWideSecondary;
  private LinearLayout todayWideFooter;

  private void drawReceiptCard(LinearLayout box, JSONObject dashboardCard, JSONObject net) {
    LinearLayout panel = card();
    panel.setPadding(dp(14), dp(8), dp(14), dp(8));
    GradientDrawable background = new GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        new int[] { 0xffe4f6ee, 0xfffbfefc });
    background.setCornerRadius(dp(14));
    panel.setBackground(background);
    LinearLayout title = row();
    TextView titleText = text("营业净实收", 14, Color.rgb(21, 32, 39));
    titleText.setTypeface(null, Typeface.BOLD);
    title.addView(titleText, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    if (comparisonHref != null && !comparisonHref.isEmpty()) {
      TextView compare = text("门店对比 ›", 11, green());
      compare.setPadding(0, 0, dp(10), 0);
      compare.setContentDescription("门店对比：全部门店");
      compare.setOnClickListener(view -> openOnline(comparisonHref));
      title.addView(compare);
    }
    if (hasReport("PAYMENTS")) title.addView(text("明细 ›", 11, gray()));
    panel.addView(title);
    TextView amount = text("", 42, green());
    amount.setTypeface(null, Typeface.BOLD);
    fitSingleLine(amount, 14, 42);
    amount.setText(amountWithChange(format(dashboardCard, "value", "money"),
        cardChange(dashboardCard), 0.75f, cardChangeColor(dashboardCard)));
    panel.addView(amount, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    wireCardDetail(title, dashboardCard);
    wireCardDetail(amount, dashboardCard);
    LinearLayout methods = row();
    JSONArray methodRows = dashboardCard.optJSONArray("paymentMethods");
    for (int index = 0; index < 2; index++) {
      String method = index == 0 ? "CASH" : "CARD";
      String label = index == 0 ? "现金" : "刷卡";
      JSONObject summary = null;
      // If the same method appears more than once, the last matching row wins. With no match, the
      // amount falls back to the row-by-row sum from net.
      if (methodRows != null) for (int item = 0; item < methodRows.length(); item++) {
        if (method.equals(methodRows.optJSONObject(item).optString("method"))) {
          summary = methodRows.optJSONObject(item);
        }
      }
      TextView value = text("", 14, gray());
      fitSingleLine(value, 9, 14);
      String amountText = summary == null ? receiptMethodAmount(net, method)
          : format(summary, "value", "money");
      // The change suffix appears only when the card carries a comparison label. A method with no
      // summary then shows a dash instead of a rate, so the cash and card lines stay aligned.
      String summaryChange = summary == null
          ? (dashboardCard.isNull("comparisonLabel") ? "" : "—")
          : (dashboardCard.isNull("comparisonLabel") ? "" : rateChange(summary, "comparisonRate", false));
      value.setText(amountWithChange(label + " " + amountText, summaryChange, 0.93f,
          summary == null ? gray() : cardChangeColor(summary)));
      if (hasReport("PAYMENTS")) {
        value.setContentDescription("查看" + label + "净实收明细");
        String payment = label;
        String paymentKey = method;
        value.setOnClickListener(view -> showReport(
            "PAYMENTS", payment + "净实收明细", "paymentMethod=" + paymentKey, 1));
      }
      LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
          0, dp(26), 1f);
      if (index == 0) valueParams.rightMargin = dp(8);
      methods.addView(value, valueParams);
    }
    panel.addView(methods);
    addReceiptHourlyChart(panel, net);

    LinearLayout.LayoutParams via =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -2);
    via.setMargins(dp(2), dp(4), dp(2), dp(4));
    box.addView(panel, via);
  }

  private void addReceiptHourlyChart(LinearLayout panel, JSONObject net) {
    if (net == null) return;
    // A single-day range compares today with yesterday from trends.hourly. A longer range plots
    // the period total per time point from net.time.
    boolean singleDay = day.equals(through);
    JSONObject hourlyObject = null;
    JSONObject trends = net.optJSONObject("trends");
    if (!singleDay) {
      hourlyObject = net.optJSONObject("time");
    } else if (trends != null) {
      hourlyObject = trends.optJSONObject("hourly");
    }
    JSONArray hourly = hourlyObject == null ? null : hourlyObject.optJSONArray("hours");
    if (hourly == null || hourly.length() == 0) return;
    String legendText = singleDay
        ? "● 今日    ● 昨日"
        : "● 各时间点净销售（本期合计）";
    SpannableString legendSpan = new SpannableString(legendText);
    // Span 0..1 colors only the first dot. The second dot is found with lastIndexOf, so the legend
    // text must keep exactly one dot per series.
    legendSpan.setSpan(new ForegroundColorSpan(green()), 0, 1, 0);
    if (singleDay) {
      legendSpan.setSpan(new ForegroundColorSpan(Color.rgb(160, 171, 181)),
          legendText.lastIndexOf('●'), legendText.lastIndexOf('●') + 1, 0);
    }
    TextView legend = text(legendText, 11, gray());
    legend.setText(legendSpan);
    panel.addView(legend);
    int chartWidth = windowWidthDp() >= 600 ? contentWidthDp() / 2 : contentWidthDp();
    // The height is about a third of the width, clamped to 120–320 dp. For example, 400 gives 136,
    // and a 900 dp wide window halves the width to 450, giving 153.
    int chartHeight = Math.max(120, Math.min(320, (int) (chartWidth * 0.34)));
    LinearLayout.LayoutParams chartParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(chartHeight));
    panel.addView(new SalesChartView(this, hourly, true, true, point -> {
      // Taps are ignored until dashboard data is loaded.
      if (dashboard != null) showTransactions("hour=" + point.optInt("hour"),
          point.optString("label", String.format(
              Locale.US, "%02d:00", point.optInt("hour"))) + " 交易明细");
    }), chartParams);
  }

  private CharSequence amountWithChange(String amount, String change, float relativeSize, int changeColor) {
    SpannableStringBuilder text = new SpannableStringBuilder(amount);
    if (!change.isEmpty()) {
      // The spans start after the amount, so only the two spaces and the change are resized and
      // recolored. An empty change leaves the amount unstyled.
      int changeStart = text.length();
      text.append("  ").append(change);
      text.setSpan(new RelativeSizeSpan(relativeSize), changeStart, text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      text.setSpan(new ForegroundColorSpan(changeColor), changeStart, text.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return text;
  }

  private String cardChange(JSONObject card) {
    if (card.isNull("comparisonLabel")) return "";
    return rateChange(card, "comparisonRate", false);
  }

  private String rateChange(JSONObject card, String key, boolean points) {
    if (card.isNull(key)) return "";
    double rate = card.optDouble(key);
    // A fraction is scaled to a percent unless points is set. For example, 0.125 gives "↑ 12.5%",
    // while 3.2 with points gives "↑ 3.2pt". Zero shows "↑ 0.0%".
    return String.format(Locale.US, "%s %.1f%s", rate < 0 ? "↓" : "↑",
        Math.abs(rate) * (points ? 1 : 100), points ? "pt" : "%");
  }

  private int cardChangeColor(JSONObject card) {
    // A missing rate is gray and a negative rate is red. Zero and positive rates are green, which
    // matches the arrow chosen in rateChange.
    return card.isNull("comparisonRate") ? gray()
        : card.optDouble("comparisonRate") < 0 ? Color.rgb(176, 41, 48) : green();
  }

  private void wireCardDetail(View view, JSONObject card) {
    String key = card.optString("key");
    // The card key chooses the detail report. Unlisted keys go to transactions, and no listener is
    // attached when that report is not available.
    String detail = key.equals("BUSINESS_RECEIVED") || key.equals("TOTAL_RECEIVED")
        ? "PAYMENTS" : key.equals("COST") || key.equals("GROSS_PROFIT") || key.equals("GROSS_MARGIN")
            ? "PROFIT" : "TRANSACTIONS";
    if (hasReport(detail)) {
      view.setContentDescription("查看" + card.optString("label") + "明细");
      view.setOnClickListener(value -> {
        if (detail.equals("TRANSACTIONS")) showTransactions("", card.optString("label") + "明细");
        else showReport(detail, card.optString("label") + "明细");
      });
    }
  }

  // Sums one payment method only when every payment is fully allocated; otherwise shows a dash.
  private String receiptMethodAmount(JSONObject net, String method) {
    if (net == null || !"COMPLETE".equals(net.optString("payment_status"))
        || net.optLong("unallocated_received_cents") != 0
        || net.optLong("unallocated_refunded_cents") != 0) return "—";
    JSONArray rows = net.optJSONArray("payments");
    if (rows == null) return "—";
    long total = 0;
    for (int index = 0; index < rows.length(); index++) {
      JSONObject item = rows.optJSONObject(index);
      // A single payment row without net_cents makes the whole method show a dash, so a partial
      // sum is never displayed as the total.
      if (item == null || item.isNull("net_cents")) return "—";
      if (method.equals(item.optString("payment_method"))) {
        total += item.optLong("net_cents");
      }
    }
    // Cents become a grouped two-decimal string; for example, 123456 becomes "1,234.56". An empty
    // payments array yields "0.00".
    return String.format(Locale.US, "%,.2f", total / 100.0);
  }

  private void drawDashboardAnalytics(LinearLayout box, JSONObject dashboardData) {
    // The metric buttons redraw this whole section. The wide containers are emptied first so a
    // redraw never stacks duplicate cards in them.
    if (todayWideSecondary != null) todayWideSecondary.removeAllViews();
    if (todayWideFooter != null) todayWideFooter.removeAllViews();
    JSONObject analytics = dashboardData.optJSONObject("analytics");
    if (analytics == null) return;
    JSONObject composition = analytics.optJSONObject("dashboard");
    if (composition != null) box.addView(new OwnerDashboardCategories(
        this, categoryPreference(), composition, metric,
        value -> metric = value,
        hasReport("CATEGORIES") ? this::showCoreCategory : null));
    JSONObject trends = analytics.optJSONObject("trends");
    JSONArray products = analytics.optJSONArray("products");
    ArrayList<JSONObject> hotProducts = new ArrayList<>();
    if (products != null) for (int index = 0; index < products.length(); index++) {
      JSONObject product = products.optJSONObject(index);
      // Products with zero or negative net sales never appear in the hot list.
      if (product != null && product.optDouble("net_sales_cents") > 0) hotProducts.add(product);
    }
    // The list sorts descending by the chosen metric, then by the other metric, then by name
    // ascending, so ties give a stable order.
    hotProducts.sort((left, right) -> {
      int result = Double.compare(
          right.optDouble(hotProductsByQuantity ? "quantity_pcs" : "net_sales_cents"),
          left.optDouble(hotProductsByQuantity ? "quantity_pcs" : "net_sales_cents"));
      if (result != 0) return result;
      result = Double.compare(
          right.optDouble(hotProductsByQuantity ? "net_sales_cents" : "quantity_pcs"),
          left.optDouble(hotProductsByQuantity ? "net_sales_cents" : "quantity_pcs"));
      return result != 0 ? result : left.optString("name").compareTo(right.optString("name"));
    });
    if (!hotProducts.isEmpty()) {
      LinearLayout chart = card();
      LinearLayout title = row();
      title.addView(title("热销商品"), new LinearLayout.LayoutParams(
          0, dp(38), 1));
      for (int index = 0; index < 2; index++) {
        boolean quantity = index == 1;
        Button metricButton = button(quantity ? "支数/盒数" : "金额", click -> {
          hotProductsByQuantity = quantity;
          // Clearing box before redrawing keeps the section from being appended twice.
          box.removeAllViews();
          drawDashboardAnalytics(box, dashboardData);
        });
        fitSingleLine(metricButton, 9, 11);
        metricButton.setPadding(dp(7), 0, dp(7), 0);
        metricButton.setTextColor(hotProductsByQuantity == quantity ? green() : gray());
        metricButton.setTypeface(null, hotProductsByQuantity == quantity ? Typeface.BOLD : Typeface.NORMAL);
        if (hotProductsByQuantity == quantity) {
          GradientDrawable selected = shape(Color.rgb(233, 247, 241), 9);
          selected.setStroke(dp(1), green());
          metricButton.setBackground(selected);
        }
        metricButton.setContentDescription("热销商品按" + (quantity ? "支数盒数" : "金额") + "排序");
        LinearLayout.LayoutParams metricParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        metricParams.setMargins(dp(3), 0, dp(3), 0);
        title.addView(metricButton, metricParams);
      }
      title.addView(button("更多 ›", click -> showReport("PRODUCTS", "商品销售")));
      chart.addView(title);
      // In the wide layout the card is attached before its rows are filled. Otherwise it is added
      // to box only after the rows, at the end of this block.
      if (todayWideSecondary != null) todayWideSecondary.addView(chart);
      for (int index = 0; index < Math.min(5, hotProducts.size()); index++) {
        JSONObject product = hotProducts.get(index);
        LinearLayout entry = row();
        TextView name = text(product.optString("name",
            product.optString("product_name")), 12, Color.rgb(21, 32, 39));
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        entry.addView(name, new LinearLayout.LayoutParams(0, dp(44), 1));
        JSONArray path = product.optJSONArray("merchant_category_path");
        String category = product.optString("category_code").trim().toUpperCase(Locale.ROOT);
        String topCategory = path == null ? "" : path.optString(0).trim().toUpperCase(Locale.ROOT);
        // A JKY code on either the product or its top path takes precedence over VAPE and DZY. Any
        // other code falls back to 件.
        String countUnit = category.equals("JKY") || topCategory.equals("JKY")
            ? "盒" : category.equals("VAPE") || category.equals("DZY")
                || topCategory.equals("VAPE") || topCategory.equals("DZY") ? "支" : "件";
        LinearLayout values = row();
        TextView sales = text(format(product, "net_sales_cents", "money"),
            hotProductsByQuantity ? 11 : 18,
            hotProductsByQuantity ? gray() : green());
        sales.setSingleLine(true);
        sales.setTypeface(null, hotProductsByQuantity ? Typeface.NORMAL : Typeface.BOLD);
        values.addView(sales);
        TextView quantity = text(format(product, "quantity_pcs", "number") + " " + countUnit,
            hotProductsByQuantity ? 18 : 11,
            hotProductsByQuantity ? green() : gray());
        quantity.setSingleLine(true);
        quantity.setTypeface(null, hotProductsByQuantity ? Typeface.BOLD : Typeface.NORMAL);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.leftMargin = dp(8);
        values.addView(quantity, countParams);
        entry.addView(values);
        if (hasReport("PRODUCT_FLOW")) entry.setOnClickListener(view -> showReport(
            "PRODUCT_FLOW", product.optString("name", product.optString("product_name"))
                + " 商品流水", "productId=" + encode(product.optString("id")), 1));
        chart.addView(entry);
      }
      if (todayWideSecondary == null) box.addView(chart);
    }
    if (trends != null) {
      JSONArray daily = trends.optJSONArray("daily");
      if (daily != null) addChart(box, "近 14 天销售趋势（对比上期）", daily, false);
    }
    (todayWideFooter == null ? box : todayWideFooter)
        .addView(listButton("更多分析", click -> showAnalysis()));
  }

  private void addChart(LinearLayout box, String chartTitle, JSONArray points, boolean hourly) {
    LinearLayout panel = card();
    panel.addView(title(chartTitle));
    boolean hasComparison = false;
    for (int index = 0; index < points.length(); index++) {
      JSONObject point = points.optJSONObject(index);
      // The second legend entry is shown only when at least one point has a non-null
      // prior_month_cents.
      if (point != null && point.has("prior_month_cents") && !point.isNull("prior_month_cents")) {
        hasComparison = true;
        break;
      }
    }
    String legendText = hasComparison ? "● 本期    ● 上期" : "● 本期";
    TextView legend = text(legendText, 11, gray());
    SpannableString legendSpan = new SpannableString(legendText);
    legendSpan.setSpan(new ForegroundColorSpan(green()), 0, 1, 0);
    legend.setText(legendSpan);
    panel.addView(legend);
    panel.addView(new SalesChartView(this, points, hourly, point -> {
      if (dashboard == null) return;
      if (hourly) {
        showTransactions("hour=" + point.optInt("hour"),
            point.optString("label", String.format(
                Locale.US, "%02d:00", point.optInt("hour"))) + " 交易明细");
      } else {
        showDaily(point.optString("date"));
      }
    }), new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(Math.max(210, Math.min(360, (int) (contentWidthDp() *
            (windowWidthDp() >= 600 ? 0.33 : 0.42)))))));
    box.addView(panel);
  }

  private void showAnalysis() {
    JSONArray reports = bootstrap.optJSONArray("reports");
    if (reports == null) return;
    // The dialog index matches the reports array index, so the item click maps straight back to
    // its report.
    String[] labels = new String[reports.length()];
    for (int index = 0; index < labels.length; index++) {
      labels[index] = reports.optJSONObject(index).optString("label");
    }
    new AlertDialog.Builder(this).setTitle("更多分析")
        .setItems(labels, (d, index) -> openReport(reports.optJSONObject(index)))
        .setNegativeButton("收起", null).show();
  }

}
