/*
 * Exercises offline video downloads end to end. Each test either starts a download from the video
 * page or seeds a record with a partial or complete local file, then drives the two pages of the
 * offline-files screen. A download runs only when runService replays the service intents the app
 * queued, so a test clicks first and calls runService afterwards. The DownloadManager singleton is
 * cleared before every test. Records are read back through the same DAO the app writes, and
 * expected file contents come from fetching the same URL directly.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.db.OffLineFileEntityDao;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.services.DownloadManager;
import cn.drasato.xxt.download.services.DownloadService;
import cn.drasato.xxt.download.services.DownloadStatus;
import cn.drasato.xxt.download.utils.StorageUtils;

/** S6 离线下载视频，S7 离线文件（下载中、已下载） */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // 下载管理是进程单例，持有上一个测试的 Application
        Field f = DownloadManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        // Every test runs as account 10001, which is also the okay value that video(id) sends when
        // it asks for details.
        TestApp.login("10001", "123456");
    }

    /**
     * Looked up against the current test Application on each call, so it follows the reset done in
     * setUp.
     */
    private static OffLineFileEntityDao dao() {
        return DBUtils.getOffLineFileEntityDao(RuntimeEnvironment.getApplication());
    }

    /** 像系统那样运行应用启动的下载服务（每条命令一次） */
    private void runService() {
        Intent it;
        // Drains the queue of started-service intents in the order the app sent them. Each intent
        // gets its own freshly created DownloadService and one startCommand, so an add and a later
        // pause are both handled.
        while ((it = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(DownloadService.class, it).create().startCommand(0, 1);
        }
    }

    private static byte[] get(String url) throws IOException {
        return new java.net.URL(url).openStream().readAllBytes();
    }

    /** 视频详情（服务器替身）里的视频，就像视频页得到的那样 */
    private static StudyCenter video(int id) throws Exception {
        // Fetches the details JSON for the id as user 10001 and decodes it as UTF-8.
        JSONObject details = new JSONObject(new String(get(URL.ViDEO_LIST_DETAILS + "?id=" + id + "&okay=10001"), "UTF-8"));
        return new StudyCenter(details.getJSONObject("object").put("http", "http://" + details.getString("http") + "/"));
    }

    /** 一条离线记录，本地已有文件的前 done 个字节（完成时是正式文件，否则是临时文件） */
    private static OffLineFileEntity seed(int id, DownloadStatus status, int done) throws Exception {
        StudyCenter v = video(id);
        // The video's md5 field serves both as the download URL and as the DAO key that load(url)
        // looks up later.
        String url = v.getVideoMd5();
        // The local name is the last path segment of that URL under the storage root, the same
        // path the first test checks after a real download.
        File file = new File(StorageUtils.FILE_ROOT, new File(url).getName());
        boolean completed = status == DownloadStatus.Complete;
        // Only the Complete status marks the record completed, and the status is stored by its
        // ordinal. The temp path is the final path plus DownloadManager.TEMP_SUFFIX.
        OffLineFileEntity e = new OffLineFileEntity(url, file.getPath(), file.getPath() + DownloadManager.TEMP_SUFFIX,
                0L, status.ordinal(), completed, (long) done, v.entityToJSon().toString(), System.currentTimeMillis());
        dao().insert(e);
        file.getParentFile().mkdirs();
        // Writes the first done bytes of the real content. For example, 10 * 1024 leaves a
        // 10240-byte temp file to resume from, while a complete record gets its final file
        // instead.
        try (FileOutputStream out = new FileOutputStream(completed ? e.getFile() : e.getTempfile())) {
            out.write(Arrays.copyOf(get(url), done));
        }
        return e;
    }

    /** 个人中心里点“离线文件” */
    private static StudyMyOffLineFileActivity openOfflineFiles() {
        // Starts the person-centre screen and clicks its offline-files entry; TestApp.next() then
        // returns the activity that the click started.
        TestApp.launch(StudyPersonCenterActivity.class, new Intent()).findViewById(R.id.rl_offLine_file).performClick();
        return (StudyMyOffLineFileActivity) TestApp.next();
    }

    /** 离线文件页的一页（0 已下载，1 下载中）的列表 */
    private static ListView list(StudyMyOffLineFileActivity activity, int page) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.tabpager);
        // Waits until both pages are attached, so the fragment asked for already has a view to
        // search.
        TestApp.waitFor(() -> pager.getChildCount() == 2);
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        ListView list = (ListView) fragment.getView().findViewById(R.id.lv_perform);
        // Waits until every adapter item has a child view, so getChildAt works for each row; an
        // empty list passes at once.
        TestApp.waitFor(() -> list.getChildCount() == list.getCount());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void waitCompleted(String url) {
        // Polls the DAO until the record for url exists and is marked completed; a missing record
        // or a null flag keeps it waiting.
        TestApp.waitFor(() -> {
            OffLineFileEntity e = dao().load(url);
            return e != null && Boolean.TRUE.equals(e.getCompleted());
        });
    }

    /** 长按一行，在确认框里点确定；返回长按是否已处理（未处理时松手还会算一次点击） */
    private static boolean delete(ListView list, int position) {
        // The listener is called directly, with the row's position passed as both position and id.
        boolean consumed = list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // The confirmation is taken as the most recent dialog, so nothing else may open a dialog
        // between the long press and this click.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        return consumed;
    }

    /** 打开视频页（视频列表点开一个视频时的 Intent），等详情到达 */
    private StudyMediaPlayerActivity openVideo(int id) {
        // Only the id and an empty name are filled in, so the page must fetch everything else
        // itself.
        StudyCenter v = new StudyCenter();
        v.setId(id);
        v.setVideoName("");
        // The OnLine value marks online viewing; the downloaded list sends OffLine instead, as the
        // last test checks.
        Intent intent = new Intent(app, StudyMediaPlayerActivity.class).putExtra("OnLine", "OnLine");
        intent.putExtra("Video", v);
        StudyMediaPlayerActivity player = TestApp.launch(StudyMediaPlayerActivity.class, intent);
        TextView title = (TextView) player.findViewById(R.id.videoTitle);
        TestApp.waitFor(() -> title.getText().length() > 0);
        return player;
    }

    @Test
    public void downloadOnMobileDataAsksThenSavesTheVideoAndListsItAsDownloaded() throws Exception {
        StudyMediaPlayerActivity player = openVideo(3);
        TextView title = (TextView) player.findViewById(R.id.videoTitle);

        player.findViewById(R.id.rl_Off_line_down).performClick();
        // 模拟环境默认是移动网络：先问
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // The message is read from tvTextToast inside the toast's own layout.
        assertEquals("已加入离线下载", text(ShadowToast.getLatestToast().getView(), R.id.tvTextToast));
        // Nothing downloads until the queued service intent is run here.
        runService();

        String url = video(3).getVideoMd5();
        waitCompleted(url);
        File file = new File(StorageUtils.FILE_ROOT, new File(url).getName());
        // The saved file must equal, byte for byte, what is fetched directly from the same URL.
        assertArrayEquals(get(url), Files.readAllBytes(file.toPath()));

        StudyMyOffLineFileActivity offline = openOfflineFiles();
        ListView done = list(offline, 0);
        assertEquals(1, done.getCount());
        // The downloaded page shows the same title that the video page displayed.
        assertEquals(title.getText().toString(), text(done.getChildAt(0), R.id.tv_video_title));
        assertEquals(0, list(offline, 1).getCount());
    }

    @Test
    public void onMobileDataACancelledQuestionStartsNothingAndOnWifiTheDownloadStartsWithoutAsking() throws Exception {
        StudyMediaPlayerActivity player = openVideo(3);
        View download = player.findViewById(R.id.rl_Off_line_down);
        download.performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        question.findViewById(R.id.btn_cancel).performClick();
        // Cancelling the question must leave no service intent queued.
        assertNull(shadowOf(app).getNextStartedService());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches the shadow connectivity to a connected Wi-Fi network, so the second click no
        // longer counts as mobile data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        download.performClick();
        // The latest dialog is still the cancelled one, so no new question was shown on Wi-Fi.
        assertEquals(question, ShadowDialog.getLatestDialog());
        // The click queued an add command carrying the video's md5 URL; runService is not called,
        // so nothing is downloaded here.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.TYPE_ADD, command.getIntExtra("type", -1));
        assertEquals(video(3).getVideoMd5(), command.getStringExtra("url"));
    }

    @Test
    public void aPausedDownloadResumesAndMovesToTheDownloadedPage() throws Exception {
        // Seeds a paused record with 10240 bytes already in its temp file.
        OffLineFileEntity e = seed(5, DownloadStatus.Stop, 10 * 1024);
        StudyMyOffLineFileActivity offline = openOfflineFiles();
        ListView doing = list(offline, 1);
        View row = doing.getChildAt(0);
        assertEquals(video(5).getVideoName(), text(row, R.id.video_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_status_play).getVisibility());

        // Tapping a paused row sends a service command, which runService below carries out.
        doing.performItemClick(row, 0, 0);
        runService();

        waitCompleted(e.getUrl());
        assertArrayEquals(get(e.getUrl()), Files.readAllBytes(new File(e.getFile()).toPath()));
        // After completion, the temp file must be gone and the final file must hold the whole
        // content.
        assertFalse(new File(e.getTempfile()).exists());
        // Both lists are re-read on every poll until the row has left the downloading page and
        // appears on the downloaded page.
        TestApp.waitFor(() -> doing.getCount() == 0 && list(offline, 0).getCount() == 1);
    }

    @Test
    public void tappingAWaitingDownloadPausesItAndProgressIsShownOnItsRow() throws Exception {
        // Seeded as waiting, with no bytes on disk.
        OffLineFileEntity e = seed(5, DownloadStatus.Wating, 0);
        StudyMyOffLineFileActivity offline = openOfflineFiles();
        ListView doing = list(offline, 1);
        View row = doing.getChildAt(0);
        doing.performItemClick(row, 0, 0);
        // 下载线程还没取到这一条时点了暂停
        synchronized (DownloadManager.getInstance(app)) {
            runService();
        }
        // The paused state shows the play icon and hides the stop icon, and the record is stored
        // as Stop and not completed.
        TestApp.waitFor(() -> row.findViewById(R.id.iv_status_play).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row.findViewById(R.id.iv_status_stop).getVisibility());
        assertEquals(DownloadStatus.Stop, DownloadStatus.valueOf(dao().load(e.getUrl()).getStatus()));
        assertFalse(dao().load(e.getUrl()).getCompleted());

        // A hand-built progress broadcast. 9 * 1024 of 36 * 1024 bytes is 9216 / 36864, which puts
        // the bar at 25; the sizes read 9.00K/36.00K, and a speed of 12 reads 12KB/s.
        Intent process = new Intent(DownloadManager.ACTION_DOWNLOAD).putExtra("type", DownloadManager.TYPE_PROCESS)
                .putExtra("url", e.getUrl()).putExtra("process_speed", 12L)
                .putExtra("size_download", 9 * 1024L).putExtra("size_total", 36 * 1024L);
        app.sendBroadcast(process);
        TestApp.waitFor(() -> ((ProgressBar) row.findViewById(R.id.pb_bar)).getProgress() == 25);
        assertEquals("12KB/s", text(row, R.id.tv_speed));
        assertEquals("9.00K/36.00K", text(row, R.id.tv_size));
    }

    @Test
    public void deletingADownloadInProgressRemovesItsRowAndPartialFile() throws Exception {
        // Seeds a paused record with 10240 bytes in its temp file.
        OffLineFileEntity e = seed(5, DownloadStatus.Stop, 10 * 1024);
        StudyMyOffLineFileActivity offline = openOfflineFiles();
        ListView doing = list(offline, 1);

        // The long press must report itself as handled; otherwise the release would also count as
        // a click on the row.
        assertTrue(delete(doing, 0));
        runService();

        // Deleting removes the row, the DAO record and the partial temp file.
        TestApp.waitFor(() -> doing.getCount() == 0);
        assertNull(dao().load(e.getUrl()));
        assertFalse(new File(e.getTempfile()).exists());
    }

    @Test
    public void aDownloadedVideoPlaysFromTheLocalFileAndCanBeDeleted() throws Exception {
        // Seeds a finished download whose final file holds (32 + 4) * 1024 = 36864 bytes.
        OffLineFileEntity e = seed(4, DownloadStatus.Complete, (32 + 4) * 1024);
        StudyMyOffLineFileActivity offline = openOfflineFiles();
        ListView done = list(offline, 0);

        done.performItemClick(done.getChildAt(0), 0, 0);
        // The item click only queues an intent, which must say OffLine; the player is started from
        // it two lines below.
        Intent intent = TestApp.nextIntent();
        assertEquals("OffLine", intent.getStringExtra("OnLine"));
        // Registers a 90000 ms duration for the local file with the shadow media player; 90
        // seconds is shown as 01:30 below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.getFile()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        StudyMediaPlayerActivity player = (StudyMediaPlayerActivity) TestApp.start(intent);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.mSurfaceView);
        // Each callback registered on the fake surface holder is sent surfaceCreated by hand.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        // The end-time label is found through the decor view, and the loading overlay must already
        // be hidden once it reads 01:30.
        TestApp.waitFor(() -> "01:30".equals(text(player.getWindow().getDecorView(), R.id.play_end_time)));
        assertEquals(View.GONE, player.findViewById(R.id.study_rl_loaling).getVisibility());
        // 简介不等在线详情，HTML 显示成文字
        player.findViewById(R.id.study_video_intro).performClick();
        // The intro appears in the latest popup window, and its text is trimmed before comparing.
        View intro = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals("通过小实验观察冰、水和水蒸气的转化。", text(intro, R.id.study_video_intro_content).trim());

        // Deleting a downloaded row removes both its record and its final file.
        delete(done, 0);
        runService();
        TestApp.waitFor(() -> done.getCount() == 0);
        assertNull(dao().load(e.getUrl()));
        assertFalse(new File(e.getFile()).exists());
    }
}
