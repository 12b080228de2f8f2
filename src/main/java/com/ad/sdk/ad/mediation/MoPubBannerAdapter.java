/*
 * Abstract banner unit that adds placement, a showing check and hiding to BaseAd.
 */
package com.ad.sdk.ad.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;

/**
 * MoPub 横幅广告适配
 */
public abstract class MoPubBannerAdapter extends BaseAd {

    public MoPubBannerAdapter(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    public abstract void setAdPosition(int position);

    public abstract boolean isShowing();

    public abstract void hide();
}
