/*
 * Keeps the app's persisted settings and the stored user string in one private preferences file
 * behind a single lazily created instance. The constructor loads every flag into a field once;
 * each getter then returns that field, and each setter updates the field and commits the new value
 * synchronously. The users string is the exception: it is never cached and is read from the file
 * on every getUsers call. Callers need a Context only for the first getInstance call.
 */
package cn.drasato.xxt;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    /**
     * Created on the first getInstance call and kept for the life of the process; the shown code
     * never resets it.
     */
    private static Config         config;

    // ================== KEY =====================================
    private final static String   SETTING_NAME                           = "xxt_config";

    private final static String   KEY_DOWNLOAD_ONLY_WIFI                 = "key_download_only_wifi";
    private final static String   KEY_AUTO_LOGIN                         = "key_auto_login";
    private final static String   KEY_SHOW_VISIT_PICTURE_ALERT           = "key_show_visit_picture_alert";
    private final static String   KEY_SHOW_MODIFY_PWD_PAGE               = "key_show_modify_pwd_page";
    private final static String   KEY_SHOW_INTRODUCTORY_PAGE             = "key_show_introductory_page";
    private final static String   KEY_SHOW_INTRODUCTORY_VERSIONCODE      = "key_show_introductory_version";
    private final static String   USERS_KEY                              = "XXT_USERS";

    // ================== 变量 ==============================================================
    private boolean               isDownloadOnlyWifi;
    private boolean               isAutoLogin;
    private boolean               isShowIntroductoryPage;
    private int                   introductoryVersionCode;
    private boolean               isShowModifyPwd;
    private boolean               isShowVisitPictureAlert;


    private SharedPreferences     sp;

    /**
     * Defaults apply when a key was never written: only the Wi-Fi download flag, the introductory
     * page, the modify-password page and the visit-picture alert default to true; auto login
     * defaults to false and the introductory version to 0.
     */
    private Config(Context mContext) {
        sp = mContext.getSharedPreferences(SETTING_NAME, Context.MODE_PRIVATE);

        isDownloadOnlyWifi = sp.getBoolean(KEY_DOWNLOAD_ONLY_WIFI, true);
        isAutoLogin = sp.getBoolean(KEY_AUTO_LOGIN, false);
        isShowIntroductoryPage = sp.getBoolean(KEY_SHOW_INTRODUCTORY_PAGE, true);
        introductoryVersionCode = sp.getInt(KEY_SHOW_INTRODUCTORY_VERSIONCODE, 0);

        isShowModifyPwd = sp.getBoolean(KEY_SHOW_MODIFY_PWD_PAGE, true);
        isShowVisitPictureAlert = sp.getBoolean(KEY_SHOW_VISIT_PICTURE_ALERT, true);
    }

    /**
     * Synchronized so two threads racing on the first call cannot build two instances; the Context
     * passed to any later call is ignored.
     */
    public static synchronized Config getInstance(Context mContext) {
        if (config == null) config = new Config(mContext);
        return config;
    }

    public void setDownloadOnlyWifi(boolean b) {
        this.isDownloadOnlyWifi = b;
        // commit writes to disk on the calling thread and its boolean result is not checked; the
        // field is set first, so the getter reports the new value even if the write fails.
        sp.edit().putBoolean(KEY_DOWNLOAD_ONLY_WIFI, b).commit();
    }

    public boolean isDownloadOnlyWifi() {
        return isDownloadOnlyWifi;
    }

    public void setUsers(String userstring) {
        sp.edit().putString(USERS_KEY, userstring).commit();
    }
    
    public String getUsers(){
        // Returns null when no user string was ever written; after UserStoreUtil.removeUser it
        // returns the empty string instead.
        return sp.getString(USERS_KEY, null);
    }

    public void setAutoLogin(boolean b) {
        this.isAutoLogin = b;
        sp.edit().putBoolean(KEY_AUTO_LOGIN, b).commit();
    }

    public boolean isAutoLogin() {
        return isAutoLogin;
    }

    public boolean isShowIntroductoryPage() {
        return isShowIntroductoryPage;
    }

    public void setShowIntroductoryPage(boolean isShowIntroductoryPage) {
        this.isShowIntroductoryPage = isShowIntroductoryPage;
        sp.edit().putBoolean(KEY_SHOW_INTRODUCTORY_PAGE, isShowIntroductoryPage).commit();;
    }

    public int getShowIntroductoryVersion() {
        return introductoryVersionCode;
    }

    public void setShowIntroductoryVersion(int versionCode) {
        this.introductoryVersionCode = versionCode;
        sp.edit().putInt(KEY_SHOW_INTRODUCTORY_VERSIONCODE, versionCode).commit();
    }

    public boolean isShowVisitPictureAlert() {
        return isShowVisitPictureAlert;
    }

    public void setShowVisitPictureAlert(boolean isShowVisitPictureAlert) {
        this.isShowVisitPictureAlert = isShowVisitPictureAlert;
        sp.edit().putBoolean(KEY_SHOW_VISIT_PICTURE_ALERT, isShowVisitPictureAlert).commit();
    }
    
    public boolean isShowModifyPwd() {
        return isShowModifyPwd;
    }

    public void setShowModifyPwd(boolean isShowModifyPwd) {
        this.isShowModifyPwd = isShowModifyPwd;
        sp.edit().putBoolean(KEY_SHOW_MODIFY_PWD_PAGE, isShowModifyPwd).commit();;
    }
}
