package com.easemob.exceptions;

/**
 * 替身：环信聊天 SDK 的 com.easemob.exceptions.EaseMobException（聊天服务拒绝一次操作时抛出）。
 */
public class EaseMobException extends Exception {

    public EaseMobException(String message) {
        super(message);
    }
}
