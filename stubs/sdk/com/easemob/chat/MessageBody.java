package com.easemob.chat;

import android.os.Parcelable;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.MessageBody，各种消息体的共同父类。
 * 消息体随 EMMessage 放进 Intent，所以是 Parcelable。
 */
public abstract class MessageBody implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
