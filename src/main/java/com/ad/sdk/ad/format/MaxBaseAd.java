/*
 * Shared life cycle for MAX-backed ads. markLoadStart starts the subclass's load and logs the
 * request. show checks readiness before calling showAd. MAX listener callbacks log events and
 * report to AdManager with markLoaded or markFailed on load. They report to AdPlayer.playCompleted
 * when the ad is hidden or fails to display. Subclasses supply only loadAd, isAdReady and showAd,
 * and may change whether a normal close counts as success.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.AdPlayer;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.SdkHelper;
import com.ad.sdk.util.Logger;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/**
 * MAX 广告的公共部分：加载、展示、关闭的回调与打点，各格式只提供自己的 MAX 广告对象
 */
public abstract class MaxBaseAd extends BaseAd implements MaxAdListener {

    public MaxBaseAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void markLoadStart() {
        super.markLoadStart();
        loadAd();
        // The request event is logged after loadAd has been called.
        EventTracker.getInstance().track("mediationSdk_req",
                new String[]{"adtype", "unit_id"},
                getAdType().toString(),
                getAdUnitId());
    }

    /**
     * The MAX ad behind this unit: created and loaded, ready, shown.
     */
    protected abstract void loadAd();

    protected abstract boolean isAdReady();

    protected abstract void showAd();

    /**
     * Whether a play that closed normally counts as completed.
     */
    protected boolean isPlaySucceeded() {
        // By default any normal close counts as completed; rewarded ads override this.
        return true;
    }

    @Override
    public boolean show() {
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        // When the ad is not ready, an error event is logged, false is returned and showAd is
        // never reached.
        if (!isAdReady()) {
            EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), "show error ad not ready");
            return false;
        }
        showAd();
        return true;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdLoaded:" + getAdUnitId());
        recordLoadingTime();
        // A successful load resets the retry count kept in BaseAd.
        retryCount = 0;
        // A null ad keeps the source from the previous load.
        if (ad != null) {
            adSource = ad.getNetworkName();
        }
        EventTracker.getInstance().track("mediationSdk_fill",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
        AdManager.getInstance().markLoaded(getAdUnitId(), getAdType());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        recordLoadingTime();
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger.error(logTag, "ADVERTISING", "onAdLoadFailed:" + getAdUnitId() + " errorCode: " + errorMessage);
        EventTracker.getInstance().track("mediationSdk_nof",
                new String[]{"adtype", "unit_id", "process_time", "reason"},
                getAdType().toString(), getAdUnitId(), getLoadingTime(), errorMessage);
        SdkHelper.clearActivityFlags();
        AdManager.getInstance().markFailed(getAdUnitId(), getAdType());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdDisplayed:" + getAdUnitId());
        // Starts the clock that onAdHidden reads with getRequestElapsed, so the close event
        // carries the time from display to close.
        markRequestStart();
        setState(8);
        EventTracker.getInstance().track("mediationSdk_shed",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdHidden:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_clo",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getRequestElapsed());
        // Logged on every close. Success or failure is passed separately in the playCompleted call
        // below.
        EventTracker.getInstance().track("gameAd_completed",
                new String[]{"player", "adtype", "unit_id", "adsource"},
                extraData, getAdType().toString(), getAdUnitId(), adSource);
        AdPlayer.playCompleted(isPlaySucceeded(), getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdClicked:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_click", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        EventTracker.getInstance().track("gameAd_click", new String[]{"player", "adtype", "adsource"},
                extraData, getAdType().toString(), adSource);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, int errorCode) {
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger.error(logTag, "ADVERTISING", "onAdDisplayFailed: adUnitId:" + getAdUnitId() + " errorCode:" + errorMessage);
        SdkHelper.clearActivityFlags();
        EventTracker.getInstance().track("mediationSdk_playError",
                new String[]{"adtype", "unit_id", "adsource", "reason"},
                getAdType().toString(), getAdUnitId(), getAdSource(), errorMessage);
        EventTracker.getInstance().track("gameAd_failed",
                new String[]{"player", "adtype", "adsource", "reason"},
                extraData, getAdType().toString(), getAdSource(), errorMessage);
        // A display failure ends the play as failed at once, without waiting for a close.
        setState(16);
        AdPlayer.playCompleted(false, getAdUnitId());
    }
}
