package com.ad.sdk.util;

import android.util.Log;

/**
 * 播放器日志
 */
public class Logger {

    public static void log(String tag, String category, String message) {
        Log.i(tag, category + ": " + message);
    }
}
