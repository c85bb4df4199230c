// Stand-in for the chart library's ColorTemplate: colour sets for slices, chosen for this app.
package com.github.mikephil.charting.utils;

/** Colour sets (ARGB); the two sets share no colour. */
public class ColorTemplate {
    /**
     * These colours differ from the library's sets of the same name.
     */
    public static final int[] MATERIAL_COLORS = {
            0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA
    };
    public static final int[] COLORFUL_COLORS = {
            0xFFE53935, 0xFF00897B, 0xFFD81B60, 0xFF6D4C41, 0xFF3949AB
    };
}
