/*
 * Shows the signed-in user's stored profile and lets the user open the phone-binding screen, then
 * updates the shown number from the result that screen returns. The phone field holds the number
 * last shown, so it is what gets passed to that screen each time.
 */
package cn.drasato.xxt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.StringUtils;
import cn.drasato.xxt.utils.SystemUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 个人信息
 */
public class PersonInformationActivity extends BaseActivity implements View.OnClickListener {

	/** 打开绑定手机页的请求码 */
	private static final int REQUEST_BIND_PHONE = 1;
	/** 绑定手机页返回的结果码 */
	private static final int RESULT_BIND_PHONE = 12;

	private TextView tv_phone_num;
	private String phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_information);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.name)).setText(R.string.my_infor);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		findViewById(R.id.person_phone_number_container).setOnClickListener(this);
		tv_phone_num = (TextView) findViewById(R.id.tv_phone_num);

		XXTUser xxtUser = UserStoreUtil.getXXTUser(this);
		// With no stored user, the fields keep their layout text and phone stays null, which is
		// then what the binding screen receives.
		if (xxtUser == null) {
			return;
		}
		((TextView) findViewById(R.id.tv_user_id)).setText(xxtUser.getUid());
		((TextView) findViewById(R.id.tv_user_name)).setText(xxtUser.getName());
		TextView tv_user_sex = (TextView) findViewById(R.id.tv_user_sex);
		// 0 shows female and 1 shows male. Any other value leaves the layout's text.
		if (xxtUser.getSex() == 0) {
			tv_user_sex.setText(R.string.sex_female);
		} else if (xxtUser.getSex() == 1) {
			tv_user_sex.setText(R.string.sex_male);
		}
		((TextView) findViewById(R.id.tv_user_sign)).setText(xxtUser.getSignature());
		((TextView) findViewById(R.id.tv_school)).setText(xxtUser.getSchoolName());
		((TextView) findViewById(R.id.tv_class)).setText(xxtUser.getClassName());
		((TextView) findViewById(R.id.tv_email)).setText(xxtUser.getEmail());
		phone = xxtUser.getPhone();
		tv_phone_num.setText(phone);
		// 头像
		ImageView iv_userhead = (ImageView) findViewById(R.id.iv_userhead);
		// A blank icon URL skips loading and keeps the layout's default image.
		if (!StringUtils.isBlank(xxtUser.getIcon())) {
			ImageLoader.getInstance().displayImage(xxtUser.getIcon(), iv_userhead,
					new DisplayImageOptions.Builder().cacheInMemory(true)
							.cacheOnDisk(true).build());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_goback:// 返回
			finish();
			break;
		case R.id.person_phone_number_container:// 绑定手机
			Intent intent = new Intent(this, BindPhoneSucActivity.class);
			intent.putExtra(BindPhoneSucActivity.PHONE_KEY, phone);
			// The result comes back to onActivityResult under REQUEST_BIND_PHONE.
			SystemUtil.startActivityForResultSafely(this, intent, REQUEST_BIND_PHONE);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 绑定手机页返回新的手机号（解绑时为空）
		if (requestCode == REQUEST_BIND_PHONE && resultCode == RESULT_BIND_PHONE && data != null) {
			// Both codes must match and data must be present. Any other return, such as
			// cancelling, keeps the old number.
			phone = data.getStringExtra(BindPhoneSucActivity.PHONE_KEY);
			tv_phone_num.setText(phone);
		}
	}
}
