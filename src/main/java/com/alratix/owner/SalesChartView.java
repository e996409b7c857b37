package com.alratix.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Net sales per point as bars, with the comparison series (yesterday for hourly points, the prior
 * month for daily ones) as a grey line. A tap hands the point under the finger to the action.
 */
final class SalesChartView extends View {
    interface PointAction {
        void open(JSONObject point);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JSONArray points;
    private final boolean hourly, compact;
    private final PointAction action;

    SalesChartView(Context context, JSONArray points, boolean hourly, PointAction action) {
        this(context, points, hourly, false, action);
    }

    /** compact: the chart sits inside the receipt card, with tighter margins and smaller labels. */
    SalesChartView(Context context, JSONArray points, boolean hourly, boolean compact, PointAction action) {
        super(context);
        this.points = points;
        this.hourly = hourly;
        this.compact = compact;
        this.action = action;
        barPaint.setColor(Color.rgb(0, 112, 92));
        linePaint.setColor(Color.rgb(160, 171, 181));
        axisPaint.setColor(Color.rgb(112, 123, 128));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = points.length();
        if (n == 0) return;
        float density = getResources().getDisplayMetrics().density;
        axisPaint.setTextSize((compact ? 9 : 10) * getResources().getDisplayMetrics().scaledDensity);
        float bottom = getHeight() - 14 * density;
        float top = (compact ? 4 : 12) * density;
        String compareKey = hourly ? "yesterday_net_cents" : "prior_month_cents";
        long[] values = new long[n];
        Long[] compared = new Long[n];
        // Starts at 1 so the scale never divides by zero; negative days draw no bar.
        long max = 1;
        for (int i = 0; i < n; i++) {
            JSONObject point = points.optJSONObject(i);
            if (point == null) continue;
            values[i] = point.optLong("net_cents");
            if (point.has(compareKey) && !point.isNull(compareKey)) compared[i] = point.optLong(compareKey);
            max = Math.max(max, Math.max(values[i], compared[i] == null ? 0 : compared[i]));
        }
        float slot = getWidth() / (float) n;
        float barWidth = Math.max(1f, slot * 0.6f);
        float span = Math.max(1, bottom - top);
        for (int i = 0; i < n; i++) {
            if (values[i] <= 0) continue;
            float left = i * slot + (slot - barWidth) / 2;
            float height = Math.max(density * 2, values[i] * span / max);
            canvas.drawRoundRect(new RectF(left, bottom - height, left + barWidth, bottom), density * 2, density * 2, barPaint);
        }
        linePaint.setStrokeWidth(density * 1.5f);
        float lastX = 0, lastY = 0;
        boolean joined = false;
        for (int i = 0; i < n; i++) {
            if (compared[i] == null) { joined = false; continue; }
            float x = i * slot + slot / 2;
            float y = bottom - Math.max(0, compared[i]) * span / max;
            // A missing value breaks the line instead of joining across the gap.
            if (joined) canvas.drawLine(lastX, lastY, x, y, linePaint);
            canvas.drawCircle(x, y, density * 2, linePaint);
            lastX = x; lastY = y; joined = true;
        }
        float labelY = bottom + 11 * density;
        axisPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label(0), 0, labelY, axisPaint);
        axisPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label(n / 2), getWidth() / 2f, labelY, axisPaint);
        axisPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(label(n - 1), getWidth(), labelY, axisPaint);
    }

    /** Hourly points show their label or "HH:00"; daily ones show MM-dd of their date. */
    private String label(int index) {
        JSONObject point = points.optJSONObject(index);
        if (point == null) return "";
        if (hourly) return point.optString("label", String.format(Locale.US, "%02d:00", point.optInt("hour")));
        String date = point.optString("date");
        return date.length() >= 10 ? date.substring(5) : date;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int n = points.length();
        if (n == 0) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The slot under the finger holds the nearest point.
            int index = Math.max(0, Math.min(n - 1, (int) (event.getX() * n / Math.max(1, getWidth()))));
            JSONObject point = points.optJSONObject(index);
            if (point != null) action.open(point);
            performClick();
        }
        return true;
    }
}
