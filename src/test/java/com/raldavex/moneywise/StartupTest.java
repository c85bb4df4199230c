/*
 * Robolectric tests of what MoneyWise does when it starts and resumes: posting due recurring
 * entries, applying changed settings, offering a restore and recording the version under
 * last_updated_version in KeyValueDB. Rows are written straight into the recurring and accounts
 * tables by sql before the activity is built, so start-up finds them on its first pass. Each sql
 * call opens and closes its own DataBase. assertTabs checks an activity's transaction list and
 * balance after TestApp.idle has let posted work finish.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.db.KeyValueDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private static final String VERSION = "last_updated_version";

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void sql(String statement, Object... args) {
        DataBase db = new DataBase(app());
        db.getWritableDatabase().execSQL(statement, args);
        db.close();
    }

    /**
     * The long constant makes the product long, so no int overflow; e.g. -40 gives a time 40 days
     * back.
     */
    private static long daysFromNow(int days) {
        return System.currentTimeMillis() + days * 86400000L;
    }

    private static void assertTabs(MoneyWise activity, int rows, String balance) {
        assertEquals(rows, ((ListView) activity.findViewById(R.id.transactions_list)).getAdapter().getCount());
        assertEquals(balance, ((TextView) activity.findViewById(R.id.balance_account_balance)).getText().toString());
    }

    // A monthly expense due twice is posted twice on start, never again on a later resume
    @Test
    public void resumePostsDueRecurringOnceAndStartRecordsVersion() {
        // With next_date 40 days back, the monthly -50 falls due twice, about 40 and 10 days ago:
        // 2 rows and -$100.00.
        sql("INSERT INTO recurring (description, amount, account_id, next_date) VALUES ('Rent', -50, 1, ?)",
                daysFromNow(-40));
        ActivityController<MoneyWise> controller = Robolectric.buildActivity(MoneyWise.class).setup();
        TestApp.idle();
        assertTabs(controller.get(), 2, "-$100.00");
        // A second pass through onResume must find nothing due, so rows and balance stay the same.
        controller.pause().resume();
        TestApp.idle();
        assertTabs(controller.get(), 2, "-$100.00");
        assertEquals("1", new KeyValueDB(app()).getKeyValue(VERSION));
    }

    // Settings rows 6 and 9: end-of-month balance on, light theme off
    @Test
    public void changedSettingsShowOnTheTabs() {
        ActivityController<MoneyWise> controller = Robolectric.buildActivity(MoneyWise.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_settings);
        controller.pause().stop();
        ListView settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get().getListView();
        // Each click toggles the setting at that list position; SettingsActivity is built from the
        // Intent MoneyWise started.
        settings.performItemClick(null, 6, 6);
        settings.performItemClick(null, 9, 9);
        controller.restart().start().resume();
        TestApp.idle();
        // Read through MoneyWise.instance rather than controller.get(), taking whatever activity
        // the restart left in that field.
        MoneyWise activity = MoneyWise.instance;
        assertEquals(View.VISIBLE, activity.findViewById(R.id.total_pending_balance_row).getVisibility());
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // A data of 0 means isLightTheme resolved to false, so the dark theme is in use.
        assertEquals(0, light.data);
    }

    // A due transfer, a weekly expense ended after two posts, and one not yet due
    @Test
    public void recurringTransfersIntervalsAndEndDates() {
        sql("INSERT INTO accounts (name) VALUES ('Bank')");
        String insert = "INSERT INTO recurring (amount, account_id, to_account_id, next_date, interval_unit, end_date)"
                + " VALUES (?, 1, ?, ?, ?, ?)";
        // A transfer of 30 from account 1 to account 2, due yesterday, is posted once.
        sql(insert, 30, 2, daysFromNow(-1), 2, null);
        // The weekly -10 is due 20 and 13 days ago; its next date, 6 days ago, is past the end
        // date, so it posts twice for -20. Account 1 ends at -30 - 20 = -50.
        sql(insert, -10, 0, daysFromNow(-20), 1, daysFromNow(-10));
        // Due tomorrow, so it isn't posted.
        sql(insert, -5, 0, daysFromNow(1), 0, null);
        TestApp.start();
        assertEquals(-50f, AccountManager.getAccount(app(), 1).getBalance(), 0.001f);
        assertEquals(30f, AccountManager.getAccount(app(), 2).getBalance(), 0.001f);
    }

    // With the free app installed; stored versions: none, older, newer
    @Test
    public void onlyAFirstStartOffersTheRestoreAndOnlyANewerVersionIsRecorded() {
        PackageInfo free = new PackageInfo();
        free.packageName = "com.raldavex.moneywise_free";
        // The installed package with the free app's name is the condition under which the restore
        // is offered.
        shadowOf(app().getPackageManager()).installPackage(free);
        KeyValueDB store = new KeyValueDB(app());
        // Each pair holds the version stored before a start (null stores nothing) and the one
        // expected after: "0" is raised to "1", "99" is kept.
        String[][] storedAndKept = {{null, "1"}, {"0", "1"}, {"99", "99"}};
        for (String[] versions : storedAndKept) {
            if (versions[0] != null)
                store.addOrUpdateKeyValue(VERSION, versions[0]);
            TestApp.start();
            assertEquals(versions[1], store.getKeyValue(VERSION));
        }
        // Across the three starts only one AlertDialog appeared, the restore offer of the start
        // with no stored version.
        assertEquals(1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof androidx.appcompat.app.AlertDialog).count());
    }
}
