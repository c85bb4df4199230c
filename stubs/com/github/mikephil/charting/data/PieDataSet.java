// Stand-in for the chart library's PieDataSet: slices with their colours and label placement.
// Written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;

/** Pie slices; colours repeat when there are more slices than colours. */
public class PieDataSet extends DataSet<PieEntry> {
    /** Where the entry labels go. */
    public enum ValuePosition { INSIDE_SLICE, OUTSIDE_SLICE }

    /**
     * Gray here, while the library's default colour is light blue.
     */
    private List<Integer> colors = Collections.singletonList(Color.GRAY);
    private ValuePosition xValuePosition = ValuePosition.INSIDE_SLICE;
    private int valueLineColor = Color.BLACK;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    public PieEntry getEntryForIndex(int index) {
        return getEntries().get(index);
    }

    public void setColors(List<Integer> colors) {
        this.colors = colors;
    }

    /** Colour of slice i. */
    public int getColor(int i) {
        return colors.get(i % colors.size());
    }

    public void setXValuePosition(ValuePosition position) {
        xValuePosition = position;
    }

    public ValuePosition getXValuePosition() {
        return xValuePosition;
    }

    /** Colour of the line to a label outside its slice. */
    public void setValueLineColor(int color) {
        valueLineColor = color;
    }

    public int getValueLineColor() {
        return valueLineColor;
    }
}
