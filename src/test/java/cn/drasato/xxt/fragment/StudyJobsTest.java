/*
 * Exercises the study tab and the video page under Robolectric against the test server. Each test
 * resets the app, logs in user 10001, opens a screen by launching activities and clicking views,
 * then checks text, toasts, adapter rows, started intents and server JSON. The helpers all work on
 * the main looper: idle advances its clock, drag sends a four-event touch gesture, and
 * openShanxing searches, opens and waits, so later tests begin from a page whose details and first
 * comment page have loaded. Server state is also read directly over HTTP, and one test changes it
 * through reflection before the page loads.
 */
package cn.drasato.xxt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.TestServer;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.activity.ContactGroupHomeActivity;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.StudyMediaPlayerActivity;
import cn.drasato.xxt.activity.StudySearchActivity;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.view.SupportScrollViewListView;
import cn.drasato.xxt.view.XListView;
import schoolserver.SchoolServer;

/** S1 课程列表，S4 视频详情与评论，S5 分享视频到聊天 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    /**
     * Title and intro of video 1 as the list row, the player page, the share dialog and the chat
     * message attributes should all show them.
     */
    private static final String SHANXING = "三年级语文：古诗《山行》精讲";
    private static final String SHANXING_INTRO = "体会诗人笔下的秋日山林，学习借景抒情。";

    @Before
    public void setUp() {
        // Clearing app state before logging in means no stored user, list page or note from an
        // earlier test affects this one.
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    private static String text(Activity a, int id) {
        // The cast throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        // The row is built through the adapter instead of being read from on-screen children, so
        // rows outside the visible area can be checked too. Positions count any header the adapter
        // has, so in the study list position 1 is the first video.
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Runs every task due within the next ms of main-looper time, so work posted with a delay
        // gets to complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 手指从 fromY 拖到 toY 再松开 */
    private static void drag(View v, int fromY, int toY) {
        // All four events share one down time and are 10 ms apart, and the moves pass through the
        // midpoint, so the view sees a real drag and not a tap. For example, drag(list, 10, 400)
        // goes 10, 205, 400, which pulls the list down, while 400 to 100 pushes content up.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static MainActivity studyTab() {
        MainActivity main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.main_tab_study).performClick();
        // Draining the looper after the tab click lets the tab start its first load before callers
        // begin waiting for rows.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** 列表里的视频行数（不算下拉头和底栏） */
    private static int rows(XListView list) {
        // For example, a first page of 10 videos gives an adapter count of 12.
        return list.getAdapter().getCount() - 2;
    }

    /** 搜出《山行》（视频 1）并打开；视频流像设备上一样可以播放。等详情和第一页评论到了再返回 */
    private static ActivityController<StudyMediaPlayerActivity> openShanxing() {
        StudySearchActivity s = TestApp.launch(StudySearchActivity.class, new Intent());
        ((EditText) s.findViewById(R.id.study_search_input)).setText("山行");
        s.findViewById(R.id.study_search_but).performClick();
        final ListView results = (ListView) s.findViewById(R.id.searchresultlistview);
        // The results adapter exists only after the search answer arrives, so clicking item 0 any
        // earlier would fail.
        TestApp.waitFor(() -> results.getAdapter() != null);
        results.performItemClick(null, 0, 0);
        // The player is built from the intent the search screen tried to start. Before that,
        // ShadowMediaPlayer is given media info (120000 ms long, no preparation delay) for the
        // video's md5 data source, so playback can start.
        Intent intent = TestApp.nextIntent();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((StudyCenter) intent.getSerializableExtra("Video")).getVideoMd5()),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent).setup();
        final StudyMediaPlayerActivity p = c.get();
        // Waits on both the title and the comment count, so callers see details and the first
        // comment page loaded, not only one of them.
        TestApp.waitFor(() -> SHANXING.equals(text(p, R.id.videoTitle)) && "12".equals(text(p, R.id.study_tv_comment_number)));
        return c;
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // A toast with a custom layout holds its text in tvTextToast, and a plain toast holds it
        // as its own text, so both kinds are read.
        return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.tvTextToast)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    private static JSONObject get(String url) throws Exception {
        // A blocking GET on the test server. The whole body is decoded as UTF-8 and parsed as a
        // single JSON object, and the stream is closed by try-with-resources.
        try (InputStream in = new java.net.URL(url).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The first page shows 10 rows and the loading block is gone.
     */
    @Test
    public void studyTabListsTheSchoolsVideosPageByPageAndRefreshes() {
        MainActivity main = studyTab();
        final XListView list = (XListView) main.findViewById(R.id.studyCenter);
        TestApp.waitFor(() -> rows(list) == 10);
        assertEquals(View.GONE, main.findViewById(R.id.ll_loading).getVisibility());
        assertEquals("三年级数学：期末复习总览", rowText(list, 1, R.id.tv_video_title));
        assertEquals("吴建国", rowText(list, 1, R.id.iv_video_lecturer));
        assertEquals("497", rowText(list, 1, R.id.tv_visits));

        // Each footer click loads the next page: 10 becomes 20, then 21, and a third click still
        // gives 21. This shows that a list with nothing left adds no rows. Position 21 is then the
        // last video, since position 0 is the header.
        for (int expected : new int[] {20, 21, 21}) {
            main.findViewById(R.id.xlistview_footer_content).performClick();
            idle(1000);
            TestApp.waitFor(() -> rows(list) == expected);
        }
        assertEquals(SHANXING, rowText(list, 21, R.id.tv_video_title));

        // 没有网络时下拉只提示；网络回来后下拉照样刷新
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is saved so it can be restored for the second pull.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        drag(list, 10, 400);
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);
        drag(list, 10, 400);
        idle(1000);
        // Back to 10 rows after refresh, so the refresh replaced the 21 loaded rows with page 1
        // instead of adding to them.
        TestApp.waitFor(() -> rows(list) == 10);
        assertEquals("三年级数学：期末复习总览", rowText(list, 1, R.id.tv_video_title));
    }

    @Test
    public void studyTabOfflineSaysThereIsNoNetwork() {
        // Network is removed on the application's ConnectivityManager before the tab launches, so
        // the very first load already finds no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = studyTab();
        assertEquals("当前没有网络连接", text(main, R.id.study_tv_page_fail));
    }

    /**
     * Covers the whole video page: details, two comment pages, posting, replying, like, report and
     * collect. It then checks that pausing the page writes the like and report to the server.
     */
    @Test
    public void videoPageShowsDetailsAndCommentsAndTakesCommentsRepliesLikeReportAndCollect() throws Exception {
        ActivityController<StudyMediaPlayerActivity> c = openShanxing();
        StudyMediaPlayerActivity p = c.get();
        assertEquals("周晓梅", text(p, R.id.study_tv_teacher));
        assertEquals("语", text(p, R.id.study_iv_subjects));
        assertEquals("播放：157次", text(p, R.id.videoPlayNum));
        final ListView comments = (ListView) p.findViewById(R.id.commentListView);
        // 评论列表末尾有一个不可见的底栏
        assertEquals(11, comments.getCount());
        assertEquals("谢谢老师的分享！", rowText(comments, 0, R.id.study_comment_content));

        // 滚到底再上拉：第二页
        p.findViewById(R.id.sv_content).scrollTo(0, 100000);
        drag(p.findViewById(R.id.study_video_middle), 400, 100);
        idle(1000);
        // The second page adds 2 comments: 13 items, or 12 comments, which matches the count of 12
        // shown when the page opened.
        TestApp.waitFor(() -> comments.getCount() == 13);

        ((EditText) p.findViewById(R.id.edit_review)).setText("讲得真好");
        p.findViewById(R.id.study_btn_review).performClick();
        TestApp.waitFor(() -> "评论成功".equals(toast()));
        // Posting raises the shown count from 12 to 13 and puts the new comment at row 0.
        assertEquals("13", text(p, R.id.study_tv_comment_number));
        assertEquals("讲得真好", rowText(comments, 0, R.id.study_comment_content));

        // 点张敏的评论（第 2 行是评论 11）回复她
        comments.performItemClick(null, 2, 2);
        assertEquals("回复张敏", ((EditText) p.findViewById(R.id.edit_review)).getHint().toString());
        ((EditText) p.findViewById(R.id.edit_review)).setText("同意");
        p.findViewById(R.id.study_btn_review).performClick();
        TestApp.waitFor(() -> "回复成功".equals(toast()));
        // The reply is checked on the server: the newest comment of object 1 is "同意" with referId
        // 11, the id of the comment that was replied to.
        JSONObject newest = get(URL.ViDEO_LIST_SERACH + "?objectId=1&pageNo=1").getJSONArray("list").getJSONObject(0);
        assertEquals("同意", newest.getString("content"));
        assertEquals(11, newest.getLong("referId"));

        p.findViewById(R.id.iv_praise).performClick();
        // The like count changes at once on screen. The server's count is checked later to be 13
        // as well.
        assertEquals("13", text(p, R.id.tv_praise));
        p.findViewById(R.id.iv_more).performClick();
        p.findViewById(R.id.study_tv_reporttext).performClick();
        assertEquals("已举报", text(p, R.id.study_tv_reporttext));
        p.findViewById(R.id.rl_collect).performClick();
        assertEquals("已收藏", text(p, R.id.tv_collect));
        TestApp.waitFor(() -> "收藏成功".equals(toast()));

        // 离开时点赞、举报送到服务器；回来再点赞不会再加
        c.pause().resume();
        p.findViewById(R.id.iv_praise).performClick();
        assertEquals("13", text(p, R.id.tv_praise));
        String info = URL.ViDEO_LIST_DETAILS + "?id=1&okay=10001";
        // Polls until the server records the like. The lambda cannot throw checked exceptions, so
        // an HTTP or JSON failure is rethrown as AssertionError.
        TestApp.waitFor(() -> {
            try {
                return get(info).getBoolean("liked");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject details = get(info);
        assertTrue(details.getBoolean("reported") && details.getBoolean("faved"));
        assertEquals(13, details.getJSONObject("object").getInt("like"));
    }

    /**
     * After the page is scrolled to the bottom, comment 1 lies above the window, and
     * scrollToPosition must bring its top to the top of the window.
     */
    @Test
    public void jumpingToACommentAboveTheWindowBringsItsTopToTheTopOfTheWindow() {
        StudyMediaPlayerActivity p = openShanxing().get();
        ScrollView page = (ScrollView) p.findViewById(R.id.sv_content);
        SupportScrollViewListView comments = (SupportScrollViewListView) p.findViewById(R.id.commentListView);
        page.scrollTo(0, 100000);
        comments.scrollToPosition(1);
        // Turns the row's top into coordinates inside page's content. The loop adds the top of
        // every ancestor from the comment list up to page, but not page itself, because scrollY is
        // measured in page's own content.
        int top = comments.getChildAt(1).getTop();
        for (View v = comments; v != page; v = (View) v.getParent()) {
            top += v.getTop();
        }
        assertEquals(top, page.getScrollY());
    }

    @Test
    public void replyingToOwnCommentIsRefusedALikeStillWorksAfterAPauseAndTheReportLabelStays() {
        ActivityController<StudyMediaPlayerActivity> c = openShanxing();
        StudyMediaPlayerActivity p = c.get();
        // 没点赞时离开又回来，还能点赞
        c.pause().resume();
        p.findViewById(R.id.iv_praise).performClick();
        assertEquals("13", text(p, R.id.tv_praise));

        // 第 3 行是评论 10，王丽自己的
        ((ListView) p.findViewById(R.id.commentListView)).performItemClick(null, 2, 2);
        assertEquals("不能回复自己的评论", ShadowToast.getTextOfLatestToast());

        // Reports through the icon and then clicks the more button twice before reading the label,
        // so the reported label must survive those clicks.
        p.findViewById(R.id.iv_more).performClick();
        p.findViewById(R.id.study_iv_report).performClick();
        p.findViewById(R.id.iv_more).performClick();
        p.findViewById(R.id.iv_more).performClick();
        assertEquals("已举报", text(p, R.id.study_tv_reporttext));
    }

    /**
     * The picker receives tag "share" and returns result code 1, with friends under "list" and
     * groups under "groupList". Confirming the dialog sends one message to each chosen target.
     */
    @Test
    public void sharingAVideoSendsItToTheChosenFriendsAndGroups() {
        StudyMediaPlayerActivity p = openShanxing().get();
        p.findViewById(R.id.study_btn_share).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(ContactGroupHomeActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("share", pick.getStringExtra("tag"));

        // 选择页像 ContactGroupHomeActivity 那样交回：好友李强和班级群
        Contact friend = new Contact();
        friend.setEasemobId("10002");
        friend.setName("李强");
        Group group = new Group();
        group.setEasemobGroupId("143100000000001");
        group.setName("三年级一班家长群");
        ArrayList<Contact> friends = new ArrayList<Contact>();
        friends.add(friend);
        ArrayList<Group> groups = new ArrayList<Group>();
        groups.add(group);
        shadowOf(p).receiveResult(pick, 1, new Intent().putExtra("list", friends).putExtra("groupList", groups));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(SHANXING, ((TextView) dialog.findViewById(R.id.video_title)).getText().toString());
        // 简介是 HTML，对话框和消息里都显示成文字
        assertEquals(SHANXING_INTRO, ((TextView) dialog.findViewById(R.id.video_info)).getText().toString().trim());
        dialog.findViewById(R.id.dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // A friend's conversation is keyed by "okay" followed by their chat id, and a group's by
        // its chat group id. Each must hold exactly one message.
        EMConversation chat = EMChatManager.getInstance().getConversation("okay10002");
        EMConversation groupChat = EMChatManager.getInstance().getConversation("143100000000001");
        assertEquals(1, chat.getMsgCount());
        assertEquals(1, groupChat.getMsgCount());
        EMMessage m = groupChat.getLastMessage();
        assertEquals(EMMessage.ChatType.GroupChat, m.getChatType());
        assertEquals("SHARE_VIDEO_MESSAGE", m.getStringAttribute("CustomMsgType", null));
        // shareId carries the video id, 1, as a string.
        assertEquals("1", m.getStringAttribute("shareId", null));
        assertEquals(SHANXING, chat.getLastMessage().getStringAttribute("shareTitle", null));
        assertEquals(SHANXING_INTRO, m.getStringAttribute("shareSubtitle", null));
    }

    /**
     * Only a friend list is returned. Pressing cancel in the dialog must leave that friend's
     * conversation with 0 messages.
     */
    @Test
    public void cancellingTheShareSendsNothing() {
        StudyMediaPlayerActivity p = openShanxing().get();
        p.findViewById(R.id.study_btn_share).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        Contact friend = new Contact();
        friend.setEasemobId("10002");
        ArrayList<Contact> friends = new ArrayList<Contact>();
        friends.add(friend);
        shadowOf(p).receiveResult(pick, 1, new Intent().putExtra("list", friends));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(0, EMChatManager.getInstance().getConversation("okay10002").getMsgCount());
    }

    /**
     * Uses reflection to reach SchoolServer's private state on the running server and clears the
     * subject of teacher 1, who teaches video 1. This happens before the page opens, so the
     * details answer carries an empty subject.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void aLecturerWithNoSubjectShowsNoSubjectMark() throws Exception {
        // 服务器上周晓梅没有填科目
        Field state = SchoolServer.class.getDeclaredField("state");
        state.setAccessible(true);
        Object s = state.get(TestServer.start());
        Field teachers = s.getClass().getDeclaredField("teachers");
        teachers.setAccessible(true);
        ((Map<Long, JSONObject>) teachers.get(s)).get(1L).put("subject", "");

        StudyMediaPlayerActivity p = openShanxing().get();
        assertEquals("周晓梅", text(p, R.id.study_tv_teacher));
        assertEquals("", text(p, R.id.study_iv_subjects));
    }

    /**
     * A video with id 99 is not on the server, so loading its details fails. The test makes no
     * checks after the failure toast: it passes if the four clicks and the full lifecycle, with
     * the network removed, throw nothing.
     */
    @Test
    public void aVideoWhoseDetailsFailSaysSoAndItsButtonsAndLeavingOfflineDoNotCrash() {
        // 已从服务器删掉的视频
        StudyCenter gone = new StudyCenter();
        gone.setId(99);
        gone.setVideoName("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyMediaPlayerActivity.class)
                .putExtra("OnLine", "OnLine").putExtra("Video", gone);
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent).setup();
        TestApp.waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        for (int id : new int[] {R.id.rl_praise, R.id.rl_collect, R.id.rl_Off_line_down, R.id.study_btn_review}) {
            c.get().findViewById(id).performClick();
        }
        ConnectivityManager cm = (ConnectivityManager) c.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        c.pause().stop().destroy();
    }
}
