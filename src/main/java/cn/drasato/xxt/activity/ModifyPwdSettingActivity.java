/*
 * Lets a user change their password from the settings screen. The title-bar text view serves as a
 * save button, and pressing it runs the same local checks as the forced change. If the checks
 * pass, it posts the new password with the session id as a token header. On success the screen
 * only closes; on failure the loading dialog shows an error and dismisses itself.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.LogUtils;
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
 * 
 * 修改密码
 * 
 */
public class ModifyPwdSettingActivity extends BaseActivity implements View.OnClickListener{
	
	private EditText etFirst;
	private EditText etSec;
	private XXTUser xxtUser;
	private XDialog dialog;
	private RequestQueue requestQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		
		init();
	}
	
	/**
	 * Reuses the shared title bar: sets its title and shows the right-hand text view, otherwise
	 * hidden, as the save button.
	 */
	private void init() {
		TextView textTitle = (TextView) findViewById(R.id.name);
		textTitle.setText(R.string.modify_pwd);
		TextView save = (TextView) findViewById(R.id.nb_right_tv);
		save.setVisibility(View.VISIBLE);
		save.setText(R.string.save);
		save.setOnClickListener(this);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		etFirst = (EditText) findViewById(R.id.et_first);
		etSec = (EditText) findViewById(R.id.et_sec);
		xxtUser = UserStoreUtil.getXXTUser(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_goback:
			finish();
			break;
		case R.id.nb_right_tv:
			modifyPwd(etFirst.getText().toString(), etSec.getText().toString());
			break;
		default:
			finish();
			break;
		}
		
	}
	
	/**
	 * Builds one loading dialog per attempt, then reuses it for any error message; each failure
	 * ends with timerDismiss.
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
				// The body carries only the new password; no device id is added here.
				param.putOpt("passwd", firstPwd);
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
					// A missing "success" key is read as true, so only an explicit false shows the
					// error.
					if (result != null && result.optBoolean("success", true)) {
						// Unlike the forced-change screen, success only closes this activity; the
						// stored user is not changed or saved.
						dialog.dismiss();
						ModifyPwdSettingActivity.this.finish();
					} else {
						XDialog.showError(dialog,
								getString(R.string.modify_error));
						dialog.timerDismiss();
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// No networkResponse means no reply came back, shown as a network error; a
					// reply with an error status shows the modify error.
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
					// The session id goes in the "token" header so the server can identify the
					// user.
					headers.put("token", xxtUser.getSid());
					return headers;
				};
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The queue is only created on the first send, so it may still be null here.
		if (requestQueue != null)
			requestQueue.stop();
	}
}
