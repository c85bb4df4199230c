/*
 * Holds a tag's id and name and builds the views that show tags as chips: createView draws the
 * name in black on a light grey rounded background, and nbsp gives a separate view to place
 * between two chips.
 */
package com.raldavex.moneywise.tags;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.raldavex.moneywise.util.Util;

/** A tag (table tags) that can be attached to transactions. */
public class Tag {

    private final int id;
    private final String name;

    public Tag(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The name as a small rounded chip */
    public View createView(Context ctx) {
        TextView view = new TextView(ctx);
        view.setText(name);
        view.setTextColor(Color.BLACK);
        // The sides get more padding than the top and bottom (6 against 2, each passed through
        // Util.dp).
        view.setPadding(Util.dp(ctx, 6), Util.dp(ctx, 2), Util.dp(ctx, 6), Util.dp(ctx, 2));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.LTGRAY);
        background.setCornerRadius(Util.dp(ctx, 8));
        view.setBackground(background);
        return view;
    }

    /** A space between two tag chips */
    public static View nbsp(Context ctx) {
        TextView view = new TextView(ctx);
        view.setText("\u00a0");
        return view;
    }
}
