/*
 * Plays a MAX interstitial through MaxBaseAd. Each load creates a new MaxInterstitialAd with this
 * object as listener, so the base callbacks handle its results.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.util.Logger;
import com.applovin.mediation.ads.MaxInterstitialAd;

/**
 * 插屏广告（MAX interstitial），全屏播放，关闭即播放完成
 */
public class InterstitialAd extends MaxBaseAd {

    private MaxInterstitialAd interstitialAd;

    public InterstitialAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public BaseAd.AdType getAdType() {
        return BaseAd.AdType.INTERSTITIAL;
    }

    @Override
    protected void loadAd() {
        interstitialAd = new MaxInterstitialAd(getAdUnitId(), getActivity());
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    @Override
    protected boolean isAdReady() {
        // Ready only once MAX reports a loaded ad.
        return interstitialAd != null && interstitialAd.isReady();
    }

    @Override
    protected void showAd() {
        // Reached only through MaxBaseAd.show, which has already checked isAdReady.
        interstitialAd.showAd();
    }

    @Override
    public void destroy() {
        Logger.debug(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Cleared so that isAdReady is false after destroy.
        interstitialAd = null;
    }
}
