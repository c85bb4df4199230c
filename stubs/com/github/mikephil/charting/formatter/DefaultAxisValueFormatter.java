// Stand-in for the chart library's DefaultAxisValueFormatter: a number with a fixed count of
// decimals. Written for this app.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.NumberFormat;

/** Formats axis values in the default locale with the given number of decimals. */
public class DefaultAxisValueFormatter implements IAxisValueFormatter {
    private final NumberFormat format = NumberFormat.getNumberInstance();

    public DefaultAxisValueFormatter(int digits) {
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value);
    }
}
