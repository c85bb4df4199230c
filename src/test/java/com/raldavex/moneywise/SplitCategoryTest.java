/*
 * Robolectric tests of the register tab's split categories, of the category spinner's position
 * mapping, and of currency conversion with a stored rate. The split helper starts the app anew
 * through TestApp.start, fills a two-part split and saves it. The assertions then read the result
 * back as record 1 through DataBase and SplitCategoryDB, or through the edit form. The field a
 * holds the current activity and must be set, by split or TestApp.start, before rows or text is
 * used. TestApp.idle follows each UI step so that dialogs and posted updates have run before the
 * next step reads the views.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.categories.CategoryAccessor;
import com.raldavex.moneywise.categories.CategoryKey;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.SharedPreferencesManager;
import com.raldavex.moneywise.db.SplitCategoryDB;
import com.raldavex.moneywise.transaction.SplitCategoryDO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SplitCategoryTest {

    /**
     * Activity of the running test; rows and text look their views up in it.
     */
    private MoneyWise a;

    /** Types the amount, picks "[Split]" into two parts and fills them (split spinner positions). */
    private void split(String amount, int cat1, String amount1, int cat2, String amount2) {
        a = TestApp.start();
        a.switchTab(0);
        EditText amountField = a.findViewById(R.id.edit_amount);
        amountField.setText(amount);
        amountField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ((Spinner) a.findViewById(R.id.category_spinner)).setSelection(1);
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        TestApp.idle();
        ((EditText) a.findViewById(R.id.split1_amount)).setText(amount1);
        ((EditText) a.findViewById(R.id.split2_amount)).setText(amount2);
        ((Spinner) a.findViewById(R.id.split1_category)).setSelection(cat1);
        ((Spinner) a.findViewById(R.id.split2_category)).setSelection(cat2);
        // Lets the selection listeners of the split spinners run before saving, so the save sees
        // the chosen categories.
        TestApp.idle();
        a.findViewById(R.id.editSave).performClick();
        TestApp.idle();
    }

    /**
     * Joins the ids two by two into "first second" strings, e.g. (split1_category, split1_amount)
     * gives "Entertainment 30.00"; a set, so the order of the split rows doesn't matter. An odd
     * count of ids throws ArrayIndexOutOfBoundsException on the last pair.
     */
    private Set<String> rows(int... ids) {
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < ids.length; i += 2)
            rows.add(text(ids[i]) + " " + text(ids[i + 1]));
        return rows;
    }

    private String text(int id) {
        Object view = a.findViewById(id);
        // A spinner gives its selected item's text; any other view must be a TextView (EditText
        // included) or the cast fails.
        return view instanceof Spinner ? ((Spinner) view).getSelectedItem().toString() : ((TextView) view).getText().toString();
    }

    /** 30 + 20 of a 50 expense is stored as category -2 with its parts, reloads, and a plain category drops the parts. */
    @Test
    public void splitIsSavedReloadedAndRemoved() {
        split("50", 2, "30", 4, "20");
        DataBase db = new DataBase(a);
        // Category id -2 marks a transaction whose amount is divided over split parts.
        assertEquals(-2, db.getRecord(1).getCategoryId());
        db.close();
        Set<String> parts = new HashSet<>();
        SplitCategoryDB splitDb = new SplitCategoryDB(a);
        for (SplitCategoryDO part : splitDb.getSplitCategoriesForTransaction(1))
            parts.add(part.getCategory().getId() + ":" + part.getAmount());
        // Split spinner positions 2 and 4 are stored as category ids 4 and 9, so spinner position
        // and id differ. The amounts are negative because an expense is registered, and -30 + -20
        // makes up the -50 total.
        assertEquals(new HashSet<>(Arrays.asList("4:-30.0", "9:-20.0")), parts);

        // Reopens record 1 in the form, which must rebuild the split rows from SplitCategoryDB.
        RegisterFragment.instance.editTransaction(1);
        TestApp.idle();
        assertEquals("[Split]", text(R.id.category_spinner));
        assertEquals(new HashSet<>(Arrays.asList("Entertainment 30.00", "Groceries 20.00")),
                rows(R.id.split1_category, R.id.split1_amount, R.id.split2_category, R.id.split2_amount));
        // Once the parts add up, the header has no "left" amount (compare the bad split test).
        assertEquals("Split per category:", text(R.id.split_categories_header));

        ((Spinner) a.findViewById(R.id.category_spinner)).setSelection(4);
        TestApp.idle();
        a.findViewById(R.id.editSave).performClick();
        TestApp.idle();
        // Choosing a plain category and saving must delete the stored parts of record 1, not just
        // hide them.
        assertEquals(0, splitDb.getSplitCategoriesForTransaction(1).size());
        splitDb.close();
    }

    /** Parts that don't add up, or fewer than two positive parts, are refused with the header error and a toast. */
    @Test
    public void badSplitsAreRefused() {
        // 30 + 10 of 50 leaves 10 unassigned, shown as "$10.00 left" in the header.
        split("50", 2, "30", 4, "10");
        String notAddingUp = a.getString(R.string.split_categories_doesnt_add_up);
        assertEquals(notAddingUp, ShadowToast.getTextOfLatestToast());
        assertEquals(notAddingUp, ((TextView) a.findViewById(R.id.split_categories_header)).getError());
        assertEquals("Split per category: $10.00 left", text(R.id.split_categories_header));

        ((EditText) a.findViewById(R.id.split1_amount)).setText("50");
        ((EditText) a.findViewById(R.id.split2_amount)).setText("0");
        a.findViewById(R.id.editSave).performClick();
        assertEquals(a.getString(R.string.at_least_two_split_categories), ShadowToast.getTextOfLatestToast());
        DataBase db = new DataBase(a);
        // Neither attempt stored a transaction.
        assertNull(db.getRecord(1));
        db.close();
    }

    /** Every entry of the category spinner maps to a category and back to the same entry; sub-categories follow their parent. */
    @Test
    public void categoryPositionsRoundTrip() {
        a = TestApp.start();
        CategoryAccessor accessor = new CategoryAccessor(a);
        // Sub-categories are listed right after their parent with a "- " prefix, 15 entries at
        // positions 0 to 14.
        assertEquals(Arrays.asList("Uncategorized", "Clothes", "Entertainment", "Food", "- Groceries", "- Restaurant",
                "Health", "Housing", "- Electricity", "- Rent", "Other", "Salary", "Transport", "- Fuel",
                "- Public transport"), new ArrayList<>(accessor.getAllCategoriesFormatted()));
        // An unknown id gives -1, and position 15, one past the last entry, gives null.
        assertEquals(-1, accessor.getListPosFromId(new CategoryKey(99)));
        assertNull(accessor.getIdFromListPos(15));

        a.switchTab(0);
        Spinner spinner = a.findViewById(R.id.category_spinner);
        List<String> labels = new ArrayList<>(accessor.getAllCategoriesFormatted());
        // From position 2 on, spinner entry p shows list label p - 1 without the "- " prefix,
        // since position 1 is "[Split]". For example, position 5 shows "Groceries" from label 4,
        // "- Groceries".
        for (int pos = 2; pos < spinner.getCount(); pos++) {
            spinner.setSelection(pos);
            TestApp.idle();
            // Rebuilding the spinner must keep the same entry selected.
            RegisterFragment.instance.updateCategorySpinner();
            TestApp.idle();
            assertEquals(pos, spinner.getSelectedItemPosition());
            assertEquals(labels.get(pos - 1).replace("- ", ""), spinner.getSelectedItem());
        }
    }

    /** A rate typed when a currency is picked is stored and converts both ways; the app's currency converts 1:1. */
    @Test
    public void conversionUsesTheStoredRate() {
        a = TestApp.start();
        SharedPreferencesManager.notifyCurrencyPicked(a, "EUR");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rate field is the first child of the dialog's custom view frame.
        EditText rate = (EditText) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        rate.setText("1.5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // At rate 1.5, 10 EUR become 15 USD, and 3 USD become 3 / 1.5 = 2 EUR.
        assertEquals(15f, ExchangeRateManager.convert(a, 10, "EUR", "USD"), 1e-4);
        assertEquals(2f, ExchangeRateManager.convert(a, 3, "USD", "EUR"), 1e-4);
        // A null target currency leaves the amount as it is.
        assertEquals(7f, ExchangeRateManager.convert(a, 7, "USD", null), 0);

        SharedPreferencesManager.notifyCurrencyPicked(a, "USD");
        // Picking USD, the app's currency, opens no new rate dialog, so the latest dialog is still
        // the EUR one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
