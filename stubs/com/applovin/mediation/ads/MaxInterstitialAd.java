// Stand-in for AppLovin MAX (com.applovin.*): only the members this library calls; loads and shows answer on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends FullscreenMaxAd {
    public static long playMillis = 1000;

    /**
     * The activity is ignored, whereas AppLovin shows the ad over it.
     */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }
}
