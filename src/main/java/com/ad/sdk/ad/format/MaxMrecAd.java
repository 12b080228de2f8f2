/*
 * Wraps an AppLovin MAX MREC view as a ViewAd and reports its lifecycle to EventTracker, AdManager
 * and AdPlayer. markLoadStart() builds a fresh hidden MaxAdView with refresh stopped and starts a
 * load; MAX then calls back into this object as its listener. onAdLoaded reports the fill once per
 * load. onAdShown makes the view visible and starts auto-refresh. onAdHidden hides it again and
 * reports completion. getAdView() and the display-failure path set integer states on the base
 * class, and getAdType() reports NATIVE.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.view.ViewAd;
import com.ad.sdk.ad.AdPlayer;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.SdkHelper;
import com.ad.sdk.util.Logger;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

/**
 * MREC 广告（300×250）
 */
public abstract class MaxMrecAd extends ViewAd implements MaxAdViewAdListener {

    /**
     * 300 dp by 250 dp converted to pixels for the activity's display.
     */
    private final float mrecWidthPx;
    private final float mrecHeightPx;
    protected MaxAdView adView;
    /**
     * Keeps later onAdLoaded calls for the same view, such as auto-refresh loads, from reporting
     * another fill. markLoadStart() sets it back to true.
     */
    private boolean     firstLoad = true;

    public MaxMrecAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
        mrecWidthPx = AppLovinSdkUtils.dpToPx(getActivity(), 300);
        mrecHeightPx = AppLovinSdkUtils.dpToPx(getActivity(), 250);
    }

    @Override
    public void markLoadStart() {
        super.markLoadStart();
        firstLoad = true;
        // A new view for each load; the previous one is destroyed first.
        if (adView != null) {
            adView.destroy();
        }
        adView = new MaxAdView(getAdUnitId(), MaxAdFormat.MREC, getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(params);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setListener(this);
        // The view stays invisible with refresh stopped until onAdShown() turns both back on.
        adView.loadAd();
        adView.setVisibility(View.INVISIBLE);
        adView.stopAutoRefresh();
        EventTracker.getInstance().track("mediationSdk_req",
                new String[]{"adtype", "unit_id"},
                getAdType().toString(),
                getAdUnitId());
    }

    @Override
    public void destroy() {
        Logger.debug(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
    }

    @Override
    public BaseAd.AdType getAdType() {
        // MREC ads report the NATIVE type to trackers and to AdManager.
        return BaseAd.AdType.NATIVE;
    }

    @Override
    public View getAdView() {
        // The state is set on every call, even when no view has been built yet.
        setState(4);
        return adView;
    }

    public void onAdShown() {
        Logger.debug(logTag, "ADVERTISING", "onAdDisplayed:" + getAdUnitId());
        Logger.debug(logTag, "reflectAdSource", getAdType() + " finishTime: " + getLoadingTime() + "ms adSource " + adSource);
        // Starts the timer that getRequestElapsed() reads when onAdHidden reports the close event.
        markRequestStart();
        setState(8);
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            adView.startAutoRefresh();
        }
        EventTracker.getInstance().track("mediationSdk_shed",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(),
                getAdUnitId(),
                getAdSource(),
                getLoadingTime());
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdExpanded:" + getAdUnitId());
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdCollapsed:" + getAdUnitId());
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        if (firstLoad) {
            firstLoad = false;
            Logger.debug(logTag, "ADVERTISING", "onAdLoaded:" + getAdUnitId());
            // Recorded before the fill event so that its process_time is this load's duration. The
            // retry count is cleared on success.
            recordLoadingTime();
            retryCount = 0;
            if (ad != null) {
                adSource = ad.getNetworkName();
            }
            EventTracker.getInstance().track("mediationSdk_fill",
                    new String[]{"adtype", "unit_id", "adsource", "process_time"},
                    getAdType().toString(),
                    getAdUnitId(),
                    getAdSource(),
                    getLoadingTime());
            AdManager.getInstance().markLoaded(getAdUnitId(), BaseAd.AdType.NATIVE);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        // This path isn't gated by firstLoad, so every failed load of this view is reported to
        // AdManager as a failure, including refresh loads after onAdShown().
        recordLoadingTime();
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger.error(logTag, "ADVERTISING", "onAdLoadFailed:" + getAdUnitId() + " errorCode: " + errorMessage);
        EventTracker.getInstance().track("mediationSdk_nof",
                new String[]{"adtype", "unit_id", "process_time", "reason"},
                getAdType().toString(),
                getAdUnitId(),
                getLoadingTime(),
                errorMessage);
        SdkHelper.clearActivityFlags();
        AdManager.getInstance().markFailed(getAdUnitId(), BaseAd.AdType.NATIVE);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {

    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdHidden:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_clo",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(),
                getAdUnitId(),
                getAdSource(),
                getRequestElapsed());
        /*上报事件*/
        EventTracker.getInstance().track("gameAd_completed",
                new String[]{"player", "adtype", "unit_id", "adsource"},
                extraData,
                getAdType().toString(),
                getAdUnitId(),
                adSource);
        // Hiding the view also stops auto-refresh, so it doesn't keep loading while off screen.
        // The next onAdShown() resumes it.
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
            adView.stopAutoRefresh();
        }
        AdPlayer.playCompleted(true, getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdClicked:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_click", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(),
                getAdUnitId(),
                getAdSource());
        /*上报事件*/
        EventTracker.getInstance().track("gameAd_click",
                new String[]{"player", "adtype", "adsource"},
                extraData,
                getAdType().toString(),
                adSource);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, int errorCode) {
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger.error(logTag, "ADVERTISING", "onAdDisplayFailed: " + "adUnitId:" + getAdUnitId() + "errorCode:" + errorMessage);
        SdkHelper.clearActivityFlags();
        EventTracker.getInstance().track("mediationSdk_playError",
                new String[]{"adtype", "unit_id", "adsource", "reason"},
                getAdType().toString(),
                getAdUnitId(),
                getAdSource(),
                errorMessage);
        /*上报事件*/
        EventTracker.getInstance().track("gameAd_failed",
                new String[]{"player", "adtype", "adsource", "reason"},
                extraData,
                getAdType().toString(),
                getAdSource(),
                errorMessage);
        // Marks the failure on the base class, then reports an unsuccessful play to AdPlayer.
        setState(16);
        AdPlayer.playCompleted(false, getAdUnitId());
    }
}
