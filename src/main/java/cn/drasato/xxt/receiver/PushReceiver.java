/*
 * Handles push custom messages: each payload is parsed as JSON and passed, with its message id, to
 * NoteUtils to be saved. Broadcasts with any other action are ignored.
 */
package cn.drasato.xxt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NoteUtils;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送的自定义消息：学校通知，交给 NoteUtils 存为记录
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
            String msgId = intent.getStringExtra(JPushInterface.EXTRA_MSG_ID);
            // A payload that isn't valid JSON is logged and dropped instead of being thrown out of
            // onReceive.
            try {
                NoteUtils.parseJsonToNote(new JSONObject(message), context, msgId);
            } catch (JSONException e) {
                LogUtils.e(TAG, "custom message is not a note: " + message);
            }
        }
    }
}
