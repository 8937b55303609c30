/*
 * Base for the app's screens. It adds a chat connection listener on create, removes it on destroy,
 * and reports resume and pause to the analytics agent. If the chat connection drops with an error
 * text containing "conflict", the listener opens MainActivity with a "conflict" extra set to true
 * and finishes the current screen.
 */
package cn.drasato.xxt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.drasato.xxt.utils.LogUtils;

import com.easemob.chat.ConnectionListener;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	private static final String TAG = "BaseActivity";
	private MyConnectionListener listener = new MyConnectionListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each instance adds its own listener, so every live subclass screen handles a conflict
		// separately.
		EMChatManager.getInstance().addConnectionListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		EMChatManager.getInstance().activityResumed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Wrapped so a failure while removing the listener is logged and does not interrupt
			// destroy.
			EMChatManager.getInstance().removeConnectionListener(listener);
		} catch (Exception e) {
			LogUtils.e(TAG, e.getLocalizedMessage());
		}
		listener = null;
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class MyConnectionListener implements ConnectionListener {

		@Override
		public void onConnected() {

		}

		@Override
		public void onDisConnected(String errorString) {
			// A null error text never triggers the redirect; other disconnect reasons are ignored.
			if (errorString != null && errorString.contains("conflict")) {
				Intent intent = new Intent(BaseActivity.this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("conflict", true);
				startActivity(intent);
				finish();
			}
		}

		@Override
		public void onReConnected() {
			LogUtils.d(TAG, "onReConnected");
		}

		@Override
		public void onReConnecting() {
			LogUtils.d(TAG, "onReConnecting");
		}

		@Override
		public void onConnecting(String error) {
			LogUtils.d(TAG, "onConnecting");
		}
	}

}
