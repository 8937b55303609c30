/*
 * Robolectric tests for account screens. They cover forgotten-password and registration flows, the
 * person centre and its entries, personal information with phone unbinding, setting switches,
 * changing the password, checking for updates through a download with a signature check, and
 * logout. Each test starts from TestApp.reset plus a cleared UpdateConfig singleton, and
 * background AsyncTasks run inline. Screen changes are checked by taking the app's requested
 * intent with TestApp.next or nextIntent.
 */
package cn.drasato.xxt.activity;

import static cn.drasato.xxt.activity.StartJobsTest.assertScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import cn.drasato.xxt.R;
import cn.drasato.xxt.TestApp;
import cn.drasato.xxt.TestServer;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.update.UpdateConfig;

/** A5-A8：忘记密码与注册、个人中心、个人信息、设置 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The application the test runs in; it supplies system services, the package manager and
     * stored user data.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // TestApp.reset does not touch UpdateConfig, so its static instance is cleared here. Each
        // test then builds a new one against its own application.
        Field f = UpdateConfig.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
        // 检查更新的后台任务在点击的线程上直接运行
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The id must belong to a TextView; any other view type fails the cast.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void forgotPasswordHandsTheTypedNumberOnToTheLastScreen() {
        UserLoginActivity login = TestApp.launch(UserLoginActivity.class, new Intent());
        login.findViewById(R.id.tv_forget).performClick();
        ForgetPwdActivity forget = (ForgetPwdActivity) TestApp.next();
        // The number typed on the first screen must reach the code screen's message and, after
        // submit, the final screen's phone field.
        type(forget, R.id.et_username, "13800000001");
        forget.findViewById(R.id.next_step).performClick();
        VCodeActivity vcode = (VCodeActivity) TestApp.next();
        assertEquals("验证码已发送至：13800000001", text(vcode, R.id.tv_vcode));
        vcode.findViewById(R.id.submit).performClick();

        BindPhoneSucActivity last = (BindPhoneSucActivity) TestApp.next();
        assertEquals("13800000001", text(last, R.id.tv_phone));
    }

    @Test
    public void registerTakesAnEmailOnToTheLastScreenAndIgnoresOtherInput() {
        UserLoginActivity login = TestApp.launch(UserLoginActivity.class, new Intent());
        login.findViewById(R.id.tv_regist).performClick();
        RegistActivity regist = (RegistActivity) TestApp.next();
        // A short digit string is rejected: clicking next requests no screen.
        type(regist, R.id.et_username, "1380000");
        regist.findViewById(R.id.next_step).performClick();
        assertNull(TestApp.nextIntent());

        type(regist, R.id.et_username, "new@school.example");
        regist.findViewById(R.id.next_step).performClick();
        Intent intent = TestApp.nextIntent();
        // The -1 default makes a missing type extra fail the assertion instead of passing by
        // chance.
        assertEquals(VCodeActivity.TYPE_REGIST, intent.getIntExtra(VCodeActivity.TYPE_KEY, -1));
        TestApp.start(intent).findViewById(R.id.submit).performClick();
        assertEquals("new@school.example", text(TestApp.next(), R.id.tv_phone));
    }

    @Test
    public void personCentreOpensFromBothTabsAndOpensEachOfItsSixEntries() {
        TestApp.login("10001", "123456");
        MainActivity main = TestApp.launch(MainActivity.class, new Intent());
        main.findViewById(R.id.main_tab_study).performClick();
        // Switching tabs and idling lets the tab's views exist before the user button is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.iv_user).performClick();
        assertScreen(StudyPersonCenterActivity.class, TestApp.nextIntent());
        main.findViewById(R.id.main_tab_contacts).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.user_info).performClick();
        assertScreen(StudyPersonCenterActivity.class, TestApp.nextIntent());

        // entries and screens are parallel arrays: entry i must open screens[i]. For example,
        // index 4, the setting row, opens SettingActivity.
        int[] entries = {R.id.rl_my_comment, R.id.rl_my_reply, R.id.rl_my_collect, R.id.rl_offLine_file,
                R.id.rl_setting, R.id.rl_my_info};
        Class<?>[] screens = {MyCommentActivity.class, MyReplyActivity.class, StudyMyCollectActivity.class,
                StudyMyOffLineFileActivity.class, SettingActivity.class, PersonInformationActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // A fresh centre is launched each round because every click finishes the previous one,
            // as the last assertion checks.
            StudyPersonCenterActivity centre = TestApp.launch(StudyPersonCenterActivity.class, new Intent());
            centre.findViewById(entries[i]).performClick();
            assertEquals(screens[i], TestApp.next().getClass());
            assertTrue(centre.isFinishing());
        }
    }

    @Test
    public void personInformationShowsTheProfileAndTakesTheUnboundPhoneBack() {
        TestApp.login("10001", "123456");
        PersonInformationActivity info = TestApp.launch(PersonInformationActivity.class, new Intent());
        assertEquals("王丽", text(info, R.id.tv_user_name));
        assertEquals("女", text(info, R.id.tv_user_sex));
        assertEquals("海淀区实验小学", text(info, R.id.tv_school));
        assertEquals("一班", text(info, R.id.tv_class));
        assertEquals("13800000001", text(info, R.id.tv_phone_num));

        info.findViewById(R.id.person_phone_number_container).performClick();
        // The phone screen is opened for a result, so the request is taken from the info screen's
        // own record rather than from nextIntent.
        ShadowActivity.IntentForResult bind = shadowOf(info).getNextStartedActivityForResult();
        BindPhoneSucActivity phone = (BindPhoneSucActivity) TestApp.start(bind.intent);
        assertEquals("13800000001", text(phone, R.id.tv_phone));
        phone.findViewById(R.id.bt_unbind).performClick();
        assertTrue(phone.isFinishing());
        // Delivers the phone screen's result code and data back to the info screen, as the system
        // does after the phone screen finishes.
        shadowOf(info).receiveResult(bind.intent, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());

        assertEquals("", text(info, R.id.tv_phone_num));
        // A newly launched info screen also shows no phone, so the unbinding was stored and not
        // only shown.
        assertEquals("", text(TestApp.launch(PersonInformationActivity.class, new Intent()), R.id.tv_phone_num));
    }

    @Test
    public void settingSwitchesAreKeptInConfig() {
        TestApp.login("10001", "123456");
        SettingActivity setting = TestApp.launch(SettingActivity.class, new Intent());
        CheckBox autoLogin = (CheckBox) setting.findViewById(R.id.cb_autologin);
        CheckBox onlyWifi = (CheckBox) setting.findViewById(R.id.cb_only_wify);
        assertFalse(autoLogin.isChecked());
        assertTrue(onlyWifi.isChecked());
        autoLogin.performClick();
        onlyWifi.performClick();

        // reset drops the in-memory Config, so the reopened screen must read both switches from
        // storage.
        TestApp.reset();
        setting = TestApp.launch(SettingActivity.class, new Intent());
        assertTrue(((CheckBox) setting.findViewById(R.id.cb_autologin)).isChecked());
        assertFalse(((CheckBox) setting.findViewById(R.id.cb_only_wify)).isChecked());
    }

    @Test
    public void changePasswordFromSettingsSavesTheNewPasswordOnTheServer() {
        TestApp.login("10001", "123456");
        SettingActivity setting = TestApp.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_item).performClick();
        ModifyPwdSettingActivity modify = (ModifyPwdSettingActivity) TestApp.next();
        type(modify, R.id.et_first, "135790");
        type(modify, R.id.et_sec, "135790");
        modify.findViewById(R.id.nb_right_tv).performClick();

        // The modify screen finishes once the server has answered. A successful login with the new
        // password then proves the server saved it, since login throws on a failed request.
        TestApp.waitFor(modify::isFinishing);
        assertEquals("10001", TestApp.login("10001", "135790").getUid());
    }

    /** 在设置里点检查更新，返回弹出的对话框（没有时为 null） */
    private Dialog checkForUpdate() {
        TestApp.login("10001", "123456");
        // Logs in, opens settings and presses update. Idling lets the check's reply show a dialog;
        // getLatestDialog is null when none appeared.
        TestApp.launch(SettingActivity.class, new Intent()).findViewById(R.id.setting_update).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** 下载完成：系统的 DownloadManager 报告成功并发出广播；archiveSigner 是下载到的 APK 的签名 */
    private long completeDownload(String archiveSigner) {
        // The download id comes from UpdateConfig and selects the queued request, which is then
        // marked successful.
        long id = UpdateConfig.getInstance(app).getDownloadId();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The installed package gets a fixed signature, and the archive at the download
        // destination gets archiveSigner. Passing the same value makes the two match; any other
        // value makes them differ.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0a0b0c")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature(archiveSigner)};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(request.getDestination().getPath(), archive);
        // The completion broadcast carries the download id and is sent only to this package; the
        // idle call runs the receiver.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    @Test
    public void checkForUpdateOffersTheNewerVersionDownloadsItAndStartsTheInstall() {
        Dialog offer = checkForUpdate();
        assertEquals("发现新版本：1.1.0", ((TextView) offer.findViewById(R.id.alert_message)).getText().toString());
        offer.findViewById(R.id.btn_ok).performClick();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = UpdateConfig.getInstance(app).getDownloadId();
        // Clicking OK must queue a download of the server's APK for version 1.1.0.
        assertEquals(TestServer.start().getBase() + "/media/xxt-1.1.0.apk",
                shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());

        completeDownload("0a0b0c");
        Intent install = TestApp.nextIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent must carry the DownloadManager's content URI for the file, not a file
        // path.
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
        assertEquals("content", install.getData().getScheme());
    }

    @Test
    public void nothingIsOfferedWhenTheServersVersionIsNotNewerAndAForeignApkIsNotInstalled() {
        // With version code 2 installed, the server's version is not newer and no dialog appears.
        // With version code 1 the offer comes, but the archive's differing signer means no install
        // screen is requested.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertNull(checkForUpdate());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
        checkForUpdate().findViewById(R.id.btn_ok).performClick();
        completeDownload("0d0e0f");
        assertNull(TestApp.nextIntent());
    }

    @Test
    public void logoutRemovesTheUserAndReturnsToLogin() {
        TestApp.login("10001", "123456");
        SettingActivity setting = TestApp.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.bt_logout).performClick();

        // Logout must return to login, remove the stored user and leave the chat manager with no
        // current user.
        assertScreen(UserLoginActivity.class, TestApp.nextIntent());
        assertNull(UserStoreUtil.getXXTUser(app));
        assertNull(EMChatManager.getInstance().getCurrentUser());
    }
}
