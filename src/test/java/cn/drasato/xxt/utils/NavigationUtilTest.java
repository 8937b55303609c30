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

        Intent home = toMain(activated);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(clear, home.getFlags() & clear);
        assertEquals(ModifyPwdDefaultActivity.class.getName(), toMain(fresh).getComponent().getClassName());
    }
}
