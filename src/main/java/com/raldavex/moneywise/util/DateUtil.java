package com.raldavex.moneywise.util;

import android.content.Context;
import android.widget.TextView;

import com.raldavex.moneywise.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Weeks start on the first day of week of the default locale.
 */
public class DateUtil {

    /** Start (00:00:00.000) of the week that holds the given date */
    public static Date getFirstDayOfWeek(Context ctx, Calendar date) {
        return firstDayOfWeek(date).getTime();
    }

    /** End (23:59:59.999) of the week that holds the given date */
    public static Date getLastDayOfWeek(Context ctx, Calendar date) {
        Calendar cal = firstDayOfWeek(date);
        // Adding 7 days and then subtracting 1 ms gives 23:59:59.999 on the sixth day after the
        // start, so the week's end lies just before the next week's start.
        cal.add(Calendar.DATE, 7);
        cal.add(Calendar.MILLISECOND, -1);
        return cal.getTime();
    }

    /** Start of the latest week on or before the date with an odd week number */
    public static Date getFirstDayOfPreviousOddWeek(Context ctx, Calendar date) {
        return firstDayOfPreviousWeek(date, 1);
    }

    /** Start of the latest week on or before the date with an even week number */
    public static Date getFirstDayOfPreviousEvenWeek(Context ctx, Calendar date) {
        return firstDayOfPreviousWeek(date, 0);
    }

    /** The locale's stand-alone month name, e.g. "January" */
    public static String getMonthName(Context ctx, int month0) {
        // A fixed day 1 of a fixed year exists for every month, so only month0 changes the output.
        return new SimpleDateFormat("LLLL").format(getCalendar(2000, month0, 1).getTime());
    }

    /** The locale's short stand-alone month name, e.g. "Jan" */
    public static String getShortMonthName(int month0) {
        return new SimpleDateFormat("LLL").format(getCalendar(2000, month0, 1).getTime());
    }

    /** The given day at 00:00 */
    public static Calendar getCalendar(int year, int month0, int day) {
        Calendar cal = Calendar.getInstance();
        // Without clear(), the current time of day and milliseconds would stay in the result
        // instead of 00:00:00.000.
        cal.clear();
        cal.set(year, month0, day);
        return cal;
    }

    /** The date written in the view with Preferences.dateFormat, or now if it cannot be read */
    public static Date getDateFromTextView(Context ctx, TextView view) {
        try {
            return Preferences.dateFormat(ctx).parse(view.getText().toString());
        } catch (ParseException e) {
            return new Date();
        }
    }

    /** The day of date at the time of day of timeSource */
    public static Date copyTimeFromDate(Date date, Date timeSource) {
        Calendar time = Calendar.getInstance();
        time.setTime(timeSource);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Only the time fields are copied; the year, month and day of date stay as they are.
        for (int field : new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            cal.set(field, time.get(field));
        }
        return cal.getTime();
    }

    private static Calendar firstDayOfWeek(Calendar date) {
        Calendar cal = Calendar.getInstance();
        // This works on a new calendar, so the caller's calendar is left unchanged. The first day
        // of week comes from the default locale, not from the given calendar.
        cal.setTime(date.getTime());
        // Java's % can return a negative value, so adding 7 keeps the day offset in 0..6. With a
        // Sunday start (1), a Wednesday (4) steps back (4-1+7)%7 = 3 days; with a Monday start
        // (2), a Sunday (1) steps back 6 days.
        cal.add(Calendar.DATE, -((cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static Date firstDayOfPreviousWeek(Calendar date, int parity) {
        Calendar cal = firstDayOfWeek(date);
        // If the week number has the wrong parity, the even or odd week is the one before, so this
        // never steps back more than 7 days.
        if (cal.get(Calendar.WEEK_OF_YEAR) % 2 != parity) {
            cal.add(Calendar.DATE, -7);
        }
        return cal.getTime();
    }
}
