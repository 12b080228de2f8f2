/*
 * Singleton that writes every event through Logger as a name followed by its parameters; both
 * trackEvent overloads go through track.
 */
package com.ad.sdk.analytics;

import android.content.Context;

import com.ad.sdk.util.Logger;

/**
 * 事件打点：每个事件连同其 key=value 参数经 Logger 记录
 */
public class EventTracker {
    private static final String TAG = "f";

    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void init(Context context) {
        Logger.info(TAG, "init", "event tracking started for " + context.getPackageName());
    }

    public void trackEvent(String name) {
        track(name, new String[0]);
    }

    public void trackEvent(String name, String[] keys, String... values) {
        track(name, keys, values);
    }

    /**
     * Keys are paired with values in order, e.g. {"a", "b"} with "1", "2" gives a=1, b=2.
     */
    public void track(String name, String[] keys, String... values) {
        StringBuilder params = new StringBuilder();
        // Pairs only up to the shorter array, so keys {"a", "b"} with the single value "1" give
        // "a=1".
        for (int i = 0; i < Math.min(keys.length, values.length); i++) {
            // A comma goes before every pair except the first.
            params.append(i == 0 ? "" : ", ").append(keys[i]).append('=').append(values[i]);
        }
        Logger.info(TAG, "event", name + " {" + params + "}");
    }
}
