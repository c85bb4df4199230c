/*
 * A dialog that creates or edits an account and stores it through AccountDB. For an existing
 * account, onCreate fills the fields from AccountManager; for a new one, it checks both boxes and
 * hides the current balance field. save validates the name and the amounts, writes the account,
 * refreshes AccountManager and recalculates the balance. If a current balance was typed, it then
 * saves a balance-setting entry dated now and lets AccountManager take the ingoing balance from
 * it. Finally it refreshes the accounts tab and the register's account spinner when they are
 * attached.
 */
package com.raldavex.moneywise.accounts;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.AccountsFragment;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.RegisterFragment;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.db.AccountDB;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.transaction.TransactionManager;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.DateUtil;

import java.util.Collections;
import java.util.Date;

/**
 * Adds (account id -1) or edits an account. When editing, a filled "current balance" is stored as a
 * SET_ACCOUNT_BALANCE entry and becomes the account's new ingoing balance.
 */
public class ManageAccountDialog extends AppCompatDialog implements View.OnClickListener {

    private final Context ctx;
    /**
     * Negative for a new account until save stores it and replaces it with the id that addAccount
     * returns.
     */
    private int accountId;
    /** The stored ingoing balance date (now for a new account) */
    private Date ingoingDate = new Date();

    private EditText nameField, ingoingField, dateField, commentField, currentBalanceField;
    private CheckBox defaultClearedChb, includeInTotalChb;

    public ManageAccountDialog(Context ctx) {
        this(ctx, -1);
    }

    public ManageAccountDialog(Context ctx, int accountId) {
        super(ctx);
        this.ctx = ctx;
        this.accountId = accountId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_account_dialog);
        // The title follows the mode: add for a negative id, edit otherwise.
        setTitle(accountId < 0 ? R.string.add_account : R.string.account_edit);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        nameField = findViewById(R.id.account_name);
        ingoingField = findViewById(R.id.account_ingoing_balance);
        dateField = findViewById(R.id.account_ingoing_date);
        commentField = findViewById(R.id.account_comment);
        defaultClearedChb = findViewById(R.id.account_default_cleared);
        includeInTotalChb = findViewById(R.id.account_include_in_total);
        currentBalanceField = findViewById(R.id.account_current_balance);
        findViewById(R.id.account_save_btn).setOnClickListener(this);
        findViewById(R.id.account_cancel_btn).setOnClickListener(this);

        if (accountId < 0) {
            defaultClearedChb.setChecked(true);
            includeInTotalChb.setChecked(true);
            // Only an existing account offers a current balance field.
            currentBalanceField.setVisibility(View.GONE);
        } else {
            AccountDO account = AccountManager.getAccount(ctx, accountId);
            nameField.setText(account.getName());
            ingoingField.setText(CurrencyUtil.formatAmountWithNoCurrency(ctx, account.getIngoingBalance()));
            ingoingDate = account.getIngoingBalanceDate();
            commentField.setText(account.getComment());
            defaultClearedChb.setChecked(account.isDefaultCleared());
            includeInTotalChb.setChecked(account.includeInTotalBalance());
        }
        // Shows the stored ingoing date for an edited account, or now for a new one, in the date
        // format from settings.
        dateField.setText(Preferences.dateFormat(ctx).format(ingoingDate));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_save_btn)
            save();
        else
            dismiss();
    }

    private void save() {
        String name = nameField.getText().toString().trim();
        if (name.length() == 0) {
            nameField.setError(ctx.getString(R.string.account_name_missing));
            return;
        }
        float ingoingBalance;
        Float currentBalance = null;
        // Tracks which field is being parsed, so the error lands on it. With ingoing "12.50" and
        // current "abc", the first parse passes, field moves to the current balance field, and
        // that field gets the error.
        EditText field = ingoingField;
        try {
            ingoingBalance = CurrencyUtil.textToFloat(ctx, ingoingField.getText().toString());
            field = currentBalanceField;
            // An empty current balance leaves currentBalance null, so no balance entry is saved.
            if (currentBalanceField.getText().toString().trim().length() > 0)
                currentBalance = CurrencyUtil.textToFloat(ctx, currentBalanceField.getText().toString());
        } catch (NumberFormatException e) {
            field.setError(ctx.getString(R.string.error));
            return;
        }

        // an edited account keeps the time of day of its date, e.g. of a set balance, so the entries
        // before it that day stay out of the balance
        Date date = DateUtil.getDateFromTextView(ctx, dateField);
        if (accountId >= 0)
            date = DateUtil.copyTimeFromDate(date, ingoingDate);
        AccountDO account = new AccountDO(name, ingoingBalance, date,
                commentField.getText().toString().trim(), defaultClearedChb.isChecked(), includeInTotalChb.isChecked());
        AccountDB db = new AccountDB(ctx);
        if (accountId < 0) {
            // The new id is kept so that updateBalance and the balance entry below refer to the
            // stored account.
            accountId = db.addAccount(account);
        } else {
            account.setId(accountId);
            db.updateAccount(account);
        }
        db.close();
        // The cache is reloaded from the database before the balance is recalculated for this
        // account.
        AccountManager.refresh(ctx);
        AccountManager.updateBalance(ctx, accountId);

        if (currentBalance != null) {
            // Dated now, uncategorised and in the settings currency, with the typed amount as the
            // balance.
            TransactionDO setter = new TransactionDO(ctx, new Date(), CategoryKey.UNCATEGORIZED, null, currentBalance,
                    Preferences.getCurrency(ctx).getCurrencyCode(), false, accountId, true,
                    EntryTypeEnum.SET_ACCOUNT_BALANCE, null);
            TransactionManager.saveTransaction(ctx, setter, Collections.<Integer>emptySet());
            // Runs after the entry is saved, so it finds this entry as the latest balance setter.
            AccountManager.updateIngoingBalanceWithLatestBalanceSetter(ctx, accountId);
        }

        // Refreshes the tabs that show accounts; each is skipped when it is not attached.
        if (AccountsFragment.hasActiveInstance())
            AccountsFragment.instance.onResume();
        if (RegisterFragment.hasActiveInstance())
            RegisterFragment.instance.updateAccountSpinner();
        dismiss();
    }
}
