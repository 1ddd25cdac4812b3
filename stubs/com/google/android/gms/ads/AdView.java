/*
 * Stand-in for Google Mobile Ads, which no registry here serves: the ad service is not rebuilt.
 * The banner is an empty view that inflates from a layout and reports a load to its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final Ad ad = new Ad();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        ad.load();
    }

    public void setAdListener(AdListener listener) {
        ad.setListener(listener);
    }

    public void resume() {
    }

    public void pause() {
    }
}
