/*
 * Covers the app's start paths: the splash and guide on first run, login and its refusals,
 * auto-login from a stored user, the forced password change on first login, and a chat account
 * conflict. Tests click through real screens and read where the app navigates from
 * TestApp.nextIntent or TestApp.next. awaitNext and awaitDialogError wait for asynchronous
 * results. splashWithStoredUser sets the config and the stored user before the splash runs, so it
 * takes the auto-login branch.
 */
package cn.drasato.xxt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.drasato.xxt.Config;
import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.db.DBOpenHelper;
import cn.drasato.xxt.service.impl.ContactServiceImpl;

/** A1-A4、A9：首次启动、登录、自动登录、首次登录改密码、帐号冲突 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    private static void splash() {
        TestApp.launch(WelcomeAct.class, new Intent());
        // Advances the main looper by 1500 ms, so work the splash posted with a delay up to that
        // long runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** 在登录界面输入帐号密码并点登录 */
    private static UserLoginActivity login(String account, String password) {
        UserLoginActivity login = TestApp.launch(UserLoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_username)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** 等应用要求启动下一个界面，返回它的 Intent */
    static Intent awaitNext() {
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] next = new Intent[1];
        // Each poll takes the next queued intent, and the first non-null one is returned.
        TestApp.waitFor(() -> (next[0] = TestApp.nextIntent()) != null);
        return next[0];
    }

    static void assertScreen(Class<? extends Activity> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }

    /** 最近弹出的对话框里的错误信息，等它出现 */
    static String awaitDialogError() {
        // Waits for the latest dialog to show its error area, then returns the error text.
        TestApp.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.findViewById(R.id.ll_error).getVisibility() == View.VISIBLE;
        });
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_error)).getText().toString();
    }

    @Test
    public void firstStartShowsTheGuideOnceThenTheLoginScreen() {
        splash();
        // A fresh install goes from the splash to the guide.
        GuideAct guide = (GuideAct) TestApp.next();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
        View button = guide.findViewById(R.id.guide_button);
        // On the first page the start button is hidden; GONE and INVISIBLE both count.
        assertEquals(View.GONE == button.getVisibility() || View.INVISIBLE == button.getVisibility(), true);

        // Moving to page index 2 and idling the looper must reveal the button.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertTrue(TestApp.next() instanceof UserLoginActivity);

        // A second splash skips the guide and goes straight to login.
        splash();
        assertTrue(TestApp.next() instanceof UserLoginActivity);
    }

    @Test
    public void theCacheFoldersLieUnderTheStorageRootSetAtStart() {
        // Both cache folders are built by getUserPath and lie under the app's external cache
        // directory.
        assertEquals(Constant.getUserPath("video"), Constant.VIDEO_PATH);
        assertEquals(Constant.getUserPath("img"), Constant.IMG_PATH);
        assertTrue(Constant.VIDEO_PATH.startsWith(RuntimeEnvironment.getApplication().getExternalCacheDir().getPath()));
    }

    @Test
    public void loginOpensHomeWithTheFriendsSynced() {
        UserLoginActivity screen = login("10001", "123456");

        assertScreen(MainActivity.class, awaitNext());
        assertEquals("10001", UserStoreUtil.getXXTUser(screen).getUid());
        // The chat login uses okay followed by the uid.
        assertEquals("okay10001", EMChatManager.getInstance().getCurrentUser());
        // Contacts read back through ContactServiceImpl show the friends were synced; 10006 is not
        // among this account's friends.
        ContactServiceImpl contacts = new ContactServiceImpl(screen, new Object());
        assertEquals("李强", contacts.findById(10002L).getName());
        assertEquals("张敏", contacts.findById(10003L).getName());
        assertNull(contacts.findById(10006L));
    }

    @Test
    public void loginRefusalsShowTheirMessageAndStayOnTheLoginScreen() {
        // An empty password, a wrong password and account 10005 each show their own message in the
        // dialog.
        login("10001", "");
        assertEquals("请输入帐号和密码", awaitDialogError());
        login("10001", "654321");
        assertEquals("帐号或者密码错误", awaitDialogError());
        login("10005", "123456");
        assertEquals("账号被停用", awaitDialogError());

        // None of the refusals navigates or stores a user.
        assertNull(TestApp.nextIntent());
        assertNull(UserStoreUtil.getXXTUser(RuntimeEnvironment.getApplication()));
    }

    /** 引导页已看过，保存着 user 时启动 */
    private static void splashWithStoredUser(XXTUser user) {
        Config config = Config.getInstance(RuntimeEnvironment.getApplication());
        // The guide is marked as seen for version 1, so the splash skips it.
        config.setShowIntroductoryPage(false);
        config.setShowIntroductoryVersion(1);
        UserStoreUtil.saveXXTUser(RuntimeEnvironment.getApplication(), user);
        // The chat session is logged out, so the auto-login has to sign in again.
        EMChatManager.getInstance().logout();
        splash();
    }

    @Test
    public void autoLoginGoesFromTheSplashStraightHomeOnce() {
        splashWithStoredUser(TestApp.login("10003", "123456"));

        assertScreen(MainActivity.class, awaitNext());
        assertEquals("okay10003", EMChatManager.getInstance().getCurrentUser());
        // 好友同步之后不会再启动一次首页
        TestApp.waitFor(() -> new ContactServiceImpl(RuntimeEnvironment.getApplication(), new Object())
                .findById(10006L) != null);
        // No second home intent follows the sync.
        assertNull(TestApp.nextIntent());
    }

    @Test
    public void aRefusedTokenRemovesTheStoredUserAndShowsLogin() throws Exception {
        XXTUser user = TestApp.login("10003", "123456");
        // Copies the stored user through JSON, with loginToken replaced by expired.
        splashWithStoredUser(new XXTUser(new org.json.JSONObject(user.toJson())
                .put("loginToken", "expired").toString()));

        // The refused token sends the splash to login and deletes the stored user.
        assertScreen(UserLoginActivity.class, awaitNext());
        assertNull(UserStoreUtil.getXXTUser(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void firstLoginForcesANewPasswordThenOpensHome() {
        login("10004", "888888");
        // Logging in as 10004 with 888888 queues the password-change screen, which is started from
        // that intent.
        ModifyPwdDefaultActivity modify = (ModifyPwdDefaultActivity) TestApp.start(awaitNext());
        ((EditText) modify.findViewById(R.id.et_first)).setText("246810");
        ((EditText) modify.findViewById(R.id.et_sec)).setText("246810");
        modify.findViewById(R.id.btn_login).performClick();

        assertScreen(MainActivity.class, awaitNext());
        // Saving the new password sets an activation time, and the new password then logs in.
        assertTrue(UserStoreUtil.getXXTUser(modify).getActivationTime() > 0);
        assertEquals("10004", TestApp.login("10004", "246810").getUid());
    }

    @Test
    public void aNewPasswordMustBeTypedTwiceAlikeAndHaveSixCharacters() {
        TestApp.login("10004", "888888");
        ModifyPwdDefaultActivity modify = TestApp.launch(ModifyPwdDefaultActivity.class, new Intent());
        EditText first = (EditText) modify.findViewById(R.id.et_first);
        EditText second = (EditText) modify.findViewById(R.id.et_sec);
        first.setText("246810");
        second.setText("246811");
        modify.findViewById(R.id.btn_login).performClick();
        // Two entries that differ are refused first.
        assertEquals("两次密码输入不一致", awaitDialogError());
        first.setText("2468");
        second.setText("2468");
        modify.findViewById(R.id.btn_login).performClick();
        // Matching entries of 4 characters fail the 6-20 length rule.
        assertEquals("请重新输入6-20密码", awaitDialogError());
        // Neither refusal navigates.
        assertNull(TestApp.nextIntent());
    }

    @Test
    public void anAccountConflictSaysSoOnHomeAndReturnsToLogin() {
        TestApp.login("10001", "123456");
        TestApp.launch(SettingActivity.class, new Intent());

        // A conflict disconnect while the settings screen is open queues the home screen.
        EMChatManager.getInstance().notifyDisconnected("conflict");
        Intent home = TestApp.nextIntent();
        assertScreen(MainActivity.class, home);
        TestApp.start(home);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Home shows the text of R.string.login_conflict.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_conflict),
                ((TextView) dialog.findViewById(R.id.alert_message)).getText().toString());
        // Confirming queues the login screen and clears both the stored user and the chat user.
        dialog.findViewById(R.id.btn_ok).performClick();

        assertScreen(UserLoginActivity.class, TestApp.nextIntent());
        assertNull(UserStoreUtil.getXXTUser(RuntimeEnvironment.getApplication()));
        assertNull(EMChatManager.getInstance().getCurrentUser());
        // 换一个帐号登录，打开的是它自己的数据库
        XXTUser next = TestApp.login("10002", "123456");
        // The database name is the new account's easeId followed by _demo.db.
        assertEquals(next.getEaseId() + "_demo.db",
                DBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).getDatabaseName());
    }
}
