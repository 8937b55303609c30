package com.umeng.analytics;

import android.content.Context;

/**
 * 替身：友盟统计 SDK 的 com.umeng.analytics.MobclickAgent。不做统计，各调用什么也不做。
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String pageName) {
    }

    public static void onPageEnd(String pageName) {
    }

    public static void openActivityDurationTrack(boolean enable) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
