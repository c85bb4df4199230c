/*
 * Edits a budget in one form. onCreate fills the fields from defaults or from the stored budget
 * and its filter, and the category picker changes filter.categories in place. save validates the
 * input, writes the filter, then writes the budget that points to it. The filter object is the
 * state these steps share: picker changes stay in memory until save, so cancel discards them.
 * Delete removes the budget and then its filter, and the listener hears onChanged or onDeleted
 * only after the matching write succeeds.
 */
package com.raldavex.moneywise.budget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.categories.CategoryAccessor;
import com.raldavex.moneywise.db.BudgetDB;
import com.raldavex.moneywise.db.FilterDB;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 * Adds (budget id 0) or edits a budget. Its categories and income/expenses are kept as the
 * budget's filter in FilterDB.
 */
public class BudgetSettingsDialog extends AppCompatDialog implements View.OnClickListener {

    private final Context ctx;
    private final int budgetId;
    private final OnBudgetModifiedListener listener;
    /**
     * Loaded only for an existing budget and stays null for a new one, which is why delete is
     * hidden then.
     */
    private BudgetDO budget;
    /**
     * Held from onCreate to save; a new budget gets a fresh one whose id comes from saveFilter.
     */
    private Filter filter;
    /**
     * One format for the hints, the shown dates and parsing, so a displayed date parses back.
     */
    private DateFormat dateFormat;
    private String[] categoryNames;
    /**
     * Parallel to categoryNames: index i is list position i of CategoryAccessor, with
     * uncategorized (-1) at 0.
     */
    private int[] categoryIds;

    private EditText nameField, amountField, currencyField, shiftField, validFromField, validToField;
    private Spinner periodSpinner;
    private CheckBox oddWeekChb, incomeChb, expensesChb, includeChb;
    private Button categoriesBtn;

    public BudgetSettingsDialog(Context ctx, OnBudgetModifiedListener listener) {
        this(ctx, 0, listener);
    }

    public BudgetSettingsDialog(Context ctx, int budgetId, OnBudgetModifiedListener listener) {
        super(ctx);
        this.ctx = ctx;
        this.budgetId = budgetId;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_settings_dialog);
        setTitle(budgetId == 0 ? R.string.budget_new : R.string.budget_edit);
        // Takes the full window width; the height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        nameField = findViewById(R.id.budget_name);
        amountField = findViewById(R.id.budget_amount);
        currencyField = findViewById(R.id.budget_currency);
        periodSpinner = findViewById(R.id.budget_period);
        shiftField = findViewById(R.id.budget_shift_month_start);
        oddWeekChb = findViewById(R.id.budget_odd_start_week);
        categoriesBtn = findViewById(R.id.budget_categories);
        incomeChb = findViewById(R.id.budget_income);
        expensesChb = findViewById(R.id.budget_expenses);
        validFromField = findViewById(R.id.budget_valid_from);
        validToField = findViewById(R.id.budget_valid_to);
        includeChb = findViewById(R.id.budget_include_in_total);
        categoriesBtn.setOnClickListener(this);
        findViewById(R.id.budget_delete_btn).setOnClickListener(this);
        findViewById(R.id.budget_cancel_btn).setOnClickListener(this);
        findViewById(R.id.budget_save_btn).setOnClickListener(this);

