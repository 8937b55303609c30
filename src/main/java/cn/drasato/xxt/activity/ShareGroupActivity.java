/*
 * Lets the user pick contact groups and returns the picks to the calling screen. Each time the
 * screen resumes and the network is up, init shows a loading dialog and asks
 * ContactGroupServiceImpl for the current user's groups. A success reply either fills the list
 * view or, when no groups come back, shows a no-groups hint instead. Row taps toggle entries in
 * listItems, keyed by row position. The done button puts listItems into the result Intent under
 * "list", sets result code 2 and closes the screen.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.adapter.MyContactGroupAdapter;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.view.XDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGroupActivity extends BaseActivity {
	private static final String TAG = "ShareGroupActivity";
	/**
	 * Tag object given to the group service each time init builds it, so every request from this
	 * screen carries the same tag.
	 */
	private Object DATA_TAG = new Object();
	private ContactGroupService groupService;
	private List<Group> groups = null;
	private ListView listview;
	XDialog alertDlg = null;
	MyContactGroupAdapter adapter = null;
	private TextView okay_share;// 完成
	/**
	 * 存放选中的群组
	 */
	@SuppressLint("UseSparseArrays")
	public Map<Integer, Group> listItems = new HashMap<Integer, Group>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_group);
		Log.d(TAG, "share");
		okay_share = (TextView) findViewById(R.id.okay_share);
		okay_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The map goes out as a Serializable extra; the caller reads it from the "list"
				// key of the Intent delivered with result code 2.
				bundle.putSerializable("list", (Serializable) listItems);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				ShareGroupActivity.this.setResult(2, intent);
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.con_group_list);
		groups = new ArrayList<Group>();
		alertDlg = XDialog.buildSucDialog(this, R.layout.common_loading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because init runs on every resume and not only on creation, the group list is fetched
		// again whenever the screen comes back to the front.
		init();
	}

	public void init() {
		if (CommonUtils.isNetWorkConnected(this)) {
			alertDlg.show();
			XXTUser user = UserStoreUtil.getXXTUser(this);
			groupService = new ContactGroupServiceImpl(this, DATA_TAG);
			groupService.getGroupList(Long.valueOf(user.getUid()),
					new HttpExecuteService.HttpResultInterface() {
						public void execute(JSONObject obj) {
							try {
								// Only code 0 counts as success; any other code just closes the
								// dialog and leaves the list as it was. A JSONException is only
								// printed.
								if (obj.getInt("code") == 0) {// jsonObject.getInt("code")获取到code数值，如果等于0则表示获取成功
									alertDlg.dismiss();// 关闭dialog
									groups = ContactGroupServiceImpl
											.parseJsonForList(obj); // 返回的obj转换成list
									if (groups.size() > 0) {
										findViewById(R.id.con_group_list).setVisibility(
												View.VISIBLE);
										findViewById(
												R.id.con_nogroup_hint)
												.setVisibility(View.GONE);
										adapter = new MyContactGroupAdapter(
												ShareGroupActivity.this,
												R.layout.share_group_listview, groups);
										listview.setAdapter(adapter);
										// Row positions index straight into groups, so clicks are
										// wired only once a non-empty list has been bound.
										listview.setOnItemClickListener(onItemClickListerner);
										adapter.notifyDataSetChanged();
									} else {// 如果没得到数据返回一个提示
										findViewById(R.id.con_group_list).setVisibility(View.GONE);
										findViewById(R.id.con_nogroup_hint).setVisibility(View.VISIBLE);
										
									}
								} else {
									alertDlg.dismiss();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Request errors only close the loading dialog; whatever the list showed
						// before stays.
						public void error(String msg) {
							alertDlg.dismiss();
						}
					});
		} else {
			// Without a network nothing is requested and a short toast is shown.
			Toast.makeText(this,
					this.getResources()
							.getString(R.string.connect_failuer_toast),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 设置监听
	 */
	private AdapterView.OnItemClickListener onItemClickListerner = new AdapterView.OnItemClickListener() {
	 
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			ImageView item = (ImageView) view.findViewById(R.id.item_cb);
				// A missing key means the row is unchecked: the tap shows the checked image and
				// stores groups[position]. A present key is unchecked and removed.
				if (listItems.get(position) == null) {
					item.setBackgroundResource(R.drawable.contact_checkbox_checked);
					listItems.put(position,
							groups.get(
									position));
					Log.d(TAG, "得到群号  哈哈 " + listItems.get(position).toString());
				}else {
					item.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
					listItems.remove(position);
				}
		}
	};

	// 返回上一页
	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Leaves without calling setResult, so the caller gets the cancelled result and no group
		// map.
		finish();
	}
}
