/*
 * Runs one voice call screen, either for an incoming call, where the user can answer or refuse, or
 * for an outgoing call to the "username" extra, placed as soon as the screen opens. A call-state
 * listener registered in onCreate and removed in onDestroy drives the screen. It starts the timer
 * when the call is accepted and closes the screen when the call is disconnected. The hang-up
 * button and the back key both end the call before finishing.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.impl.ContactServiceImpl;

import com.easemob.chat.EMCallStateChangeListener;
import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 语音通话：来电（"isComingCall" 为 true）可接听、拒绝，去电开始时呼叫 "username"；通话中可挂断
 */
public class MsgVoiceCallActivity extends BaseActivity implements View.OnClickListener {

    /** 对方的环信用户名 */
    private String username;
    private boolean isComingCall;

    private TextView callStateTv;
    private Chronometer chronometer;
    private View comingCallLl;
    private View hangupBtn;

    /**
     * Each state change is posted with runOnUiThread, so views are only updated on the main
     * thread.
     */
    private EMCallStateChangeListener callStateListener = new EMCallStateChangeListener() {
        @Override
        public void onCallStateChanged(final CallState callState, final CallError error) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCallState(callState, error);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_call);

        username = getIntent().getStringExtra("username");
        isComingCall = getIntent().getBooleanExtra("isComingCall", false);

        callStateTv = (TextView) findViewById(R.id.tv_call_state);
        chronometer = (Chronometer) findViewById(R.id.chronometer);
        comingCallLl = findViewById(R.id.ll_coming_call);
        hangupBtn = findViewById(R.id.btn_hangup_call);
        findViewById(R.id.btn_answer_call).setOnClickListener(this);
        findViewById(R.id.btn_refuse_call).setOnClickListener(this);
        hangupBtn.setOnClickListener(this);
        showCaller();

        // The listener is registered before an outgoing call is placed, so no early state change
        // is missed.
        EMChatManager.getInstance().addVoiceCallStateChangeListener(callStateListener);
        if (isComingCall) {
            callStateTv.setText("邀请你进行语音通话");
            comingCallLl.setVisibility(View.VISIBLE);
        } else {
            callStateTv.setText("正在呼叫…");
            hangupBtn.setVisibility(View.VISIBLE);
            try {
                // If placing the call throws, the user sees a toast and the screen closes.
                // onDestroy still removes the listener.
                EMChatManager.getInstance().makeVoiceCall(username);
            } catch (EaseMobException e) {
                e.printStackTrace();
                Toast.makeText(this, "呼叫失败", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /** 对方的名字和头像：本地联系人，没有时为去掉 "okay" 的 id */
    private void showCaller() {
        Contact contact = new ContactServiceImpl(this).getContact(username);
        // The nickname falls back from the contact name, to the id without a leading "okay", to
        // the raw username. For example, "okay1024" with no named contact shows "1024".
        String nick = username;
        if (contact != null && !TextUtils.isEmpty(contact.getName())) {
            nick = contact.getName();
        } else if (username != null && username.startsWith("okay")) {
            nick = username.substring(4);
        }
        ((TextView) findViewById(R.id.tv_nick)).setText(nick);
        // Without a contact avatar, the layout's own image stays.
        if (contact != null && !TextUtils.isEmpty(contact.getAvatar())) {
            ImageLoader.getInstance().displayImage(contact.getAvatar(), (ImageView) findViewById(R.id.swing_card));
        }
    }

    private void updateCallState(EMCallStateChangeListener.CallState callState,
            EMCallStateChangeListener.CallError error) {
        switch (callState) {
        case CONNECTING:
            callStateTv.setText(isComingCall ? "邀请你进行语音通话" : "正在呼叫…");
            break;
        case ACCEPTED:
            callStateTv.setText("通话中");
            comingCallLl.setVisibility(View.GONE);
            hangupBtn.setVisibility(View.VISIBLE);
            chronometer.setVisibility(View.VISIBLE);
            // The base is set to now, so the timer counts from the moment the call was accepted.
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            break;
        case DISCONNNECTED:
            chronometer.stop();
            // A REJECTED error shows the rejected text and any other shows the call-ended text.
            // The screen then closes at once.
            callStateTv.setText(error == EMCallStateChangeListener.CallError.REJECTED ? "已拒绝" : "通话已结束");
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_answer_call:
            try {
                // Nothing changes here on success. The screen switches to the in-call layout only
                // when the listener reports ACCEPTED.
                EMChatManager.getInstance().answerCall();
            } catch (EaseMobException e) {
                e.printStackTrace();
                Toast.makeText(this, "接听失败", Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case R.id.btn_refuse_call:
            try {
                // The screen closes whether or not rejecting succeeded.
                EMChatManager.getInstance().rejectCall();
            } catch (EaseMobException e) {
                e.printStackTrace();
            }
            finish();
            break;
        case R.id.btn_hangup_call:
            hangup();
            break;
        default:
            break;
        }
    }

    /** 挂断并关闭页面 */
    private void hangup() {
        try {
            // Ending the call may throw, but the screen is closed either way.
            EMChatManager.getInstance().endCall();
        } catch (EaseMobException e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // 离开页面即挂断，通话不留在后台
        hangup();
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops later state changes from reaching updateCallState on a
        // destroyed screen.
        EMChatManager.getInstance().removeCallStateChangeListener(callStateListener);
        super.onDestroy();
    }
}
