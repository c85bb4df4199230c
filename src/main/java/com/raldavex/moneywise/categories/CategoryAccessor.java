package com.raldavex.moneywise.categories;

import android.content.Context;
import android.database.Cursor;

import com.raldavex.moneywise.R;
import com.raldavex.moneywise.db.DataBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The category list of the category spinners: position 0 is uncategorized, then each main category
 * (by name) followed by its sub-categories, which are marked "- ".
 */
public class CategoryAccessor {

    private final List<CategoryKey> keys = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();

    public CategoryAccessor(Context ctx) {
        keys.add(CategoryKey.UNCATEGORIZED);
        labels.add(ctx.getString(R.string.cat_uncategorized));
        // main categories by name, each followed by its sub-categories
        DataBase db = new DataBase(ctx);
        // Groups by main name without case, then by main id to keep same-named mains apart.
        // Parent_id <> 0 sorts the main first, then its subs by name.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT c._id, c.name, c.parent_id FROM categories c"
                + " LEFT JOIN categories p ON p._id = c.parent_id ORDER BY COALESCE(p.name, c.name) COLLATE NOCASE,"
                + " COALESCE(p._id, c._id), c.parent_id <> 0, c.name COLLATE NOCASE", null)) {
            while (c.moveToNext()) {
                keys.add(new CategoryKey(c.getInt(0)));
                // Parent id 0 marks a main category.
                labels.add(c.getInt(2) == 0 ? c.getString(1) : "- " + c.getString(1));
            }
        } finally {
            db.close();
        }
    }

    public Collection<String> getAllCategoriesFormatted() {
        // A copy, so callers cannot change the list.
        return new ArrayList<>(labels);
    }

    /** -1 if the category is not in the list */
    public int getListPosFromId(CategoryKey key) {
        // Matching goes by CategoryKey.equals, that is by id.
        return keys.indexOf(key);
    }

    /** null if the position is outside the list */
    public CategoryKey getIdFromListPos(int pos) {
        return pos >= 0 && pos < keys.size() ? keys.get(pos) : null;
    }
}
