/*
 * Shows a MAX MREC in a separate application window above the activity. The window parameters are
 * fixed in the constructor: wrap content, not focusable, not touch modal. show builds a
 * LinearLayout container, adds it as a window and then puts the MREC into it. closeOverlay removes
 * the window and reports the ad hidden.
 */
package com.ad.sdk.ad.format;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ad.sdk.analytics.EventTracker;

/**
 * MAX 原生插页：MREC 放进 activity 之上的窗口，顶部偏移与大小来自 setLayout
 */
public class MaxNativeOverlayAd extends MaxMrecAd {

    /**
     * Reused for every show.
     */
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private WindowManager windowManager;
    private LinearLayout overlayContainer;

    public MaxNativeOverlayAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.format = PixelFormat.RGBA_8888;
        // NOT_TOUCH_MODAL sends touches outside the window to the windows behind it, and
        // NOT_FOCUSABLE leaves key input with the game.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * State 8 means the overlay is already up, so no second window is added.
     */
    @Override
    public boolean show() {
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        // Returns true without adding a second window.
        if (hasState(8)) {
            return true;
        }
        View mrec = getAdView();
        if (mrec == null) {
            EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), "showing or adView is null");
            return false;
        }
        overlayContainer = new LinearLayout(getActivity());
        overlayContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Size is applied only with a positive offset. Offset 200 and size (600, 500) place the
        // window 200 px from the top, with the MREC at 600×500 px.
        if (topOffset > 0) {
            windowParams.y = topOffset;
            windowParams.gravity = Gravity.TOP;
            if (adSize != null) {
                params = new LinearLayout.LayoutParams(adSize.first, adSize.second);
            }
        }
        windowManager.addView(overlayContainer, windowParams);
        overlayContainer.addView(mrec, params);
        onAdShown();
        return true;
    }

    /**
     * Removes a shown overlay and ends its play; without one there is nothing to end.
     */
    public void closeOverlay() {
        // Null when nothing is shown or it was already closed, so the hidden report is sent once
        // per show.
        if (overlayContainer == null) {
            return;
        }
        windowManager.removeView(overlayContainer);
        // Frees the MREC from the container so a later show can add it to a new one.
        overlayContainer.removeAllViews();
        overlayContainer = null;
        onAdHidden(null);
    }

    @Override
    public View getShadeView() {
        return null;
    }
}
