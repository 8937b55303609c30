/*
 * Shows the app's confirm dialog asking whether to exit: the positive button dismisses it and
 * finishes the given activity, and the negative button only dismisses it.
 */
package cn.drasato.xxt.utils;

import android.app.Activity;
import android.content.DialogInterface;

import cn.drasato.xxt.R;
import cn.drasato.xxt.view.AlertDialog;

/**
 * 对话框工具类
 */
public class DialogUtil {

    /**
     * 询问是否退出应用，确定后关闭当前界面退出
     */
    public static void showExit(final Activity activity) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.sure_to_exit))
                .setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before finish so it does not outlive the
                        // activity's window.
                        dialog.dismiss();
                        activity.finish();
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The custom dialog never closes itself on a button click, so each
                        // listener has to dismiss it.
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }
}
