/*
 * Hosts the three home tabs as fragments in one container and switches between them by hide and
 * show, so each tab keeps its state. It also wires the chat SDK to the UI: it registers the
 * contact-command and incoming-call receivers and a connection listener, then tells the SDK the
 * app is ready. Intents arriving at creation or later go through handleIntent, which can show an
 * account-conflict dialog, a toast, or bring the message tab forward. The static isLogin flag
 * spans onCreate to onDestroy, and everything registered in onCreate is released in onDestroy.
 */
package cn.drasato.xxt.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.fragment.HomeContactsFragment;
import cn.drasato.xxt.fragment.HomeMessageFragment;
import cn.drasato.xxt.fragment.HomeStudyFragment;
import cn.drasato.xxt.receiver.VoiceCallReceiver;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.view.AlertDialog;

import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

/**
 * 首页：消息、通讯录、学习三个标签
 */
public class MainActivity extends FragmentActivity {

    /** 首页存在期间为 true */
    public static boolean isLogin;
    /** 为 true 时消息页显示通知列表（新通知把首页带到前台时） */
    public boolean isShowNote;
    public HomeMessageFragment homeMessageFragment;
    public HomeContactsFragment homeContactsFragment;
    private HomeStudyFragment homeStudyFragment;
    /** 当前标签：0 消息，1 通讯录，2 学习 */
    public int currentTabIndex;
    /**
     * fragments and tabs share indices with currentTabIndex: 0 is messages, 1 is contacts, 2 is
     * study.
     */
    private Fragment[] fragments;
    private Button[] tabs;
    /** 消息标签上的未读数 */
    private TextView unreadLabel;
    private VoiceCallReceiver voiceCallReceiver;
    private MyConnectionListener connectionListener;
    /** 帐号冲突的提示已经显示 */
    private boolean isConflictDialogShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        isLogin = true;
        unreadLabel = (TextView) findViewById(R.id.unread_msg_number);
        tabs = new Button[3];
        tabs[0] = (Button) findViewById(R.id.main_tab_message);
        tabs[1] = (Button) findViewById(R.id.main_tab_contacts);
        tabs[2] = (Button) findViewById(R.id.main_tab_study);

