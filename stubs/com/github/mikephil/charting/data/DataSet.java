// Stand-in for the chart library's data set base: entries plus value label settings, shared by
// BarDataSet and PieDataSet. Written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

/** Entries with the look of their value labels (text size in dp). */
public class DataSet<T extends Entry> {
    private final List<T> entries;
    private IValueFormatter valueFormatter;
    private float valueTextSize = 10f;
    private int valueTextColor = Color.BLACK;

    /** The label is not shown anywhere (the callers pass null). */
    public DataSet(List<T> entries, String label) {
        this.entries = entries;
    }

    public List<T> getEntries() {
        return entries;
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setValueTextSize(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    public void setValueTextColor(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    public float getValueTextSize() {
        return valueTextSize;
    }

    public int getValueTextColor() {
        return valueTextColor;
    }

    /** Label text for the value of entry; plain number without a formatter. */
    public String formatValue(float value, Entry entry) {
        // Unlike the library, there is no default formatter, and formatters get a null
        // ViewPortHandler.
        return valueFormatter == null ? String.valueOf(value)
                : valueFormatter.getFormattedValue(value, entry, 0, null);
    }
}
