package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMConversation（与一个用户或一个群的会话：
 * 按先后保存的消息和未读数）。
 */
public class EMConversation {

    private final String userName;
    private boolean isGroup;
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private int unreadMsgCount;

    EMConversation(String userName, boolean isGroup) {
        this.userName = userName;
        this.isGroup = isGroup;
    }

    /** 会话 id：对方用户 id 或群 id */
    public String getUserName() {
        return userName;
    }

    public boolean getIsGroup() {
        return isGroup;
    }

    public boolean isGroup() {
        return isGroup;
    }

    /** 全部消息，按加入的先后 */
    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /** 最后一条消息，没有消息时为 null */
    public EMMessage getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    public int getUnreadMsgCount() {
        return unreadMsgCount;
    }

    /** 标为已读 */
    public void resetUnreadMsgCount() {
        unreadMsgCount = 0;
    }

    public int getMsgCount() {
        return messages.size();
    }

    /** 加入一条消息；收到的消息计入未读，已在会话中的消息不重复加入 */
    public void addMessage(EMMessage message) {
        if (messages.contains(message)) {
            return;
        }
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            isGroup = true;
        }
        messages.add(message);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            unreadMsgCount++;
        }
    }

    EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (msgId.equals(message.getMsgId())) {
                return message;
            }
        }
        return null;
    }

    void clear() {
        messages.clear();
        unreadMsgCount = 0;
    }
}
