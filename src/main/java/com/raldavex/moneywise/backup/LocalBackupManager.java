package com.raldavex.moneywise.backup;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.raldavex.moneywise.MoneyWise;
import com.raldavex.moneywise.PermissionsHelper;
import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.accounts.AccountManager;
import com.raldavex.moneywise.categories.CategoryManager;
import com.raldavex.moneywise.util.FileUtil;
import com.raldavex.moneywise.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Handles backup operations with local storage (SD card)
 */
public class LocalBackupManager extends BackupManager {
    /**
     * Context used for permission checks, preferences, strings and result dialogs; the manager
     * shows its own dialogs.
     */
    private Context ctx;
    /** Whether the last restoreBackup call restored the file */
    private boolean restored;

    public LocalBackupManager(Context ctx) {
        super();
        this.ctx = ctx;
    }

    /**
     * Backup database on the SD Card
     * @param dialog the dialog for the "backup" display, or null if there is no dialog
     */
    @Override
    public void backup(SaveBackupDialog dialog) {
        this.backupWithResponse(dialog);
    }

    /**
     * Backup database on the SD Card
     * @param dialog the dialog for the "backup" display, or null if there is no dialog
     * @return true = the backup was saved
     */
    public boolean backupWithResponse(SaveBackupDialog dialog) {
        // Assigned only on the success path; every failure branch returns before it is read.
        boolean deletedOldBackupFiles;
        try {
            // Without write permission the method returns false silently, with a log entry but no
            // dialog.
            if (!PermissionsHelper.verifyHasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.w(MoneyWise.TAG, "Missing permission: WRITE_EXTERNAL_STORAGE");
                return false;
            }

            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            // Checked before touching the database so an unmounted or read-only card gives a clear
            // message instead of an exception.
            if (sd.canWrite()) {
                File currentDB = new File(data, dbPath());
                File backupDB = new File(FileUtil.sdBackupPath(), createBackupName());
                if (currentDB.exists()) {
                    try (FileChannel source = new FileInputStream(currentDB).getChannel();
                         FileChannel destination = new FileOutputStream(backupDB).getChannel()) {
                        destination.transferFrom(source, 0, source.size());
                    }
                    // Pruning runs after the new file is written, so the fresh backup is counted
                    // as the most recent and kept.
                    deletedOldBackupFiles = deleteOldBackupsFromSDCard(findBackupsSortedByLastModifiedHelper());
                } else {
                    Util.showDialog(ctx, "ERROR: Unable to find existing database!", R.string.backup_title);
                    return false;
                }
            } else {
                Util.showDialog(ctx, "ERROR: Unable to save a backup to the SD card! Is the card installed?",
                        R.string.backup_title);
                return false;
            }
        } catch (Exception e) {
            // Any failure, including a missing backup folder, ends here; the progress dialog stays
            // open in that case.
            Util.showDialog(ctx, "Error storing backup to the SD card: " + e.getMessage(), R.string.backup_title);
            Log.e(MoneyWise.TAG, e.getMessage(), e);
            return false;
        }

        // The caller's dialog is dismissed only after a successful copy.
        if (dialog != null) {
            dialog.dismiss();
        }

        String moreInformation = "";
        if (deletedOldBackupFiles) {
            moreInformation = " " + ctx.getString(R.string.one_file_deleted);
        }
        Util.showDialog(ctx, ctx.getString(R.string.backup_done_sd_card) + moreInformation,
                R.string.backup_title);
        Log.d("HN", "---Backup SAVED successfully");
        return true;
    }

    /**
     * Creates a backup file in the temporary folder on the external storage
     * @return the backup File, or null if it could not be created
     */
    public File createTemporaryBackup() {
        // Same permission rule as backupWithResponse, but failures return null without showing a
        // dialog.
        if (!PermissionsHelper.verifyHasPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.w(MoneyWise.TAG, "Missing permission: WRITE_EXTERNAL_STORAGE");
            return null;
        }

        try {
            // A short pause before copying; an interrupt just ends the wait early and the copy
            // still happens.
            Thread.sleep(600L);
        } catch (InterruptedException e) {
            // empty
        }

        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            if (sd.canWrite()) {
                File currentDB = new File(data, dbPath());
                // Written to the temp folder, not the backup folder, so it is never listed or
                // pruned as a regular backup.
                File backupDB = new File(FileUtil.sdTempPath(), createBackupName());
                if (currentDB.exists()) {
                    try (FileChannel source = new FileInputStream(currentDB).getChannel();
                         FileChannel destination = new FileOutputStream(backupDB).getChannel()) {
                        destination.transferFrom(source, 0, source.size());
                    }
                    return backupDB;
                } else {
                    // no DB file found
                    return null;
                }
            } else {
                // external storage not writable
                return null;
            }
        } catch (Exception e) {
            Log.e(MoneyWise.TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The listener is always called, with an empty list when the folder cannot be listed or holds
     * no backups.
     */
    @Override
    public void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener onReceivedFileNamesToShowListener) {
        File[] backupFiles = findBackupsSortedByLastModifiedHelper();
        List<String> backupFileNames = new ArrayList<>();
        if (backupFiles != null) {
            for (File f : backupFiles) {
                backupFileNames.add(f.getName());
            }
        }
        onReceivedFileNamesToShowListener.showFileNames(backupFileNames);
    }

    /**
     * @return The array of the backup files, sorted by date, descending (most recent first)
     *         or null if the backup folder could not be listed
     */
    private File[] findBackupsSortedByLastModifiedHelper() {
        // Only files ending in .mdb or .db count as backups; other files in the folder are
        // ignored.
        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return (file.getName().endsWith(".mdb") || file.getName().endsWith(".db"));
            }
        };
        // listFiles returns null when the folder is missing or unreadable; callers must handle
        // null.
        File[] backupFiles = new File(FileUtil.sdBackupPath()).listFiles(fileFilter);

