// Stand-in for AppLovin MAX (com.applovin.*): load/show logic shared by the interstitial and rewarded stand-ins.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.sdk.AppLovinSdk;

abstract class FullscreenMaxAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAd loadedAd;
    private boolean destroyed;

    FullscreenMaxAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            // Fill depends only on the static AppLovinSdk.noFill flag, not on any ad network.
            if (AppLovinSdk.noFill) {
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, 204);
                }
            } else {
                loadedAd = new StubMaxAd(adUnitId, format);
                if (listener != null) {
                    listener.onAdLoaded(loadedAd);
                }
            }
        });
    }

    public boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    public void showAd() {
        if (destroyed) {
            return;
        }
        if (!isReady()) {
            MaxAd placeholder = new StubMaxAd(adUnitId, format);
            handler.post(() -> {
                if (!destroyed && listener != null) {
                    listener.onAdDisplayFailed(placeholder, -1);
                }
            });
            return;
        }
        MaxAd ad = loadedAd;
        loadedAd = null;
        handler.post(() -> {
            if (!destroyed && listener != null) {
                listener.onAdDisplayed(ad);
            }
        });
        // Closes the ad by itself after MaxInterstitialAd.playMillis, whereas a real MAX ad stays
        // until the user dismisses it.
        handler.postDelayed(() -> {
            if (destroyed) {
                return;
            }
            onPlayFinished(ad);
            if (!destroyed && listener != null) {
                listener.onAdHidden(ad);
            }
        }, MaxInterstitialAd.playMillis);
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        loadedAd = null;
        listener = null;
    }

    void onPlayFinished(MaxAd ad) {
    }
}
