/*
 * Robolectric UI tests for the accounts tab (tab 2): adding and editing accounts through dialogs,
 * transfers between accounts, balance and pending-balance display, set-balance entries and lookup
 * of an unknown id. Each test starts a fresh app with TestApp.start and keeps the activity in a
 * field that every helper reads, so a test must assign it before calling them. Each helper clicks
 * a view and then runs TestApp.idle, so queued work finishes before the assertions.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.accounts.UnknownAccountException;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.transaction.EntryTypeEnum;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.transaction.TransactionManager;
import com.raldavex.moneywise.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Assigned at the start of each test; the helpers below fail if it is still null.
     */
    private MoneyWise a;

    /** Opens the account dialog: row -1 = "add account", else the row's edit dialog. */
    private Dialog open(int row) {
        // The add button and the account list live on tab 2, so the tab is shown first.
        a.switchTab(2);
        TestApp.idle();
        if (row < 0)
            a.findViewById(R.id.add_account_btn).performClick();
        else
            ((ListView) a.findViewById(R.id.balance_account_list)).performItemClick(null, row, 0);
        return ShadowDialog.getLatestDialog();
    }

    private static void set(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void save(Dialog d, int id) {
        // The idle call lets the list rows and totals refresh before anything is read.
        d.findViewById(id).performClick();
        TestApp.idle();
    }

    private TextView cell(int row, int id) {
        ListView list = a.findViewById(R.id.balance_account_list);
        // Asking the adapter for a new row view works whether or not the ListView has laid out its
        // children.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    /** Name, balance and pending balance of an account row */
    private String row(int i) {
        // An empty pending balance leaves a trailing space, as in "Bank $1,200.00 ".
        return cell(i, R.id.balance_account_name).getText() + " " + cell(i, R.id.balance_account_balance).getText()
                + " " + cell(i, R.id.balance_account_pending_balance).getText();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Dialog addBankAndOpenTransfer() {
        // Bank gets an ingoing balance of 1000, which makes it the second account and so shows the
        // transfer button.
        Dialog d = open(-1);
        set(d, R.id.account_name, "Bank");
        set(d, R.id.account_ingoing_balance, "1000");
        save(d, R.id.account_save_btn);
        a.findViewById(R.id.transfer_between_accounts_btn).performClick();
        return ShadowDialog.getLatestDialog();
    }

    // Add an account, transfer to it: both balances change, the total not; graph sums leave it out
    @Test
    public void transferBetweenTwoAccounts() {
        a = TestApp.start();
        a.switchTab(2);
        TestApp.idle();
        // With only the Cash account there is nothing to transfer to, so the button is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.transfer_between_accounts_btn).getVisibility());
        Dialog t = addBankAndOpenTransfer();
        assertEquals(View.VISIBLE, a.findViewById(R.id.transfer_between_accounts_btn).getVisibility());
        // Total is Cash 0 plus Bank 1000.
        assertEquals("$1,000.00", text(R.id.total_balance));
        set(t, R.id.transfer_amount, "200");
        save(t, R.id.transfer_save_btn);
        // The transfer defaults from Cash (row 0) to Bank: Cash becomes 0 - 200 and Bank 1000 +
        // 200, so the total stays 1000.
        assertEquals("Cash -$200.00 ", row(0));
        assertEquals("Bank $1,200.00 ", row(1));
        assertEquals(a.getResources().getColor(R.color.expense_btn_text),
                cell(0, R.id.balance_account_balance).getCurrentTextColor());
        assertEquals("$1,000.00", text(R.id.total_balance));
        // One transfer is stored as two transactions, and records 1 and 2 point to each other.
        assertEquals(2, ((ListView) a.findViewById(R.id.transactions_list)).getAdapter().getCount());
        DataBase db = new DataBase(a);
        assertEquals(2, db.getRecord(1).getTransferId());
        assertEquals(1, db.getRecord(2).getTransferId());
        Filter f = new Filter();
        f.accounts.add(1);
        // Account 1 (Cash) sums to -200 with transfers counted and to 0 once they are excluded.
        assertEquals(-200, db.getSumForDateInterval(null, null, f).getSum(), 0);
        f.includeTransfers = false;
        assertEquals(0, db.getSumForDateInterval(null, null, f).getSum(), 0);
    }

    // Refused: an account without name, a transfer to the same account or without amount
    @Test
    public void invalidInputIsRefused() {
        a = TestApp.start();
        Dialog t = addBankAndOpenTransfer();
        ((Spinner) t.findViewById(R.id.transfer_to)).setSelection(0);
        set(t, R.id.transfer_amount, "5");
        save(t, R.id.transfer_save_btn);
        // Position 0 of the destination spinner is the source account, which is refused with a
        // toast.
        assertEquals(a.getString(R.string.transfer_same_account), ShadowToast.getTextOfLatestToast());
        ((Spinner) t.findViewById(R.id.transfer_to)).setSelection(1);
        set(t, R.id.transfer_amount, "");
        save(t, R.id.transfer_save_btn);
        // An empty amount keeps the dialog open, and no transaction is stored.
        assertTrue(t.isShowing());
        assertEquals(0, new DataBase(a).getNumberOfTransactions());
        Dialog d = open(-1);
        save(d, R.id.account_save_btn);
        assertTrue(d.isShowing());
        assertEquals(a.getString(R.string.account_name_missing), ((EditText) d.findViewById(R.id.account_name)).getError());
        // The nameless account was not added, so only Cash and Bank remain.
        assertEquals(2, AccountManager.getAllAccounts(a).size());
    }

    // Balance: cleared entries up to now; pending: all up to the month's end; both follow edits
    @Test
    public void balanceAndPendingBalance() {
        // Set before the start so the pending balance runs to the end of the month.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("end_of_month_balance", true).commit();
        a = TestApp.start();
        TestApp.register(a, "Lunch", "30", true);
        a.switchTab(1);
        TestApp.idle();
        ((ListView) a.findViewById(R.id.transactions_list)).performItemClick(null, 0, 0);
        // The first entry was opened for editing, so this 50 replaces the 30.
        TestApp.register(a, "Lunch", "50", true);
        ((CheckBox) a.findViewById(R.id.cleared_chb)).setChecked(false);
        TestApp.register(a, "Pending", "7", true);
        Calendar now = Calendar.getInstance();
        // In December the month index 12 rolls over into January of the next year, because
        // Calendar is lenient.
        long nextMonth = DateUtil.getCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1).getTimeInMillis();
        // The loop runs twice: at the last millisecond of this month and at the first of the next.
        for (long ms = nextMonth - 1; ms <= nextMonth; ms++)
            TransactionManager.saveTransaction(a, new TransactionDO(a, new Date(ms), CategoryKey.UNCATEGORIZED, null,
                    -11, "USD", true, 1, true, EntryTypeEnum.TRANSACTION, null), Collections.<Integer>emptySet());
        a.switchTab(2);
        TestApp.idle();
        // Balance -50 counts only the cleared entry. Pending is -50 - 7 - 11 = -68, which leaves
        // out the entry on the first millisecond of next month.
        assertEquals("Cash -$50.00 -$68.00", row(0));
        assertEquals("-$68.00", text(R.id.total_pending_balance));
    }

    // Editing name, cleared default, total flag and ingoing date shows in the row, register and total
    @Test
    public void editAccount() {
        a = TestApp.start();
        TestApp.register(a, "Lunch", "30", true);
        Dialog d = open(0);
        // An ingoing date of tomorrow puts today's Lunch entry before the account's start, so it
        // no longer counts.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        set(d, R.id.account_name, "Wallet");
        set(d, R.id.account_ingoing_date, Preferences.dateFormat(a).format(tomorrow.getTime()));
        ((CheckBox) d.findViewById(R.id.account_default_cleared)).setChecked(false);
        ((CheckBox) d.findViewById(R.id.account_include_in_total)).setChecked(false);
        save(d, R.id.account_save_btn);
        assertEquals("Wallet $0.00 ", row(0));
        d = open(0);
        set(d, R.id.account_ingoing_balance, "-8");
        ((CheckBox) d.findViewById(R.id.account_include_in_total)).setChecked(true);
        save(d, R.id.account_save_btn);
        // The account is counted in the total again, with only its -8 ingoing balance.
        assertEquals("-$8.00", text(R.id.total_balance));
        a.switchTab(0);
        // The register's cleared box follows the account's unchecked default.
        assertFalse(((CheckBox) a.findViewById(R.id.cleared_chb)).isChecked());
    }

    // A set balance is stored as an entry, becomes the starting point and survives a later edit
    @Test
    public void setCurrentBalance() {
        a = TestApp.start();
        TestApp.register(a, "Lunch", "30", true);
        Dialog d = open(0);
        set(d, R.id.account_current_balance, "500");
        save(d, R.id.account_save_btn);
        // Record 1 is the Lunch entry, so record 2 is the set-balance entry.
        assertEquals(EntryTypeEnum.SET_ACCOUNT_BALANCE, new DataBase(a).getRecord(2).getEntryType());
        TestApp.register(a, "Bus", "20", true);
        d = open(0);
        set(d, R.id.account_name, "Wallet");
        save(d, R.id.account_save_btn);
        // 500 - 20 = 480. Editing only the name keeps the set balance as the starting point
        // instead of bringing back the earlier Lunch entry.
        assertEquals("Wallet $480.00 ", row(0));
    }

    @Test(expected = UnknownAccountException.class)
    public void unknownAccountId() {
        // No account with id 99 was ever created.
        AccountManager.getAccount(RuntimeEnvironment.getApplication(), 99);
    }
}
