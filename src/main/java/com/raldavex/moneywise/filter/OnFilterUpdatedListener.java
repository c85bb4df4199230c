package com.raldavex.moneywise.filter;

/** Told the filter a filter dialog applied. */
public interface OnFilterUpdatedListener {

    /**
     * Called with the chosen filter just before the quick select dialog dismisses itself.
     */
    void onUpdate(Filter activeFilter);
}
