package com.easemob.chat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.easemob.exceptions.EaseMobException;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMGroupManager。群保存在进程内的内存中，
 * "本地"与"服务器"是同一份；应用服务器的群由它经 createGroup 建。
 */
public class EMGroupManager {

    private static final EMGroupManager instance = new EMGroupManager();

    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    private long lastGroupId = System.currentTimeMillis();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** 建私有群，当前用户为群主，群 id 新生成；未登录时抛出 EaseMobException */
    public synchronized EMGroup createPrivateGroup(String groupName, String desc, String[] members,
            boolean allowInvites) throws EaseMobException {
        String owner = currentUser();
        // The real service assigns the group id; here ids count up from the start time in
        // milliseconds, and desc is dropped.
        EMGroup group = new EMGroup(String.valueOf(++lastGroupId), groupName, owner, allowInvites);
        group.addMembers(members);
        groups.put(group.getGroupId(), group);
        return group;
    }

    /** 替身里只有服务端一方会做的事：应用服务器经聊天服务建群，群 id 由它给出；已有该群时替换 */
    public synchronized EMGroup createGroup(String groupId, String groupName, String owner, String[] members) {
        EMGroup group = new EMGroup(groupId, groupName, owner, true);
        group.addMembers(members);
        groups.put(groupId, group);
        return group;
    }

    /** 群主把用户加进群 */
    public synchronized void addUsersToGroup(String groupId, String[] newMembers) throws EaseMobException {
        currentUser();
        getGroupFromServer(groupId).addMembers(newMembers);
    }

    /** 群成员邀请用户进群；群不许成员邀请时只有群主可以 */
    public synchronized void inviteUser(String groupId, String[] newMembers, String reason)
            throws EaseMobException {
        String user = currentUser();
        EMGroup group = getGroupFromServer(groupId);
        if (!group.isAllowInvites() && !user.equals(group.getOwner())) {
            throw new EaseMobException("only the owner can invite to group " + groupId);
        }
        group.addMembers(newMembers);
    }

    /** 本地的群，没有时为 null */
    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    /** 没有该群时抛出 EaseMobException */
    public synchronized EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            throw new EaseMobException("group " + groupId + " not found");
        }
        return group;
    }

    /** 当前用户所在（作为群主或成员）的群 */
    public synchronized List<EMGroup> getGroupsFromServer() throws EaseMobException {
        String user = currentUser();
        List<EMGroup> result = new ArrayList<EMGroup>();
        for (EMGroup group : groups.values()) {
            if (group.getMembers().contains(user)) {
                result.add(group);
            }
        }
        return result;
    }

    public synchronized void createOrUpdateLocalGroup(EMGroup group) {
        groups.put(group.getGroupId(), group);
    }

    private String currentUser() throws EaseMobException {
        String user = EMChatManager.getInstance().getCurrentUser();
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        return user;
    }
}
