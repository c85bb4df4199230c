// Stand-in for the chart library's BarDataSet: bar entries drawn in one colour. Written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

/** Bars of one colour, scaled to the left axis. */
public class BarDataSet extends DataSet<BarEntry> {
    /**
     * Gray here, while the library defaults to light blue.
     */
    private int color = Color.GRAY;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    /** LEFT is the only axis a data set can use here. */
    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
