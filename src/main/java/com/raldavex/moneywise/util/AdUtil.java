package com.raldavex.moneywise.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.raldavex.moneywise.AppType;

/**
 * Decides where ads show: only the free build shows them. The ad service itself is a stand-in
 * (stubs/) that never serves an ad.
 */
public class AdUtil {

    public static boolean showAd(Context ctx) {
        return AppType.isFree();
    }

    /**
     * Always true; whether ads show at all is decided by showAd.
     */
    public static boolean showAdInAccountsView() {
        return true;
    }

    public static boolean showAdInBudgetView() {
        return true;
    }

    public static AdRequest getAdRequest(Context ctx) {
        return new AdRequest();
    }

    /**
     * Follows the same rule as banner ads: free build only.
     */
    public static boolean showInterstitialAd(Context ctx) {
        return showAd(ctx);
    }

    /** Nothing is counted: no ad is served to count. */
    public static void notifyInterstitialAdShown(Context ctx) {
    }

    /**
     * Like the interstitial notice, this counts nothing.
     */
    public static void notifyBannerAdShown(Context ctx) {
    }
}
