// Stand-in for the chart library's Description: a chart caption. Written for this app; the app
// sets no caption text, so there is nothing to draw.
package com.github.mikephil.charting.components;

/** A chart caption without text. */
public class Description {
    /**
     * Ignored here. With no text nothing is drawn, unlike the library's default label.
     */
    public void setEnabled(boolean enabled) {
    }
}
