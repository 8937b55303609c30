/*
 * Turns the chat SDK's incoming voice call broadcast into a launch of MsgVoiceCallActivity,
 * passing the caller as username and marking the call as incoming.
 */
package cn.drasato.xxt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.drasato.xxt.activity.MsgVoiceCallActivity;

import com.easemob.chat.EMChatManager;

/**
 * 语音电话监听
 */
public class VoiceCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(EMChatManager.getInstance().getIncomingVoiceCallBroadcastAction())) {
            String from = intent.getStringExtra("from");

            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
            context.startActivity(new Intent(context, MsgVoiceCallActivity.class).
                    putExtra("username", from).
                    putExtra("isComingCall", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
