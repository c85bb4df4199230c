/*
 * Queries the transactions table for descriptions of plain transactions and caches the sorted list
 * in a static field until setDirty clears it. getAutoKeys and setDirty share the class lock.
 * getTemplateTransaction queries afresh on each call.
 */
package com.raldavex.moneywise.autocompletion;

import android.content.Context;
import android.database.Cursor;

import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.transaction.EntryTypeEnum;

import java.util.ArrayList;
import java.util.List;

/** Earlier transaction descriptions for the description field, and the latest transaction of each. */
public class AutoCompletionManager {

    /**
     * The query argument that restricts rows to entry type TRANSACTION by its ordinal, so balance
     * setters and other entry types are left out.
     */
    private static final String[] TRANSACTION = {String.valueOf(EntryTypeEnum.TRANSACTION.ordinal())};

    private static List<String> autoKeys;

    /** Distinct descriptions, most recently used first; cached until setDirty() */
    public static synchronized List<String> getAutoKeys(Context ctx) {
        if (autoKeys == null) {
            autoKeys = new ArrayList<>();
            DataBase db = new DataBase(ctx);
            // Descriptions are ordered by their latest date: Rent on Jan 1 and Mar 1 plus Food on
            // Feb 1 give Rent, then Food. Empty descriptions are skipped.
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT description FROM transactions"
                    + " WHERE entry_type = ? AND length(description) > 0 GROUP BY description ORDER BY MAX(date) DESC",
                    TRANSACTION)) {
                while (c.moveToNext())
                    autoKeys.add(c.getString(0));
            } finally {
                db.close();
            }
        }
        // Returns the cached list itself, so every caller gets the same list object.
        return autoKeys;
    }

    /** Id of the latest transaction with this description; -1 if there is none */
    public static long getTemplateTransaction(Context ctx, String autoKey) {
        DataBase db = new DataBase(ctx);
        // Among transactions with the same date, the higher _id wins.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT _id FROM transactions WHERE entry_type = ?"
                + " AND description = ? ORDER BY date DESC, _id DESC LIMIT 1", new String[]{TRANSACTION[0], autoKey})) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            db.close();
        }
    }

    public static synchronized void setDirty() {
        autoKeys = null;
    }
}
