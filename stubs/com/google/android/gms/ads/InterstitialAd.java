/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * show() logs that the interstitial was shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private final Ad ad = new Ad();
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        ad.load();
    }

    public void setAdListener(AdListener listener) {
        ad.setListener(listener);
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void show() {
        Log.i("InterstitialAd", "shown: " + adUnitId);
    }
}
