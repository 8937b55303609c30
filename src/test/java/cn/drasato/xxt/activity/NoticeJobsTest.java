/*
 * Robolectric tests for school notices delivered as push custom messages. Each test resets the app
 * and logs in as 10001. push() then broadcasts notices, and the tests check the home screen's
 * notes tab, its unread counter, paging, the notice web page and the per-source history screens.
 * push() idles the main looper so the receiver's work is done before any assert runs. openNotes()
 * launches home, switches to the notes tab and keeps the activity in the main field for later
 * clicks.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;

/** N1-N4：学校通知 */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

    /**
     * Set by openNotes and reused by tests that click other tabs on the same home screen.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    /** 像推送服务那样投递一条自定义消息 */
    static void push(String msgId, int src, String title, String content, long time) {
        // publishTime is nested as a JSON string holding a time in milliseconds. src chooses the
        // source a notice is filed under: in the asserts below 0 shows the school, 1 the platform
        // and 5 the class.
        try {
            JSONObject notice = new JSONObject().put("publisher", "周老师").put("src", src).put("title", title)
                    .put("content", content).put("publishTime", new JSONObject().put("time", time).toString());
            Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
            intent.addCategory("cn.drasato.xxt");
            intent.putExtra(JPushInterface.EXTRA_MESSAGE, notice.toString());
            intent.putExtra(JPushInterface.EXTRA_MSG_ID, msgId);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } catch (org.json.JSONException e) {
            // JSONException is checked, so it is rethrown as an AssertionError and fails the test.
            throw new AssertionError(e);
        }
        // Idling after the broadcast lets the receiver's main-thread work finish before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** 首页的通知列表（点开“通知”标签） */
    private ListView openNotes() {
        main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.btn_note).performClick();
        return (ListView) main.findViewById(R.id.list1);
    }

    @Test
    public void pushedNoticeIsStoredAndCountedOnTheNotesTab() {
        // The controller is kept so the activity can be paused while the push arrives and resumed
        // afterwards. Resuming is when the tab label picks up the unread count of 1.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        Button noteBtn = (Button) c.get().findViewById(R.id.btn_note);
        assertEquals("通知", noteBtn.getText().toString());
        c.pause();
        push("M1", 0, "春季运动会", "<p>周五<b>下午</b>举行</p>", 1428408000000L);
        c.resume();
        assertEquals("通知(1)", noteBtn.getText().toString());

        // Opening the tab clears the counter. The row shows the content with its HTML tags
        // stripped and the millisecond time formatted as year-month-day.
        noteBtn.performClick();
        assertEquals("通知", noteBtn.getText().toString());
        ListView list = (ListView) c.get().findViewById(R.id.list1);
        assertEquals(View.VISIBLE, list.getVisibility());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("海淀区实验小学", text(row, R.id.name_tv));
        assertEquals("周老师", text(row, R.id.issuer_tv));
        assertEquals("春季运动会", text(row, R.id.title_tv));
        assertEquals("周五下午举行", text(row, R.id.content_tv));
        assertEquals("2015-04-07", text(row, R.id.time_tv));
    }

    @Test
    public void aPushWhileTheAppIsInFrontOpensHomeOnTheNotesList() {
        TestApp.launch(MainActivity.class, new Intent());
        // Listing home as the top activity of the running task makes the app count as in front.
        // The push then starts home directly on the notes list, with the counter already cleared.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        push("M1", 1, "平台升级", "<p>今晚升级</p>", 1428408000000L);
        MainActivity home = (MainActivity) TestApp.next();
        ListView list = (ListView) home.findViewById(R.id.list1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("优课平台", text(list.getAdapter().getView(0, null, list), R.id.name_tv));
        assertEquals("通知", ((Button) home.findViewById(R.id.btn_note)).getText().toString());
    }

    @Test
    public void aPushThatIsNotANoticeIsIgnored() {
        // A plain-text message with no category must store nothing: the tab shows no counter and
        // the list stays empty.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, "系统维护");
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, "M1");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        main = TestApp.launch(MainActivity.class, new Intent());
        assertEquals("通知", ((Button) main.findViewById(R.id.btn_note)).getText().toString());
        assertEquals(0, ((ListView) main.findViewById(R.id.list1)).getAdapter().getCount());
    }

    @Test
    public void notesTabShowsFifteenNewestThenPullingUpLoadsTheRest() {
        // Seventeen notices one minute apart. The tab lists the newest first and shows only
        // fifteen until more are loaded.
        for (int i = 1; i <= 17; i++) {
            push("M" + i, 0, "通知" + i, "<p>内容" + i + "</p>", 1428408000000L + i * 60000L);
        }
        ListView list = openNotes();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, list.getAdapter().getCount());
        assertEquals("通知17", text(list.getAdapter().getView(0, null, list), R.id.title_tv));

        // Selecting the last loaded row puts the list at its bottom. The upward drag on the
        // refresh view from y 600 to 300 then loads the remaining two, oldest last.
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        View refresh = main.findViewById(R.id.ptrv_refresh);
        drag(refresh, 600, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(17, list.getAdapter().getCount());
        assertEquals("通知1", text(list.getAdapter().getView(16, null, list), R.id.title_tv));
    }

    /** 手指从 fromY 拖到 toY 后松开 */
    private static void drag(View v, float fromY, float toY) {
        // Sends a down, five moves each covering a fifth of the distance 10 ms apart, and an up at
        // 60 ms. For example, 600 to 300 moves through 540, 480, 420, 360 and 300.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100,
                    fromY + (toY - fromY) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void tappingANoticeShowsItsPage() throws Exception {
        // The content keeps a raw img tag so both the unchanged HTML and the image bridge can be
        // checked.
        push("M1", 0, "春季运动会", "<p>周五<img src=\"http://img.example/a.png\"/>举行</p>", 1428408000000L);
        ListView list = openNotes();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        MsgNoteActivity note = (MsgNoteActivity) TestApp.next();
        assertEquals("春季运动会", ((TextView) note.findViewById(R.id.title)).getText().toString());
        // Robolectric records the last loadDataWithBaseURL call. Its data must contain a title
        // heading, the date followed by the publisher, and the content unchanged.
        String html = shadowOf((WebView) note.findViewById(R.id.wb_details)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3 class='notice_title'>春季运动会</h3>"));
        assertTrue(html, html.contains("2015-04-07</span><span style='margin-left:1em;'>周老师</span>"));
        assertTrue(html, html.contains("<p>周五<img src=\"http://img.example/a.png\"/>举行</p>"));
        // 页面里点图片调用的 imagelistner.openImage 须对网页可见
        Object bridge = shadowOf((WebView) note.findViewById(R.id.wb_details)).getJavascriptInterface("imagelistner");
        // On newer Android versions, methods without this annotation are not reachable from page
        // script.
        assertTrue(bridge.getClass().getMethod("openImage", String.class)
                .isAnnotationPresent(android.webkit.JavascriptInterface.class));
    }

    @Test
    public void aSourcesNoticesOpenFromTheNotesPortraitAndFromTheNoticeChannels() {
        // Two notices come from source 5 and one from source 0, each a minute apart, so the
        // newest, from source 5, is row 0.
        push("M1", 5, "家长会", "<p>周三开家长会</p>", 1428408000000L);
        push("M2", 0, "春季运动会", "<p>周五举行</p>", 1428408060000L);
        push("M3", 5, "作业", "<p>完成练习册</p>", 1428408120000L);
        ListView list = openNotes();
        View row = list.getAdapter().getView(0, null, list);
        // Tapping the row's portrait opens that source's history, which lists only its two notices
        // with the newest first.
        row.findViewById(R.id.portrait_iv).performClick();
        MsgNoteDetailsActivity details = (MsgNoteDetailsActivity) TestApp.next();
        assertEquals("三年级一班", ((TextView) details.findViewById(R.id.tv_school_name)).getText().toString());
        ListView history = (ListView) details.findViewById(R.id.list);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("作业", text(history.getAdapter().getView(0, null, history), R.id.tv_content));

        // The contacts tab holds the notice-space entry, whose list shows six sources in a fixed
        // order. The first source opens a history holding only the source-0 notice.
        main.findViewById(R.id.main_tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.con_notice_space).performClick();
        ContactNoticeActivity channels = (ContactNoticeActivity) TestApp.next();
        ListView sources = (ListView) channels.findViewById(R.id.con_notice_list);
        assertEquals(6, sources.getAdapter().getCount());
        String[] names = { "海淀区实验小学", "优课平台", "海淀区", "北京市市辖区", "北京市", "三年级一班" };
        for (int i = 0; i < 6; i++) {
            assertEquals(names[i], text(sources.getAdapter().getView(i, null, sources), R.id.con_search_username));
        }
        sources.getAdapter().getView(0, null, sources).findViewById(R.id.ll_note_item).performClick();
        details = (MsgNoteDetailsActivity) TestApp.next();
        assertEquals("海淀区实验小学", ((TextView) details.findViewById(R.id.tv_school_name)).getText().toString());
        history = (ListView) details.findViewById(R.id.list);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("春季运动会", text(history.getAdapter().getView(0, null, history), R.id.tv_content));
    }
}
