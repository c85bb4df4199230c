/*
 * Writes transactions and their tag links to the database, then asks AccountManager to recompute
 * the balances of the accounts involved. Each method opens its own DataBase helper, does its
 * inserts and updates, and closes it before any balance is updated. Transfers are stored as two
 * rows whose transfer_id fields point at each other.
 */
package com.raldavex.moneywise.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.db.DataBase;

import java.util.Date;
import java.util.Set;

/**
 * Stores transactions with their tags and keeps the balances of the accounts they touch up to date.
 */
public class TransactionManager {

    /** Inserts the transaction, sets its new id and stores its tags */
    public static void saveTransaction(Context ctx, TransactionDO transaction, Set<Integer> tagIds) {
        DataBase helper = new DataBase(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The id from insert is set before saveTags, so the tag rows point at the new entry and
        // the caller's object carries the id.
        transaction.setId(db.insert("transactions", null, transaction.toContentValues()));
        saveTags(db, transaction.getId(), tagIds);
        helper.close();
        AccountManager.updateBalance(ctx, transaction.getAccountId());
    }

    public static void updateTransaction(Context ctx, TransactionDO updated, Set<Integer> tagIds, TransactionDO original) {
        DataBase helper = new DataBase(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] id = {String.valueOf(updated.getId())};
        db.update("transactions", updated.toContentValues(), "_id = ?", id);
        // Tag links are replaced outright: the old rows are deleted and the given set inserted, so
        // an empty set leaves the entry untagged.
        db.delete("transaction_tags", "transaction_id = ?", id);
        saveTags(db, updated.getId(), tagIds);
        helper.close();
        // The original account is always recomputed, and the new one too when the entry moved;
        // moving an entry from account 2 to account 5 updates both.
        AccountManager.updateBalance(ctx, original.getAccountId());
        if (updated.getAccountId() != original.getAccountId())
            AccountManager.updateBalance(ctx, updated.getAccountId());
    }

    /**
     * Stores a transfer of a positive amount as an uncategorized, cleared expense on the from account
     * and income on the to account; each entry's transfer id is the id of the other entry.
     */
    public static void saveTransfer(Context ctx, Date date, String description, float amount, String currencyCode,
                                    int fromAccountId, int toAccountId, String note, long recurringId) {
        TransactionDO from = new TransactionDO(ctx, date, CategoryKey.UNCATEGORIZED, description, -amount,
                currencyCode, true, fromAccountId, true, EntryTypeEnum.TRANSACTION, note);
        TransactionDO to = new TransactionDO(ctx, date, CategoryKey.UNCATEGORIZED, description, amount,
                currencyCode, false, toAccountId, true, EntryTypeEnum.TRANSACTION, note);
        from.setRecurringId(recurringId);
        to.setRecurringId(recurringId);

        DataBase helper = new DataBase(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Neither id exists before its insert, so it takes three writes: from is inserted without
        // a link, to is inserted pointing at from, then from is updated with to's id.
        from.setId(db.insert("transactions", null, from.toContentValues()));
        to.setTransferId(from.getId());
        to.setId(db.insert("transactions", null, to.toContentValues()));
        from.setTransferId(to.getId());
        // The update rewrites every column from the object; only transfer_id differs from what was
        // inserted.
        db.update("transactions", from.toContentValues(), "_id = ?", new String[]{String.valueOf(from.getId())});
        helper.close();

        AccountManager.updateBalance(ctx, fromAccountId);
        AccountManager.updateBalance(ctx, toAccountId);
    }

    private static void saveTags(SQLiteDatabase db, long transactionId, Set<Integer> tagIds) {
        // One ContentValues is reused: transaction_id stays while tag_id is replaced on each pass,
        // giving one link row per tag in the set.
        ContentValues v = new ContentValues();
        v.put("transaction_id", transactionId);
        for (Integer tagId : tagIds) {
            v.put("tag_id", tagId);
            db.insert("transaction_tags", null, v);
        }
    }
}
