/*
 * Static helpers for Android apps that start activities, read resources by name, query the
 * ActivityManager, copy an asset to private storage and read JSON values with defaults. Most
 * activity starters catch ActivityNotFoundException and SecurityException, log the message under
 * TAG, and return normally, so callers cannot tell whether the start happened. The animated
 * variants start first and then call overridePendingTransition on the same Activity, because the
 * transition applies to the start that has just been requested.
 */
package cn.drasato.xxt.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

/**
 *
 * @description 与手机系统相关的操作类
 *
 */
public class SystemUtil {

    private static final String TAG = "SystemUtil";

    /**
     * 安全启动某个Activity，不添加新Task标志
     * @param ctx
     * @param intent
     */
    public static void startActivityWithoudNewTask(Context ctx, Intent intent) {
        // A null intent is ignored silently; no flag is added, so the target joins the caller's
        // task and a non-Activity context may refuse the start.
        if(intent != null) {
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (SecurityException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 安全启动某个Activity，以新的Task来启动
     * @param ctx
     * @param intent
     */
    public static void startActivitySafely(Context ctx, Intent intent) {
        if(intent != null) {
            // This changes the caller's Intent object, so reusing it later keeps
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (SecurityException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public static void startActivitySafelyWithAnimation (Activity activity, Intent intent){
        startActivitySafely(activity, intent);
        // The intent goes through the new-task overload above, so it also gets
        // FLAG_ACTIVITY_NEW_TASK; the slide pair is applied right after the start.
        activity.overridePendingTransition(cn.drasato.xxt.R.anim.slide_in_from_right, cn.drasato.xxt.R.anim.slide_out_to_left);
    }

    /**
     * 安全启动某个Activity
     * @param ctx
     * @param cls
     */
    public static void startActivitySafely(Context ctx, Class cls) {
        if(cls != null) {
            try {
                // Builds an explicit intent without the new-task flag; the extra catch-all also
                // absorbs any other exception from construction or start.
                Intent intent = new Intent(ctx, cls);
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
            } catch (SecurityException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * 安全启动某个Activity，并使用淡入淡出动画
     * @param activity
     * @param cls
     */
    public static void startActivitySafelyWithAnimation(Activity activity, Class cls) {
        startActivitySafely(activity, cls);
        // Same order as the slide variant, with the fade pair instead.
        activity.overridePendingTransition(cn.drasato.xxt.R.anim.fade_in, cn.drasato.xxt.R.anim.fade_out);
    }

    /**
     * Builds the same kind of intent a launcher sends (MAIN plus LAUNCHER); RESET_TASK_IF_NEEDED
     * brings an existing task for the component forward instead of stacking a new copy. Nothing is
     * caught here, so start failures reach the caller.
     */
    public static void startMainActivity(Context ctx, ComponentName comp) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(comp);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ctx.startActivity(intent);
    }

    /**
     * 安全启动某个Activity，接受返回值
     * @param activity
     * @param intent
     * @param requestCode
     */
    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            // The result arrives in the calling activity's onActivityResult with this requestCode;
            // if the start fails, no result is delivered.
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void makeShortToast(Context ctx, int messageResId) {
        // Zero is never a valid resource id, so it is used here to mean "no message".
        if(messageResId != 0) {
            Toast.makeText(ctx, ctx.getText(messageResId), Toast.LENGTH_SHORT).show();
        }
    }

    public static Drawable getDrawableByResourceName(Context context, String drawableResName) {
        Drawable drawable = null;
        if(! StringUtils.isBlank(drawableResName)) {
            Resources res =context.getResources();
            // getIdentifier returns 0 when no drawable has this name in this package, and the
            // method then returns null; blank names also give null.
            int resId = res.getIdentifier(drawableResName, "drawable", context.getPackageName());
            if(resId != 0) {
                drawable = res.getDrawable(resId);
            }
        }
        return drawable;
    }

    public static Bitmap getBitmapByResourceName(Context context, String drawableResName) {
        Bitmap bitmap = null;
        if(! StringUtils.isBlank(drawableResName)) {
            Resources res =context.getResources();
            int resId = res.getIdentifier(drawableResName, "drawable", context.getPackageName());
            if(resId != 0) {
                // The resource must decode to a BitmapDrawable; for other drawable types, such as
                // shapes or vectors, the cast throws ClassCastException.
                bitmap = ((BitmapDrawable)res.getDrawable(resId)).getBitmap();
            }
        }
        return bitmap;
    }

    public static boolean isSystemApplication(ApplicationInfo info) {
        boolean isSystemApp = false;
        if (info != null) {
            // Either flag is enough: an updated system app carries FLAG_UPDATED_SYSTEM_APP, and a
            // preinstalled system app carries FLAG_SYSTEM. A null info counts as not a system app.
            if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
                isSystemApp = true;
            } else if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                isSystemApp = true;
            }
        }
        return isSystemApp;
    }

    /**
     *
     * @Description 判断是否主线程
     *
     * @return
     */
    public static boolean isMainThread() {
        long myid= Thread.currentThread().getId();
        long mainid= Looper.getMainLooper().getThread().getId();
        // Only the looper thread's id is compared, so any other thread, including a background
        // thread with its own Looper, gives false.
        return (myid == mainid);
    }

    /**
     * 将assets目录中的文件复制到应用私有文件目录（仅本应用可读）
     * @param context  Context
     * @param fileName String  assets中的文件名，同时作为目标文件名
     */
    public static void copyAndInstallPkg(Context context,String fileName) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = assetManager.open(fileName);
            // MODE_PRIVATE replaces any existing file of the same name in the app's files
            // directory.
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            byte[] buffer = new byte[1024];
            int len=0;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; len bounds each
            // write, so only the filled part of the last chunk is written.
            while((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            // The error is printed and not rethrown; the finally block still closes both streams.
            e.printStackTrace();
        }finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException  e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 判断服务是否运行
     * @param mContext
     * @param className
     * @return
     */
    public static boolean isServiceRunning(Context mContext,String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager)
                mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList
                = activityManager.getRunningServices(50);
        if (!(serviceList.size()>0)) {
            return false;
        }
        for (int i=0; i<serviceList.size(); i++) {
            // The match is on the exact fully qualified class name of the service component.
            if (serviceList.get(i).service.getClassName().toString().equals(className) ) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static boolean isAppRunning(Context context){
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent one; the app counts as running only when that
        // task's top activity belongs to this package.
        List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
        if(taskInfo.size() > 0 && context.getPackageName().equals(taskInfo.get(0).topActivity.getPackageName())) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * 获取前台运行应用包名
     * @param context
     * @return
     */
    public static String getForegroundApplicationPackage(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(context.ACTIVITY_SERVICE);
        // A null process list means nothing can be confirmed, so the method returns null.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return null;
        String topPackageName = null;
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
        if (taskList.size() < 1) {
            return null;
        }
        ActivityManager.RunningTaskInfo task = taskList.get(0);
        topPackageName = task.topActivity.getPackageName();// 前台任务包名
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Compares process names with the top package name, so the match holds for the app's
            // default process, whose name equals the package name. Example: top package "a.b"
            // matches only a process named "a.b" with IMPORTANCE_FOREGROUND.
            if (appProcess.processName.equals(topPackageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return topPackageName; // 正在运行的前台应用程序
            }
        }
        return null;
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 100 milliseconds.
        vibrator.vibrate(100);
    }

    public static String optString(JSONObject data,String key,String _default){
        String value = _default;
        // isNull is true both for a missing key and for an explicit JSON null, so {"k":null}
        // yields _default instead of the text "null" that optString would give.
        if (!data.isNull(key)){
            value = data.optString(key,_default);
        }
        return value;
    }

    public static Object optJSONObject(JSONObject data,String key){
        Object value = null;
        if (!data.isNull(key)){
            // Returns the raw value (String, Number, Boolean, JSONObject, JSONArray); a missing
            // key or an explicit null gives null.
            value = data.opt(key);
        }
        return value;
    }
}
