/*
 * Shows the full search results handed over by ContactSearchActivity. onCreate reads the "data"
 * list from the launching intent's extras and shows it through a row adapter built like the search
 * screen's. A tap opens ContactUserInfoActivity with the chosen contact and the type
 * "add_friend_type_for_search".
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Contact;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

@SuppressWarnings("deprecation")
public class ContactSearchResultActivity extends BaseActivity {

	private ListView listview;
	private ContactSearchListAdpater adapter;
	private LayoutInflater layoutInflater;
	/**
	 * Row layout id, set by the adapter's constructor and read in getView.
	 */
	private int res;
	public List<Contact> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_search_result);
		listview = (ListView) findViewById(R.id.con_reuslt_list);

		Intent in = getIntent();
		// Expects extras holding "data"; getExtras() returns null when the intent carries none,
		// and this line would then throw. The search screen starts this activity only with a
		// non-empty list.
		list = (List<Contact>) in.getExtras().getSerializable("data");

		// The adapter is built over this same list object, which is why the click handler can
		// index list directly.
		adapter = new ContactSearchListAdpater(ContactSearchResultActivity.this, R.layout.contact_search_list_item, list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads from list rather than the adapter; both hold the same rows in the same
				// order, so positions match.
				Contact con = list.get(position);
				// Reuses this screen's own intent, so the "data" extra goes along with the added
				// "contact" and "type".
				Intent intent = getIntent();
				intent.setClass(ContactSearchResultActivity.this, ContactUserInfoActivity.class);
				intent.putExtra("contact", con);
				// A fixed marker string passed to the info screen so it can tell the contact came
				// from a search.
				intent.putExtra("type", "add_friend_type_for_search");
				startActivity(intent);
			}
		});
	}

	/**
	 * Has the View parameter of a click handler and only closes the screen.
	 */
	public void back(View view) {
		finish();
	}

	/**
	 * 返回键返回
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Same row adapter as in the search screen; its constructor sets this activity's res and
	 * layoutInflater for getView.
	 */
	public class ContactSearchListAdpater extends ArrayAdapter<Contact> {
		/**
		 * Default avatar while loading, for an empty URL and on failure, with memory and disk
		 * caching.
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
			// Inflates only when no recycled view is given; the ViewHolder in the tag caches the
			// child lookups.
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
			// The image loader fetches the avatar asynchronously with the options above.
			ImageLoader.getInstance().displayImage(con.getAvatar(), holder.con_search_user_icon,options);
			// Rows with no name show no name, whatever the recycled view had.
			if (con.getName() != null && !"".equals(con.getName())) {
				holder.con_search_username.setText(con.getName());
			} else {
				holder.con_search_username.setText("");
			}
			// Both branches set visibility, so a recycled row that hid the phone shows it again
			// for a contact that has one.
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
