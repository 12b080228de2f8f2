/*
 * Static helpers for AdSdk: detecting an SDK version upgrade, keeping the AppsFlyer media source
 * across launches, reading attribution values and clearing a window flag on the held activity.
 * Version and media source are stored in the "ChestInit" preferences through Prefs.
 */
package com.ad.sdk.base;

import android.content.Context;
import android.view.WindowManager;

import com.ad.sdk.config.RequestBuilder;
import com.ad.sdk.util.Logger;
import com.ad.sdk.util.Prefs;

import java.util.Map;

public class SdkHelper {

    public static final String TAG = "b";


    // 检查sdk是否有升级，并记录本次版本号
    public static boolean isSdkUpgrade(Context context) {
        String version = Prefs.getString(context, "ChestInit", "sdk_version_str");
        String currentVersion = RequestBuilder.getSdkVersion();
        boolean isUpdate = isOlder(version, currentVersion);
        // The stored version is written only when the current one is newer, so after a downgrade
        // the higher stored value stays and no upgrade is reported.
        if (isUpdate) {
            Prefs.putString(context, "ChestInit", "sdk_version_str", currentVersion);
            Logger.info(TAG, "SDK-isSdkUpgrade", " sdk upgrade " + version + " to " + currentVersion);
        }
        return isUpdate;
    }

    // Compares dot-separated numbers in order; a missing or empty part counts as 0, so a version
    // never stored ("") is older.
    private static boolean isOlder(String version, String currentVersion) {
        // For example, "1.2" against "1.10" compares 2 with 10 and returns true, while "1.2"
        // against "1.2.0" ends equal and returns false. A non-numeric part makes parseInt throw
        // NumberFormatException.
        String[] old = version.split("\\.");
        String[] now = currentVersion.split("\\.");
        for (int i = 0; i < Math.max(old.length, now.length); i++) {
            int oldPart = i < old.length && !old[i].isEmpty() ? Integer.parseInt(old[i]) : 0;
            int nowPart = i < now.length && !now[i].isEmpty() ? Integer.parseInt(now[i]) : 0;
            if (oldPart != nowPart) {
                return oldPart < nowPart;
            }
        }
        return false;
    }

    /**
     * 保存mediaSource，为空时从缓存中获取
     */
    public static String getAndSaveMediaSource(Context context, String mediaSource) {
        // A non-empty value overwrites the cached one.
        if (!mediaSource.isEmpty()) {
            Prefs.putString(context, "ChestInit", "af_media_source", mediaSource);
            Logger.info(TAG, "SDK-getAndSaveMediaSource", "first get mediaSource:" + mediaSource);
            return mediaSource;
        } else {
            return getSavedMediaSource(context);
        }
    }

    public static String getSavedMediaSource(Context context) {
        String ads_media_source = Prefs.getString(context, "ChestInit", "af_media_source");
        Logger.info(TAG, "SDK-getSPMediaSource", "cache get mediaSource:" + ads_media_source);
        // "organic" is returned when nothing is cached.
        if (ads_media_source.isEmpty()) {
            ads_media_source = "organic";
        }
        return ads_media_source;
    }

    public static void clearActivityFlags() {
        // The activity must have been set with AdSdk.setActivity first; this line dereferences it
        // directly.
        AdSdk.getInstance().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }


    /**
     * 从归因数据中取值，不存在时返回默认值
     */
    public static String getConversionValue(Map<String, Object> conversionData, String key, String defaultValue) {
        // A null map returns this fixed marker string, not defaultValue.
        if (conversionData == null) {
            return "conversionData is null";
        }
        if (!conversionData.containsKey(key) || conversionData.get(key) == null) {
            return defaultValue;
        } else {
            return conversionData.get(key).toString();
        }
    }

}
