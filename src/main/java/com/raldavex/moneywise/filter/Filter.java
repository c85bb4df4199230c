/*
 * Holds the criteria that narrow a set of transactions, with defaults that let everything through.
 * clone copies the three id sets, so a dialog can edit a copy without touching the caller's
 * filter. hasFilterSettings tells whether any field narrows, and getFilterSummary turns the
 * narrowing fields into comma separated text, looking up account, category and tag names.
 */
package com.raldavex.moneywise.filter;

import android.content.Context;
import android.text.TextUtils;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountDO;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.tags.Tag;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which transactions a list, graph, budget or export takes. An empty id set means all; null dates
 * are unbounded.
 */
public class Filter implements Cloneable {

    /** Database id; 0 for a filter that is not stored */
    public int id;
    /** Name of a saved filter, null for one that is not saved by name */
    public String name;
    /**
     * All five flags true keep every kind and state of transaction; setting one to false drops
     * that kind.
     */
    public boolean income = true;
    public boolean expenses = true;
    public boolean includeTransfers = true;
    public boolean pending = true;
    public boolean cleared = true;
    public Set<Integer> accounts = new HashSet<Integer>();
    public Set<Integer> categories = new HashSet<Integer>();
    public Set<Integer> tags = new HashSet<Integer>();
    public Date startDate;
    public Date endDate;
    public String textsearch = "";

    @Override
    public Filter clone() {
        try {
            // super.clone copies fields shallowly, so the sets are replaced by new copies. The
            // Date objects are still shared with the original.
            Filter copy = (Filter) super.clone();
            copy.accounts = new HashSet<Integer>(accounts);
            copy.categories = new HashSet<Integer>(categories);
            copy.tags = new HashSet<Integer>(tags);
            return copy;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, because the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    public boolean hasCategoryFilter() {
        return !categories.isEmpty();
    }

    public boolean hasTagFilter() {
        return !tags.isEmpty();
    }

    /** True when the filter leaves out any transaction */
    public boolean hasFilterSettings() {
        return !income || !expenses || !includeTransfers || !pending || !cleared || !accounts.isEmpty()
                || hasCategoryFilter() || hasTagFilter() || startDate != null || endDate != null
                || textsearch.length() > 0;
    }

    /** What the filter narrows, e.g. "Expenses only, Cash, Food, from 2024-01-01" */
    public CharSequence getFilterSummary(Context ctx) {
        List<String> parts = new ArrayList<>();
        // There is something to say only when exactly one of the two is set. Both on keeps
        // everything, and both off adds nothing here.
        if (income != expenses) {
            parts.add(ctx.getString(income ? R.string.filter_income_only : R.string.filter_expenses_only));
        }
        if (!includeTransfers) {
            parts.add(ctx.getString(R.string.filter_no_transfers));
        }
        if (pending != cleared) {
            parts.add(ctx.getString(pending ? R.string.filter_pending_only : R.string.filter_cleared_only));
        }
        // Looping over all accounts puts the names in account order and skips ids that match no
        // account.
        for (AccountDO account : AccountManager.getAllAccounts(ctx)) {
            if (accounts.contains(account.getId())) {
                parts.add(account.getName());
            }
        }
        for (Integer category : categories) {
            parts.add(CategoryManager.getCategoryName(ctx, new CategoryKey(category)));
        }
        // The database is opened only when tags are set, and it is closed after the names are
        // read.
        if (hasTagFilter()) {
            DataBase db = new DataBase(ctx);
            for (Tag tag : db.findTags(tags)) {
                parts.add(tag.getName());
            }
            db.close();
        }
        DateFormat format = Preferences.dateFormat(ctx);
        if (startDate != null) {
            parts.add(ctx.getString(R.string.filter_from, format.format(startDate)));
        }
        if (endDate != null) {
            parts.add(ctx.getString(R.string.filter_to, format.format(endDate)));
        }
        if (textsearch.length() > 0) {
            // The text is quoted so it stands apart from the names, for example "coffee" in
            // quotes.
            parts.add("\"" + textsearch + "\"");
        }
        return TextUtils.join(", ", parts);
    }
}
