// Stand-in for the chart library's YAxis: a value axis of the bar chart. Written for this app.
package com.github.mikephil.charting.components;

/** A value axis; its labels go on the chart's left or right side. */
public class YAxis extends AxisBase {
    /** The axis a data set is scaled to; the left one is the only one here. */
    public enum AxisDependency { LEFT }

    private float spaceBottom = 10f;

    /** Room below the lowest value, in percent of the value range (without a fixed minimum). */
    public void setSpaceBottom(float percent) {
        spaceBottom = percent;
    }

    public float getSpaceBottom() {
        return spaceBottom;
    }
}
