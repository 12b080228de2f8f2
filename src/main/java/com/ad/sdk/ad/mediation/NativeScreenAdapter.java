/*
 * Abstract non-full-screen native unit built directly on ViewAd.
 */
package com.ad.sdk.ad.mediation;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.view.ViewAd;

/**
 * 非全屏原生广告适配
 */
public abstract class NativeScreenAdapter extends ViewAd {

    public NativeScreenAdapter(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }
}
