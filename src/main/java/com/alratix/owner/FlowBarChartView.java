/*
 * Draws one bar per day object in a JSON array, using the inbound or the outbound piece count
 * chosen by setData, with the largest value filling the space between a 12dp top margin and a 14dp
 * strip for date labels. setData only stores state and requests a redraw. onDraw recomputes every
 * value, label choice and size from the stored array on each pass, and text grows with screen
 * width through uiScale.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class FlowBarChartView extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int green = Color.rgb(0, 112, 92);
    private final int lightGreen = Color.rgb(158, 211, 196);
    private final int muted = Color.rgb(112, 123, 128);
    private JSONArray series = new JSONArray();
    private boolean inbound = true;

    FlowBarChartView(Context context) {
        super(context);
        trackPaint.setColor(Color.rgb(230, 233, 237));
        valuePaint.setColor(muted);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        axisPaint.setColor(muted);
        axisPaint.setTextAlign(Paint.Align.LEFT);
    }

    void setData(JSONArray data, boolean inbound) {
        // A null array becomes empty, which makes onDraw return before drawing anything.
        this.series = data != null ? data : new JSONArray();
        this.inbound = inbound;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = series.length();
        if (n == 0) return;
        float density = getResources().getDisplayMetrics().density;
        float u = uiScale();
        valuePaint.setTextSize(9 * u * getResources().getDisplayMetrics().scaledDensity);
        axisPaint.setTextSize(9.5f * u * getResources().getDisplayMetrics().scaledDensity);
        float bottom = getHeight() - 14 * density;
        float top = 12 * density;
        float maxBarHeight = Math.max(1, bottom - top);
        // Starting at 1 keeps the divisor positive, so an all-zero series draws zero-height bars
        // instead of dividing by zero.
        int maxValue = 1;
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            JSONObject day = series.optJSONObject(i);
            // Missing objects or keys count as 0.
            values[i] = day == null ? 0 : day.optInt(inbound ? "inboundPcs" : "outboundPcs");
            maxValue = Math.max(maxValue, values[i]);
        }
        // More than 14 bars switches to narrower gaps and sparse value labels so the numbers do
        // not overlap.
        boolean compact = n > 14;
        boolean[] labeled = new boolean[n];
        if (compact) {
            // Only the three largest bars and the last one get a value label.
            for (int pick = 0; pick < 3; pick++) {
                int best = -1;
                // Strict greater-than sends ties to the earliest index; because compact needs n >
                // 14, all three picks always find a bar.
                for (int i = 0; i < n; i++) if (!labeled[i] && (best < 0 || values[i] > values[best])) best = i;
                if (best >= 0) labeled[best] = true;
            }
            // The last bar may already be among the top three, which leaves three labels instead
            // of four.
            labeled[n - 1] = true;
        } else {
            for (int i = 0; i < n; i++) labeled[i] = true;
        }
        float gap = (compact ? 1.5f : 3f) * density;
        // Example: 400px wide, density 2 and 20 bars gives a gap of 3px and a width of (400 - 57)
        // / 20 = 17.15px, never below 1px.
        float barWidth = Math.max(1f, (getWidth() - gap * (n - 1)) / n);
        for (int i = 0; i < n; i++) {
            float left = i * (barWidth + gap);
            float height = values[i] * maxBarHeight / maxValue;
            // Positive values get at least 2dp so a tiny count stays visible above the rail.
            if (values[i] > 0) height = Math.max(density * 2, height);
            RectF rail = new RectF(left, bottom - density * 2, left + barWidth, bottom);
            canvas.drawRoundRect(rail, density * 2, density * 2, trackPaint);
            if (values[i] > 0) {
                RectF bar = new RectF(left, bottom - height, left + barWidth, bottom);
                int dark = inbound ? green : Color.rgb(46, 110, 142);
                int pale = inbound ? lightGreen : Color.rgb(176, 203, 217);
                // The last bar gets the darker shade of the green inbound pair or the blue
                // outbound pair.
                barPaint.setColor(i == n - 1 ? dark : pale);
                canvas.drawRoundRect(bar, density * 2, density * 2, barPaint);
                if (labeled[i]) {
                    boolean ending = i == n - 1;
                    // The last value is right-aligned to the bar's edge so it does not run off the
                    // view, and the alignment is restored because the paint is shared.
                    valuePaint.setTextAlign(ending ? Paint.Align.RIGHT : Paint.Align.CENTER);
                    canvas.drawText(String.valueOf(values[i]), ending ? left + barWidth : left + barWidth / 2, bar.top - 3 * density, valuePaint);
                    valuePaint.setTextAlign(Paint.Align.CENTER);
                }
            }
        }
        String startLabel = dateLabel(0);
        String middleLabel = dateLabel(n / 2);
        String endLabel = dateLabel(n - 1);
        float labelY = bottom + 11 * density;
        canvas.drawText(startLabel, 0, labelY, axisPaint);
        axisPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(middleLabel, getWidth() / 2f, labelY, axisPaint);
        axisPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(endLabel, getWidth(), labelY, axisPaint);
        axisPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Example: a 720dp-wide screen returns 1.25, so value text is 9 × 1.25 = 11.25sp.
     */
    private float uiScale() {
        int width = getResources().getConfiguration().screenWidthDp;
        if (width >= 900) return 1.4f;
        if (width >= 700) return 1.25f;
        if (width >= 600) return 1.15f;
        return 1f;
    }

    private String dateLabel(int index) {
        JSONObject day = series.optJSONObject(index);
        String value = day == null ? "" : day.optString("date");
        // Strings of 10 or more characters lose their first five, so a value in YYYY-MM-DD form
        // shows as MM-DD; shorter values, including the empty string for a missing object, pass
        // through.
        return value.length() >= 10 ? value.substring(5) : value;
    }
}
