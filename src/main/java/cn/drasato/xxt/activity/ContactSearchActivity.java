/*
 * Runs the contact search screen, where typing asks for suggestions and the find button runs a
 * full search. Both triggers call ContactService.addSearchFriend with the activity's one handler,
 * request queue and TAG. Each reply reaches the handler as a Bundle whose int "code" picks the
 * branch: 0 carries a serializable "data" list, 1 carries a "message" for a toast, and any other
 * value gets a generic server error. The shared isSearch flag, set by whichever trigger ran last,
 * decides whether a success refreshes the suggestion list or opens ContactSearchResultActivity.
 * Tapping a suggestion opens ContactUserInfoActivity for that contact.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.view.SearchEditTextView;
import cn.drasato.xxt.view.XDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ContactSearchActivity extends BaseActivity {

	private ListView listview;
	private RequestQueue mQueue;
	private ContactSearchListAdpater adapter;
	private LayoutInflater layoutInflater;

	private SearchEditTextView contactSearch;
	private TextView findFriend;

	/**
	 * Row layout id, written by the adapter's constructor (not by this activity) and read in
	 * getView to inflate rows.
	 */
	private int res;
	/**
	 * Plain identity object stamped on every request the service sends, so onDestroy can cancel
	 * them together.
	 */
	private Object TAG = new Object();
	private boolean isSearch = false;
	/**
	 * Loading dialog built once in onCreate and reused; every handler branch dismisses it, so a
	 * keystroke reply also closes it.
	 */
	XDialog dialog = null;

	public List<Contact> list;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle data = msg.getData();
			if (data.getInt("code") == 0) {// 成功
				// A tap on a suggestion row reads the shown adapter, not this list, which a button
				// search also replaces.
				list = (List<Contact>) data.getSerializable("data");
				dialog.dismiss();
				// The isSearch flag set by the last trigger decides the meaning of the reply: a
				// button search opens the result screen, a keystroke refreshes the suggestion
				// list. The button drops keystroke replies still queued, so none is taken for
				// the search.
				if (isSearch) {
					// 判断查找结果是否存在
					if (list.size() > 0) {
						findViewById(R.id.con_search_hint).setVisibility(View.GONE);
						Intent intent = new Intent();
						intent.setClass(ContactSearchActivity.this, ContactSearchResultActivity.class);
						// The whole reply Bundle is forwarded, so the result screen reads the same
						// "data" list from its extras.
						intent.putExtras(data);
						startActivity(intent);
					} else {
						// 查询结果为空
						findViewById(R.id.con_search_hint).setVisibility(View.VISIBLE);
					}
				} else {
					// 填充自动显示文本
					adapter = new ContactSearchListAdpater(ContactSearchActivity.this, R.layout.contact_search_list_item, list);
					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					findViewById(R.id.con_search_hint).setVisibility(View.GONE);
				}
			} else if (data.getInt("code") == 1) {// 失败应答
				dialog.dismiss();
				Toast.makeText(ContactSearchActivity.this, data.getString("message"), Toast.LENGTH_SHORT).show();
			} else {// 失败异常
				dialog.dismiss();
				Toast.makeText(ContactSearchActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
			}
		}
	};

	private ContactService contactService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_search);
		// A queue owned by this activity alone, so cancelling by TAG in onDestroy affects only
		// these requests.
		mQueue = Volley.newRequestQueue(this);

		listview = (ListView) findViewById(R.id.con_search_list);
		findFriend = (TextView) findViewById(R.id.con_find_friend);
		contactSearch = (SearchEditTextView) findViewById(R.id.con_contacts_search);
		contactSearch.addTextChangedListener(new AutoTextListenr());

		// One service instance serves both the button and the keystroke listener, so replies from
		// both land in the same handler.
		contactService = new ContactServiceImpl(this, handler, mQueue, TAG);

		dialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		// Starts empty rather than null until the first success reply replaces it.
		list = new ArrayList<Contact>();
		findFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();
				// This must be set before the request is sent so the handler routes the reply to
				// the result screen; suggestion replies not yet handled are dropped first.
				handler.removeMessages(0);
				isSearch = true;
				// The emptiness test uses the raw text, so input made only of spaces still goes on
				// to the self check and the request.
				if (!"".equals(contactSearch.getText().toString())) {
					XXTUser user = UserStoreUtil.getXXTUser(ContactSearchActivity.this);
					// 查找自己
					if (user.getUid().equals(contactSearch.getText().toString().trim())) {
						dialog.dismiss();
						Toast.makeText(ContactSearchActivity.this, getResources().getString(R.string.con_nofind_self), Toast.LENGTH_SHORT).show();
					} else {
						// The second argument is true for the button and false for keystrokes.
						contactService.addSearchFriend(contactSearch.getText().toString(), true);
					}
				} else {
					// Empty input sends nothing; the dialog shown above is closed straight away
					// and a hint toast appears.
					dialog.dismiss();
					Toast.makeText(ContactSearchActivity.this, getResources().getString(R.string.con_school_search), Toast.LENGTH_SHORT).show();
				}
			}
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list has no adapter until a suggestion reply sets one, so a row can only be
				// tapped after that and this adapter is never null here.
				Contact con = adapter.getItem(position);
				// Reuses the intent that started this screen, so any extras it carried travel
				// along with "contact".
				Intent intent = getIntent();
				intent.setClass(ContactSearchActivity.this, ContactUserInfoActivity.class);
				intent.putExtra("contact", con);
				startActivity(intent);

			}
		});
	}

	/**
	 * 返回键返回
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Volley does not deliver responses for cancelled requests, so no reply for this screen
		// reaches the handler through the queue after destroy.
		mQueue.cancelAll(TAG);
	}

	/**
	 * Only onTextChanged does any work; the other two callbacks are empty.
	 */
	class AutoTextListenr implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every change that leaves text sends one suggestion query, with no delay between
			// keystrokes.
			if (s.length() > 0) {
				contactSearch.setVisibleOfClear(true);
				// Typing after a button press clears the flag, so a search reply arriving later is
				// shown as suggestions instead of opening the result screen.
				isSearch = false;
				contactService.addSearchFriend(s.toString(), false);
			} else {
				// Clearing the text only hides the clear icon; the suggestions already shown stay
				// on screen.
				contactSearch.setVisibleOfClear(false);
			}
		}

	}
	
	/**
	 * Row adapter for suggestions; its constructor sets the outer activity's res and
	 * layoutInflater, which getView relies on.
	 */
	public class ContactSearchListAdpater extends ArrayAdapter<Contact> {
		
		/**
		 * The default avatar stands in while loading, for a missing URL and on failure; images are
		 * cached in memory and on disk.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar) 
				.showImageForEmptyUri(R.drawable.default_avatar) 
				.showImageOnFail(R.drawable.default_avatar) 
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true) 
				.imageScaleType(ImageScaleType.EXACTLY) 
				.displayer(new SimpleBitmapDisplayer()) 
				.build();
		public ContactSearchListAdpater(Context context, int resource, List<Contact> objects) {
			super(context, resource, objects);
			res = resource;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Contact getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public int getPosition(Contact item) {
			return super.getPosition(item);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated only when no recycled view is given; the holder keeps the
			// looked-up child views in the view's tag so reuse skips findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(res, null);
				holder.con_search_add = (Button) convertView.findViewById(R.id.con_search_add);
				holder.con_search_confirm = (ImageView) convertView.findViewById(R.id.con_search_confirm);
				holder.con_search_phone = (TextView) convertView.findViewById(R.id.con_search_phone);
				holder.con_search_subject = (ImageView) convertView.findViewById(R.id.con_search_subject);
				holder.con_search_user_icon = (ImageView) convertView.findViewById(R.id.con_search_user_icon);
				holder.con_search_username = (TextView) convertView.findViewById(R.id.con_search_username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Contact con = getItem(position);
			// The image loader fills the avatar asynchronously, using the options above for
			// placeholders and caching.
			ImageLoader.getInstance().displayImage(con.getAvatar(), holder.con_search_user_icon, options);
			// An empty or null name clears the text, so a recycled row never shows the previous
			// contact's name.
			if (con.getName() != null && !"".equals(con.getName())) {
				holder.con_search_username.setText(con.getName());
			} else {
				holder.con_search_username.setText("");
			}
			// Visibility is set in both branches, so a recycled row that hid the phone shows it
			// again when the next contact has one.
			if (con.getMobile() != null && !"".equals(con.getMobile())) {
				holder.con_search_phone.setText(con.getMobile());
				holder.con_search_phone.setVisibility(View.VISIBLE);
			} else {
				holder.con_search_phone.setVisibility(View.GONE);
			}
			return convertView;
		}

		public final class ViewHolder {
			Button con_search_add;
			ImageView con_search_confirm;
			TextView con_search_phone;
			ImageView con_search_subject;
			ImageView con_search_user_icon;
			TextView con_search_username;
		}
	}

}
