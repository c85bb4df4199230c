/*
 * Carries one row of the transactions table between the database and the rest of the app. The
 * public constructor builds a new entry and works out amountInDefaultCurrency at once through
 * ExchangeRateManager. fromCursor rebuilds a stored entry, reading the converted amount and the
 * account balance as stored rather than computing them. toContentValues writes back every column
 * except _id and account_balance, so a new entry gets its id through setId after the insert.
 * recurringId and transferId stay 0 unless their setters are called.
 */
package com.raldavex.moneywise.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.currency.ExchangeRateManager;

import java.util.Currency;
import java.util.Date;

/**
 * One stored entry of the transactions table. The amount is signed (expenses negative) and in the
 * entry's own currency; amountInDefaultCurrency is the same in the app's currency.
 */
public class TransactionDO {

    /**
     * 0 for an object from the public constructor until setId is called with the insert result.
     */
    private long id;
    private Date date;
    private CategoryKey category;
    private String description;
    private float amount;
    private String currencyCode;
    private float amountInDefaultCurrency;
    /**
     * Kept apart from the amount's sign; the callers shown pass amount < 0, or true for the
     * negative half of a transfer.
     */
    private boolean isExpense;
    private int accountId;
    private boolean isCleared;
    private EntryTypeEnum entryType;
    private String note;
    /**
     * 0 unless the entry was posted from a row of the recurring table.
     */
    private long recurringId;
    /**
     * For either half of a transfer, the _id of the other half; 0 otherwise.
     */
    private long transferId;
    /** Balance of the account after this entry */
    private float accountBalance;

    /**
     * Used only by fromCursor, which then sets every field.
     */
    private TransactionDO() {
    }

    public TransactionDO(Context ctx, Date dateTime, CategoryKey category, String description, float amount,
                         String currencyCode, boolean isExpense, int accountId, boolean isCleared,
                         EntryTypeEnum entryType, String note) {
        this.date = dateTime;
        this.category = category;
        this.description = description;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.isExpense = isExpense;
        this.accountId = accountId;
        this.isCleared = isCleared;
        this.entryType = entryType;
        this.note = note;
        // Converted once, here, and stored as amount_default; nothing in this class recomputes it
        // later.
        this.amountInDefaultCurrency = ExchangeRateManager.convert(ctx, amount, currencyCode,
                Preferences.getCurrency(ctx).getCurrencyCode());
    }

    /** Reads the current row of a cursor over the transactions table (all columns). */
    public static TransactionDO fromCursor(Cursor c) {
        TransactionDO t = new TransactionDO();
        t.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        t.date = new Date(c.getLong(c.getColumnIndexOrThrow("date")));
        t.category = new CategoryKey(c.getInt(c.getColumnIndexOrThrow("category_id")));
        t.description = c.getString(c.getColumnIndexOrThrow("description"));
        t.amount = c.getFloat(c.getColumnIndexOrThrow("amount"));
        t.currencyCode = c.getString(c.getColumnIndexOrThrow("currency"));
        t.amountInDefaultCurrency = c.getFloat(c.getColumnIndexOrThrow("amount_default"));
        // expense and cleared are stored as 0 or 1; any non-zero value reads as true.
        t.isExpense = c.getInt(c.getColumnIndexOrThrow("expense")) != 0;
        t.accountId = c.getInt(c.getColumnIndexOrThrow("account_id"));
        t.isCleared = c.getInt(c.getColumnIndexOrThrow("cleared")) != 0;
        // entry_type holds an ordinal, so the order of EntryTypeEnum's constants must stay fixed;
        // a value outside it throws ArrayIndexOutOfBoundsException.
        t.entryType = EntryTypeEnum.values()[c.getInt(c.getColumnIndexOrThrow("entry_type"))];
        t.note = c.getString(c.getColumnIndexOrThrow("note"));
        t.recurringId = c.getLong(c.getColumnIndexOrThrow("recurring_id"));
        t.transferId = c.getLong(c.getColumnIndexOrThrow("transfer_id"));
        t.accountBalance = c.getFloat(c.getColumnIndexOrThrow("account_balance"));
        return t;
    }

    /** The columns of the transactions table, less _id and account_balance. */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("date", date.getTime());
        // category must be set, or this throws NullPointerException.
        v.put("category_id", category.getId());
        v.put("description", description);
        v.put("amount", amount);
        v.put("currency", currencyCode);
        v.put("amount_default", amountInDefaultCurrency);
        v.put("expense", isExpense ? 1 : 0);
        v.put("account_id", accountId);
        v.put("cleared", isCleared ? 1 : 0);
        // The ordinal that fromCursor turns back into the enum.
        v.put("entry_type", entryType.ordinal());
        v.put("note", note);
        v.put("recurring_id", recurringId);
        v.put("transfer_id", transferId);
        return v;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public String getFormattedDate(Context ctx) {
        // Uses the date format pattern chosen in Preferences.
        return Preferences.dateFormat(ctx).format(date);
    }

    public CategoryKey getCategory() {
        return category;
    }

    public int getCategoryId() {
        return category.getId();
    }

    public String getDescription() {
        return description;
    }

    public String getNote() {
        return note;
    }

    /**
     * null and an empty string both count as no note.
     */
    public boolean hasNote() {
        return note != null && note.length() > 0;
    }

    public boolean isExpense() {
        return isExpense;
    }

    public float getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Currency getCurrency() {
        // Currency.getInstance throws IllegalArgumentException when the stored code is not an ISO
        // 4217 code.
        return Currency.getInstance(currencyCode);
    }

    public int getAccountId() {
        return accountId;
    }

    public float getAccountBalance() {
        return accountBalance;
    }

    public boolean isCleared() {
        return isCleared;
    }

    public float getAmountInDefaultCurrency() {
        return amountInDefaultCurrency;
    }

    public EntryTypeEnum getEntryType() {
        return entryType;
    }

    public long getRecurringId() {
        return recurringId;
    }

    public void setRecurringId(long recurringId) {
        this.recurringId = recurringId;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }
}
