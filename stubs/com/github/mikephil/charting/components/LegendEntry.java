// Stand-in for the chart library's LegendEntry: the colour of one legend item. Written for this app.
package com.github.mikephil.charting.components;

/** One legend item. */
public class LegendEntry {
    public int formColor;

    public LegendEntry(int formColor) {
        this.formColor = formColor;
    }
}
