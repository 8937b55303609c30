package cn.jpush.android.api;

import java.util.Set;

/**
 * 替身：极光推送 SDK 的 cn.jpush.android.api.TagAliasCallback（设置别名和标签的结果，code 0 为成功）。
 */
public interface TagAliasCallback {

    void gotResult(int code, String alias, Set<String> tags);
}