        if (backupFiles != null) {
            Arrays.sort(backupFiles, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    Long left = lhs.lastModified();
                    Long right = rhs.lastModified();
                    // Arguments are swapped to sort newest first, so index 0 is the most recent
                    // backup.
                    return (right.compareTo(left)); // descending (most recent first)
                }
            });
        }
        return backupFiles;
    }

    /**
     * Deletes old backups to maintain a max number of backups depending on user's preferences.
     * @return true = at least one backup was deleted; false = no changes
     */
    private boolean deleteOldBackupsFromSDCard(File[] backupFiles) {
        // With a limit of 3 and 5 files sorted newest first, indexes 3 and 4 are deleted, leaving
        // the 3 newest. A negative limit disables pruning.
        int limit = Preferences.getNumberOfBackupsToKeep(ctx);
        int deleted = 0;
        if (limit >= 0) {
            if (backupFiles.length > limit) {
                for (int i = limit; i < backupFiles.length; i++) {
                    // The delete result is ignored, so the count includes files that could not be
                    // removed.
                    backupFiles[i].delete();
                    deleted++;
                }
            }
        }
        // The result only tells whether any deletion was attempted; the caller shows a single "one
        // file deleted" note.
        return (deleted != 0);
    }

    /**
     * Restores database backup from the SD card
     * @param fileName the backup file name
     * @param dialog   the dialog displaying the "restore" information, can be null if there is no dialog
     */
    @Override
    public void restoreBackup(String fileName, RestoreBackupDialog dialog) {
        restored = false;
        if (!PermissionsHelper.verifyHasPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Util.showDialog(ctx,
                    "Missing permission: READ_EXTERNAL_STORAGE",
                    R.string.restore_backup_title);
            return;
        }

        File sdCard = Environment.getExternalStorageDirectory();
        if (!sdCard.canRead()) {
            Util.showDialog(ctx,
                    "Unable to read the backup from the SD card! Is the card installed?",
                    R.string.restore_backup_title);
            return;
        }

        File backupFile = new File(FileUtil.sdBackupPath(), fileName);
        // The base class returns null on success, or a message to show on failure.
        String errorMsg = super.restoreBackup(ctx, backupFile);
        if (errorMsg != null) {
            Util.showDialog(ctx, errorMsg, R.string.restore_backup_title);
            return;
        }
        // Success
        restored = true;
        AccountManager.refresh(ctx);
        CategoryManager.refresh(ctx);
        super.propagateChange(ctx);
        // NAME in the string resource is the placeholder for the file name.
        String restoredMsg = ctx.getString(R.string.backup_restored_alert).replace("NAME", fileName);
        Util.showDialog(ctx, restoredMsg, R.string.restore_backup_title);
        if (dialog != null) {
            // dialog can be null
            dialog.dismiss();
        }
    }

    /**
     * Generic procedure for restoring the last backup
     * @return true = success
     */
    public boolean restoreTheMostRecentBackup() {
        File[] backups = findBackupsSortedByLastModifiedHelper();
        if (backups == null || backups.length == 0) {
            return false;
        }
        Log.i(MoneyWise.TAG, "Trying to restore the most recent backup: " + backups[0].getName());
        // Only the newest backup is tried; if it fails verification, older backups are not
        // attempted.
        if (verifyBackupToRestore(backups[0])) {
            restoreBackup(backups[0].getName(), null);
            Log.d(MoneyWise.TAG, restored ? "Backup restored" : "Backup not restored");
            return restored;
        }
        return false;   // a backup was found, but it's inconsistent
    }

}
