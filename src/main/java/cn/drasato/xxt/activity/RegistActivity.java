/*
 * Reuses the forgot-password screen with a register title, and sends a valid email or mobile
 * number to the verification-code screen in register mode.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.StringUtils;

/** 注册：与忘记密码同样的步骤，验证码页按注册处理
 * */
public class RegistActivity extends ForgetPwdActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.name)).setText(R.string.regist_user);
	}

	@Override
	public void onClick(View v) {
		// Every other click keeps the inherited behaviour.
		if (v.getId() != R.id.next_step) {
			super.onClick(v);
			return;
		}
		String input = ((EditText) findViewById(R.id.et_username)).getEditableText().toString();
		// Input that is neither an email nor a mobile number does nothing here.
		if (StringUtils.isEmail(input) || StringUtils.isMobileNum(input)) {
			VCodeActivity.to(this, input, VCodeActivity.TYPE_REGIST);
		}
	}
}
