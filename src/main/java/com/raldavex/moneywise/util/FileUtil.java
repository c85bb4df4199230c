package com.raldavex.moneywise.util;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on the external storage (SD card); each path ends with a separator and the
 * folder exists once the path is returned.
 */
public class FileUtil {

    /** Where the backups on the SD card are kept. */
    public static String sdBackupPath() {
        return folder("MoneyWise/backups");
    }

    /** For temporary files: exports, downloaded backups. */
    public static String sdTempPath() {
        return folder("MoneyWise/temp");
    }

    private static String folder(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // A folder that already exists is left as it is; the result of mkdirs is not checked.
        dir.mkdirs();
        return dir.getPath() + File.separator;
    }
}
