// Stand-in for the chart library's Highlight: the selected value. Written for this app.
package com.github.mikephil.charting.highlight;

/** A selected value: x is the entry x for bars and the entry index for pie slices; y is the value. */
public class Highlight {
    private final float x;
    private final float y;

    public Highlight(float x, float y) {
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
