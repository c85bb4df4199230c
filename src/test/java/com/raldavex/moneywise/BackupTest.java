/*
 * Robolectric tests of backup and restore through the options menu, working on the app's backup
 * folder on external storage. They cover permission checks, pruning to the backups_to_keep
 * preference, rejection of files that are not app backups, the paid app's offer to restore the
 * free app's backup on first start, and the upgrade screen. Storage permissions are granted or
 * denied on the shadow application, and results are read from the message of the latest dialog.
 */
package com.raldavex.moneywise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.backup.LocalBackupManager;
import com.raldavex.moneywise.db.DataBase;
import com.raldavex.moneywise.transaction.TransactionDO;
import com.raldavex.moneywise.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * Shared by every test, so permission changes made through it apply to the started activities.
     */
    private static final Application APP = RuntimeEnvironment.getApplication();

    private static void grant() {
        shadowOf(APP).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Dialog menu(MoneyWise a, int item) {
        // The idle call lets the dialog opened by the menu item appear before it is fetched.
        shadowOf(a).clickMenuItem(item);
        TestApp.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void backup(MoneyWise a) {
        menu(a, R.id.menu_backup).findViewById(R.id.save_btn).performClick();
        TestApp.idle();
    }

    /** The message of the latest dialog */
    private static String msg() {
        // Reads the standard message view, so the latest dialog must be an alert-style dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static File[] backups() {
        // sdBackupPath creates the folder, so listFiles has a directory to read.
        return new File(FileUtil.sdBackupPath()).listFiles();
    }

    private static String descriptions(MoneyWise a) {
        // Descriptions come from the register list on tab 1, each followed by ";".
        a.switchTab(1);
        TestApp.idle();
        ListView list = a.findViewById(R.id.transactions_list);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s += ((TransactionDO) list.getAdapter().getItem(i)).getDescription() + ";";
        return s;
    }

    private static void pick(Dialog restore, int row) {
        ((ListView) restore.findViewById(R.id.backups_list_01)).performItemClick(null, row, row);
        restore.findViewById(R.id.ok_btn).performClick();
        TestApp.idle();
    }

    @Test
    public void restoreBringsBackTheBackedUpData() {
        MoneyWise a = TestApp.start();
        grant();
        TestApp.register(a, "First", "10", true);
        backup(a);
        assertEquals("Backup saved to the SD card.", msg());
        TestApp.register(a, "Second", "20", true);
        // The only backup is picked after "Second" was added; after confirming, the restore
        // removes it.
        pick(menu(a, R.id.menu_restore), 0);
        assertTrue(msg(), msg().startsWith("Restore " + backups()[0].getName() + "?"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertEquals("Backup " + backups()[0].getName() + " restored.", msg());
        assertEquals("First;", descriptions(a));
        shadowOf(APP).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without read permission a restore is not attempted and false is returned.
        assertFalse(new LocalBackupManager(a).restoreTheMostRecentBackup());
    }

    @Test
    public void backupNeedsThePermissionAndKeepsTheNewestFiles() throws Exception {
        MoneyWise a = TestApp.start();
        backup(a);
        // No permission has been granted yet, so no file is written.
        assertEquals(0, backups().length);
        grant();
        // Makes old1 and old2, dated one and two minutes ago, so old2 is the oldest.
        for (int age = 1; age <= 2; age++) {
            File old = new File(FileUtil.sdBackupPath(), "old" + age + ".db");
            Files.write(old.toPath(), new byte[1]);
            old.setLastModified(System.currentTimeMillis() - age * 60000);
        }
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("backups_to_keep", "2").commit();
        backup(a);
        // The new backup brings the count to three, one over the limit of 2, so the oldest one,
        // old2, is removed.
        assertEquals("Backup saved to the SD card. The oldest backup was deleted.", msg());
        assertEquals(2, backups().length);
        assertFalse(new File(FileUtil.sdBackupPath(), "old2.db").exists());
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("backups_to_keep", "-1").commit();
        backup(a);
        assertEquals("Backup saved to the SD card.", msg());
        // With -1 nothing is deleted, so old1 and both new backups remain.
        assertEquals(3, backups().length);
    }

    @Test
    public void restoreRefusesAForeignFile() throws Exception {
        MoneyWise a = TestApp.start();
        grant();
        File text = new File(FileUtil.sdBackupPath(), "notes.db");
        Files.write(text.toPath(), "not a database".getBytes());
        // A real SQLite file with a transactions table that is not the app's schema, next to a
        // plain text file.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(FileUtil.sdBackupPath(), "other.db"), null);
        other.execSQL("CREATE TABLE transactions (x)");
        other.close();
        Dialog restore = menu(a, R.id.menu_restore);
        // Both rows are tried without depending on their order, and each is refused.
        for (int row = 0; row < 2; row++) {
            pick(restore, row);
            assertTrue(msg(), msg().endsWith("is not a backup of this app's data."));
        }
        TestApp.register(a, "Still works", "1", true);
        // The refused restores left the app's own database usable.
        assertEquals("Still works;", descriptions(a));
    }

    @Test
    public void firstStartOfThePaidAppOffersTheFreeAppsBackup() {
        MoneyWise a = TestApp.start();
        grant();
        TestApp.register(a, "Free", "5", true);
        backup(a);
        a.finish();
        // Removing the database and installing the free package looks like a first start of the
        // paid app while a free-app backup exists.
        APP.deleteDatabase(DataBase.DB_NAME);
        PackageInfo free = new PackageInfo();
        free.packageName = "com.raldavex.moneywise_free";
        shadowOf(APP.getPackageManager()).installPackage(free);
        // Read permission is denied so that accepting the offer has to ask for it.
        shadowOf(APP).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MoneyWise paid = TestApp.start();
        AlertDialog offer = null;
        // The last dialog still showing is taken as the restore offer.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing())
                offer = (AlertDialog) d;
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(paid).getLastRequestedPermission();
        grant();
        // Feeds back a granted result for the recorded request so the restore can go on.
        paid.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.idle();
        assertEquals("Free;", descriptions(paid));
    }

    @Test
    public void upgradeBacksUpOpensTheStoreThenCloses() {
        MoneyWise a = TestApp.start();
        grant();
        UpgradeActivity u = Robolectric.buildActivity(UpgradeActivity.class, UpgradeActivity.buildRequestIntent(a)).setup().get();
        Button button = u.findViewById(R.id.upgrade_btn);
        // The first click writes one backup and opens the store page; the button then reads Close,
        // and a second click finishes the activity.
        button.performClick();
        assertEquals(1, backups().length);
        assertEquals("market://details?id=com.raldavex.moneywise", shadowOf(u).getNextStartedActivity().getDataString());
        assertEquals("Close", button.getText().toString());
        button.performClick();
        assertTrue(u.isFinishing());
    }
}
