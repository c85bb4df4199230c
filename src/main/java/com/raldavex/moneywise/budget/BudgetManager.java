/*
 * Builds BudgetItems for display: it reads budgets from BudgetDB for a view date, attaches each
 * budget's Filter from FilterDB, sums matching transactions over the budget's period window and
 * converts that sum into the budget's currency. calculateStartDate and calculateEndDate turn a
 * period into an inclusive window from 00:00:00.000 on its first day to 23:59:59.999 on its last,
 * and both return null for NEVER_ENDING. Each database helper is opened and closed within a single
 * call.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.data.Sum;
import com.raldavex.moneywise.db.BudgetDB;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.FilterDB;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BudgetManager {

    private Context ctx;

    public BudgetManager(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Get a list of all budgets for the given budgetViewDate.
     * Overdrafts will be at the top of the list
     */
    public List<BudgetItem> getAllBudgetItems(Calendar budgetViewDate) {

        // A null context yields an empty list, which the adapter shows as its empty notice.
        if (ctx == null) {
            Log.w(MoneyWise.TAG, "Ctx is null, can't perform operation: getAllBudgetItems");
            return new ArrayList<BudgetItem>();
        }

        BudgetDB budgetDb = new BudgetDB(ctx);
        List<BudgetDO> budgetDOs = budgetDb.getAllBudgets(budgetViewDate.getTime());
        budgetDb.close();

        List<BudgetItem> budgets = new ArrayList<BudgetItem>();

        FilterDB db = new FilterDB(ctx);

        for (BudgetDO budgetDO : budgetDOs) {
            Filter filter = db.getFilter(budgetDO.getFilterId());
            budgets.add(new BudgetItem(budgetDO, filter));
        }

        db.close();

        // Two lists give a stable split: overdrafts come first and each group keeps the order the
        // budgets were read in.
        List<BudgetItem> overdrafts = new ArrayList<BudgetItem>();
        List<BudgetItem> normal = new ArrayList<BudgetItem>();

        DataBase dataBase = new DataBase(ctx);

        for (BudgetItem budget : budgets) {
            // For a NEVER_ENDING budget both bounds passed here are null.
            Sum sum = dataBase.getSumForDateInterval(calculateStartDate(budget, budgetViewDate),
                                                     calculateEndDate(budget, budgetViewDate),
                                                     budget.getFilter());
            // Sum is in the app currency, convert it to the budget currency.
            budget.setLoggedAmount(sumInBudgetCurrency(ctx, sum, budget));

            if (budget.isExpenseOverdraft()) {
                overdrafts.add(budget);
            }else{
                normal.add(budget);
            }
        }

        dataBase.close();

        List<BudgetItem> ordered = new ArrayList<BudgetItem>();
        ordered.addAll(overdrafts);
        ordered.addAll(normal);

        return ordered;
    }

    /**
     * Unlike getAllBudgetItems, this has no null context check and takes the sum from the FilterDB
     * connection.
     */
    public BudgetItem getBudgetItem(int budgetId, Calendar budgetViewDate) {

        BudgetDB budgetDb = new BudgetDB(ctx);
        BudgetDO budgetDO = budgetDb.getBudget(budgetId);
        budgetDb.close();

        FilterDB db = new FilterDB(ctx);
        Filter filter = db.getFilter(budgetDO.getFilterId());

        BudgetItem budget = new BudgetItem(budgetDO, filter);

        Sum sum = db.getSumForDateInterval(calculateStartDate(budget, budgetViewDate),
                                           calculateEndDate(budget, budgetViewDate),
                                           budget.getFilter());
        // Closed only after the sum, since the same FilterDB instance runs that query.
        db.close();

        //  The Sum is in app Currency.
        budget.setLoggedAmount(sumInBudgetCurrency(ctx, sum, budget));

        return budget;
    }

    /* Returns the start date and time for the current budget view, null for period of type 'never ending' */
    public Date calculateStartDate(BudgetItem budget, Calendar budgetViewDate) {
        Date date;

        switch (budget.getPeriod()) {
            case WEEKLY:
                date = DateUtil.getFirstDayOfWeek(ctx, budgetViewDate);
                break;
            case BIWEEKLY:
                // The flag picks the previous odd or even week start; an unset flag counts as
                // even.
                date = budget.isOddStartWeek() ?
                        DateUtil.getFirstDayOfPreviousOddWeek(ctx, budgetViewDate) :
                        DateUtil.getFirstDayOfPreviousEvenWeek(ctx, budgetViewDate);
                break;
            case MONTHLY:
                date = ShiftStartDayOfMonthHelper.getStartDate(budget, budgetViewDate.getTime());
                break;
            case YEARLY:
                // Starts from the current time with the year replaced and the day set to 1, i.e.
                // January 1 of the view year; the time of day is cleared below.
                Calendar yearly = Calendar.getInstance();
                yearly.set(Calendar.YEAR, budgetViewDate.get(Calendar.YEAR));
                yearly.set(Calendar.DAY_OF_YEAR, 1);

                date = yearly.getTime();
                break;
            case NEVER_ENDING:
                return null;
            default:
                throw new RuntimeException("Illegal budget period: " + budget.getPeriod());
        }

        // Clears the time so the window begins at midnight of the first day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /* Returns the end date and time for the current budget view, null for period of type 'never ending' */
    public Date calculateEndDate(BudgetItem budget, Calendar budgetViewDate) {
        Date date;

        switch (budget.getPeriod()) {
            case WEEKLY:
                Date firstDayOfWeek = DateUtil.getFirstDayOfWeek(ctx, budgetViewDate);
                Calendar week = Calendar.getInstance();
                week.setTime(firstDayOfWeek);
                // One week on and one day back gives the last day, e.g. a week starting on the 3rd
                // ends on the 9th.
                week.add(Calendar.WEEK_OF_YEAR, 1);
                week.add(Calendar.DATE, -1);
                date = week.getTime();
                break;
            case BIWEEKLY:
                Date start = budget.isOddStartWeek() ?
                        DateUtil.getFirstDayOfPreviousOddWeek(ctx, budgetViewDate) :
                        DateUtil.getFirstDayOfPreviousEvenWeek(ctx, budgetViewDate);

                Calendar biweekly = Calendar.getInstance();
                biweekly.setTime(start);

                // Two weeks minus a day, e.g. a start on the 3rd ends on the 16th.
                biweekly.add(Calendar.WEEK_OF_YEAR, 2);
                biweekly.add(Calendar.DATE, -1);
                date = biweekly.getTime();
                break;
            case MONTHLY:
                date = ShiftStartDayOfMonthHelper.getEndDate(budget, budgetViewDate.getTime());
                break;
            case YEARLY:
                Calendar yearly = Calendar.getInstance();
                // January 1 of the following year minus one day is December 31 of the view year.
                yearly.set(Calendar.YEAR, budgetViewDate.get(Calendar.YEAR) + 1);
                yearly.set(Calendar.DAY_OF_YEAR, 1);
                yearly.add(Calendar.DAY_OF_YEAR, -1);

                date = yearly.getTime();
                break;
            case NEVER_ENDING:
                return null;
            default:
                throw new RuntimeException("Illegal budget period: " + budget.getPeriod());
        }

        // Moves to the last millisecond of the day so transactions on the final day fall inside
        // the window.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        return cal.getTime();
    }

    private static float sumInBudgetCurrency(Context context, Sum sum, BudgetItem budget) {

        String currencyCode = Preferences.getCurrency(context).getCurrencyCode();

        // An empty budget code or one equal to the app currency needs no conversion, so the sum is
        // returned unchanged.
        if (budget.getCurrencyCode().length() == 0 || budget.getCurrencyCode().equals(currencyCode)) {
            return sum.getSum();
        }

        // Converts the sum from the app currency code into the budget's own currency code.
        return ExchangeRateManager.convert(context, sum.getSum(), currencyCode, budget.getCurrencyCode());
    }
}
