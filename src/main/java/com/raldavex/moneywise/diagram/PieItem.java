package com.raldavex.moneywise.diagram;

/** One slice of the pie chart: a category name and its (positive) amount in the app's currency. */
public class PieItem {

    public String label;
    /**
     * All slices are in one currency, so they can be summed and compared.
     */
    public float amountInDefaultCurrency;

    public PieItem(String label, float amountInDefaultCurrency) {
        this.label = label;
        this.amountInDefaultCurrency = amountInDefaultCurrency;
    }
}
