/*
 * Pins the date arithmetic of OwnerDashboardPeriod's static helpers against one fixed today,
 * Wednesday 13 March 2024. The helpers cover range refresh, presets, Monday-based calendar grids,
 * range validity, the comparison query, money formatting, weekly receipt sums and summary labels.
 * Each takes and returns ISO date strings or LocalDate values, so every expectation can be checked
 * by hand on a calendar.
 */
package com.alratix.owner;

import static com.alratix.owner.OwnerDashboardPeriod.*;
import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class OwnerDashboardPeriodTest {
    private static final String TODAY = "2024-03-13";

    /**
     * Joins a from/through pair as "from..through" so one assertEquals compares both ends.
     */
    private static String range(String[] range) {
        return range[0] + ".." + range[1];
    }

    @Test
    public void refreshedRangeResetsCustom() {
        // With the last argument true the old range is dropped for today; with false the range is
        // kept, and an empty end date is filled from the start date.
        assertEquals(TODAY + ".." + TODAY, range(refreshedRange("2024-03-01", "2024-03-05", TODAY, true)));
        assertEquals("2024-03-01..2024-03-01", range(refreshedRange("2024-03-01", "", TODAY, false)));
        assertEquals("2024-03-01..2024-03-05", range(refreshedRange("2024-03-01", "2024-03-05", TODAY, false)));
    }

    @Test
    public void presetsAndWeeksRunFromMonday() {
        // LAST_WEEK from Wednesday 13 March is Monday 4 to Sunday 10, and THIS_WEEK is Monday 11
        // to today. LAST_MONTH ends on 29 February because 2024 is a leap year. An unknown preset
        // falls back to today.
        String[] expected = {"2024-03-12..2024-03-12", "2024-03-04..2024-03-10", "2024-02-01..2024-02-29",
            "2024-03-11..2024-03-13", "2024-03-01..2024-03-13", TODAY + ".." + TODAY};
        String[] presets = {"YESTERDAY", "LAST_WEEK", "LAST_MONTH", "THIS_WEEK", "THIS_MONTH", "OTHER"};
        for (int i = 0; i < presets.length; i++) assertEquals(expected[i], range(preset(TODAY, presets[i])));
        // Sunday 10 March still belongs to the week that starts Monday 4, so weeks end on Sunday.
        assertEquals("2024-03-04..2024-03-10", range(currentWeek("2024-03-10")));
    }

    @Test
    public void calendarGridsAreWholeWeeks() {
        assertEquals(LocalDate.parse("2024-02-12"), calendarWindowStart("2024-03", "2024-03-10"));
        assertEquals(LocalDate.parse("2024-02-05"), calendarWindowStart("2024-02", "2024-03-10"));
        // March's grid starts Monday 26 February, the Monday on or before Friday 1 March.
        assertEquals(LocalDate.parse("2024-02-26"), monthStart("2024-03"));
        // March 2024 runs from 26 February to Sunday 31 March, which is five rows. September
        // starts on a Sunday and ends on a Monday, so it needs six.
        assertEquals(5, monthWeeks("2024-03"));
        assertEquals(6, monthWeeks("2024-09"));
        assertEquals("[2024-03]", calendarRefreshMonths(LocalDate.parse("2024-02-26"), 4).toString());
        // The week of 29 January goes to February, which holds its Thursday.
        assertEquals("[2024-02, 2024-03, 2024-04]", calendarRefreshMonths(LocalDate.parse("2024-01-29"), 10).toString());
    }

    @Test
    public void rangesAndComparisonPeriods() {
        // A span of exactly one year, 1 January 2024 to 1 January 2025, is still valid; one more
        // day, or a reversed range, is not.
        assertTrue(validRange("2024-01-01", "2025-01-01"));
        assertFalse(validRange("2024-01-01", "2025-01-02"));
        assertFalse(validRange("2024-01-02", "2024-01-01"));
        // The B period is the seven days just before A: A runs 8 to 14 March, so B runs 1 to 7
        // March.
        assertEquals("preset=CUSTOM&aFrom=2024-03-08&aThrough=2024-03-14&bFrom=2024-03-01&bThrough=2024-03-07",
                comparisonQuery("2024-03-08", "2024-03-14"));
    }

    @Test
    public void dailyMoneySignAndCents() {
        // Amounts are in cents. So -50 prints -0.50, 123400 drops its zero cents as 1,234, and
        // -123405 keeps them as -1,234.05.
        assertEquals("-0.50 1,234 -1,234.05", dailyMoney(-50) + " " + dailyMoney(123400) + " " + dailyMoney(-123405));
    }

    @Test
    public void weekReceiptsSumToBusinessDate() {
        Map<String, Long> days = new HashMap<>();
        // Day d of 4 to 10 March carries receipts d, so the sums can be checked by hand.
        for (int d = 4; d <= 10; d++) days.put(LocalDate.of(2024, 3, d).toString(), (long) d);
        // Sums run from the week start through the business date: 4+5+6 = 15. A date past the week
        // stops at Sunday: 4+…+10 = 49. A date before the start gives null.
        assertEquals(Long.valueOf(15), weekReceipts(days, "2024-03-04", "2024-03-06"));
        assertEquals(Long.valueOf(49), weekReceipts(days, "2024-03-04", "2024-03-20"));
        assertNull(weekReceipts(days, "2024-03-11", "2024-03-06"));
        // A missing figure for any summed day makes the whole result null rather than a partial
        // sum.
        days.put("2024-03-05", null);
        assertNull(weekReceipts(days, "2024-03-04", "2024-03-06"));
        // An overflowing sum must throw ArithmeticException rather than wrap to a negative total.
        days.put("2024-03-05", Long.MAX_VALUE);
        assertThrows(ArithmeticException.class, () -> weekReceipts(days, "2024-03-04", "2024-03-06"));
    }

    @Test
    public void labelsFollowTheirOrder() {
        // The labels are tried in a fixed order, so a range that fits several gets the first:
        // today alone is 今日, not 当日 or 本周.
        assertEquals("今日概况", label(TODAY, TODAY, TODAY));
        assertEquals("当日概况", label("2024-03-12", "2024-03-12", TODAY));
        assertEquals("本周概况", label("2024-04-01", "2024-04-07", "2024-04-07"));
        assertEquals("本月概况", label("2024-03-01", TODAY, TODAY));
        assertEquals("周概况", label("2024-03-04", "2024-03-10", TODAY));
        assertEquals("月度概况", label("2024-02-01", "2024-02-29", TODAY));
        assertEquals("时期概况", label("2024-03-02", "2024-03-05", TODAY));
    }
}
