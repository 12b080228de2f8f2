/*
 * Wraps private SharedPreferences files named by the caller. Every call opens the file again by
 * name, and writes use apply, so readers in this process see the new value at once while the disk
 * write finishes in the background.
 */
package com.ad.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写，按文件名区分；缺省时 getString 返回 ""，getLong 返回 0
 */
public class Prefs {

    private static SharedPreferences get(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String file, String key) {
        return get(context, file).getString(key, "");
    }

    public static long getLong(Context context, String file, String key) {
        return get(context, file).getLong(key, 0);
    }

    public static void putString(Context context, String file, String key, String value) {
        get(context, file).edit().putString(key, value).apply();
    }

    public static void putLong(Context context, String file, String key, long value) {
        get(context, file).edit().putLong(key, value).apply();
    }

    /**
     * Removes every key in that one file; other files are untouched.
     */
    public static void clear(Context context, String file) {
        get(context, file).edit().clear().apply();
    }
}
