package com.ad.sdk.ad.core.nativead;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.annotation.NonNull;

import com.ad.sdk.R;
import com.ad.sdk.ad.UnitNativeActivity;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.AdSdk;
import com.safedk.android.utils.Logger;

public class FacebookFullscreenNativeAd extends FacebookNativeAd {


    public FacebookFullscreenNativeAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_facebook_native_fullscreen;
    }


    /**
     * Returns true once the activity start does not throw; a not-ready ad or a thrown start
     * returns false and tracks the reason.
     */
    @Override
    public boolean show() {
        EventTracker.getInstance().track("mediationSdk_sh", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        boolean isShow = true;
        if (isAdReady()) {
            try {
                Intent intent = new Intent();
                intent.putExtra("UNIT", getAdUnitId());
                // Launches from the AdSdk activity, not the one held by this ad;
                // UnitNativeActivity gets the unit id under "UNIT".
                intent.setClass(AdSdk.getInstance().getActivity(), UnitNativeActivity.class);
                startActivityLogged(AdSdk.getInstance().getActivity(), intent);
            } catch (Exception e){
                e.printStackTrace();
                isShow = false;
                EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                        getAdType().toString(), getAdUnitId(), getAdSource(), "show error " + e.getMessage());
            }
        } else {
            isShow = false;
            EventTracker.getInstance().track("mediationSdk_sh_error", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), "show error ad not ready");

        }
        return isShow;
    }

    public View getShadeView() {
        // Calling getAdView sets the state to 4 as a side effect.
        View targetView = super.getAdView();
        View shadeView = null;
        if (targetView != null && adConfig != null) {
            // Shade type 1 uses the middle view, 2 the big view; any other type gives null.
            switch (adConfig.getShadeType()) {
                case 1:
                    shadeView = targetView.findViewById(R.id.native_shade_middle_v);
                    break;
                case 2:
                    shadeView = targetView.findViewById(R.id.native_shade_big_v);
                    break;
            }
        }

        if (shadeView != null) {
            shadeView.setOnClickListener(view -> onShadeClicked(view));
            // The shade is fully transparent but still takes clicks, whose handler does nothing.
            shadeView.setAlpha(0);
        }
        return shadeView;
    }

    private static void onShadeClicked(View view) {
    }

    /**记录调用后启动activity，intent为空时忽略*/
    public static void startActivityLogged(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // The log line is written even when no activity is started.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
