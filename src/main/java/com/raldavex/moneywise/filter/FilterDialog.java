/*
 * Shows a filter in editable views and writes the views back into that same Filter object when a
 * button is pressed. onCreate fills the checkboxes and fields from the filter, keeping each id in
 * its checkbox's tag. read copies the views back and fails when a date does not parse. Apply hands
 * the edited filter to the listener, Save first stores it by name through FilterDB, and Clear
 * hands over a new default Filter instead.
 */
package com.raldavex.moneywise.filter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.AppType;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountDO;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryAccessor;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.FilterDB;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Edits a filter (a copy the caller passes): accounts, categories, tags, income/expenses,
 * transfers, pending/cleared, date range and text. Apply reports it, Save stores it under a name
 * first, Clear reports no filter. The mode does not change the dialog.
 */
public class FilterDialog extends AppCompatDialog implements View.OnClickListener {

    private final OnFilterUpdatedListener listener;
    /**
     * read edits this object in place, so the caller sees the changes on this object.
     */
    private final Filter filter;
    private DateFormat dateFormat;
    private LinearLayout accountList, categoryList, tagList;
    private CheckBox incomeChb, expensesChb, transfersChb, pendingChb, clearedChb;
    private EditText startField, endField, textField;

    public FilterDialog(Context ctx, OnFilterUpdatedListener listener, Filter filter, FilterMode mode) {
        super(ctx);
        this.listener = listener;
        this.filter = filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_dialog);
        setTitle(R.string.filter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Context ctx = getContext();
        accountList = findViewById(R.id.filter_accounts);
        categoryList = findViewById(R.id.filter_categories);
        tagList = findViewById(R.id.filter_tags);
        incomeChb = findViewById(R.id.filter_income);
        expensesChb = findViewById(R.id.filter_expenses);
        transfersChb = findViewById(R.id.filter_transfers);
        pendingChb = findViewById(R.id.filter_pending);
        clearedChb = findViewById(R.id.filter_cleared);
        startField = findViewById(R.id.filter_start_date);
        endField = findViewById(R.id.filter_end_date);
        textField = findViewById(R.id.filter_text);
        findViewById(R.id.filter_clear_btn).setOnClickListener(this);
        findViewById(R.id.filter_save_btn).setOnClickListener(this);
        findViewById(R.id.filter_apply_btn).setOnClickListener(this);

        dateFormat = Preferences.dateFormat(ctx);
        // Today's date, in the user's format, serves as an example in the hints.
        String example = dateFormat.format(new Date());
        startField.setHint(ctx.getString(R.string.filter_start_date, example));
        endField.setHint(ctx.getString(R.string.filter_end_date, example));
        if (filter.startDate != null) {
            startField.setText(dateFormat.format(filter.startDate));
        }
        if (filter.endDate != null) {
            endField.setText(dateFormat.format(filter.endDate));
        }
        textField.setText(filter.textsearch);
        incomeChb.setChecked(filter.income);
        expensesChb.setChecked(filter.expenses);
        transfersChb.setChecked(filter.includeTransfers);
        pendingChb.setChecked(filter.pending);
        clearedChb.setChecked(filter.cleared);

        for (AccountDO account : AccountManager.getAllAccounts(ctx)) {
            addCheckBox(accountList, account.getId(), account.getName(), filter.accounts);
        }
        CategoryAccessor accessor = new CategoryAccessor(ctx);
        // List position i matches accessor.getIdFromListPos(i), which gives the category id for
        // that row.
        List<String> categories = new ArrayList<>(accessor.getAllCategoriesFormatted());
        for (int i = 0; i < categories.size(); i++) {
            addCheckBox(categoryList, accessor.getIdFromListPos(i).getId(), categories.get(i), filter.categories);
        }
        // Tags are read straight from the tags table, sorted by name ignoring case. The finally
        // closes the database even if the query fails.
        DataBase db = new DataBase(ctx);
        try (Cursor c = db.getReadableDatabase().query("tags", new String[]{"_id", "name"}, null, null, null, null,
                "name COLLATE NOCASE")) {
            while (c.moveToNext()) {
                addCheckBox(tagList, c.getInt(0), c.getString(1), filter.tags);
            }
        } finally {
            db.close();
        }
    }

