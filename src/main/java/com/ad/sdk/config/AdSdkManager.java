/*
 * Fetches the SDK's init data and per-ad-space ad settings over HTTP, caches them, and passes the
 * parsed results to the ad managers. init either posts a fresh init request or replays the init
 * reply saved in prefs until its stored expiry. parseInitResponse then stores the token and fills
 * the shared static key table that getKey reads. getAdConfig sends that stored token with an
 * ad-space request, or parses a local mock config, and parseAdResponse turns the reply into a
 * UnitConfig for AdPlayerManager and AdManager. Failed requests retry up to a per-space limit, and
 * an expired token triggers a re-init followed by a new request; results go through notifyResult,
 * which posts to the main thread.
 */
package com.ad.sdk.config;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ad.sdk.ad.AdManager;
import com.ad.sdk.ad.AdPlayerManager;
import com.ad.sdk.ad.core.BaseAd;
import com.ad.sdk.base.ThreadUtils;
import com.ad.sdk.ad.params.AdConfig;
import com.ad.sdk.ad.params.AdParams;
import com.ad.sdk.ad.params.NativeParams;
import com.ad.sdk.ad.params.UnitConfig;
import com.ad.sdk.analytics.EventTracker;
import com.ad.sdk.net.HttpClient;
import com.ad.sdk.util.Logger;
import com.ad.sdk.util.Prefs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdSdkManager {
    public static String TAG = "e";

    /**
     * Completion callback for init and getAdConfig; the message text describes the outcome and, on
     * failure, the error.
     */
    public interface ResultCallback {
        void onResult(boolean success, String msg);
    }

    /**
     * Provider keys filled by parseInitResponse and read through getKey. Because every known name
     * is seeded below, getKey returns an empty string for a known name before init succeeds, and
     * null for a name that was never put.
     */
    private static HashMap<String, String> appKeys = new HashMap<>();

    /**
     * These public strings are the map keys; getKey callers must pass the same values, while
     * parseInitResponse reads the JSON fields under their own literal names.
     */
    public static String appsFlyerKeyName = "appsflyer_key";
    public static String facebookKeyName = "facebook_key";
    public static String mopubKeyName = "mopub_key";
    public static String applovinKeyName = "applovin_key";
    public static String adcolonyKeyName = "adcolony_key";
    /**
     * Stays null until an init reply carries a non-empty allZoneIds array under addition.adcolony;
     * after that only a later non-empty array replaces it.
     */
    public static String[] adcolonyZoneIds = null;
    public static String tapjoyKeyName = "tapjoy_key";
    public static String mintegralKeyName = "mintegral_key";
    public static String mintegralAppIdName = "mintegral_app_id";
    /**
     * Set from addition.ta.app_id; it keeps its previous value when that object is absent from the
     * reply.
     */
    public static String taAppId = "";

    static {
        // Seeding each name means the map always holds an entry for all eight known keys, even
        // before any init reply.
        appKeys.put(appsFlyerKeyName, "");
        appKeys.put(facebookKeyName, "");
        appKeys.put(mopubKeyName, "");
        appKeys.put(applovinKeyName, "");
        appKeys.put(adcolonyKeyName, "");
        appKeys.put(tapjoyKeyName, "");
        appKeys.put(mintegralKeyName, "");
        appKeys.put(mintegralAppIdName, "");
    }

    private static final String URL_REQUEST_INIT_CONFIG = "https://sdk.adsdk.example/sdk/v1/ad/init";
    private static final String URL_REQUEST_AD_CONFIG = "https://sdk.adsdk.example/sdk/v2/ad/reqAd";

    /**
     * After the first failure for a space, up to this many further requests are sent before the
     * failure is reported; see requestAdConfig.
     */
    private static int maxRetryCount = 3;

    @NonNull
    private static ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();

    /**
     * Ad spaces registered through registerAdSpaces, each mapped to an empty JSON object when
     * first added.
     */
    private static ConcurrentHashMap<String, JSONObject> adSpaceInitData = new ConcurrentHashMap<>();

    /**
     * Trims each name and adds it once. Blank names and names already present are skipped, so
     * registering a space again keeps its existing entry. An empty array only logs.
     */
    public static void registerAdSpaces(@NonNull String[] adSpaces) {
        if (adSpaces.length > 0) {
            for (String adSpace : adSpaces) {
                adSpace = adSpace.trim();
                if (!adSpace.isEmpty() && !adSpaceInitData.containsKey(adSpace)) {
                    adSpaceInitData.put(adSpace, new JSONObject());
                }
            }
        } else {
            Logger.debug(TAG, "setPlayer", " ad space name error ");
        }
    }

    /**
     * Uses the cached init reply until its stored expiry passes, otherwise posts a new init
     * request. Both paths end either in parseInitResponse or in a failure result.
     */
    public static void init(final Context context, final ResultCallback callback) {
        boolean isExpired = isInitExpired(context);
        Logger.debug(TAG, "init", " isCache init " + !isExpired);
        if (isExpired) {
            String initParams = RequestBuilder.buildInitParams(context);
            HttpClient.getInstance().post(URL_REQUEST_INIT_CONFIG, initParams, new HttpClient.HttpCallback() {
                @Override
                public void onResponse(Response response) {
                    ResponseBody responseBody = response.body();
                    // Declared outside the try so the catch can append whatever text was read to
                    // its error message; it stays empty if reading failed before any text arrived.
                    String str = "";
                    if (responseBody != null) {
                        try {
                            InputStream in = responseBody.byteStream();
                            str = StreamReader.read(in);
                            JSONObject responseJson = new JSONObject(str);
                            if (ResponseChecker.isSuccess(responseJson)) {
                                parseInitResponse(context, true, responseJson, str, callback);
                            } else {
                                notifyResult(false, "json parse error: " + str, callback);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyResult(false, "json parse error: " + str, callback);
                        }

                    } else {
                        // A response without a body is reported the same way as a network failure.
                        onFailure();
                    }
                }

                @Override
                public void onFailure() {
                    notifyResult(false, "sdk request init error", callback);
                }
            });
        } else {
            // Replays the raw text that parseInitResponse saved on the last successful network
            // init. Passing fromNetwork false leaves the stored token and expiry as they are.
            String initConfig = Prefs.getString(context, "ChestInit", "init_config");
            // If nothing has been saved yet, this reports the same error as a failed request.
            if (initConfig.isEmpty()) {
                notifyResult(false, "sdk request init error", callback);
                return;
            }
            try {
                JSONObject responseJson = new JSONObject(initConfig);
                parseInitResponse(context, false, responseJson, initConfig, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                notifyResult(false, "sdk request init error", callback);
            }
        }
    }

    public static void getAdConfig(@NonNull final Context context, @NonNull final String adSpace,
                                   @NonNull final String publisherId,
                                   @NonNull final String pkgName, @NonNull final String osType,
                                   @Nullable final ResultCallback callback) {

        // With the mock switch on, the local JSON is parsed as if it were cached. A mock that
        // lacks this ad space therefore falls through to a real network request in
        // parseAdResponse.
        if (MockConfig.enabled) {
            try {
                parseAdResponse(context, adSpace, publisherId, pkgName, osType, true, MockConfig.adConfigJson, callback);
            } catch (JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onResult(false, "本地Mock广告配置解析失败");
                }
                Logger.error(TAG, "SDK", "本地Mock广告配置解析失败");
            }
        } else {
            requestAdConfig(context, adSpace, publisherId, pkgName, osType, callback);
        }
    }

    private static void requestAdConfig(final Context context, @NonNull final String adSpace,
                                        @NonNull final String publisherId,
                                        @NonNull final String pkgName, @NonNull final String osType,
                                        @Nullable final ResultCallback callback) {
        // This is the token saved by the last network init or by updateTokenAndRetry.
        String token = Prefs.getString(context, "ChestInit", "token");
        String getConfigParams = RequestBuilder.buildAdConfigParams(token, adSpace, publisherId, pkgName,
                osType);
        Logger.debug(TAG, "getAdConfig", " getAdConfig Params: " + getConfigParams);

        HttpClient.getInstance().post(URL_REQUEST_AD_CONFIG, getConfigParams,
                new HttpClient.HttpCallback() {
                    @Override
                    public void onResponse(Response response) {
                        ResponseBody responseBody = response.body();
                        // Any exception while reading the body or parsing it, including a
                        // JSONException thrown by parseAdResponse, goes to the retry path below.
                        try {
                            InputStream in = responseBody.byteStream();
                            String str = StreamReader.read(in);
                            parseAdResponse(context, adSpace, publisherId, pkgName,
                                    osType, false, str, callback);

                        } catch (Exception e) {
                            e.printStackTrace();
                            EventTracker.getInstance().track("fetch_adconfig_error", new String[]{"error_message"}
                                    , "json parse error");
                            // For example, the first failure stores 1 and retries. With
                            // maxRetryCount at 3, the fourth failure (count 4) reports failure.
                            // Each retry is a new asynchronous post rather than a loop on this
                            // thread.
                            int count = retryCounts.getOrDefault(adSpace, 0) + 1;
                            retryCounts.put(adSpace, count);
                            if (count > maxRetryCount) {
                                notifyResult(false, "json parse error", callback);
                            } else {
                                Logger.debug(TAG, "SDK", "getAdConfigByAdSpace "+adSpace+" error and retry " + count);
                                requestAdConfig(context, adSpace, publisherId, pkgName, osType, callback);
                            }
                        }

                    }

                    @Override
                    public void onFailure() {
                        EventTracker.getInstance().track("fetch_adconfig_error", new String[]{"error_message"}
                                , "sdk request adConfig error");
                        // Uses the same per-space count as the parse-error path, so both kinds of
                        // failure add up toward one limit.
                        int count = retryCounts.getOrDefault(adSpace, 0) + 1;
                        retryCounts.put(adSpace, count);
                        if (count > maxRetryCount) {
                            notifyResult(false, "sdk request adConfig error", callback);
                        } else {
                            Logger.debug(TAG, "SDK", "getAdConfigByAdSpace "+adSpace+" error and retry " + count);
                            requestAdConfig(context, adSpace, publisherId, pkgName, osType, callback);
                        }
                    }
                });
    }

    //call updateTokenAndTryAgain, 走到这里说明token已经失效，需要重新调用初始化接口获取token。然后继续试一次
    private static void updateTokenAndRetry(final Context context, @NonNull final String adSpace,
                                            @NonNull final String publisherId,
                                            @NonNull final String pkgName, @NonNull final String osType,
                                            final ResultCallback callback) {
        // Posts the init request again but takes only the token from its reply. The cached init
        // config and its expiry time are left unchanged.
        String initParams = RequestBuilder.buildInitParams(context);
        Logger.debug(TAG, "updateTokenAndTryAgain", " updateToken Params: " + initParams);
        HttpClient.getInstance().post(URL_REQUEST_INIT_CONFIG, initParams,
                new HttpClient.HttpCallback() {
                    @Override
                    public void onResponse(Response response) {
                        ResponseBody responseBody = response.body();
                        // Declared before the try so the parsed object is still in scope after the
                        // catch block, which returns on any error.
                        JSONObject responseJson = null;
                        try {
                            InputStream in = responseBody.byteStream();
                            String str = StreamReader.read(in);
                            responseJson = new JSONObject(str);
                        } catch (Exception e) {
                            e.printStackTrace();
                            notifyResult(false, "sdk request init error", callback);
                            return;
                        }
                        if (ResponseChecker.isSuccess(responseJson)) {
                            JSONObject data = responseJson.optJSONObject("data");
                            String token = data.optString("token");
                            // With the new token stored, requestAdConfig sends the ad request
                            // again and reads the token back from prefs.
                            Prefs.putString(context, "ChestInit", "token", token);
                            requestAdConfig(context, adSpace,
                                    publisherId, pkgName, osType, callback);
                            return;
                        }
                        notifyResult(false, "sdk request init error", callback);
                    }

                    @Override
                    public void onFailure() {
                        notifyResult(false, "sdk request init error", callback);
                    }
                });
    }

    /**
     * Checks data and then app_info, and reports failure with the raw text if either is missing.
     * It then stores the token, expiry and config for fresh replies, fills appKeys and the other
     * statics, and reports success. The token is written before the app_info check, so a fresh
     * reply that lacks app_info still replaces the stored token.
     */
    private static void parseInitResponse(Context context, boolean fromNetwork,
                                          @NonNull JSONObject responseJson, String responseText,
                                          @NonNull ResultCallback callback) throws JSONException {

        Logger.debug(TAG, "REQUEST", "parseInitResponse: isCache " + !fromNetwork + " responseStr " + responseJson.toString());
        JSONObject dataJson = responseJson.optJSONObject("data");
        if (dataJson == null) {
            notifyResult(false, "json parse error: " + responseText, callback);
            return;
        }

        // Only a response fresh from the network stores the token, the expiry time and the raw
        // config. A config replayed from prefs is parsed again without rewriting them, so the
        // token from the last network init stays in use.
        if (fromNetwork) {
            String token = dataJson.optString("token");
            Prefs.putString(context, "ChestInit", "token", token);
        }

        JSONObject appInfoJson = dataJson.optJSONObject("app_info");
        if (appInfoJson == null) {
            notifyResult(false, "json parse error: " + responseText, callback);
            return;
        }
        if (fromNetwork) {
            // cache_tm counts minutes, and interval is a long, so the product is computed in long
            // arithmetic. For example, cache_tm 30 stores now plus 1,800,000 ms. A missing
            // cache_tm reads as 0, which sets the expiry to now, so the next init fetches again.
            long interval = appInfoJson.optInt("cache_tm");
            Prefs.putLong(context, "ChestInit", "init_timestamp",
                    System.currentTimeMillis() + interval * 60 * 1000);
            Prefs.putString(context, "ChestInit", "init_config", responseText);
        }
        // optString yields an empty string for a missing field, so an absent key overwrites an
        // earlier value with empty. Keys under addition are replaced only when their provider
        // object is present.
        appKeys.put(appsFlyerKeyName, appInfoJson.optString("appsflyer_key"));
        appKeys.put(facebookKeyName, appInfoJson.optString("facebook_key"));
        appKeys.put(mopubKeyName, appInfoJson.optString("mopub_key"));
        appKeys.put(applovinKeyName, appInfoJson.optString("applovin_key"));

        JSONObject addition = appInfoJson.optJSONObject("addition");
        if (addition != null) {
            JSONObject mintegral = addition.optJSONObject("mintegral");
            if (mintegral != null) {
                appKeys.put(mintegralKeyName, mintegral.optString("appKey"));
                appKeys.put(mintegralAppIdName, mintegral.optString("appId"));
            }

            JSONObject adcolony = addition.optJSONObject("adcolony");
            if (adcolony != null) {
                appKeys.put(adcolonyKeyName, adcolony.optString("appId"));
                JSONArray jsonArray = adcolony.optJSONArray("allZoneIds");
                if (jsonArray != null && jsonArray.length() > 0) {
                    // This local array shadows the static field and is assigned to it only after
                    // every slot is filled.
                    String[] adcolonyZoneIds = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        adcolonyZoneIds[i] = jsonArray.optString(i);
                    }
                    AdSdkManager.adcolonyZoneIds = adcolonyZoneIds;
                }
            }

            JSONObject tapjoy = addition.optJSONObject("tapjoy");
            if (tapjoy != null) {
                appKeys.put(tapjoyKeyName, tapjoy.optString("sdkKey"));
            }

            JSONObject ta = addition.optJSONObject("ta");
            if (ta != null) {
                taAppId = ta.optString("app_id");
            }
        }

        notifyResult(true, "sdk get init data success", callback);
    }

    /**
     * Returns true only when a UnitConfig was built; the callers here ignore the value. If data or
     * the space is missing, a cached or mock source falls back to the network, while a network
     * reply reports failure. A token-expired reply starts updateTokenAndRetry, and any other
     * unsuccessful reply reports failure.
     */
    private static boolean parseAdResponse(Context context, @NonNull String adSpace,
                                           @NonNull String publisherId,
                                           @NonNull String pkgName, @NonNull String osType,
                                           boolean isCache, String responseStr,
                                           @Nullable final ResultCallback callback)
            throws JSONException {

        Logger.debug(TAG, "REQUEST", "parseAdResponse: isCache " + isCache + " adSpace " + adSpace + " responseStr " + responseStr);
        JSONObject rootJsonObj = new JSONObject(responseStr);
        if (ResponseChecker.isSuccess(rootJsonObj)) {
            JSONObject data = rootJsonObj.optJSONObject("data");
            if (data != null) {
                // The data object is keyed by ad space name, so other spaces in the same reply are
                // ignored here.
                JSONObject adResp = data.optJSONObject(adSpace);
                if (null != adResp) {
                    JSONObject unitListJson = adResp.optJSONObject("unit_list");
                    // unit_list maps an ad-type name to a unit id, but this map is keyed the other
                    // way, by unit id. When two types share one id, the later one in iteration
                    // order wins. Entries with an empty id, or with a type name that parseAdType
                    // returns null for, are dropped.
                    LinkedHashMap<String, BaseAd.AdType> unitMap = new LinkedHashMap<>();
                    Iterator<String> it = unitListJson.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        String value = unitListJson.optString(key);
                        BaseAd.AdType adType = BaseAd.parseAdType(key);
                        if (value.isEmpty() || adType == null) {
                            continue;
                        }
                        unitMap.put(value, adType);
                    }

                    List<AdParams> adParamsList = new ArrayList<>();
                    //banner
                    JSONObject bannerParams = adResp.optJSONObject("banner");
                    JSONObject nativeParams = adResp.optJSONObject("native");
                    if (null != bannerParams) {
                        int placeType = bannerParams.optInt("place_type");
                        int adHeight = bannerParams.optInt("ad_height");
                        // A missing start_show_delay defaults to -1, while the other banner fields
                        // fall back to 0.
                        int startDelay = bannerParams.optInt("start_show_delay", -1);
                        int showTime = bannerParams.optInt("show_time");
                        int refreshTime = bannerParams.optInt("refresh_time");

                        adParamsList.add(new AdConfig(placeType, adHeight, startDelay, showTime, refreshTime));
                    }

                    //native
                    if (null != nativeParams) {
                        AdParams adParams = null;
                        // Type 0 reads a close-button size plus shade settings. Type 1 sets the
                        // SCREEEN show type and adds a placeholder and interval and shade times.
                        // Missing timing fields default to -1 and a missing shade_type to 0.
                        int showType = nativeParams.optInt("ad_show_type", 0);
                        if (showType == 0) {
                            int closeButtonSize = nativeParams.optInt("close_button_size");
                            int shadeType = nativeParams.optInt("shade_type", 0);
                            int shadeStartTime = nativeParams.optInt("shade_start_time", -1);
                            int stayTime = nativeParams.optInt("shade_stay_time", -1);

                            NativeParams params = new NativeParams();
                            params.setCloseButtonSize(closeButtonSize);
                            params.setShadeType(shadeType);
                            params.setShadeStartTime(shadeStartTime);
                            params.setShadeStayTime(stayTime);
                            adParams = params;
                        } else if (showType == 1) {
                            String adPlaceholder = nativeParams.optString("ad_placeholder");
                            int shadeType = nativeParams.optInt("shade_type", 0);
                            int shadeStartTime = nativeParams.optInt("shade_start_time", -1);
                            int stayTime = nativeParams.optInt("shade_stay_time", -1);
                            int intervalTime = nativeParams.optInt("shade_interval_time", -1);
                            int shadeTime = nativeParams.optInt("shade_time", -1);

                            NativeParams params = new NativeParams();
                            params.setAdShowType(NativeParams.AdShowType.SCREEEN);
                            params.setAdPlaceholder(adPlaceholder);
                            params.setShadeType(shadeType);
                            params.setShadeStartTime(shadeStartTime);
                            params.setShadeStayTime(stayTime);
                            params.setShadeIntervalTime(intervalTime);
                            params.setShadeTime(shadeTime);
                            adParams = params;
                        }
                        adParamsList.add(adParams);
                    }

                    // The list is built in a fixed order, so banner params, if present, come
                    // before native params. The config is registered with the player manager
                    // first, then AdManager, and only then is success reported.
                    UnitConfig unitConfig = new UnitConfig(adSpace, unitMap, adParamsList);
                    AdPlayerManager.getInstance().setPlayerUnit(unitConfig);
                    AdManager.getInstance().addUnits(unitConfig);
                    notifyResult(true, "sdk init success", callback);
                    return true;
                }
            }

            // For cached input, which here means the mock path, a missing space is fetched from
            // the network instead of reported as a failure.
            if (isCache) {
                requestAdConfig(context, adSpace, publisherId, pkgName, osType, callback);
            } else {
                notifyResult(false, "json parse error", callback);
            }
        } else if (ResponseChecker.isTokenExpired(rootJsonObj)) {
            updateTokenAndRetry(context, adSpace, publisherId, pkgName, osType, callback);
        } else {
            notifyResult(false, "sdk request init error", callback);
        }
        return false;
    }

    private static boolean isInitExpired(Context context) {
        // Holds an absolute time in milliseconds, written by parseInitResponse as the current time
        // plus cache_tm minutes.
        long timestamp = Prefs.getLong(context, "ChestInit", "init_timestamp");

        return System.currentTimeMillis() > timestamp;
    }

    private static void notifyResult(final boolean success, final String msg,
                                     final ResultCallback callback) {
        // The callback is posted to the main thread whichever thread calls this method. A null
        // callback turns the posted task into a no-op.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (success && callback != null) {
                    callback.onResult(true, msg);
                } else if (callback != null) {
                    callback.onResult(false, msg);
                }
            }
        });
    }

    /**
     * Reads the shared table filled by parseInitResponse, so a value changes when a later init
     * reply is applied.
     */
    public static String getKey(String name) {
        return appKeys.get(name);
    }

    /**
     * Clears only the "ChestAds" preference group. The token, init config and expiry live under
     * "ChestInit" and are kept.
     */
    public static void clearAdCache(Context context) {
        Prefs.clear(context, "ChestAds");
    }
}
