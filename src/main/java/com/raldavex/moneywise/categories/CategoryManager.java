/*
 * Gives display names for category keys from a static id-to-name map, which is filled from the
 * categories table on the first lookup and again after refresh() clears it. Both methods
 * synchronize on the class, so a lookup and a refresh never overlap.
 */
package com.raldavex.moneywise.categories;

import android.content.Context;
import android.database.Cursor;

import com.raldavex.moneywise.R;
import com.raldavex.moneywise.db.DataBase;

import java.util.HashMap;
import java.util.Map;

/** Category names from the categories table, cached until refresh(). */
public class CategoryManager {

    private static Map<Integer, String> names;

    public static synchronized String getCategoryName(Context ctx, CategoryKey key) {
        // The split key is answered from resources alone, without filling the cache or opening the
        // database.
        if (key.isSplitCategory())
            return ctx.getString(R.string.split_category);
        // Reads the whole table once; later calls are map lookups until refresh() sets names back
        // to null.
        if (names == null) {
            names = new HashMap<>();
            DataBase db = new DataBase(ctx);
            try (Cursor c = db.getReadableDatabase().query("categories", new String[]{"_id", "name"},
                    null, null, null, null, null)) {
                while (c.moveToNext())
                    names.put(c.getInt(0), c.getString(1));
            } finally {
                db.close();
            }
        }
        String name = names.get(key.getId());
        // An id missing from the table, such as a deleted category, shows as the uncategorized
        // label.
        return name != null ? name : ctx.getString(R.string.cat_uncategorized);
    }

    /** Forgets the cached names, e.g. after a backup was restored. */
    public static synchronized void refresh(Context ctx) {
        names = null;
    }
}
