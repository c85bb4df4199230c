/*
 * Static getters that read the default SharedPreferences, the store the settings screen writes.
 * Each getter has a fallback value for a key not yet stored.
 */
package com.raldavex.moneywise;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raldavex.moneywise.backup.ExternalStorageEnum;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;

/**
 * Reads the settings of the settings screen (res/xml/preferences.xml); the defaults there and here
 * are the same.
 */
public class Preferences {

    /**
     * Every getter and SettingsActivity use this same store.
     */
    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static Currency getCurrency(Context ctx) {
        // Currency.getInstance throws IllegalArgumentException for a stored code that is not an
        // ISO 4217 currency.
        return Currency.getInstance(prefs(ctx).getString("currency", "USD"));
    }

    public static DateFormat dateFormat(Context ctx) {
        // Each call builds a new formatter in the default locale, so callers never share one.
        return new SimpleDateFormat(prefs(ctx).getString("date_format", "yyyy-MM-dd"));
    }

    public static String getCSVDelimiter(Context ctx) {
        return prefs(ctx).getString("csv_delimiter", ",");
    }

    /** Negative keeps all backups; a field left empty or holding only "-" keeps the default */
    public static int getNumberOfBackupsToKeep(Context ctx) {
        try {
            // The setting is stored as text, so it is parsed here; e.g. "5" keeps five backups.
            return Integer.parseInt(prefs(ctx).getString("backups_to_keep", "10"));
        } catch (NumberFormatException e) {
            return 10;
        }
    }

    public static ExternalStorageEnum getExternalStorage(Context ctx) {
        // valueOf throws IllegalArgumentException for a stored name that is not a constant of the
        // enum.
        return ExternalStorageEnum.valueOf(prefs(ctx).getString("external_storage", "NONE"));
    }

    public static boolean isClearedEnabled(Context ctx) {
        return prefs(ctx).getBoolean("cleared_enabled", true);
    }

    public static boolean isEndOfMonthBalanceEnabled(Context ctx) {
        return prefs(ctx).getBoolean("end_of_month_balance", false);
    }

    public static boolean isEditorCurrencyBtnEnabled(Context ctx) {
        return prefs(ctx).getBoolean("editor_currency_btn", true);
    }

    public static boolean isRichAutoCompletionEnabled(Context ctx) {
        return prefs(ctx).getBoolean("rich_autocompletion", true);
    }

    public static boolean useLightTheme(Context ctx) {
        return prefs(ctx).getBoolean("light_theme", true);
    }
}
