package com.easemob.chat;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.ConnectionListener（与聊天服务的连接状态）。
 */
public interface ConnectionListener {

    void onConnected();

    /** error 含 "conflict" 表示同一帐号在别处登录 */
    void onDisConnected(String error);

    void onReConnected();

    void onReConnecting();

    void onConnecting(String progress);
}
