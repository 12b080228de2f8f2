package com.ad.sdk.ad.core.view;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.params.NativeParams;

import java.util.ArrayList;
import java.util.List;

/**
 * 带视图的广告
 */
public abstract class ViewAd extends BaseAd implements ViewProvider {

    /**
     * Static, so every ViewAd instance shares the same list; the four pairs are added once when
     * the class loads.
     */
    protected static List<Pair<Integer, Integer>> retryDelayRanges = new ArrayList<>();

    static {
        retryDelayRanges.add(new Pair(10, 50));
        retryDelayRanges.add(new Pair(10, 50));
        retryDelayRanges.add(new Pair(15, 55));
        retryDelayRanges.add(new Pair(20, 60));
    }

    protected NativeParams adConfig;

    protected int topOffset = 0;
    protected Pair<Integer, Integer> adSize = null;

    public ViewAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    public final void setAdConfig(NativeParams adParams) {
        this.adConfig = adParams;
    }

    @Nullable
    public final NativeParams getAdConfig() {
        return adConfig;
    }

    /**
     * Stored as given with no checks; adSize may stay null.
     */
    public final void setLayout(int topOffset, Pair<Integer, Integer> adSize) {
        this.topOffset = topOffset;
        this.adSize = adSize;
    }

    /**
     * Needs both a config and its placeholder; setAdConfig(null) makes this false.
     */
    public boolean isConfigured() {
        return (adConfig != null && adConfig.getAdPlaceholder() != null);
    }

    public boolean showDefaultAd() {
        return false;
    }

    public void consumeDefaultAd() {
    }

    public boolean isDefaultAd() {
        return false;
    }
}
