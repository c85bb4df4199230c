package com.raldavex.moneywise.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise.accounts.AccountDO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes the accounts table. Both balances start from the account's ingoing balance at
 * its ingoing-balance date and add amount_default of its TRANSACTION entries (entry_type 0):
 * balance the cleared ones dated up to now, pending_balance all of them up to the end of this month.
 */
public class AccountDB extends DataBase {

    /**
     * The subquery is left open after the date bound: callers append " AND cleared = 1)" or ")".
     * Its one argument is the inclusive upper date in millis, bound before the account id. IFNULL
     * gives 0 when no entry matches, so the balance is then just the ingoing balance.
     */
    private static final String SUM_FROM_INGOING = "ingoing_balance + (SELECT IFNULL(SUM(amount_default), 0)"
            + " FROM transactions WHERE account_id = accounts._id AND entry_type = 0"
            + " AND date >= accounts.ingoing_balance_date AND date <= ?";

    public AccountDB(Context ctx) {
        super(ctx);
    }

    /** All accounts ordered by id */
    public List<AccountDO> getAllAccounts() {
        List<AccountDO> accounts = new ArrayList<AccountDO>();
        try (Cursor c = db().query("accounts", null, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                accounts.add(fromCursor(c));
            }
        }
        return accounts;
    }

    /** Null if the account is not stored */
    public AccountDO getAccount(int accountId) {
        try (Cursor c = db().query("accounts", null, "_id = ?", args(accountId), null, null, null)) {
            return c.moveToFirst() ? fromCursor(c) : null;
        }
    }

    /** Date of the account's newest transaction, null if it has none */
    public Date getLastTransactionDate(int accountId) {
        try (Cursor c = db().rawQuery("SELECT MAX(date) FROM transactions WHERE account_id = ? AND entry_type = 0",
                args(accountId))) {
            // MAX over no rows still gives one row holding NULL, hence the null check.
            return c.moveToFirst() && !c.isNull(0) ? new Date(c.getLong(0)) : null;
        }
    }

    /** Returns the new account's id */
    public int addAccount(AccountDO account) {
        // SQLiteDatabase.insert returns -1 when the insert fails.
        return (int) db().insert("accounts", null, toContentValues(account));
    }

    public void updateAccount(AccountDO account) {
        // Only the user's fields are written; balance and pending_balance keep their values until
        // recalculated.
        db().update("accounts", toContentValues(account), "_id = ?", args(account.getId()));
    }

    /**
     * Sets the balance (cleared entries up to now) and each entry's account_balance, the running
     * balance after it in order of date and id.
     */
    public void updateAccountBalance(int accountId) {
        SQLiteDatabase db = db();
        // Cleared entries dated up to this moment; future-dated ones are left out.
        db.execSQL("UPDATE accounts SET balance = " + SUM_FROM_INGOING + " AND cleared = 1) WHERE _id = ?",
                new Object[]{System.currentTimeMillis(), accountId});

        AccountDO account = getAccount(accountId);
        // Summed as double, which loses less than float over many entries.
        double balance = account.getIngoingBalance();
        // A balance setter's account_balance is the balance it set (the exports show it)
        db.execSQL("UPDATE transactions SET account_balance = amount WHERE account_id = ? AND entry_type = 1",
                new Object[]{accountId});
        // All per-row updates are committed together, or rolled back together, instead of one
        // commit each.
        db.beginTransaction();
        // Ascending date, then id, so the running balance builds up in entry order. Entries before
        // the ingoing-balance date keep their old account_balance. Unlike balance, uncleared and
        // future entries count here.
        try (Cursor c = db.rawQuery("SELECT _id, amount_default FROM transactions WHERE account_id = ?"
                + " AND entry_type = 0 AND date >= ? ORDER BY date, _id",
                new String[]{String.valueOf(accountId), String.valueOf(account.getIngoingBalanceDate().getTime())})) {
            // One ContentValues reused; only account_balance changes per row.
            ContentValues v = new ContentValues();
            while (c.moveToNext()) {
                balance += c.getDouble(1);
                v.put("account_balance", balance);
                db.update("transactions", v, "_id = ?", new String[]{c.getString(0)});
            }
            // Without this, endTransaction rolls back every update.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Sets pending_balance: all entries, cleared or not, up to the end of the current month */
    public void updateEndOfMonthBalance(int accountId) {
        Calendar endOfMonth = Calendar.getInstance();
        // First day of this month at 00:00:00.000, then one month on: the start of next month.
        // E.g. on 15 March the bound becomes 1 April 00:00 minus 1 ms.
        endOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        endOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        endOfMonth.set(Calendar.MINUTE, 0);
        endOfMonth.set(Calendar.SECOND, 0);
        endOfMonth.set(Calendar.MILLISECOND, 0);
        endOfMonth.add(Calendar.MONTH, 1);
        // Minus 1 ms because the shared condition uses <=.
        db().execSQL("UPDATE accounts SET pending_balance = " + SUM_FROM_INGOING + ") WHERE _id = ?",
                new Object[]{endOfMonth.getTimeInMillis() - 1, accountId});
    }

    /**
     * The account's newest SET_ACCOUNT_BALANCE entry becomes its ingoing balance and date; then the
     * balances are recalculated.
     */
    public void updateIngoingBalanceWithLatestBalanceSetter(int accountId) {
        // Newest by date, the larger id winning on equal dates, the same order as
        // updateAccountBalance.
        try (Cursor c = db().query("transactions", new String[]{"amount", "date"}, "account_id = ? AND entry_type = 1",
                args(accountId), null, null, "date DESC, _id DESC", "1")) {
            // Without a balance setter the ingoing values stay as they are; the balances are still
            // recalculated.
            if (c.moveToFirst()) {
                ContentValues v = new ContentValues();
                v.put("ingoing_balance", c.getFloat(0));
                v.put("ingoing_balance_date", c.getLong(1));
                db().update("accounts", v, "_id = ?", args(accountId));
            }
        }
        // Must come after the update above, since both recalculations read the ingoing balance and
        // date.
        updateAccountBalance(accountId);
        updateEndOfMonthBalance(accountId);
    }

    private static String[] args(int id) {
        return new String[]{String.valueOf(id)};
    }

    private static ContentValues toContentValues(AccountDO account) {
        ContentValues v = new ContentValues();
        v.put("name", account.getName());
        v.put("ingoing_balance", account.getIngoingBalance());
        v.put("ingoing_balance_date", account.getIngoingBalanceDate().getTime());
        v.put("comment", account.getComment());
        v.put("default_cleared", account.isDefaultCleared() ? 1 : 0);
        v.put("include_in_total", account.includeInTotalBalance() ? 1 : 0);
        return v;
    }

    /**
     * Columns are read by name, so the table's column order does not matter.
     */
    private static AccountDO fromCursor(Cursor c) {
        return new AccountDO(c.getInt(c.getColumnIndexOrThrow("_id")), c.getString(c.getColumnIndexOrThrow("name")),
                c.getFloat(c.getColumnIndexOrThrow("ingoing_balance")),
                new Date(c.getLong(c.getColumnIndexOrThrow("ingoing_balance_date"))),
                c.getFloat(c.getColumnIndexOrThrow("balance")), c.getString(c.getColumnIndexOrThrow("comment")),
                c.getFloat(c.getColumnIndexOrThrow("pending_balance")),
                c.getInt(c.getColumnIndexOrThrow("default_cleared")) != 0,
                c.getInt(c.getColumnIndexOrThrow("include_in_total")) != 0);
    }
}
