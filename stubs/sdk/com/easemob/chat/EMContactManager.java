package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

import com.easemob.exceptions.EaseMobException;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMContactManager。黑名单保存在进程内的内存中；
 * 好友关系在应用服务器上，替身不另存。
 */
public class EMContactManager {

    private static final EMContactManager instance = new EMContactManager();

    private final List<String> blackList = new ArrayList<String>();

    private EMContactManager() {
    }

    public static EMContactManager getInstance() {
        return instance;
    }

    /** 删除好友；未登录时抛出 EaseMobException */
    public void deleteContact(String username) throws EaseMobException {
        // The real SDK removes the friend on the server; here only the login is checked and
        // nothing changes.
        checkLogin();
    }

    /** 把用户加入黑名单，both 在替身里不区分 */
    public synchronized void addUserToBlackList(String username, boolean both) throws EaseMobException {
        checkLogin();
        if (!blackList.contains(username)) {
            blackList.add(username);
        }
    }

    public synchronized void deleteUserFromBlackList(String username) throws EaseMobException {
        checkLogin();
        blackList.remove(username);
    }

    public synchronized List<String> getBlackListUsernames() {
        return new ArrayList<String>(blackList);
    }

    public synchronized List<String> getBlackListUsernamesFromServer() throws EaseMobException {
        checkLogin();
        return new ArrayList<String>(blackList);
    }

    private void checkLogin() throws EaseMobException {
        if (EMChatManager.getInstance().getCurrentUser() == null) {
            throw new EaseMobException("not logged in");
        }
    }
}
