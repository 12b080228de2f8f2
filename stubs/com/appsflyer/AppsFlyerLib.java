// Stand-in for AppsFlyer (com.appsflyer.*): only the members this library calls; answers organic conversion data on the main looper.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String devKey;
    private volatile AppsFlyerConversionListener listener;
    private volatile boolean debugLog;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    public void startTracking(Context context) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AppsFlyerConversionListener current = listener;
            if (debugLog) {
                Log.d("AppsFlyer", "startTracking, listener " + (current != null ? "set" : "absent"));
            }
            if (current == null) {
                return;
            }
            String key = devKey;
            if (key == null || key.isEmpty()) {
                current.onConversionDataFail("dev key is empty");
                return;
            }
            // Always the same organic answer, whereas the real library fetches conversion data
            // from AppsFlyer's servers.
            Map<String, Object> data = new HashMap<>();
            data.put("af_status", "Organic");
            data.put("af_message", "organic install");
            data.put("is_first_launch", true);
            current.onConversionDataSuccess(data);
        });
    }

    public void unregisterConversionListener() {
        listener = null;
    }
}
