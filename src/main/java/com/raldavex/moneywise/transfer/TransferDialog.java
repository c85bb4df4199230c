/*
 * Lets the user pick two accounts, an amount and a day, and records the move through
 * TransactionManager.saveTransfer in the app's currency, with the transfer string as its
 * description. Both spinners share one adapter over AccountManager's account names, and on save
 * each spinner position is turned back into an account with getAccountFromListIndex. Saving checks
 * that the accounts differ and that the amount is above zero. It then refreshes the accounts and
 * list screens when they are active, and closes.
 */
package com.raldavex.moneywise.transfer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise.AccountsFragment;
import com.raldavex.moneywise.ListFragment;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.transaction.TransactionManager;
import com.raldavex.moneywise.util.CurrencyUtil;
import com.raldavex.moneywise.util.DateUtil;

import java.util.Date;

/**
 * Moves an amount from one account to another, stored as a linked pair of transactions
 * (TransactionManager.saveTransfer). The account id given preselects the from account; -1 = the first.
 */
public class TransferDialog extends AppCompatDialog implements View.OnClickListener {

    private final Context ctx;
    /**
     * Any negative value preselects the first account in the list.
     */
    private final int fromAccountId;

    private Spinner fromSpinner, toSpinner;
    private EditText amountField, dateField;

    public TransferDialog(Context ctx, int fromAccountId) {
        super(ctx);
        this.ctx = ctx;
        this.fromAccountId = fromAccountId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_dialog);
        setTitle(R.string.transfer);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        fromSpinner = findViewById(R.id.transfer_from);
        toSpinner = findViewById(R.id.transfer_to);
        amountField = findViewById(R.id.transfer_amount);
        dateField = findViewById(R.id.transfer_date);
        findViewById(R.id.transfer_save_btn).setOnClickListener(this);
        findViewById(R.id.transfer_cancel_btn).setOnClickListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item,
                AccountManager.getAccountNames(ctx));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fromSpinner.setAdapter(adapter);
        toSpinner.setAdapter(adapter);
        // Turns the account id into its position in the name list the adapter shows.
        int fromIndex = fromAccountId < 0 ? 0 : AccountManager.getIndexFromAccountId(fromAccountId);
        fromSpinner.setSelection(fromIndex);
        // The to spinner starts on a different row from the from spinner: row 1 when from is row
        // 0, otherwise row 0.
        toSpinner.setSelection(fromIndex == 0 ? 1 : 0);
        // Prefilled with today in the app's date format from Preferences.
        dateField.setText(Preferences.dateFormat(ctx).format(new Date()));
    }

    @Override
    public void onClick(View v) {
        // Only save and cancel are wired to this listener, so any other click id closes the
        // dialog.
        if (v.getId() == R.id.transfer_save_btn)
            save();
        else
            dismiss();
    }

    private void save() {
        int from = AccountManager.getAccountFromListIndex(ctx, fromSpinner.getSelectedItemPosition()).getId();
        int to = AccountManager.getAccountFromListIndex(ctx, toSpinner.getSelectedItemPosition()).getId();
        // Accounts are compared by id, not by spinner position.
        if (from == to) {
            Toast.makeText(ctx, R.string.transfer_same_account, Toast.LENGTH_LONG).show();
            return;
        }
        float amount;
        try {
            // textToFloat accepts the locale's decimal separator or '.'; in a comma locale,
            // "12,50" reads as 12.5. Empty text gives 0, and unreadable text is turned into 0
            // here, so both cases reach the error below.
            amount = CurrencyUtil.textToFloat(ctx, amountField.getText().toString());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // Zero and negative amounts are rejected, because saveTransfer expects a positive amount
        // and negates it for the from account.
        if (amount <= 0) {
            amountField.setError(ctx.getString(R.string.editor_error_amount));
            return;
        }
        // the chosen day at the current time of day, as the register does
        Date date = DateUtil.copyTimeFromDate(DateUtil.getDateFromTextView(ctx, dateField), new Date());
        // A manual transfer has no note and a recurring id of 0.
        TransactionManager.saveTransfer(ctx, date, ctx.getString(R.string.transfer), amount,
                Preferences.getCurrency(ctx).getCurrencyCode(), from, to, null, 0);

        // Screens that are active are refreshed, so the new entries and balances show at once.
        if (AccountsFragment.hasActiveInstance())
            AccountsFragment.instance.onResume();
        if (ListFragment.hasActiveInstance()) {
            ListFragment.instance.updateTransactionsList();
        }
        dismiss();
    }
}
