package com.easemob.chat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.CmdMessageBody（透传命令消息体，action 为命令名）。
 */
public class CmdMessageBody extends MessageBody {

    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(action);
    }

    public static final Parcelable.Creator<CmdMessageBody> CREATOR = new Parcelable.Creator<CmdMessageBody>() {
        public CmdMessageBody createFromParcel(Parcel in) {
            return new CmdMessageBody(in.readString());
        }

        public CmdMessageBody[] newArray(int size) {
            return new CmdMessageBody[size];
        }
    };
}
