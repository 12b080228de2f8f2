package com.ad.sdk.ad.format;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.AdPlayer;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.params.AdConfig;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.SdkHelper;
import com.ad.sdk.util.DisplayUtil;
import com.ad.sdk.util.Logger2;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;

/**
 * 横幅广告（MAX banner），按 AdConfig 放在游戏 activity 的顶部或底部
 */
public class BannerAd extends BaseAd implements MaxAdViewAdListener {

    /**
     * Place type 1 puts the banner at the top, any other at the bottom.
     */
    private static final int PLACE_TOP = 1;
    private static final int DEFAULT_HEIGHT_DP = 50;

    private MaxAdView adView;
    private AdConfig adConfig = new AdConfig();
    /**
     * Pixels from the top, set by setAdPosition; -1 leaves the place to adConfig.
     */
    private int adPosition = -1;
    private boolean firstLoad = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loads a new banner every refresh time seconds while it is shown.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (adView != null) {
                adView.loadAd();
                handler.postDelayed(refreshTask, adConfig.getRefreshTime() * 1000L);
            }
        }
    };

    public BannerAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setAdPosition(int position) {
        this.adPosition = position;
    }

    public boolean isShowing() {
        return adView != null && adView.getParent() != null;
    }

    @Override
    public BaseAd.AdType getAdType() {
        return BaseAd.AdType.BANNER;
    }

    @Override
    public void markLoadStart() {
        super.markLoadStart();
        firstLoad = true;
        adView = new MaxAdView(getAdUnitId(), MaxAdFormat.BANNER, getActivity());
        adView.setListener(this);
        adView.loadAd();
        EventTracker.getInstance().track("mediationSdk_req",
                new String[]{"adtype", "unit_id"},
                getAdType().toString(),
                getAdUnitId());
    }

    /**
     * Adds the banner to the activity's content at once, hidden until the start delay has passed;
     * a positive show time hides it again after that many seconds.
     */
    @Override
    public boolean show() {
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        Activity activity = getActivity();
        if (adView == null || activity == null || isShowing()) {
            EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), "showing or adView is null");
            return false;
        }
        int heightDp = adConfig.getAdHeight() > 0 ? adConfig.getAdHeight() : DEFAULT_HEIGHT_DP;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(activity, heightDp));
        if (adPosition >= 0) {
            params.gravity = Gravity.TOP;
            params.topMargin = adPosition;
        } else {
            params.gravity = adConfig.getPlaceType() == PLACE_TOP ? Gravity.TOP : Gravity.BOTTOM;
        }
        adView.setVisibility(View.INVISIBLE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, params);
        long startDelay = Math.max(0, adConfig.getStartDelay()) * 1000L;
        handler.postDelayed(this::onBannerShown, startDelay);
        if (adConfig.getShowTime() > 0) {
            handler.postDelayed(this::hide, startDelay + adConfig.getShowTime() * 1000L);
        }
        return true;
    }

    private void onBannerShown() {
        Logger2.debug(logTag, "ADVERTISING", "onAdDisplayed:" + getAdUnitId());
        markRequestStart();
        setState(8);
        adView.setVisibility(View.VISIBLE);
        if (adConfig.getRefreshTime() > 0) {
            handler.postDelayed(refreshTask, adConfig.getRefreshTime() * 1000L);
        }
        EventTracker.getInstance().track("mediationSdk_shed",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
    }

    /**
     * Takes a shown banner off the activity and ends its play.
     */
    public void hide() {
        handler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            onAdHidden(null);
        }
    }

    @Override
    public void destroy() {
        Logger2.debug(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
        }
        adView = null;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // Refreshes load again into the same view; only the first load counts as a fill.
        if (firstLoad) {
            firstLoad = false;
            Logger2.debug(logTag, "ADVERTISING", "onAdLoaded:" + getAdUnitId());
            recordLoadingTime();
            retryCount = 0;
            if (ad != null) {
                adSource = ad.getNetworkName();
            }
            EventTracker.getInstance().track("mediationSdk_fill",
                    new String[]{"adtype", "unit_id", "adsource", "process_time"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
            AdManager.getInstance().markLoaded(getAdUnitId(), BaseAd.AdType.BANNER);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        if (!firstLoad) {
            // A failed refresh keeps the banner already shown.
            return;
        }
        recordLoadingTime();
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger2.error(logTag, "ADVERTISING", "onAdLoadFailed:" + getAdUnitId() + " errorCode: " + errorMessage);
        EventTracker.getInstance().track("mediationSdk_nof",
                new String[]{"adtype", "unit_id", "process_time", "reason"},
                getAdType().toString(), getAdUnitId(), getLoadingTime(), errorMessage);
        SdkHelper.clearActivityFlags();
        AdManager.getInstance().markFailed(getAdUnitId(), BaseAd.AdType.BANNER);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        Logger2.debug(logTag, "ADVERTISING", "onAdHidden:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_clo",
                new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getRequestElapsed());
        EventTracker.getInstance().track("gameAd_completed",
                new String[]{"player", "adtype", "unit_id", "adsource"},
                extraData, getAdType().toString(), getAdUnitId(), adSource);
        AdPlayer.playCompleted(true, getAdUnitId());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        Logger2.debug(logTag, "ADVERTISING", "onAdClicked:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_click", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        EventTracker.getInstance().track("gameAd_click", new String[]{"player", "adtype", "adsource"},
                extraData, getAdType().toString(), adSource);
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, int errorCode) {
        String errorMessage = MaxErrorCodes.describeError(errorCode);
        Logger2.error(logTag, "ADVERTISING", "onAdDisplayFailed: adUnitId:" + getAdUnitId() + " errorCode:" + errorMessage);
        EventTracker.getInstance().track("mediationSdk_playError",
                new String[]{"adtype", "unit_id", "adsource", "reason"},
                getAdType().toString(), getAdUnitId(), getAdSource(), errorMessage);
        setState(16);
        AdPlayer.playCompleted(false, getAdUnitId());
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Logger2.debug(logTag, "ADVERTISING", "onAdExpanded:" + getAdUnitId());
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Logger2.debug(logTag, "ADVERTISING", "onAdCollapsed:" + getAdUnitId());
    }
}
