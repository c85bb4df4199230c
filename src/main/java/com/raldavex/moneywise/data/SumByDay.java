package com.raldavex.moneywise.data;

import java.util.Date;

/** The sum of one day (date = start of the day), in the app's currency. */
public class SumByDay {

    /**
     * Midnight at the start of the day, in the device's default time zone.
     */
    private final Date date;
    private final float sum;

    public SumByDay(Date date, float sum) {
        this.date = date;
        this.sum = sum;
    }

    public Date getDate() {
        return date;
    }

    public float getSum() {
        return sum;
    }
}
