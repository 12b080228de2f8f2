/*
 * Wraps a MAX banner view in a BaseAd. loadAd creates and loads a fresh MaxAdView, and only its
 * first load result reaches MaxBaseAd. showAd attaches the view to the activity's content while it
 * is invisible. onBannerShown later reveals it, reports the display and starts the refresh loop.
 * hide, whether called directly or from the show-time timer, detaches the view and reports it
 * hidden. All timers share one main-looper Handler, so hide and destroy cancel every pending
 * reveal, refresh and hide at once. showAd and the refresh task read adConfig, so setAdConfig must
 * come first.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.params.AdConfig;
import com.ad.sdk.util.DisplayUtil;
import com.ad.sdk.util.Logger;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;

/**
 * 横幅广告（MAX banner），按 AdConfig 放在游戏 activity 的顶部或底部
 */
public class BannerAd extends MaxBaseAd implements MaxAdViewAdListener {

    /**
     * Place type 1 puts the banner at the top, any other at the bottom.
     */
    private static final int PLACE_TOP = 1;
    /**
     * Used when the configured height is 0 or less.
     */
    private static final int DEFAULT_HEIGHT_DP = 50;

    private MaxAdView adView;
    private AdConfig adConfig;
    /**
     * Pixels from the top, set by setAdPosition; -1 leaves the place to adConfig.
     */
    private int adPosition = -1;
    /**
     * True from loadAd until the first success. Refresh loads reuse the same view and arrive while
     * it is false. A failed first load leaves it true, so a later success still counts as the
     * first.
     */
    private boolean firstLoad = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Loads a new banner every refresh time seconds while it is shown.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // After destroy, adView is null and the loop stops rescheduling itself.
            if (adView != null) {
                adView.loadAd();
                // Reposts itself; a refresh time of 30 reloads every 30000 ms.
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
        // Counts as showing from the moment it is attached, including the invisible start-delay
        // period.
        return adView != null && adView.getParent() != null;
    }

    @Override
    public BaseAd.AdType getAdType() {
        return BaseAd.AdType.BANNER;
    }

    @Override
    protected void loadAd() {
        firstLoad = true;
        adView = new MaxAdView(getAdUnitId(), MaxAdFormat.BANNER, getActivity());
        adView.setListener(this);
        adView.loadAd();
    }

    @Override
    protected boolean isAdReady() {
        // An attached banner is never ready, so it can't be shown twice over itself.
        return adView != null && getActivity() != null && !isShowing();
    }

    /**
     * Adds the banner to the activity's content at once, hidden until the start delay has passed;
     * a positive show time hides it again after that many seconds.
     */
    @Override
    protected void showAd() {
        Activity activity = getActivity();
        int heightDp = adConfig.getAdHeight() > 0 ? adConfig.getAdHeight() : DEFAULT_HEIGHT_DP;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(activity, heightDp));
        // A set position overrides the place type. Position 120 puts the banner 120 px below the
        // top.
        if (adPosition >= 0) {
            params.gravity = Gravity.TOP;
            params.topMargin = adPosition;
        } else {
            params.gravity = adConfig.getPlaceType() == PLACE_TOP ? Gravity.TOP : Gravity.BOTTOM;
        }
        // Attached invisible so it is already laid out when onBannerShown reveals it.
        adView.setVisibility(View.INVISIBLE);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(adView, params);
        // Negative delays count as 0. With startDelay 2 and showTime 10, it becomes visible at
        // 2000 ms and is hidden at 12000 ms, since the hide timer includes the delay.
        long startDelay = Math.max(0, adConfig.getStartDelay()) * 1000L;
        handler.postDelayed(this::onBannerShown, startDelay);
        if (adConfig.getShowTime() > 0) {
            handler.postDelayed(this::hide, startDelay + adConfig.getShowTime() * 1000L);
        }
    }

    private void onBannerShown() {
        adView.setVisibility(View.VISIBLE);
        if (adConfig.getRefreshTime() > 0) {
            handler.postDelayed(refreshTask, adConfig.getRefreshTime() * 1000L);
        }
        // The class's own onAdDisplayed is empty, so the base display handling runs only here,
        // after the delay.
        super.onAdDisplayed(null);
    }

    /**
     * Takes a shown banner off the activity and ends its play.
     */
    public void hide() {
        // Clears every pending task, so hiding during the start delay also cancels the reveal. The
        // hidden report is sent only if the view was attached.
        handler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            ((ViewGroup) adView.getParent()).removeView(adView);
            onAdHidden(null);
        }
    }

    @Override
    public void destroy() {
        Logger.debug(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        handler.removeCallbacksAndMessages(null);
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
        }
        adView = null;
    }

    /**
     * Refreshes load again into the same view; only the first load counts, and a failed refresh
     * keeps the banner already shown.
     */
    @Override
    public void onAdLoaded(MaxAd ad) {
        if (firstLoad) {
            firstLoad = false;
            super.onAdLoaded(ad);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, int errorCode) {
        // Failures of later refreshes never reach the base, so the banner already shown stays.
        if (firstLoad) {
            super.onAdLoadFailed(adUnitId, errorCode);
        }
    }

    /**
     * The view reports its display once attached; the banner counts as shown when its start delay
     * has passed.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdExpanded:" + getAdUnitId());
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        Logger.debug(logTag, "ADVERTISING", "onAdCollapsed:" + getAdUnitId());
    }
}
