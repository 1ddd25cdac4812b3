/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * A load completes later on the main thread, so a listener set after loadAd still hears of it.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class Ad {

    private AdListener listener;
    private boolean loaded;

    void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    boolean isLoaded() {
        return loaded;
    }
}
