// Stand-in for the chart library's ViewPortHandler: a parameter type of IValueFormatter only.
// Written for this app; the charts here pass null for it.
package com.github.mikephil.charting.utils;

/** Type only: no caller uses the view port. */
public class ViewPortHandler {
}
