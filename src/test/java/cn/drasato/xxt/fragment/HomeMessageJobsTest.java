/*
 * Robolectric tests for the home screen's message tab: tab switching, the unread badge,
 * conversation rows and their order, row recycling with single and group avatars, swipe to delete,
 * the plus menu, and a toast taken from a launch extra. receive saves an incoming text message
 * straight into the chat manager singleton. comeBack then cycles the activity through pause, stop,
 * restart, start and resume so the list reloads from saved conversations. Chat user ids are the
 * account number prefixed with okay, and rows show the account's display name or bare id.
 */
package cn.drasato.xxt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.activity.ContactGroupHomeActivity;
import cn.drasato.xxt.activity.ContactSearchActivity;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.MsgChatActivity;
import cn.drasato.xxt.activity.SettingActivity;
import cn.drasato.xxt.utils.GroupCache;
import cn.drasato.xxt.view.CircularView;
import cn.drasato.xxt.view.SlideView;

/** M1 首页、M2 会话列表、M4 滑动删除会话、M5 "+" 菜单 */
@RunWith(RobolectricTestRunner.class)
public class HomeMessageJobsTest {

    /**
     * Id of the class parents group with four members, used by several tests.
     */
    private static final String GROUP = "143100000000001";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** 聊天替身收到一条文字消息（群消息 group 不为 null） */
    public static EMMessage receive(String from, String group, String text) {
        EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        m.setFrom(from);
        // A group id turns the message into a GroupChat message addressed to the group, so it
        // lands in the group's conversation instead of the sender's.
        if (group != null) {
            m.setChatType(EMMessage.ChatType.GroupChat);
            m.setTo(group);
        }
        m.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().saveMessage(m);
        try {
            Thread.sleep(2); // 消息时间取自真实时钟，让每条消息的时间不同
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return m;
    }

    /**
     * R.id.list is the conversation list on the message tab.
     */
    private static ListView list(MainActivity home) {
        return (ListView) home.findViewById(R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** 用户离开首页又回来 */
    private static MainActivity comeBack(ActivityController<MainActivity> c) {
        // The whole stop and restart cycle runs, not only resume, and the empty wait lets posted
        // main-thread work finish before views are read.
        c.pause().stop().restart().start().resume();
        TestApp.waitFor(() -> true);
        return c.get();
    }

    @Test
    public void m1HomeSwitchesItsThreeTabsAndBadgesUnreadMessages() {
        ActivityController<MainActivity> c = TestApp.loginToHome("10001", "123456");
        MainActivity home = c.get();
        TextView badge = (TextView) home.findViewById(R.id.unread_msg_number);
        // With nothing unread, the badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertTrue(home.homeMessageFragment.isVisible());

        home.findViewById(R.id.main_tab_contacts).performClick();
        TestApp.waitFor(() -> true);
        assertTrue(home.homeContactsFragment.isVisible());
        assertFalse(home.homeMessageFragment.isVisible());
        home.findViewById(R.id.main_tab_study).performClick();
        TestApp.waitFor(() -> true);
        assertFalse(home.homeContactsFragment.isVisible());
        assertTrue(home.findViewById(R.id.main_tab_study).isSelected());

        // These messages arrive while the study tab is showing and are counted only after
        // returning to the message tab.
        receive("okay10002", null, "明天开家长会");
        receive("okay10003", null, "收到");
        receive("okay10003", null, "几点？");
        home.findViewById(R.id.main_tab_message).performClick();
        comeBack(c);
        assertTrue(home.homeMessageFragment.isVisible());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // The badge counts messages, not conversations: three messages from two senders gives 3.
        assertEquals("3", badge.getText().toString());
    }

    /** 在打开的会话里发一句话 */
    private static void say(MsgChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        // Sends whatever text is in et_sendmessage.
        chat.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void m2MessagesSentToAnAccountWaitInItsConversationListNewestFirst() {
        // 张敏（10003）从通讯录给李强发"明天见"，又在家长群里说一句，然后退出登录
        MainActivity sender = TestApp.loginToHome("10003", "123456").get();
        sender.findViewById(R.id.main_tab_contacts).performClick();
        ListView friends = (ListView) sender.findViewById(R.id.con_contacts_list);
        TestApp.waitFor(() -> TestApp.texts(friends).contains("李强"));
        // Row 1 is clicked once the friend's name has appeared in the list.
        TestApp.clickRow(friends, 1);
        Activity profile = TestApp.next();
        TestApp.waitFor(() -> profile.findViewById(R.id.ll_bottom_container1).getVisibility() == View.VISIBLE);
        ((ViewGroup) profile.findViewById(R.id.ll_bottom_container1)).getChildAt(0).performClick();
        say((MsgChatActivity) TestApp.next(), "明天见");
        // chatType 2 with a groupId opens the group chat directly.
        say(TestApp.launch(MsgChatActivity.class, new Intent().putExtra("chatType", 2).putExtra("groupId", GROUP)),
                "请大家准时到");
        TestApp.launch(SettingActivity.class, new Intent()).findViewById(R.id.bt_logout).performClick();
        TestApp.nextIntent(); // 退出后回到的登录页

        MainActivity home = TestApp.loginToHome("10002", "123456").get();
        // Logged in as 10002, both conversations saved for this account must show as rows.
        TestApp.waitFor(() -> list(home).getChildCount() == 2);
        View first = list(home).getChildAt(0);
        // The group message was sent last, so it sits on top.
        assertEquals("三年级一班家长群", text(first, R.id.name));
        assertEquals("请大家准时到", text(first, R.id.message));
        View second = list(home).getChildAt(1);
        assertEquals("张敏", text(second, R.id.name));
        assertEquals("明天见", text(second, R.id.message));
        // The private conversation shows one unread message, and the home badge totals 2 across
        // both rows.
        assertEquals("1", text(second, R.id.unread_msg_number));
        assertTrue(text(second, R.id.time).startsWith("今天"));
        assertEquals("2", ((TextView) home.findViewById(R.id.unread_msg_number)).getText().toString());
    }

    @Test
    public void rowsNameStrangersByIdAndMarkAFailedLastMessage() {
        ActivityController<MainActivity> c = TestApp.loginToHome("10001", "123456");
        // kf has no okay prefix and 10007 is not a friend; both test how rows are named.
        receive("kf", null, "欢迎使用");
        receive("okay10007", null, "你好，我是孙浩然的爸爸");
        EMMessage failed = EMMessage.createSendMessage(EMMessage.Type.TXT);
        failed.addBody(new TextMessageBody("在吗"));
        failed.setReceipt("okay10003");
        // A sent message with FAIL status, saved last, becomes the newest conversation.
        failed.status = EMMessage.Status.FAIL;
        EMChatManager.getInstance().saveMessage(failed);
        MainActivity home = comeBack(c);

        View failedRow = list(home).getChildAt(0);
        assertEquals("张敏", text(failedRow, R.id.name));
        // The failed row is named from contacts and shows the failure mark.
        assertEquals(View.VISIBLE, failedRow.findViewById(R.id.msg_state).getVisibility());
        View strangerRow = list(home).getChildAt(1);
        // A stranger's row shows the id with the prefix removed, and no failure mark.
        assertEquals("10007", text(strangerRow, R.id.name));
        assertEquals(View.GONE, strangerRow.findViewById(R.id.msg_state).getVisibility());
        // An id without the prefix is shown unchanged.
        assertEquals("kf", text(list(home).getChildAt(2), R.id.name));
    }

    /** 群头像画上的图片数（CircularView 的 bitmaps） */
    private static int pictures(View row) {
        try {
            // Reads the private bitmaps list of the group avatar by reflection; a null list counts
            // as 0 pictures.
            java.lang.reflect.Field f = CircularView.class.getDeclaredField("bitmaps");
            f.setAccessible(true);
            java.util.List<?> bitmaps = (java.util.List<?>) f.get(row.findViewById(R.id.avatarGroup));
            return bitmaps == null ? 0 : bitmaps.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aGroupsLateAvatarIsNotPaintedOnARowNowShowingAnotherGroup() {
        ActivityController<MainActivity> c = TestApp.loginToHome("10001", "123456");
        // A group with just one other member besides the user, so its avatar combines 2 pictures.
        String pair = TestApp.createGroup("李强");
        receive("okay10002", pair, "你好");
        receive("okay10002", GROUP, "请大家准时到");
        ListView list = list(comeBack(c));
        // 家长群四人，头像拼三张；两人的群拼两张
        TestApp.waitFor(() -> pictures(list.getChildAt(0)) == 3 && pictures(list.getChildAt(1)) == 2);

        // 家长群的资料还没到，它的行就被滚动复用去显示两人的群
        GroupCache.getInstance().getOkGroup().remove(GROUP);
        View row = list.getAdapter().getView(0, null, list);
        // The row built for the parents group is reused for position 1 before that load finishes.
        list.getAdapter().getView(1, row, list);
        TestApp.waitFor(() -> GroupCache.getInstance().getOkGroup().containsKey(GROUP));
        // Once the parents group is back in the cache, the reused row must still show the
        // two-person group's 2 pictures.
        assertEquals(2, pictures(row));
    }

    @Test
    public void recycledRowsShowTheAvatarOfTheirOwnKind() {
        ActivityController<MainActivity> c = TestApp.loginToHome("10001", "123456");
        receive("okay10002", null, "明天开家长会");
        receive("okay10002", GROUP, "请大家准时到");
        MainActivity home = comeBack(c);
        ListView list = list(home);

        // 群的行被拿去显示单聊（列表滚动时行会被复用），反之亦然
        View groupRow = list.getChildAt(0);
        // A group row reused for a private chat must hide the group avatar and show the single
        // one.
        View privateRow = list.getAdapter().getView(1, groupRow, list);
        assertEquals(View.VISIBLE, privateRow.findViewById(R.id.avatar).getVisibility());
        assertEquals(View.GONE, privateRow.findViewById(R.id.avatarGroup).getVisibility());
        assertEquals("李强", text(privateRow, R.id.name));
        // Reusing the row again for the group must swap the avatars back.
        View again = list.getAdapter().getView(0, privateRow, list);
        assertEquals(View.VISIBLE, again.findViewById(R.id.avatarGroup).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.avatar).getVisibility());
    }

    @Test
    public void m4SlidingARowLeftAndTappingDeleteRemovesTheConversation() {
        ActivityController<MainActivity> c = TestApp.loginToHome("10001", "123456");
        receive("okay10003", null, "收到");
        receive("okay10002", null, "明天开家长会");
        MainActivity home = comeBack(c);
        ListView list = list(home);
        SlideView row = (SlideView) list.getChildAt(0);
        // 行保持它布局里的高度（72dp）
        assertEquals(Math.round(72 * home.getResources().getDisplayMetrics().density), row.getHeight());

        int y = row.getTop() + row.getHeight() / 2;
        int width = list.getWidth();
        long t = SystemClock.uptimeMillis();
        // The swipe starts 20 px from the right edge. Nine moves follow in 40 px steps down to
        // width-380, and it lifts at width-400.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 20, y, 0));
        for (int x = width - 60; x >= width - 400; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, width - 400, y, 0));
        // The row counts as open when it has scrolled by exactly the width of the holder behind
        // it.
        TestApp.waitFor(() -> row.getScrollX() == row.findViewById(R.id.holder).getWidth());
        // No Intent means the swipe was not taken as a tap that opens the chat.
        assertNull(TestApp.nextIntent());

        row.findViewById(R.id.delete).performClick();
        TestApp.waitFor(() -> true);
        assertEquals(1, list.getChildCount());
        assertEquals("张敏", text(list.getChildAt(0), R.id.name));
        // Delete removes the conversation from the chat manager too, not only from the list.
        assertNull(EMChatManager.getInstance().getAllConversations().get("okay10002"));
        // The remaining conversation's one unread message is all the badge still counts.
        assertEquals("1", ((TextView) home.findViewById(R.id.unread_msg_number)).getText().toString());
    }

    @Test
    public void m5PlusMenuStartsAGroupChatOrAddsAFriend() {
        MainActivity home = TestApp.loginToHome("10001", "123456").get();
        home.findViewById(R.id.add_new_contact).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.group_chat).performClick();
        Intent create = TestApp.nextIntent();
        // The group chat item starts group creation, marked by tag=create.
        assertEquals("create", create.getStringExtra("tag"));
        assertTrue(TestApp.start(create) instanceof ContactGroupHomeActivity);

        // The same popup object is clicked again for the second item, which opens friend search.
        menu.getContentView().findViewById(R.id.add_friends).performClick();
        assertTrue(TestApp.next() instanceof ContactSearchActivity);
    }

    @Test
    public void homeStartedAfterAFriendRequestSaysItWasSent() {
        // Only logs in; MainActivity is launched below with the extra.
        TestApp.login("10001", "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(Constant.Contact.REQUEST_MSG, "好友请求已发送");
        TestApp.launch(MainActivity.class, intent);
        // The REQUEST_MSG extra is shown as a toast when the home screen starts.
        assertEquals("好友请求已发送", ShadowToast.getTextOfLatestToast());
    }
}
