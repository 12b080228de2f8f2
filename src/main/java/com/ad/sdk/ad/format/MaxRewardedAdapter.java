/*
 * Plays a MAX rewarded ad and counts a play as successful only when the reward was granted. The
 * rewarded flag is cleared on every load and show and set by onUserRewarded. MaxBaseAd.onAdHidden
 * reads it through isPlaySucceeded when it reports playCompleted, so closing without a reward
 * reports failure.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.util.Logger;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

/**
 * 激励视频（MAX rewarded），用户获得奖励后关闭才算播放成功
 */
public class MaxRewardedAdapter extends MaxBaseAd implements MaxRewardedAdListener {

    private MaxRewardedAd rewardedAd;
    private boolean rewarded = false;

    public MaxRewardedAdapter(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public BaseAd.AdType getAdType() {
        return BaseAd.AdType.REWARDED_VIDEO;
    }

    @Override
    protected void loadAd() {
        // Cleared so that a reward from an earlier play can't count for this one.
        rewarded = false;
        rewardedAd = MaxRewardedAd.getInstance(getAdUnitId(), getActivity());
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    @Override
    protected boolean isAdReady() {
        return rewardedAd != null && rewardedAd.isReady();
    }

    @Override
    protected void showAd() {
        // Cleared again at each show for the same reason.
        rewarded = false;
        rewardedAd.showAd();
    }

    @Override
    public void destroy() {
        Logger.debug(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        if (rewardedAd != null) {
            rewardedAd.destroy();
        }
        rewardedAd = null;
    }

    @Override
    protected boolean isPlaySucceeded() {
        // Replaces the base default of always true.
        return rewarded;
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        Logger.debug(logTag, "ADVERTISING", "onUserRewarded:" + getAdUnitId());
        rewarded = true;
    }
}
