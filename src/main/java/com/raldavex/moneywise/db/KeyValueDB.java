package com.raldavex.moneywise.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores strings by key (table key_values), e.g. "last_updated_version".
 */
public class KeyValueDB extends DataBase {

    public KeyValueDB(Context ctx) {
        super(ctx);
    }

    /** The stored value, or null if the key is absent */
    public String getKeyValue(String key) {
        try (Cursor c = db().query("key_values", new String[]{"value"}, "key = ?", new String[]{key},
                null, null, null)) {
            // An absent key gives null. Only the first matching row is read.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public void addOrUpdateKeyValue(String key, String value) {
        ContentValues v = new ContentValues();
        v.put("key", key);
        v.put("value", value);
        // CONFLICT_REPLACE swaps out a row that clashes on a unique key instead of failing. With
        // key unique, a repeated write overwrites the stored value.
        db().insertWithOnConflict("key_values", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
