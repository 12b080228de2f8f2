/*
 * Single process-wide entry point that brings up the ad stack, then drives ad fetching, ad showing
 * and event tracking. Initialization runs in stages: init2 fetches the ad configuration through
 * AdSdkManager, and only on success does initThirdParty start MoPub, event tracking, Firebase and
 * AppsFlyer. The SDK counts as initialized only when AppsFlyer delivers conversion data, which
 * copies attribution values into RequestBuilder's static fields and calls markInitialized. After
 * that, fetchAndLoadAds loads configuration for each ad space, and showGameAd and setAdReward play
 * units through AdPlayerManager. The held Activity, the state listeners and the message callback
 * are shared state that other classes reach through getInstance.
 */
package com.ad.sdk.base;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.AdPlayerManager;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.ad.core.nativead.NativeShadeAd;
import com.ad.sdk.ad.format.BannerAd;
import com.ad.sdk.ad.format.MaxNativeOverlayAd;
import com.ad.sdk.ad.mediation.MoPubBannerAdapter;
import com.ad.sdk.ad.mediation.NativeScreenAdapter;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.base.session.SessionManager;
import com.ad.sdk.base.report.ResultReporter;
import com.ad.sdk.util.Logger;
import com.ad.sdk.util.NetworkUtils;
import com.ad.sdk.config.AdSdkManager;
import com.ad.sdk.config.RequestBuilder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.FirebaseApp;
import com.mopub.common.MoPub;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AdSdk 主类
 */
public class AdSdk implements SdkCallbacks {
    private static final String TAG = "d";

    /**
     * Only markInitialized sets this, so init2's guard stops repeat calls only after a full
     * success; a failed or still-pending init leaves it false.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Copy-on-write, so a listener can be added while notifyListeners iterates; each notification
     * walks a snapshot of the list.
     */
    private CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    private AdSdk() {}

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class, so
     * creation is lazy and thread-safe without locking.
     */
    private static class SingletonHolder {
        public static AdSdk INSTANCE = new AdSdk();
    }

    public static AdSdk getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * fetchAndLoadAds and SdkHelper.clearActivityFlags read this field, so setActivity has to run
     * before them; clearActivityFlags dereferences it directly.
     */
    private Activity activity = null;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Reached from the AppsFlyer conversion-success path; from here on init2 returns early, and a
     * SessionManager session is started.
     */
    public void markInitialized() {
        this.initialized.set(true);
        SessionManager.getInstance().startSession();
    }

