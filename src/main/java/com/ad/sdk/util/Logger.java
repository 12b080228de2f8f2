/*
 * Writes log lines to android.util.Log under the caller's tag, formatted as "category: message",
 * with one method per priority.
 */
package com.ad.sdk.util;

import android.util.Log;

/**
 * 日志，按 tag 与分类输出到 android.util.Log
 */
public class Logger {

    /**
     * 播放器日志
     */
    public static void log(String tag, String category, String message) {
        // log adds nothing of its own: its lines go out at info priority, identical to those
        // written by info.
        info(tag, category, message);
    }

    public static void info(String tag, String category, String message) {
        Log.i(tag, category + ": " + message);
    }

    public static void debug(String tag, String category, String message) {
        Log.d(tag, category + ": " + message);
    }

    public static void warn(String tag, String category, String message) {
        Log.w(tag, category + ": " + message);
    }

    public static void error(String tag, String category, String message) {
        Log.e(tag, category + ": " + message);
    }
}
