/*
 * Finds each row of the recurring table whose next_date has passed and posts every occurrence from
 * that date up to now, stopping early at end_date when one is set. The due rows are copied out of
 * the cursor before any posting starts. Each row's next_date is then moved past the occurrences
 * just posted. post turns a row into either a transfer or a single transaction through
 * TransactionManager, marked with the recurring row's id.
 */
package com.raldavex.moneywise.recurring;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.transaction.TransactionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Posts the due occurrences of the recurring transactions and transfers (table recurring). Each
 * posted entry carries the recurring id, and next_date moves on past it, so nothing is posted twice.
 */
public class RecurringManager {

    /** Calendar fields of interval_unit 0..3 */
    private static final int[] UNITS = {Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};

    private final Context ctx;

    public RecurringManager(Context ctx) {
        this.ctx = ctx;
    }

    public void checkForRecurringTransactions() {
        // One timestamp serves both the query and the loop, so a row read as due is posted up to
        // that same moment.
        long now = System.currentTimeMillis();
        DataBase helper = new DataBase(ctx);
        SQLiteDatabase db = helper.getWritableDatabase();

        // the due rows are read first, as posting writes to the database
        List<ContentValues> dueRows = new ArrayList<ContentValues>();
        try (Cursor c = db.query("recurring", null, "next_date <= ?", new String[]{String.valueOf(now)},
                null, null, null)) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                dueRows.add(row);
            }
        }

        for (ContentValues row : dueRows) {
            Long endDate = row.getAsLong("end_date");
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(row.getAsLong("next_date"));
            // Example: next_date on the 1st, a monthly interval of 1, and now the 15th two months
            // later: the 1st of each of those three months is posted, and the 1st of the following
            // month is stored.
            while (next.getTimeInMillis() <= now && (endDate == null || next.getTimeInMillis() <= endDate)) {
                post(row, next.getTime());
                // An interval_count below 1 is taken as 1, so the date always moves forward and
                // the loop ends.
                next.add(UNITS[row.getAsInteger("interval_unit")], Math.max(1, row.getAsInteger("interval_count")));
            }
            ContentValues v = new ContentValues();
            // Written for every due row; when end_date stopped the loop before it ran, next_date
            // is stored unchanged.
            v.put("next_date", next.getTimeInMillis());
            db.update("recurring", v, "_id = ?", new String[]{row.getAsString("_id")});
        }
        helper.close();
    }

    /** A transfer when to_account_id is set, else a cleared transaction of the signed amount */
    private void post(ContentValues row, Date date) {
        long recurringId = row.getAsLong("_id");
        float amount = row.getAsFloat("amount");
        String currency = row.getAsString("currency");
        // A row without its own currency is posted in the app's currency.
        if (currency == null)
            currency = Preferences.getCurrency(ctx).getCurrencyCode();
        int accountId = row.getAsInteger("account_id");
        int toAccountId = row.getAsInteger("to_account_id");
        String description = row.getAsString("description");
        String note = row.getAsString("note");

        // A non-zero to_account_id makes a transfer; the sign is dropped because saveTransfer
        // writes the negative half itself.
        if (toAccountId != 0) {
            TransactionManager.saveTransfer(ctx, date, description, Math.abs(amount), currency, accountId, toAccountId,
                    note, recurringId);
        } else {
            // The expense flag follows the amount's sign; the entry is stored as cleared and with
            // no tags.
            TransactionDO transaction = new TransactionDO(ctx, date, new CategoryKey(row.getAsInteger("category_id")),
                    description, amount, currency, amount < 0, accountId, true, EntryTypeEnum.TRANSACTION, note);
            transaction.setRecurringId(recurringId);
            TransactionManager.saveTransaction(ctx, transaction, Collections.<Integer>emptySet());
        }
    }
}
