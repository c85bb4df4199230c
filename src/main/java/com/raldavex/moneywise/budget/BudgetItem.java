/*
 * Wraps a stored budget with its Filter and the amount logged in the current period, then derives
 * the amount left and whether expenses overdraw the target. The constructor copies every field of
 * a BudgetDO, and BudgetManager calls setLoggedAmount before the item is used; until then
 * loggedAmount is 0.
 */
package com.raldavex.moneywise.budget;

import com.raldavex.moneywise.filter.Filter;

public class BudgetItem extends BudgetDO {

    private float loggedAmount;

    private Filter filter;

    public BudgetItem(BudgetDO budget, Filter filter) {

        // Passes the raw isOddStartWeek field rather than the accessor, so an unset null flag
        // stays null in the copy.
        super(budget.getBudgetId(), budget.getName(), budget.getAmount(), budget.getCurrencyCode(),
                budget.getFilterId(), budget.getPeriod(), budget.getShiftMonthStart(),
                budget.isOddStartWeek, budget.getValidFromDate(), budget.getValidToDate(),
                budget.isIncludeInBudgetTotal());

        this.filter = filter;
    }

    /** Must be in converted budget currency */
    public void setLoggedAmount(float amount) {
        this.loggedAmount = amount;
    }

    public Filter getFilter() {
        return filter;
    }

    /** Is in converted budget currency */
    public float getLoggedAmount() {
        return loggedAmount;
    }

    /**
     * Income-only filters report logged minus target, e.g. logged 300 against 500 gives -200;
     * otherwise expenses arrive as negative sums, e.g. 500 + (-120) = 380.
     */
    public float calculateAmountLeft() {
        if (filter.income && !filter.expenses) {
            return loggedAmount - amount;
        }
        return amount + loggedAmount;
    }

    public boolean isExpenseOverdraft() {
        // An income-only filter can never be an expense overdraft
        if (filter.income && !filter.expenses) {
            return false;
        }
        // Negates the logged sum, e.g. target 500 with logged -600 gives 600 > 500, an overdraft;
        // logged exactly -500 is not.
        return (loggedAmount * -1) > amount;
    }
}
