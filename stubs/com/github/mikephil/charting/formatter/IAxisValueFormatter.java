// Stand-in for the chart library's IAxisValueFormatter: text of an axis label. Written for this app.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Formats the label at an axis position. */
public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
