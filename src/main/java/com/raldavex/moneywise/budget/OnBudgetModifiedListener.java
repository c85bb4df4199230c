package com.raldavex.moneywise.budget;

/**
 * Told when a budget dialog has deleted or saved a budget.
 */
public interface OnBudgetModifiedListener {

    /**
     * Called after a budget and its filter were deleted.
     */
    void onDeleted();

    /**
     * Called after a new or edited budget was saved.
     */
    void onChanged();
}
