/*
 * Sends a friend request to the contact passed in the "contact" extra. send() checks the network,
 * reads the message typed in the text box, gathers the current user from UserStoreUtil and calls
 * ContactService.addFriend. The handler reads the reply Bundle's "code": 0 opens MainActivity with
 * a success text and closes this screen, and any other code shows the reply's "message" as a
 * toast.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class ContactSendRequestActivity extends BaseActivity {

	EditText requestContent;// 多行输入框

	private RequestQueue mQueue;
	private Object TAG = new Object();
	Contact con = null;
	XDialog dialog=null;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			if (data.getInt("code") == 0) {// 成功
				dialog.dismiss();
				Intent intent=new Intent();
				// MainActivity gets the success text under "request_msg", and this screen finishes
				// so Back does not return to it.
				intent.setClass(ContactSendRequestActivity.this, MainActivity.class);
				intent.putExtra("request_msg", getResources().getString(R.string.con_add_success));
				startActivity(intent);
				finish();
				
			} else if (data.getInt("code")==1) {//失败应答
				dialog.dismiss();
				Toast.makeText(ContactSendRequestActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
			} else {//失败异常
				// Unlike the search screen, this branch also shows the reply's "message" rather
				// than a generic server error.
				dialog.dismiss();
				Toast.makeText(ContactSendRequestActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_send_request);
		dialog=XDialog.buildSucDialog(this, R.layout.common_loading);
		requestContent = (EditText) findViewById(R.id.con_request_content);
		mQueue = Volley.newRequestQueue(this);
		// Null when the extra is missing; send then issues no request.
		con = (Contact) this.getIntent().getSerializableExtra("contact");
	}

	public void send(View view) {
		// Offline, only a toast appears and neither the dialog nor a request is started.
		if (CommonUtils.isNetWorkConnected(this)) {
			dialog.show();
			// A new service is built on each press, sharing this screen's handler, queue and TAG.
			ContactService contactService = new ContactServiceImpl(ContactSendRequestActivity.this, handler, mQueue, TAG);
			XXTUser user = UserStoreUtil.getXXTUser(this);
			if (con != null) {
				// Long.valueOf throws NumberFormatException if the stored uid is not a decimal
				// number.
				contactService.addFriend(requestContent.getText().toString(), Long.valueOf(user.getUid()), con, "",user.getEaseId(),con.getEasemobId(), user.getName(),user.getIcon());
			}
		} else {
			Toast.makeText(this, getResources().getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();
		}

	}
	
	/**
	 * 返回键返回
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void back(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mQueue.cancelAll(TAG);
		// Stopping the queue after cancelling ends its worker threads, so nothing may be sent on
		// it afterwards.
		mQueue.stop();
	}

}
