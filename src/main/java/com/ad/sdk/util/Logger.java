package com.ad.sdk.util;

/**
 * 播放器日志
 */
public class Logger {

    public static void log(String tag, String category, String message) {
        Logger2.info(tag, category, message);
    }
}
