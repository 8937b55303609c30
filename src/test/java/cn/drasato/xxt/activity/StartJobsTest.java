package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;

/** A1：首次启动的引导页 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private static void splash() {
        TestApp.launch(WelcomeAct.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    @Test
    public void firstStartShowsTheGuideOnceThenTheLoginScreen() {
        splash();
        GuideAct guide = (GuideAct) TestApp.next();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        View button = guide.findViewById(R.id.guide_button);
        assertEquals(View.GONE == button.getVisibility() || View.INVISIBLE == button.getVisibility(), true);

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(TestApp.next() instanceof UserLoginActivity);

        splash();
        assertTrue(TestApp.next() instanceof UserLoginActivity);
    }
}
