package com.ad.sdk.ad.core.nativead;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.R;
import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.core.BaseAd.AdType;
import com.ad.sdk.ad.core.view.ViewAd;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.SdkHelper;
import com.ad.sdk.util.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.MediaViewListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 信息流广告
 */
public abstract class FacebookNativeAd extends ViewAd implements NativeAdListener {

    /**
     * destroy nulls the views but keeps this reference, after destroying it.
     */
    @Nullable private NativeAd nativeAd;

    @Nullable private NativeAdLayout nativeAdLayout;
    private LinearLayout privacyContainer;

    protected View contentView;
    private AdOptionsView adOptionsView;
    private MediaView mediaView;

    public FacebookNativeAd(@NonNull Activity activity, @NonNull String adUnitId) {
        super(activity, adUnitId);
    }

    @Override
    public void markLoadStart() {
        super.markLoadStart();

        EventTracker.getInstance().track("mediationSdk_req", new String[]{"adtype", "unit_id"}, getAdType().toString(), getAdUnitId());

        //原生广告的挂载布局
        contentView = LayoutInflater.from(getActivity()).inflate(getLayoutId(), null, false);
        if (contentView != null) {
            privacyContainer = contentView.findViewById(R.id.native_privacy_information_icon_layout);
            nativeAdLayout = contentView.findViewById(R.id.natvie_ad_layout);
        } else {
            AdManager.getInstance().markFailed(getAdUnitId(), AdType.NATIVE);
        }

        //new nativead
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = new NativeAd(getActivity(), getAdUnitId());
        // This object is the listener, so onAdLoaded, onError and the impression and click
        // callbacks arrive here.
        nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(this).build());

