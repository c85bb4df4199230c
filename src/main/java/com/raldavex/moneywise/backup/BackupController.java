/*
 * Passes backup, listing and restore requests straight to the BackupManager given at construction,
 * and exposes that manager.
 */
package com.raldavex.moneywise.backup;

import android.content.Context;

/**
 * Runs the backup dialogs' requests on the backup manager of the selected tab.
 */
public class BackupController {

    /**
     * Set once; every request goes to this manager.
     */
    private final BackupManager backupManager;

    public BackupController(Context ctx, BackupManager backupManager) {
        this.backupManager = backupManager;
    }

    public void backup(SaveBackupDialog dialog) {
        backupManager.backup(dialog);
    }

    public void findBackupsSortedByLastModified(OnReceivedFileNamesToShowListener listener) {
        backupManager.findBackupsSortedByLastModified(listener);
    }

    public void restoreBackup(String fileName, RestoreBackupDialog dialog) {
        backupManager.restoreBackup(fileName, dialog);
    }

    public BackupManager getBackupManager() {
        return backupManager;
    }
}
