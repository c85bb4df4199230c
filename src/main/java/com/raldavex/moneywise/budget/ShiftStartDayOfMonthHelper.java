package com.raldavex.moneywise.budget;

import java.util.Calendar;
import java.util.Date;

/**
 * Monthly budget periods that start on day getShiftMonthStart() of a month, e.g. 25 gives the 25th
 * to the 24th of the next month. A start day past a month's end means that month's last day.
 */
public class ShiftStartDayOfMonthHelper {

    /** First day (00:00:00.000) of the period that holds viewDate */
    public static Date getStartDate(BudgetDO budget, Date viewDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(viewDate);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // The start day is clamped, e.g. 31 gives the 28th or 29th in February.
        setStartDay(cal, budget.getShiftMonthStart());
        if (day < cal.get(Calendar.DAY_OF_MONTH)) {
            // viewDate is before this month's start: the period began last month
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.add(Calendar.MONTH, -1);
            setStartDay(cal, budget.getShiftMonthStart());
        }
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /** Last day (23:59:59.999) of the period that holds viewDate: the day before the next start */
    public static Date getEndDate(BudgetDO budget, Date viewDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDate(budget, viewDate));
        // The next start is found the same way: from day 1 of the next month, clamped to that
        // month's length.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        setStartDay(cal, budget.getShiftMonthStart());
        // getStartDate zeroes the time, so 1 ms before the next start is 23:59:59.999. For
        // example, shift 25 and 10 March give 25 Feb to 24 March.
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    private static void setStartDay(Calendar cal, int startDay) {
        int max = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Days below 1 become the 1st.
        cal.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(startDay, max)));
    }
}
