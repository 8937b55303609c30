/*
 * Shows two switches and saves them to Config, and sends the other rows to password change, an
 * update check and logout. Logout clears the signed-in user's chat session, database and stored
 * user, then starts the login screen in a new task.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.drasato.xxt.Config;
import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.db.DBOpenHelper;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.update.UpdateTask;
import cn.drasato.xxt.utils.SystemUtil;

import com.easemob.chat.EMChatManager;

/**
 * 设置：自动登录、仅Wi-Fi下载、修改密码、检查更新、退出登录
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private CheckBox cb_autologin;
	private CheckBox cb_only_wify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.name)).setText(R.string.my_setting);
		Config config = Config.getInstance(this);
		cb_autologin = (CheckBox) findViewById(R.id.cb_autologin);
		cb_only_wify = (CheckBox) findViewById(R.id.cb_only_wify);
		// The boxes are set before the listener is attached, so loading the saved values does not
		// write them back to Config.
		cb_autologin.setChecked(config.isAutoLogin());
		cb_only_wify.setChecked(config.isDownloadOnlyWifi());
		cb_autologin.setOnCheckedChangeListener(this);
		cb_only_wify.setOnCheckedChangeListener(this);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		findViewById(R.id.setting_item).setOnClickListener(this);
		findViewById(R.id.setting_update).setOnClickListener(this);
		findViewById(R.id.bt_logout).setOnClickListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.cb_autologin:// 自动登录
			// Each change is saved at once; there is no save button.
			Config.getInstance(this).setAutoLogin(isChecked);
			break;
		case R.id.cb_only_wify:// 仅在Wi-Fi下下载
			Config.getInstance(this).setDownloadOnlyWifi(isChecked);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_goback:// 返回
			finish();
			break;
		case R.id.setting_item:// 修改密码
			SystemUtil.startActivitySafely(this, ModifyPwdSettingActivity.class);
			break;
		case R.id.setting_update:// 检查更新
			UpdateTask.checkUpdateNow(this);
			break;
		case R.id.bt_logout:// 退出登录
			logout();
			break;
		default:
			break;
		}
	}

	/**
	 * 退出登录：退出聊天，关闭当前用户的数据库，清除本地用户，回到登录页并清空返回栈
	 */
	private void logout() {
		clearUser(this);
		Intent intent = new Intent(this, UserLoginActivity.class);
		// NEW_TASK with CLEAR_TASK removes every screen below, so pressing back from login cannot
		// return to a signed-in screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * 退出聊天，关闭当前用户的数据库，清除本地用户（退出登录和帐号冲突时）
	 */
	static void clearUser(Context context) {
		// Static and package-visible, so another screen in this package can run the same cleanup
		// with only a Context.
		EMChatManager.getInstance().logout();
		DBOpenHelper.getInstance(context).closeDB();
		DBUtils.clearDao();
		UserStoreUtil.removeUser(context);
	}
}
