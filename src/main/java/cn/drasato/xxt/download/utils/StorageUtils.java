/*
 * Sets the shared FILE_ROOT path, preferring the app's external "video" folder and falling back to
 * an internal one.
 */
package cn.drasato.xxt.download.utils;

import android.content.Context;

import java.io.File;

/**
 * 离线视频的存储位置
 */
public class StorageUtils {

    /** 离线视频目录，由 init 设置（应用启动时） */
    public static String FILE_ROOT;

    /**
     * 取应用外部存储的 video 目录，外部存储不可用时用内部存储
     * @param context
     */
    public static void init(Context context) {
        File dir = context.getExternalFilesDir("video");
        // getExternalFilesDir returns null when external storage is unavailable; only the fallback
        // folder is created here.
        if (dir == null) {
            dir = new File(context.getFilesDir(), "video");
            dir.mkdirs();
        }
        FILE_ROOT = dir.getPath();
    }
}
