/*
 * Builds the business header and the five-tab bottom bar, which the activity adds to its own
 * layout. Taps go to the store, refresh and tab callbacks given to the constructor, and the
 * compare button runs whatever action was set last. select colours one tab, setUnread drives the
 * badge on the message tab, and clear drops the store name, count and compare action.
 */
package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.function.IntConsumer;

/** Business header (logo, store button, compare, refresh) and the five-tab bottom bar. */
final class OwnerChrome {
    /**
     * Tab labels in display order; the index of each is the number passed to onTab and select.
     */
    private static final String[] TABS = {"今日", "工作台", "报表", "消息", "我的"};
    final LinearLayout header, nav;
    final ImageView logo;
    final Button storeButton;
    private final Activity activity;
    private final Button compare;
    /**
     * Icons and labels are kept per tab, indexed like TABS, so select can recolour them.
     */
    private final OwnerIconView[] icons = new OwnerIconView[TABS.length];
    private final TextView[] labels = new TextView[TABS.length];
    /**
     * Only the message tab, index 3, has a badge.
     */
    private final TextView badge;
    /**
     * Set by setCompareAction; the compare button does nothing while it is null.
     */
    private Runnable compareAction;

    OwnerChrome(Activity activity, Runnable onStore, Runnable onRefresh, IntConsumer onTab) {
        this.activity = activity;
        header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(dp(10), dp(8), dp(10), dp(8));
        logo = new ImageView(activity);
        logo.setImageResource(R.drawable.k1_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(dp(30), dp(30)));
        storeButton = button("", v -> onStore.run());
        storeButton.setTypeface(null, Typeface.BOLD);
        storeButton.setTextColor(Color.rgb(21, 32, 39));
        storeButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        storeButton.setSingleLine(true);
        storeButton.setEllipsize(TextUtils.TruncateAt.END);
        storeButton.setPadding(dp(10), dp(6), dp(10), dp(6));
        storeButton.setBackground(shape(Color.rgb(238, 249, 245), 8));
        LinearLayout.LayoutParams store = new LinearLayout.LayoutParams(0, -2, 1);
        store.leftMargin = dp(8);
        header.addView(storeButton, store);
        compare = button("门店对比", v -> { if (compareAction != null) compareAction.run(); });
        // The compare button stays hidden until setCompareAction gives it an action.
        compare.setVisibility(View.GONE);
        header.addView(compare, new LinearLayout.LayoutParams(-2, dp(34)));
        Button refresh = button("↻", v -> onRefresh.run());
        refresh.setTextSize(17);
        header.addView(refresh, new LinearLayout.LayoutParams(dp(34), dp(34)));

        nav = new LinearLayout(activity);
        nav.setBackgroundColor(Color.WHITE);
        nav.setPadding(0, dp(4), 0, dp(4));
        TextView unread = null;
        for (int i = 0; i < TABS.length; i++) {
            // A per-iteration copy, since the click lambda needs an effectively final index.
            int tab = i;
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setContentDescription(TABS[i]);
            item.setOnClickListener(v -> onTab.accept(tab));
            FrameLayout iconBox = new FrameLayout(activity);
            // The built-in icon kinds 0–4 are home, grid, document, message and user, in tab order.
            icons[i] = new OwnerIconView(activity, i, gray());
            iconBox.addView(icons[i], new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
            // Index 3 gets the unread badge in the top-right corner of its icon box.
            if (i == 3) {
                unread = new TextView(activity);
                unread.setTextSize(9);
                unread.setTextColor(Color.WHITE);
                unread.setGravity(Gravity.CENTER);
                unread.setPadding(dp(4), 0, dp(4), 0);
                unread.setMinWidth(dp(16));
                unread.setBackground(shape(Color.rgb(176, 41, 48), 8));
                unread.setVisibility(View.GONE);
                iconBox.addView(unread, new FrameLayout.LayoutParams(-2, dp(16), Gravity.TOP | Gravity.END));
            }
            item.addView(iconBox, new LinearLayout.LayoutParams(dp(40), dp(26)));
            labels[i] = new TextView(activity);
            labels[i].setText(TABS[i]);
            labels[i].setTextSize(11);
            labels[i].setTextColor(gray());
            item.addView(labels[i]);
            nav.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        }
        // The badge is assigned once after the loop, because a final field cannot be set inside
        // it.
        badge = unread;
    }

    /**
     * The down-arrow suffix marks the store button as opening a picker.
     */
    void setStoreName(String name) { storeButton.setText(name + "  ⌄"); }

    void setVisible(boolean visible) {
        header.setVisibility(visible ? View.VISIBLE : View.GONE);
        nav.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void select(int tab) {
        for (int i = 0; i < TABS.length; i++) {
            // An index outside 0–4, such as -1, leaves every tab gray.
            int color = i == tab ? green() : gray();
            icons[i].setColor(color);
            labels[i].setTextColor(color);
            labels[i].setTypeface(null, i == tab ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    /** Drops what belongs to the signed-in account: store name, unread count and compare action. */
    void clear() {
        storeButton.setText("");
        setUnread(0);
        setCompareAction(null);
    }

    void setUnread(int count) {
        // Counts above 99 show "99+", and zero or less hides the badge; for example 150 shows
        // "99+".
        badge.setText(count > 99 ? "99+" : String.valueOf(count));
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    void setCompareAction(Runnable action) {
        compareAction = action;
        compare.setVisibility(action == null ? View.GONE : View.VISIBLE);
    }

    private Button button(String value, View.OnClickListener click) {
        // Minimum sizes, elevation and press animation are removed so these flat buttons fit the
        // 34dp header slots.
        Button b = new Button(activity); b.setText(value); b.setAllCaps(false); b.setTextSize(13); b.setTextColor(green()); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(dp(6), dp(4), dp(6), dp(4)); b.setStateListAnimator(null); b.setElevation(0);
        b.setBackground(shape(Color.WHITE, 10));
        b.setOnClickListener(click);
        return b;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d;
    }

    /**
     * Converts dp to pixels; at density 3.0, dp(10) gives 30.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private static int green() { return Color.rgb(0, 112, 92); }
    private static int gray() { return Color.rgb(112, 123, 128); }
}
