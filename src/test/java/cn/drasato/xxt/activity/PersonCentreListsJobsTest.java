/*
 * Tests the three list screens reached from the person centre against the test server: favourites,
 * my comments and replies to me. open logs in, clicks an entry and waits for the list to load.
 * Each test then reads rows, clicks them or deletes through a long press and a confirmation
 * dialog, and checks the result both on screen and by fetching the server's list again. The last
 * test drives CommentAdapter directly, to check that a recycled row keeps the default avatar when
 * an earlier user's image arrives late.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.TestServer;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.adapter.CommentAdapter;
import cn.drasato.xxt.domain.CommentUser;
import cn.drasato.xxt.domain.StudyCenter;

/** S8 我的收藏，S9 我的评论，S10 回复我的（都从个人中心进入） */
@RunWith(RobolectricTestRunner.class)
public class PersonCentreListsJobsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** 登录后在个人中心点一项，等列表到达 */
    private static Activity open(String account, int entry) {
        // Every account uses the same password; the account alone decides which data the server
        // returns.
        TestApp.login(account, "123456");
        TestApp.launch(StudyPersonCenterActivity.class, new Intent()).findViewById(entry).performClick();
        Activity screen = TestApp.next();
        // The loading dialog must have closed before the list is read.
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView list = list(screen);
        // The wait ends once rows are laid out, or at once when the adapter is empty.
        TestApp.waitFor(() -> list.getChildCount() > 0 || list.getCount() == 0);
        return screen;
    }

    private static ListView list(Activity screen) {
        return (ListView) screen.findViewById(R.id.lv_mycollect);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** 长按一行，在确认框里点确定，等删除的应答 */
    private static void delete(ListView list, int position) {
        // The count is taken before the long press, so the wait can see it drop by one.
        int count = list.getCount();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Stops on either a one-row drop or a visible error in the latest dialog, so a failed
        // delete also returns.
        TestApp.waitFor(() -> list.getCount() == count - 1
                || ShadowDialog.getLatestDialog().findViewById(R.id.ll_error).getVisibility() == View.VISIBLE);
    }

    /** 服务器替身上的列表 */
    private static JSONArray server(String url) throws IOException, org.json.JSONException {
        // Reads the whole response as UTF-8 and returns its list array.
        return new JSONObject(new String(new java.net.URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("list");
    }

    /** 打开视频页的 Intent 里的视频 id */
    private static int openedVideo() {
        Intent intent = TestApp.nextIntent();
        // Checks that the intent targets the video page in online mode, then returns the id of the
        // serialized video.
        assertEquals(StudyMediaPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("OnLine", intent.getStringExtra("OnLine"));
        return ((StudyCenter) intent.getSerializableExtra("Video")).getId();
    }

    @Test
    public void myFavouritesListsOpensAndDeletesAVideo() throws Exception {
        Activity screen = open("10001", R.id.rl_my_collect);
        ListView list = list(screen);
        assertEquals(2, list.getCount());
        assertEquals("三年级英语：My Family 家庭成员", text(list.getChildAt(0), R.id.tv_video_title));
        assertEquals("三年级英语：Colours 颜色单词", text(list.getChildAt(1), R.id.tv_video_title));

        // Clicking the second row opens video 3.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(3, openedVideo());

        // After the first row is deleted, the server keeps a single favourite: the one for video
        // 3.
        delete(list, 0);
        assertEquals(1, list.getCount());
        assertEquals(1, server(URL.FAV_GET_URL + "?okay=10001").length());
        assertEquals(3, server(URL.FAV_GET_URL + "?okay=10001").getJSONObject(0).getInt("id"));
    }

    @Test
    public void deletingTheLastFavouriteShowsTheEmptyView() {
        Activity screen = open("10003", R.id.rl_my_collect);
        ListView list = list(screen);
        assertEquals(1, list.getCount());

        delete(list, 0);
        TestApp.waitFor(() -> list.getChildCount() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void aFavouriteRemovedElsewhereFailsToDeleteAndStaysListed() throws Exception {
        Activity screen = open("10001", R.id.rl_my_collect);
        ListView list = list(screen);
        // Deletes a favourite directly on the server with an HTTP DELETE, so the screen still
        // lists a row the server no longer has.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(URL.FAV_GET_URL + "?id=2").openConnection();
        c.setRequestMethod("DELETE");
        assertEquals(200, c.getResponseCode());

        delete(list, 0);
        // The failed delete shows its message in the dialog, and the row count stays at 2.
        assertEquals("删除失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_error)).getText().toString());
        assertEquals(2, list.getCount());
    }

    @Test
    public void myCommentsListsOpensTheVideoAndDeletes() throws Exception {
        Activity screen = open("10001", R.id.rl_my_comment);
        ListView list = list(screen);
        assertEquals(4, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("王丽", text(row, R.id.username));
        assertEquals("竖式对齐这一步讲得很细。", text(row, R.id.c_content));
        assertEquals("三年级数学：两位数乘两位数", text(row, R.id.v_name));
        // The reply part of this row stays hidden.
        assertEquals(View.GONE, row.findViewById(R.id.r_container).getVisibility());

        // Tapping the video name, not the row, opens video 2 in online mode.
        row.findViewById(R.id.v_name).performClick();
        assertEquals(2, openedVideo());

        delete(list, 0);
        assertEquals(3, list.getCount());
        // The server's own list for user 10001 also drops to 3.
        assertEquals(3, server(URL.MINE_GET_URL + "?userId=10001").length());
    }

    @Test
    public void repliesToMeListAndAReplyIsSent() throws Exception {
        Activity screen = open("10001", R.id.rl_my_reply);
        ListView list = list(screen);
        assertEquals(2, list.getCount());
        View row = list.getChildAt(0);
        assertEquals("张敏", text(row, R.id.username));
        assertEquals("同感，我家孩子以前总是对不齐。", text(row, R.id.c_content));
        assertEquals("王丽", text(row, R.id.r_name));
        assertEquals("竖式对齐这一步讲得很细。", text(row, R.id.r_content));

        // Tapping a reply shows the reply box, with a hint that names the reply's author.
        list.performItemClick(row, 0, 0);
        View box = screen.findViewById(R.id.replay_container);
        EditText edit = (EditText) screen.findViewById(R.id.edit_review);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("回复张敏", edit.getHint().toString());
        edit.setText("谢谢，一起加油！");
        screen.findViewById(R.id.study_btn_review).performClick();

        // The box hides once the reply has been sent.
        TestApp.waitFor(() -> box.getVisibility() == View.GONE);
        assertEquals("回复成功", text(ShadowToast.getLatestToast().getView(), R.id.tvTextToast));
        // The new reply is read back from the reply list of user 10003, the first row's author. It
        // must carry the typed text, referId 14 and the sender's name.
        JSONObject reply = server(URL.REPY_GET_URL + "?userId=10003").getJSONObject(0);
        assertEquals("谢谢，一起加油！", reply.getString("content"));
        assertEquals(14, reply.getInt("referId"));
        assertEquals("王丽", reply.getString("userName"));
    }

    @Test
    public void aUserWithNoRepliesSeesTheEmptyView() {
        Activity screen = open("10002", R.id.rl_my_reply);
        // Account 10002 has no replies, so the list is empty and the empty view shows.
        assertEquals(0, list(screen).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_view).getVisibility());
    }

    private static int shownRes(ImageView icon) {
        // The resource id the shown drawable was created from; any value other than default_avatar
        // means some other image is on the row.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aReusedCommentRowShowsOnlyItsOwnCommentersAvatar() throws Exception {
        String media = TestServer.start().getBase() + "/media/avatar/";
        // Three users: the first and third have avatar URLs on the test server's media path, and
        // the second has an empty one.
        CommentAdapter adapter = new CommentAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new CommentUser(10002L, media + "10002.png", "李强", "好", 0L, 0L, ""),
                new CommentUser(10004L, "", "陈刚", "同意", 0L, 0L, ""),
                new CommentUser(10003L, media + "10003.png", "张敏", "赞", 0L, 0L, "")), null);
        View row = adapter.getView(0, null, null);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_usericon);
        // Waits for the first user's avatar to replace the default on the new row.
        TestApp.waitFor(() -> shownRes(icon) != R.drawable.default_avatar);

        // 行被复用给没有头像的评论
        adapter.getView(1, row, null);
        assertEquals(R.drawable.default_avatar, shownRes(icon));
        // 张敏的头像还没到，行又被复用给没有头像的评论；等她的头像到了
        adapter.getView(2, row, null);
        adapter.getView(1, row, null);
        // Waits until the third user's bitmap is in the image loader's memory cache, meaning its
        // load has finished.
        TestApp.waitFor(() -> !com.nostra13.universalimageloader.utils.MemoryCacheUtils.findCachedBitmapsForImageUri(
                media + "10003.png", com.nostra13.universalimageloader.core.ImageLoader.getInstance().getMemoryCache()).isEmpty());
        // Ten 20 ms pauses, each followed by a TestApp.waitFor call, give any late display of that
        // bitmap time to reach the view.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            TestApp.waitFor(() -> true);
        }
        // The row now belongs to the second user, so the late image must not have replaced the
        // default.
        assertEquals(R.drawable.default_avatar, shownRes(icon));
    }
}
