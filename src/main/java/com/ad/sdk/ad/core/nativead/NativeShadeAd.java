/*
 * Shows the superclass's native ad view inside its own window added through WindowManager, and
 * lays a transparent shade view over part of it that a one-second timer shows and hides according
 * to adConfig. show() builds the window container, attaches the ad view, registers a lifecycle
 * listener and starts countdownTask. close() resets the counters, removes the window, reports
 * completion to AdPlayer and cancels pending ticks. showDefaultAd() puts up an image-only window
 * instead. Its defaultAdShown flag, read and cleared by isDefaultAd(), tells the next show or
 * default show to remove that window first. shadeContainer is the one window root that all these
 * paths share.
 */
package com.ad.sdk.ad.core.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.R;
import com.ad.sdk.ad.AdPlayer;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.util.DisplayUtil;
import com.ad.sdk.util.ImageLoader;
import com.ad.sdk.util.Logger;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubLifecycleManager;

public class NativeShadeAd extends FacebookNativeAd {

    @Nullable private View nativeView;
    @Nullable private View shadeView;
    private LinearLayout shadeContainer;
    private boolean defaultAdShown = false;
    /**
     * Only close() resets this to 0, so a second show() without close() continues from the old
     * count.
     */
    private int elapsedSeconds;   //开始计时的秒数
    private int hiddenTicks;   //遮罩每次隐藏计时的秒数
    private int visibleTicks; //遮罩每次显示计时的秒数

    private Handler handler = new Handler();
    /**
     * Worked example with start 3, shade 2, interval 4, stay 20: tick 3 shows the shade, ticks 4–5
     * count it visible and hide it at 5, ticks 6–9 count it hidden and show it at 9, and the cycle
     * repeats until tick 20 hides it for good.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            // Returning here skips the reschedule at the end, so a missing adConfig stops the
            // timer for good.
            if (adConfig == null) {
                return;
            }
            // This branch also returns before rescheduling, which ends the timer. If the start
            // time is at or past the stay time, the timer never shows the shade.
            if (elapsedSeconds >= adConfig.getShadeStayTime()) {  //遮挡总时长已到
                //遮罩不再显示
                if (shadeView != null) {
                    shadeView.setVisibility(View.GONE);
                }
                Logger.debug(logTag, "mCountDown", " shade 遮挡时间结束");
                return;
            } else if (elapsedSeconds == adConfig.getShadeStartTime()) { //到达设定秒数后开始显示遮罩
                if (shadeView != null) {
                    shadeView.setVisibility(View.VISIBLE);
                }
                Logger.debug(logTag, "mCountDown", "start show shade mAfterSeconds: " + elapsedSeconds);
            } else if (elapsedSeconds > adConfig.getShadeStartTime()) {
                Logger.debug(logTag, "mCountDown", "mAfterSeconds: " + elapsedSeconds + " mIntervalCount:" + hiddenTicks);
                // A null shade counts as hidden, so hiddenTicks keeps cycling even with no view.
                if (shadeView == null || shadeView.getVisibility() != View.VISIBLE) {
                    hiddenTicks++; //遮罩隐藏
                } else {
                    visibleTicks++; //遮罩显示
                }
                if (visibleTicks == adConfig.getShadeTime()) { //让遮罩隐藏
                    if (shadeView != null) {
                        shadeView.setVisibility(View.GONE);
                    }
                    visibleTicks = 0;
                }
                // This runs in the same tick as the hide step. A hide-seconds of 0 makes the shade
                // visible again at once, because hiddenTicks is still 0.
                if (hiddenTicks == adConfig.getShadeIntervalTime()) {  //让遮罩重新显示
                    if (shadeView != null) {
                        shadeView.setVisibility(View.VISIBLE);
                    }
                    hiddenTicks = 0;
                }
            }
            // Reached only while the stay time hasn't passed, so the timer keeps one pending tick
            // at a time.
            handler.postDelayed(countdownTask, 1000);
        }
    };
    /**
     * One params object serves every window this class adds and the lifecycle listener too. The y,
     * gravity and flags that show() or showDefaultAd() set carry over into later calls.
     */
    private WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
    private WindowManager windowManager;
    /**
     * Only onPause acts; every other callback is empty.
     */
    private LifecycleListener lifecycleListener = new LifecycleListener() {
        @Override
        public void onCreate(@NonNull Activity activity) {
        }

        @Override
        public void onStart(@NonNull Activity activity) {
        }

        @Override
        public void onPause(@NonNull Activity activity) {
            // show() clears FLAG_NOT_FOCUSABLE. Restoring it when the activity pauses stops the
            // overlay window from taking key focus.
            windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            if (windowManager != null && shadeContainer != null) {
                windowManager.updateViewLayout(shadeContainer, windowParams);
            }
        }

        @Override
        public void onRestart(@NonNull Activity activity) {
        }

        @Override
        public void onResume(@NonNull Activity activity) {
        }

        @Override
        public void onStop(@NonNull Activity activity) {
        }

        @Override
        public void onDestroy(@NonNull Activity activity) {
        }

        @Override
        public void onBackPressed(@NonNull Activity activity) {
        }
    };

