package com.umeng.analytics;

/**
 * 替身：友盟统计 SDK 的 com.umeng.analytics.AnalyticsConfig。不做统计，调用什么也不做。
 */
public class AnalyticsConfig {

    public static void enableEncrypt(boolean enable) {
    }
}
