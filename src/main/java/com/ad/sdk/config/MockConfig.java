/*
 * Global static fields; they must be set before getAdConfig runs.
 */
package com.ad.sdk.config;

/**
 * 本地广告配置：enabled 时 getAdConfig 先从 adConfigJson 取广告位，格式与 reqAd 的应答相同，
 * 其中没有的广告位仍走网络请求
 */
public class MockConfig {
    public static boolean enabled = false;
    public static String adConfigJson = "";
}
