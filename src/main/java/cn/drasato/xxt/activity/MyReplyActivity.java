/*
 * Lists replies for the signed-in user and lets the user answer one. A GET request fills the list,
 * which is shared with CommentAdapter, and the empty view follows the list's size. Tapping a row
 * stores that comment in replayUser and shows the reply box. Pressing send builds a JSON body from
 * replayUser, the stored user and the typed text, then POSTs it; a successful POST hides the box
 * and shows a toast. A row must be tapped before send, because creatCommentJson reads replayUser.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.adapter.CommentAdapter;
import cn.drasato.xxt.adapter.CommentAdapter.OnItemViewClickListener;
import cn.drasato.xxt.domain.CommentUser;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.utils.StringUtils;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReplyActivity extends BaseActivity implements OnClickListener, OnItemClickListener, OnItemViewClickListener {

	private ListView listView;
	private View empty_view;
	private View replay_container;
	private EditText edit_review;

	private CommentAdapter commentAdapter;
	private List<CommentUser> list = new ArrayList<CommentUser>();
	private XXTUser xxtUser;

	/**
	 * Comment chosen by the last row tap; creatCommentJson reads its id, userName, objectId and
	 * title.
	 */
	private CommentUser replayUser;// 被回复的用户
	/**
	 * Fetched once in init and used only by hideKeyboard.
	 */
	private InputMethodManager manager;
	private XDialog dialog;

	private View replay_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_reply);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		manager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		((TextView) findViewById(R.id.name)).setText(R.string.my_reply);
		listView = (ListView) findViewById(R.id.lv_mycollect);
		replay_button = findViewById(R.id.study_btn_review);
		replay_button.setOnClickListener(this);
		commentAdapter = new CommentAdapter(this, list, this);
		listView.setAdapter(commentAdapter);
		listView.setOnItemClickListener(this);
		// Returning false lets the ListView still handle the touch, so scrolling and item clicks
		// keep working while each touch event also dismisses the keyboard.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
		empty_view = findViewById(R.id.empty_view);
		replay_container = findViewById(R.id.replay_container);
		edit_review = (EditText) findViewById(R.id.edit_review);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		// 用户信息
		xxtUser = UserStoreUtil.getXXTUser(this);
		// Called last because getURL and result read xxtUser.
		getReply();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.study_btn_review:// 回复
			String content = edit_review.getText().toString();
			// Blank input is ignored: no request is sent and the keyboard stays open.
			if (!StringUtils.isBlank(content)) {
				JSONObject reply_param = creatCommentJson(content);
				// The typed text is not cleared here; on success, hide only collapses the reply
				// container.
				sendCommentJson(reply_param, true); // 发回复
				hideKeyboard();
			}
			break;
		case R.id.lv_goback:
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	@Override
	public void onItemViewClick(View view, int pisition) {
		// Only v_name is handled; the row's object id and title become a StudyCenter so that the
		// detail screen opens the same item.
		switch (view.getId()) {
		case R.id.v_name:
			StudyCenter center = new StudyCenter();
			center.setId(list.get(pisition).getObjectId());
			center.setVideoName(list.get(pisition).getTitle());
			NavigationUtil.toDetailVieo(this, center);
			break;
		}
	}

	private JSONObject creatCommentJson(String commentContent) {
		JSONObject param = new JSONObject();
		try {
			// replayUser supplies the target (its id as referId and its userName as replyTo), plus
			// the objectId and title so the reply attaches to the same item.
			param.putOpt("referId", replayUser.getId());
			param.putOpt("replyTo", replayUser.getUserName());
			param.putOpt("orgType", xxtUser.getOrgType());
			param.putOpt("content", commentContent.toString());
			param.putOpt("objectId", replayUser.getObjectId());
			param.putOpt("objectType", 0);
			param.putOpt("title", replayUser.getTitle());// 标题
			param.putOpt("userId", xxtUser.getUid());
			param.putOpt("userName", xxtUser.getName());
			param.putOpt("userType", 1);
		} catch (JSONException e) {
			// If any put fails, null is returned, and onClick hands that result to sendCommentJson
			// unchanged.
			param = null;
			e.printStackTrace();
		}
		return param;
	}

	/**
	 * 发评论
	 */
	private void sendCommentJson(JSONObject param, final boolean isReply) {
		// Each send creates a fresh queue; both callbacks stop it so its worker threads end once
		// this single request completes.
		final RequestQueue newRequestQueue = Volley.newRequestQueue(this);
		newRequestQueue.add(new JsonObjectRequest(Method.POST, URL.ViDEO_REPLY, param, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				newRequestQueue.stop();
				// A missing success field counts as success; an explicit false leaves the reply
				// box open and shows no toast.
				if (result != null && result.optBoolean("success", true)) {
					hide();
					// isReply only selects the toast text; the request sent is the same in both
					// cases.
					if (isReply) {
						CommonUtils.commontToast(MyReplyActivity.this, getResources().getString(R.string.my_comment_reply_succefful), R.drawable.study_ico_successinfor);
					} else {
						CommonUtils.commontToast(MyReplyActivity.this, getResources().getString(R.string.my_comment_succefful), R.drawable.study_ico_successinfor);
					}
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				newRequestQueue.stop();
				if (isReply) {
					CommonUtils.commontToast(MyReplyActivity.this, getResources().getString(R.string.my_comment_replay_failure), R.drawable.study_ico_successinfor);
				} else {
					CommonUtils.commontToast(MyReplyActivity.this, getResources().getString(R.string.my_comment_failure), R.drawable.study_ico_successinfor);
				}
			}
		}));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only a row tap sets replayUser; the hint then shows the reply prefix followed by that
		// row's userName, e.g. tapping row 2 names the author of the third comment.
		replayUser = commentAdapter.getItem(position);
		edit_review.setHint("回复" + replayUser.getUserName());
		show();
	}

	private String getURL() {
		// The query string is built by hand, e.g. a uid of 42 gives REPY_GET_URL?userId=42.
		return URL.REPY_GET_URL + "?" + "userId=" + xxtUser.getUid();
	}

	private void showEmptyView() {
		empty_view.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * 获取评论
	 */
	private void getReply() {
		dialog = XDialog.buildSucDialog(MyReplyActivity.this, R.layout.common_loading);
		dialog.show();
		final RequestQueue requestQueue = Volley.newRequestQueue(MyReplyActivity.this);
		requestQueue.add(new JsonObjectRequest(Method.GET, getURL(), (JSONObject) null, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				// The queue is stopped first, so it ends no matter which branch follows.
				requestQueue.stop();
				LogUtils.d(result.toString());
				if (result != null && result.optBoolean("success", true)) {
					// The list is rebuilt before notifyDataSetChanged and showEmptyView, so both
					// see the new rows.
					result(result);
					commentAdapter.notifyDataSetChanged();
					dialog.dismiss();
					showEmptyView();
				} else {
					dialog.dismiss();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				requestQueue.stop();
				dialog.dismiss();
			}
		}) {
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-type", "application/json");
				headers.put("token", "111");
				return headers;
			}
		});
	}

	private void result(JSONObject result) {
		// Clearing first means a missing list array leaves the screen empty, and a parse error
		// midway keeps only the items read before it.
		list.clear();
		try {
			JSONArray jsonArray = result.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject commentItem = (JSONObject) jsonArray.get(i);
				CommentUser commentUser = new CommentUser(commentItem);
				if (commentUser != null) {
					// Each row gets the signed-in user's name as replyTo instead of any value from
					// the response.
					commentUser.setReplyTo(xxtUser.getName());
					list.add(commentUser);
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 显示评论框
	 */
	private void show() {
		replay_container.setVisibility(View.VISIBLE);
	}

	/**
	 * 隐藏评论框
	 */
	private void hide() {
		replay_container.setVisibility(View.GONE);
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard() {
		// Does nothing when the window's soft input mode equals SOFT_INPUT_STATE_HIDDEN. Otherwise
		// it needs a focused view for the window token, and HIDE_NOT_ALWAYS leaves a keyboard
		// opened with SHOW_FORCED on screen.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
