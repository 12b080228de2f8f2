/*
 * Shows a MAX MREC full screen through UnitNativeActivity instead of displaying it directly. show
 * launches that activity with the unit id in the "UNIT" extra. getAdView gives the MREC wrapped in
 * layout_max_native_fullscreen, which holds the countdown text and the close button.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ad.sdk.R;
import com.ad.sdk.ad.UnitNativeActivity;
import com.ad.sdk.ad.core.nativead.FacebookFullscreenNativeAd;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.AdSdk;

/**
 * MAX 原生全屏广告：MREC 放进带倒计时与关闭按钮的布局，由 UnitNativeActivity 展示
 */
public class MaxFullscreenNativeAd extends MaxMrecAd {

    public MaxFullscreenNativeAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public boolean show() {
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        String reason = "show error ad not ready";
        // A non-null MREC view is the only readiness check here.
        if (adView != null) {
            try {
                Intent intent = new Intent();
                intent.putExtra("UNIT", getAdUnitId());
                intent.setClass(AdSdk.getInstance().getActivity(), UnitNativeActivity.class);
                FacebookFullscreenNativeAd.startActivityLogged(AdSdk.getInstance().getActivity(), intent);
                // True means the activity was started, not that the ad was displayed.
                return true;
            } catch (Exception e) {
                // A launch failure carries the exception message, for example "show error "
                // followed by that message.
                reason = "show error " + e.getMessage();
            }
        }
        EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                getAdType().toString(), getAdUnitId(), getAdSource(), reason);
        return false;
    }

    /**
     * The MREC inside a layout of its own that holds the countdown text and the close button.
     */
    @Override
    public View getAdView() {
        View mrec = super.getAdView();
        if (mrec == null) {
            return null;
        }
        // Inflated without a parent so the caller decides where it goes.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_max_native_fullscreen, null, false);
        // A view can have only one parent, so each call detaches the MREC from any earlier wrapper
        // before adding it to the new one.
        if (mrec.getParent() != null) {
            ((ViewGroup) mrec.getParent()).removeView(mrec);
        }
        ((ViewGroup) view.findViewById(R.id.native_mrec_container)).addView(mrec);
        return view;
    }

    @Override
    public View getShadeView() {
        return null;
    }
}
