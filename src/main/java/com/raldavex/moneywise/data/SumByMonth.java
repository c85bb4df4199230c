package com.raldavex.moneywise.data;

/** The sum of one month (0-11) of a year, in the app's currency. */
public class SumByMonth {

    /**
     * Calendar.MONTH numbering: 0 is January, 11 is December.
     */
    private final int month;
    private final float sum;

    public SumByMonth(int month, float sum) {
        this.month = month;
        this.sum = sum;
    }

    public int getMonth() {
        return month;
    }

    public float getSum() {
        return sum;
    }
}
