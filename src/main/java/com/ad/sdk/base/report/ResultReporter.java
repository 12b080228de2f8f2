/*
 * Logs an sdk_result event with the result, code and message through EventTracker.
 */
package com.ad.sdk.base.report;

import com.ad.sdk.analytics.EventTracker;

/**
 * 结果上报：加载与播放结果，result 1 成功 0 失败，code 为调用方传入的值
 */
public class ResultReporter {

    public static void report(int result, int code, String message) {
        EventTracker.getInstance().track("sdk_result", new String[]{"result", "code", "message"},
                String.valueOf(result), String.valueOf(code), message);
    }
}
