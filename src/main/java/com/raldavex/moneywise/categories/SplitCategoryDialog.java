/*
 * Shows a list dialog that reports the chosen number of parts to the listener. Picking an item
 * gives 2 to 4, while the cancel button, back or an outside touch gives 0.
 */
package com.raldavex.moneywise.categories;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.R;

/** Asks into how many parts (2 to 4) a transaction is split; cancelling gives 0. */
public class SplitCategoryDialog {

    private final Context ctx;
    private final OnSplitCategoriesListener listener;

    public SplitCategoryDialog(Context ctx, OnSplitCategoriesListener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    public void show() {
        // "which" is the item index, so choosing "3" (index 1) reports 1 + 2 = 3.
        new AlertDialog.Builder(ctx).setTitle(R.string.split_parts_question)
                .setItems(new String[]{"2", "3", "4"}, (d, which) -> listener.onSplitCategories(which + 2))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onSplitCategories(0))
                .setOnCancelListener(d -> listener.onSplitCategories(0))
                .show();
    }
}
