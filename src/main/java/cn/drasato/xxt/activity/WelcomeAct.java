/*
 * Splash screen that configures the analytics SDK and then sends the user to the guide, to
 * auto-login or to the login screen. Auto-login posts the stored uid and sid to the auto-login URL
 * with Volley, turns a successful reply into an XXTUser kept in a field, then logs into the chat
 * SDK with that user's ease credentials. The chat success callback builds the contact services and
 * hands off to LoginService.emloginSuccess, which reads that stored field. Every failure path,
 * whether server error, rejected login or chat error, ends in toLoginActivity.
 */
package cn.drasato.xxt.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;

import cn.drasato.xxt.Config;
import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.service.impl.LoginService;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.NavigationUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app 启动界面
 */
public class WelcomeAct extends BaseActivity {
	private XXTUser xxtUser;
	private ContactService contactService;
	private ContactGroupService contactGroupService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		
		// 禁止默认的页面统计方式，这样将不会再自动统计Activity
		MobclickAgent.openActivityDurationTrack(false);
		// 更新在线参数
		MobclickAgent.updateOnlineConfig(this);
		AnalyticsConfig.enableEncrypt(true);

		// Waits 1.5 seconds on the splash before routing to the guide, the login screen or
		// auto-login; a splash left with Back in the meantime routes nowhere.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (isFinishing())
					return;
				// The guide is shown when the config flag asks for it or when the stored version
				// code differs from the installed one.
				boolean showIntroductoryPage = Config.getInstance(WelcomeAct.this).isShowIntroductoryPage();
				boolean versionChanged = isVersionChanged();
				if(showIntroductoryPage ||versionChanged){
					startActivity(new Intent(WelcomeAct.this, GuideAct.class));
					finish();
				}else{
					XXTUser xuser = UserStoreUtil.getXXTUser(WelcomeAct.this);
					if (xuser != null) {
						autologin(xuser.getUid(),xuser.getSid());
					}else{
						toLoginActivity();
					}
				}
			}
		};
		handler.sendEmptyMessageDelayed(0, 1500);
	}
	
	/**
	 * Compares the version code saved with the introductory-page setting against the app's own, so
	 * a stored 3 with installed 4 gives true.
	 */
	private boolean isVersionChanged(){
		int showIntroductoryVersionCode = Config.getInstance(this).getShowIntroductoryVersion();
		int versionCode = CommonUtils.getVersionCode(getApplicationContext());
		if (showIntroductoryVersionCode != versionCode) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 自动登录
	 */
	private void autologin(String uid,String token) {
		// A JSONException is only printed, and the request is still sent with whatever fields were
		// already added.
		JSONObject param = new JSONObject();
		try {
			param.putOpt("system_id",uid);
			param.putOpt("login_token",token);
			param.putOpt("device_id", "adfasdfd");
			param.putOpt("os", Build.VERSION.SDK);
			param.putOpt("ver",Build.VERSION.SDK_INT);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A new request queue is created on each call.
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		JsonObjectRequest loginREQ = new JsonObjectRequest(Method.POST,URL.AUTO_LOGIN, param, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						// optBoolean defaults to true, so a reply without a "success" field counts
						// as success, and only a null body or an explicit false clears the stored
						// user.
						if (result!=null && result.optBoolean("success",true)) {
							xxtUser = LoginService.loginJsonToXXTUser(result);
							// The chat login uses the ease id from the reply with a fixed prefix,
							// together with the ease password from the same reply.
							emlogin("okay"+ xxtUser.getEaseId(),xxtUser.getEasePwd());
						} else {
							// Dropping the stored user means the next launch skips auto-login and
							// goes straight to the login screen.
							UserStoreUtil.removeUser(WelcomeAct.this);
							toLoginActivity();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						toLoginActivity();
					}
				}) {
			@Override
			public Map<String, String> getHeaders()throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-type", "application/json");
				headers.put("token","111");
				return headers;
			}
		};
		requestQueue.add(loginREQ);
	}
	
	private void emlogin(String easeId,String eppwd){
		EMChatManager.getInstance().login(easeId,eppwd, new EMCallBack() {
				@Override
				public void onSuccess() {
					// The services are given this activity and a fresh Object, and are passed to
					// emloginSuccess with a null last argument.
					contactService = new ContactServiceImpl(WelcomeAct.this,new Object());
					contactGroupService = new ContactGroupServiceImpl(WelcomeAct.this,new Object());
					LoginService.emloginSuccess(WelcomeAct.this,xxtUser,contactService,contactGroupService,null);
				} 
				
				@Override
				public void onProgress(int progress, String status) {
				}
				@Override
				public void onError(int code, String message) {
					// Navigation from the error callback is posted to the UI thread with
					// runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toLoginActivity();
						}
					});
				}
			});
	}
	/**
	 * Finishing the splash keeps it off the back stack, so Back from the login screen does not
	 * return here.
	 */
	private void toLoginActivity() {
		startActivity(new Intent(this, UserLoginActivity.class));
		finish();
	}

}
