/*
 * Lists the backup destinations: none, Dropbox or Google Drive.
 */
package com.raldavex.moneywise.backup;

public enum ExternalStorageEnum {NONE, DROPBOX, GOOGLE_DRIVE}
