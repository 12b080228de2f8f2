// Stand-in for AppLovin MAX (com.applovin.*): only the members this library calls; loads answer on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout {
    /**
     * A fixed period, whereas AppLovin takes the banner refresh rate from the ad unit's
     * server-side settings.
     */
    private static final long REFRESH_MILLIS = 30_000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = this::loadAd;
    private final String adUnitId;
    private final MaxAdFormat format;
    private MaxAdViewAdListener listener;
    private MaxAd loadedAd;
    private boolean displayReported;
    /**
     * Off until startAutoRefresh is called, while AppLovin's MaxAdView refreshes banners on its
     * own from the start.
     */
    private boolean autoRefresh;
    private boolean loadPending;
    private boolean answeredOnce;
    private boolean destroyed;

    public MaxAdView(String adUnitId, MaxAdFormat format, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        this.format = format;
        setOnClickListener(v -> {
            if (!destroyed && loadedAd != null && listener != null) {
                listener.onAdClicked(loadedAd);
            }
        });
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (destroyed) {
            return;
        }
        handler.removeCallbacks(refresh);
        loadPending = true;
        handler.post(this::answerLoad);
    }

    public void startAutoRefresh() {
        autoRefresh = true;
        if (answeredOnce && !loadPending && !destroyed) {
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
        handler.removeCallbacks(refresh);
    }

    public void destroy() {
        destroyed = true;
        autoRefresh = false;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
        loadedAd = null;
        listener = null;
    }

    private void answerLoad() {
        if (destroyed) {
            return;
        }
        loadPending = false;
        answeredOnce = true;
        if (AppLovinSdk.noFill) {
            if (listener != null) {
                listener.onAdLoadFailed(adUnitId, 204);
            }
        } else {
            loadedAd = new StubMaxAd(adUnitId, format);
            displayReported = false;
            showCreative();
            if (listener != null) {
                listener.onAdLoaded(loadedAd);
            }
            if (isAttachedToWindow()) {
                reportDisplayed();
            }
        }
        if (autoRefresh && !destroyed) {
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }

    private void showCreative() {
        removeAllViews();
        TextView creative = new TextView(getContext());
        creative.setBackgroundColor(format == MaxAdFormat.MREC ? 0xFF1565C0 : 0xFF2E7D32);
        creative.setTextColor(Color.WHITE);
        creative.setGravity(Gravity.CENTER);
        creative.setText("MAX " + format.getLabel() + " " + adUnitId);
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void reportDisplayed() {
        if (destroyed || loadedAd == null || displayReported) {
            return;
        }
        displayReported = true;
        if (listener != null) {
            listener.onAdDisplayed(loadedAd);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportDisplayed();
    }
}
