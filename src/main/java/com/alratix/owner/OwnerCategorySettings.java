/*
 * Builds a panel for switching between system and merchant category modes and ticking which
 * categories show. The selections for both modes are read from the preference at construction and
 * then kept in memory. Switching mode fetches that mode's categories through the Loader, and each
 * response redraws the whole panel from the mode, categories and error fields. Saving writes the
 * active mode and the edited selections back to the preference, then runs the saved callback.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Panel for choosing the category mode and which categories are shown. */
final class OwnerCategorySettings extends LinearLayout {
    /**
     * success may receive null, which the panel treats as a failed read.
     */
    interface Loader {
        void load(String mode, Consumer<JSONArray> success, Consumer<String> failure);
    }

    private final OwnerCategoryPreference preference;
    private final Loader loader;
    private final Runnable saved;
    /**
     * Holds the selected keys for each mode. A null value means nothing was stored, so all
     * categories are visible.
     */
    private final Map<String, Set<String>> selections = new HashMap<>();
    private String mode;
    private JSONArray categories;
    private String error = "";
    private int ticket;

    OwnerCategorySettings(Context context, OwnerCategoryPreference preference,
                          Loader loader, Runnable saved) {
        super(context);
        this.preference = preference;
        this.loader = loader;
        this.saved = saved;
        mode = preference.mode();
        for (String value : new String[]{"SYSTEM", "MERCHANT"}) {
            selections.put(value, preference.selected(value));
        }
        setOrientation(VERTICAL);
        load();
    }

    private void load() {
        // Results from an older request are ignored once the mode changes again.
        int current = ++ticket;
        // Clearing categories shows the loading text and disables Save until this request answers.
        // For example, switching to SYSTEM and then MERCHANT issues tickets 1 and 2, and a late
        // reply for ticket 1 is dropped.
        categories = null;
        error = "";
        render();
        loader.load(mode, value -> {
            if (current != ticket) return;
            // A null success gets the fixed retry message instead of being shown as an empty list.
            if (value == null) error = "暂时无法读取分类，请重试";
            else categories = value;
            render();
        }, value -> {
            if (current == ticket) {
                error = value;
                render();
            }
        });
    }

    private void render() {
        // Every state change rebuilds all child views, so no view is ever updated in place.
        removeAllViews();
        TextView title = text("今日分类显示", 16);
        title.setTypeface(null, Typeface.BOLD);
        addView(title);
        LinearLayout modes = new LinearLayout(getContext());
        for (String value : new String[]{"SYSTEM", "MERCHANT"}) {
            Button choice = button(value.equals("SYSTEM") ? "系统分类" : "我的分类",
                    () -> { mode = value; load(); });
            choice.setSelected(value.equals(mode));
            if (value.equals(mode)) {
                choice.setTypeface(null, Typeface.BOLD);
                GradientDrawable active = new GradientDrawable();
                active.setColor(Color.rgb(233, 247, 241));
                active.setCornerRadius(dp(10));
                choice.setBackground(active);
            }
            // Zero width with weight 1 gives each mode button half of the row.
            modes.addView(choice, new LayoutParams(0, dp(48), 1));
        }
        addView(modes);
        if (categories == null) {
            addView(text(error.isEmpty() ? "正在读取分类…" : error, 13));
            if (!error.isEmpty()) addView(button("重试", this::load));
        } else {
            Set<String> selected = selections.get(mode);
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) continue;
                String key = category.optString("key");
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setText(category.optString("label"));
                checkBox.setTextSize(14);
                // The checked state is set before the listener is attached, so this initial value
                // does not count as a change.
                checkBox.setChecked(OwnerCategoryPreference.visible(category, selected));
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    Set<String> values = selections.get(mode);
                    if (values == null) {
                        // No stored selection means everything was visible; start from all keys.
                        values = new HashSet<>();
                        for (int c = 0; c < categories.length(); c++) {
                            JSONObject item = categories.optJSONObject(c);
                            if (item != null) values.add(item.optString("key"));
                        }
                        selections.put(mode, values);
                    }
                    // Only the in-memory map changes here; nothing is stored until Save is
                    // pressed.
                    if (checked) values.add(key); else values.remove(key);
                });
                addView(checkBox, new LayoutParams(-1, dp(48)));
            }
        }
        Button save = button("保存", () -> {
            // This matches the disabled state: Save does nothing while categories are loading or
            // after an error.
            if (categories == null) return;
            // The whole map is passed, so any edits made to the other mode before switching are
            // saved as well.
            preference.save(mode, selections);
            saved.run();
        });
        save.setEnabled(categories != null);
        LayoutParams saveParams = new LayoutParams(-1, dp(48));
        saveParams.topMargin = dp(16);
        addView(save, saveParams);
    }

    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextColor(Color.rgb(0, 112, 92));
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setStateListAnimator(null);
        button.setElevation(0);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.rgb(21, 32, 39));
        view.setPadding(0, dp(10), 0, dp(10));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels, e.g. 48 at a density of 2.75 gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
