/*
 * Shows the current user's favorite videos and lets them open or delete one. onCreate wires the
 * views and calls getFav, which sends a Volley GET carrying the user's uid. OnResult turns each
 * entry of the reply's "list" array into a StudyCenter and appends it to the list backing
 * StudyItemAdapter; shwoResult then toggles the empty view. A tap opens the video through
 * NavigationUtil. A long press asks for confirmation, and deleteItem sends a DELETE by the item's
 * cid, dropping the item from the list only once the server reports success.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.adapter.StudyItemAdapter;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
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

/**
 * 我的收藏
 */
public class StudyMyCollectActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private View empty_video;
	private TextView tv_collection_amount;
	private ListView listView;
	private StudyItemAdapter mStudyCenterAdapter;
	/**
	 * The adapter keeps this same list object; it is changed in place and the adapter is notified,
	 * never replaced.
	 */
	private List<StudyCenter> list = new ArrayList<StudyCenter>();
	private XDialog dialog;
	private XXTUser xxtUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_my_collect);
		init();
	}

	private void init() {
		((TextView) findViewById(R.id.name)).setText(R.string.my_collect);
		tv_collection_amount = (TextView) findViewById(R.id.tv_collection_amount);
		empty_video = findViewById(R.id.empty_view);
		listView = (ListView) findViewById(R.id.lv_mycollect);
		mStudyCenterAdapter = new StudyItemAdapter(this, list);
		listView.setAdapter(mStudyCenterAdapter);
		findViewById(R.id.lv_goback).setOnClickListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		xxtUser = UserStoreUtil.getXXTUser(this);
		getFav();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// This local dialog shadows the loading-dialog field, so the confirmation dialog and the
		// loading dialog are separate objects.
		final XDialog dialog = XDialog.buildPhotoDialog(this,
				R.layout.alert_dialog, new int[] { R.id.btn_cancel,
						R.id.btn_ok });
		((Button) dialog.findViewById(R.id.btn_cancel)).setText("取消");
		((Button) dialog.findViewById(R.id.btn_ok)).setText("确定");
		TextView tv = (TextView) dialog.findViewById(R.id.alert_message);
		tv.setText("你确定删除\"" + list.get(position).getVideoName() + "\"?");
		dialog.setOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btn_cancel:
					dialog.dismiss();
					break;
				case R.id.btn_ok:
					deleteItem(position);
					dialog.dismiss();
					break;
				default:
					break;
				}
			}
		});
		dialog.show();
		// Returning true consumes the long press, so the same touch does not also open the video.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		NavigationUtil.toDatailVideoOnLine(this, list.get(position));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lv_goback:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回收藏的HTTP
	 * 
	 * @return
	 */
	private String getFAVURL() {
		String url = URL.FAV_GET_URL;
		// The uid goes in the okay query parameter; uid 42 gives FAV_GET_URL + "?okay=42".
		url += "?okay=" + xxtUser.getUid();
		return url;
	}

	/**
	 * 显示结果
	 */
	private void shwoResult() {
		// The empty view shows only when the list has no items, and the adapter is refreshed
		// either way.
		empty_video.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
		mStudyCenterAdapter.notifyDataSetChanged();
	}

	/**
	 * 返回收藏
	 */
	private void getFav() {
		dialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		dialog.show();
		// Each call creates its own request queue.
		RequestQueue requestQueue = Volley.newRequestQueue(this);// 创建请求队列,自动创建RequestQueue,不用再创建线程
		requestQueue.add(new JsonObjectRequest(Request.Method.GET,
				getFAVURL(), (JSONObject) null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						LogUtils.d(result.toString());
						OnResult(result);
						// On success the dialog closes after the list is filled; on any error it
						// just closes and the list stays unchanged.
						dialog.dismiss();// 关闭等待窗口
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dialog.dismiss();// 关闭等待窗口
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// A fresh header map is built per request, with the same entries the DELETE
				// request sends.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-type", "application/json");
				headers.put("token", "111");
				return headers;
			}
		});
	}

	/**
	 * 收藏请求结果
	 * 
	 * @param result
	 */
	public void OnResult(JSONObject result) {
		// optBoolean defaults to true, so a reply with no "success" key is treated as success;
		// only an explicit false or a null result is skipped.
		if (result != null && result.optBoolean("success", true)) {
			try {
				String http = "http://" + result.optString("http") + "/";
				// getJSONArray throws when "list" is missing, which lands in the catch below and
				// leaves the view unchanged.
				JSONArray lists = result.getJSONArray("list");
				for (int i = 0; i < lists.length(); i++) {
					JSONObject temp = (JSONObject) lists.get(i);
					temp.putOpt("http", http);
					StudyCenter videoInfo = new StudyCenter(temp);
					list.add(videoInfo);
				}
				shwoResult();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除收藏列表
	 */
	private void deleteItem(final int positon) {
		final XDialog dialog = XDialog.buildSucDialog(this,
				R.layout.common_loading);
		dialog.show();
		RequestQueue requestQueue = Volley.newRequestQueue(this);// 创建请求队列,自动创建RequestQueue,不用再创建线程
		// The DELETE goes to the same base URL, with id set to the cid of the item at the position
		// chosen in the confirmation dialog.
		String url = URL.FAV_GET_URL + "?id=" + list.get(positon).getCid();
		requestQueue.add(new JsonObjectRequest(Request.Method.DELETE, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						LogUtils.d(result.toString());
						if (result != null
								&& result.optBoolean("success", true)) {
							// The item is removed only after the server confirms, so a failed
							// delete leaves the list as it was.
							list.remove(list.get(positon));
							shwoResult();
							dialog.dismiss();
						} else {
							// On a reported failure the loading dialog itself shows the error text
							// and then dismisses itself on a timer.
							XDialog.showError(dialog, "删除失败");
							dialog.timerDismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A missing networkResponse means no HTTP reply arrived, so the network
						// error string is shown; an HTTP error reply shows the deletion-failed
						// text instead.
						if (error.networkResponse == null) {
							XDialog.showError(dialog,
									getString(R.string.error_network));
						} else {
							XDialog.showError(dialog, "删除失败");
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
		});
	}

}
