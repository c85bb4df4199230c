package com.raldavex.moneywise.currency;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.db.DataBase;

/**
 * Converts amounts between currencies with the rates the user gave (table exchange_rates: units of
 * the app's currency for one unit of a currency). A null or "" code means the app's currency.
 */
public class ExchangeRateManager {

    public static float convert(Context ctx, float amount, String fromCode, String toCode) {
        String appCode = Preferences.getCurrency(ctx).getCurrencyCode();
        // Null and "" both become the app's code, so they compare equal to it below and getRate
        // gets no null.
        fromCode = fromCode == null || fromCode.isEmpty() ? appCode : fromCode;
        toCode = toCode == null || toCode.isEmpty() ? appCode : toCode;
        if (fromCode.equals(toCode))
            return amount;
        // Goes through the app's currency. E.g. 10 units at rate 2 into a currency at rate 4 gives
        // 10 * 2 / 4 = 5.
        return amount * getRate(ctx, fromCode) / getRate(ctx, toCode);
    }

    /** The stored rate of the currency; 1 for the app's currency or when none is stored */
    public static float getRate(Context ctx, String code) {
        // The app's currency is its own unit and needs no row.
        if (code.equals(Preferences.getCurrency(ctx).getCurrencyCode()))
            return 1;
        DataBase db = new DataBase(ctx);
        try (Cursor c = db.getReadableDatabase().query("exchange_rates", new String[]{"rate"}, "currency = ?",
                new String[]{code}, null, null, null)) {
            // A currency without a stored rate counts as 1, the same as the app's currency.
            return c.moveToFirst() ? c.getFloat(0) : 1;
        } finally {
            db.close();
        }
    }

    public static void setRate(Context ctx, String code, float rate) {
        ContentValues v = new ContentValues();
        v.put("currency", code);
        v.put("rate", rate);
        DataBase db = new DataBase(ctx);
        // CONFLICT_REPLACE overwrites a row that clashes on a unique column instead of failing.
        db.getWritableDatabase().insertWithOnConflict("exchange_rates", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }
}
