/*
 * Tests LoginService.emloginSuccess when the server refuses the friend sync. The helper builds a
 * user the server does not know and calls emloginSuccess with new contact and group services that
 * share one tag. With a loading dialog, the error is shown in the dialog and the login screen
 * stays open. With a null dialog, as in auto login, the flow still goes on to the home screen.
 */
package cn.drasato.xxt.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.UserLoginActivity;
import cn.drasato.xxt.view.XDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** 服务器不认识这个用户，好友同步被拒 */
    private static void syncRefused(UserLoginActivity screen, XDialog dialog) throws Exception {
        // Copies the profile of the logged-in user 10001 and changes only systemId, so every other
        // field stays valid.
        XXTUser stranger = new XXTUser(new JSONObject(TestApp.login("10001", "123456").toJson())
                .put("systemId", "99999").toString());
        Object tag = new Object();
        LoginService.emloginSuccess(screen, stranger, new ContactServiceImpl(screen, tag),
                new ContactGroupServiceImpl(screen, tag), dialog);
    }

    @Test
    public void aRefusedFriendSyncKeepsTheLoginScreenWithItsMessageButNotAutoLogin() throws Exception {
        UserLoginActivity login = TestApp.launch(UserLoginActivity.class, new Intent());
        XDialog dialog = XDialog.buildSucDialog(login, R.layout.common_loading);
        dialog.show();
        syncRefused(login, dialog);
        // The error block becomes visible with the message. The dialog is still showing, the
        // activity is not finishing, and no activity was started.
        TestApp.waitFor(() -> dialog.findViewById(R.id.ll_error).getVisibility() == View.VISIBLE);
        assertEquals("初始化失败！", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(login.isFinishing());
        assertNull(TestApp.nextIntent());

        // 自动登录没有对话框，照旧进入首页
        syncRefused(TestApp.launch(UserLoginActivity.class, new Intent()), null);
        Intent[] next = new Intent[1];
        // Keeps the intent that ended the wait, so the assertion checks that same intent and does
        // not call nextIntent again.
        TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }
}
