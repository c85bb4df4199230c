package com.raldavex.moneywise.transaction;

/** Kind of a stored entry; stored as its ordinal. */
public enum EntryTypeEnum {
    /**
     * New constants go last; reordering would change what the stored ordinals mean.
     */
    TRANSACTION,
    /** Sets the account's balance at its date; has no category, type or amount of its own. */
    SET_ACCOUNT_BALANCE
}
