package cn.drasato.xxt.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.view.XListView;

/** S1、S4、S5：课程列表，视频详情与评论，分享视频 */
@RunWith(RobolectricTestRunner.class)
public class StudyJobsTest {

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.login("10001", "123456");
    }

    private static MainActivity studyTab() {
        MainActivity main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.main_tab_study).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** 列表里的视频行数（不算下拉头和加载更多的底栏） */
    private static int rows(XListView list) {
        return list.getAdapter().getCount() - 2;
    }

    /** 第 row 行显示的标题 */
    private static String title(XListView list, int row) {
        ListAdapter adapter = list.getAdapter();
        View v = adapter.getView(row + 1, null, list);
        return ((TextView) v.findViewById(R.id.tv_video_title)).getText().toString();
    }

    @Test
    public void studyTabListsTheSchoolsVideosPageByPageAndRefreshes() {
        MainActivity main = studyTab();
        final XListView list = (XListView) main.findViewById(R.id.studyCenter);
        TestApp.waitFor(() -> rows(list) == 10);
        assertEquals("三年级数学：期末复习总览", title(list, 0));

        for (int expected : new int[] {20, 21}) {
            main.findViewById(R.id.xlistview_footer_content).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestApp.waitFor(() -> rows(list) == expected);
        }
        assertEquals("三年级语文：古诗《山行》精讲", title(list, 20));

        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestApp.waitFor(() -> rows(list) == 10);
        assertEquals("三年级数学：期末复习总览", title(list, 0));
    }
}
