package com.raldavex.moneywise.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.data.Sum;
import com.raldavex.moneywise.data.SumByDay;
import com.raldavex.moneywise.data.SumByMonth;
import com.raldavex.moneywise.diagram.PieItem;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.tags.Tag;
import com.raldavex.moneywise.transaction.TransactionDO;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

/**
 * The app's one SQLite database (assets/schema.sql). The other DB classes extend this one; an
 * instance opens the database again on its next query after close().
 * The queries below take a Filter; sums use amount_default (the app's currency) of TRANSACTION
 * entries only, a split transaction counting per part.
 */
public class DataBase extends SQLiteOpenHelper {

    /**
     * Renaming this opens a different, empty database file.
     */
    public static final String DB_NAME = "moneywise.db";

    /** Transactions, one row per split part (s is null for a transaction that is not split) */
    private static final String FROM = "transactions t LEFT JOIN split_categories s ON s.transaction_id = t._id";
    /** A row's amount in the app's currency; a split part gets its share of amount_default */
    private static final String AMOUNT =
            "CASE WHEN s._id IS NULL THEN t.amount_default ELSE s.amount * t.amount_default / t.amount END";

    protected final Context ctx;

    public DataBase(Context ctx) {
        // onCreate runs only when the database file does not exist yet.
        super(ctx, DB_NAME, null, 1);
        this.ctx = ctx;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (InputStream in = ctx.getAssets().open("schema.sql")) {
            // \A makes the whole asset one token. Comments are removed before splitting on ';', so
            // statements must hold no ';' in literals.
            String sql = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*", "");
            for (String statement : sql.split(";")) {
                // Skips the blank pieces after the last ';' and between statements.
                if (statement.trim().length() > 0)
                    db.execSQL(statement);
            }
        } catch (IOException e) {
            // If the asset cannot be read, this only logs and no table is created.
            Log.e(MoneyWise.TAG, "Could not read the schema", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Every query uses the writable handle; the helper reopens it after close().
     */
    protected SQLiteDatabase db() {
        return getWritableDatabase();
    }

    /** Sum of the filter's transactions from start to end (both inclusive; null = unbounded) */
    public Sum getSumForDateInterval(Date start, Date end, Filter filter) {
        List<String> args = new ArrayList<>();
        String where = where(filter, true, args);
        if (start != null) {
            where += " AND t.date >= ?";
            args.add(String.valueOf(start.getTime()));
        }
        if (end != null) {
            where += " AND t.date <= ?";
            args.add(String.valueOf(end.getTime()));
        }
        // TOTAL returns 0.0 for no rows, so the cursor always has one row and an empty interval
        // sums to 0.
        try (Cursor c = db().rawQuery("SELECT TOTAL(" + AMOUNT + ") FROM " + FROM + " WHERE " + where,
                args.toArray(new String[0]))) {
            c.moveToFirst();
            return new Sum(c.getFloat(0));
        }
    }

    /** All entries of the transactions table */
    public int getNumberOfTransactions() {
        // Counts every entry type, balance setters included.
        return (int) DatabaseUtils.queryNumEntries(db(), "transactions");
    }

    /** Tags by transaction id; transactions without tags have no key */
    public Map<Long, List<Tag>> getAllTagMappings() {
        Map<Long, List<Tag>> mappings = new HashMap<>();
        try (Cursor c = db().rawQuery("SELECT tt.transaction_id, g._id, g.name FROM transaction_tags tt"
                + " JOIN tags g ON g._id = tt.tag_id ORDER BY g.name COLLATE NOCASE", null)) {
            while (c.moveToNext()) {
                List<Tag> tags = mappings.get(c.getLong(0));
                if (tags == null) {
                    tags = new ArrayList<>();
                    mappings.put(c.getLong(0), tags);
                }
                tags.add(new Tag(c.getInt(1), c.getString(2)));
            }
        }
        return mappings;
    }

    /**
     * The filter's entries, newest first; limit -1 = all. onlyTransactions leaves out the
     * SET_ACCOUNT_BALANCE entries (the list: its rows open in the register, which saves every
     * entry as a TRANSACTION); the exports take them too.
     */
    public List<TransactionDO> getRecords(Filter filter, int limit, boolean onlyTransactions) {
        List<String> args = new ArrayList<>();
        String where = where(filter, onlyTransactions, args);
        List<TransactionDO> records = new ArrayList<>();
        // DISTINCT over t.* collapses a split transaction's part rows, which are equal in t's
        // columns, so limit counts entries, not parts.
        try (Cursor c = db().query(true, FROM, new String[]{"t.*"}, where, args.toArray(new String[0]), null, null,
                "t.date DESC, t._id DESC", limit < 0 ? null : String.valueOf(limit))) {
            while (c.moveToNext()) {
                records.add(TransactionDO.fromCursor(c));
            }
        }
        return records;
    }

    /** Expenses of the month per category (largest first), as positive amounts; the month is the period */
    public List<PieItem> getSummaryCategoryMonth(int year, int month0, Filter filter) {
        // Cloned so the caller's filter keeps its income, expenses and dates.
        Filter f = filter.clone();
        f.income = false;
        f.expenses = true;
        f.startDate = null;
        f.endDate = null;
        List<String> args = new ArrayList<>();
        // The month starts at local midnight on day 1; period adds one month.
        String where = where(f, true, args) + period(new GregorianCalendar(year, month0, 1), Calendar.MONTH, args);
        List<PieItem> items = new ArrayList<>();
        // Split parts group under their own category, unsplit entries under theirs. Ascending
        // totals put the most negative, the largest expense, first.
        try (Cursor c = db().rawQuery("SELECT COALESCE(s.category_id, t.category_id) AS category, TOTAL(" + AMOUNT
                + ") AS total FROM " + FROM + " WHERE " + where + " GROUP BY category ORDER BY total",
                args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Categories whose net is zero or income are left out; the rest are negated for
                // the pie.
                if (c.getFloat(1) < 0) {
                    items.add(new PieItem(CategoryManager.getCategoryName(ctx, new CategoryKey(c.getInt(0))),
                            -c.getFloat(1)));
                }
            }
        }
        return items;
    }

    /** As above for the given accounts (empty = all) and states, transfers left out */
    public List<PieItem> getSummaryCategoryMonth(int year, int month0, Set<Integer> accounts, boolean pending,
                                                 boolean cleared) {
        // The fields not set here keep new Filter()'s defaults.
        Filter filter = new Filter();
        filter.accounts = accounts;
        filter.pending = pending;
        filter.cleared = cleared;
        filter.includeTransfers = false;
        return getSummaryCategoryMonth(year, month0, filter);
    }

    /** Sums of the year's months that have entries, January first; the second argument is unused (-1) */
    public List<SumByMonth> getSummaryMonthsInYear(int year, int unused, Filter filter) {
        List<SumByMonth> sums = new ArrayList<>();
        Calendar month = Calendar.getInstance();
        // TreeMap keys ascend, so January comes first; months without entries are absent.
        for (Map.Entry<Long, Float> sum : sums(filter, new GregorianCalendar(year, 0, 1), Calendar.YEAR).entrySet()) {
            // Keys are local midnight on the first of the month, so MONTH gives 0 to 11.
            month.setTimeInMillis(sum.getKey());
            sums.add(new SumByMonth(month.get(Calendar.MONTH), sum.getValue()));
        }
        return sums;
    }

    /** Sums of the month's days that have entries, the last day first (the graph reverses them) */
    public List<SumByDay> getSummaryByDay(int year, int month0, Filter filter) {
        List<SumByDay> sums = new ArrayList<>();
        // descendingMap gives the last day first.
        for (Map.Entry<Long, Float> sum : sums(filter, new GregorianCalendar(year, month0, 1), Calendar.MONTH).descendingMap().entrySet()) {
            sums.add(new SumByDay(new Date(sum.getKey()), sum.getValue()));
        }
        return sums;
    }

    /** Null when there is no such entry */
    public TransactionDO getRecord(long id) {
        try (Cursor c = db().query("transactions", null, "_id = ?", new String[]{String.valueOf(id)},
                null, null, null)) {
            return c.moveToFirst() ? TransactionDO.fromCursor(c) : null;
        }
    }

    public Iterable<Tag> findTags(Set<Integer> tagIds) {
        List<String> args = new ArrayList<>();
        // An empty set gives "IN ()", which SQLite accepts and which matches nothing.
        return tags("SELECT _id, name FROM tags g WHERE " + in("_id", tagIds, args), args);
    }

    public Iterable<Tag> getTags(long transactionId) {
        return tags("SELECT g._id, g.name FROM tags g JOIN transaction_tags tt ON tt.tag_id = g._id"
                + " WHERE tt.transaction_id = ?", Collections.singletonList(String.valueOf(transactionId)));
    }

    private List<Tag> tags(String sql, List<String> args) {
        List<Tag> tags = new ArrayList<>();
        // ORDER BY is appended, so sql must end where it may follow.
        try (Cursor c = db().rawQuery(sql + " ORDER BY g.name COLLATE NOCASE", args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                tags.add(new Tag(c.getInt(0), c.getString(1)));
            }
        }
        return tags;
    }

    /**
     * Sums of the filter's transactions from 'from' to one 'period' later, by month (period YEAR)
     * or by day (period MONTH); keys are the starts of the months or days.
     */
    private TreeMap<Long, Float> sums(Filter filter, Calendar from, int period) {
        List<String> args = new ArrayList<>();
        String where = where(filter, true, args) + period(from, period, args);
        TreeMap<Long, Float> sums = new TreeMap<>();
        Calendar key = Calendar.getInstance();
        try (Cursor c = db().rawQuery("SELECT t.date, " + AMOUNT + " FROM " + FROM + " WHERE " + where,
                args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // Each date is cut to local midnight on the first of its month (period YEAR) or on
                // its own day; that value is the key.
                key.setTimeInMillis(c.getLong(0));
                key.set(key.get(Calendar.YEAR), key.get(Calendar.MONTH),
                        period == Calendar.YEAR ? 1 : key.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                // set() leaves the milliseconds, so without this, entries of one day would get
                // different keys.
                key.set(Calendar.MILLISECOND, 0);
                Float sum = sums.get(key.getTimeInMillis());
                // The first row of a bucket starts from 0.
                sums.put(key.getTimeInMillis(), (sum == null ? 0 : sum) + c.getFloat(1));
            }
        }
        return sums;
    }

    /** The condition for dates from 'from' to one 'field' unit later (exclusive) */
    private static String period(Calendar from, int field, List<String> args) {
        // Cloned so the caller's Calendar is not moved.
        Calendar to = (Calendar) from.clone();
        to.add(field, 1);
        args.add(String.valueOf(from.getTimeInMillis()));
        args.add(String.valueOf(to.getTimeInMillis()));
        // Half-open: a date exactly one period later belongs to the next period.
        return " AND t.date >= ? AND t.date < ?";
    }

    /**
     * The filter as a condition on FROM (t = transactions, s = split part), its values added to
     * args. A category filter matches a split transaction by its parts.
     */
    private static String where(Filter f, boolean onlyTransactions, List<String> args) {
        // "1" is always true, so every condition can start with " AND ".
        StringBuilder w = new StringBuilder("1");
        if (onlyTransactions) {
            w.append(" AND t.entry_type = 0");
        }
        if (!f.accounts.isEmpty()) {
            w.append(" AND ").append(in("t.account_id", f.accounts, args));
        }
        if (!f.categories.isEmpty()) {
            // Split parts match by their own category, unsplit entries (no part row) by the
            // entry's. AND binds tighter than OR; the parentheses keep both inside. Args follow
            // placeholder order.
            w.append(" AND (").append(in("s.category_id", f.categories, args)).append(" OR s._id IS NULL AND ")
                    .append(in("t.category_id", f.categories, args)).append(')');
        }
        if (!f.tags.isEmpty()) {
            w.append(" AND t._id IN (SELECT transaction_id FROM transaction_tags WHERE ")
                    .append(in("tag_id", f.tags, args)).append(')');
        }
        // Exactly one of income and expenses narrows by t.expense; neither matches nothing; both
        // adds no condition.
        if (f.income != f.expenses) {
            w.append(" AND t.expense = ?");
            args.add(f.expenses ? "1" : "0");
        } else if (!f.income) {
            w.append(" AND 0");
        }
        if (!f.includeTransfers) {
            w.append(" AND t.transfer_id = 0");
        }
        // Same rule for pending and cleared: one narrows, neither matches nothing, both adds no
        // condition.
        if (f.pending != f.cleared) {
            w.append(" AND t.cleared = ?");
            args.add(f.cleared ? "1" : "0");
        } else if (!f.pending) {
            w.append(" AND 0");
        }
        if (f.startDate != null) {
            w.append(" AND t.date >= ?");
            args.add(String.valueOf(f.startDate.getTime()));
        }
        if (f.endDate != null) {
            w.append(" AND t.date <= ?");
            args.add(String.valueOf(f.endDate.getTime()));
        }
        // The text goes into LIKE as is, so % and _ in it act as wildcards; SQLite's LIKE ignores
        // ASCII case.
        if (f.textsearch != null && f.textsearch.length() > 0) {
            w.append(" AND (t.description LIKE ? OR t.note LIKE ?)");
            args.add("%" + f.textsearch + "%");
            args.add("%" + f.textsearch + "%");
        }
        return w.toString();
    }

    /** "column IN (?, ...)" for the ids, added to args */
    private static String in(String column, Set<Integer> ids, List<String> args) {
        StringBuilder marks = new StringBuilder();
        // One bound argument per id, added in the same order as the placeholders.
        for (Integer id : ids) {
            marks.append(marks.length() == 0 ? "?" : ", ?");
            args.add(String.valueOf(id));
        }
        return column + " IN (" + marks + ")";
    }
}
