/*
 * Shows the school contacts of the stored user and lets the user switch between three tabs: all
 * teachers (role 1), the user's class (role 2 with the class id) and all parents (role 3).
 * searchData starts a request through ContactServiceImpl on this activity's Volley queue. The
 * result arrives as a Message at handler, whose Bundle carries an int "code" and a serializable
 * "data" list; handler then replaces contactList, updates the header count and builds a new
 * ContactAdapter bound to the Sidebar. Tapping a row opens ContactUserInfoActivity, and giving
 * focus to the search field opens ContactSearchActivity. Every request is tagged with TAG, so
 * onStop can cancel pending ones in one call.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.adapter.ContactAdapter;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.view.ContactsListView;
import cn.drasato.xxt.view.SearchEditTextView;
import cn.drasato.xxt.view.Sidebar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.List;

public class ContactSchoolActivity extends BaseActivity {

	/**
	 * Created in onCreate before the first searchData call, because every ContactServiceImpl built
	 * there takes this queue.
	 */
	private RequestQueue mQueue;
	/**
	 * Matched by object identity: every request built with it is dropped by cancelAll(TAG) in
	 * onStop.
	 */
	private Object TAG = new Object();
	private SearchEditTextView contactSearch;
	private ContactsListView listView;
	private Sidebar sidebar;
	/**
	 * Inflated once and reused for every response; setListViewHeader adds it to the list only on
	 * the first call and later only changes its text.
	 */
	private View headerView = null;

	/**
	 * Replaced by each successful response. The row click handler indexes into it, so it always
	 * matches the adapter set at the same time.
	 */
	private List<Contact> contactList;
	private ContactAdapter adapter;
	private LayoutInflater layout;
	/** 当前用户：学校、班级 */
	private XXTUser user;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			Bundle bun = msg.getData();

			// 请求状况
			int code = bun.getInt("code");
			// A code of 0 means success; any other code, or a successful response with an empty
			// list, shows the no-contact view instead of the list.
			if (code == 0) {
				contactList = (List<Contact>) bun.getSerializable("data");

				// 判断是否存在联系人
				if (contactList.size() > 0) {
					findViewById(R.id.con_school_list).setVisibility(View.VISIBLE);
					findViewById(R.id.con_isnot_contact).setVisibility(View.GONE);
					// 处理标题
					setListViewHeader(listView, String.format(getResources().getString(R.string.con_school_t_count), contactList.size()));

					// A new adapter is built for every response, so the sidebar and the scroll
					// listener always work on the list that was just received.
					adapter = new ContactAdapter(ContactSchoolActivity.this, R.layout.contact_row_item, contactList, sidebar);
					listView.setAdapter(adapter);
					listView.setOnScrollListener(adapter);
					// 通知修改
					adapter.notifyDataSetChanged();
				} else {
					showNoContact();
				}

			} else {
				showNoContact();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_school);
		mQueue = Volley.newRequestQueue(this);
		contactSearch = (SearchEditTextView) this.findViewById(R.id.con_contacts_search);
		contactSearch.addTextChangedListener(new AutoTextListenr());

		listView = (ContactsListView) this.findViewById(R.id.con_contacts_list);
		sidebar = (Sidebar) this.findViewById(R.id.con_sidebar);
		// Links the sidebar to the list, so the sidebar can move the list.
		sidebar.setListView(listView);

		// 定义温馨提示
		headerView = LayoutInflater.from(this).inflate(R.layout.contact_school_listview_header, null);

		// 请求全校（当前角色下）通讯录
		user = UserStoreUtil.getXXTUser(this);
		// The first request asks for role 1, all teachers, which matches the first tab that addTab
		// draws as selected.
		searchData(Long.valueOf(user.getUid()), Long.valueOf(user.getOrgId()), 1, null);

		// 获取
		layout = LayoutInflater.from(this);
		// Order matters: layout must be set before addTab, and setTabClick walks the tab children
		// that addTab has just added.
		addTab();
		setTabClick();

		// ListView的Item点击事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(ContactSchoolActivity.this, ContactUserInfoActivity.class);

				Bundle bu = new Bundle();
				// Row positions count the header, so the header count is subtracted to get the
				// contact index: with one header, position 1 maps to contactList index 0.
				bu.putSerializable("contact", contactList.get(position - listView.getHeaderViewsCount()));
				in.putExtras(bu);

				startActivity(in);
			}
		});

		contactSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Reuses this activity's own intent with only the target class changed, so any
					// extras it arrived with go on to the search screen.
					Intent in = getIntent();
					in.setClass(ContactSchoolActivity.this, ContactSearchActivity.class);
					startActivity(in);
				}
			}
		});

	}

	public void addTab() {
		// Three tabs are added; only the first gets the yellow selected background, to match the
		// teacher request sent in onCreate.
		View view1 = layout.inflate(R.layout.contact_school_tab_more, null);
		LinearLayout lin = (LinearLayout) findViewById(R.id.con_shcool_tab_space);
		TextView name = (TextView) view1.findViewById(R.id.con_school_tab_name);
		name.setText("全校教师");
		lin.addView(view1);
		view1.findViewById(R.id.con_school_tab_bag).setBackgroundResource(R.drawable.contact_btn_yellow_normal);

		View view2 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name2 = (TextView) view2.findViewById(R.id.con_school_tab_name);
		// Its label is the user's class name; setTabClick treats any label without the parent or
		// teacher words as this class tab.
		name2.setText(user.getClassName());
		lin.addView(view2);

		View view5 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name5 = (TextView) view5.findViewById(R.id.con_school_tab_name);
		name5.setText("全体家长");
		ImageView img5 = (ImageView) view5.findViewById(R.id.con_school_tab_img);
		img5.setImageResource(R.drawable.contact_ico_jiazhang);
		img5.setVisibility(View.VISIBLE);
		lin.addView(view5);
	}

	public void setTabClick() {
		LinearLayout lin = (LinearLayout) findViewById(R.id.con_shcool_tab_space);
		// Each tab is expected to be a LinearLayout whose first child is a RelativeLayout holding
		// the label at index 0 and the icon at index 1; the casts here and in onClick rely on that
		// structure.
		for (int i = 0; i < lin.getChildCount(); i++) {
			LinearLayout lin1 = (LinearLayout) lin.getChildAt(i);
			RelativeLayout but = (RelativeLayout) lin1.getChildAt(0);
			but.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RelativeLayout self = (RelativeLayout) v;
					// Highlights the clicked tab first; the loop below then resets every other
					// tab, so exactly one tab looks selected.
					self.setBackgroundResource(R.drawable.contact_btn_yellow_normal);
					TextView name = (TextView) self.getChildAt(0);
					name.setTextColor(getResources().getColor(R.color.white));
					
					// 判断当前点击的是否是全体家长
					System.out.println(name.getText().toString().indexOf("家长"));
					// The tabs are recognised by their label text, so renaming a label changes
					// which request is sent: role 3 for parents, 1 for teachers, 2 for the class.
					if (name.getText().toString().indexOf("家长") != -1) {
						// Only the parent tab's icon is ever visible, so only that tab switches to
						// the selected icon.
						ImageView img = (ImageView) self.getChildAt(1);
						img.setImageResource(R.drawable.contact_ico_jiazhang_selected);

						// 全校全体家长
						searchData(Long.valueOf(user.getUid()), Long.valueOf(user.getOrgId()), 3, null);
					} else if (name.getText().toString().indexOf("教师") != -1) {
						searchData(Long.valueOf(user.getUid()), Long.valueOf(user.getOrgId()), 1, null);
					} else {
						// 变更通讯录
						searchData(Long.valueOf(user.getUid()), Long.valueOf(user.getOrgId()), 2, Long.valueOf(user.getClassId()));
					}

					LinearLayout lin = (LinearLayout) findViewById(R.id.con_shcool_tab_space);
					// Every other tab is set back to white with the tab text colour and the
					// unselected parent icon; the icon stays hidden on the tabs where addTab never
					// made it visible.
					for (int i = 0; i < lin.getChildCount(); i++) {
						LinearLayout view = (LinearLayout) lin.getChildAt(i);
						if (v != view.getChildAt(0)) {
							RelativeLayout item = (RelativeLayout) view.getChildAt(0);
							item.setBackgroundResource(R.drawable.contact_btn_white_normal);

							TextView name2 = (TextView) item.getChildAt(0);
							name2.setTextColor(getResources().getColor(R.color.contact_school_tab));

							ImageView img = (ImageView) item.getChildAt(1);
							img.setImageResource(R.drawable.contact_ico_jiazhang);
						}

					}
				}
			});
		}

	}

	/**
	 * <p>
	 * 列表头处理
	 * </p>
	 * 
	 * @param listview
	 * @param titleHint
	 */
	public void setListViewHeader(ListView listview, String titleHint) {
		TextView headerText = (TextView) headerView.findViewById(R.id.con_school_listview_header);
		headerText.setText(titleHint);
		// The header is added only once. It is added as not selectable, so tapping it does not
		// reach the row click handler.
		if (listview.getHeaderViewsCount() <= 0) {
			listview.addHeaderView(headerView, null, false);
		}

	}

	/**
	 * <p>
	 * 查询联系人选项
	 * </p>
	 */
	public void searchData(Long okayId, Long schoolId, int role, Long classId) {
		try {
			// When offline, only a toast is shown and no request is made, so the list keeps
			// whatever it showed before.
			if (CommonUtils.isNetWorkConnected(ContactSchoolActivity.this)) {
				// A new service object is made for each call, but all of them share the same
				// handler, queue and tag.
				ContactService contactService = new ContactServiceImpl(ContactSchoolActivity.this, handler, mQueue, TAG);
				contactService.getSchoolContacts(okayId, schoolId, role, classId);
			} else {
				Toast.makeText(this, this.getResources().getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Any failure while starting the request is printed and swallowed; the screen stays as
			// it was.
			e.printStackTrace();
		}
	}

	private void showNoContact() {
		findViewById(R.id.con_school_list).setVisibility(View.GONE);
		findViewById(R.id.con_isnot_contact).setVisibility(View.VISIBLE);
	}

	/**
	 * <p>
	 * 回收资源
	 * </p>
	 * 
	 */
	public void onStop() {
		super.onStop();
		// Cancelled requests deliver no response, so handler is not called for them after the
		// screen has stopped.
		mQueue.cancelAll(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();

		// 失去焦点
		View view = findViewById(R.id.con_school_focus);
		// Moves focus onto this spare view so the search field loses focus while the screen is
		// away. Because onFocusChange fires only when focus changes, a later tap on the field
		// fires it again.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();

	}

	class AutoTextListenr implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The clear button is shown only while the field holds at least one character.
			if (s.length() > 0) {
				contactSearch.setVisibleOfClear(true);
			} else {
				contactSearch.setVisibleOfClear(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * 处理返回按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Goes to MainActivity explicitly and finishes, the same as the system back key below.
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 当退格键被触发时，则进行返回操作
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
