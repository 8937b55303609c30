package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;

/**
 * 替身：极光推送 SDK 的 cn.jpush.android.api.JPushInterface。不连接推送服务：
 * 初始化和设置什么也不做，设置别名和标签总是成功；常量是接收自定义消息的广播所用的名字。
 */
public class JPushInterface {

    /** 自定义消息广播的 action */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** 自定义消息的内容 */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    /** 自定义消息的 id */
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void resumePush(Context context) {
    }

    public static void setLatestNotificationNumber(Context context, int maxNum) {
    }

    /** 在调用者的线程上回调 code 0 和所给的别名、标签 */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, TagAliasCallback callback) {
        // The real SDK reports the push server's answer later, on another thread, and that answer
        // may be a failure.
        callback.gotResult(0, alias, tags);
    }
}
