/*
 * Robolectric tests of the budget tab (tab 4), reached through the view of the
 * BudgetFragment.instance field, plus unit checks of the start and end dates BudgetManager
 * computes for each budget period. UI helpers register spending from the register tab, open the
 * add or edit dialog, and read a budget's overview dialog. The overview is closed each time so
 * later calls to getLatestDialog do not return it.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.budget.BudgetDO;
import com.raldavex.moneywise.budget.BudgetItem;
import com.raldavex.moneywise.budget.BudgetManager;
import com.raldavex.moneywise.budget.BudgetPeriodEnum;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.filter.Filter;
import com.raldavex.moneywise.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class BudgetTest {

    /**
     * Matches on String.valueOf of each item; a missing label fails the test with the label as its
     * message.
     */
    private static int pos(Adapter adapter, String label) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (label.equals(String.valueOf(adapter.getItem(i))))
                return i;
        throw new AssertionError(label);
    }

    private static View budgetView(int id) {
        // Works only while the budget fragment is shown, which is why the helpers switch to tab 4
        // first.
        return BudgetFragment.instance.getView().findViewById(id);
    }

    private static void spend(MoneyWise a, String category, String amount) {
        a.switchTab(0);
        Spinner spinner = a.findViewById(R.id.category_spinner);
        // Picks the category on the register tab before registering, then returns to tab 4.
        spinner.setSelection(pos(spinner.getAdapter(), category));
        TestApp.idle();
        TestApp.register(a, category, amount, true);
        a.switchTab(4);
        TestApp.idle();
    }

    private static Dialog settings(MoneyWise a, int row, String name, String amount) {
        a.switchTab(4);
        TestApp.idle();
        // Row -1 adds a new budget; otherwise a long click on the row opens its settings.
        if (row < 0)
            budgetView(R.id.add_budget_btn).performClick();
        else
            ((ListView) budgetView(R.id.budget_list)).getChildAt(row).performLongClick();
        TestApp.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.budget_name)).setText(name);
        ((EditText) d.findViewById(R.id.budget_amount)).setText(amount);
        return d;
    }

    private static void save(Dialog d) {
        d.findViewById(R.id.budget_save_btn).performClick();
        TestApp.idle();
    }

    private static String overview(int row) {
        ((ListView) budgetView(R.id.budget_list)).getChildAt(row).performClick();
        TestApp.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        String text = ((TextView) d.findViewById(R.id.title)).getText() + ": " + ((TextView) d.findViewById(R.id.budget_overview_left)).getText();
        d.findViewById(R.id.budget_overview_close_btn).performClick();
        return text;
    }

    private static String text(int id) {
        return ((TextView) budgetView(id)).getText().toString();
    }

    @Test
    public void categoryBudgetShowsWhatIsLeftAndPutsAnOverdraftFirst() {
        MoneyWise a = TestApp.start();
        // All allows 1000 over every category; Food allows 500 and only covers Food.
        save(settings(a, -1, "All", "1000"));
        Dialog d = settings(a, -1, "Food", "500");
        d.findViewById(R.id.budget_categories).performClick();
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        categories.getListView().performItemClick(null, pos(categories.getListView().getAdapter(), "Food"), 0);
        categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        save(d);
        spend(a, "Food", "300");
        spend(a, "Health", "50");
        // All: 1000 - (300 + 50) = 650. Food: 500 - 300 = 200. The total left is 650 + 200 = 850.
        assertEquals("All: Left: $650.00", overview(0));
        assertEquals("Food: Left: $200.00", overview(1));
        assertEquals("Left: $850.00", text(R.id.total_left));
        spend(a, "Food", "300");
        // Food is now at 500 - 600 = -100 and moves to row 0. The total spent is All 650 plus Food
        // 600, which is 1250.
        assertEquals("Food: Left: -$100.00", overview(0));
        assertEquals("Spent: $1,250.00", text(R.id.total_spent));
    }

    @Test
    public void settingsRefuseEmptyFieldsAndBadCurrencyThenEditAndDeleteAfterAsking() {
        MoneyWise a = TestApp.start();
        Dialog d = settings(a, -1, "", "10");
        save(d);
        assertEquals("Required", ((EditText) d.findViewById(R.id.budget_name)).getError());
        ((EditText) d.findViewById(R.id.budget_name)).setText("Trip");
        ((EditText) d.findViewById(R.id.budget_amount)).setText("");
        save(d);
        assertEquals("Required", ((EditText) d.findViewById(R.id.budget_amount)).getError());
        ((EditText) d.findViewById(R.id.budget_amount)).setText("10");
        ((EditText) d.findViewById(R.id.budget_currency)).setText("XYZ");
        save(d);
        assertEquals("Invalid", ((EditText) d.findViewById(R.id.budget_currency)).getError());
        // None of the refused saves created a budget.
        assertEquals("No budgets yet.", ((TextView) ((ListView) budgetView(R.id.budget_list)).getChildAt(0)).getText());
        ((EditText) d.findViewById(R.id.budget_currency)).setText("");
        // A blank currency is accepted, and the budget is saved.
        save(d);
        spend(a, "Food", "30");
        save(settings(a, 0, "Trip", "20"));
        // The new amount applies to the earlier 30 of spending: 20 - 30 = -10.
        assertEquals("Trip: Left: -$10.00", overview(0));
        settings(a, 0, "Trip", "20").findViewById(R.id.budget_delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Until the confirmation is accepted, the budget still exists.
        assertEquals("Trip: Left: -$10.00", overview(0));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("No budgets yet.", ((TextView) ((ListView) budgetView(R.id.budget_list)).getChildAt(0)).getText());
    }

    @Test
    public void budgetInOtherCurrencyAndIncomeBudgetCountTheirWay() {
        MoneyWise a = TestApp.start();
        // With this rate, 60 USD counts as 30 EUR, so the Euro budget has 100 - 30 = 70 left.
        ExchangeRateManager.setRate(a, "EUR", 2);
        Dialog d = settings(a, -1, "Euro", "100");
        ((EditText) d.findViewById(R.id.budget_currency)).setText("eur");
        save(d);
        d = settings(a, -1, "Pay", "1000");
        ((CheckBox) d.findViewById(R.id.budget_income)).setChecked(true);
        ((CheckBox) d.findViewById(R.id.budget_expenses)).setChecked(false);
        save(d);
        spend(a, "Food", "60");
        TestApp.register(a, "Salary", "400", false);
        a.switchTab(4);
        TestApp.idle();
        assertEquals("Euro: Left: €70.00", overview(0));
        // The income budget counts the 400 salary against its 1000 and shows -600.
        assertEquals("Pay: Left: -$600.00", overview(1));
        // The total is in dollars: 70 EUR is 140 USD at rate 2, and 140 - 600 = -460.
        assertEquals("Left: -$460.00", text(R.id.total_left));
    }

    @Test
    public void chosenWeekViewIsKeptStepsAWeekAndResets() throws Exception {
        TestApp.start().switchTab(4);
        TestApp.idle();
        // The week view is chosen in the first app; the second start shows whether the choice was
        // kept.
        budgetView(R.id.budget_view_period).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        MoneyWise a = TestApp.start();
        a.switchTab(4);
        TestApp.idle();
        String week = text(R.id.budget_view_period);
        DateFormat f = Preferences.dateFormat(a);
        Calendar c = Calendar.getInstance();
        // parse reads the leading date and ignores any text after it, so this gives the shown
        // week's first day.
        c.setTime(f.parse(week));
        c.add(Calendar.DATE, 7);
        String next = f.format(c.getTime());
        c.add(Calendar.DATE, 6);
        budgetView(R.id.graph_next).performClick();
        // One step forward shows the next week, from its first day to six days later.
        assertEquals(next + " to " + f.format(c.getTime()), text(R.id.budget_view_period));
        budgetView(R.id.budget_view_period).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0).performClick();
        assertEquals(week, text(R.id.budget_view_period));
    }

    private static long at(int year, int month0, int day) {
        // Midnight of the given day, in milliseconds.
        return DateUtil.getCalendar(year, month0, day).getTimeInMillis();
    }

    private static Date[] period(BudgetPeriodEnum period, int shift, Boolean odd, int year, int month0, int day) {
        BudgetItem b = new BudgetItem(new BudgetDO(1, "b", 1, "", 1, period, shift, odd, null, null, true), new Filter());
        BudgetManager m = new BudgetManager(RuntimeEnvironment.getApplication());
        return new Date[]{m.calculateStartDate(b, DateUtil.getCalendar(year, month0, day)),
                m.calculateEndDate(b, DateUtil.getCalendar(year, month0, day))};
    }

    /**
     * Each period ends one millisecond before the next period starts.
     */
    private static void assertPeriod(long start, long nextStart, Date[] actual) {
        assertEquals(new Date(start), actual[0]);
        assertEquals(new Date(nextStart - 1), actual[1]);
    }

    @Test
    public void periodsRunFromMidnightToTheLastMillisecond() {
        // 15 January 2025 is a Wednesday, and its week starts on Sunday the 12th.
        assertPeriod(at(2025, 0, 12), at(2025, 0, 19), period(BudgetPeriodEnum.WEEKLY, 1, null, 2025, 0, 15));
        // The week of the 12th has an odd number, so the odd two-week period starts there and the
        // even one a week earlier, on the 5th.
        assertPeriod(at(2025, 0, 12), at(2025, 0, 26), period(BudgetPeriodEnum.BIWEEKLY, 1, true, 2025, 0, 15));
        assertPeriod(at(2025, 0, 5), at(2025, 0, 19), period(BudgetPeriodEnum.BIWEEKLY, 1, false, 2025, 0, 15));
        // A period starting on day 25, checked on the 10th, runs from 25 December to 24 January.
        // On the 25th itself a new period starts.
        assertPeriod(at(2024, 11, 25), at(2025, 0, 25), period(BudgetPeriodEnum.MONTHLY, 25, null, 2025, 0, 10));
        assertPeriod(at(2025, 0, 25), at(2025, 1, 25), period(BudgetPeriodEnum.MONTHLY, 25, null, 2025, 0, 25));
        // February 2025 has no 31st, so a period set to start on day 31 starts on its last day,
        // the 28th, and runs to 30 March.
        assertPeriod(at(2025, 1, 28), at(2025, 2, 31), period(BudgetPeriodEnum.MONTHLY, 31, null, 2025, 2, 15));
        assertPeriod(at(2024, 0, 1), at(2025, 0, 1), period(BudgetPeriodEnum.YEARLY, 1, null, 2024, 5, 15));
        // A never-ending budget has no start or end date.
        Date[] never = period(BudgetPeriodEnum.NEVER_ENDING, 1, null, 2024, 5, 15);
        assertNull(never[0]);
        assertNull(never[1]);
    }
}
