/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * The listener a loaded ad reports to.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}
