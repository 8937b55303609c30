package com.easemob.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.easemob.EMCallBack;
import com.easemob.chat.EMCallStateChangeListener.CallError;
import com.easemob.chat.EMCallStateChangeListener.CallState;
import com.easemob.exceptions.EaseMobException;

/**
 * 替身：环信聊天 SDK 的 com.easemob.chat.EMChatManager。一个进程内、只存在内存中的聊天服务：
 * 登录、连接监听、每个帐号各自的会话（按用户或群 id）、发送和保存消息、语音通话的状态。
 * 发出的消息像聊天服务那样送到接收方（群聊送到除发送方以外的每个成员）的会话里，成为未读的收到的消息；
 * 应用服务器经它发的透传（CMD）消息以有序广播逐条送给登录着的接收方，不在线的留到他登录、应用初始化之后。
 * 回调都在调用者的线程上同步执行。
 */
public class EMChatManager {

    private static final String CMD_MESSAGE_ACTION = "easemob.cmdmsg";
    private static final String INCOMING_VOICE_CALL_ACTION = "easemob.incomingvoicecall.invite";

    private static final EMChatManager instance = new EMChatManager();

    private String currentUser;
    private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    /** 每个帐号的会话，以帐号为键 */
    private final Map<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
    /** 还没送出的透传消息，以接收方帐号为键 */
    private final Map<String, List<EMMessage>> cmdMessages = new HashMap<String, List<EMMessage>>();
    /** 应用已调用 EMChat.setAppInited */
    private boolean appInited;
    /** 一条透传消息的广播正在送出 */
    private boolean sendingCmd;

