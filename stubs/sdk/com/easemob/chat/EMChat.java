package com.easemob.chat;

import android.content.Context;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMChat（SDK 的初始化）。记下应用的 Context；应用在注册好
 * 接收者之后调用 setAppInited，聊天服务此后才送出透传消息的广播（之前到的留着）。
 */
public class EMChat {

    private static final EMChat instance = new EMChat();

    private Context appContext;

    private EMChat() {
    }

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Real init also starts the SDK's connection; this one keeps only the context.
        appContext = context.getApplicationContext();
    }

    /** 界面已初始化，接收者已注册：送出留给当前用户的透传消息 */
    public void setAppInited() {
        EMChatManager.getInstance().appInited();
    }

    Context getAppContext() {
        return appContext;
    }
}
