package com.raldavex.moneywise.backup;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.raldavex.moneywise.AccountsFragment;
import com.raldavex.moneywise.BudgetFragment;
import com.raldavex.moneywise.GraphFragment;
import com.raldavex.moneywise.ListFragment;
import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.RegisterFragment;
import com.raldavex.moneywise.autocompletion.AutoCompletionManager;
import com.raldavex.moneywise.db.DataBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A place backups are saved to and restored from; holds what every place shares: the live
 * database file, backup names, the restore itself and the refresh of the open tabs.
 */
public abstract class BackupManager {

    /** @param dialog the backup dialog, or null */
    public abstract void backup(SaveBackupDialog dialog);

    /** Hands the backup names, most recent first, to the listener. */
    public abstract void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener listener);

    /** @param dialog the restore dialog, or null */
    public abstract void restoreBackup(String fileName, RestoreBackupDialog dialog);

    /** The live database file, relative to Environment.getDataDirectory(). */
    protected String dbPath() {
        // For example, a database at /data/data/app/databases/f with data directory /data gives
        // "data/app/databases/f".
        String db = application().getDatabasePath(DataBase.DB_NAME).getAbsolutePath();
        String data = Environment.getDataDirectory().getAbsolutePath() + File.separator;
        if (db.startsWith(data))
            return db.substring(data.length());
        // The database lies elsewhere (a test runtime): climb from the data folder to the root
        String up = "";
        // Adds one ".." per level of the data directory; for /data that is "../", followed by the
        // absolute path without its leading slash.
        for (File f = Environment.getDataDirectory().getAbsoluteFile(); f.getParentFile() != null; f = f.getParentFile())
            up += ".." + File.separator;
        return up + db.substring(1);
    }

    /** The running application; dbPath() has no context of its own. */
    private static Context application() {
        try {
            // Reaches ActivityThread.currentApplication through reflection. If that fails, it
            // throws IllegalStateException.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A dated name, e.g. moneywise_2024-05-31_18-02-09-123.db */
    protected String createBackupName() {
        // Locale.US keeps the digits ASCII. Milliseconds keep two backups made in the same second
        // apart.
        return "moneywise_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(new Date()) + ".db";
    }

    /**
     * Replaces the live database with the backup. Every DB class closes its helper after use, so
     * nothing holds the file open here.
     * @return null on success, or a message to show
     */
    protected String restoreBackup(Context ctx, File backup) {
        // An invalid file returns before anything touches the live database.
        if (!verifyBackupToRestore(backup))
            return "ERROR: " + backup.getName() + " is not a backup of this app's data.";
        File live = ctx.getDatabasePath(DataBase.DB_NAME);
        // Journals of the replaced database must not be applied to the restored one
        for (String suffix : new String[]{"-journal", "-wal", "-shm"})
            new File(live.getPath() + suffix).delete();
        try (FileChannel source = new FileInputStream(backup).getChannel();
             FileChannel destination = new FileOutputStream(live).getChannel()) {
            // FileOutputStream truncates the live file, and the whole backup is copied from
            // position 0.
            destination.transferFrom(source, 0, source.size());
        } catch (IOException e) {
            Log.e(MoneyWise.TAG, e.getMessage(), e);
            return "ERROR: the backup could not be restored: " + e.getMessage();
        }
        return null;
    }

    /** Shows the restored data in the open tabs. */
    protected void propagateChange(Context ctx) {
        // The autocompletion cache is cleared, so descriptions are reread from the restored data.
        AutoCompletionManager.setDirty();
        if (RegisterFragment.hasActiveInstance()) {
            RegisterFragment.instance.updateAccountSpinner();
            RegisterFragment.instance.updateCategorySpinner();
            RegisterFragment.instance.updateSplitCategorySpinners();
            RegisterFragment.instance.updateTags();
        }
        if (ListFragment.hasActiveInstance())
            ListFragment.instance.onResume();
        if (AccountsFragment.hasActiveInstance())
            AccountsFragment.instance.onResume();
        if (GraphFragment.hasActiveInstance())
            GraphFragment.instance.updateGraph();
        if (BudgetFragment.hasActiveInstance())
            BudgetFragment.instance.onResume();
    }

    /** @return true if the file is an SQLite database holding this app's tables */
    protected boolean verifyBackupToRestore(File file) {
        SQLiteDatabase db = null;
        // The default handler would delete a file that is not a database
        DatabaseErrorHandler keepFile = new DatabaseErrorHandler() {
            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
            }
        };
        try {
            // Opened read-only, so checking a file never changes it.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY, keepFile);
            try (Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name IN (?, ?)",
                    new String[]{"transactions", "accounts"})) {
                // Both tables must be present. A database with only one of them is rejected.
                return c.moveToFirst() && c.getInt(0) == 2;
            }
        } catch (SQLiteException e) {
            Log.w(MoneyWise.TAG, "Not a backup: " + file, e);
            return false;
        } finally {
            if (db != null)
                db.close();
        }
    }
}
