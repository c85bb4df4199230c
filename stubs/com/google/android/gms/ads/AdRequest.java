// Stand-in for Google Mobile Ads' AdRequest, written for this app: the ad service is not part of
// this build, so a request carries nothing and is never sent.
package com.google.android.gms.ads;

/** An ad request (empty). */
public class AdRequest {
}
