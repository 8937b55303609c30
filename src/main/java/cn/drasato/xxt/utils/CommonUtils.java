/*
 * Static helpers, each going straight to an Android system service or resource: network state, the
 * app's versionCode, a centred custom toast, dp-to-pixel conversion, and showing or hiding the
 * soft keyboard. None keeps state between calls.
 */
package cn.drasato.xxt.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;

/**
 * 常用工具：网络、版本、提示、尺寸、软键盘
 */
public class CommonUtils {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetWorkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 应用的版本号（versionCode），取不到时为 1
     */
    public static int getVersionCode(Context context) {
        // 1 is returned if the package lookup fails.
        int code = 1;
        try {
            code = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i("CommonUtils", "getVersionCode", e);
        }
        return code;
    }

    /**
     * 带图标的提示（布局 study_my_toast），居中显示
     */
    public static void commontToast(Context context, String msg, int drawableRes) {
        // Inflated with a null parent, so layout_ attributes on the XML root are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.study_my_toast, null);
        ImageView image = (ImageView) view.findViewById(R.id.tvImageToast);
        TextView text = (TextView) view.findViewById(R.id.tvTextToast);
        image.setImageResource(drawableRes);
        text.setText(msg);
        Toast toast = new Toast(context);
        // Centred with no offset, replacing the toast's default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * dp 转为 px
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 3dp at
        // density 1.5 is 4.5 and gives 5, not 4.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyKoard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies the token; flag 0 hides the keyboard even if it
        // was shown explicitly.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 为当前获得焦点的输入框弹出软键盘
     */
    public static void getSystemkeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Nothing happens when no view has focus.
        View view = activity.getCurrentFocus();
        if (view != null) {
            // SHOW_FORCED keeps the keyboard up until it is hidden explicitly, e.g. through
            // hideKeyKoard.
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }
}
