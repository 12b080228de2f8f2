package com.ad.sdk.ad.core;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.ad.format.BannerAd;
import com.ad.sdk.ad.format.InterstitialAd;
import com.ad.sdk.ad.format.MaxNativeOverlayAd;
import com.ad.sdk.ad.format.MaxRewardedAdapter;
import com.ad.sdk.ad.format.MaxFullscreenNativeAd;
import com.ad.sdk.ad.core.nativead.FacebookFullscreenNativeAd;
import com.ad.sdk.ad.core.nativead.NativeShadeAd;
import com.ad.sdk.ad.core.view.ViewAd;
import com.ad.sdk.base.AdSdk;
import com.ad.sdk.ad.params.AdConfig;
import com.ad.sdk.ad.params.AdParams;
import com.ad.sdk.ad.params.NativeParams;

public class AdFactory {

    /**
     * Returns null for a type with no case, for adParams of a class the type does not accept, or
     * for a native show type other than FULL_SCREEN and SCREEEN. The activity comes from AdSdk,
     * not from the caller.
     */
    @Nullable
    public static BaseAd createAd(AdType adType, String unitId, @Nullable AdParams adParams) {
        Activity activity = AdSdk.getInstance().getActivity();
        BaseAd ad = null;
        switch (adType) {
            case REWARDED_VIDEO:
                ad = new MaxRewardedAdapter(activity, unitId);
                break;
            case INTERSTITIAL:
                ad = new InterstitialAd(activity, unitId);
                break;
            case NATIVE:
                if (adParams == null) {
                    adParams = new NativeParams();
                }
                // A null adParams was replaced by defaults above, but a non-null one of another
                // class produces no ad.
                if (adParams instanceof NativeParams) {
                    NativeParams nativeParams = (NativeParams) adParams;
                    switch (nativeParams.getAdShowType()) {
                        case FULL_SCREEN:
                            //广告位含下划线时使用 Facebook 原生全屏广告
                            ad = unitId.contains("_") ? new FacebookFullscreenNativeAd(activity, unitId) : new MaxFullscreenNativeAd(activity, unitId);
                            ((ViewAd) ad).setAdConfig(nativeParams);
                            break;
                        case SCREEEN:
                            // Same underscore rule as full screen: ids containing "_" get
                            // NativeShadeAd, others MaxNativeOverlayAd.
                            ad = unitId.contains("_") ? new NativeShadeAd(activity, unitId) : new MaxNativeOverlayAd(activity, unitId);
                            ((ViewAd) ad).setAdConfig(nativeParams);
                            break;
                    }
                }
                break;
            case BANNER:
                if (adParams == null) {
                    adParams = new AdConfig();
                }
                if (adParams instanceof AdConfig) {
                    ad = new BannerAd(activity, unitId);
                    ((BannerAd) ad).setAdConfig((AdConfig) adParams);
                }
                break;
        }
        return ad;
    }
}
