// Stand-in for the chart library's BarData: one bar data set and the bar width. Written for this app.
package com.github.mikephil.charting.data;

/** The data of a bar chart. Bar width is in x units. */
public class BarData {
    private final BarDataSet dataSet;
    private float barWidth = 0.85f;

    public BarData(BarDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public BarDataSet getDataSet() {
        return dataSet;
    }

    public void setBarWidth(float barWidth) {
        this.barWidth = barWidth;
    }

    public float getBarWidth() {
        return barWidth;
    }
}
