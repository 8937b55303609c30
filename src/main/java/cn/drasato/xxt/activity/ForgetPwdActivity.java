/*
 * Reuses the registration layout under a forgotten-password title. When the entered account is an
 * email or a mobile number, it opens the verification-code screen in forget mode. The back button,
 * and any other clicked view, finishes the activity.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.StringUtils;

/** 忘记密码
 * */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		init();
	}

	private void init() {
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(R.string.forget_pwd);
		et_username = (EditText) findViewById(R.id.et_username);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		findViewById(R.id.next_step).setOnClickListener(this);

	}

	/**前往验证码页 **/
	private void toVCode(String phone) {
		// Both formats lead to the same call. Input that passes neither check is ignored with no
		// message.
		if (StringUtils.isEmail(phone)) {
			VCodeActivity.to(this, phone, VCodeActivity.TYPE_FORGET);
		} else if (StringUtils.isMobileNum(phone)) {
			VCodeActivity.to(this, phone, VCodeActivity.TYPE_FORGET);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.next_step:
			toVCode(et_username.getEditableText().toString());
			break;
		case R.id.lv_goback://返回按钮
			finish();
			break;
		default:
			finish();
			break;
		}
	}
}
