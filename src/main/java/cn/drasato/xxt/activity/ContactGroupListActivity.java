/*
 * Shows the stored user's groups and opens a group chat on tap. init shows a loading dialog and
 * asks ContactGroupService for the list. On code 0 it parses the groups and either installs a new
 * adapter and item listener or, when none come back, shows the no-group hint. Returning from the
 * chat with result code 5 reloads the list. Requests carry DATA_TAG so onDestroy can cancel them.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.ImageLoaderExecute;
import cn.drasato.xxt.view.CircularView;
import cn.drasato.xxt.view.XDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群列表
 */
public class ContactGroupListActivity extends BaseActivity {
	
	private ContactGroupService groupService;
	
	/**
	 * Given to the service at construction and passed to cancel in onDestroy.
	 */
	private Object DATA_TAG = new Object();

	private ListView listview;

	/**
	 * Starts empty for the first adapter, then is replaced by each parsed response.
	 */
	private List<Group> groups = null;

	XDialog alertDlg = null;

	/**
	 * Rebuilt on every non-empty response. The item listener reads groups through this field, so
	 * it indexes the list currently shown.
	 */
	ContactGroupAdapter adapter = null;
	private DisplayImageOptions options;
	private ImageLoader mImageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_group_list);

		listview = (ListView) this.findViewById(R.id.con_group_list);
		groupService = new ContactGroupServiceImpl(this, DATA_TAG);
		groups = new ArrayList<Group>();
		adapter = new ContactGroupAdapter(this,
				R.layout.contact_group_list_item, groups);
		listview.setAdapter(adapter);

		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(true)
				.build();

		// Loading dialog, shown by every init and dismissed when a response or an error arrives.
		alertDlg = XDialog.buildSucDialog(this,
				R.layout.common_loading);

		init();

	}
	
	@Override
    protected void onResume() {
    	super.onResume();
	}
    
    /**
     * Used both when starting the chat and when matching its result in onActivityResult.
     */
    public static final int request_code_groupDetail = 0;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode == request_code_groupDetail) {
    		// Result code 5 from the chat screen triggers a full reload; any other code keeps the
    		// current list.
    		if (5 == resultCode) {
        		init();
    		}
    	}
	}
	
    /**
     * Each call shows the dialog again. The uid is read from the stored user and parsed to a long,
     * and the answer arrives in execute or error.
     */
    public void init() {
    	alertDlg.show();
    	XXTUser user = UserStoreUtil.getXXTUser(this);
    	groupService.getGroupList(Long.valueOf(user.getUid()),
    			new HttpExecuteService.HttpResultInterface() {

					@Override
					public void execute(JSONObject obj) {
						try {
							int code = obj.getInt("code");
							if (code == 0) {
								// The parsed list replaces groups.
								groups = ContactGroupServiceImpl.parseJsonForList(obj);

								// The item listener is only attached here, so until a non-empty
								// list arrives, taps on the list do nothing.
								if (groups.size() > 0) {
									findViewById(R.id.con_group_list).setVisibility(
											View.VISIBLE);
									findViewById(R.id.con_nogroup_hint)
											.setVisibility(View.GONE);
									adapter = new ContactGroupAdapter(
											ContactGroupListActivity.this,
											R.layout.contact_group_list_item, groups);
									listview.setAdapter(adapter);
									listview.setOnItemClickListener(onItemClickListerner);
									adapter.notifyDataSetChanged();
								} else {
									findViewById(R.id.con_group_list).setVisibility(
											View.GONE);
									findViewById(R.id.con_nogroup_hint)
											.setVisibility(View.VISIBLE);
								}

								alertDlg.dismiss();
							} else {
								alertDlg.dismiss();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void error(String obj) {
						alertDlg.dismiss();
						// Without a network, the fixed connect-failure text is shown; otherwise
						// the error string from the service is shown.
						if (!CommonUtils.isNetWorkConnected(ContactGroupListActivity.this)) {
							Toast.makeText(
									ContactGroupListActivity.this,
									getResources().getString(
											R.string.connect_failuer_toast),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContactGroupListActivity.this, obj,
									Toast.LENGTH_SHORT).show();
						}
					}

    				
    			});
    }
    
    
    private AdapterView.OnItemClickListener onItemClickListerner = new AdapterView.OnItemClickListener() {

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		Group info = adapter.getItem(position);
    		Intent intent;
    		intent = new Intent(ContactGroupListActivity.this, MsgChatActivity.class);
    		// The chat is opened by Easemob group id with the group chat type, and started for a
    		// result so a code 5 on return reloads the list.
    		intent.putExtra("groupId", info.getEasemobGroupId());
    		intent.putExtra("chatType", MsgChatActivity.CHATTYPE_GROUP);
    		ContactGroupListActivity.this.startActivityForResult(intent,request_code_groupDetail);
    	}
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending group requests that carry DATA_TAG.
		groupService.cancel(DATA_TAG);
	}

	public void back(View view) {
		this.finish();
	}
	
	@Override
	public void onBackPressed() {
		this.finish();
	}

	public static class ViewHolder {
		public CircularView con_group_icon;
		public TextView con_group_name;
		public TextView con_group_usercount;
	}

	public class ContactGroupAdapter extends ArrayAdapter<Group> {

		private LayoutInflater layoutInflater;
		private int resource;

		public ContactGroupAdapter(Context context,
				int resource,
				List<Group> objects) {
			super(context, resource, objects);
			this.layoutInflater = LayoutInflater.from(context);
			this.resource = resource;
		}

		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Group getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public int getPosition(Group item) {
			return super.getPosition(item);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(resource, null);
				holder.con_group_icon = (CircularView) convertView
						.findViewById(R.id.con_group_icon);
				holder.con_group_name = (TextView) convertView
						.findViewById(R.id.con_group_name);
				holder.con_group_usercount = (TextView) convertView
						.findViewById(R.id.con_group_usercount);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Group group = getItem(position);
			holder.con_group_name.setText(group.getName());
			// The count is the number of links, e.g. a group with 4 links shows "(4)".
			holder.con_group_usercount.setText("(" + group.getLinks().size() + ")");
			
			List<ContactGroupLink> links = group.getLinks();
			List<String> icons = new ArrayList<String>();
			// Only avatars that are non-empty and not the text "null" are collected, but the full
			// link count is passed as well. For example, 4 links with 2 avatars gives 2 URLs and a
			// count of 4.
			for (int i=0;i<links.size();i++) {
				if (links.get(i).getAvatar() != null && !"".equals(links.get(i).getAvatar())
						&& !("null".equals(links.get(i).getAvatar().trim()))) {
					icons.add(links.get(i).getAvatar());
				}
			}
			
			// The URLs, the member count, the image loader and the options are handed to
			// ImageLoaderExecute to fill the circular group icon.
			ImageLoaderExecute.imageLoaderForGroup(holder.con_group_icon, icons, links.size(), ContactGroupListActivity.this, mImageLoader, options);

			return convertView;
		}

	}

}
