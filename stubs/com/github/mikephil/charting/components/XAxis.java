// Stand-in for the chart library's XAxis: the bar chart's label row. Written for this app.
package com.github.mikephil.charting.components;

/** The x axis, drawn below the bars. */
public class XAxis extends AxisBase {
    /** Where the labels go; below the chart is the only place drawn here. */
    public enum XAxisPosition { BOTTOM }

    private boolean avoidFirstLastClipping;

    /**
     * Ignored. Labels always go below, though the library defaults to the top.
     */
    public void setPosition(XAxisPosition position) {
    }

    /** Keeps the first and last label inside the view. */
    public void setAvoidFirstLastClipping(boolean avoid) {
        avoidFirstLastClipping = avoid;
    }

    public boolean isAvoidFirstLastClipping() {
        return avoidFirstLastClipping;
    }
}