        //记录adsource
        adSource = "facebook";
    }

    @Override
    public void destroy() {
        Logger.info(logTag, "ADVERTISING", "playCompleted:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_clo", new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getRequestElapsed());

        if (nativeAd != null) {
            nativeAd.destroy();
        }
        contentView = null;
        nativeAdLayout = null;
        privacyContainer = null;
        mediaView = null;
        adOptionsView = null;
    }

    /**
     * Needs a loaded ad that is not invalidated plus an inflated layout; after destroy contentView
     * is null, so this is false.
     */
    public boolean isAdReady() {
        return (nativeAd != null)
                && nativeAd.isAdLoaded()
                && !nativeAd.isAdInvalidated()
                && contentView != null;
    }

    public AdType getAdType() {
        return AdType.NATIVE;
    }

    @Nullable
    @Override
    public View getAdView() {
        // Getting the view replaces the state with 4.
        setState(4);
        return contentView;
    }

    //-----------------------------------ADListener-------------------------------------------------------------------------

    @Override
    public void onMediaDownloaded(Ad ad) {
        Logger.info(logTag, "ADVERTISING", "onMediaDownloaded:" + getAdUnitId());
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        StringBuilder errorCode = new StringBuilder("onError: ");
        if (adError != null) {
            errorCode.append(adError.getErrorCode() + " ");
            errorCode.append(adError.getErrorMessage());
        }
        Logger.info(logTag,  "ADVERTISING", getAdUnitId() + " " + getState() + " " + errorCode);
        // Bit 1 marks a failure while loading: the loading time is recorded and retryCount grows,
        // which lengthens getRetryDelayMillis. Bit 8, set at impression, marks a failure while
        // showing and moves the state to 16. In every case activity flags are cleared and the
        // failure is reported.
        if (hasState(1)) {
            recordLoadingTime();
            retryCount ++;
            EventTracker.getInstance().track("mediationSdk_nof", new String[]{"adtype", "unit_id", "process_time", "reason"},
                    getAdType().toString(), getAdUnitId(),getLoadingTime(),errorCode.toString());
        } else if (hasState(8)) {
            //处于广告内播放时的错误
            Logger.error(logTag, "ADVERTISING", "onAdDisplayFailed: adUnitId:" + getAdUnitId() + "errorCode:"+errorCode.toString());
            EventTracker.getInstance().track("mediationSdk_playError", new String[]{"adtype", "unit_id", "adsource", "reason"},
                    getAdType().toString(), getAdUnitId(), getAdSource(), errorCode.toString());
            setState(16);
        }
        SdkHelper.clearActivityFlags();
        AdManager.getInstance().markFailed(getAdUnitId(), AdType.NATIVE);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Logger.info(logTag, "ADVERTISING", "onAdLoaded:" + getAdUnitId());
        // Reset even for a callback from a stale ad, before the check below.
        retryCount = 0;
        // Ignores callbacks from any ad other than the current one, e.g. an earlier load replaced
        // by a newer markLoadStart.
        if (nativeAd == null || nativeAd != ad) {
            return;
        }

        // Unregister last ad
        nativeAd.unregisterView();
        recordLoadingTime();
        retryCount = 0;

        // AdOptionsView is added only when the layout has both the privacy container and the ad
        // layout.
        if (privacyContainer != null && nativeAdLayout != null) {
            adOptionsView = new AdOptionsView(getActivity(), nativeAd, nativeAdLayout);
            privacyContainer.removeAllViews();
            privacyContainer.addView(adOptionsView, 0);
        }

        // bindAdViews does nothing if contentView is null, yet the load is still reported as
        // filled.
        bindAdViews(nativeAd, contentView);
        EventTracker.getInstance().track("mediationSdk_fill", new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
        AdManager.getInstance().markLoaded(getAdUnitId(), AdType.NATIVE);
    }

    /**
     * 广告被点击,上报广告点击,以及玩家广告点击行为日志
     */
    @Override
    public void onAdClicked(Ad ad) {
        Logger.info(logTag, "ADVERTISING", "onAdClicked:" + getAdUnitId());
        EventTracker.getInstance().track("mediationSdk_click", new String[]{"adtype", "unit_id", "adsource"},
                getAdType().toString(), getAdUnitId(), getAdSource());
        // extraData is reported as the player field.
        String player = extraData;
        EventTracker.getInstance().track("gameAd_click", new String[]{"player", "adtype", "adsource"},
                player, getAdType().toString(), adSource);
    }

    /**
     * 广告成功显示,上报广告展示事件,记录展示时间
     */
    @Override
    public void onLoggingImpression(Ad ad) {
        Logger.info(logTag, "ADVERTISING", "onAdDisplayed:" + getAdUnitId());
        Logger.info(logTag, "reflectAdSource", getAdType() + " finishTime: " + getLoadingTime() + "ms adSource " + adSource);
        // Restarting the request clock here makes the process_time sent in destroy measure from
        // impression to close.
        markRequestStart();
        setState(8);
        EventTracker.getInstance().track("mediationSdk_shed", new String[]{"adtype", "unit_id", "adsource", "process_time"},
                getAdType().toString(), getAdUnitId(), getAdSource(), getLoadingTime());
    }

    private void bindAdViews(NativeAd ad, View view) {
        // Past this check the layout must contain every id below; a missing view throws at its
        // first use.
        if (ad == null || view == null) {
            return;
        }

        MediaView adIconView = view.findViewById(R.id.native_icon);
        TextView adTitle = view.findViewById(R.id.native_title);
        TextView adBody = view.findViewById(R.id.native_text);
        TextView adSponsored = view.findViewById(R.id.native_sponsored_text_view);
        Button adActionBtn = view.findViewById(R.id.native_cta);
        mediaView = view.findViewById(R.id.native_media_view);

        //set media view listener
        mediaView.setListener(createMediaListener(logTag));

        adActionBtn.setText(ad.getAdCallToAction());
        // INVISIBLE keeps the button's space in the layout.
        adActionBtn.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        adTitle.setText(ad.getAdvertiserName());
        adBody.setText(ad.getAdBodyText());
        adSponsored.setText("Sponsored");

        // Title and body are not registered, so only icon, media and button respond to clicks.
        List<View> allClickableViews = new ArrayList<>();
        allClickableViews.add(adIconView);
        allClickableViews.add(mediaView);
        allClickableViews.add(adActionBtn);

        ad.registerViewForInteraction(view,
                mediaView,
                adIconView,
                allClickableViews);

        NativeAdBase.NativeComponentTag.tagView(adIconView, NativeAdBase.NativeComponentTag.AD_ICON);
        NativeAdBase.NativeComponentTag.tagView(adTitle, NativeAdBase.NativeComponentTag.AD_TITLE);
        NativeAdBase.NativeComponentTag.tagView(adBody, NativeAdBase.NativeComponentTag.AD_BODY);
        NativeAdBase.NativeComponentTag.tagView(adActionBtn, NativeAdBase.NativeComponentTag.AD_CALL_TO_ACTION);
    }

    private static MediaViewListener createMediaListener(final String tag) {
        return new MediaViewListener() {
            public void onVolumeChange(MediaView mediaView, float volume) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: Volume " + volume);
            }

            public void onPause(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: Paused");
            }

            public void onPlay(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: Play");
            }

            public void onFullscreenBackground(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: FullscreenBackground");
            }

            public void onFullscreenForeground(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: FullscreenForeground");
            }

            public void onExitFullscreen(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: ExitFullscreen");
            }

            public void onEnterFullscreen(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: EnterFullscreen");
            }

            public void onComplete(MediaView mediaView) {
                Logger.info(tag, "MediaViewListener", "MediaViewEvent: Completed");
            }
        };
    }

    /**
     * The layout must contain the view ids used in markLoadStart and bindAdViews.
     */
    public abstract int getLayoutId();
}
