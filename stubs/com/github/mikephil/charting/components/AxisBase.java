// Stand-in for the chart library's AxisBase: settings shared by the x and y axes of BarChart.
// Written for this app.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

/** Axis settings: labels, grid lines, label step and a fixed minimum/maximum. */
public class AxisBase {
    private boolean enabled = true;
    private int textColor = Color.BLACK;
    /**
     * Zero by default here, while the library starts at 1.
     */
    private float granularity;
    private boolean drawGridLines = true;
    private PathEffect gridDash;
    private Float axisMinimum;
    private Float axisMaximum;
    private IAxisValueFormatter valueFormatter;

    /** A disabled axis draws no labels. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public float getGranularity() {
        return granularity;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    /** Grid lines dashed: lengths in pixels. */
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[] {lineLength, spaceLength}, phase);
    }

    public PathEffect getGridDash() {
        return gridDash;
    }

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    /** Back to a maximum taken from the data. */
    public void resetAxisMaximum() {
        axisMaximum = null;
    }

    /** The fixed minimum, else the given one from the data. */
    public float minimumOr(float fromData) {
        return axisMinimum != null ? axisMinimum : fromData;
    }

    /** The fixed maximum, else the given one from the data. */
    public float maximumOr(float fromData) {
        return axisMaximum != null ? axisMaximum : fromData;
    }

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** The label formatter set, or null. */
    public IAxisValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
