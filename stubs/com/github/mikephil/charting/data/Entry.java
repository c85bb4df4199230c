// Stand-in for the chart library's Entry: one data point (x, y). Written for this app.
package com.github.mikephil.charting.data;

/** One data point of a chart. */
public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