    private final List<EMCallStateChangeListener> callListeners = new ArrayList<EMCallStateChangeListener>();
    private CallState callState = CallState.IDLE;
    private boolean comingCall;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /** 用户名和密码都不为空时登录成功，该用户成为当前用户 */
    public void login(String username, String password, EMCallBack callback) {
        // The real SDK checks the password with the chat server and calls back on another thread;
        // here any non-empty pair logs in at once.
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            callback.onError(-1, "invalid username or password");
            return;
        }
        synchronized (this) {
            currentUser = username;
            appInited = false;
        }
        callback.onSuccess();
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
            listener.onConnected();
        }
    }

    /**
     * The real logout also closes the connection to the chat server; here only the login state is
     * cleared, and the waiting pass-through messages stay queued.
     */
    public synchronized void logout() {
        currentUser = null;
        appInited = false;
        sendingCmd = false;
    }

    /** 当前登录用户，未登录时为 null */
    public String getCurrentUser() {
        return currentUser;
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** 替身里只有服务端一方会做的事：断开连接（error 含 "conflict" 表示帐号在别处登录） */
    public void notifyDisconnected(String error) {
        for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
            listener.onDisConnected(error);
        }
    }

    public void activityResumed() {
    }

    /** 全部会话，以用户或群 id 为键 */
    public Hashtable<String, EMConversation> getAllConversations() {
        return conversationsOf(currentUser);
    }

    private synchronized Hashtable<String, EMConversation> conversationsOf(String user) {
        Hashtable<String, EMConversation> table = conversations.get(user);
        if (table == null) {
            table = new Hashtable<String, EMConversation>();
            conversations.put(user, table);
        }
        return table;
    }

    /** 取会话，没有时新建一个空会话 */
    public EMConversation getConversation(String username) {
        return conversationOf(currentUser, username);
    }

    private synchronized EMConversation conversationOf(String user, String username) {
        EMConversation conversation = conversationsOf(user).get(username);
        if (conversation == null) {
            conversation = new EMConversation(username, EMGroupManager.getInstance().getGroup(username) != null);
            conversationsOf(user).put(username, conversation);
        }
        return conversation;
    }

    public boolean deleteConversation(String username) {
        return getAllConversations().remove(username) != null;
    }

    public boolean deleteConversation(String username, boolean isGroup) {
        return deleteConversation(username);
    }

    /** 清空会话的消息，会话本身保留 */
    public boolean clearConversation(String username) {
        EMConversation conversation = getAllConversations().get(username);
        if (conversation == null) {
            return false;
        }
        conversation.clear();
        return true;
    }

    /** 把消息存进它所属的会话：发出的和群聊的按接收方，收到的单聊按发送方 */
    public void saveMessage(EMMessage message) {
        String id = message.direct == EMMessage.Direct.SEND
                || message.getChatType() == EMMessage.ChatType.GroupChat ? message.getTo() : message.getFrom();
        getConversation(id).addMessage(message);
    }

    /** 按消息 id 在全部会话中查找，找不到时为 null */
    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** 发送消息：存进接收方的会话并送给对方，标为已发送后回调；未登录或没有接收方时标为失败 */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        try {
            sendMessage(message);
        } catch (EaseMobException e) {
            callback.onError(-1, e.getMessage());
            return;
        }
        callback.onSuccess();
    }

    public void sendMessage(EMMessage message) throws EaseMobException {
        if (currentUser == null || message.getTo() == null) {
            message.status = EMMessage.Status.FAIL;
            throw new EaseMobException(currentUser == null ? "not logged in" : "no receiver");
        }
        getConversation(message.getTo()).addMessage(message);
        message.status = EMMessage.Status.SUCCESS;
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        EMGroup toGroup = group ? EMGroupManager.getInstance().getGroup(message.getTo()) : null;
        List<String> receivers = group ? (toGroup == null ? Collections.<String>emptyList() : toGroup.getMembers())
                : Collections.singletonList(message.getTo());
        for (String receiver : receivers) {
            if (!receiver.equals(message.getFrom())) {
                conversationOf(receiver, group ? message.getTo() : message.getFrom()).addMessage(message.receivedCopy());
            }
        }
    }

    /**
     * 替身里只有服务端一方会做的事：应用服务器经聊天服务给帐号 to 发透传消息（action 为命令，
     * attributes 为扩展属性）。to 登录着且应用已初始化时马上送出，否则留到那时。
     */
    public synchronized void sendCmdMessage(String to, String action, Map<String, String> attributes) {
        EMMessage message = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
        message.setTo(to);
        message.addBody(new CmdMessageBody(action));
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            message.setAttribute(attribute.getKey(), attribute.getValue());
        }
        List<EMMessage> waiting = cmdMessages.get(to);
        if (waiting == null) {
            waiting = new ArrayList<EMMessage>();
            cmdMessages.put(to, waiting);
        }
        waiting.add(message);
        sendCmdMessages();
    }

    synchronized void appInited() {
        appInited = true;
        sendCmdMessages();
    }

    /** 在主线程上以有序广播送出留给当前用户的下一条透传消息；它的接收者运行之后再送下一条 */
    private synchronized void sendCmdMessages() {
        final List<EMMessage> waiting = cmdMessages.get(currentUser);
        if (!appInited || sendingCmd || waiting == null || waiting.isEmpty()) {
            return;
        }
        sendingCmd = true;
        final EMMessage message = waiting.remove(0);
        final Context context = EMChat.getInstance().getAppContext();
        final Handler main = new Handler(context.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                context.sendOrderedBroadcast(new Intent(CMD_MESSAGE_ACTION).putExtra("message", message), null);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (EMChatManager.this) {
                            sendingCmd = false;
                            sendCmdMessages();
                        }
                    }
                });
            }
        });
    }

    /** 透传（CMD）消息广播的 action，广播里 "message" 为 EMMessage */
    public String getCmdMessageBroadcastAction() {
        return CMD_MESSAGE_ACTION;
    }

    /** 来电广播的 action，广播里 "from" 为主叫方 */
    public String getIncomingVoiceCallBroadcastAction() {
        return INCOMING_VOICE_CALL_ACTION;
    }

    public void addVoiceCallStateChangeListener(EMCallStateChangeListener listener) {
        callListeners.add(listener);
    }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        callListeners.remove(listener);
    }

    /** 呼叫 username；已在通话中或未登录时抛出 EaseMobException */
    public void makeVoiceCall(String username) throws EaseMobException {
        if (currentUser == null || callState != CallState.IDLE) {
            throw new EaseMobException("cannot make a call now");
        }
        comingCall = false;
        changeCallState(CallState.CONNECTING, CallError.ERROR_NONE);
    }

    /** 替身里只有服务端一方会做的事：from 打来电话，发出来电广播 */
    public void receiveVoiceCall(Context context, String from) {
        if (callState != CallState.IDLE) {
            return;
        }
        comingCall = true;
        changeCallState(CallState.CONNECTING, CallError.ERROR_NONE);
        context.sendBroadcast(new Intent(INCOMING_VOICE_CALL_ACTION).putExtra("from", from));
    }

    /** 接听来电；没有待接的来电时抛出 EaseMobException */
    public void answerCall() throws EaseMobException {
        checkComingCall();
        changeCallState(CallState.ACCEPTED, CallError.ERROR_NONE);
    }

    /** 拒接来电；没有待接的来电时抛出 EaseMobException */
    public void rejectCall() throws EaseMobException {
        checkComingCall();
        changeCallState(CallState.DISCONNNECTED, CallError.REJECTED);
        callState = CallState.IDLE;
    }

    /** 挂断；没有通话时抛出 EaseMobException */
    public void endCall() throws EaseMobException {
        if (callState == CallState.IDLE) {
            throw new EaseMobException("no call in progress");
        }
        changeCallState(CallState.DISCONNNECTED, CallError.ERROR_NONE);
        callState = CallState.IDLE;
    }

    private void checkComingCall() throws EaseMobException {
        if (!comingCall || callState != CallState.CONNECTING) {
            throw new EaseMobException("no incoming call");
        }
    }

    private void changeCallState(CallState state, CallError error) {
        callState = state;
        for (EMCallStateChangeListener listener : new ArrayList<EMCallStateChangeListener>(callListeners)) {
            listener.onCallStateChanged(state, error);
        }
    }
}
