/*
 * Shows a list of twenty contacts made in code, ten with header "L" followed by ten with header
 * "Z", under five fixed tab labels. Tapping a row toggles its checkbox image, and the checked rows
 * are tracked by list position in listItems. Tapping a tab only changes which tab is highlighted;
 * it loads no other contacts. ContactsAdapter extends ContactAdapter: it keeps one inflated view
 * per position and shows the letter header only on the first row of each group. Both back paths
 * just finish the activity.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.ContactAdapter;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.view.ContactsListView;
import cn.drasato.xxt.view.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactSchoolGroupActivity extends BaseActivity {

	private ContactsListView listview;
	private List<Contact> contactList;
	private ContactsAdapter adapter;
	private Sidebar sidebar;

	@SuppressLint("UseSparseArrays")
	private Map<Integer, ImageView> listItems = new HashMap<Integer, ImageView>();

	@SuppressLint("UseSparseArrays")
	private Map<Integer, View> childs = new HashMap<Integer, View>();

	private LayoutInflater layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_school_group);

		listview = (ContactsListView) findViewById(R.id.con_contacts_list);
		sidebar = (Sidebar) findViewById(R.id.con_sidebar);
		contactList = new ArrayList<Contact>();
		sidebar.setListView(listview);

		// The blank header shifts click positions by one, so keys in listItems and childs are list
		// positions, not contact indexes. It goes in before init sets the adapter.
		listview.addHeaderView(new View(ContactSchoolGroupActivity.this));
		init();
		layout = LayoutInflater.from(this);
		addTab();
		setTabClick();

		// ListView的Item点击事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// First tap: the row's checkbox is marked checked and stored. Second tap: the
				// stored image is set back to unchecked and the entry is removed. The adapter
				// keeps one view per row, so the stored image is still the one on screen when the
				// row is tapped again.
				if (listItems.get(position) == null) {
					ImageView item = (ImageView) view.findViewById(R.id.con_group_checkbox);
					item.setBackgroundResource(R.drawable.contact_checkbox_checked);
					listItems.put(position, item);
				} else {
					listItems.get(position).setBackgroundResource(R.drawable.contact_checkbox_unchecked);
					listItems.remove(position);
					childs.remove(position);
				}

			}
		});

	}

	@SuppressLint("InflateParams")
	public void addTab() {
		LinearLayout lin = (LinearLayout) findViewById(R.id.con_shcool_tab_space);
		View view1 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name = (TextView) view1.findViewById(R.id.con_school_tab_name);
		// Five tabs are added and none is given the selected background here, so no tab looks
		// selected until one is tapped.
		name.setText("全校教师");
		lin.addView(view1);

		View view2 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name2 = (TextView) view2.findViewById(R.id.con_school_tab_name);
		name2.setText("高一(1)班");
		lin.addView(view2);

		View view3 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name3 = (TextView) view3.findViewById(R.id.con_school_tab_name);
		name3.setText("高一(2)班");
		lin.addView(view3);

		View view4 = layout.inflate(R.layout.contact_school_tab_more, null);
		TextView name4 = (TextView) view4.findViewById(R.id.con_school_tab_name);
		name4.setText("高一(3)班");
		lin.addView(view4);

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
		for (int i = 0; i < lin.getChildCount(); i++) {
			LinearLayout lin1 = (LinearLayout) lin.getChildAt(i);
			RelativeLayout but = (RelativeLayout) lin1.getChildAt(0);
			but.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					RelativeLayout self = (RelativeLayout) v;
					self.setBackgroundResource(R.drawable.contact_btn_yellow_normal);
					TextView name = (TextView) self.getChildAt(0);
					name.setTextColor(getResources().getColor(R.color.white));

					System.out.println(name.getText().toString().indexOf("家长"));
					// Only the parent tab has a visible icon to switch. No tab sends a request or
					// changes the list.
					if (name.getText().toString().indexOf("家长") != -1) {
						ImageView img = (ImageView) self.getChildAt(1);
						img.setImageResource(R.drawable.contact_ico_jiazhang_selected);
					}

					LinearLayout lin = (LinearLayout) findViewById(R.id.con_shcool_tab_space);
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

	public void init() {
		// All "L" contacts are added before all "Z" contacts. getView relies on equal headers
		// sitting next to each other when it decides where a group starts.
		for (int i = 0; i < 10; i++) {
			Contact u = new Contact();
			u.setHeader("L");
			u.setName("李四" + i);
			contactList.add(u);
		}

		for (int i = 0; i < 10; i++) {
			Contact u = new Contact();
			u.setHeader("Z");
			u.setName("张三" + i);
			contactList.add(u);
		}

		adapter = new ContactsAdapter(ContactSchoolGroupActivity.this, R.layout.contact_group_cons_item, contactList,
				sidebar);
		listview.setAdapter(adapter);
		// The same adapter also listens to scrolling, as in the school contacts screen.
		listview.setOnScrollListener(adapter);
	}

	@SuppressLint("UseSparseArrays")
	public class ContactsAdapter extends ContactAdapter {
		// 存放缓存视图
		private Map<Integer, View> positionView = new HashMap<Integer, View>();

		public ContactsAdapter(Context context, int resource, List<Contact> objects, Sidebar sidebar) {
			super(context, resource, objects, sidebar);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (positionView.get(position) == null) {
				// layoutInflater and res are inherited from ContactAdapter, and res is the
				// contact_group_cons_item layout passed in init.
				view = layoutInflater.inflate(res, null);
				positionView.put(position, view);
			} else {
				view = positionView.get(position);
			}
			Contact u = getItem(position);
			TextView username = (TextView) view.findViewById(R.id.con_group_username);
			TextView userHeader = (TextView) view.findViewById(R.id.con_group_item_header);
			View lineview = view.findViewById(R.id.con_group_item_line);

			username.setText(u.getName());
			String header = u.getHeader();

			// The header letter is shown on the first row and on any row whose header differs from
			// the row before it. For example, position 10 ("Z" after "L") shows "Z", while
			// position 11 hides it. An empty header string hides the letter even on the first row
			// of a group.
			if (position == 0 || header != null && !header.equals(getItem(position - 1).getHeader())) {
				if ("".equals(header)) {
					userHeader.setVisibility(View.GONE);
				} else {
					userHeader.setVisibility(View.VISIBLE);
					userHeader.setText(header);
				}
			} else {
				if (userHeader != null) {
					userHeader.setVisibility(View.GONE);
				}
			}
			// 如果当前位置不是最后一个时则继续判断

			if (position < getCount() - 1) {
				Contact nextUser = getItem(position + 1);
				// 如果有下一个且下一个不是同一个头标识时则取消分割线
				if (nextUser != null) {
					if (!header.equals(nextUser.getHeader())) {
						lineview.setVisibility(View.INVISIBLE);
					}
				}
			}

			return view;
		}

	}

	/**
	 * 处理返回按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Only finishes, returning to whichever screen started this one, unlike the other contact
		// screens, which start MainActivity.
		finish();
	}

	/**
	 * 当退格键被触发时，则进行返回操作
	 */
	public void onBackPressed() {
		finish();
	}

}
