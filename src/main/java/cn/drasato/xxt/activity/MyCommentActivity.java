/*
 * Shows the signed-in user's own comments in a list and lets the user delete one. On creation the
 * list is wired to a CommentAdapter that shares the list field, and a GET request then fills that
 * list. Each change to the list is followed by shwoResult, which toggles the empty view and
 * refreshes the adapter. A long press asks for confirmation, then sends a DELETE for that row and
 * removes it locally only when the server reports success. Tapping the name area of a row opens
 * the related video detail.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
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
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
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

public class MyCommentActivity extends BaseActivity implements OnClickListener, OnItemLongClickListener, OnItemViewClickListener {

	private ListView listView;
	private View empty_view;

	private CommentAdapter commentAdapter;
	/**
	 * Backing list shared by reference with commentAdapter; it is only changed in place (clear,
	 * add, remove), so the adapter always sees the same object.
	 */
	private List<CommentUser> list = new ArrayList<CommentUser>();
	private XXTUser xxtUser;

	/**
	 * Loading dialog for the list fetch, held in a field so the Volley callbacks in getComment can
	 * dismiss it.
	 */
	private XDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		((TextView) findViewById(R.id.name)).setText(R.string.my_comment);
		listView = (ListView) findViewById(R.id.lv_mycollect);
		// Passing this as the item-view listener routes taps on views inside a row to
		// onItemViewClick.
		commentAdapter = new CommentAdapter(this, list, this);
		listView.setAdapter(commentAdapter);
		listView.setOnItemLongClickListener(this);
		empty_view = findViewById(R.id.empty_view);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		// 用户信息
		xxtUser = UserStoreUtil.getXXTUser(this);
		// Must run after xxtUser is loaded, because getURL and result both read it.
		getComment();
	}

	@Override
	public void onItemViewClick(View view, int pisition) {
		// Only the v_name view is handled; the row's object id and title are packed into a
		// StudyCenter so the detail screen opens that item.
		switch (view.getId()) {
		case R.id.v_name:
			StudyCenter center = new StudyCenter();
			center.setId(list.get(pisition).getObjectId());
			center.setVideoName(list.get(pisition).getTitle());
			NavigationUtil.toDetailVieo(this, center);
			break;

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// This local dialog shadows the field, so the confirmation does not replace the loading
		// dialog kept in dialog.
		final XDialog dialog = XDialog.buildPhotoDialog(MyCommentActivity.this, R.layout.alert_dialog, new int[] { R.id.btn_cancel, R.id.btn_ok });
		((Button) dialog.findViewById(R.id.btn_cancel)).setText("取消");
		((Button) dialog.findViewById(R.id.btn_ok)).setText("确定");
		((TextView) dialog.findViewById(R.id.alert_message)).setText("你确定删除此条评论?");
		dialog.setOnclickListener(new OnClickListener() {
			public void onClick(View view) {
				switch (view.getId()) {

				case R.id.btn_cancel:
					dialog.dismiss();
					break;
				case R.id.btn_ok:
					dialog.dismiss();
					// The confirmation is dismissed first because deleteItem opens its own loading
					// dialog.
					deleteItem(position);
					break;
				}
			}
		});
		dialog.show();
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	public void onClick(View v) {
		// Every clicked view, the back button or any other, closes the screen.
		switch (v.getId()) {
		case R.id.lv_goback:
			finish();
			break;
		default:
			finish();
			break;
		}
	}

	private String getURL() {
		// The query string is built by hand, e.g. a uid of 42 gives MINE_GET_URL?userId=42.
		return URL.MINE_GET_URL + "?" + "userId=" + xxtUser.getUid();
	}

	private void shwoResult() {
		// The empty view is visible exactly when the list has no rows, e.g. after a response whose
		// list array is empty.
		empty_view.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取评论
	 */
	private void getComment() {
		dialog = XDialog.buildSucDialog(MyCommentActivity.this, R.layout.common_loading);
		dialog.show();
		RequestQueue requestQueue = Volley.newRequestQueue(MyCommentActivity.this);
		requestQueue.add(new JsonObjectRequest(Method.GET, getURL(), (JSONObject) null, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				LogUtils.d(result.toString());
				// A response with no success field counts as success, because optBoolean falls
				// back to true; only an explicit false takes the else branch.
				if (result != null && result.optBoolean("success", true)) {
					result(result);
					dialog.dismiss();
					// Runs after result has rebuilt the list, so the adapter and the empty view
					// reflect the new rows.
					shwoResult();
				} else {
					dialog.dismiss();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// On a network or HTTP error the dialog closes and the list keeps its previous
				// contents.
				dialog.dismiss();
			}
		}) {
			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Each request of this screen sends these same three headers.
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
					// Name and avatar come from the stored user rather than from the response,
					// since these rows are the user's own comments.
					commentUser.setUserName(xxtUser.getName());
					commentUser.setAvatar(xxtUser.getIcon());
					list.add(commentUser);
				}
			}
		} catch (JSONException e) {
		}
	}

	/**
	 * 删除评论
	 */
	private void deleteItem(final int positon) {
		// A local loading dialog, so a delete does not overwrite the fetch dialog kept in the
		// field.
		final XDialog dialog = XDialog.buildSucDialog(MyCommentActivity.this, R.layout.common_loading);
		dialog.show();
		JSONObject param = new JSONObject();
		try {
			param.putOpt("id", 0);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		RequestQueue requestQueue = Volley.newRequestQueue(MyCommentActivity.this);
		// The comment id goes in the query string; the row is looked up by position here and again
		// by position in the success callback.
		requestQueue.add(new JsonObjectRequest(Method.DELETE, URL.COMMENT_DELETE_URL + "?" + "id=" + list.get(positon).getId(), param, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject result) {
				LogUtils.d(result.toString());
				if (result != null && result.optBoolean("success", true)) {
					// Removes the element found at positon when the response arrives, then
					// refreshes the list and the empty view.
					list.remove(list.get(positon));
					shwoResult();
					dialog.dismiss();
				} else {
					// On an explicit false the same dialog switches to an error message and closes
					// itself through timerDismiss.
					XDialog.showError(dialog, "删除失败");
					dialog.timerDismiss();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A null networkResponse means no HTTP reply arrived, so the network error text is
				// shown; any HTTP error status shows the delete-failed text instead.
				if (error.networkResponse == null) {
					XDialog.showError(dialog, getString(R.string.error_network));
				} else {
					XDialog.showError(dialog, "删除失败");
				}
				dialog.timerDismiss();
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

}
