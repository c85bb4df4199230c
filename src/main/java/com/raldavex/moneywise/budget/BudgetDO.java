/*
 * Holds one budget's stored settings: a target amount, an optional currency, the id of the filter
 * that decides which transactions count, the period kind with its alignment values, a validity
 * date range and a flag for the overall total. The constructor resolves the currency code to a
 * Currency once, so getCurrencyNotNull can fall back to the app currency from Preferences when no
 * code is set. All values are set only in the constructor, and the protected fields let subclasses
 * such as BudgetItem read them directly.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;

import com.raldavex.moneywise.Preferences;

import java.util.Currency;
import java.util.Date;

public class BudgetDO {

    protected int budgetId;

    protected String name;

    protected float amount;

    /** May be an empty string '' when the default currency should be used */
    protected String currencyCode;
    /** Null when {@link #currencyCode} is null or an empty string */
    protected Currency currency;

    protected int filterId;

    protected BudgetPeriodEnum period;

    /**
     * Read through getShiftMonthStart; BudgetManager hands the whole budget to
     * ShiftStartDayOfMonthHelper for MONTHLY periods.
     */
    protected int shiftMonthStart;
    /**
     * Boxed so that null can mean no odd or even start week was chosen; the accessor below maps
     * null to false.
     */
    protected Boolean isOddStartWeek;

    protected Date validFromDate;
    protected Date validToDate;

    protected boolean includeInBudgetTotal;

    public BudgetDO(int budgetId, String name, float amount, String currencyCode,
                    int filterId, BudgetPeriodEnum period, int shiftMonthStart,
                    Boolean isOddStartWeek, Date validFromDate, Date validToDate,
                    boolean includeInBudgetTotal) {

        this.budgetId = budgetId;
        this.name = name;
        this.amount = amount;
        this.currencyCode = currencyCode;
        // Null and empty both give a null currency; any other code goes to Currency.getInstance,
        // which throws IllegalArgumentException for a code it does not know, so a bad stored code
        // fails construction.
        this.currency = (currencyCode == null || currencyCode.length() == 0) ? null : Currency.getInstance(currencyCode);
        this.filterId = filterId;
        this.period = period;
        this.shiftMonthStart = shiftMonthStart;
        this.isOddStartWeek = isOddStartWeek;
        this.validFromDate = validFromDate;
        this.validToDate = validToDate;
        this.includeInBudgetTotal = includeInBudgetTotal;
    }

    public int getBudgetId() {
        return budgetId;
    }

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
    /** Returns Preferences.getCurrency(context) when {@link #currency} is null, else the non null {@link #currency} instance */
    public Currency getCurrencyNotNull(Context context) {
        // For example, a budget built with code "" has a null currency and reports whatever
        // currency the app preferences hold at call time.
        return (currency == null) ? Preferences.getCurrency(context) : currency;
    }

    public int getFilterId() {
        return filterId;
    }

    public BudgetPeriodEnum getPeriod() {
        return period;
    }

    public int getShiftMonthStart() {
        return shiftMonthStart;
    }

    /** False when no odd/even start week is set */
    public boolean isOddStartWeek() {
        // Null and Boolean.FALSE both give false, so an unset flag behaves like an even start
        // week.
        return isOddStartWeek != null && isOddStartWeek;
    }

    public Date getValidFromDate() {
        return validFromDate;
    }

    public Date getValidToDate() {
        return validToDate;
    }

    public boolean isIncludeInBudgetTotal() {
        return includeInBudgetTotal;
    }
}
