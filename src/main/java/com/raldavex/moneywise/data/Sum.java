package com.raldavex.moneywise.data;

/** A sum of amounts in the app's currency (signed: expenses negative). */
public class Sum {

    /**
     * Signed: a negative sum means expenses outweigh income.
     */
    private final float sum;

    public Sum(float sum) {
        this.sum = sum;
    }

    public float getSum() {
        return sum;
    }
}
