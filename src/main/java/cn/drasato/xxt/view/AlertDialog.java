/*
 * Only code inside this class can construct the dialog, since its constructor is private;
 * Builder.create() makes one from the recorded message, button texts and listeners. The
 * dialog_alert layout is set first, then the message and both buttons are filled in, so each
 * button's visibility depends on what the builder was given.
 */
package cn.drasato.xxt.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.drasato.xxt.R;

/**
 * 应用样式的确认对话框，用法同 android.app.AlertDialog：
 * 由 {@link Builder} 设置提示文字和确定、取消按钮；点击按钮时调用对应的监听（which 为
 * {@link DialogInterface#BUTTON_POSITIVE} 或 {@link DialogInterface#BUTTON_NEGATIVE}），是否关闭由监听决定
 */
public class AlertDialog extends Dialog {

    private AlertDialog(Context context) {
        // The content view is set here so the findViewById calls in setMessage and setButton find
        // the layout's views.
        super(context, R.style.CustomAlertDialog);
        setContentView(R.layout.dialog_alert);
    }

    private void setMessage(String message) {
        ((TextView) findViewById(R.id.alert_message)).setText(message);
    }

    /** 设置按钮的文字和监听；没有设置的按钮不显示 */
    private void setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
        // A button is hidden only when both its text and listener are null; a listener alone still
        // shows it, with empty text.
        Button button = (Button) findViewById(id);
        if (text == null && listener == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Passing AlertDialog.this lets the listener close the dialog through its
                    // DialogInterface argument.
                    listener.onClick(AlertDialog.this, which);
                }
            }
        });
    }

    /**
     * 对话框构建器
     */
    public static class Builder {
        private Context context;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;

        /**
         * The builder only records values; nothing is inflated until create().
         */
        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        /**
         * Each create() builds a new dialog from the current values, so one builder can make
         * several dialogs.
         */
        public AlertDialog create() {
            AlertDialog dialog = new AlertDialog(context);
            dialog.setMessage(message);
            dialog.setButton(R.id.btn_ok, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            dialog.setButton(R.id.btn_cancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }
    }
}
