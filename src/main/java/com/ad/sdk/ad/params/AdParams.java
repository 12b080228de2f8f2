package com.ad.sdk.ad.params;

/**
 * 广告参数基类
 * 各种广告类型的参数
 */
public class AdParams {
}
