/*
 * Lists friend requests for the stored user and lets the user accept pending ones. On each resume,
 * ContactService fetches the list through a Volley queue tagged with TAG. The handler updates the
 * title count and installs a new RequestListAdpater. Default-state rows show an accept button and
 * accepted rows show a confirm icon. The button calls Accept and, on success, updates the local
 * contact and request records. Tapping a row opens ContactUserInfoActivity with the request and
 * its contact. Both back paths open MainActivity and finish.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Request;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.CommonUtils;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactAddFriendActivity extends BaseActivity {

	/**
	 * Passed to ContactServiceImpl; in onDestroy its requests are cancelled by TAG and the queue
	 * is stopped.
	 */
	private RequestQueue mQueue;

	private ListView listview;

	/**
	 * Replaced by each successful response, and item clicks index into it. Positions therefore
	 * match the adapter built from this same list.
	 */
	public List<Request> list;
	private LayoutInflater layoutInflater;
	/**
	 * Both res and layoutInflater are activity fields set by the adapter constructor, so getView
	 * uses whatever the latest adapter stored.
	 */
	private int res;

	/**
	 * A plain object whose identity serves as the Volley cancel tag.
	 */
	private Object TAG = new Object();

	TextView titleCount = null;

	/**
	 * Receives the request list from ContactService; a non-zero "code", which only a failed accept
	 * sends, is shown and the rows are redrawn from the requests' states.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int code = b.getInt("code");
			if (code == 0) {
				list = (List<Request>) b.getSerializable("data");
				// With 3 requests, the title is the con_friend_space text followed by "(3)". With
				// none, the count is left off.
				if (list.size() > 0) {
					titleCount.setText(getResources().getString(R.string.con_friend_space)
							+ "(" + list.size() + ")");
				} else {
					titleCount.setText(getResources().getString(R.string.con_friend_space));
				}

				RequestListAdpater requestListAdapter = new RequestListAdpater(ContactAddFriendActivity.this,
						R.layout.contact_search_list_item, list);
				listview.setAdapter(requestListAdapter);
			} else {
				Toast.makeText(ContactAddFriendActivity.this, b.getString("message"), Toast.LENGTH_SHORT).show();
				((RequestListAdpater) listview.getAdapter()).notifyDataSetChanged();
			}
		}
	};
	
	ContactService contactService = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_friends_list);
		mQueue = Volley.newRequestQueue(this);
		titleCount = (TextView) this.findViewById(R.id.con_request_title);
		contactService = new ContactServiceImpl(this, handler, mQueue, TAG);
		listview = (ListView) this.findViewById(R.id.con_friends_list);

		list = new ArrayList<Request>();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Request item = list.get(position);
				// A second ContactServiceImpl, built from the context alone, looks up the contact
				// locally by okyId.
				ContactService cs = new ContactServiceImpl(ContactAddFriendActivity.this);
				Intent in = new Intent();

				in.setClass(ContactAddFriendActivity.this, ContactUserInfoActivity.class);

				// Only default-state requests add the "type" extra; accepted ones send just the
				// request and contact.
				if (item.getState() == Constant.Request.STATE_DEFAULT) {
					in.putExtra("type", "add_friend_type_for_request");
				}
				in.putExtra("request", item);
				Contact contact =  cs.findById(item.getOkyId());
				in.putExtra("contact", contact);
				startActivity(in);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		XXTUser user =  UserStoreUtil.getXXTUser(this);
		// The uid string is parsed to a long. Reloading on every resume means states changed on
		// the profile screen appear on return.
		searchData(Long.valueOf(user.getUid()));
	}

	/**
	 * Without a network, a toast is shown and the current list stays. An exception from the
	 * service call is printed and not rethrown.
	 */
	public void searchData(Long okyId) {
		try {
			if (CommonUtils.isNetWorkConnected(this)) {
				contactService.getRequestFriendList(okyId);
			} else {
				Toast.makeText(
						this,
						this.getResources().getString(
								R.string.connect_failuer_toast),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Caches one row's views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView con_search_user_icon;
		TextView con_search_username;
		TextView con_search_phone;
		ImageView con_search_subject;
		Button con_search_add;
		ImageView con_search_confirm;
	}

	public class RequestListAdpater extends ArrayAdapter<Request> {

		private DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar)
				.showImageOnFail(R.drawable.default_avatar).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new SimpleBitmapDisplayer()).build();

		public RequestListAdpater(Context context, int resource,
				List<Request> objects) {
			super(context, resource, objects);
			res = resource;
			layoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Request getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public int getPosition(Request item) {
			return super.getPosition(item);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(res, null);
				holder.con_search_add = (Button) convertView
						.findViewById(R.id.con_search_add);
				holder.con_search_confirm = (ImageView) convertView
						.findViewById(R.id.con_search_confirm);
				holder.con_search_phone = (TextView) convertView
						.findViewById(R.id.con_search_phone);
				holder.con_search_subject = (ImageView) convertView
						.findViewById(R.id.con_search_subject);
				holder.con_search_user_icon = (ImageView) convertView
						.findViewById(R.id.con_search_user_icon);
				holder.con_search_username = (TextView) convertView
						.findViewById(R.id.con_search_username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Request con = getItem(position);

			// Reset to the default avatar first because a recycled row still holds the previous
			// request's image. Only a non-blank value other than the text "null" is loaded.
			holder.con_search_user_icon
					.setImageResource(R.drawable.default_avatar);
			if (con.getAvatar() != null && !"".equals(con.getAvatar().trim())
					&& !("null".equals(con.getAvatar().trim()))) {
				ImageLoader.getInstance().displayImage(con.getAvatar(),
						holder.con_search_user_icon, options);
			}
			if (con.getName() != null && !"".equals(con.getName())) {
				holder.con_search_username.setText(con.getName());
			}

			// The remark goes in the phone field, which is hidden when the remark is empty.
			if (con.getRemark() != null && !"".equals(con.getRemark())) {
				holder.con_search_phone.setText(con.getRemark());
				holder.con_search_phone.setVisibility(View.VISIBLE);
			} else {
				holder.con_search_phone.setVisibility(View.GONE);
			}

			if (con.getState() == Constant.Request.STATE_ACCEPT) {
				holder.con_search_confirm.setVisibility(View.VISIBLE);
				holder.con_search_add.setVisibility(View.GONE);
			}

			if (con.getState() == Constant.Request.STATE_DEFAULT) {
				holder.con_search_add.setVisibility(View.VISIBLE);
				holder.con_search_confirm.setVisibility(View.GONE);
				// A fresh listener on each bind ties the button to this position's request and
				// views, even when the row view is recycled.
				holder.con_search_add.setOnClickListener(new AddButtonListener(
						con, holder.con_search_add, holder.con_search_confirm));
			}
			
			
			return convertView;
		}
	}

	/**
	 * 添加事件
	 * 接受好友请求
	 */
	public class AddButtonListener implements View.OnClickListener {
		/**
		 * This is the adapter's own object, so setState after success changes what later getView
		 * calls draw.
		 */
		private Request request;
		private Button btn;
		private ImageView img;

		public AddButtonListener(Request request, Button btn, ImageView img) {
			this.request = request;
			this.btn = btn;
			this.img = img;
		}

		/**
		 * The row switches to accepted at once, before the server answers; a refusal or an error
		 * switches it back and is shown.
		 */
		public void onClick(View v) {
			this.img.setVisibility(View.VISIBLE);
			this.btn.setVisibility(View.GONE);
			// Sends the request id, the accept state and the requester's okyId.
			contactService.Accept(request.getId(), Constant.Request.STATE_ACCEPT, request.getOkyId(), new HttpExecuteService.HttpResultInterface() {
				
				@Override
				public void error(String error) {
					
				}
				
				@Override
				public void execute(JSONObject obj) {
					// A missing code defaults to 1 and so counts as a refusal.
					if (obj.optInt("code", 1) == 0) {
						// Marking the in-memory request accepted keeps the confirm icon when the
						// row is redrawn.
						contactService.updateContact(request.getOkyId());
						contactService.updateRequest(request.getId(), Constant.Request.STATE_ACCEPT);
						request.setState(Constant.Request.STATE_ACCEPT);
					} else {
						img.setVisibility(View.GONE);
						btn.setVisibility(View.VISIBLE);
						Toast.makeText(ContactAddFriendActivity.this, obj.optString("message"), Toast.LENGTH_SHORT).show();
					}
				}
			});

		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setFlags(1);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Same navigation as onBackPressed, taking a View so a layout click attribute can call it.
	 */
	public void back(View v) {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.setFlags(1);
		this.startActivity(intent);
		this.finish();
	}

	@Override
	 protected void onDestroy() {
	  super.onDestroy();
	  // Drops pending requests so no response reaches a destroyed activity, and stops the queue's
	  // threads.
	  mQueue.cancelAll(TAG);
	  mQueue.stop();
	 }

}
