package com.raldavex.moneywise.dialogs;

/** Told the amount a CalculatorDialog ended with. */
public interface OnAmountSetListener {

    /**
     * Gets only finite amounts, after any pending operation is applied.
     */
    void onAmountSet(float amount);
}
