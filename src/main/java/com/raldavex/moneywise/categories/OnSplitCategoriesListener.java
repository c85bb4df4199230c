package com.raldavex.moneywise.categories;

/** Told how many parts the user split a category into; 0 when the dialog was cancelled. */
public interface OnSplitCategoriesListener {

    /**
     * count is 2 to 4 from SplitCategoryDialog, or 0 when cancelled.
     */
    void onSplitCategories(int count);
}
