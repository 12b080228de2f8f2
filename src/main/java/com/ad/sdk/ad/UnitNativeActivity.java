/*
 * Shows a registered native ad full screen, found in UnitRegistry by the "UNIT" intent extra. The
 * ad's own view is added to the container, a countdown ends by making its close button visible,
 * and an optional shade view is shown and hidden on timers taken from NativeParams. The close
 * click sets the unit to state 32, reports completion to AdPlayer and finishes; any other exit
 * reports a play error from onDestroy. Back and home key presses are consumed.
 */
package com.ad.sdk.ad;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ad.sdk.R;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.view.ViewAd;
import com.ad.sdk.ad.format.MaxFullscreenNativeAd;
import com.ad.sdk.ad.params.NativeParams;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.base.ThreadUtils;
import com.ad.sdk.util.Logger;

public class UnitNativeActivity extends Activity {
    private final String TAG = UnitNativeActivity.class.getSimpleName();
    private ViewGroup adContainer;
    @Nullable
    private View shadeView;
    private ImageButton closeButton;
    private ViewAd unit;
    /**
     * Set only by the close click, and only when the unit is still registered; onDestroy uses it
     * to tell a user close from any other exit.
     */
    private boolean closedByUser = false;

    // Ad countdown
    private int secondsLeft = 5;//倒计时
    private String countDownFormat = "Ads can be closed after %ss";

    private Handler handler = new Handler();
    private TextView countDownText;
    /**
     * Trace from secondsLeft 5: onCreate shows "5s" and posts this at 1 s; the runs at 1, 2, 3 and
     * 4 s repost and show 4, 3, 2 and 1; the run at 5 s sees 1, shows the close button, hides the
     * text and posts nothing more.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft == 1) {
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
                if (countDownText != null) {
                    countDownText.setVisibility(View.INVISIBLE);
                }

                return;
            }
            // Reposting before the decrement keeps a one-second cadence; onDestroy clears this
            // handler so no tick runs after the activity is gone.
            handler.postDelayed(countDownRunnable, 1000);
            secondsLeft -= 1;
            if (countDownText != null) {
                countDownText.setText(String.format(countDownFormat, secondsLeft));
            }
        }
    };
    private NativeParams nativeParams;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_manual);

        String unitName = getIntent().getStringExtra("UNIT");
        Logger.info(TAG, "onCreate", unitName);

        adContainer = findViewById(R.id.native_container);
        // The registered unit must be a ViewAd or the cast throws; a missing name leaves unit null
        // and the activity open with an empty container.
        unit = (ViewAd) UnitRegistry.getInstance().findUnit(unitName);
        if (unit != null) {
            View adView = unit.getAdView();
            if (adView != null && adContainer != null) {
                // Both views are looked up inside the ad view, so they stay null when its layout
                // lacks them, which the null checks elsewhere cover.
                countDownText = adView.findViewById(R.id.native_count_down);
                closeButton = adView.findViewById(R.id.native_cmp);
                shadeView = unit.getShadeView();
                adContainer.addView(adView);
                nativeParams = unit.getAdConfig();
                if (unit instanceof MaxFullscreenNativeAd) {
                    ((MaxFullscreenNativeAd) unit).onAdShown();
                }
            } else {
                Logger.info(TAG, "onCreate", "UnitNativeActivity: ad view is null 无法查找广告页面");
            }
        } else {
            Logger.info(TAG, "onCreate", "UnitNativeActivity: unitObject is null 无法查找广告页面");
        }
        // Close button click event
        View closeBtn = findViewById(R.id.native_cmp);
        if (null != closeBtn) {
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info(TAG, "ADVERTISING", "onClick: UnitNativeActivity onClose:");
                    BaseAd baseAd = UnitRegistry.getInstance().findUnit(unitName);
                    if (baseAd != null) {
                        baseAd.setState(32);
                        closedByUser = true;
                    }
                    // playCompleted runs even when the unit is no longer registered; only the
                    // state change and closedByUser depend on finding it.
                    AdPlayer.playCompleted(true, unitName);
                    finish();
                }
            });
        }

        // Times are in seconds: with start 2 and stay 3 the shade appears at 2000 ms and is hidden
        // at 5000 ms; a stay of 0 or less schedules neither.
        if (nativeParams != null && nativeParams.getShadeStayTime() > 0) {
            ThreadUtils.runOnMainThreadDelayed(()->showShadeView(), nativeParams.getShadeStartTime() * 1000);
            ThreadUtils.runOnMainThreadDelayed(()->hideShadeView(), (nativeParams.getShadeStartTime() + nativeParams.getShadeStayTime()) * 1000);
        }

        handler.postDelayed(countDownRunnable, 1000);
        if (null != countDownText) countDownText.setText(String.format(countDownFormat, secondsLeft));
    }

    private void showShadeView() {
        if (shadeView != null) {
            shadeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideShadeView() {
        if (shadeView != null) {
            shadeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy", "UnitNativeActivity|onDestroy");

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Any exit without the close button, including one where the ad view was null, reports a
        // failure with the unit's priority.
        if (unit != null && !closedByUser) { // Notify if the ad plays the error
            AdSdk.getInstance().notifyListenersWithCode(false, unit.getPriority(), "play error:" + unit.getAdUnitId());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so back does not leave the ad; every other key returns
        // false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }

        return false;
    }
}
