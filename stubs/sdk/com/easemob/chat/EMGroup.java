package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMGroup（一个群：id、名称、群主和成员）。
 */
public class EMGroup {

    private final String groupId;
    private final String groupName;
    private final String owner;
    private final boolean allowInvites;
    private final List<String> members = new ArrayList<String>();

    EMGroup(String groupId, String groupName, String owner, boolean allowInvites) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.owner = owner;
        this.allowInvites = allowInvites;
        members.add(owner);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    /** 成员，含群主 */
    public List<String> getMembers() {
        return members;
    }

    boolean isAllowInvites() {
        return allowInvites;
    }

    void addMembers(String[] newMembers) {
        for (String member : newMembers) {
            if (!members.contains(member)) {
                members.add(member);
            }
        }
    }
}
