package com.easemob.chat;

import java.util.UUID;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.easemob.exceptions.EaseMobException;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMMessage（一条聊天消息：类型、方向、状态、
 * 单聊/群聊、收发双方、消息体和字符串扩展属性）。Parcelable，可放进 Intent。
 */
public class EMMessage implements Parcelable {

    public enum Type {
        TXT, IMAGE, LOCATION, VOICE, FILE, CMD
    }

    public enum Direct {
        SEND, RECEIVE
    }

    public enum Status {
        SUCCESS, FAIL, INPROGRESS, CREATE
    }

    public enum ChatType {
        Chat, GroupChat
    }

    public Direct direct;
    public Status status;

    private Type type;
    private ChatType chatType = ChatType.Chat;
    private String from;
    private String to;
    private String msgId;
    private long msgTime;
    private MessageBody body;
    private Bundle attributes = new Bundle();

    private EMMessage(Type type, Direct direct) {
        this.type = type;
        this.direct = direct;
        this.msgId = UUID.randomUUID().toString();
        this.msgTime = System.currentTimeMillis();
    }

    /** 要发送的消息：发送方为当前登录用户 */
    public static EMMessage createSendMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.SEND);
        message.status = Status.CREATE;
        message.from = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** 收到的消息 */
    public static EMMessage createReceiveMessage(Type type) {
        EMMessage message = new EMMessage(type, Direct.RECEIVE);
        message.status = Status.SUCCESS;
        message.to = EMChatManager.getInstance().getCurrentUser();
        return message;
    }

    /** 聊天服务送给接收方的副本：同一条消息，收到的、已送达的 */
    EMMessage receivedCopy() {
        EMMessage copy = new EMMessage(type, Direct.RECEIVE);
        copy.status = Status.SUCCESS;
        copy.chatType = chatType;
        copy.from = from;
        copy.to = to;
        copy.msgId = msgId;
        copy.msgTime = msgTime;
        copy.body = body;
        copy.attributes = new Bundle(attributes);
        return copy;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    /** 接收方：用户 id，群聊时为群 id */
    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    /** 设置接收方，同 setTo */
    public void setReceipt(String to) {
        this.to = to;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public void addBody(MessageBody body) {
        this.body = body;
    }

    /**
     * The real SDK also has int and boolean attributes; this stub keeps strings only.
     */
    public void setAttribute(String key, String value) {
        attributes.putString(key, value);
    }

    /** 没有该属性时抛出 EaseMobException */
    public String getStringAttribute(String key) throws EaseMobException {
        String value = attributes.getString(key);
        if (value == null) {
            throw new EaseMobException("attribute " + key + " not found");
        }
        return value;
    }

    /** 没有该属性时返回 def */
    public String getStringAttribute(String key, String def) {
        String value = attributes.getString(key);
        return value == null ? def : value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeString(direct.name());
        dest.writeString(status == null ? null : status.name());
        dest.writeString(chatType.name());
        dest.writeString(from);
        dest.writeString(to);
        dest.writeString(msgId);
        dest.writeLong(msgTime);
        dest.writeParcelable(body, flags);
        dest.writeBundle(attributes);
    }

    public static final Parcelable.Creator<EMMessage> CREATOR = new Parcelable.Creator<EMMessage>() {
        public EMMessage createFromParcel(Parcel in) {
            EMMessage message = new EMMessage(Type.valueOf(in.readString()), Direct.valueOf(in.readString()));
            String status = in.readString();
            message.status = status == null ? null : Status.valueOf(status);
            message.chatType = ChatType.valueOf(in.readString());
            message.from = in.readString();
            message.to = in.readString();
            message.msgId = in.readString();
            message.msgTime = in.readLong();
            message.body = in.readParcelable(MessageBody.class.getClassLoader());
            message.attributes = in.readBundle(EMMessage.class.getClassLoader());
            return message;
        }

        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };
}
