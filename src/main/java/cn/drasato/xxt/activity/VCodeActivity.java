/*
 * Shows a verification-code screen for the phone number passed in the launching intent, with a
 * resend button that counts down before it can be pressed again. The countdown is a handler
 * message that decrements recLen, updates the button text and reposts itself every second until
 * the count reaches zero. Submit opens BindPhoneSucActivity with the same phone number.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.SystemUtil;

public class VCodeActivity extends BaseActivity implements View.OnClickListener{

	public static final String TYPE_KEY = "TYPE_KEY";
	public static final String PHONE_KEY = "PHONE_KEY";
	
	public static final int TYPE_BIND     = 0;
	public static final int TYPE_FORGET   = 1;
	public static final int TYPE_REGIST   = 2;
	
	private Button bt_timer;
	private int type = TYPE_BIND;
	private String phone = "";
	
	/**
	 * Launch helper: puts the flow type and phone number into the intent extras that onCreate
	 * reads back.
	 */
	public static void to(Context context,String phone,int type){
		Intent intent = new Intent(context,VCodeActivity.class);
		intent.putExtra(TYPE_KEY, type);
		intent.putExtra(PHONE_KEY, phone);
		SystemUtil.startActivitySafely(context, intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to TYPE_BIND when the caller sent no type extra.
		type = this.getIntent().getIntExtra(TYPE_KEY, TYPE_BIND);
		phone = this.getIntent().getStringExtra(PHONE_KEY);
		setContentView(R.layout.activity_v_code);
		init();
		// Must run after init(), because the handler writes to bt_timer, which init() assigns.
		resetTimer();
	}
	
	private void init() {
		TextView name = (TextView) this.findViewById(R.id.name);
		name.setText(R.string.set_v_code);
		TextView tv_vcode = (TextView) this.findViewById(R.id.tv_vcode);
		// The phone number is substituted into the "sent to phone" format string.
		tv_vcode.setText(getString(R.string.hassendtophone, phone));
		bt_timer = (Button) this.findViewById(R.id.bt_timer);
		bt_timer.setOnClickListener(this);
		this.findViewById(R.id.lv_goback).setOnClickListener(this);
		this.findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_timer:
			// bt_timer is disabled while counting down, so this restart only happens after a
			// countdown has finished.
			resetTimer();
			break;
		case R.id.submit:
			BindPhoneSucActivity.to(this, phone);
			break;
		case R.id.lv_goback:
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	
	private static final int timer_t = 10;
	private int recLen = 0;
	private void resetTimer(){
		// Starting from 10, the first message arrives at once and shows 9, then 8 to 1 follow a
		// second apart, and after about 9 seconds the count hits 0 and the resend text appears.
		recLen = timer_t;
		Message message = handler.obtainMessage(1);  
	    handler.sendMessage(message); 
	}
	
	/**
	 * Created during field initialisation on the UI thread, so messages are handled on the main
	 * thread and may touch views.
	 */
	final Handler handler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
            switch (msg.what) {    
            case 1:    
            	recLen--;
            	bt_timer.setText(getString(R.string.timer_text, recLen));
            	// On zero, the button is re-enabled and no further message is posted, which ends
            	// the loop.
            	if(recLen <= 0){
            		bt_timer.setEnabled(true);
            		bt_timer.setText(getString(R.string.vcode_resend));
            		break;
            	}else{
            		if(bt_timer.isEnabled()) bt_timer.setEnabled(false);
            	}
               Message message = handler.obtainMessage(1);  
               handler.sendMessageDelayed(message, 1000);   //发送消息 
               break;    
            }    
            super.handleMessage(msg);    
        }    
    };

}
