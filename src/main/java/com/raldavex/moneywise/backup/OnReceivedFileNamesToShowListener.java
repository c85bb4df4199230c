/*
 * Callback for backup file names; LocalBackupManager passes them most recent first, or an empty
 * list.
 */
package com.raldavex.moneywise.backup;

import java.util.List;

public interface OnReceivedFileNamesToShowListener {
    public void showFileNames(List<String> names);
}
