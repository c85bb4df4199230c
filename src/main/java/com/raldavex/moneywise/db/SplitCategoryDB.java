/*
 * Stores the category parts of split transactions in split_categories, keyed by transaction id.
 * saveOrUpdateSplitCategories replaces a transaction's parts by deleting them and inserting the
 * given set inside one database transaction. getSplitCategoriesForTransaction reads the parts
 * back, ordered by row id.
 */
package com.raldavex.moneywise.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.transaction.SplitCategoryDO;
import com.raldavex.moneywise.transaction.TransactionDO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The parts of split transactions (table split_categories). */
public class SplitCategoryDB extends DataBase {

    public SplitCategoryDB(Context ctx) {
        super(ctx);
    }

    public List<SplitCategoryDO> getSplitCategoriesForTransaction(long txId) {
        List<SplitCategoryDO> parts = new ArrayList<>();
        // Ordering by _id returns the parts in insertion order. An id with no parts gives an empty
        // list.
        try (Cursor c = db().query("split_categories", new String[]{"category_id", "amount"}, "transaction_id = ?",
                new String[]{String.valueOf(txId)}, null, null, "_id")) {
            while (c.moveToNext())
                parts.add(new SplitCategoryDO(new CategoryKey(c.getInt(0)), c.getFloat(1)));
        }
        return parts;
    }

    public void deleteSplitCategories(long txId) {
        db().delete("split_categories", "transaction_id = ?", new String[]{String.valueOf(txId)});
    }

    /** Replaces the stored parts of the transaction with these. */
    public void saveOrUpdateSplitCategories(TransactionDO transaction, Set<SplitCategoryDO> parts) {
        SQLiteDatabase db = db();
        // The delete and the inserts are kept only if setTransactionSuccessful is reached. An
        // exception skips that call, so endTransaction rolls everything back and the old parts
        // stay. An empty set just removes all parts.
        db.beginTransaction();
        try {
            deleteSplitCategories(transaction.getId());
            for (SplitCategoryDO part : parts) {
                ContentValues v = new ContentValues();
                v.put("transaction_id", transaction.getId());
                v.put("category_id", part.getCategory().getId());
                v.put("amount", part.getAmount());
                db.insert("split_categories", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
