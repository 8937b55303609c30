/*
 * A Dialog that acts as its own click listener and forwards each click to one optional delegate,
 * so the caller's handler sees every wired view's click. buildPhotoDialog wires the given view ids
 * to the dialog after setContentView. buildSucDialog and the static showSuc/showError switch a
 * loading layout to a result state by hiding and showing views found by id. timerDismiss closes
 * the dialog after a delay and then runs an optional callback.
 */
package cn.drasato.xxt.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/**
 * Dialog 父类
 */
public class XDialog extends Dialog implements View.OnClickListener {
    /**
     * With no delegate set, clicks on wired views are ignored.
     */
    private View.OnClickListener clickListener = null;

    public XDialog(Context context, int styleid) {
        super(context, styleid);
        clickListener = null;
    }

    public final void setOnclickListener(View.OnClickListener l) {
        clickListener = l;
    }

    /**
     * Final, so subclasses cannot bypass the delegate that views wired by buildPhotoDialog reach.
     */
    public final void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public void timerDismiss(long tim, final TimerDismissCallBack callBack) {
        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, usually the main thread; the delay is in milliseconds.
        new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    dismiss();
                    // The callback runs after dismiss, so it sees the dialog already closed.
                    if (callBack != null)
                        callBack.onCallback();
                }
                super.handleMessage(msg);
            }
        }.sendEmptyMessageDelayed(0, tim);
    }

    public void timerDismiss() {
        // The default delay is 3000 ms, with no callback.
        timerDismiss(3000, null);
    }

    public void timerDismiss(TimerDismissCallBack callBack) {
        timerDismiss(3000, callBack);
    }

    public interface TimerDismissCallBack {
        void onCallback();
    }

    /**
     * 创建对话框
     */
    public static XDialog buildPhotoDialog(Context context, int rid, int[] viewids) {
        XDialog dialog = new XDialog(context, cn.drasato.xxt.R.style.Dialog_Loading);
        dialog.setContentView(rid);
        if (viewids != null) {
            // Ids missing from the inflated layout are skipped instead of failing.
            for (int i = 0; i < viewids.length; i++) {
                View cv = dialog.findViewById(viewids[i]);
                if (cv != null){
                    cv.setOnClickListener(dialog);
                }
            }
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    public static XDialog buildSucDialog(Context context, int rid) {
        XDialog dialog = new XDialog(context, cn.drasato.xxt.R.style.Dialog_Loading);
        dialog.setContentView(rid);
        // A touch outside does not close it; the back key keeps Dialog's default behaviour.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public static void showSuc(XDialog dialog, String str) {
        if (dialog != null) {
            // A null dialog or any missing view is skipped, so layouts without the loading section
            // still work.
            View v = dialog.findViewById(cn.drasato.xxt.R.id.ll_loading);
            if (v != null)
                v.setVisibility(View.GONE);
            TextView tv = (TextView) dialog.findViewById(cn.drasato.xxt.R.id.tv_suc);
            if (tv != null)
                tv.setText(str);
            View vs = dialog.findViewById(cn.drasato.xxt.R.id.ll_suc);
            if (vs != null)
                vs.setVisibility(View.VISIBLE);
        }
    }

    public static void showError(XDialog dialog, String str) {
        if (dialog != null) {
            // Mirrors showSuc, using the error text and error container ids instead.
            View v = dialog.findViewById(cn.drasato.xxt.R.id.ll_loading);
            if (v != null)
                v.setVisibility(View.GONE);
            TextView tv = (TextView) dialog.findViewById(cn.drasato.xxt.R.id.tv_error);
            if (tv != null)
                tv.setText(str);
            View vs = dialog.findViewById(cn.drasato.xxt.R.id.ll_error);
            if (vs != null)
                vs.setVisibility(View.VISIBLE);
        }
    }

}
