package com.raldavex.moneywise.filter;

import android.content.Context;

import com.raldavex.moneywise.db.FilterDB;

import java.util.Collection;

/**
 * The active filter, shared by the list and the graph tab (kept in memory), and the names of the
 * saved filters.
 */
public class FilterManager {

    /**
     * Kept only in this static field: it lasts as long as the process, is not saved, and starts as
     * an empty Filter.
     */
    private static Filter activeFilter = new Filter();

    public static Filter getActiveFilter(Context ctx) {
        return activeFilter;
    }

    /**
     * Stores the reference, so the list and graph tabs share this one object, and later changes to
     * it show in both.
     */
    public static void setActiveFilter(Context ctx, Filter filter) {
        activeFilter = filter;
    }

    /** A copy of the active filter, for the graph tab to change */
    public static Filter getGraphFilter(Context ctx) {
        return activeFilter.clone();
    }

    public static boolean hasFilterForGraphTab(Context ctx) {
        return activeFilter.hasFilterSettings();
    }

    public static Collection<String> getAllFilterNames(Context ctx) {
        FilterDB db = new FilterDB(ctx);
        Collection<String> names = db.getFilterNames();
        db.close();
        return names;
    }
}
