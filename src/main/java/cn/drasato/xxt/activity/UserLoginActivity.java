/*
 * Handles user sign-in. onClick routes taps; login rejects empty fields, shows a loading dialog
 * and POSTs the credentials as JSON with Volley. On success, the response becomes an XXTUser and a
 * second login is made to the Easemob chat service with credentials taken from it. Only after that
 * chat login succeeds is the user saved and LoginService.emloginSuccess run with the contact
 * services and the dialog. Every failure shows its message in the shared dialog and starts its
 * timed dismissal.
 */
package cn.drasato.xxt.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.service.impl.LoginService;
import cn.drasato.xxt.utils.SystemUtil;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity implements View.OnClickListener {

	private static final String	TAG	= "UserLoginActivity";
	EditText					usernameEt;
	EditText					passwordEt;
	Button						loginBtn;
	TextView					tv_title;
	private XXTUser xxtUser;
	/**
	 * Separate tag objects passed to the contact and group services when they are built.
	 */
	private Object	Tag_Obj_Contact	= new Object();
	private Object	Tag_Obj_Group	= new Object();
	private ContactGroupService	contactGroupService;
	private ContactService	contactService;
	private XDialog	dialog;
	public static final int	TYPE_TEACHER	= 0;
	public static final int	TYPE_STUDENT	= 1;
	public static final int	TYPE_PARENTS	= 3;
	public static final String	TYPE_KEY	= "TYPE_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		initView();
		initClearEditeBox(usernameEt, findViewById(R.id.login_iv_uname_cancel));
		initClearEditeBox(passwordEt, findViewById(R.id.login_iv_pwd_cancel));
	}
	
	public void hideKeyKoard(View view) {
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_login:
				hideKeyKoard(v);
				loginWithInput();
				break;
			case R.id.tv_forget:
				SystemUtil.startActivitySafely(this, ForgetPwdActivity.class);
				break;
			case R.id.tv_regist:
				SystemUtil.startActivitySafely(this, RegistActivity.class);
				break;
			case R.id.iv_close:
				finish();
				break;
		}
	}

	/**
	 * Keeps the clear button visible only while the field has text. The last line sets the
	 * starting state, because the watcher only runs on later edits.
	 */
	public static void initClearEditeBox(final EditText editText, final View view) {
		if (editText == null || view == null) {
			return;
		}
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				view.setVisibility(editText.getText().length() > 0 ? View.VISIBLE
						: View.GONE);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text runs afterTextChanged, which then hides this button.
				editText.setText("");
				editText.requestFocus();
			}
		});
		view.setVisibility(editText.getText().length() > 0 ? View.VISIBLE
				: View.GONE);
	}

	private void initView() {
		usernameEt = (EditText)findViewById(R.id.et_username);
		passwordEt = (EditText)findViewById(R.id.et_password);
		loginBtn = (Button)findViewById(R.id.btn_login);
		tv_title = (TextView)findViewById(R.id.tv_title);

		loginBtn.setOnClickListener(this);
		findViewById(R.id.iv_close).setOnClickListener(this);
		findViewById(R.id.tv_forget).setOnClickListener(this);
		findViewById(R.id.tv_regist).setOnClickListener(this);
		// Moves the cursor to the end of any username already in the field.
		usernameEt.setSelection(usernameEt.getText().length());
		tv_title.setText(getString(R.string.user_login));
	}
	
	private void loginWithInput() {
		
		String username = usernameEt.getText().toString();
		String password = passwordEt.getText().toString();
		login(username, password);
	}

	private void login(String username, String password) {
		// The dialog is created before the input check, so the empty-input error appears in the
		// same dialog.
		dialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		dialog.show();
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			JSONObject param = new JSONObject();
			try {
				param.putOpt("system_id", username);
				param.putOpt("passwd", password);
				param.putOpt("device", "aaaa");
				param.putOpt("os", Build.VERSION.SDK);
				param.putOpt("ver", Build.VERSION.SDK_INT);
				param.putOpt("device_id", "adfasdfd");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			RequestQueue requestQueue = Volley.newRequestQueue(this);
			JsonObjectRequest jor = new JsonObjectRequest(Request.Method.POST,
					URL.LOGIN, param,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject result) {
							Log.i(TAG, result.toString());
							 if (result == null) {
								 XDialog.showError(dialog, "帐号或者密码错误");
								 dialog.timerDismiss();
							 }else if (result.optBoolean("success", true)) {
								xxtUser = LoginService.loginJsonToXXTUser(result);
								// The chat username is the ease id with "okay" put in front of it;
								// the dialog is left open for the chat login to finish with.
								emlogin("okay"+xxtUser.getEaseId(), xxtUser.getEasePwd());
							} else {
								 // A status of 0 gives the suspended-account message; a missing
								 // status defaults to 1 and gives the credentials message.
								 if(result.optInt("status", 1) == 0){
									 XDialog.showError(dialog, "账号被停用");
								 }else {
									 XDialog.showError(dialog, "帐号或者密码错误");
								 }
								 dialog.timerDismiss();
							}

						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "login xdf server faild---" + error.toString());
							// A null networkResponse means no HTTP reply arrived, so a network
							// error is shown; any HTTP error status is reported as bad
							// credentials.
							if (error.networkResponse == null) {
								XDialog.showError(dialog,
										getString(R.string.error_network));
							}else {
								XDialog.showError(dialog, "帐号或者密码错误");
							}
							dialog.timerDismiss();
						}
					}) {

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Accept", "application/json");
					headers.put("Content-type", "application/json");
					headers.put("token", "111");
					return headers;
				}
			};
			requestQueue.add(jor);
		} else {
			 XDialog.showError(dialog, "请输入帐号和密码");
			 dialog.timerDismiss();
		}
	}

	private void emlogin(String username, String password) {
		// Runs only after the server login succeeds and xxtUser is set; both callbacks below rely
		// on that field.
		EMChatManager.getInstance().login(username, password, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						// The user is saved before emloginSuccess runs, so the stored user already
						// exists while the contacts are handled.
						UserStoreUtil.saveXXTUser(UserLoginActivity.this, xxtUser);
						contactService = new ContactServiceImpl(UserLoginActivity.this, Tag_Obj_Contact);
						contactGroupService = new ContactGroupServiceImpl(UserLoginActivity.this, Tag_Obj_Group);
						LoginService.emloginSuccess(UserLoginActivity.this,
													xxtUser,
													contactService,
													contactGroupService,
													dialog
						);
					}

					@Override
					public void onProgress(int progress, String status) {

					}

					@Override
					public void onError(int code, final String message) {
						// onError moves to the UI thread before touching the dialog.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								XDialog.showError(dialog, "帐号或者密码错误");
								Log.e(TAG, "emlogin failed: " + message);
								dialog.timerDismiss();
							}
						});
					}
				});
	}
}
