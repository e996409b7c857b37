/*
 * Turns yyyy-MM-dd date strings and yyyy-MM month strings into dashboard ranges, calendar windows,
 * comparison queries, labels and money text. All week arithmetic goes through monday, so every
 * week runs Monday to Sunday. Ranges travel as two-element from/through arrays of ISO strings,
 * which refreshedRange, currentWeek and preset build and validRange checks. monthStart and
 * monthWeeks describe a month's calendar grid, and calendarRefreshMonths reuses them to find which
 * months' grids cover a run of weeks. Nothing is kept between calls, and malformed strings make
 * the LocalDate or YearMonth parsers throw.
 */
package com.alratix.owner;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/// Pure business-calendar logic for the owner dashboard.
final class OwnerDashboardPeriod {

    /**
     * The trailing window holds this many weeks, so trailingWeeksStart steps back one fewer
     * because the anchor week is the last of them.
     */
    static final int CALENDAR_WEEKS = 4;

    static String[] refreshedRange(String from, String through, String today, boolean custom) {
        // A custom selection or a blank start collapses to today alone; otherwise a blank end
        // means the single day from, so from set and through empty gives {from, from}.
        return custom || from.isEmpty()
                ? new String[]{today, today}
                : new String[]{from, through.isEmpty() ? from : through};
    }

    /// Monday is day 1 of the ISO week regardless of locale.
    static LocalDate monday(LocalDate date) {
        // getValue runs from 1 for Monday to 7 for Sunday, so a Wednesday steps back 2 days and a
        // Monday stays put.
        return date.minusDays(date.getDayOfWeek().getValue() - 1L);
    }

    /// The Monday-Sunday week containing today.
    static String[] currentWeek(String today) {
        LocalDate start = monday(LocalDate.parse(today));
        return new String[]{start.toString(), start.plusDays(6).toString()};
    }

    /// Monday that starts the trailing four-week window ending with the given date's week.
    static LocalDate trailingWeeksStart(String businessDate) {
        return monday(LocalDate.parse(businessDate)).minusWeeks(CALENDAR_WEEKS - 1L);
    }

    static LocalDate calendarWindowStart(String month, String today) {
        // month is a yyyy-MM month. A month other than today's month anchors on its
        // last day, so the window ends with that month's final week.
        boolean completeChosenMonth = !month.equals(today.substring(0, 7));
        String anchor = completeChosenMonth ? YearMonth.parse(month).atEndOfMonth().toString() : today;
        return trailingWeeksStart(anchor);
    }

    static String[] preset(String today, String preset) {
        LocalDate now = LocalDate.parse(today);
        LocalDate from = now;
        LocalDate through = now;
        // An unrecognised preset name matches no case and returns {today, today}; THIS_WEEK and
        // THIS_MONTH keep today as their end.
        switch (preset) {
            case "YESTERDAY" -> from = through = now.minusDays(1);
            case "LAST_WEEK" -> {
                from = monday(now).minusWeeks(1);
                through = from.plusDays(6);
            }
            case "LAST_MONTH" -> {
                // YearMonth carries the year over, so in January this gives December of the year
                // before.
                YearMonth month = YearMonth.from(now).minusMonths(1);
                from = month.atDay(1);
                through = month.atEndOfMonth();
            }
            case "THIS_WEEK" -> from = monday(now);
            case "THIS_MONTH" -> from = now.withDayOfMonth(1);
            default -> {
            }
        }
        return new String[]{from.toString(), through.toString()};
    }

    static LocalDate monthStart(String month) {
        // The grid starts on the Monday on or before the 1st, which can fall in the previous
        // month.
        return monday(YearMonth.parse(month).atDay(1));
    }

    static int monthWeeks(String month) {
        YearMonth yearMonth = YearMonth.parse(month);
        // Both ends are Mondays, so the gap is whole weeks, and the +1 counts the week holding the
        // last day: a 28-day month starting on a Monday gives 21 days, 3 weeks, 4 rows.
        long days = ChronoUnit.DAYS.between(monthStart(month), monday(yearMonth.atEndOfMonth()));
        return (int) (days / 7L) + 1;
    }

