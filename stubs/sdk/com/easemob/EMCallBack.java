package com.easemob;

/**
 * 替身：环信聊天 SDK 的 com.easemob.EMCallBack（登录、发送消息的回调）。
 * 替身里的回调都在调用者的线程上同步执行。
 */
public interface EMCallBack {

    void onSuccess();

    void onProgress(int progress, String status);

    void onError(int code, String message);
}
