/*
 * Builds the JSON strings the SDK sends or hands on. buildAppParams holds the package, app
 * version, API level, SDK version and user id. buildInitParams returns that object as it is.
 * buildRequestParams adds the attribution fields to it. buildAdConfigParams builds the ad config
 * request from its arguments. The static fields are read when a build call runs, so they must be
 * set before it. A JSONException is logged, and the fields put so far are still returned.
 */
package com.ad.sdk.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ad.sdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求参数
 */
public class RequestBuilder {
    private static final String TAG = "r";

    /**
     * Read by buildAppParams and stays empty until it is set.
     */
    public static String userIdentifier = "";
    // AppsFlyer 归因数据，init 成功前写入
    public static String appsFlyerCampaign = "";
    public static String mediaSource = "";
    public static String adSetName = "";
    public static String adSetId = "";
    public static String campaignId = "";

    public static String getSdkVersion() {
        return "2.2.4";
    }

    public static String buildInitParams(Context context) {
        return buildAppParams(context).toString();
    }

    public static String buildAdConfigParams(String token, String adSpace, String publisherId,
                                             String pkgName, String osType) {
        JSONObject params = new JSONObject();
        try {
            params.put("token", token)
                    .put("ad_space", adSpace)
                    .put("publisher_id", publisherId)
                    .put("pkg_name", pkgName)
                    .put("os_type", osType);
        } catch (JSONException e) {
            Logger.error(TAG, "REQUEST", "buildAdConfigParams: " + e.getMessage());
        }
        return params.toString();
    }

    /**
     * The app's parameters plus the attribution fields, as handed to the game on init.
     */
    public static String buildRequestParams(Context context) {
        JSONObject params = buildAppParams(context);
        try {
            params.put("campaign", appsFlyerCampaign)
                    .put("media_source", mediaSource)
                    .put("adset", adSetName)
                    .put("adset_id", adSetId)
                    .put("campaign_id", campaignId);
        } catch (JSONException e) {
            Logger.error(TAG, "REQUEST", "buildRequestParams: " + e.getMessage());
        }
        return params.toString();
    }

    private static JSONObject buildAppParams(Context context) {
        JSONObject params = new JSONObject();
        try {
            // os_version is the API level as a string. A null versionName removes the app_version
            // key, since org.json drops a key whose value is null.
            params.put("package", context.getPackageName())
                    .put("app_version", getAppVersion(context))
                    .put("os_version", String.valueOf(Build.VERSION.SDK_INT))
                    .put("sdk_version", getSdkVersion())
                    .put("user_id", userIdentifier);
        } catch (JSONException e) {
            Logger.error(TAG, "REQUEST", "buildAppParams: " + e.getMessage());
        }
        return params;
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version.
            return "";
        }
    }
}
