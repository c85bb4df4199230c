/*
 * Supplies tab colours to SlidingTabLayout: every tab's indicator uses the app's green colour
 * resource, and the dividers between tabs are transparent.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Color;

import com.raldavex.moneywise.R;

public class SlidingTabColorizer implements SlidingTabLayout.TabColorizer
{
    private Context ctx;

    public SlidingTabColorizer(Context context)
    {
        this.ctx = context;
    }


    @Override
    public int getIndicatorColor(int position)
    {
        // The position argument is ignored, so every tab gets the same colour.
        return ctx.getResources().getColor(R.color.green);
    }

    @Override
    public int getDividerColor(int position)
    {
        // Transparent, so the dividers between tabs are not visible.
        return Color.TRANSPARENT;
    }
}
