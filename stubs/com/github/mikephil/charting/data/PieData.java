// Stand-in for the chart library's PieData: one pie data set and its total. Written for this app.
package com.github.mikephil.charting.data;

/** The data of a pie chart. */
public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }

    /** Sum of all slice values. */
    public float getYValueSum() {
        float sum = 0;
        for (PieEntry entry : dataSet.getEntries()) {
            sum += entry.getY();
        }
        return sum;
    }
}