        homeMessageFragment = new HomeMessageFragment();
        homeContactsFragment = new HomeContactsFragment();
        // The study fragment is only created here; selectTab adds it to the container the first
        // time its tab is chosen.
        homeStudyFragment = new HomeStudyFragment();
        fragments = new Fragment[] { homeMessageFragment, homeContactsFragment, homeStudyFragment };
        // 通讯录一开始就加上（隐藏），它的 cmdMessageReceiver 需要 getActivity()
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, homeMessageFragment)
                .add(R.id.fragment_container, homeContactsFragment)
                .hide(homeContactsFragment)
                .show(homeMessageFragment)
                .commit();
        // Must name the fragment that is actually visible, because selectTab hides
        // fragments[currentTabIndex] before showing the new one.
        currentTabIndex = 0;
        tabs[0].setSelected(true);

        // 好友的添加、同意、删除通过透传消息的有序广播到达
        IntentFilter cmdFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
        // Ordered broadcasts reach receivers in priority order, so 3 puts this receiver ahead of
        // any registered with a lower priority.
        cmdFilter.setPriority(3);
        // Registered against the activity, not the fragment, so it lives exactly as long as this
        // activity and is unregistered in onDestroy.
        registerReceiver(homeContactsFragment.cmdMessageReceiver, cmdFilter);
        // 来电
        voiceCallReceiver = new VoiceCallReceiver();
        registerReceiver(voiceCallReceiver,
                new IntentFilter(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction()));

        connectionListener = new MyConnectionListener();
        EMChatManager.getInstance().addConnectionListener(connectionListener);
        // 接收者都已注册，SDK 可以送出广播了
        EMChat.getInstance().setAppInited();

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it instead of the one that created
        // the activity.
        setIntent(intent);
        // 从新的朋友界面返回（flags 为 1）时刷新通讯录
        if ((intent.getFlags() & 1) != 0) {
            homeContactsFragment.refresh();
        }
        handleIntent(intent);
    }

    /** 处理启动首页的 intent 带来的 conflict、request_msg 和显示通知 */
    private void handleIntent(Intent intent) {
        // A conflict returns early, so the toast and the note flag are skipped for that intent.
        if (intent.getBooleanExtra("conflict", false)) {
            showConflictDialog();
            return;
        }
        String requestMsg = intent.getStringExtra(Constant.Contact.REQUEST_MSG);
        if (requestMsg != null) {
            Toast.makeText(this, requestMsg, Toast.LENGTH_SHORT).show();
        }
        // Sets the flag first, then switches to tab 0, so the message page comes to the front.
        if (intent.getBooleanExtra("isShowNote", false)) {
            isShowNote = true;
            selectTab(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts on every return to the foreground, for example after leaving a chat screen that
        // reset its conversation's unread count.
        updateUnreadLabel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 在联系人资料里删除了好友
        if (requestCode == 2 && resultCode == 2) {
            homeContactsFragment.refresh();
        }
    }

    /** 通讯录无网络页面的点击（home_contacts 里的 android:onClick）：重新加载好友列表 */
    public void checkTryAgain(View view) {
        homeContactsFragment.checkTryAgain(view);
    }

    /** 底部标签的点击 */
    public void onTabClicked(View view) {
        switch (view.getId()) {
        case R.id.main_tab_message:
            selectTab(0);
            break;
        case R.id.main_tab_contacts:
            selectTab(1);
            break;
        case R.id.main_tab_study:
            selectTab(2);
            break;
        default:
            break;
        }
    }

    /** 显示第 index 个标签的页面，隐藏当前的 */
    private void selectTab(int index) {
        // Clicking the current tab skips the transaction, but the selection lines below still run
        // and leave that tab selected.
        if (currentTabIndex != index) {
            FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            // Only the study fragment can be missing here, since onCreate added the other two.
            // Adding only when absent keeps a single instance in the container.
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        // Deselects the old tab before updating the index. When index equals the current tab, the
        // net result is still that tab selected.
        tabs[currentTabIndex].setSelected(false);
        tabs[index].setSelected(true);
        currentTabIndex = index;
    }

    /** 更新消息标签上的未读消息数，为 0 时隐藏 */
    public void updateUnreadLabel() {
        int count = 0;
        // Sums unread counts across all conversations; for example, conversations with 2 and 3
        // unread give a badge of "5".
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            count += conversation.getUnreadMsgCount();
        }
        if (count > 0) {
            unreadLabel.setText(String.valueOf(count));
            unreadLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's layout space, so the tab row does not shift when the
            // count drops to 0.
            unreadLabel.setVisibility(View.INVISIBLE);
        }
    }

    /** 帐号在别处登录：提示，点确定后像退出登录那样清掉当前用户，回到登录界面 */
    private void showConflictDialog() {
        // Both handleIntent and the connection listener can ask for this dialog, and only the
        // first request shows one. The flag is not cleared here because confirming finishes the
        // activity.
        if (isConflictDialogShow) {
            return;
        }
        isConflictDialogShow = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.login_conflict));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 同设置里的退出登录；放在这里而不在弹框时，因为首页刚创建时各标签在弹框之后才打开数据库
                SettingActivity.clearUser(MainActivity.this);
                startActivity(new Intent(MainActivity.this, UserLoginActivity.class));
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registrations in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two sets must stay paired.
        super.onDestroy();
        isLogin = false;
        unregisterReceiver(homeContactsFragment.cmdMessageReceiver);
        unregisterReceiver(voiceCallReceiver);
        EMChatManager.getInstance().removeConnectionListener(connectionListener);
    }

    /** 聊天连接：断开时在消息页显示提示，帐号冲突时提示重新登录 */
    private class MyConnectionListener implements ConnectionListener {

        @Override
        public void onConnected() {
            // View changes are posted to the UI thread because the SDK listener callback is not
            // guaranteed to run on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // errorItem is null until the message fragment has built its view, so early
                    // callbacks are ignored.
                    if (homeMessageFragment.errorItem != null) {
                        homeMessageFragment.errorItem.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onDisConnected(final String errorString) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An error string containing "conflict" is treated as a login elsewhere. Any
                    // other disconnect shows the banner, whose text depends on whether a network
                    // is present.
                    if (errorString != null && errorString.contains("conflict")) {
                        showConflictDialog();
                    } else if (homeMessageFragment.errorItem != null) {
                        homeMessageFragment.errorItem.setVisibility(View.VISIBLE);
                        if (CommonUtils.isNetWorkConnected(MainActivity.this)) {
                            homeMessageFragment.errorText.setText(R.string.cannot_connect_to_server);
                        } else {
                            homeMessageFragment.errorText.setText(R.string.network_unavailable);
                        }
                    }
                }
            });
        }

        @Override
        public void onReConnected() {
            // A reconnect hides the banner exactly as a first connect does.
            onConnected();
        }

        @Override
        public void onReConnecting() {
        }

        @Override
        public void onConnecting(String progress) {
        }
    }
}
