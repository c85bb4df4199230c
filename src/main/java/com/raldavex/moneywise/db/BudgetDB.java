/*
 * Maps rows of the budgets table to BudgetDO objects and back. All reads go through the private
 * query helper, which builds each object column by column in order of id. saveBudget writes the
 * same columns, inserting or updating by id. The period is stored as the enum's ordinal, and the
 * valid dates as epoch milliseconds or NULL.
 */
package com.raldavex.moneywise.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.raldavex.moneywise.budget.BudgetDO;
import com.raldavex.moneywise.budget.BudgetPeriodEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The budgets table. Each budget's categories and income/expenses live in its filter (FilterDB).
 */
public class BudgetDB extends DataBase {

    public BudgetDB(Context ctx) {
        super(ctx);
    }

    /** Budgets valid at the given date, in database order */
    public List<BudgetDO> getAllBudgets(Date viewDate) {
        // Both placeholders get the same milliseconds and both bounds are inclusive. A NULL bound
        // is open, so a budget with neither bound is returned for every date.
        String time = String.valueOf(viewDate.getTime());
        return query("(valid_from IS NULL OR valid_from <= ?) AND (valid_to IS NULL OR valid_to >= ?)",
                new String[]{time, time});
    }

    /** Null when there is no such budget */
    public BudgetDO getBudget(int budgetId) {
        List<BudgetDO> budgets = query("_id = ?", new String[]{String.valueOf(budgetId)});
        return budgets.isEmpty() ? null : budgets.get(0);
    }

    /** Inserts a budget with id 0, else updates it */
    public void saveBudget(BudgetDO budget) {
        ContentValues v = new ContentValues();
        v.put("name", budget.getName());
        v.put("amount", budget.getAmount());
        v.put("currency", budget.getCurrencyCode());
        v.put("filter_id", budget.getFilterId());
        // The ordinal is read back through values()[...], so reordering the BudgetPeriodEnum
        // constants would change the meaning of stored rows.
        v.put("period", budget.getPeriod().ordinal());
        v.put("shift_month_start", budget.getShiftMonthStart());
        // The week parity applies only to biweekly budgets. Other periods store NULL, which query
        // reads back as a null Boolean.
        if (budget.getPeriod() == BudgetPeriodEnum.BIWEEKLY) {
            v.put("odd_start_week", budget.isOddStartWeek() ? 1 : 0);
        } else {
            v.putNull("odd_start_week");
        }
        // A missing date becomes SQL NULL, which getAllBudgets treats as unbounded.
        v.put("valid_from", budget.getValidFromDate() == null ? null : budget.getValidFromDate().getTime());
        v.put("valid_to", budget.getValidToDate() == null ? null : budget.getValidToDate().getTime());
        v.put("include_in_total", budget.isIncludeInBudgetTotal() ? 1 : 0);
        // Id 0 marks a new budget. The id of the inserted row is neither returned nor set on the
        // object.
        if (budget.getBudgetId() == 0) {
            db().insert("budgets", null, v);
        } else {
            db().update("budgets", v, "_id = ?", new String[]{String.valueOf(budget.getBudgetId())});
        }
    }

    public void deleteBudget(int budgetId) {
        db().delete("budgets", "_id = ?", new String[]{String.valueOf(budgetId)});
    }

    private List<BudgetDO> query(String selection, String[] args) {
        List<BudgetDO> budgets = new ArrayList<BudgetDO>();
        // Null selection arguments are not used here. Rows come back sorted by _id, and every
        // column is read by name through getColumnIndexOrThrow.
        Cursor c = db().query("budgets", null, selection, args, null, null, "_id");
        while (c.moveToNext()) {
            budgets.add(new BudgetDO(c.getInt(c.getColumnIndexOrThrow("_id")),
                    c.getString(c.getColumnIndexOrThrow("name")),
                    c.getFloat(c.getColumnIndexOrThrow("amount")),
                    c.getString(c.getColumnIndexOrThrow("currency")),
                    c.getInt(c.getColumnIndexOrThrow("filter_id")),
                    BudgetPeriodEnum.values()[c.getInt(c.getColumnIndexOrThrow("period"))],
                    c.getInt(c.getColumnIndexOrThrow("shift_month_start")),
                    c.isNull(c.getColumnIndexOrThrow("odd_start_week")) ? null : c.getInt(c.getColumnIndexOrThrow("odd_start_week")) != 0,
                    date(c, "valid_from"), date(c, "valid_to"),
                    c.getInt(c.getColumnIndexOrThrow("include_in_total")) != 0));
        }
        c.close();
        return budgets;
    }

    private static Date date(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // A NULL column gives a null Date rather than the epoch.
        return c.isNull(i) ? null : new Date(c.getLong(i));
    }
}
