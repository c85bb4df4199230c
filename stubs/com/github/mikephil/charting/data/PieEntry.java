// Stand-in for the chart library's PieEntry: one labelled slice value. Written for this app.
package com.github.mikephil.charting.data;

/** One pie slice: its value (the entry's y) and label. */
public class PieEntry extends Entry {
    private final String label;

    public PieEntry(float value, String label) {
        super(0, value);
        this.label = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return label;
    }
}
