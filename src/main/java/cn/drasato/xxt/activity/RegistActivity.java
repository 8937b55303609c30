package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.StringUtils;

/** 注册
 * */
public class RegistActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_username;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist);
		init();
	}

	private void init() {
		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(R.string.regist_user);
		et_username = (EditText) findViewById(R.id.et_username);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		findViewById(R.id.next_step).setOnClickListener(this);
	}

	/**前往验证码页 **/
	private void toVCode(String phone) {
		if (StringUtils.isEmail(phone) || StringUtils.isMobileNum(phone)) {
			VCodeActivity.to(this, phone, VCodeActivity.TYPE_REGIST);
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