    /**
     * The id goes in the view tag so that readChecked can map a ticked box back to its id without
     * a separate list.
     */
    private void addCheckBox(LinearLayout list, int id, String label, Set<Integer> checked) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setTag(id);
        box.setChecked(checked.contains(id));
        list.addView(box);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_clear_btn:
                // Clear ignores the edited fields and sends a fresh Filter, which narrows nothing.
                listener.onUpdate(new Filter());
                dismiss();
                break;
            case R.id.filter_save_btn:
                if (read()) {
                    askNameAndSave();
                }
                break;
            // Any other view is the Apply button, the only other view given this listener.
            default:
                if (read()) {
                    listener.onUpdate(filter);
                    dismiss();
                }
        }
    }

    /** Reads the views into the filter; false when a date does not parse (shown on its field) */
    private boolean read() {
        // Dates are parsed first, so a bad date returns before the text, flags and id sets are
        // changed, and the dialog stays open for a correction.
        try {
            filter.startDate = parseDate(startField, false);
            filter.endDate = parseDate(endField, true);
        } catch (IllegalArgumentException e) {
            return false;
        }
        filter.textsearch = textField.getText().toString().trim();
        filter.income = incomeChb.isChecked();
        filter.expenses = expensesChb.isChecked();
        filter.includeTransfers = transfersChb.isChecked();
        filter.pending = pendingChb.isChecked();
        filter.cleared = clearedChb.isChecked();
        readChecked(accountList, filter.accounts);
        readChecked(categoryList, filter.categories);
        readChecked(tagList, filter.tags);
        return true;
    }

    /**
     * Rebuilds ids from scratch, so unticked boxes drop out. Every child must be a CheckBox tagged
     * with an Integer, as addCheckBox makes them.
     */
    private static void readChecked(LinearLayout list, Set<Integer> ids) {
        ids.clear();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = (CheckBox) list.getChildAt(i);
            if (box.isChecked()) {
                ids.add((Integer) box.getTag());
            }
        }
    }

    /** Null for an empty field; a to-date is taken to the end of its day */
    private Date parseDate(EditText field, boolean endOfDay) {
        String text = field.getText().toString().trim();
        if (text.length() == 0) {
            return null;
        }
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFormat.parse(text));
            // Moves the to-date to the last millisecond of its day. Midnight of day D plus one day
            // minus 1 ms is 23:59:59.999 of day D, so the whole day is included.
            if (endOfDay) {
                cal.add(Calendar.DATE, 1);
                cal.add(Calendar.MILLISECOND, -1);
            }
            return cal.getTime();
        } catch (ParseException e) {
            field.setError(getContext().getString(R.string.filter_invalid_date));
            // The error is shown on the field, and the exception lets read give up on both dates
            // at once.
            throw new IllegalArgumentException(e);
        }
    }

    /** Stores the filter under the name asked for (replacing one of that name), then applies it */
    private void askNameAndSave() {
        final Context ctx = getContext();
        final EditText nameField = new EditText(ctx);
        nameField.setText(filter.name);
        new AlertDialog.Builder(ctx).setTitle(R.string.filter_name).setView(nameField)
                .setPositiveButton(R.string.filter_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameField.getText().toString().trim();
                        // An empty name saves nothing. The name dialog still closes, because
                        // AlertDialog buttons dismiss it, while the filter dialog stays open.
                        if (name.length() == 0) {
                            return;
                        }
                        FilterDB db = new FilterDB(ctx);
                        Filter existing = db.getFilter(name);
                        // Only a new name counts against the free limit, since replacing an
                        // existing name adds no row. getFilterNames counts only named filters, so
                        // budget filters are not counted.
                        if (existing == null && AppType.isFree()
                                && db.getFilterNames().size() >= AppType.MAX_FILTERS_IN_FREE) {
                            db.close();
                            AppType.showLimitationsDialog(ctx, ctx.getString(R.string.limitations_filters)
                                    .replace("NUMBER", String.valueOf(AppType.MAX_FILTERS_IN_FREE)));
                            return;
                        }
                        // Taking the existing row's id makes saveFilter update that row; for a new
                        // name the id is reset to 0 so a new row is inserted. For example, a saved
                        // filter with id 5 saved again under an unused name gets a new row, and
                        // the row with id 5 stays.
                        filter.id = existing == null ? 0 : existing.id;
                        filter.name = name;
                        // The id from saveFilter is kept so that the listener gets a filter that
                        // refers to its stored row.
                        filter.id = db.saveFilter(filter);
                        db.close();
                        listener.onUpdate(filter);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
