// Stand-in for the chart library's BarEntry: one bar at x with height y. Written for this app.
package com.github.mikephil.charting.data;

/** One bar: x position and value. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }

    /** The data object is accepted for the caller's convenience; nothing reads it back. */
    public BarEntry(float x, float y, Object data) {
        // The data is dropped here. The library keeps it for getData().
        super(x, y);
    }
}
