/*
 * Robolectric tests for the study tab's video search screen and its video player screen, all run
 * as account 10001 after a TestApp reset. tapFirstVideo opens the study tab and taps a video row.
 * It then takes the player Intent and registers a 120000 ms media entry with ShadowMediaPlayer,
 * keyed by that video's md5. play sets the player up and returns once the end time reads 02:00 and
 * the handler holds a what-0 message. Elapsed playback is driven only by idling the paused main
 * looper, so each expected time comes from the idle spans that precede it.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.view.XListView;

/** S2 搜索视频，S3 播放视频 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    /**
     * Reset comes before login, so every test starts from the same logged-in account.
     */
    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    /**
     * findViewById must return a TextView here: a missing id throws NullPointerException, and any
     * other view type throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh row from the adapter with a null convertView instead of reading an on-screen
     * child, so it also works for rows that have not been laid out yet.
     */
    private static String rowText(ListView list, int position, int id) {
        ListAdapter adapter = list.getAdapter();
        return ((TextView) adapter.getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper clock forward by ms and runs every message that falls due in that
     * span; for example, idle(10000) turns 00:00 into 00:10 while playing.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Every event gets the same uptime and a fixed y of 10, so only x carries meaning, such as the
     * tap position on a SeekBar.
     */
    private static void touch(View v, float x, int... actions) {
        long t = SystemClock.uptimeMillis();
        for (int action : actions) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
        }
    }

    private static MainActivity studyTab() {
        MainActivity main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.main_tab_study).performClick();
        // One idle lets the tab switch's posted work run before callers search the tab's views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** 课程页点第一个视频，得到播放页的 Intent；视频流像设备上一样可以播放（两分钟） */
    private static Intent tapFirstVideo() {
        // The count must exceed two before position 1 is clicked, so that position already holds a
        // video when the click happens.
        final XListView list = (XListView) studyTab().findViewById(R.id.studyCenter);
        TestApp.waitFor(() -> list.getAdapter().getCount() > 2);
        list.performItemClick(null, 1, 1);
        Intent intent = TestApp.nextIntent();
        StudyCenter video = (StudyCenter) intent.getSerializableExtra("Video");
        // The data source string must match what the player passes to setDataSource; 120000 is the
        // duration in ms, giving the 02:00 end time, and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getVideoMd5()),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        return intent;
    }

    private static StudyMediaPlayerActivity play(ActivityController<StudyMediaPlayerActivity> c) {
        // setup() runs create, start, resume and visible in one call.
        final StudyMediaPlayerActivity p = c.setup().get();
        // 清单里的竖屏（Robolectric 不替界面设定）
        p.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The end time only reads 02:00 once the player is prepared with the 120000 ms duration
        // registered in tapFirstVideo.
        TestApp.waitFor(() -> "02:00".equals(text(p, R.id.play_end_time)));
        // 进度循环从后台线程开始，等它排进主线程（先让已到时的消息跑完）
        TestApp.waitFor(() -> {
            // Each poll idles 20 ms first so messages already due get to run; the wait ends only
            // once a what-0 message is queued, so measured time starts with the loop ticking.
            idle(20);
            return p.handler.hasMessages(0);
        });
        return p;
    }

    private static StudySearchActivity search(StudySearchActivity s, final String input) {
        ((EditText) s.findViewById(R.id.study_search_input)).setText(input);
        final ListView results = (ListView) s.findViewById(R.id.searchresultlistview);
        // The old adapter is kept so the wait below ends only when the search installs a different
        // adapter object.
        final ListAdapter before = results.getAdapter();
        s.findViewById(R.id.study_search_but).performClick();
        TestApp.waitFor(() -> results.getAdapter() != before);
        return s;
    }

    @Test
    public void searchFindsVideosKeepsHistoryForSuggestionsAndOpensAResult() {
        studyTab().findViewById(R.id.iv_search).performClick();
        StudySearchActivity s = (StudySearchActivity) TestApp.next();
        ListView history = (ListView) s.findViewById(R.id.searchhistorylistview);
        // Before any search, the history list stays hidden.
        assertEquals(View.GONE, history.getVisibility());

        search(s, "数学");
        assertEquals("共找到6个课程", text(s, R.id.search_num));
        search(s, "山行");
        assertEquals("共找到1个课程", text(s, R.id.search_num));
        ListView results = (ListView) s.findViewById(R.id.searchresultlistview);
        assertEquals(1, results.getCount());
        assertEquals("三年级语文：古诗《山行》精讲", rowText(results, 0, R.id.tv_video_title));

        ((EditText) s.findViewById(R.id.study_search_input)).setText("");
        // Emptying the input brings the history back, newest first: the second search sits at row
        // 0.
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("山行", rowText(history, 0, R.id.textview));
        assertEquals("数学", rowText(history, 1, R.id.textview));
        ((EditText) s.findViewById(R.id.study_search_input)).setText("山");
        ListView suggestions = (ListView) s.findViewById(R.id.search_result_view);
        // Typing one character narrows the history to the single entry that contains it.
        assertEquals(1, suggestions.getCount());
        // Tapping the suggestion copies it into the input box.
        suggestions.performItemClick(null, 0, 0);
        assertEquals("山行", text(s, R.id.study_search_input));

        search(s, "山行");
        results.performItemClick(null, 0, 0);
        Intent player = TestApp.nextIntent();
        assertEquals(StudyMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player Intent carries the tapped row's StudyCenter as the Video extra.
        assertEquals("三年级语文：古诗《山行》精讲", ((StudyCenter) player.getSerializableExtra("Video")).getVideoName());

        ((EditText) s.findViewById(R.id.study_search_input)).setText("");
        // History is cleared while the input is empty, which is also when the history list would
        // otherwise be shown.
        s.findViewById(R.id.clear_history).performClick();
        assertEquals(View.GONE, history.getVisibility());
    }

    @Test
    public void searchRefusesEmptyInputAndEmptiesTheListWhenNothingMatches() {
        StudySearchActivity s = TestApp.launch(StudySearchActivity.class, new Intent());
        // An empty input puts the warning into the count line instead of running a search.
        s.findViewById(R.id.study_search_but).performClick();
        assertEquals("搜索内容不能为空", text(s, R.id.search_num));

        search(s, "山行");
        search(s, "xyz");
        // Messages still queued from either search run before the count is read.
        idle(100);
        assertEquals("共找到0个课程", text(s, R.id.search_num));
        assertEquals(0, ((ListView) s.findViewById(R.id.searchresultlistview)).getCount());
    }

    @Test
    public void playerPlaysPausesSeeksGoesFullScreenAndResumesWhereLeft() {
        Intent intent = tapFirstVideo();
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent);
        StudyMediaPlayerActivity p = play(c);
        assertEquals("三年级数学：期末复习总览", text(p, R.id.movie_name));
        assertEquals(View.GONE, p.findViewById(R.id.study_rl_loaling).getVisibility());
        idle(10000);
        assertEquals("00:10", text(p, R.id.play_time));

        // 点画面出控制栏；暂停时时间不走，再点继续
        touch(p.findViewById(R.id.root_layout), 50, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, p.findViewById(R.id.buttom_lin).getVisibility());
        p.findViewById(R.id.play_video).performClick();
        // While paused, 5000 ms of looper time leaves the clock at 00:10.
        idle(5000);
        assertEquals("00:10", text(p, R.id.play_time));
        p.findViewById(R.id.play_video).performClick();
        // After resuming, 10 s plus 5.6 s is 15.6 s, which shows as 00:15.
        idle(5600);
        assertEquals("00:15", text(p, R.id.play_time));

        // 点进度条的四分之一处
        SeekBar bar = (SeekBar) p.findViewById(R.id.seekBar);
        // Left padding plus a quarter of the track width lands at 25% of the bar; 25% of 120 s is
        // 30 s, read as 00:30 after 600 ms.
        touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 4f,
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        idle(600);
        assertEquals("00:30", text(p, R.id.play_time));

        p.findViewById(R.id.full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        // Full screen switches to landscape and stretches the surface to MATCH_PARENT; toggling
        // again restores portrait and a 211 px height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, p.findViewById(R.id.mSurfaceView).getLayoutParams().height);
        p.findViewById(R.id.full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        assertEquals(211, p.findViewById(R.id.mSurfaceView).getLayoutParams().height);

        // 离开再打开：从离开处接着播
        c.pause().stop().destroy();
        StudyMediaPlayerActivity again = play(Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent));
        idle(500);
        assertEquals("00:31", text(again, R.id.play_time));
    }

    @Test
    public void aFinishedVideoOffersReplayAndStartsFromTheBeginningNextTime() throws Exception {
        Intent intent = tapFirstVideo();
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent);
        StudyMediaPlayerActivity p = play(c);
        // 121000 ms runs past the 120000 ms duration, so playback has ended.
        idle(121000);
        assertEquals(View.VISIBLE, p.findViewById(R.id.study_iv_video_play).getVisibility());
        assertEquals("点击重新播放", text(p, R.id.study_tv_buff));
        // 流媒体播完后播放器仍会报缓冲进度
        Field player = StudyMediaPlayerActivity.class.getDeclaredField("mMediaPlayer");
        Field buffering = StudyMediaPlayerActivity.class.getDeclaredField("bufferingUpdateListener");
        player.setAccessible(true);
        buffering.setAccessible(true);
        ((MediaPlayer.OnBufferingUpdateListener) buffering.get(p)).onBufferingUpdate((MediaPlayer) player.get(p), 100);

        c.pause().stop().destroy();
        StudyMediaPlayerActivity again = play(Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent));
        idle(5600);
        // 5600 ms after reopening reads 00:05, so the finished video restarts from zero.
        assertEquals("00:05", text(again, R.id.play_time));
    }

    @Test
    public void aSecondSearchEmptiesTheShownResultsUntilItsOwnArrive() {
        StudySearchActivity s = search(TestApp.launch(StudySearchActivity.class, new Intent()), "数学");
        ListView results = (ListView) s.findViewById(R.id.searchresultlistview);
        ((EditText) s.findViewById(R.id.study_search_input)).setText("山行");
        s.findViewById(R.id.study_search_but).performClick();
        // 新结果到达之前，列表已知道旧结果都清掉了
        assertEquals(0, results.getCount());
        TestApp.waitFor(() -> results.getCount() == 1);
    }

    @Test
    public void theIntroTappedBeforeTheDetailsArriveShowsOnceTheyHave() {
        Intent intent = tapFirstVideo();
        // Only create() runs, so the intro is tapped before the player starts or loads any
        // details.
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent).create();
        StudyMediaPlayerActivity p = c.get();
        p.findViewById(R.id.study_video_intro).performClick();
        c.start().resume().visible();
        // The end time reads 02:00 only after the video details are loaded and the player is
        // prepared.
        TestApp.waitFor(() -> "02:00".equals(text(p, R.id.play_end_time)));
        p.findViewById(R.id.study_video_intro).performClick();
        View intro = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The intro HTML is rendered to plain text and both sides are trimmed before comparing.
        assertEquals(Html.fromHtml(((StudyCenter) intent.getSerializableExtra("Video")).intro).toString().trim(),
                ((TextView) intro.findViewById(R.id.study_video_intro_content)).getText().toString().trim());
    }

    @Test
    public void aPlayerOnlyCoveredPlaysAgainOnPlayAndItsProgressLoopEndsWithTheScreen() {
        ActivityController<StudyMediaPlayerActivity> c = Robolectric.buildActivity(StudyMediaPlayerActivity.class, tapFirstVideo());
        StudyMediaPlayerActivity p = play(c);
        idle(3000);
        // 对话框盖住画面（暂停而未停止）又离开
        c.pause().resume();
        String paused = text(p, R.id.play_time);
        idle(2000);
        // The clock does not move during 2000 ms after the resume.
        assertEquals(paused, text(p, R.id.play_time));
        p.findViewById(R.id.play_video).performClick();
        idle(2600);
        // Only the play button restarts the clock.
        assertNotEquals(paused, text(p, R.id.play_time));

        c.pause().stop().destroy();
        idle(1000);
        // After destroy and 1000 ms of idling, no what-0 message is left, so the progress loop
        // does not keep reposting itself.
        assertFalse(p.handler.hasMessages(0));
    }

    @Test
    public void onAWifiOnlyTabletOffWifiThePlayerStillOpens() {
        Intent intent = tapFirstVideo();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the mobile entry is removed; the player must still open, showing the no-connection
        // toast along with the title.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        StudyMediaPlayerActivity p = play(Robolectric.buildActivity(StudyMediaPlayerActivity.class, intent));
        assertEquals("当前没有网络连接", ShadowToast.getTextOfLatestToast());
        assertEquals("三年级数学：期末复习总览", text(p, R.id.movie_name));
    }

    @Test
    public void aVideoOpenedFromACommentListWithoutNetworkStillOpens() {
        // 我的评论里点视频名：只带 id 和标题；这时没有网络
        StudyCenter v = new StudyCenter();
        v.setId(2);
        v.setVideoName("三年级数学：两位数乘两位数");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // There is no active network, and Wi-Fi is registered as disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        StudyMediaPlayerActivity p = TestApp.launch(StudyMediaPlayerActivity.class,
                new Intent().putExtra("OnLine", "OnLine").putExtra("Video", v));
        // With no connection, the player shows the network warning in its buffering text.
        assertEquals("网络不给力，请检查网络设置", text(p, R.id.study_tv_buff));
    }
}
