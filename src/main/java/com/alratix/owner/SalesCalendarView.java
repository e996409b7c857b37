/*
 * Shows a calendar of daily net receipts as a grid with one column per week and one row per
 * weekday, each column topped by a week total, and lets the user page by month or by week and pick
 * a day or a week. Monthly JSON responses are fetched through the Reader, cached in months, and
 * merged by calendarDays into a date-keyed map that draw turns into views. draw rebuilds every
 * view and registers day cells and week columns in dayCells and weekBlocks, which updateSelection
 * then restyles in place for the selected range. Each load bumps ticket so that callbacks from
 * older loads are ignored, and clicked cells report inclusive ISO date ranges through Selection.
 */
package com.alratix.owner;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class SalesCalendarView extends LinearLayout {
    /**
     * Source of month data, called with a query of the form "month=YYYY-MM"; success may deliver
     * null, which load treats like a failed read.
     */
    interface Reader {
        void read(String query, boolean refresh, Consumer<JSONObject> success, Consumer<String> failure);
    }
    /**
     * Receives the inclusive first and last ISO dates of a clicked day or week.
     */
    interface Selection {
        void select(String from, String through);
    }

    private final Reader reader;
    private final Selection selection;
    private final Runnable choosePeriod;
    /**
     * ISO date string; its first seven characters are taken as the year-month, so it must start
     * with "YYYY-MM".
     */
    private String today;
    private String currentMonth;
    /**
     * Year-month currently shown in the header, which can differ from the months the week window
     * spans.
     */
    private String month;
    /**
     * First day of the visible window; together with weekCount it fixes which days are drawn.
     */
    private LocalDate windowFrom;
    private int weekCount;
    /**
     * Inclusive selected range as ISO strings; empty strings mean nothing is selected.
     */
    private String selectedFrom = "";
    private String selectedThrough = "";
    private boolean loading;
    private String error = "";
    /**
     * Generation counter: every load increments it, and callbacks carrying an older value return
     * without touching state.
     */
    private int ticket;
    /**
     * Days whose known receipts are exactly zero, refilled by each draw so updateSelection can
     * give them the faint amount color.
     */
    private final Set<String> zeroDays = new HashSet<>();
    /**
     * Cached responses keyed by year-month; insertion order matters because calendarDays lets the
     * most recently stored month win on duplicate dates.
     */
    private final LinkedHashMap<String, JSONObject> months = new LinkedHashMap<>();
    /**
     * Both maps are keyed by ISO date and are filled only by draw; updateSelection walks them, so
     * they must match the views currently shown.
     */
    private final TreeMap<String, LinearLayout> dayCells = new TreeMap<>();
    private final TreeMap<String, LinearLayout> weekBlocks = new TreeMap<>();

    /**
     * Starts on today's month with the default window and forces a refresh read right away.
     */
    SalesCalendarView(Context context, String today, Reader reader, Selection selection, Runnable choosePeriod) {
        super(context);
        setOrientation(VERTICAL);
        this.reader = reader;
        this.selection = selection;
        this.choosePeriod = choosePeriod;
        this.today = today;
        currentMonth = today.substring(0, 7);
        month = currentMonth;
        resetWindow();
        load(true);
    }

    boolean loading() {
        return loading;
    }

    /**
     * Only when the view was still on the current month with the trailing-weeks window does it
     * move along to the new day; a user who navigated elsewhere stays put, but the data is
     * refreshed either way.
     */
    void refresh(String newToday) {
        // Must be computed before today changes, because trailingWeeksStart depends on the old
        // today.
        boolean followed = month.equals(currentMonth) && windowFrom.equals(OwnerDashboardPeriod.trailingWeeksStart(today));
        today = newToday;
        currentMonth = newToday.substring(0, 7);
        if (followed) {
            month = currentMonth;
            resetWindow();
        }
        load(true);
    }

    void setSelectedRange(String from, String through) {
        setSelectedRange(from, through, false);
    }

    /**
     * The range is only moved into view when it shares no day with the visible window; a partly
     * visible range leaves the window alone.
     */
    void setSelectedRange(String from, String through, boolean forceFresh) {
        // An identical range is a no-op unless forceFresh demands a reload.
        if (!forceFresh && from.equals(selectedFrom) && through.equals(selectedThrough)) return;
        selectedFrom = from;
        selectedThrough = through;
        // ISO date strings compare in calendar order, so this checks that the range ends before
        // the window or starts after it.
        boolean outsideWindow = through.compareTo(windowFrom.toString()) < 0
            || from.compareTo(windowThrough().toString()) > 0;
        if (outsideWindow) {
            month = from.substring(0, 7);
            windowFrom = OwnerDashboardPeriod.trailingWeeksStart(from);
        }
        // Only reload when forced or the selection leaves the visible window;
        // otherwise just restyle the existing cells.
        if (forceFresh || outsideWindow) load(forceFresh);
        else updateSelection();
    }

    /**
     * Jumps back to today's month and trailing window without a forced refresh, so cached months
     * are reused.
     */
    void showCurrentWeek() {
        LocalDate currentStart = OwnerDashboardPeriod.trailingWeeksStart(today);
        if (month.equals(currentMonth) && windowFrom.equals(currentStart)) return;
        month = currentMonth;
        windowFrom = currentStart;
        load(false);
    }

    /**
     * Restores the default week count as well, so any window change made elsewhere is discarded.
     */
    private void resetWindow() {
        windowFrom = OwnerDashboardPeriod.calendarWindowStart(month, today);
        weekCount = OwnerDashboardPeriod.CALENDAR_WEEKS;
    }

    /**
     * Last visible day, inclusive: for weekCount 6 it is windowFrom plus 42 days minus one, 42
     * days in total.
     */
    private LocalDate windowThrough() {
        return windowFrom.plusWeeks(weekCount).minusDays(1);
    }

    private void moveMonth(String nextMonth) {
        // The string bounds keep every year four digits long, so the lexicographic ISO comparisons
        // used throughout stay in date order.
        if (nextMonth.compareTo("0001-01") < 0 || nextMonth.compareTo("9998-12") > 0) return;
        month = nextMonth;
        resetWindow();
        load(false);
    }

    private void moveWeek(int offset) {
        LocalDate nextStart = windowFrom.plusWeeks(offset);
        // Same four-digit year limit as moveMonth, checked at both ends of the shifted window.
        if (nextStart.getYear() < 1 || nextStart.plusWeeks(weekCount).getYear() > 9998) return;
        windowFrom = nextStart;
        load(false);
    }

    /**
     * refresh re-reads the months chosen by calendarRefreshMonths; otherwise only the shown month
     * is read when the cache is empty, or else the months of visible days that have no cached
     * entry. With nothing to request it just redraws.
     */
    private void load(boolean refresh) {
        // Captured per call so the callbacks below can tell whether a newer load has started
        // since.
        int current = ++ticket;
        error = "";
        Set<String> requests = new TreeSet<>();
        TreeMap<String, JSONObject> existingDays = calendarDays();
        if (refresh) {
            // A refresh re-reads every month the window touches, not only the
            // days that lack a cached value.
            requests.addAll(OwnerDashboardPeriod.calendarRefreshMonths(
                windowFrom, weekCount));
        } else if (months.isEmpty()) {
            requests.add(month);
        } else {
            // Walks every visible day, and the TreeSet collapses them to distinct months, so a
            // six-week window spanning two months yields at most two requests.
            for (LocalDate day = windowFrom; !day.isAfter(windowThrough()); day = day.plusDays(1)) {
                if (!existingDays.containsKey(day.toString())) {
                    requests.add(YearMonth.from(day).toString());
                }
            }
        }
        // Drawn before any request is sent, so the loading text shows and the week buttons are
        // disabled while reads are pending.
        loading = !requests.isEmpty();
        draw();
        if (requests.isEmpty()) return;
        // Shared by all callbacks of this load; the load counts as finished once every requested
        // month has answered, whether it succeeded or failed.
        Set<String> completed = new HashSet<>();
        for (String requestMonth : requests) reader.read("month=" + requestMonth, refresh, result -> {
            // A response from an older load must not overwrite the state of the current one.
            if (current != ticket) return;
            // Snapshot of what is on screen, so the view is redrawn only if this response changes
            // something visible.
            boolean oldLoading = loading;
            String oldError = error;
            String oldWindow = calendarDays().subMap(
                windowFrom.toString(),
                true,
                windowThrough().toString(),
                true
            ).toString();
            if (result != null) {
                // Removing before putting moves the month to the end of the insertion order, so
                // its days override older duplicates in calendarDays.
                months.remove(requestMonth);
                months.put(requestMonth, result);
            } else {
                error = "暂时无法读取日历，请重试";
            }
            completed.add(requestMonth);
            // When the last response arrives without errors but either edge of the window still
            // has no data, a follow-up load fetches the missing months; that load draws itself,
            // hence the early return.
            if (completed.size() == requests.size()) {
                loading = false;
                if (error.isEmpty() && (
                    calendarDays().get(windowFrom.toString()) == null
                        || calendarDays().get(windowThrough().toString()) == null
                )) {
                    load(false);
                    return;
                }
            }
            // Responses for months outside the window, or that repeat cached values, leave this
            // string unchanged and skip a full rebuild.
            String newWindow = calendarDays().subMap(
                windowFrom.toString(),
                true,
                windowThrough().toString(),
                true
            ).toString();
            if (
                !oldWindow.equals(newWindow)
                    || oldLoading != loading
                    || !oldError.equals(error)
            ) {
                draw();
            }
        }, message -> {
            // Failures always redraw so the message and the retry button appear; a later failure's
            // message replaces an earlier one.
            if (current != ticket) return;
            error = message;
            completed.add(requestMonth);
            if (completed.size() == requests.size()) loading = false;
            draw();
        });
    }

    /**
     * DatePickerDialog counts months from zero, hence the minus one here and the plus one in the
     * callback; the chosen day is ignored.
     */
    private void chooseMonth() {
        LocalDate base = YearMonth.parse(month).atDay(1);
        DatePickerDialog picker = new DatePickerDialog(getContext(),
            (view, year, monthIndex, day) -> moveMonth(YearMonth.of(year, monthIndex + 1).toString()),
            base.getYear(), base.getMonthValue() - 1, 1);
        picker.show();
    }

    /**
     * Rebuilds the whole view tree from the cache; the registries are cleared first because they
     * must refer only to the cells created below.
     */
    private void draw() {
        long traceStart = OwnerReadTrace.start();
        dayCells.clear();
        weekBlocks.clear();
        zeroDays.clear();
        removeAllViews();
        LinearLayout frame = card();
        // Let children draw into the card's padding.
        frame.setClipToPadding(false);
        addView(frame);

        LinearLayout title = row();
        title.addView(bold("净实收日历", 18), new LayoutParams(0, dp(34), 1));
        title.addView(button("选择时期 ⌄", v -> choosePeriod.run()),
            new LayoutParams(dp(104), dp(34)));
        frame.addView(title);

        LinearLayout nav = row();
        Button previous = button("‹", v -> moveMonth(YearMonth.parse(month).minusMonths(1).toString()));
        previous.setContentDescription("上个月");
        nav.addView(previous, new LayoutParams(dp(38), dp(34)));
        nav.addView(button(month.replace("-", "年") + "月 ⌄", v -> chooseMonth()),
            new LayoutParams(0, dp(34), 1));
        Button next = button("›", v -> moveMonth(YearMonth.parse(month).plusMonths(1).toString()));
        next.setContentDescription("下个月");
        nav.addView(next, new LayoutParams(dp(38), dp(34)));
        frame.addView(nav);

        // A weekday label column on the left, then one column per week.
        LinearLayout weekGrid = row();
        weekGrid.setGravity(Gravity.TOP);
        LayoutParams gridParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        // A negative margin shifts the grid into the card's left padding, which only shows because
        // clipping to padding is off.
        gridParams.leftMargin = dp(-8);
        frame.addView(weekGrid, gridParams);
        LinearLayout weekdayColumn = column();
        // Spacer with the same height as each week summary.
        weekdayColumn.addView(new View(getContext()), new LayoutParams(
            LayoutParams.MATCH_PARENT,
            dp(70)
        ));
        // The spacer is 70dp and each label 50dp, matching the week summary and day cell heights
        // so labels line up with their rows.
        weekGrid.addView(weekdayColumn, new LayoutParams(dp(16), LayoutParams.WRAP_CONTENT));
        String[] chineseWeekdays = new String[] { "一", "二", "三", "四", "五", "六", "日" };
        for (int weekday = 1; weekday <= 7; weekday++) {
            TextView weekdayLabel = label(chineseWeekdays[weekday - 1], 10, gray());
            weekdayLabel.setContentDescription("周" + chineseWeekdays[weekday - 1]);
            weekdayLabel.setGravity(Gravity.CENTER);
            weekdayColumn.addView(weekdayLabel, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(50)
            ));
        }
        // Days with a null netReceiptsCents are left out, so weekReceipts sees them as unknown
        // rather than zero.
        TreeMap<String, JSONObject> days = calendarDays();
        Map<String, Long> dailyNetReceipts = new HashMap<>();
        for (Map.Entry<String, JSONObject> day : days.entrySet()) {
            if (!day.getValue().isNull("netReceiptsCents")) {
                dailyNetReceipts.put(day.getKey(), day.getValue().optLong("netReceiptsCents"));
            }
        }
        for (int offset = 0; offset < weekCount; offset++) {
            LocalDate weekStart = windowFrom.plusWeeks(offset);
            String weekFrom = weekStart.toString();
            String weekThrough = weekStart.plusDays(6).toString();
            // A week starting after today shows a dash and cannot be clicked; one that started on
            // or before today can still be selected if its total is known.
            boolean weekInFuture = weekFrom.compareTo(today) > 0;
            LinearLayout column = column();
            weekBlocks.put(weekFrom, column);
            Long weeklyReceipts = OwnerDashboardPeriod.weekReceipts(
                dailyNetReceipts,
                weekFrom,
                today
            );
            boolean knownWeeklyReceipts = weeklyReceipts != null;

            LinearLayout weekSummary = column();
            weekSummary.setGravity(Gravity.CENTER);
            weekSummary.setPadding(dp(7), dp(3), dp(7), dp(3));
            TextView range = label(
                shortDate(weekFrom) + "\n" + shortDate(weekThrough),
                9,
                Color.rgb(21, 32, 39)
            );
            range.setGravity(Gravity.CENTER);
            weekSummary.addView(range, new LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
            TextView weeklyAmount = bold(
                !weekInFuture && knownWeeklyReceipts
                    ? money(weeklyReceipts) : "—",
                15
            );
            weeklyAmount.setTextColor(green());
            fit(weeklyAmount, 15);
            weeklyAmount.setGravity(Gravity.CENTER);
            weekSummary.addView(weeklyAmount, new LayoutParams(LayoutParams.MATCH_PARENT, dp(28)));
            // A disabled summary does not deliver clicks, so the listener set next only fires for
            // past weeks with a known total.
            weekSummary.setEnabled(!weekInFuture && knownWeeklyReceipts);
            weekSummary.setOnClickListener(v -> selection.select(weekFrom, weekThrough));
            weekSummary.setContentDescription(
                weekFrom + " 至 " + weekThrough + " 周净实收 "
                    + (!weekInFuture && knownWeeklyReceipts
                        ? money(weeklyReceipts) : "—")
            );
            column.addView(weekSummary, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                dp(70)
            ));

            // Child order matters: updateSelection reads child 0 as the day number and child 1 as
            // the amount.
            for (int dayOffset = 0; dayOffset < 7; dayOffset++) {
                String iso = weekStart.plusDays(dayOffset).toString();
                JSONObject item = days.get(iso);
                boolean futureDay = iso.compareTo(today) > 0;
                boolean inShownMonth = iso.substring(0, 7).equals(month);
                boolean isToday = iso.equals(today);

                LinearLayout dayCell = column();
                dayCells.put(iso, dayCell);
                dayCell.setGravity(Gravity.CENTER);
                dayCell.setPadding(dp(7), dp(3), dp(7), dp(3));
                // Strips leading zeros, so a date ending in "-03-07" is labeled "3/7".
                TextView dayNumber = label(
                    Integer.parseInt(iso.substring(5, 7)) + "/"
                        + Integer.parseInt(iso.substring(8)),
                    11,
                    futureDay ? Color.rgb(198, 207, 214)
                        : !inShownMonth ? gray() : isToday ? green() : Color.BLACK
                );
                if (isToday) dayNumber.setTypeface(null, android.graphics.Typeface.BOLD);
                dayNumber.setGravity(Gravity.RIGHT);
                dayCell.addView(dayNumber, new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    dp(16)
                ));

                // Future days never count as known, even if the response carries a value for them.
                boolean knownReceipts = !futureDay && item != null
                    && !item.isNull("netReceiptsCents");
                boolean zeroConfirmed = knownReceipts
                    && item.optLong("netReceiptsCents") == 0;
                if (zeroConfirmed) zeroDays.add(iso);
                // The accessible description uses full two-decimal money, while the visible text
                // uses dailyMoney's format.
                String dayAmount = knownReceipts
                    ? money(item.optLong("netReceiptsCents")) : "—";
                TextView amount = bold(
                    futureDay
                        ? ""
                        : knownReceipts
                            ? OwnerDashboardPeriod.dailyMoney(
                                item.optLong("netReceiptsCents")
                            )
                            : "—",
                    17
                );
                amount.setTextColor(!inShownMonth ? gray() : zeroConfirmed ? faint() : green());
                fit(amount, 17);
                amount.setGravity(Gravity.CENTER);
                dayCell.addView(amount, new LayoutParams(LayoutParams.MATCH_PARENT, dp(26)));
                dayCell.setContentDescription(iso + " 净实收 " + dayAmount);
                dayCell.setEnabled(!futureDay);
                dayCell.setOnClickListener(v -> selection.select(iso, iso));
                column.addView(dayCell, new LayoutParams(LayoutParams.MATCH_PARENT, dp(50)));
            }
            weekGrid.addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }

        LinearLayout weekNav = row();
        Button previousWeek = button("‹ 前移一周", v -> moveWeek(-1));
        Button nextWeek = button("后移一周 ›", v -> moveWeek(1));
        // Shifting weeks while a load is pending would only start another load, so the buttons
        // wait for it to finish.
        previousWeek.setEnabled(!loading);
        nextWeek.setEnabled(!loading);
        weekNav.addView(previousWeek, new LayoutParams(0, dp(32), 1));
        weekNav.addView(nextWeek, new LayoutParams(0, dp(32), 1));
        frame.addView(weekNav);

        if (loading) {
            TextView loadingText = label("正在读取日历…", 11, gray());
            frame.addView(loadingText);
        } else if (!error.isEmpty()) {
            frame.addView(label(error, 11, gray()));
            // Retry does not force a refresh; it requests only the months whose visible days are
            // still missing.
            Button retry = button("重试", v -> load(false));
            frame.addView(retry);
        }
        // Applies the selection styling to the freshly built cells, which were created with
        // default colors and sizes.
        updateSelection();
        OwnerReadTrace.end("render", "calendar", traceStart,
            weekCount * 7);
    }

    /**
     * Restyles the existing views without rebuilding them; when selectedFrom is empty no week
     * matches and no day falls in range, since only the empty string is at most "".
     */
    private void updateSelection() {
        String selectedWeek = selectedFrom.isEmpty()
            ? ""
            : OwnerDashboardPeriod.monday(LocalDate.parse(selectedFrom)).toString();
        boolean singleDay = selectedFrom.equals(selectedThrough);

        // Each week column is a LinearLayout whose child 0 is the summary, and the summary's
        // children are the range label then the amount.
        for (Map.Entry<String, LinearLayout> entry : weekBlocks.entrySet()) {
            boolean selectedWeekBlock = entry.getKey().equals(selectedWeek);
            LinearLayout column = entry.getValue();
            LayoutParams params = (LayoutParams)column.getLayoutParams();
            // A selected week is widened to 1.15 times the width of the other columns, with larger
            // text to match.
            params.weight = selectedWeekBlock ? 1.15f : 1f;
            column.setLayoutParams(params);
            column.setBackground(shape(
                selectedWeekBlock ? Color.rgb(237, 248, 244) : Color.WHITE,
                0
            ));

            LinearLayout weekSummary = (LinearLayout)column.getChildAt(0);
            TextView range = (TextView)weekSummary.getChildAt(0);
            range.setTextSize(selectedWeekBlock ? 12f : 9f);
            fit(
                (TextView)weekSummary.getChildAt(1),
                selectedWeekBlock ? 25 : 15
            );
            // The summary itself is marked selected only when the range is exactly that
            // Monday-started week, not a single day inside it.
            boolean selectedWeekSummary = entry.getKey().equals(selectedFrom)
                && LocalDate.parse(entry.getKey())
                    .plusDays(6)
                    .toString()
                    .equals(selectedThrough);
            weekSummary.setSelected(selectedWeekSummary);
        }

        for (Map.Entry<String, LinearLayout> entry : dayCells.entrySet()) {
            String iso = entry.getKey();
            LinearLayout dayCell = entry.getValue();
            // Inclusive string comparison; with a single-day selection exactly one cell matches.
            boolean selectedDay = iso.compareTo(selectedFrom) >= 0
                && iso.compareTo(selectedThrough) <= 0;
            boolean inSelectedWeek = OwnerDashboardPeriod.monday(LocalDate.parse(iso))
                .toString()
                .equals(selectedWeek);
            boolean solidSelectedDay = singleDay && selectedDay;
            boolean inShownMonth = iso.substring(0, 7).equals(month);
            boolean isToday = iso.equals(today);
            boolean futureDay = iso.compareTo(today) > 0;
            dayCell.setSelected(selectedDay);
            // Priority: future days stay white, a single selected day turns solid green, days in
            // the selected week or range get the light tint, the rest stay white.
            dayCell.setBackground(shape(
                futureDay
                    ? Color.WHITE
                    : solidSelectedDay
                        ? green()
                        : inSelectedWeek || selectedDay
                            ? Color.rgb(237, 248, 244)
                            : Color.WHITE,
                0
            ));
            TextView dayNumber = (TextView)dayCell.getChildAt(0);
            TextView amount = (TextView)dayCell.getChildAt(1);
            dayNumber.setTextSize(inSelectedWeek ? 12f : 9f);
            dayNumber.setTextColor(
                solidSelectedDay
                    ? Color.WHITE
                    : futureDay
                        ? Color.rgb(198, 207, 214)
                    : !inShownMonth ? gray() : isToday ? green() : Color.BLACK
            );
            dayNumber.setTypeface(
                null,
                solidSelectedDay || isToday ? Typeface.BOLD : Typeface.NORMAL
            );
            amount.setTextColor(
                solidSelectedDay
                    ? Color.WHITE
                    : !inShownMonth
                        ? gray()
                        : zeroDays.contains(iso) ? faint() : green()
            );
            fit(amount, inSelectedWeek ? 25 : 17);
        }
    }

    /**
     * Flattens the "days" arrays of all cached months into one date-ordered map; months or entries
     * that are not JSON arrays or objects are skipped.
     */
    private TreeMap<String, JSONObject> calendarDays() {
        TreeMap<String, JSONObject> days = new TreeMap<>();
        for (JSONObject monthly : months.values()) {
            JSONArray array = monthly.optJSONArray("days");
            if (array == null) continue;
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                // A date repeated in a later-stored month replaces the earlier entry.
                if (item != null) days.put(item.optString("date"), item);
            }
        }
        return days;
    }

    private LinearLayout column() {
        LinearLayout answer = new LinearLayout(getContext());
        answer.setOrientation(VERTICAL);
        return answer;
    }

    private LinearLayout row() {
        LinearLayout answer = column();
        answer.setOrientation(HORIZONTAL);
        answer.setGravity(Gravity.CENTER_VERTICAL);
        return answer;
    }

    private LinearLayout card() {
        LinearLayout answer = column();
        answer.setPadding(dp(10), dp(8), dp(10), dp(8));
        answer.setBackground(shape(Color.WHITE, 14));
        LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, dp(4), 0, dp(4));
        answer.setLayoutParams(params);
        return answer;
    }

    private TextView label(String text, int size, int color) {
        TextView answer = new TextView(getContext());
        answer.setText(text);
        answer.setTextSize(size);
        answer.setTextColor(color);
        answer.setIncludeFontPadding(false);
        return answer;
    }

    private TextView bold(String text, int size) {
        TextView answer = label(text, size, Color.rgb(21, 32, 39));
        answer.setTypeface(null, android.graphics.Typeface.BOLD);
        return answer;
    }

    /**
     * Minimum sizes are cleared so the fixed layout params set by the callers decide the button
     * size.
     */
    private Button button(String text, View.OnClickListener listener) {
        Button answer = new Button(getContext());
        answer.setText(text);
        answer.setTextSize(12);
        answer.setTextColor(green());
        answer.setAllCaps(false);
        answer.setMinWidth(0);
        answer.setMinimumWidth(0);
        answer.setMinHeight(0);
        answer.setMinimumHeight(0);
        answer.setPadding(dp(5), 0, dp(5), 0);
        answer.setBackground(shape(Color.WHITE, 12));
        // Clearing the state list animator drops the default press elevation animation, keeping
        // the buttons flat.
        answer.setStateListAnimator(null);
        answer.setOnClickListener(listener);
        return answer;
    }

    /**
     * Rounded rectangle with a light 1dp border; radius 0 gives the square cell backgrounds.
     */
    private GradientDrawable shape(int fill, int radius) {
        GradientDrawable answer = new GradientDrawable();
        answer.setColor(fill);
        answer.setCornerRadius(dp(radius));
        answer.setStroke(dp(1), Color.rgb(230, 233, 237));
        return answer;
    }

    /**
     * Limiting the text to one line with scrolling off makes auto-size shrink the text to fit the
     * width rather than wrap it.
     */
    private void fit(TextView view, int maxSize) {
        view.setMaxLines(1);
        view.setHorizontallyScrolling(false);
        // Text shrinks in 1sp steps from maxSize down to 1sp to stay on one line.
        view.setAutoSizeTextTypeUniformWithConfiguration(1, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Converts dp to pixels with rounding, e.g. 34dp at density 2.75 is 93.5 and becomes 94
     * pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private int green() { return Color.rgb(0, 112, 92); }
    private int gray() { return Color.rgb(112, 123, 128); }
    private int faint() { return Color.rgb(176, 188, 195); }
    /**
     * Drops the year and its dash, turning "YYYY-MM-DD" into "MM/DD"; strings shorter than ten
     * characters are returned unchanged.
     */
    private String shortDate(String value) { return value.length() >= 10 ? value.substring(5).replace('-', '/') : value; }
    /**
     * Formats cents as units with grouping and two decimals, e.g. 123456 becomes "1,234.56" and -5
     * becomes "-0.05".
     */
    private String money(long cents) { return String.format(Locale.US, "%,.2f", cents / 100d); }
}
