package com.raldavex.moneywise.categories;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A category spinner. When it includes the split entry (position 1), choosing that entry again
 * still reaches the OnItemSelectedListener, so the number of split parts can be chosen anew.
 */
public class SelectCategorySpinner extends Spinner {

    private static final int SPLIT_CATEGORY_POS = 1;

    private boolean includeSplitCategory;

    public SelectCategorySpinner(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    public void setIncludeSplitCategory(boolean includeSplitCategory) {
        this.includeSplitCategory = includeSplitCategory;
    }

    @Override
    public void setSelection(int position) {
        // Checked before super.setSelection changes the current position. Spinner itself does not
        // notify when the same position is chosen again.
        boolean reselected = position == getSelectedItemPosition();
        super.setSelection(position);
        // Only the split entry is sent again, so choosing the same ordinary category twice
        // notifies once.
        if (reselected && includeSplitCategory && position == SPLIT_CATEGORY_POS && getOnItemSelectedListener() != null)
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
}
