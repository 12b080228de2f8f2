/*
 * Maps AppLovin MAX error codes to short Chinese descriptions and formats a code with its
 * description for logs and analytics events.
 */
package com.ad.sdk.ad.format;

import java.util.HashMap;

public class MaxErrorCodes {

    /**
     * Initial capacity 8 matches the eight codes put in below.
     */
    public static HashMap<Integer, String> ERROR_MESSAGES = new HashMap<>(8);

    static {
        ERROR_MESSAGES.put(-1, "中介网络SDK之一发生未指定的错误");

        ERROR_MESSAGES.put(204, "当前没有广告可用于您的设备");
        ERROR_MESSAGES.put(-102, "广告请求超时（通常是由于连接不良）");
        ERROR_MESSAGES.put(-103, "设备未连接到互联网（例如飞行模式）");
        ERROR_MESSAGES.put(-2051, "设备未连接到VPN或VPN连接无法正常工作（仅中国用户）");
        ERROR_MESSAGES.put(-5001, "广告由于各种原因（例如，无法投放网络）而无法加载");
        ERROR_MESSAGES.put(-5201, "AppLovin MAX SDK发生内部状态错误");
        ERROR_MESSAGES.put(-5601,
                "在ActivityAppLovin MAX SDK尝试重新加载过期的广告时，提供的实例已被垃圾回收");
    }

    /**
     * describeError(-102) gives "-102", a colon and the stored timeout text. An unmapped code such
     * as 9 gives just "9".
     */
    public static String describeError(int errorCode) {
        String errorString = String.valueOf(errorCode);
        if (ERROR_MESSAGES.containsKey(errorCode) && ERROR_MESSAGES.get(errorCode) != null) {
            errorString += ": " + ERROR_MESSAGES.get(errorCode);
        }
        return errorString;
    }
}
