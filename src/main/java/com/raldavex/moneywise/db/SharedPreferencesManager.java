/*
 * Keeps small remembered choices and the Dropbox login values in a private SharedPreferences file
 * named "sticky". Each getter reads its key with a default, and each setter goes through put,
 * which picks the typed editor call from the value's runtime class. notifyCurrencyPicked works
 * differently: it shows a dialog prefilled with the current rate from ExchangeRateManager, and
 * when the user confirms it writes a new positive rate back there.
 */
package com.raldavex.moneywise.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.Preferences;
import com.raldavex.moneywise.R;
import com.raldavex.moneywise.currency.ExchangeRateManager;
import com.raldavex.moneywise.util.CurrencyUtil;

import java.text.NumberFormat;

/** Values the app remembers between starts that are no settings: sticky choices and the Dropbox login. */
public class SharedPreferencesManager {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("sticky", Context.MODE_PRIVATE);
    }

    /**
     * Integers and booleans get typed entries. Anything else is cast to String, so callers must
     * pass an Integer, Boolean or String, or the cast throws ClassCastException. apply updates the
     * in-memory values at once and writes the file in the background.
     */
    private static void put(Context ctx, String key, Object value) {
        SharedPreferences.Editor editor = prefs(ctx).edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        editor.apply();
    }

    public static String getDropBoxAccessToken(Context ctx) {
        return prefs(ctx).getString("dropbox_access_token", null);
    }

    public static void setDropBoxAccessToken(Context ctx, String token) {
        put(ctx, "dropbox_access_token", token);
    }

    public static String getDropBoxUserId(Context ctx) {
        return prefs(ctx).getString("dropbox_user_id", null);
    }

    public static void setDropBoxUserId(Context ctx, String userId) {
        put(ctx, "dropbox_user_id", userId);
    }

    /** 0 week, 1 month */
    public static int getStickyBudgetViewPeriod(Context ctx) {
        // With no stored value, the month view (1) is the default.
        return prefs(ctx).getInt("budget_view_period", 1);
    }

    public static void setStickyBudgetViewPeriod(Context ctx, int period) {
        put(ctx, "budget_view_period", period);
    }

    public static int getStickyGraphTypeIndex(Context ctx) {
        return prefs(ctx).getInt("graph_type_index", 0);
    }

    public static void setStickyGraphTypeIndex(Context ctx, int index) {
        put(ctx, "graph_type_index", index);
    }

    public static boolean getStickyPieChartLabelsOutside(Context ctx) {
        return prefs(ctx).getBoolean("pie_chart_labels_outside", false);
    }

    public static void setStickyPieChartLabelsOutside(Context ctx, boolean outside) {
        put(ctx, "pie_chart_labels_outside", outside);
    }

    public static int getStickyRegisterAccountIndex(Context ctx) {
        return prefs(ctx).getInt("register_account_index", 0);
    }

    public static void setStickyRegisterAccountIndex(Context ctx, int index) {
        put(ctx, "register_account_index", index);
    }

    /** Currency code last chosen in the register, or the app's currency */
    public static String getStickyCurrency(Context ctx) {
        // The default is read from the app settings on each call, so until a currency is first
        // picked this follows changes to the app's currency.
        return prefs(ctx).getString("currency", com.raldavex.moneywise.Preferences.getCurrency(ctx).getCurrencyCode());
    }

    public static void setStickyCurrency(Context ctx, String currencyCode) {
        put(ctx, "currency", currencyCode);
    }

    /**
     * When the picked currency is not the app's, asks (ctx is the Activity) how many units of the
     * app's currency one unit of it is worth, and stores that rate for the conversions.
     */
    public static void notifyCurrencyPicked(Context ctx, String currencyCode) {
        String appCode = Preferences.getCurrency(ctx).getCurrencyCode();
        // Picking the app's own currency needs no rate, so no dialog is shown.
        if (currencyCode.equals(appCode))
            return;
        // Grouping is off and at most six fraction digits are kept, so a rate of 1234.5678901 is
        // prefilled as 1234.56789, with the default locale's decimal sign and no thousands
        // separators.
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(6);
        EditText rateField = new EditText(ctx);
        rateField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        rateField.setText(format.format(ExchangeRateManager.getRate(ctx, currencyCode)));
        // AlertDialog needs a themed context such as an Activity. The title string gets the picked
        // currency code and the app's currency code as its two arguments.
        new AlertDialog.Builder(ctx).setTitle(ctx.getString(R.string.exchange_rate_question, currencyCode, appCode))
                .setView(rateField)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    try {
                        float rate = CurrencyUtil.textToFloat(ctx, rateField.getText().toString());
                        // Zero or negative input is ignored, and if textToFloat throws
                        // NumberFormatException the catch below leaves the stored rate in place.
                        if (rate > 0)
                            ExchangeRateManager.setRate(ctx, currencyCode, rate);
                    } catch (NumberFormatException e) {
                        // the stored rate stays
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
