/*
 * Runs a keyword search over study videos and keeps a search history. The input box's text watcher
 * swaps between two panels: the saved-history list when the box is empty, and a list of history
 * entries containing the typed text, with the match highlighted. The search button cleans and
 * URL-encodes the text, sends a Volley GET and fills mStudyDataList, which backs the result list
 * and its item clicks. History is one comma-joined string in the "network_url" preferences.
 * saveHistory writes it; changerHistory, isHavehistory and afterTextChanged read it. searchList is
 * filled by SearchContentAdapter, shown by searchAdapter and read by the suggestion click handler.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.StudyItemAdapter;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.utils.CreateJsonUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.SearchEditTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudySearchActivity extends BaseActivity {
	private static final String TAG = "StudySearchActivity";
	private static final String HISTORY = "history";
	private ListView searchResultListview;
	private ListView searchhistorylistview;
	private TextView study_search_but;
	private LinearLayout content;
	private RelativeLayout clear_history;
	/**
	 * Lives inside the separately inflated content layout rather than the activity layout, so it
	 * only appears once dispalyTitle attaches content to searchIntelligentContent.
	 */
	private ListView listItem;
	private TextView search_num;
	private SearchEditTextView studySearchInput;
	private String[] hisArrays;
	private SharedPreferences sp;
	private ArrayAdapter<String> historyAdapter;
	private LinearLayout searchIntelligentContent;
	private SharedPreferences.Editor edit;
	/**
	 * Filled by the search response; a click on a result row indexes it directly by position.
	 */
	ArrayList<StudyCenter> mStudyDataList;
	/**
	 * Rebuilt on every edit; its positions must match the rows of listItem, because the suggestion
	 * click reads it by position.
	 */
	List<SpannableString> searchList = new ArrayList<SpannableString>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_search);
		initView();
		mStudyDataList = new ArrayList<StudyCenter>();
		studySearchInput.addTextChangedListener(new AutoTextListenr());
		// sp and edit must be set before changerHistory and isHavehistory below, which read the
		// stored history.
		sp = getSharedPreferences("network_url", MODE_PRIVATE);
		edit = sp.edit();
		changerHistory();
		study_search_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String getText = studySearchInput.getText().toString();
				// Keeps only ASCII letters, digits and CJK ideographs, so "Java 入门!" becomes
				// "Java入门"; input made only of spaces or punctuation therefore counts as empty.
				String reg = "[^a-zA-Z0-9\u4e00-\u9fa5]";
				String text = getText.replaceAll(reg, "");
				if (text.length() == 0) {
					search_num.setText("搜索内容不能为空");
				} else if (text != null && text.length() > 0) {
					mStudyDataList.clear();
					try {
						String encode = URLEncoder.encode(text, "UTF-8");
						String url = createSearchJson(encode);
						requestSearchJson(url);
						// The raw box text is saved to history, not the stripped text that was
						// searched.
						saveHistory(studySearchInput);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

				}
				hintKeyKoard();
				listItem.setVisibility(View.GONE);
				clear_history.setVisibility(View.GONE);
				searchhistorylistview.setVisibility(View.GONE);
				searchResultListview.setVisibility(View.VISIBLE);
				search_num.setVisibility(View.VISIBLE);
				// Volley delivers responses on the main thread after this handler returns, so this
				// clear only empties the old results; the new ones are added later.
				mStudyDataList.clear();
				if (searchResultListview.getAdapter() != null) {
					((BaseAdapter) searchResultListview.getAdapter()).notifyDataSetChanged();
				}
				// Stays disabled until afterTextChanged re-enables it on the next edit, so the
				// same text cannot be searched twice in a row.
				study_search_but.setClickable(false);
			}
		});
		searchResultListview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						NavigationUtil.toDatailVideoOnLine(StudySearchActivity.this,mStudyDataList.get(position));
					}
				});
		isHavehistory();
	}

	private void isHavehistory() {
		String historyStr = sp.getString(HISTORY, "");
		if (historyStr.length() > 0) {
			clear_history.setVisibility(View.VISIBLE);
			searchhistorylistview.setVisibility(View.VISIBLE);
		} else {
			clear_history.setVisibility(View.INVISIBLE);
			searchhistorylistview.setVisibility(View.GONE);
		}
	}

	private String createSearchJson(String searchText) {
		String url = CreateJsonUtils.createVideoListJson(this);
		// The digit 1 is appended directly to the base URL, followed by the keyword parameter
		// holding the already encoded text.
		String newUrl = url + 1 + "&keyword=" + searchText;
		LogUtils.d(TAG, "搜索的url" + newUrl);
		return newUrl;
	}

	private void requestSearchJson(String url) {
		// A new queue is made for each search and stopped in both callbacks, so it handles only
		// this one request.
		final RequestQueue queue = Volley.newRequestQueue(this);
		JsonObjectRequest requ = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,

		new Response.Listener<JSONObject>() {

			private String totalCount;

			@Override
			public void onResponse(JSONObject result) {
				queue.stop();

				// optBoolean defaults to true, so a response with no "success" key is treated as a
				// success.
				if (result != null && result.optBoolean("success", true)) {
					try {
						// The same host prefix is written into every item under the key "http"
						// before StudyCenter is built from that item.
						String http = "http://" + result.optString("http") + "/";// .相对路径
						totalCount = result.optString("totalCount", "0");
						JSONArray list = result.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							JSONObject temp = (JSONObject) list.get(i);
							temp.putOpt("http", http);
							StudyCenter videoInfo = new StudyCenter(temp);
							mStudyDataList.add(videoInfo);
						}
						// A new adapter is set on each response. If parsing throws, the adapter
						// and the count text keep their previous state.
						StudyItemAdapter studyItemAdapter = new StudyItemAdapter(
								getApplicationContext(), mStudyDataList);
						searchResultListview.setAdapter(studyItemAdapter);
						studyItemAdapter.notifyDataSetChanged();

						search_num.setText(getResources().getString(
								R.string.search_course)
								+ totalCount
								+ getResources().getString(
										R.string.search_course_end));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					LogUtils.d(TAG, "搜索 的数据" + result.toString());
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError result) {
				queue.stop();
				LogUtils.d(TAG, "搜索失败" + result.toString());
			}

		});
		queue.add(requ);
	}

	private void initView() {
		search_num = (TextView) findViewById(R.id.search_num);
		searchResultListview = (ListView) findViewById(R.id.searchresultlistview);
		searchhistorylistview = (ListView) findViewById(R.id.searchhistorylistview);
		study_search_but = (TextView) findViewById(R.id.study_search_but);
		searchIntelligentContent = (LinearLayout) findViewById(R.id.search_result_content);
		studySearchInput = (SearchEditTextView) findViewById(R.id.study_search_input);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The footer holds the clear-history control and is added as non-selectable, so it does
		// not fire the history item click; clear_history has its own listener.
		View footerView = inflater.inflate(R.layout.study_search_footer, null);
		clear_history = (RelativeLayout) footerView
				.findViewById(R.id.clear_history);
		searchhistorylistview.addFooterView(footerView, null, false);

		content = (LinearLayout) inflater.inflate(
				R.layout.study_search_autotext_titlecontent_view, null);
		listItem = (ListView) content.findViewById(R.id.search_result_view);
		listItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The suggestion's plain text, without its color span, goes into the box. This
				// fires the text watcher again and rebuilds the suggestions.
				String string = searchList.get(position).toString();
				studySearchInput.setText(string);
				hintKeyKoard();

			}
		});
	}

	private void changerHistory() {
		hisArrays = null;
		// An empty stored string splits into a single empty entry. The TreeSet sorts and removes
		// duplicates, so "b,a,b," gives [a, b].
		hisArrays = sp.getString(HISTORY, "").split(",");
		Set<String> set = new TreeSet<String>();
		for (int i = 0; i < hisArrays.length; i++) {
			set.add(hisArrays[i]);
		}
		hisArrays = (set.toArray(new String[0]));
		historyAdapter = new ArrayAdapter<String>(StudySearchActivity.this,
				R.layout.study_history_serach, R.id.textview, hisArrays);
		searchhistorylistview.setAdapter(historyAdapter);
		historyAdapter.notifyDataSetChanged();
		searchhistorylistview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Indexes the sorted, deduplicated array, which is the array the adapter
						// shows.
						String historyStr = hisArrays[position].toString();
						studySearchInput.setText(historyStr);
					}
				});
		clear_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// clear() removes every key in the "network_url" preferences, not only the
				// history. It is then rebuilt and the history panel hidden.
				edit.clear();
				edit.commit();
				changerHistory();
				isHavehistory();
			}
		});
	}

	/**
	 * Appends text and a comma when the text is absent, when it matches at the very start, or when
	 * it is one character found later. For history "java,c,", "c" is found at 5 and appended,
	 * while "ava" is found at 1 and left out. Repeats are stored and removed when read.
	 */
	private void saveHistory(SearchEditTextView auto) {
		String text = auto.getText().toString();
		String longhistory = sp.getString(HISTORY, "");
		StringBuilder sb = new StringBuilder(longhistory);

		if (longhistory.indexOf(text) == -1) {
			sb.append(text + ",");
		} else if (longhistory.indexOf(text) == 0) {
			sb.append(text + ",");
		} else if (longhistory.indexOf(text) != 0 && text.length() == 1) {
			sb.append(text + ",");
		}
		edit.putString(HISTORY, sb.toString()).commit();
	}

	class AutoTextListenr implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			LogUtils.d("dev", "onTextChanged");
			// Non-empty text hides the history and shows the suggestion panel; empty text restores
			// the history and hides the results.
			if (s.length() > 0) {
				clear_history.setVisibility(View.GONE);
				searchhistorylistview.setVisibility(View.GONE);
				studySearchInput.setVisibleOfClear(true);
				searchIntelligentContent.setVisibility(View.VISIBLE);
				listItem.setVisibility(View.VISIBLE);
			} else {
				isHavehistory();
				studySearchInput.setVisibleOfClear(false);
				searchResultListview.setVisibility(View.GONE);
				search_num.setVisibility(View.GONE);
				// Reloads history from preferences so entries saved by a search since the last
				// load appear.
				changerHistory();
				searchhistorylistview.setVisibility(View.VISIBLE);
				listItem.setVisibility(View.GONE);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {
			study_search_but.setClickable(true);
			// Candidates come from stored history, deduplicated by HashSet, so their order is not
			// kept.
			String[] strs = sp.getString(HISTORY, "").split(",");
			String[] array_unique = array_unique(strs);
			SearchContentAdapter searchAdapter = new SearchContentAdapter(
					searchIntelligentContent, StudySearchActivity.this);
			searchAdapter.dispalyTitle(array_unique, s.toString());
			// Built after dispalyTitle has refilled searchList, which this adapter shows.
			listItem.setAdapter(new searchAdapter(getApplication(), searchList));
		}
	}

	class SearchContentAdapter {
		LinearLayout parent = null;
		Context context = null;

		public SearchContentAdapter(LinearLayout view, Context context) {
			parent = view;
			this.context = context;
		}

		/**
		 * With an empty keyword, indexOf returns 0 for every value, so every entry matches, the
		 * empty one included.
		 */
		public void dispalyTitle(String[] values, String keyword) {
			parent.removeAllViews();
			searchList.clear();
			for (int i = 0; i < values.length; i++) {
				if (values[i].indexOf(keyword) != -1) {
					SpannableString changeColor = changeColor(keyword, values[i]);
					searchList.add(changeColor);
				}
			}
			parent.addView(content);
		}

		public SpannableString changeColor(String changerText, String value) {
			SpannableString s = new SpannableString(value);
			// Quoting makes regex characters in the keyword match literally, and every occurrence
			// is colored; "a" in "java" colors positions 1–2 and 3–4.
			Pattern p = Pattern.compile(Pattern.quote(changerText));
			Matcher m = p.matcher(s);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				s.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.cursorcolor)), start, end,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return s;
		}
	}

	public void hintKeyKoard() {
		// peekDecorView returns null before the window's decor exists; the keyboard is then left
		// alone.
		View view = getWindow().peekDecorView();// 或者获得根布局
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static String[] array_unique(String[] array) {
		// 新建一个HashSet
		Set<String> set = new HashSet<String>();
		// 将数组中的元素全部加入到HashSet中，不允许重复	
		set.addAll(Arrays.asList(array));
		return set.toArray(new String[0]);
	}

	/**
	 * Replaces the list's contents in place with its distinct elements, in HashSet order, and
	 * returns the same list.
	 */
	public static List<SpannableString> removeDuplicate(
			List<SpannableString> list) {
		HashSet<SpannableString> set = new HashSet<SpannableString>(list);
		list.clear();
		list.addAll(set);
		return list;
	}

	/**
	 * Holds a reference to the caller's list, not a copy, so it shows whatever searchList holds
	 * when rows are drawn.
	 */
	class searchAdapter extends BaseAdapter {
		List<SpannableString> searchList;
		List<String> historyList;
		int i;

		searchAdapter(Context context, List<SpannableString> list) {
			infterItem = LayoutInflater.from(context);
			this.searchList = list;
		}

		public int getCount() {
			return searchList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row's text.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row gets a holder stored as its tag; a recycled row reuses that holder and
			// skips the findViewById lookup.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = infterItem
						.inflate(
								R.layout.study_search_autotext_titlecontent_view_item,
								parent, false);
				holder.search_result_view_item = (TextView) convertView
						.findViewById(R.id.search_result_view_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.search_result_view_item.setText(searchList.get(position));
			return convertView;
		}

		class ViewHolder {
			public TextView search_result_view_item;
		}

		private LayoutInflater infterItem;
	}
}
