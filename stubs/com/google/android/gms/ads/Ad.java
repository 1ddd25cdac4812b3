/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * A load completes a moment later on the main thread, as a request would, so a listener set after
 * loadAd still hears of it.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

class Ad {

    private static final long LOAD_MILLIS = 100;

    private AdListener listener;
    private boolean loaded;

    void load() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        }, LOAD_MILLIS);
    }

    void setListener(AdListener listener) {
        this.listener = listener;
    }

    boolean isLoaded() {
        return loaded;
    }
}
