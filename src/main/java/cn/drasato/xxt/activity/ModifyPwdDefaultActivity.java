/*
 * Makes a signed-in user set a new password before reaching the main screen. On create it clears
 * the Config flag that asks for this screen and loads the stored user. The confirm button checks
 * the two entries locally. If they pass, it posts the new password to the user's password URL,
 * sending the session id as a token header. On success it stamps an activation time on the user,
 * saves the user and opens the main activity; on failure it stays here and shows an error in the
 * loading dialog. Back and the "next" button both lead to the exit prompt.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.drasato.xxt.Config;
import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.DialogUtil;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 强制用户修改密码
 * 
 */
public class ModifyPwdDefaultActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText etFirst;
	private EditText etSec;
	private XXTUser xxtUser;
	private XDialog dialog;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_defaultpwd);
		init();
		// The flag is cleared as soon as the screen opens, so Config stops asking for it whether
		// or not the change later succeeds.
		Config.getInstance(this).setShowModifyPwd(false);
	}

	private void init() {
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.btn_login).setOnClickListener(this);
		etFirst = (EditText) findViewById(R.id.et_first);
		etSec = (EditText) findViewById(R.id.et_sec);
		// xxtUser supplies both the uid in the request URL and the sid sent as the token, so it
		// must be loaded before any click reaches modifyPwd.
		xxtUser = UserStoreUtil.getXXTUser(this);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the shared exit prompt instead of the previous screen, so the password step
		// cannot be skipped by going back.
		DialogUtil.showExit(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			modifyPwd(etFirst.getText().toString(), etSec.getText().toString());
			break;
		case R.id.next:
			onBackPressed();
			break;
		default:
			finish();
			break;
		}
	}

	/**
	 * A new loading dialog is built for each attempt and reused for the error text; every failure
	 * path ends in timerDismiss so the dialog closes itself.
	 */
	private void modifyPwd(String firstPwd, String secondPwd) {
		dialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		dialog.show();
		if (!firstPwd.equals(secondPwd)) {
			XDialog.showError(dialog, "两次密码输入不一致");
			dialog.timerDismiss();
		} else if (firstPwd.length() < 6 || firstPwd.contains(" ")) {
			XDialog.showError(dialog, "请重新输入6-20密码");
			dialog.timerDismiss();
		} else {
			JSONObject param = new JSONObject();
			try {
				param.putOpt("passwd", firstPwd);
				param.putOpt("device_id", "adfasdfd");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (requestQueue == null)// 一个界面一个请求队列，界面销毁时停下
				requestQueue = Volley.newRequestQueue(this);
			requestQueue.add(new JsonObjectRequest(Method.POST, URL.getPWDURL(xxtUser
					.getUid()), param, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject result) {
					LogUtils.d(result.toString());
					// A reply with no "success" key counts as success because optBoolean defaults
					// to true here; only an explicit false takes the error branch.
					if (result != null && result.optBoolean("success", true)) {
						// The activation time is saved before navigating, so the stored user
						// already reflects the change when the main activity starts.
						xxtUser.setActivationTime(System.currentTimeMillis());
						UserStoreUtil.saveXXTUser(ModifyPwdDefaultActivity.this,xxtUser);
						dialog.dismiss();
						NavigationUtil.toMainActivity(
								xxtUser, ModifyPwdDefaultActivity.this);
						LogUtils.d("test", "ModifyPwdDefaultActivity");
						ModifyPwdDefaultActivity.this.finish();
					} else {
						XDialog.showError(dialog,
								getString(R.string.modify_error));
						dialog.timerDismiss();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A null networkResponse means no HTTP reply arrived, so the network message
					// is shown; a reply with an error status shows the modify error instead.
					if (error.networkResponse == null) {
						XDialog.showError(dialog,
								getString(R.string.error_network));
					} else {
						XDialog.showError(dialog,
								getString(R.string.modify_error));
					}
					dialog.timerDismiss();
				}
			}) {
				public Map<String, String> getHeaders()
						throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("Content-type", "application/json");
					// The server is given the session id in a "token" header rather than in the
					// body.
					headers.put("token", xxtUser.getSid());
					return headers;
				};
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the queue here halts its dispatching once this screen is gone; the queue exists
		// only if a request was ever sent.
		if (requestQueue != null)
			requestQueue.stop();
	}
}
