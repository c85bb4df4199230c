/*
 * Drives the Register tab through its views and checks the results on the List and Accounts tabs,
 * using helpers that switch tabs, click and idle the main looper before reading. rows() renders
 * each list item through the adapter and joins its two text lines; balance() reads one account's
 * balance from the Accounts list; pick() selects a spinner item by trimmed label. Editing starts
 * by tapping a list row, which moves to tab 0 with the form filled and Save labelled Update;
 * saving or cancelling returns to tab 1.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private MoneyWise a;

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private String rows() {
        a.switchTab(1);
        TestApp.idle();
        ListView list = a.findViewById(R.id.transactions_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built through the adapter with no recycled view, so every row is rendered
            // whether or not it is laid out.
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        return rows.toString();
    }

    private void tap(int row) {
        a.switchTab(1);
        ((ListView) a.findViewById(R.id.transactions_list)).performItemClick(null, row, 0);
        TestApp.idle();
    }

    private String balance(int row) {
        a.switchTab(2);
        TestApp.idle();
        ListView list = a.findViewById(R.id.balance_account_list);
        // getChildAt counts only laid-out rows, so the requested row has to be on screen.
        return ((TextView) list.getChildAt(row).findViewById(R.id.balance_account_balance)).getText().toString();
    }

    private void pick(int spinnerId, String label) {
        Spinner spinner = a.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().trim().equals(label))
                spinner.setSelection(i);
        TestApp.idle();
    }

    private void clear(int button) {
        // Clear asks first; button picks the answer in that dialog.
        click(R.id.editClear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestApp.idle();
    }

    private boolean cleared() {
        return ((CheckBox) a.findViewById(R.id.cleared_chb)).isChecked();
    }

    /** Register two, see them in the list and balance, edit one's amount and see both follow. */
    @Test
    public void registersListsAndEditsTransactions() {
        a = TestApp.start();
        // Each list row begins with the date and two spaces.
        String today = Preferences.dateFormat(a).format(new Date()) + "  ";
        TestApp.register(a, "Lunch", "12.50", true);
        TestApp.register(a, "Salary", "1000", false);
        // Newest first; the balance is 1000 - 12.50 = 987.50.
        assertEquals(today + "Salary | Uncategorized  $1,000.00\n" + today + "Lunch | Uncategorized  -$12.50\n", rows());
        assertEquals("$987.50", balance(0));

        tap(1);
        // Tapping a row opens it on the Register tab.
        assertEquals(0, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Lunch 12.50 Expense Update Cancel", text(R.id.edit_description) + " " + text(R.id.edit_amount)
                + " " + text(R.id.expense_income_btn) + " " + text(R.id.editSave) + " " + text(R.id.editClear));
        ((EditText) a.findViewById(R.id.edit_amount)).setText("20");
        click(R.id.editSave);
        // Update returns to the list, and the balance follows: 1000 - 20 = 980.00.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(today + "Salary | Uncategorized  $1,000.00\n" + today + "Lunch | Uncategorized  -$20.00\n", rows());
        assertEquals("$980.00", balance(0));
        assertEquals("Save", text(R.id.editSave));
    }

    /** An empty amount gives the error and a toast, a zero amount the error; neither is saved. */
    @Test
    public void refusesAnEmptyOrZeroAmount() {
        a = TestApp.start();
        // An empty amount brings a toast.
        TestApp.register(a, "Lunch", "", true);
        assertEquals("Please enter an amount.", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_amount)).setError(null);
        TestApp.register(a, "Lunch", "0", true);
        assertEquals("Error", ((EditText) a.findViewById(R.id.edit_amount)).getError().toString());
        // Still one toast: the zero amount gives only the field error.
        assertEquals(1, ShadowToast.shownToastCount());
        // A refused save keeps the form.
        assertEquals("Lunch", text(R.id.edit_description));
        assertEquals("", rows());
    }

    /** Clear asks first and clears only on yes; Cancel of an edit returns to the list unchanged. */
    @Test
    public void clearAsksButCancelOfAnEditDoesNot() {
        a = TestApp.start();
        TestApp.register(a, "Lunch", "10", true);
        String before = rows();
        a.switchTab(0);
        ((EditText) a.findViewById(R.id.edit_description)).setText("Dinner");
        // No leaves the form as it was; yes empties it.
        clear(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Dinner", text(R.id.edit_description));
        clear(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", text(R.id.edit_description));

        // During an edit, Clear acts as Cancel: no new question appears, the list comes back
        // unchanged and the form is emptied.
        tap(0);
        ((EditText) a.findViewById(R.id.edit_amount)).setText("99");
        Dialog question = ShadowDialog.getLatestDialog();
        click(R.id.editClear);
        assertEquals(question, ShadowDialog.getLatestDialog());
        assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(before, rows());
        assertEquals("Save", text(R.id.editSave));
        assertEquals("", text(R.id.edit_amount));
    }

    /** The cleared box follows the account; an edit keeps its own and moves it between accounts. */
    @Test
    public void editKeepsClearedAndMovesBetweenAccounts() {
        a = TestApp.start();
        a.switchTab(2);
        click(R.id.add_account_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.account_name)).setText("Bank");
        // Toggling this default makes new Bank entries start uncleared, as cleared() then shows.
        d.findViewById(R.id.account_default_cleared).performClick();
        d.findViewById(R.id.account_save_btn).performClick();
        a.switchTab(0);
        pick(R.id.accounts, "Bank");
        assertFalse(cleared());
        // Checked by hand for this one entry.
        click(R.id.cleared_chb);
        TestApp.register(a, "Rent", "300", true);
        // Back to Cash before editing, so the next pick really changes the entry's account.
        pick(R.id.accounts, "Cash");

        tap(0);
        // The edit shows the entry's own cleared state, not Bank's default.
        assertTrue(cleared());
        pick(R.id.accounts, "Cash");
        click(R.id.editSave);
        // After the move, Cash (row 0) carries the -300.00 and Bank (row 1) is back to 0.00.
        assertEquals("-$300.00", balance(0));
        assertEquals("$0.00", balance(1));
    }

    /** Picking an earlier description fills the latest one's category, keeping the amount. */
    @Test
    public void descriptionOffersEarlierOnesAndFillsFromTheLatest() {
        ActivityController<MoneyWise> controller = Robolectric.buildActivity(MoneyWise.class).setup();
        a = controller.get();
        TestApp.idle();
        // Coffee under Food, then Coffee under Transport, then Bus with the empty label.
        for (String category : new String[]{"Food", "Transport", ""}) {
            pick(R.id.category_spinner, category);
            TestApp.register(a, category.isEmpty() ? "Bus" : "Coffee", "3", true);
        }
        // After this pause-to-resume cycle the category spinner shows its prompt.
        controller.pause().stop().start().resume();
        TestApp.idle();
        a.switchTab(0);
        assertEquals("Select category", ((Spinner) a.findViewById(R.id.category_spinner)).getSelectedItem());

        // Same steps with rich autocompletion on, then off.
        for (boolean rich : new boolean[]{true, false}) {
            PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("rich_autocompletion", rich).commit();
            ((EditText) a.findViewById(R.id.edit_amount)).setText("5");
            AutoCompleteTextView description = a.findViewById(R.id.edit_description);
            description.showDropDown();
            TestApp.idle();
            ListView offers = ((ListPopupWindow) ReflectionHelpers.getField(description, "mPopup")).getListView();
            assertEquals("Bus Coffee", offers.getItemAtPosition(0) + " " + offers.getItemAtPosition(1));
            // Picks Coffee, the second offer.
            offers.performItemClick(offers.getChildAt(1), 1, 1);
            TestApp.idle();
            // With rich autocompletion, Coffee brings Transport, the category of the latest Coffee
            // entry, while the typed 5 stays; without it only the description changes.
            assertEquals("Coffee 5 " + (rich ? "Transport" : "Select category"), text(R.id.edit_description) + " "
                    + text(R.id.edit_amount) + " " + ((Spinner) a.findViewById(R.id.category_spinner)).getSelectedItem());
            // Empties the form for the next round.
            clear(DialogInterface.BUTTON_POSITIVE);
        }
    }
}
