/*
 * Shows the phone number passed in the PHONE_KEY extra and lets the user unbind it. Unbinding
 * clears the phone on the stored user, saves the user, and returns result code 12 before
 * finishing. The back control and any other click just finish.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.SystemUtil;

public class BindPhoneSucActivity extends BaseActivity implements View.OnClickListener{


	public static final String PHONE_KEY = "PHONE_KEY";
	private String phone = "";
	private TextView tv_phone;
	/**
	 * Static entry point: the phone travels under PHONE_KEY, and the start goes through
	 * SystemUtil.startActivitySafely.
	 */
	public static void to(Context c,String phone){
		Intent intent = new Intent(c,BindPhoneSucActivity.class);
		intent.putExtra(PHONE_KEY, phone);
		SystemUtil.startActivitySafely(c, intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is absent, getStringExtra returns null and replaces the "" default.
		phone = getIntent().getStringExtra(PHONE_KEY);
		setContentView(R.layout.activity_bind_phone_suc);
		init();
	}


	private void init() {
		((TextView)findViewById(R.id.name)).setText(R.string.bind_phone);
		tv_phone=(TextView)findViewById(R.id.tv_phone);
		//返回
		findViewById(R.id.lv_goback).setOnClickListener(this);

		findViewById(R.id.bt_unbind).setOnClickListener(this);

		tv_phone.setText(phone);

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.lv_goback:
			finish();
			break;
			case R.id.submit:
			break;


			case R.id.bt_unbind:{
				XXTUser xxtUser = UserStoreUtil.getXXTUser(this);
				// With no stored user, nothing is saved and no result is set, so the caller
				// receives the default canceled result.
				if(xxtUser != null ){
					xxtUser.setPhone(null);
					UserStoreUtil.saveXXTUser(this, xxtUser);
					Intent in = getIntent();
					// Result code 12 with an empty PHONE_KEY tells the caller the phone was
					// removed.
					in.putExtra(PHONE_KEY, "");
					setResult(12,in);
				}
				finish();
				break;
			}
			default:
			finish();
			break;
		}
	}



}
