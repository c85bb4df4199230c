// Stand-in for the chart library's Utils: dp to pixel conversion. Written for this app.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

/** Unit conversion by the screen density; needs no initialisation. */
public class Utils {
    /**
     * The library returns dp unchanged until Utils.init; this needs none.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
