package com.easemob.chat;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMCallStateChangeListener（语音通话状态的变化）。
 */
public interface EMCallStateChangeListener {

    /**
     * The real SDK has more states.
     */
    enum CallState {
        IDLE, CONNECTING, ACCEPTED, DISCONNNECTED
    }

    enum CallError {
        ERROR_NONE, REJECTED
    }

    void onCallStateChanged(CallState callState, CallError error);
}
