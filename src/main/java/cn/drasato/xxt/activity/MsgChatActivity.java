/*
 * Runs one conversation screen. It resolves the peer from the intent, loads the SDK conversation,
 * and lists its messages through an inner adapter that reads the conversation live, so refreshing
 * only needs notifyDataSetChanged. Sending adds the message to the conversation first, refreshes
 * at once, and refreshes again from the send callback on the UI thread, so the failure marker can
 * appear. Names and avatars come from a contact cache filled lazily through the contact service.
 * The conversation is fetched again in each onResume, and the static activityInstance points to
 * the newest chat screen until it is destroyed.
 */
package cn.drasato.xxt.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.EmojiParser;
import cn.drasato.xxt.utils.GroupCache;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天页面：单聊（extra "userId"，环信用户名）或群聊（"chatType" 为 2，"groupId" 为环信群 id）。
 * 显示会话的消息，发送文字和图片，长按消息转发，右上角进入聊天详情或群详情。
 */
public class MsgChatActivity extends BaseActivity implements View.OnClickListener {

    /** 单聊 */
    public static final int CHATTYPE_SINGLE = 1;
    /** 群聊 */
    public static final int CHATTYPE_GROUP = 2;

    /** 选择图片 */
    private static final int REQUEST_CODE_SELECT_PICTURE = 1;
    /** 离开群聊时返回给群聊列表（ContactGroupListActivity），列表重新加载 */
    private static final int RESULT_CODE_GROUP_CHAT = 5;
    /** 两条消息相隔超过 5 分钟时显示时间 */
    private static final long TIMESTAMP_INTERVAL = 5 * 60 * 1000;

    /** 当前打开的聊天页面，没有时为 null */
    public static MsgChatActivity activityInstance = null;

    /**
     * Decides the SDK chat type of sent messages, which details screen opens, and whether sender
     * nicknames show.
     */
    private int chatType;
    /** 对方的环信用户名或群 id */
    private String toChatUsername;
    private EMConversation conversation;

    private ListView listView;
    private EditText mEditTextContent;
    private MessageAdapter adapter;
    private DisplayImageOptions avatarOptions;
    private DisplayImageOptions pictureOptions;
    private ContactServiceImpl contactService;
    /** 自己的头像 */
    private String myAvatar;
    /** 按环信用户名缓存的联系人，查不到的也记下（值为 null） */
    private Map<String, Contact> contacts = new HashMap<String, Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        activityInstance = this;

