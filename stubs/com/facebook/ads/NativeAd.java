// Stand-in for Facebook Audience Network (com.facebook.ads.*): only the members this library calls; loads answer on the main looper.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class NativeAd extends NativeAdBase {
    public static volatile boolean noFill;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private NativeAdListener listener;
    private boolean loaded;
    private boolean destroyed;
    private boolean impressionLogged;
    private View registeredView;
    private View.OnAttachStateChangeListener attachListener;
    private final List<View> clickViews = new ArrayList<>();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public interface NativeLoadAdConfig {
    }

    public static class NativeLoadAdConfigBuilder {
        private NativeAdListener adListener;

        public NativeLoadAdConfigBuilder withAdListener(NativeAdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new Config(adListener);
        }
    }

    private static final class Config implements NativeLoadAdConfig {
        final NativeAdListener listener;

        Config(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public NativeLoadAdConfigBuilder buildLoadAdConfig() {
        return new NativeLoadAdConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        if (destroyed) {
            return;
        }
        if (config instanceof Config) {
            listener = ((Config) config).listener;
        }
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (noFill) {
                if (listener != null) {
                    listener.onError(this, AdError.NO_FILL);
                }
                return;
            }
            loaded = true;
            if (listener != null) {
                listener.onMediaDownloaded(this);
            }
            if (listener != null) {
                listener.onAdLoaded(this);
            }
        });
    }

    /**
     * These texts are built from the placement id, whereas Audience Network returns the
     * advertiser's own.
     */
    public String getAdvertiserName() {
        return "Advertiser " + placementId;
    }

    public String getAdBodyText() {
        return "An ad for " + placementId;
    }

    public String getAdCallToAction() {
        return "Install";
    }

    /**
     * Always true, whereas the real ad reports whether its creative has a call to action.
     */
    public boolean hasCallToAction() {
        return true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * True only after destroy, whereas Audience Network also invalidates an ad that has expired.
     */
    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        unregisterView();
        // Media and icon views get a flat color, not downloaded images or video.
        fill(mediaView, 0xFF455A64);
        fill(adIconView, 0xFFF57C00);
        if (clickableViews != null) {
            for (View clickable : clickableViews) {
                if (clickable != null) {
                    clickable.setOnClickListener(v -> {
                        if (!destroyed && listener != null) {
                            listener.onAdClicked(this);
                        }
                    });
                    clickViews.add(clickable);
                }
            }
        }
        if (view == null) {
            return;
        }
        registeredView = view;
        attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                logImpression();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        view.addOnAttachStateChangeListener(attachListener);
        // An impression counts as soon as the registered view is attached, with none of the
        // on-screen visibility check that Audience Network makes.
        if (view.isAttachedToWindow()) {
            handler.post(this::logImpression);
        }
    }

    public void unregisterView() {
        for (View clickable : clickViews) {
            clickable.setOnClickListener(null);
        }
        clickViews.clear();
        if (registeredView != null && attachListener != null) {
            registeredView.removeOnAttachStateChangeListener(attachListener);
        }
        registeredView = null;
        attachListener = null;
    }

    public void destroy() {
        unregisterView();
        handler.removeCallbacksAndMessages(null);
        destroyed = true;
        loaded = false;
        listener = null;
    }

    private void logImpression() {
        if (destroyed || impressionLogged || registeredView == null) {
            return;
        }
        impressionLogged = true;
        if (listener != null) {
            listener.onLoggingImpression(this);
        }
    }

    private void fill(MediaView target, int color) {
        if (target == null) {
            return;
        }
        target.removeAllViews();
        View content = new View(target.getContext());
        content.setBackgroundColor(color);
        target.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