    public NativeShadeAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
        // An application-level, wrap-content, translucent-capable window. FLAG_NOT_TOUCH_MODAL
        // lets touches outside it reach the activity beneath.
        windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.format = PixelFormat.RGBA_8888;
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_facebook_native_screen;
    }

    @Override
    public boolean show() {
        // Sent on every call, before any check, so the early returns below are counted as well.
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(),
                getAdUnitId(),
                getAdSource());

        // When hasState(8) is true, the call reports success without building another window. A
        // null contentView is reported as an error and returns false.
        if (hasState(8) || contentView == null) {
            if (hasState(8)) {
                return true;
            } else {
                EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                        getAdType().toString(),
                        getAdUnitId(),
                        getAdSource(),
                        "showing or adView is null");
                return false;
            }
        }
        nativeView = super.getAdView();
        if (nativeView == null) {
            EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(),
                    getAdUnitId(),
                    getAdSource(),
                    "showing or adView is null");
            return false;
        }
        // isDefaultAd() clears its flag when read. It is true only once after showDefaultAd(), whose
        // image window must be removed before a new one is made.
        if (isDefaultAd()){
            if (shadeContainer != null) {
                windowManager.removeView(shadeContainer);
            }
        }
        // A fresh container is made for each show. Only a default-ad window is removed beforehand.
        shadeContainer = new LinearLayout(getActivity());
        shadeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // A positive topOffset pins the window to the top, offset by that many pixels. adSize
        // gives the ad's width and height.
        if (topOffset > 0 && windowParams != null) {
            windowParams.y = topOffset;
            windowParams.gravity = Gravity.TOP;
            if (adSize != null) {
                ViewGroup parentView = nativeView.findViewById(R.id.parentView);
                parentView.setLayoutParams(new LinearLayout.LayoutParams(adSize.first, adSize.second));
            }
        }
        View nativeCmp = nativeView.findViewById(R.id.native_cmp);
        if (nativeCmp != null) {
            // Tapping native_cmp ends the whole ad through close().
            nativeCmp.setOnClickListener(this::onNativeClick);
        }
        // Makes the window focusable while the ad is up; the listener's onPause puts
        // FLAG_NOT_FOCUSABLE back.
        windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        if (windowManager != null) {
            windowManager.addView(shadeContainer, windowParams);
        }
        shadeContainer.addView(nativeView);
        MoPubLifecycleManager.getInstance(getActivity()).addLifecycleListener(lifecycleListener);
        // Must come after nativeView is set, because getShadeView() returns null while nativeView
        // is null.
        shadeView = getShadeView();
        if (shadeView != null) {
            // The first countdown tick takes elapsedSeconds to at least 1, so a start time of 0
            // would never match there. The shade is shown at once instead.
            if (adConfig != null && adConfig.getShadeStayTime() > 0 && adConfig.getShadeStartTime() == 0) {
                shadeView.setVisibility(View.VISIBLE);
            }
        }
        handler.postDelayed(countdownTask, 1000);
        return true;
    }

    private void onNativeClick(View view) {
        close();
    }

    @Override
    public boolean showDefaultAd() {
        // Builds an image-only overlay window from adConfig's placeholder image URL, marked so that
        // the next isDefaultAd() call reports it.
        if (isDefaultAd()){
            if (shadeContainer != null) {
                windowManager.removeView(shadeContainer);
            }
        }
        // Set after the old window is removed, so the next isDefaultAd() call reports this new
        // window.
        defaultAdShown = true;
        ImageView imageView = new ImageView(getActivity());
        shadeContainer = new LinearLayout(getActivity());
        shadeContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // The placeholder image is loaded and sized only when topOffset and adSize are both set.
        // Otherwise an empty ImageView is added.
        if (topOffset > 0 && windowParams != null) {
            windowParams.y = topOffset;
            windowParams.gravity = Gravity.TOP;
            if (adSize != null) {
                ImageLoader.load(adConfig.getAdPlaceholder(), imageView);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(adSize.first, adSize.second));
            }
        }
        // Uses whatever flags windowParams holds at this point: the constructor's flags, or the
        // ones show() or onPause last wrote.
        if (windowManager != null) {
            windowManager.addView(shadeContainer, windowParams);
        }
        shadeContainer.addView(imageView);
        return true;
    }

    @Override
    public void consumeDefaultAd() {
        // Removes the window only while it is attached. It leaves defaultAdShown as it is.
        if (windowManager != null && shadeContainer != null && shadeContainer.isAttachedToWindow()) {
            windowManager.removeView(shadeContainer);
            shadeContainer = null;
        }
    }

    @Override
    public boolean isDefaultAd() {
        // Reading the flag consumes it: two calls in a row give true, then false.
        boolean wasShown = defaultAdShown;
        defaultAdShown = false;
        return wasShown;
    }

    @Override
    public View getShadeView() {
        View view = null;
        RelativeLayout.LayoutParams shadeParams = null;
        if (nativeView != null && adConfig != null) {
            // The 30 dp top margin is used by shade types 1 and 4.
            int    marginTop = DisplayUtil.dpToPx(getActivity(), 30.0f);
            int height    = 0;
            if (adSize != null) {
                // With no adSize the height stays 0, so positions 1–3 produce a zero-height
                // shade.
                height = adSize.second / 2;
            }
            // Example with adSize 600×500: type 1 is 250 px tall and full width at the top, 30 dp
            // down; type 2 is 250 px centred; type 3 is 250 px at the bottom; type 4 fills the
            // area below a 30 dp margin. Any other type returns null, and the countdown then
            // treats the shade as hidden.
            switch (adConfig.getShadeType()) {
                case 1:
                    view = nativeView.findViewById(R.id.native_shade_v);
                    shadeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            height);
                    shadeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    shadeParams.setMargins(0, marginTop, 0, 0);
                    break;
                case 2:
                    view = nativeView.findViewById(R.id.native_shade_v);
                    shadeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            height);
                    shadeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    break;
                case 3:
                    shadeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                    shadeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    view = nativeView.findViewById(R.id.native_shade_v);
                    break;
                case 4:
                    shadeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    shadeParams.setMargins(0, marginTop, 0, 0);
                    view = nativeView.findViewById(R.id.native_shade_v);
                    break;
            }
        }
        // Alpha 0 keeps the shade invisible even when VISIBLE. Its empty click listener still
        // takes taps over that area, so they don't reach the views beneath.
        if (view != null && shadeParams != null) {
            view.setOnClickListener(NativeShadeAd::onShadeClick);
            view.setAlpha(0.0f);
            view.setLayoutParams(shadeParams);
        }
        return view;
    }

    private static void onShadeClick(View view) {
        // 拦截透明遮罩区域的点击
    }

    public void close() {
        Logger.debug(logTag, "ADVERTISING", "onClose:" + getAdUnitId());
        // Zeroing the counters lets a later show() start the shade timing from scratch.
        elapsedSeconds = 0;
        hiddenTicks = 0;
        visibleTicks = 0;
        if (windowManager != null && shadeContainer != null && shadeContainer.isAttachedToWindow()) {
            windowManager.removeView(shadeContainer);
            shadeContainer = null;
        }
        AdPlayer.playCompleted(true, getAdUnitId());
        if (handler != null) {
            // A null token removes every pending post on this handler, which stops countdownTask.
            handler.removeCallbacksAndMessages(null);
        }
    }


}
