/*
 * Exercises the Graph tab through the UI: transactions are registered on the Register tab, then
 * the mode spinner, the previous and next buttons and the filters are driven, and the chart data
 * is read back from GraphFragment.instance. year is last year, so entries with a month and day
 * land on fixed dates in a past year, while the others fall on today. bars() and slices() turn
 * chart entries into "x=y" and "label=value" strings for comparison. From the assertions, mode 0
 * bars the days of a month, mode 1 the months of a year, mode 2 is the expense pie and mode 3 bars
 * income by day.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldavex.moneywise.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    private final MoneyWise a = TestApp.start();
    private final Calendar now = Calendar.getInstance();
    private final int year = now.get(Calendar.YEAR) - 1;

    @Test
    public void pieShowsTheMonthsExpensesPerCategory() {
        // Pie mode.
        graph(2);
        reg("Food", "30", true);
        reg("Transport", "20", true);
        reg("Food", "15", true);
        reg("Salary", "100", false);
        a.switchTab(3);
        // Food 30 + 15 = 45 beside Transport's 20; the Salary income is not a slice.
        assertEquals("[Food=45.0, Transport=20.0]", slices());
        LinearLayout legend = a.findViewById(R.id.pie_chart_legend);
        assertEquals(2, legend.getChildCount());
        assertEquals("Transport $20.00", ((TextView) legend.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("Total: $65.00", text(R.id.pie_chart_total));
        // The previous month has no entries, so the no-data view shows and the legend empties.
        click(R.id.graph_previous);
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_data_found).getVisibility());
        assertEquals(0, legend.getChildCount());
        // Switching to mode 0 hides the no-data view again.
        graph(0);
        assertEquals(View.GONE, a.findViewById(R.id.no_data_found).getVisibility());
    }

    @Test
    public void barsSumTheirDaysAndMonthsAndModeIsSticky() {
        reg("Food", "5", true, Calendar.FEBRUARY, 28);
        reg("Food", "30", true, Calendar.MARCH, 1);
        reg("Transport", "20", true, Calendar.MARCH, 31);
        reg("Food", "15", true, Calendar.MARCH, 31);
        reg("Salary", "100", false, Calendar.MARCH, 31);
        reg("Food", "4", true, Calendar.APRIL, 1);
        graph(1);
        // Mode 1 opened on the current year, so one step back shows last year.
        click(R.id.graph_previous);
        assertEquals(String.valueOf(year), text(R.id.graph_period));
        // x is the month number: March sums 30 + 20 + 15 = 65, the income is left out, and 1 and
        // 12 appear at zero beside the months with data.
        assertEquals("1.0=0.0, 2.0=5.0, 3.0=65.0, 4.0=4.0, 12.0=0.0", bars());
        graph(0);
        // Steps from the current month to March, backward or forward, staying in the year already
        // shown.
        for (int m = now.get(Calendar.MONTH); m != Calendar.MARCH; m += m > Calendar.MARCH ? -1 : 1)
            click(m > Calendar.MARCH ? R.id.graph_previous : R.id.graph_next);
        assertEquals("March " + year, text(R.id.graph_period));
        // Day bars: day 1 has 30 and day 31 has 20 + 15 = 35; Feb 28 and Apr 1 fall outside.
        assertEquals("1.0=30.0, 31.0=35.0", bars());
        graph(3);
        // Income bars: the 100 on day 31, with day 1 at zero.
        assertEquals("1.0=0.0, 31.0=100.0", bars());
        // Clicking the period label jumps to the current month of this year.
        click(R.id.graph_period);
        assertEquals(DateUtil.getMonthName(a, now.get(Calendar.MONTH)) + " " + (year + 1), text(R.id.graph_period));
        MoneyWise again = Robolectric.buildActivity(MoneyWise.class).setup().get();
        // A new activity starts in mode 3, so the chosen mode persists.
        assertEquals(3, ((Spinner) again.findViewById(R.id.graph_type_spinner)).getSelectedItemPosition());
    }

    @Test
    public void savedCategoryFilterNarrowsGraphAndListUntilCleared() {
        reg("Food", "30", true);
        reg("Transport", "20", true);
        graph(1);
        // Hidden before any filter has been saved.
        assertEquals(View.GONE, a.findViewById(R.id.filter_quick_select_btn).getVisibility());
        click(R.id.filter_btn);
        Dialog filter = ShadowDialog.getLatestDialog();
        LinearLayout categories = filter.findViewById(R.id.filter_categories);
        // Checks only the Food box.
        for (int i = 0; i < categories.getChildCount(); i++) {
            CheckBox box = (CheckBox) categories.getChildAt(i);
            box.setChecked(box.getText().toString().equals("Food"));
        }
        EditText from = filter.findViewById(R.id.filter_start_date);
        // An unparsable start date keeps the dialog open and marks the field.
        from.setText("no date");
        filter.findViewById(R.id.filter_apply_btn).performClick();
        assertTrue(filter.isShowing() && from.getError() != null);
        // Tomorrow as the start date.
        from.setText(Preferences.dateFormat(a).format(new Date(System.currentTimeMillis() + 86400000L)));
        filter.findViewById(R.id.filter_save_btn).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(name).getView()).setText("Food only");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertTrue(text(R.id.filter_summary).startsWith("Food, from "));
        String month = (now.get(Calendar.MONTH) + 1) + ".0=";
        // The bars string doubles as the failure message, so a mismatch shows the actual entries.
        assertTrue(bars(), bars().contains(month + "30.0, " + month + "50.0"));
        graph(2);
        assertEquals("[Food=30.0]", slices());
        a.switchTab(1);
        assertEquals(0, ((ListView) a.findViewById(R.id.transactions_list)).getAdapter().getCount());
        // Position 0 drops the filter, bringing back both categories and both rows; position 1
        // reapplies the saved Food filter.
        quickSelect(0);
        assertEquals("[Food=30.0, Transport=20.0]", slices());
        assertEquals(2, ((ListView) a.findViewById(R.id.transactions_list)).getAdapter().getCount());
        quickSelect(1);
        assertEquals("[Food=30.0]", slices());
    }

    /** Registers today, or on the given month and day of last year */
    private void reg(String category, String amount, boolean expense, int... monthDay) {
        a.switchTab(0);
        Spinner spinner = a.findViewById(R.id.category_spinner);
        // Selects the item whose text matches; with no match the selection is left as it was.
        for (int i = 0; i < spinner.getCount(); i++)
            if (category.equals(String.valueOf(spinner.getItemAtPosition(i))))
                spinner.setSelection(i);
        // With a month and day, the date picker is set to that day of last year before
        // registering.
        if (monthDay.length > 0) {
            a.findViewById(R.id.edit_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(year, monthDay[0], monthDay[1]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestApp.idle();
        }
        TestApp.register(a, category, amount, expense);
    }

    private void graph(int mode) {
        a.switchTab(3);
        ((Spinner) a.findViewById(R.id.graph_type_spinner)).setSelection(mode);
        TestApp.idle();
    }

    private void quickSelect(int position) {
        a.switchTab(3);
        click(R.id.filter_quick_select_btn);
        // The quick-select dialog holds its ListView as the first child of the content frame.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ((ListView) content.getChildAt(0)).performItemClick(null, position, 0);
        TestApp.idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        TestApp.idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String bars() {
        // Both x and y are floats, so the string reads like "3.0=65.0".
        return GraphFragment.instance.barChartView.getData().getDataSet().getEntries().stream()
                .map(e -> e.getX() + "=" + e.getY()).collect(Collectors.joining(", "));
    }

    private String slices() {
        return GraphFragment.instance.pieChartView.getData().getDataSet().getEntries().stream()
                .map(e -> e.getLabel() + "=" + e.getValue()).collect(Collectors.joining(", ", "[", "]"));
    }
}
