/*
 * Opens the study video player for a StudyCenter, using local playback when a matching file is
 * under StorageUtils.FILE_ROOT. It also routes a user after login. The local file is found by
 * reading the videoMd5 value as a URL and keeping only the last segment of its path.
 * isVideoFileExits and getPath share this rule, and getPath also records the local path on the
 * item.
 */
package cn.drasato.xxt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.ModifyPwdDefaultActivity;
import cn.drasato.xxt.activity.StudyMediaPlayerActivity;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.db.OffLineFileEntityDao;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.utils.StorageUtils;

import java.io.File;
import java.net.URL;

public class NavigationUtil {

    public static boolean isVideoFileExits(StudyCenter studyCenter) {
        boolean b = false;
        try {
            // Any failure here, such as a value that is not a valid URL, leaves the result false.
            // For a URL path /v/a.mp4 the file checked is FILE_ROOT/a.mp4; getFile keeps any query
            // string, so a query stays on the name.
            String path = studyCenter.getVideoMd5();
            URL url = new URL(path);
            String fileName = new File(url.getFile()).getName();
            File local_file = new File(StorageUtils.FILE_ROOT, fileName);
            if (local_file.exists()) {
                b = true;
            }
        } catch (Exception e) {

        }
        return b;
    }

    // 视频文件是否下载进数据库
    public static boolean isVideoDownladed(StudyCenter studyCenter,
                                           Context context) {
        boolean b = false;
        String videoMd5 = studyCenter.getVideoMd5();
        OffLineFileEntityDao oflineDao = DBUtils
                .getOffLineFileEntityDao(context);

        // Only the database row keyed by videoMd5 is checked, not whether the file is still on
        // disk.
        OffLineFileEntity offLineFileEntity = oflineDao.load(videoMd5);
        if (offLineFileEntity != null) {
            b = true;
        }
        return b;
    }

    public static void toDetailVieo(Context context, StudyCenter studyCenter) {

        if (isVideoFileExits(studyCenter)) {
            // getPath repeats the disk check and fills in the local path before the offline player
            // is opened.
            toDatailVideoOffLine(context, getPath(studyCenter));
        } else {
            toDatailVideoOnLine(context, studyCenter);
        }
    }

    /**
     * @param context
     * @param studyCenter 传递数据过去
     */
    public static void toDatailVideoOnLine(Context context, StudyCenter studyCenter) {
        Bundle bundle = new Bundle();
        // The player reads the item under "Video" and the mode under "OnLine", whose value is
        // "OnLine" here and "OffLine" for local playback.
        bundle.putSerializable("Video", studyCenter);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.putExtra("OnLine", "OnLine");
        intent.setClass(context, StudyMediaPlayerActivity.class);
        context.startActivity(intent);
    }

    public static void toDatailVideoOffLine(Context context, StudyCenter studyCenter) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("Video", studyCenter);
        Intent intent = new Intent(context,
                StudyMediaPlayerActivity.class);
        intent.putExtra("OnLine", "OffLine");
        intent.putExtras(bundle);
        context.startActivity(intent);
    }


    /**
     * Sets the local path on the object it was given and returns that object. It returns null when
     * the file is missing or the value is not a URL.
     */
    public static StudyCenter getPath(StudyCenter studyCenter) {

        try {
            String path = studyCenter.getVideoMd5();
            URL url = new URL(path);
            String fileName = new File(url.getFile()).getName();
            File local_file = new File(StorageUtils.FILE_ROOT, fileName);
            if (local_file.exists()) {
                studyCenter.setLoaclPath(local_file.toString());
            } else {
                studyCenter = null;
            }

        } catch (Exception e) {
            studyCenter = null;
        }
        return studyCenter;
    }

    public static void toMainActivity(XXTUser xxtUser, Activity activity) {

        // Once activated, or once this user's "config" is stored true, later logins go straight to
        // the main screen.
        String config = "config" + xxtUser.getUid();
        if (xxtUser.getActivationTime() > 0 || PreferenceUtils.getBoolean(activity, config, false)) {
            // The key is per user, so uid 42 uses config42.
            PreferenceUtils.saveBoolean(activity, config, true);
            Intent intent = new Intent(activity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            if (!activity.isFinishing()) {
                activity.finish();
            }
        } else {//没有激活过就跳到修改默认密码页面
            // Storing false keeps this user on the password page at each login until the
            // activation time is positive.
            PreferenceUtils.saveBoolean(activity, config, false);
            Intent i = new Intent(activity, ModifyPwdDefaultActivity.class);
            activity.startActivity(i);
            activity.finish();
        }
    }
}
