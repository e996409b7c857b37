/*
 * Builds a full-screen white placeholder that centres a spinner above a grey label saying data is
 * being read; it holds no state and only lays out its two children once, in the constructor.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class OwnerLoadingView extends LinearLayout {
    OwnerLoadingView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        // Converts 40 dp to pixels so the spinner keeps one physical size; at density 2.0 this
        // gives 80 px square.
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        ProgressBar progress = new ProgressBar(context);
        addView(progress, new LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setText("正在读取数据中…");
        label.setTextSize(16);
        label.setTextColor(0xff52616a);
        label.setGravity(Gravity.CENTER);
        // Padding here is raw pixels, unlike the spinner size, so it shrinks visually on dense
        // screens.
        label.setPadding(16, 16, 16, 16);
        addView(label);
        // A polite live region lets screen readers announce the label without cutting off current
        // speech.
        setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    }
}
