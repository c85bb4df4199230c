// Stand-in for the chart library's Legend: the chart's colour/label pairs. Written for this app;
// the app disables it and draws its own legend from getEntries(), so it is never drawn here.
package com.github.mikephil.charting.components;

/** The pie chart sets one entry per slice, in data order. */
public class Legend {
    private LegendEntry[] entries = new LegendEntry[0];

    /**
     * Ignored. This legend is never drawn, enabled or not.
     */
    public void setEnabled(boolean enabled) {
    }

    public LegendEntry[] getEntries() {
        return entries;
    }

    /** Set by the chart with its data. */
    public void setEntries(LegendEntry[] entries) {
        this.entries = entries;
    }
}