    /**
     * The callback is not invoked on the early return. Otherwise it gets false with the config
     * message if the config fetch fails, false if AppsFlyer reports a conversion failure, and true
     * with the request params after conversion success.
     */
    public void init2(final Activity activity, final String userIdentifier, @NonNull final SdkCallbacks.InitCallback callback) {
        if (initialized.get()) {
            Logger.info(TAG, "SDK-init", "SDK already init!");
            return;
        }

        // Stored before any network call, so both the config request and the MAX user identifier
        // see this value.
        RequestBuilder.userIdentifier = userIdentifier;

        // On an upgrade the cached ad data is cleared before the config fetch below, so a cache
        // from the previous version is not reused.
        if (SdkHelper.isSdkUpgrade(activity)) {
            AdSdkManager.clearAdCache(activity);
        }

        AdSdkManager.init(activity.getApplicationContext(), new AdSdkManager.ResultCallback() {
            @Override
            public void onResult(boolean result, String desc) {
                if (!result) {
                    // 没拿到广告配置 init 直接失败
                    Logger.info(TAG, "SDK-init", "fetch config faild, SDK failed to initialize. " + desc);
                    callback.onInit(false, desc);
                    return;
                }

                initThirdParty(activity, callback);
            }
        });

        // -------------初始化max
        AppLovinSdk.getInstance(activity).setUserIdentifier(RequestBuilder.userIdentifier);
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        AppLovinSdk.getInstance(activity).getSettings().setVerboseLogging(false);
        // MAX starts right after the config fetch is launched, and it neither waits for nor
        // affects the init callback; its completion is only logged.
        AppLovinSdk.getInstance(activity).initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                Logger.info(TAG, "SDK", "onInitializationFinished: MAX SDK initialized");
            }
        });

    }
    /**
     * Runs only after the ad configuration was fetched. The AppsFlyer key below is read from that
     * configuration, which is why this step has to wait.
     */
    private void initThirdParty(final Activity activity, @NonNull final SdkCallbacks.InitCallback callback) {
        // 初始化 MoPub 广告sdk
        MoPub.onCreate(activity);

        // 初始化 默认记录
        EventTracker.getInstance().init(activity);

        FirebaseApp.initializeApp(activity);

        AppsFlyerLib.getInstance().setDebugLog(false);
        AppsFlyerLib.getInstance().init(AdSdkManager.getKey(AdSdkManager.appsFlyerKeyName), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> data) {
                for (final String key : data.keySet()) {
                    Logger.info(TAG, "SDK-appsflyer", "onConversionDataSuccess attribute: " + key + " = " + data.get(key));
                }
                String status = SdkHelper.getConversionValue(data, "af_status", "");
                // campaign and mediaSource fall back to the af_status value; for example, data
                // holding only af_status = "Organic" gives both of them "Organic".
                String campaign = SdkHelper.getConversionValue(data, "campaign", status);
                String mediaSource = SdkHelper.getConversionValue(data, "media_source", status);
                // 获取广告组、广告组ID etc.
                String af_adset = SdkHelper.getConversionValue(data, "af_adset", "");
                String af_adset_id = SdkHelper.getConversionValue(data, "af_adset_id", "");
                String campaign_id = SdkHelper.getConversionValue(data, "campaign_id", "");
                // 缓存mediaSource
                SdkHelper.getAndSaveMediaSource(activity, mediaSource);
                String message = SdkHelper.getConversionValue(data, "af_message", "");
                String callbackInfo = "onConversionDataSuccess: " + (data != null ? data.toString() : "");
                EventTracker.getInstance().trackEvent("af_status", new String[]{"campaign_name"}, campaign);
                EventTracker.getInstance().trackEvent("af_message", new String[]{"message"}, message);
                EventTracker.getInstance().trackEvent("af_appsflyer_success", new String[]{"callback"}, callbackInfo);

                RequestBuilder.appsFlyerCampaign = campaign;
                RequestBuilder.mediaSource = mediaSource;
                RequestBuilder.adSetName = af_adset;
                RequestBuilder.adSetId = af_adset_id;
                RequestBuilder.campaignId = campaign_id;

                // Success is posted to the main thread, so InitCallback runs there. The listener
                // is then unregistered so that later conversion data does not run the init path
                // again.
                ThreadUtils.runOnMainThread(() -> notifyInitSuccess(callback, activity));
                AppsFlyerLib.getInstance().unregisterConversionListener();
            }

            private void notifyInitSuccess(SdkCallbacks.InitCallback callback, Activity activity) {
                AdSdk.getInstance().markInitialized();
                // 初始化完成，回调请求参数
                callback.onInit(true, RequestBuilder.buildRequestParams(activity));
                EventTracker.getInstance().trackEvent("sdk_init_success", new String[]{"timestamp"}, String.valueOf(System.currentTimeMillis()));
            }

            @Override
            public void onConversionDataFail(final String errorMessage) {
                Logger.info(TAG, "SDK-appsflyer", "error getting conversion data: " + errorMessage);
                EventTracker.getInstance().trackEvent("af_appsflyer_error", new String[]{"error_message"}, " errorMessage:" + errorMessage);
                // This reports failure without calling markInitialized, so a later init2 call runs
                // the whole sequence again.
                callback.onInit(false, "af Conversion Data Fail");
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Logger.info(TAG, "SDK-appsflyer", "onAppOpenAttribution attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Logger.info(TAG, "SDK-appsflyer", "error onAttributionFailure : " + errorMessage);
            }
        }, activity.getApplicationContext());

        AppsFlyerLib.getInstance().startTracking(activity);

    }

    /**
     * adSpaces is split on '|'; for example, "a|b" issues two config requests. The callback fires
     * once, when both results are in: true only if neither failed.
     */
    public void fetchAndLoadAds(String adSpaces, FetchCallback callback) {
        // Per call: fetchSuccess turns false on the first failed result and stays false;
        // fetchCount counts results received.
        AtomicBoolean fetchSuccess = new AtomicBoolean(true);
        AtomicInteger fetchCount = new AtomicInteger(0);
        EventTracker.getInstance().trackEvent( "fetch_and_load_ad", new String[]{"timestamp"}, String.valueOf(System.currentTimeMillis()));

        String[] ads = adSpaces.split("\\|");
        AdPlayerManager.getInstance().initPlayers(ads);
        AdSdkManager.registerAdSpaces(ads);

        AdPlayerManager.getInstance().markStartTime();

        for (String adSpace : ads) {
            AdSdkManager.getAdConfig(getActivity(), adSpace, "", "", "", new AdSdkManager.ResultCallback() {
                @Override
                public void onResult(boolean result, String desc) {
                    Logger.info(TAG, "SDK", "fetchAndLoadAd: adSpace " + adSpace + " fetch " + result + " message " + desc);
                    // compareAndSet(true, result) changes the flag only when result is false, so a
                    // single failure sticks for this call.
                    fetchSuccess.compareAndSet(true, result);
                    fetchCount.addAndGet(1);

                    if (fetchCount.get() == ads.length && fetchSuccess.get()) {
                        // 拉取成功（所有请求都完成且成功）
                        if (callback != null) {
                            callback.onFetched(true);
                        }

                        EventTracker.getInstance().trackEvent("sdk_fetch_ad", new String[]{"result", "timestamp"},
                                fetchSuccess.get() ? "success" : "fail " + desc, String.valueOf(System.currentTimeMillis()));
                        return;
                    }

                    // Reached only with the last result when an earlier or current one failed; the
                    // sdk_fetch_ad event is not tracked on this path.
                    if (fetchCount.get() == ads.length) {
                        // 失败的逻辑，（所有都走完）
                        Logger.error(TAG, "SDK", "fetch config faild, SDK failed to initialize. " + desc);
                        if (callback != null) {
                            callback.onFetched(false);
                        }
                    }
                }
            });
        }

        // 获取是否安装facebook
        boolean facebook = NetworkUtils.isAppInstalled(getActivity(), "com.facebook.katana");

        // Runs right after the requests are issued, not after their results arrive.
        EventTracker.getInstance().trackEvent("is_install_facebook", new String[]{"facebook"}, facebook ? "yes" : "no");
    }

    /**
     * Delegates to AdManager.reloadAll.
     */
    public void releaseAds(String adSpace) {
        AdManager.getInstance().reloadAll();
    }

    public void showGameAd(String adSpace, int unitType) {
        // mark 打点
        EventTracker.getInstance().trackEvent("gameAd_show", new String[]{"player", "adtype"}, adSpace, "null");

        // unitType goes to the player; the tracked adtype is the literal "null".
        AdPlayerManager.getInstance().play(adSpace, unitType);
    }

    public void setAdReward(String adSpace, int adtype, int adGoldReward, Pair<Integer, Integer> adCashReward) {
        BaseAd adUnit = AdPlayerManager.getInstance().getPlayableUnit(adSpace);
        // Native window formats take adGoldReward as their top offset and adCashReward as their
        // width and height, while banner formats use adGoldReward as their position. An unknown or
        // missing unit skips this and is still shown.
        if (adUnit instanceof NativeScreenAdapter) {
            ((NativeScreenAdapter) adUnit).setLayout(adGoldReward, adCashReward);
        } else if (adUnit instanceof MaxNativeOverlayAd) {
            ((MaxNativeOverlayAd) adUnit).setLayout(adGoldReward, adCashReward);
        } else if (adUnit instanceof NativeShadeAd) {
            ((NativeShadeAd) adUnit).setLayout(adGoldReward, adCashReward);
        } else if (adUnit instanceof MoPubBannerAdapter) {
            ((MoPubBannerAdapter) adUnit).setAdPosition(adGoldReward);
        } else if (adUnit instanceof BannerAd) {
            ((BannerAd) adUnit).setAdPosition(adGoldReward);
        }

        // The layout or position is applied before showing, so the unit is shown with these
        // values.
        showGameAd(adSpace, adtype);
    }

    /**
     * Same check as hasAd, so the two always answer alike.
     */
    public boolean isAdReady(String adSpace) {
        return AdPlayerManager.getInstance().hasPlayableUnit(adSpace);
    }

    public boolean hasAd(String adSpace) {
        return AdPlayerManager.getInstance().hasPlayableUnit(adSpace);
    }

    // 调接口打点,格式:eventName|param1|param1Value|param2|param2Value
    public boolean trackEvent(String event) {
        // For example, "lvl|id|3|mode|hard" gives numParam 2, names [id, mode] and values [3,
        // hard]. "|||" splits to an empty array and returns false. Any exception while pairing is
        // logged, and true is still returned.
        String[] array = event.split("\\|");
        if (array.length == 1) {
            // 只有事件名，无参数
            EventTracker.getInstance().trackEvent(array[0]);
        } else if (array.length > 1) {
            try {
                int numParam = (array.length - 1) / 2;
                String[] paramNames = new String[numParam];
                String[] paramValues = new String[numParam];
                for (int i = 1, j = 0; i < array.length; ++j) {
                    paramNames[j] = array[i++];
                    paramValues[j] = array[i++];
                }
                EventTracker.getInstance().trackEvent(array[0], paramNames, paramValues);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(TAG, "SDK", "trackLog:" + e.getMessage());
            }
        } else {
            Logger.error(TAG, "trackLog", "event error!= [" + event + "]");
            return false;
        }
        return true;
    }

    @NonNull
    public String getVersion() {
        return RequestBuilder.getSdkVersion();
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Reports to ResultReporter with code -1, then calls onResult on each listener.
     */
    public void notifyListeners(boolean passed, String message) {
        ResultReporter.report(passed ? 1 : 0, -1, message);
        // 通知监听者
        stateListeners.forEach(listener -> notifyListener(passed, message, listener));
    }

    private static void notifyListener(boolean passed, String message, StateListener listener) {
        listener.onResult(passed, message);
    }

    /**
     * The code goes only to ResultReporter; listeners get onStatus without it.
     */
    public void notifyListenersWithCode(boolean passed, int code, String message) {
        ResultReporter.report(passed ? 1 : 0, code, message);
        // 通知监听者
        stateListeners.forEach(listener -> notifyListenerWithCode(passed, message, listener));
    }

    private static void notifyListenerWithCode(boolean passed, String message, StateListener listener) {
        listener.onStatus(passed, message);
    }

    private SdkCallbacks.MessageCallback messageCallback;
    /**
     * A null argument is ignored, so the previous callback stays in place.
     */
    public void setMessageCallback(MessageCallback messageCallback) {
        if (messageCallback != null) {
            this.messageCallback = messageCallback;
        }
    }

    /**
     * The message is dropped if no callback was set.
     */
    public void dispatchMessage(String message) {
        if (messageCallback != null) {
            this.messageCallback.onMessage(message);
        }
    }
}
