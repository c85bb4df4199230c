/*
 * Stateless helpers used across the app for alert dialogs, network and package state, display
 * sizes, money formatting, value comparison and array lookups. No state is shared, so the methods
 * can be called in any order.
 */
package com.raldavex.moneywise.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise.MoneyWise;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Objects;

public class Util {

    public static void showDialog(Context ctx, String message, int titleResId) {
        new AlertDialog.Builder(ctx).setTitle(titleResId).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline rather than throwing.
        return info != null && info.isConnected();
    }

    public static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(MoneyWise.TAG, e);
            return 0;
        }
    }

    /** Density independent pixels to pixels */
    public static int dp(Context ctx, int dp) {
        // The cast truncates toward zero; 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /** Two decimals in the locale's notation, without grouping */
    public static String format(float value) {
        // In a US locale 1234.5f gives "1234.50", in a German locale "1234,50"; the default
        // HALF_EVEN rounding applies past the second decimal.
        NumberFormat format = NumberFormat.getInstance();
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /** Equal sets, or floats equal to the cent */
    public static boolean equals(Object a, Object b) {
        // Two Floats are scaled to cents and rounded, so 2.001f and 2.0f both become 200 and are
        // equal. A Float against a Double, or any other pair, goes to Objects.equals, which is
        // true for two nulls.
        if (a instanceof Float && b instanceof Float)
            return Math.round((Float) a * 100) == Math.round((Float) b * 100);
        return Objects.equals(a, b);
    }

    public static int getPositionInArray(String value, String[] array, int defaultPos) {
        // indexOf compares with equals and returns the first match, so with duplicates the
        // earliest position wins; a missing value gives the fallback.
        int pos = Arrays.asList(array).indexOf(value);
        return pos < 0 ? defaultPos : pos;
    }
}
