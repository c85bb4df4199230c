package com.raldavex.moneywise.budget;

/**
 * The period a budget amount is for; stored as its ordinal in budgets.period, so keep the order.
 */
public enum BudgetPeriodEnum {
    /**
     * Ordinals are also spinner positions and budget_periods indexes. Appending is safe;
     * reordering or removing changes stored budgets.
     */
    WEEKLY, BIWEEKLY, MONTHLY, YEARLY, NEVER_ENDING
}
