// Stand-in for Google Mobile Ads' InterstitialAd, written for this app: the ad service is not part
// of this build, so no ad ever loads and there is nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

/** A full-screen ad that never loads. */
public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignores the request, unlike the real class, which fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /** Always false: nothing is loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
