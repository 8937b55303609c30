/*
 * Tests NavigationUtil.toMainActivity: the helper opens the login screen, calls it and returns the
 * next intent the app started. Both users are logged in before either one navigates, so the target
 * depends on the user passed in and not on whichever user logged in last.
 */
package cn.drasato.xxt.utils;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.ModifyPwdDefaultActivity;
import cn.drasato.xxt.activity.UserLoginActivity;

@RunWith(RobolectricTestRunner.class)
public class NavigationUtilTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private static Intent toMain(XXTUser user) {
        NavigationUtil.toMainActivity(user, TestApp.launch(UserLoginActivity.class, new Intent()));
        return TestApp.nextIntent();
    }

    @Test
    public void onlyAnActivatedUserGoesHomeEvenAfterAnotherUserDidOnThisDevice() {
        XXTUser activated = TestApp.login("10001", "123456");
        XXTUser fresh = TestApp.login("10004", "888888");

        // User 10001 goes to MainActivity. The intent has no NEW_TASK flag.
        Intent home = toMain(activated);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // 通讯录标签把首页的 intent 转给通知、搜索等界面，带着 NEW_TASK 会清掉应用的任务
        assertEquals(0, home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // User 10004, still on the default password, is sent to ModifyPwdDefaultActivity.
        assertEquals(ModifyPwdDefaultActivity.class.getName(), toMain(fresh).getComponent().getClassName());
    }
}