        contactService = new ContactServiceImpl(this);
        XXTUser user = UserStoreUtil.getXXTUser(this);
        // With no stored user the avatar stays null, which avatarOptions renders as the default
        // image.
        myAvatar = user != null ? user.getIcon() : null;
        // Avatars fall back to the default drawable while loading, when empty, and on failure, and
        // are cached on disk. Chat pictures come from local files, so they are cached in memory
        // only.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).build();
        pictureOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_empty)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true).build();

        // A missing chatType means a single chat.
        chatType = getIntent().getIntExtra("chatType", CHATTYPE_SINGLE);
        if (chatType == CHATTYPE_GROUP) {
            toChatUsername = getIntent().getStringExtra("groupId");
            // The result is set up front so it reaches the caller however the screen is closed.
            setResult(RESULT_CODE_GROUP_CHAT);
        } else {
            toChatUsername = getIntent().getStringExtra("userId");
            // 联系人资料页的"发消息"传来不带 "okay" 的环信 id
            if (toChatUsername != null && !toChatUsername.startsWith("okay")) {
                // For example, "123" becomes "okay123". Ids that already carry the prefix are
                // kept, so it is never doubled.
                toChatUsername = "okay" + toChatUsername;
            }
        }
        // The adapter reads messages from this object on every call, so it must be set before the
        // adapter is attached.
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);

        ((TextView) findViewById(R.id.name)).setText(getChatName());
        mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.btn_send).setOnClickListener(this);
        findViewById(R.id.btn_picture).setOnClickListener(this);
        findViewById(R.id.container_to_group).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.list);
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final EMMessage message = adapter.getItem(position);
                // Returning false leaves the long press unhandled for messages that cannot be
                // forwarded; true below consumes it.
                if (!canForward(message)) {
                    return false;
                }
                new AlertDialog.Builder(MsgChatActivity.this)
                        .setItems(new String[] { getString(R.string.forward) }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forwardMessage(message);
                            }
                        }).show();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 会话可能在别的页面被清空或删除，重新取一次
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        // Clears the unread count so MainActivity's badge drops when the user goes back to the
        // home screen.
        conversation.resetUnreadMsgCount();
        refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only if it still points here, since a newer chat screen may already
        // have replaced it.
        if (activityInstance == this) {
            activityInstance = null;
        }
    }

    /** 标题：好友的名字或群名 */
    private String getChatName() {
        // The name comes from the SDK's group first, then the local group cache, and finally the
        // raw group id.
        if (chatType == CHATTYPE_GROUP) {
            EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
            if (group != null) {
                return group.getGroupName();
            }
            Group okGroup = GroupCache.getInstance().getOkGroup().get(toChatUsername);
            return okGroup != null ? okGroup.getName() : toChatUsername;
        }
        return getNick(toChatUsername);
    }

    /** 用户的名字：本地联系人的名字，没有时为去掉 "okay" 的 id */
    private String getNick(String username) {
        Contact contact = getContact(username);
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            return contact.getName();
        }
        if (username != null && username.startsWith("okay")) {
            // Strips the four-character prefix; for example, "okay123" shows as "123".
            return username.substring(4);
        }
        return username;
    }

    private Contact getContact(String username) {
        // Uses containsKey rather than a null check, so an id the service cannot resolve is cached
        // as null and not looked up again on every row.
        if (!contacts.containsKey(username)) {
            contacts.put(username, contactService.getContact(username));
        }
        return contacts.get(username);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_send:
            String content = mEditTextContent.getText().toString();
            // Empty input is ignored, but whitespace-only text is still sent.
            if (content.length() > 0) {
                sendText(content);
                mEditTextContent.setText("");
            }
            break;
        case R.id.btn_picture:
            startActivityForResult(new Intent(this, ImageGridActivity.class), REQUEST_CODE_SELECT_PICTURE);
            break;
        case R.id.container_to_group:
            if (chatType == CHATTYPE_GROUP) {
                startActivity(new Intent(this, MsgGroupDetailsActivity.class).putExtra("groupId", toChatUsername));
            } else {
                startActivity(new Intent(this, MsgChatDetailsActivity.class).putExtra("userId", toChatUsername));
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any missing piece (cancel, no data, no "pics" list) sends nothing.
        if (requestCode == REQUEST_CODE_SELECT_PICTURE && resultCode == RESULT_OK && data != null) {
            ArrayList<String> pics = data.getStringArrayListExtra("pics");
            if (pics != null) {
                // Each selected path becomes its own image message, sent in list order.
                for (String path : pics) {
                    sendPicture(path);
                }
            }
        }
    }

    /** 发送文字消息 */
    private void sendText(String content) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        // Emoji are converted before sending; getText reverses this with demojizedText for
        // display.
        message.addBody(new TextMessageBody(EmojiParser.emojiText(content)));
        // The recipient is the user name for a single chat or the group id for a group chat.
        message.setReceipt(toChatUsername);
        sendMessage(message);
    }

    /** 发送图片消息 */
    private void sendPicture(String filePath) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
        if (chatType == CHATTYPE_GROUP) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        message.addBody(new ImageMessageBody(new File(filePath)));
        message.setReceipt(toChatUsername);
        sendMessage(message);
    }

    private void sendMessage(EMMessage message) {
        // Added to the conversation before sending, so it is listed immediately; the callbacks
        // refresh again once its status changes.
        conversation.addMessage(message);
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                // The send callback may run off the UI thread, so the refresh is posted rather
                // than called directly.
                refreshOnUiThread();
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String error) {
                refreshOnUiThread();
            }
        });
        refresh();
    }

    /** 文字（分享视频除外）和图片消息可以转发 */
    private boolean canForward(EMMessage message) {
        // Group change notices are never forwardable, whatever their type.
        if (isChangeMessage(message)) {
            return false;
        }
        if (message.getType() == EMMessage.Type.IMAGE) {
            return true;
        }
        // Text messages carrying a custom type attribute, such as shared videos, are excluded.
        return message.getType() == EMMessage.Type.TXT
                && message.getStringAttribute(Constant.CUSTOM_MSG_TYPE, null) == null;
    }

    /** 转发：选择好友后由 ContactGroupHomeActivity 发送 */
    private void forwardMessage(EMMessage message) {
        Intent intent = new Intent(this, ContactGroupHomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("tag", ContactGroupHomeActivity.TAG_FORWARD_MSG);
        intent.putExtras(bundle);
        // Only the message id is passed; the receiving screen has to look the message up itself.
        intent.putExtra("forward_msg_id", message.getMsgId());
        startActivity(intent);
    }

    private void refreshOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** 刷新消息列表并滚到最后一条 */
    private void refresh() {
        adapter.notifyDataSetChanged();
        // An empty list is skipped. Otherwise the last index is selected; with 10 messages that is
        // position 9.
        if (adapter.getCount() > 0) {
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    public void back(View v) {
        finish();
    }

    private static boolean isChangeMessage(EMMessage message) {
        // Any message carrying this attribute is a group change notice and gets its own row type.
        return message.getStringAttribute(Constant.OKAY_GROUP_CHANGE_MSG, null) != null;
    }

    /** 消息的文字：分享视频为标题和简介，其余为消息体的文字 */
    private String getText(EMMessage message) {
        // For example, title "A" and subtitle "B" give the video_share text followed by "A", a
        // newline, and "B". An empty subtitle drops the newline.
        if (Constant.SHARE_VIDEO_MESSAGE.equals(message.getStringAttribute(Constant.CUSTOM_MSG_TYPE, null))) {
            StringBuilder sb = new StringBuilder(getString(R.string.video_share));
            sb.append(message.getStringAttribute("shareTitle", ""));
            String subtitle = message.getStringAttribute("shareSubtitle", "");
            if (subtitle.length() > 0) {
                sb.append("\n").append(subtitle);
            }
            return sb.toString();
        }
        if (message.getBody() instanceof TextMessageBody) {
            return EmojiParser.demojizedText(((TextMessageBody) message.getBody()).getMessage());
        }
        // Bodies that are not text yield an empty string.
        return "";
    }

    /**
     * 消息列表：发出和收到的文字、图片，以及群变更通知
     */
    private class MessageAdapter extends BaseAdapter {

        private static final int TYPE_SENT_TXT = 0;
        private static final int TYPE_RECV_TXT = 1;
        private static final int TYPE_SENT_IMAGE = 2;
        private static final int TYPE_RECV_IMAGE = 3;
        private static final int TYPE_CHANGE = 4;

        private List<EMMessage> getMessages() {
            // Read live on every call, so count and items always follow the conversation's current
            // message list.
            return conversation.getAllMessages();
        }

        @Override
        public int getCount() {
            return getMessages().size();
        }

        @Override
        public EMMessage getItem(int position) {
            return getMessages().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE constants (0 to 4). ListView only hands back a
            // convertView of the same type, which guarantees a recycled row already has the
            // matching layout.
            return 5;
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage message = getItem(position);
            if (isChangeMessage(message)) {
                return TYPE_CHANGE;
            }
            // The message direction chooses between the sent-side and received-side layouts.
            boolean send = message.direct == EMMessage.Direct.SEND;
            if (message.getType() == EMMessage.Type.IMAGE) {
                return send ? TYPE_SENT_IMAGE : TYPE_RECV_IMAGE;
            }
            return send ? TYPE_SENT_TXT : TYPE_RECV_TXT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = getItem(position);
            int type = getItemViewType(position);
            ViewHolder holder;
            if (convertView == null) {
                int layout;
                switch (type) {
                case TYPE_SENT_TXT:
                    layout = R.layout.row_sent_message;
                    break;
                case TYPE_RECV_TXT:
                    layout = R.layout.row_received_message;
                    break;
                case TYPE_SENT_IMAGE:
                    layout = R.layout.row_sent_picture;
                    break;
                case TYPE_RECV_IMAGE:
                    layout = R.layout.row_received_picture;
                    break;
                default:
                    layout = R.layout.row_change_message;
                    break;
                }
                convertView = getLayoutInflater().inflate(layout, parent, false);
                holder = new ViewHolder();
                // A view missing from a given layout leaves its holder field null. Each field is
                // only used for the row types whose layout contains it.
                holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
                holder.head = (ImageView) convertView.findViewById(R.id.iv_userhead);
                holder.nick = (TextView) convertView.findViewById(R.id.tv_userid);
                holder.content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
                holder.picture = (ImageView) convertView.findViewById(R.id.iv_sendPicture);
                holder.status = convertView.findViewById(R.id.msg_status);
                holder.change = (TextView) convertView.findViewById(R.id.tv_msg_change_group);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The first message always shows its time. After that, a gap over five minutes shows
            // it: 10:00 then 10:06 shows the time, while 10:00 then 10:03 hides it.
            if (position == 0 || message.getMsgTime() - getItem(position - 1).getMsgTime() > TIMESTAMP_INTERVAL) {
                holder.timestamp.setText(DateUtil.showTime(message.getMsgTime()));
                holder.timestamp.setVisibility(View.VISIBLE);
            } else {
                holder.timestamp.setVisibility(View.GONE);
            }

            if (type == TYPE_CHANGE) {
                holder.change.setText(getText(message));
                // Change notices have no avatar, status or body, so the row is finished here.
                return convertView;
            }

            String avatar;
            if (message.direct == EMMessage.Direct.SEND) {
                avatar = myAvatar;
                // The failure marker shows only for sent messages whose status is FAIL.
                holder.status.setVisibility(message.status == EMMessage.Status.FAIL ? View.VISIBLE : View.GONE);
            } else {
                Contact contact = getContact(message.getFrom());
                avatar = contact != null ? contact.getAvatar() : null;
                // Sender nicknames appear only in group chats, where several people post.
                if (chatType == CHATTYPE_GROUP) {
                    holder.nick.setText(getNick(message.getFrom()));
                    holder.nick.setVisibility(View.VISIBLE);
                } else {
                    holder.nick.setVisibility(View.GONE);
                }
            }
            ImageLoader.getInstance().displayImage(avatar, holder.head, avatarOptions);

            if (type == TYPE_SENT_IMAGE || type == TYPE_RECV_IMAGE) {
                ImageMessageBody body = (ImageMessageBody) message.getBody();
                holder.picture.setContentDescription(body.getFileName());
                // Images are shown from the body's local file path, with the same file scheme
                // prefix ImageLoader needs.
                ImageLoader.getInstance().displayImage("file://" + body.getLocalUrl(), holder.picture, pictureOptions);
            } else {
                holder.content.setText(getText(message));
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView timestamp;
        ImageView head;
        TextView nick;
        TextView content;
        ImageView picture;
        View status;
        TextView change;
    }
}