        // shows the start setting of the chosen period only
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions are compared with enum ordinals, so the budget_period entries
                // must follow BudgetPeriodEnum order.
                shiftField.setVisibility(position == BudgetPeriodEnum.MONTHLY.ordinal() ? View.VISIBLE : View.GONE);
                oddWeekChb.setVisibility(position == BudgetPeriodEnum.BIWEEKLY.ordinal() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        dateFormat = Preferences.dateFormat(ctx);
        // Today's date in the chosen format serves as the example in both date hints.
        String example = dateFormat.format(new Date());
        validFromField.setHint(ctx.getString(R.string.budget_valid_from, example));
        validToField.setHint(ctx.getString(R.string.budget_valid_to, example));

        CategoryAccessor accessor = new CategoryAccessor(ctx);
        categoryNames = accessor.getAllCategoriesFormatted().toArray(new String[0]);
        categoryIds = new int[categoryNames.length];
        for (int i = 0; i < categoryIds.length; i++) {
            // The names and keys come from lists of equal length, so every index here is in range
            // and getIdFromListPos never returns null in this loop.
            categoryIds[i] = accessor.getIdFromListPos(i).getId();
        }

        if (budgetId == 0) {
            // a new budget counts the expenses of all categories
            filter = new Filter();
            // Income and transfers are switched off here; the expenses checkbox later takes
            // whatever the new Filter holds.
            filter.income = false;
            filter.includeTransfers = false;
            periodSpinner.setSelection(BudgetPeriodEnum.MONTHLY.ordinal());
            shiftField.setText("1");
            includeChb.setChecked(true);
            // Nothing is stored yet, and confirmDelete reads budget, which is null for a new
            // budget.
            findViewById(R.id.budget_delete_btn).setVisibility(View.GONE);
        } else {
            BudgetDB budgetDb = new BudgetDB(ctx);
            // Each database is opened for one read and closed right away.
            budget = budgetDb.getBudget(budgetId);
            budgetDb.close();
            FilterDB filterDb = new FilterDB(ctx);
            filter = filterDb.getFilter(budget.getFilterId());
            filterDb.close();

            nameField.setText(budget.getName());
            amountField.setText(Util.format(budget.getAmount()));
            currencyField.setText(budget.getCurrencyCode());
            periodSpinner.setSelection(budget.getPeriod().ordinal());
            shiftField.setText(String.valueOf(budget.getShiftMonthStart()));
            oddWeekChb.setChecked(budget.isOddStartWeek());
            // A missing date leaves the field empty so its hint shows.
            if (budget.getValidFromDate() != null) {
                validFromField.setText(dateFormat.format(budget.getValidFromDate()));
            }
            if (budget.getValidToDate() != null) {
                validToField.setText(dateFormat.format(budget.getValidToDate()));
            }
            includeChb.setChecked(budget.isIncludeInBudgetTotal());
        }
        // Runs for new and existing budgets alike, so the checkboxes always mirror filter.
        incomeChb.setChecked(filter.income);
        expensesChb.setChecked(filter.expenses);
        updateCategoriesBtn();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.budget_categories:
                selectCategories();
                break;
            case R.id.budget_delete_btn:
                confirmDelete();
                break;
            case R.id.budget_save_btn:
                save();
                break;
            default:
                // Cancel and any other clicked view close without saving.
                dismiss();
        }
    }

    /**
     * Joins the labels of the selected categories in list order with ", ", dropping the "- "
     * sub-category mark; for example, selected Food and - Groceries give "Food, Groceries". With
     * no selection the button shows the all-categories text.
     */
    private void updateCategoriesBtn() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < categoryIds.length; i++) {
            if (filter.categories.contains(categoryIds[i])) {
                text.append(text.length() > 0 ? ", " : "").append(categoryNames[i].replaceFirst("^- ", ""));
            }
        }
        categoriesBtn.setText(text.length() > 0 ? text : ctx.getString(R.string.budget_all_categories));
    }

    /** None checked means all categories */
    private void selectCategories() {
        // Starts from the current filter, so reopening the picker shows earlier choices.
        boolean[] checked = new boolean[categoryIds.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = filter.categories.contains(categoryIds[i]);
        }
        new AlertDialog.Builder(ctx).setTitle(R.string.budget_categories)
                .setMultiChoiceItems(categoryNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tick changes filter at once and refreshes the button; OK only
                        // closes, and nothing reaches the database until save.
                        if (isChecked) {
                            filter.categories.add(categoryIds[which]);
                        } else {
                            filter.categories.remove(categoryIds[which]);
                        }
                        updateCategoriesBtn();
                    }
                })
                .setPositiveButton(android.R.string.ok, null).show();
    }

    private void confirmDelete() {
        new AlertDialog.Builder(ctx).setMessage(R.string.budget_delete_confirm)
                .setPositiveButton(R.string.budget_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The budget row goes first, then its filter, both by ids known from
                        // onCreate; the listener is told before this dialog closes.
                        BudgetDB budgetDb = new BudgetDB(ctx);
                        budgetDb.deleteBudget(budgetId);
                        budgetDb.close();
                        FilterDB filterDb = new FilterDB(ctx);
                        filterDb.deleteFilter(budget.getFilterId());
                        filterDb.close();
                        listener.onDeleted();
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.budget_cancel, null).show();
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        String amountText = amountField.getText().toString().trim();
        // The currency code is upper-cased, so "eur" is checked and stored as "EUR".
        String currencyCode = currencyField.getText().toString().trim().toUpperCase();
        String shift = shiftField.getText().toString();
        // Name is checked before amount, so with both empty the error sits on the name field.
        if (name.length() == 0 || amountText.length() == 0) {
            showError(name.length() == 0 ? nameField : amountField, R.string.budget_required);
            return;
        }
        // field names the input being read, for the error
        EditText field = amountField;
        try {
            float amount = CurrencyUtil.textToFloat(ctx, amountText);
            // Each step sets field before it runs, so the catch marks the input that failed; for
            // example, "EURO" makes Currency.getInstance throw IllegalArgumentException and the
            // error lands on the currency field.
            field = currencyField;
            // An empty code is allowed and stored empty; only a non-empty one must be a known ISO
            // 4217 code.
            if (currencyCode.length() > 0) {
                Currency.getInstance(currencyCode);
            }
            field = validFromField;
            Date from = parseDate(validFromField, false);
            field = validToField;
            Date to = parseDate(validToField, true);
            // The spinner position maps straight to the enum by ordinal.
            BudgetPeriodEnum period = BudgetPeriodEnum.values()[periodSpinner.getSelectedItemPosition()];

            filter.income = incomeChb.isChecked();
            filter.expenses = expensesChb.isChecked();
            FilterDB filterDb = new FilterDB(ctx);
            // The filter is written first because the budget stores its id; the returned id is
            // kept in filter.id for the BudgetDO below.
            filter.id = filterDb.saveFilter(filter);
            filterDb.close();

            BudgetDB budgetDb = new BudgetDB(ctx);
            // An empty shift means day 1, and the odd start week is stored only for biweekly
            // budgets and is null otherwise; budgetId 0 marks a new budget.
            budgetDb.saveBudget(new BudgetDO(budgetId, name, amount, currencyCode, filter.id, period,
                    shift.length() == 0 ? 1 : Integer.parseInt(shift),
                    period == BudgetPeriodEnum.BIWEEKLY ? oddWeekChb.isChecked() : null,
                    from, to, includeChb.isChecked()));
            budgetDb.close();
        } catch (IllegalArgumentException | ParseException e) {
            // The dialog stays open with the error; the listener and dismiss are skipped.
            showError(field, R.string.budget_invalid);
            return;
        }
        // Reached only after both writes succeed.
        listener.onChanged();
        dismiss();
    }

    /** Null for an empty field; a valid-to date is taken to the end of its day */
    private Date parseDate(EditText field, boolean endOfDay) throws ParseException {
        String text = field.getText().toString().trim();
        if (text.length() == 0) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateFormat.parse(text));
        if (endOfDay) {
            // Next midnight minus one millisecond: with a date-only format, 5 March parses to
            // 00:00 that day and becomes 23:59:59.999 of 5 March, so the whole last day counts.
            cal.add(Calendar.DATE, 1);
            cal.add(Calendar.MILLISECOND, -1);
        }
        return cal.getTime();
    }

    /**
     * Sets the error text on the field and moves focus there, so the input to fix is visible.
     */
    private void showError(EditText field, int resId) {
        field.setError(ctx.getString(resId));
        field.requestFocus();
    }
}
