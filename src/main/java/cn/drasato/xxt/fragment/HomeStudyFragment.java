/*
 * Shows the course center as a pull-to-refresh, load-more list of videos fetched with Volley. Each
 * request URL is the base URL with a page number appended. Every response appends its items, sets
 * totalPage, and gives each item an "http" host prefix. Pulling down clears the list and reloads
 * page 1. Load-more then requests pages 2, 3 and so on while the page number is at most totalPage.
 * If there was no network when the view was created, the no-network layout is used and none of the
 * list wiring happens.
 */
package cn.drasato.xxt.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.activity.StudyPersonCenterActivity;
import cn.drasato.xxt.activity.StudySearchActivity;
import cn.drasato.xxt.adapter.StudyItemAdapter;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.CreateJsonUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.utils.SystemUtil;
import cn.drasato.xxt.view.XListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程中心
 */
public class HomeStudyFragment extends Fragment implements View.OnClickListener,
		XListView.IXListViewListener {
	private static final String TAG = "HomeStudyFragment";
	// 显示课程列表
	public XListView mListView;
	private LinearLayout mLoading;
	private ImageView mUser;
	private ImageView mSerach;
	// 课程中心列表Adapter
	private StudyItemAdapter mStudyCenterAdapter = null;
	// 课首页推荐列表填充数据
	ArrayList<StudyCenter> mStudyDataList = new ArrayList<StudyCenter>();
	private Handler mHandler;
	private String newUrl;
	/**
	 * Taken from the most recent response. It is 0 until one arrives, and 0 also if the field is
	 * missing.
	 */
	int totalPage;
	/**
	 * The next page for load-more to request. It starts at 2 because geneItems always fetches page
	 * 1.
	 */
	int page = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		// Built once per fragment. Paging works by concatenating the page number onto it, as in
		// newUrl + 3.
		newUrl = CreateJsonUtils.createVideoListJson(getActivity().getApplicationContext());
		LogUtils.d(TAG, "onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no network at creation the no-network layout is inflated; onActivityCreated then
		// finds no list in it and leaves the list alone.
		return CommonUtils.isNetWorkConnected(getActivity()) ? inflater
				.inflate(R.layout.home_study, container, false) : inflater
				.inflate(R.layout.study_isnetwork, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		LogUtils.d("Refresh", "onActivityCreated");
		mUser = (ImageView) getView().findViewById(R.id.iv_user);
		mSerach = (ImageView) getView().findViewById(R.id.iv_search);
		mListView = (XListView) getView().findViewById(R.id.studyCenter);
		mLoading = (LinearLayout) getView().findViewById(R.id.ll_loading);
		// A missing list means the no-network layout was inflated, so setup stops and nothing is
		// requested.
		if (mListView == null) {
			return;
		}
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		mListView.setXListViewListener(this);
		mStudyCenterAdapter = new StudyItemAdapter(getActivity(), mStudyDataList);
		mListView.setAdapter(mStudyCenterAdapter);
		mUser.setOnClickListener(this);
		mSerach.setOnClickListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * 点击视频，跳转到视频详情
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// The click position is shifted down by one, so list position 1 opens the
					// first loaded entry.
					NavigationUtil.toDatailVideoOnLine(getActivity(), mStudyDataList.get(position-1));
			}
		});

		geneItems();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	/**
	 * 处理数据,添加刷新数据用
	 */
	private void geneItems() {
		// Always requests page 1. If the base URL is empty, a network-error toast is shown
		// instead.
		String url = newUrl + 1;
		if (!TextUtils.isEmpty(newUrl)) {
			getRequestMore(url);
			LogUtils.d(TAG, "视频列表的url"+url);
		} else {
			Toast.makeText(getActivity(),
					getResources().getString(R.string.net_error),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void getRequestMore(String url) {
		// A new request queue is created for each request.
		RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
		JsonObjectRequest request = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject result) {
						if (result != null) {
							// A response with no "success" field counts as success. Only an
							// explicit false skips it.
							if (result.optBoolean("success", true)) {
								try {
									mLoading.setVisibility(View.GONE);
									LogUtils.d(TAG, "视频列表请求 数据"+ result.toString());
									totalPage = result.optInt("totalPage");
									String http = "http://" + result.optString("http")
											+"/";
									JSONArray jsonArray = result
											.getJSONArray("list");
									JSONObject temp;
									for (int i = 0; i < jsonArray.length(); i++) {
										temp = (JSONObject) jsonArray.get(i);
										temp.putOpt("http", http);
										StudyCenter videoInfo = new StudyCenter(temp);
										mStudyDataList.add(videoInfo);
									}
									mStudyCenterAdapter.notifyDataSetChanged();
									mListView.setVisibility(View.VISIBLE);
									// Also stops the load-more indicator once the data has
									// arrived.
									mListView.stopLoadMore();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}, new Listener_Error());
		requestQueue.add(request);
	}

	private class Listener_Error implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			error.printStackTrace();
		}
	}

	/**
	 * 点击跳转
	 * 
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_user:
			SystemUtil.startActivitySafelyWithAnimation(getActivity(), StudyPersonCenterActivity.class);
			break;
		case R.id.iv_search:
			startActivity(new Intent(getActivity(), StudySearchActivity.class));
			break;

		default:
			break;
		}
	}
	/**
	 * 下拉的时候刷新数据
	 */
	@Override
	public void onRefresh() {
		// 下拉刷新操作
		if (CommonUtils.isNetWorkConnected(getActivity())) {
			// After one second, the list is cleared and page 1 is requested. page goes back to 2
			// so load-more continues from there. stopRefresh runs as soon as the request is
			// queued, not when the response arrives.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mStudyDataList.clear();
					mStudyCenterAdapter.notifyDataSetChanged();
					geneItems();
					mListView.stopRefresh();
					page = 2;
				}
			}, 1000);
		} else {
			Toast.makeText(getActivity(), R.string.error_network,
					Toast.LENGTH_SHORT).show();
			mListView.stopRefresh();
		}
	};

	/**
	 * 视屏的上滑动加载，，再次执行加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// The load-more indicator is stopped once the request is queued, even when no
				// request was needed.
				getMoreDate();
					mListView.stopLoadMore();
			}
		},1000);
	};

	private void getMoreDate() {
		// With totalPage 3, pages 2 and 3 are requested. After that page is 4, which is greater
		// than 3, so nothing more is fetched.
		if (page<=totalPage) {
			String url = newUrl + page;
			if (!TextUtils.isEmpty(url)) {
				LogUtils.d(TAG, "视频列表的url" + url);
				getRequestMore(url);
				// Advances only when a request was actually sent.
				page ++;
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