    /// Months whose calendar grids together cover every week from the given date onwards.
    static Set<String> calendarRefreshMonths(LocalDate latestDate, int touchedWeeks) {
        Set<String> months = new TreeSet<>();
        // Seeds the set with the month near the middle of the span; the long division makes 4
        // weeks give 14 days and 3 weeks give 10.
        months.add(YearMonth.from(latestDate.plusDays(7L * touchedWeeks / 2)).toString());
        LocalDate weekStart = latestDate;
        LocalDate end = weekStart.plusWeeks(touchedWeeks);
        // Runs touchedWeeks times from latestDate, which need not be a Monday; a zero or negative
        // count skips the loop and returns only the seeded month.
        while (weekStart.isBefore(end)) {
            boolean known = false;
            for (String month : months) {
                LocalDate start = monthStart(month);
                LocalDate after = start.plusWeeks(monthWeeks(month));
                if (!weekStart.isBefore(start) && weekStart.isBefore(after)) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                // An uncovered week adds the month of its date plus three days, the Thursday when
                // weekStart is a Monday. This runs after the inner loop has ended, so the set is
                // never changed while it is being iterated.
                months.add(YearMonth.from(weekStart.plusDays(3)).toString());
            }
            weekStart = weekStart.plusWeeks(1);
        }
        return months;
    }

    static boolean validRange(String from, String through) {
        long days = ChronoUnit.DAYS.between(LocalDate.parse(from), LocalDate.parse(through));
        // Accepts through on or after from and at most 366 days later, up to 367 days counted
        // inclusively.
        return days >= 0 && days <= 366;
    }

    static String comparisonQuery(String selectedFrom, String selectedThrough) {
        LocalDate from = LocalDate.parse(selectedFrom);
        LocalDate through = LocalDate.parse(selectedThrough);
        long inclusiveDays = ChronoUnit.DAYS.between(from, through) + 1;
        // Period B has the same length and ends the day before A starts: a 7-day A from a Monday
        // gives B from the previous Monday through the Sunday just before A.
        return "preset=CUSTOM"
                + "&aFrom=" + from + "&aThrough=" + through
                + "&bFrom=" + from.minusDays(inclusiveDays)
                + "&bThrough=" + from.minusDays(1);
    }

    static String dailyMoney(long cents) {
        long whole = cents / 100;
        // Math.abs is needed because % keeps the sign of cents.
        long fraction = Math.abs(cents % 100);
        if (fraction == 0) return String.format(Locale.US, "%,d", whole);
        // The sign is written separately because whole is 0 for amounts under one unit: -50 gives
        // "-0.50", 123456 gives "1,234.56", and 100000 takes the branch above as "1,000".
        return String.format(Locale.US, "%s%,d.%02d", cents < 0 ? "-" : "",
                Math.abs(whole), fraction);
    }

    /// Sums the daily buckets from Monday through the business date; null when Monday is later or a day is missing.
    static Long weekReceipts(Map<String, Long> buckets, String monday, String businessDate) {
        // ISO date strings sort as text in date order, which both compareTo checks here rely on.
        if (monday.compareTo(businessDate) > 0) return null;
        LocalDate date = LocalDate.parse(monday);
        LocalDate sunday = date.plusDays(6);
        long total = 0;
        while (!date.isAfter(sunday)) {
            String day = date.toString();
            // Days after businessDate are skipped, so a week in progress sums only its elapsed
            // days; addExact throws ArithmeticException instead of wrapping on overflow.
            if (day.compareTo(businessDate) <= 0) {
                Long amount = buckets.get(day);
                if (amount == null) return null;
                total = Math.addExact(total, amount);
            }
            date = date.plusDays(1);
        }
        return total;
    }

    static String label(String from, String through, String today) {
        // A single day is checked first, so on a Monday the this-week range gets a day label.
        if (from.equals(through)) return from.equals(today) ? "今日概况" : "当日概况";
        LocalDate start = LocalDate.parse(from);
        LocalDate end = LocalDate.parse(through);
        LocalDate now = LocalDate.parse(today);
        // Checks go from most to least specific: on a Sunday the current week also passes the
        // generic Monday-to-Sunday test, and this earlier match wins.
        if (start.equals(monday(now)) && end.equals(now)) return "本周概况";
        if (start.equals(now.withDayOfMonth(1)) && end.equals(now)) return "本月概况";
        if (start.getDayOfWeek().getValue() == 1 && end.equals(start.plusDays(6))) return "周概况";
        if (start.getDayOfMonth() == 1 && end.equals(YearMonth.from(start).atEndOfMonth())) return "月度概况";
        return "时期概况";
    }
}
