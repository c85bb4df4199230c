/*
 * Shows a read-only summary of one budget for the period that holds budgetViewDate, built once in
 * onCreate from a BudgetItem that BudgetManager loads. Amounts are formatted in the budget's
 * currency, and the period line adds start and end dates when the manager returns a start. Both
 * buttons close the dialog. Edit then opens BudgetSettingsDialog for the same id and hands it the
 * same listener, so its saves and deletes reach this dialog's caller.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 * Shows one budget for the shown period: amount, logged, left and the period's dates; "edit" opens
 * BudgetSettingsDialog.
 */
public class BudgetOverviewDialog extends AppCompatDialog implements View.OnClickListener {

    private final Context ctx;
    private final int budgetId;
    /**
     * Picks which period is shown; it goes to the manager for the item and for its start and end
     * dates.
     */
    private final Calendar budgetViewDate;
    private final OnBudgetModifiedListener listener;

    public BudgetOverviewDialog(Context ctx, int budgetId, Calendar budgetViewDate, OnBudgetModifiedListener listener) {
        super(ctx);
        this.ctx = ctx;
        this.budgetId = budgetId;
        this.budgetViewDate = budgetViewDate;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_overview_dialog);

        BudgetManager manager = new BudgetManager(ctx);
        BudgetItem budget = manager.getBudgetItem(budgetId, budgetViewDate);
        Currency currency = budget.getCurrencyNotNull(ctx);
        setTitle(budget.getName());

        ((TextView) findViewById(R.id.budget_overview_amount)).setText(ctx.getString(R.string.budget_amount)
                + ": " + CurrencyUtil.formatAmount(ctx, budget.getAmount(), currency));
        ((TextView) findViewById(R.id.budget_overview_logged)).setText(ctx.getString(R.string.budget_logged,
                CurrencyUtil.formatAmount(ctx, Math.abs(budget.getLoggedAmount()), currency)));
        TextView left = findViewById(R.id.budget_overview_left);
        left.setText(ctx.getString(R.string.budget_left,
                CurrencyUtil.formatAmount(ctx, budget.calculateAmountLeft(), currency)));
        // Only the left amount turns red on an expense overdraft; the other texts keep the
        // layout's colour.
        if (budget.isExpenseOverdraft()) {
            left.setTextColor(Color.RED);
        }

        // never ending budgets have no dates
        String period = ctx.getResources().getStringArray(R.array.budget_periods)[budget.getPeriod().ordinal()];
        // The period name is picked by enum ordinal, so budget_periods must list its entries in
        // BudgetPeriodEnum order; the end date is asked for only when a start exists.
        Date start = manager.calculateStartDate(budget, budgetViewDate);
        if (start != null) {
            DateFormat format = Preferences.dateFormat(ctx);
            period += ": " + ctx.getString(R.string.budget_period_dates, format.format(start),
                    format.format(manager.calculateEndDate(budget, budgetViewDate)));
        }
        ((TextView) findViewById(R.id.budget_overview_period)).setText(period);

        findViewById(R.id.budget_overview_edit_btn).setOnClickListener(this);
        findViewById(R.id.budget_overview_close_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the edit dialog opens, so the settings dialog replaces this one; close
        // and any other view only dismiss.
        dismiss();
        if (v.getId() == R.id.budget_overview_edit_btn) {
            new BudgetSettingsDialog(ctx, budgetId, listener).show();
        }
    }
}
