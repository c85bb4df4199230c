/*
 * Reads and writes filter rows. saveFilter flattens a Filter into columns: booleans become 0/1, id
 * sets are joined by commas, and dates become epoch milliseconds or null. The private query
 * rebuilds a Filter from the first matching row, using ids and date. Both getFilter overloads go
 * through query, and getFilterNames skips rows whose name is null, so budget filters never appear
 * in it.
 */
package com.raldavex.moneywise.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.raldavex.moneywise.filter.Filter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The filters table: filters saved by name and the filters of budgets (no name). Id sets are
 * stored as comma separated lists.
 */
public class FilterDB extends DataBase {

    public FilterDB(Context ctx) {
        super(ctx);
    }

    /** Null when there is no such filter */
    public Filter getFilter(int filterId) {
        return query("_id = ?", String.valueOf(filterId));
    }

    /** Null when no filter is saved under the name */
    public Filter getFilter(String name) {
        return query("name = ?", name);
    }

    /** Names of the saved filters, alphabetically */
    public List<String> getFilterNames() {
        List<String> names = new ArrayList<>();
        // The NOCASE collation sorts names regardless of case, so "apple" comes before "Banana".
        // Rows without a name are left out.
        try (Cursor c = db().query("filters", new String[]{"name"}, "name IS NOT NULL", null, null, null,
                "name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names;
    }

    /** Inserts a filter with id 0, else updates it; returns its id */
    public int saveFilter(Filter filter) {
        ContentValues v = new ContentValues();
        v.put("name", filter.name);
        v.put("income", filter.income ? 1 : 0);
        v.put("expenses", filter.expenses ? 1 : 0);
        v.put("transfers", filter.includeTransfers ? 1 : 0);
        v.put("pending", filter.pending ? 1 : 0);
        v.put("cleared", filter.cleared ? 1 : 0);
        // An empty set joins to an empty string, which ids reads back as an empty set, meaning
        // all.
        v.put("accounts", TextUtils.join(",", filter.accounts));
        v.put("categories", TextUtils.join(",", filter.categories));
        v.put("tags", TextUtils.join(",", filter.tags));
        v.put("start_date", filter.startDate == null ? null : filter.startDate.getTime());
        v.put("end_date", filter.endDate == null ? null : filter.endDate.getTime());
        v.put("textsearch", filter.textsearch);
        // Id 0 marks an unstored filter. insert returns the new row id, or -1 when SQLite fails to
        // insert, and the result is narrowed to int.
        if (filter.id == 0) {
            return (int) db().insert("filters", null, v);
        }
        db().update("filters", v, "_id = ?", new String[]{String.valueOf(filter.id)});
        return filter.id;
    }

    public void deleteFilter(int id) {
        db().delete("filters", "_id = ?", new String[]{String.valueOf(id)});
    }

    private Filter query(String selection, String arg) {
        try (Cursor c = db().query("filters", null, selection, new String[]{arg}, null, null, null)) {
            // Only the first row is read; if several rows share a name, the others are ignored.
            if (!c.moveToFirst()) {
                return null;
            }
            Filter f = new Filter();
            f.id = c.getInt(c.getColumnIndexOrThrow("_id"));
            f.name = c.getString(c.getColumnIndexOrThrow("name"));
            f.income = c.getInt(c.getColumnIndexOrThrow("income")) != 0;
            f.expenses = c.getInt(c.getColumnIndexOrThrow("expenses")) != 0;
            f.includeTransfers = c.getInt(c.getColumnIndexOrThrow("transfers")) != 0;
            f.pending = c.getInt(c.getColumnIndexOrThrow("pending")) != 0;
            f.cleared = c.getInt(c.getColumnIndexOrThrow("cleared")) != 0;
            ids(c.getString(c.getColumnIndexOrThrow("accounts")), f.accounts);
            ids(c.getString(c.getColumnIndexOrThrow("categories")), f.categories);
            ids(c.getString(c.getColumnIndexOrThrow("tags")), f.tags);
            f.startDate = date(c, "start_date");
            f.endDate = date(c, "end_date");
            String text = c.getString(c.getColumnIndexOrThrow("textsearch"));
            // A null column becomes the empty string, which is the Filter default for no text
            // search.
            f.textsearch = text == null ? "" : text;
            return f;
        }
    }

    /**
     * Adds each comma separated number to ids, so "3,12" adds 3 and 12; null or empty leaves the
     * set as it is. Every element must parse as an integer, or Integer.valueOf throws
     * NumberFormatException.
     */
    private static void ids(String list, Set<Integer> ids) {
        if (list != null && list.length() > 0) {
            for (String id : list.split(",")) {
                ids.add(Integer.valueOf(id));
            }
        }
    }

    /**
     * SQL NULL stands for an unbounded end and maps to null. Any other value is epoch
     * milliseconds, as written by saveFilter.
     */
    private static Date date(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : new Date(c.getLong(i));
    }
}
