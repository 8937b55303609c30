/*
 * Lets the user pick contacts (and, in share mode, whole groups) and then acts on the pick
 * according to the launching intent's "tag" extra. That action is one of four: return the pick as
 * a result, create an Easemob private group and register it with the server, add members to an
 * existing group, or forward one stored message to each picked contact. Contacts load
 * asynchronously through contactService and arrive in handler, which rebuilds the adapter; the
 * search box feeds the same path with a filtered query. Each row tap keeps contactSelected,
 * listItems and childs in step by okayId, with a matching avatar chip in the strip at the top.
 * onCreate must set tag before addListViewHeader and init read it.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.adapter.ContactAdapter;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.listener.GroupCreateItemOnTouchListener;
import cn.drasato.xxt.listener.GroupCreateListOnTouchListener;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.EmojiParser;
import cn.drasato.xxt.utils.GroupCache;
import cn.drasato.xxt.utils.ImageLoaderExecute;
import cn.drasato.xxt.utils.ImageUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.view.CircularView;
import cn.drasato.xxt.view.ContactsListView;
import cn.drasato.xxt.view.RoundImageView;
import cn.drasato.xxt.view.SearchEditTextView;
import cn.drasato.xxt.view.Sidebar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组页面
 */
@SuppressLint({ "UseSparseArrays", "ClickableViewAccessibility" })
public class ContactGroupHomeActivity extends BaseActivity {
	private static final String TAG = "ContactGroupHomeActivity";
	// Bundle key under which contactSelected is written in onSaveInstanceState and read back in
	// onCreate and onRestoreInstanceState.
	public static final String CONTACT_SELECTED_SAVE_TAG = "CONTACT_SELECTED_SAVE_TAG";

	// Strip at the top that holds one avatar chip per selected contact (keyed in childs) and one
	// per selected group (keyed in groupChilds).
	LinearLayout createGroupView;
	private SearchEditTextView searchEditTextView;
	private ContactsListView listview;
	private List<Contact> contactList;
	private CreateGroupContactAdapter adapter;
	// Set in onCreate from intentTag and set again by groupList. If the extra matches no constant
	// it stays null, and init then throws inside its own try and loads nothing.
	private String tag = null;// 页面类型tag
	// 选中联系人的勾选框和头像，以 okayId 为键
	@SuppressLint("UseSparseArrays")
	public Map<Long, ImageView> listItems = null;
	// okayId to the chip view added to createGroupView, so a deselect removes exactly that
	// contact's chip.
	@SuppressLint("UseSparseArrays")
	public Map<Long, View> childs = new HashMap<Long, View>();
	private Sidebar sidebar;
	Button con_group_create;

	// Static but rebuilt on every onCreate; default_avatar is shown while loading, for an empty
	// URI and on failure.
	private static DisplayImageOptions options = null;// 头像

	// Volley request tag handed to ContactServiceImpl, so onBackPressed and onDestroy can drop
	// pending contact requests with cancelAll.
	private Object DATA_TAG = new Object();
	private ContactService contactService = null;

	// Tag handed to the group service for its own requests.
	private Object GROUP_TAG = new Object();
	private ContactGroupServiceImpl groupService = null;

	// 自己Activity特殊的offset
	private int offsetPosition = 1;

	// Easemob id of the message that TAG_FORWARD_MSG mode resends to each picked contact.
	private String forwardMsgId;

	// Raw "tag" extra, kept apart from tag so groupList can choose which group screen to open.
	private String intentTag;

	// Picked contacts in tap order; this list is the selection that gets saved, returned in share
	// mode and turned into member lists by getGroupMember and getOkGroupMember.
	private ArrayList<Contact> contactSelected; // for CreateGroupContactAdapter

	// Only set in create mode, from the "friend" extra. It always joins the new group, and its row
	// shows as disabled and ignores taps.
	private Contact userFriendToGroup; // for CreateGroupContactAdapter
	// Easemob member ids (with the "okay" prefix) of the group being extended. It is never null
	// after onCreate, because other modes get an empty list, so the contains checks in onItemClick
	// and getView need no null test.
	private List<String> existingMembers; // for CreateGroupContactAdapter
	public static final String TAG_SHARE = "share";
	public static final String TAG_CREATE = "create";
	public static final String TAG_ADD_GROUP_MEMBER = "add_member";// 添加群成员tag
	public static final String TAG_FORWARD_MSG = "TAG_FORWARD_MSG";
	// Easemob group being extended in add-member mode, taken from the local EMGroupManager.
	private EMGroup group;
	// Created just before a create or add request starts; the worker threads and HTTP callbacks
	// dismiss it when they finish or fail.
	private ProgressDialog progressDialog;

	// Receives contact results posted by contactService and by the search filter. A bundle "code"
	// of 0 carries a Serializable "data" list; any other code shows the bundle's "message" as a
	// toast.
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int code = data.getInt("code");
			if (code == 0) {
				// The new list replaces the old one wholesale, so positions in positionView no
				// longer match; the cache is cleared below.
				contactList = (List<Contact>) data.getSerializable("data");
				// 新列表里已选中的联系人换成选中时的那个对象，行视图重新生成
				for (int i = 0; i < contactList.size(); i++) {
					for (Contact c : contactSelected) {
						if (c.getOkayId().equals(contactList.get(i).getOkayId()))
							contactList.set(i, c);
					}
				}
				// Without this, getView would hand back rows inflated for the previous list's
				// contacts at the same positions.
				positionView.clear();
				// A non-empty list hides the no-friend placeholder and shows the sidebar. The
				// adapter is also registered as the list's scroll listener.
				if (contactList.size() > 0) {
					findViewById(R.id.contact_nofriend_layout).setVisibility(View.GONE);
					findViewById(R.id.con_sidebar).setVisibility(View.VISIBLE);

					adapter = new CreateGroupContactAdapter(ContactGroupHomeActivity.this,
							R.layout.contact_group_cons_item, contactList, sidebar);
					listview.setAdapter(adapter);
					listview.setOnScrollListener(adapter);
					adapter.notifyDataSetChanged();
				} else { // 没有联系人
					findViewById(R.id.contact_nofriend_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.con_sidebar).setVisibility(View.GONE);
					// Even an empty result gets a fresh adapter, so rows from an earlier list or
					// search disappear.
					adapter = new CreateGroupContactAdapter(ContactGroupHomeActivity.this,
							R.layout.contact_group_cons_item, contactList, sidebar);
					listview.setAdapter(adapter);
				}
			} else {
				// Failed load: the current list stays on screen and only the server message is
				// shown.
				String message = data.getString("message");
				Toast.makeText(ContactGroupHomeActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}
	};
	// Volley queue shared with contactService; it is created in onCreate before the service that
	// needs it.
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_group_home);

		// listItems is null until here, so nothing may touch it before onCreate reaches this line.
		listItems = new HashMap<Long, ImageView>();

		// init image options
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
				.showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY).displayer(new SimpleBitmapDisplayer()).build();
		mQueue = Volley.newRequestQueue(this);
		contactService = new ContactServiceImpl(this, handler, mQueue, DATA_TAG);
		groupService = new ContactGroupServiceImpl(this, GROUP_TAG);

		// On a fresh start savedInstanceState is null, so getSerializable throws a
		// NullPointerException and the catch begins with an empty selection.
		try {
			contactSelected = (ArrayList<Contact>) savedInstanceState.getSerializable(CONTACT_SELECTED_SAVE_TAG);
		} catch (Exception e) {
			contactSelected = new ArrayList<Contact>();
		}
		LogUtils.d(TAG, new StringBuilder(String.valueOf(contactSelected.size())).append(" select size").toString());

		con_group_create = (Button) findViewById(R.id.con_group_create);

		// 判断Activity类型
		Intent intent = getIntent();
		// getExtras() must be non-null here; every caller is expected to pass the "tag" extra.
		intentTag = intent.getExtras().getString("tag");
		if (TAG_SHARE.equals(intentTag)) {
			tag = TAG_SHARE;
			con_group_create.setText(getResources().getString(R.string.share));
		} else if (TAG_CREATE.equals(intentTag)) {
			tag = TAG_CREATE;
			// The "friend" extra is an Easemob id, which is resolved to a local Contact so its
			// okayId and name can be used later.
			String emId = intent.getStringExtra("friend");
			userFriendToGroup = contactService.getContact(emId);
		} else if (TAG_ADD_GROUP_MEMBER.equals(intentTag)) {
			tag = TAG_ADD_GROUP_MEMBER;
			String groupId = intent.getStringExtra("groupId");
			// Read from the local Easemob group cache; its member list marks rows that may not be
			// picked again.
			group = EMGroupManager.getInstance().getGroup(groupId);
			existingMembers = group.getMembers();
			con_group_create.setText(getResources().getString(R.string.add));
		} else if (TAG_FORWARD_MSG.equals(intentTag)) {
			tag = TAG_FORWARD_MSG;
			forwardMsgId = getIntent().getStringExtra("forward_msg_id");
			con_group_create.setText(getResources().getString(R.string.forward));
		}

		// Keeps existingMembers non-null for the contains checks in onItemClick and getView.
		if (existingMembers == null)
			existingMembers = new ArrayList<String>();

		con_group_create.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Share mode hands both the contact and group selections back to the caller with
				// result code 1, then closes.
				if (TAG_SHARE.equals(tag)) { // 分享页面
					Bundle bundle = new Bundle();
					bundle.putSerializable("list", contactSelected);
					bundle.putSerializable("groupList", (Serializable) groupSelected);

					Intent intent = new Intent();
					intent.putExtras(bundle);
					ContactGroupHomeActivity.this.setResult(1, intent);
					finish();
				} else if (TAG_CREATE.equals(tag)) {
					createGroup();
				} else if (TAG_ADD_GROUP_MEMBER.equals(tag)) {
					// The dialog is shown here on the UI thread; addMembersToGroup and its
					// callbacks dismiss it.
					progressDialog = new ProgressDialog(ContactGroupHomeActivity.this);
					progressDialog.setMessage("正在添加...");
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();

					addMembersToGroup();
					LogUtils.d(TAG, "add member");

				} else if (TAG_FORWARD_MSG.equals(tag)) {
					// Forward mode sends the stored message to each picked contact as a single
					// chat addressed to "okay" plus the contact's Easemob id, then closes.
					int size = contactSelected.size();
					for (int i = 0; i < size; i++) {
						forwardMessage(forwardMsgId, "okay" + contactSelected.get(i).getEasemobId());
					}
					finish();
				}
			}
		});

		// init contacts list
		searchEditTextView = (SearchEditTextView) findViewById(R.id.con_group_search_input);
		searchEditTextView.addTextChangedListener(new AutoTextListenr());
		listview = (ContactsListView) findViewById(R.id.con_contacts_list);
		sidebar = (Sidebar) findViewById(R.id.con_sidebar);
		// Links the letter sidebar to the list so it can scroll the list to a section.
		sidebar.setListView(listview);
		contactList = new ArrayList<Contact>();
		// The header must be added before setAdapter, and it is the row that offsetPosition
		// accounts for.
		addListViewHeader(listview);
		// Starts with an empty adapter; the real rows arrive when handler receives the result of
		// init().
		adapter = new CreateGroupContactAdapter(this, R.layout.contact_group_cons_item, contactList, sidebar);
		listview.setAdapter(adapter);

		createGroupView = (LinearLayout) findViewById(R.id.con_group_createuser_list);
		// group
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// offsetPosition is 1 for the single header row, so list position 3 maps to
				// contactList.get(2). Existing group members are skipped without any change.
				if (existingMembers.contains("okay"
						+ contactList.get(position - offsetPosition).getEasemobId()))
					return;
				if (userFriendToGroup != null
						&& userFriendToGroup.getEasemobId().equals(
								contactList.get(position - offsetPosition).getEasemobId()))
					return;
				Long okayId = contactList.get(position - offsetPosition).getOkayId();
				// No entry in listItems means the contact is not selected yet. This tap checks it,
				// adds its chip and appends it to contactSelected.
				if (listItems.get(okayId) == null) {
					ImageView item = (ImageView) view.findViewById(R.id.con_group_checkbox);
					item.setImageResource(R.drawable.contact_checkbox_checked);
					listItems.put(okayId, item);
					// add user icon to create group
					View child = createGroupChild(
							contactList.get(position - offsetPosition).getAvatar(),
                            createGroupView,position);
					childs.put(okayId, child);
					createGroupView.addView(child);
					contactSelected.add(contactList.get(position - offsetPosition));
				} else {
					listItems.get(okayId).setImageResource(R.drawable.contact_checkbox_unchecked);
					listItems.remove(okayId);
					// remove the child
					createGroupView.removeView(childs.get(okayId));
					childs.remove(okayId);
					contactSelected.remove(contactList.get(position - offsetPosition));
					// Once no contact and no group remains selected, the action button is turned
					// off.
					if (contactSelected.size() == 0 && groupSelected.size() == 0) {
						con_group_create.setEnabled(false);
						con_group_create.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
					}
				}

				// After the toggle the button is on whenever a contact is selected. When only
				// groups remain selected, it keeps whatever state it had.
				if (groupSelected.size() == 0 && contactSelected.size() <= 0
						&& con_group_create.isEnabled()) {
					con_group_create.setEnabled(false);
					con_group_create.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
				}
				if (contactSelected.size() > 0 && !con_group_create.isEnabled()) {
					con_group_create.setEnabled(true);
					con_group_create.setBackgroundResource(R.drawable.contact_group_create_but);
				}
			}

		});

		// Runs last, once tag, the adapter and the header are all in place.
		init();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and replaces the list that onCreate restored or created.
		contactSelected = (ArrayList<Contact>) savedInstanceState.getSerializable(CONTACT_SELECTED_SAVE_TAG);
		LogUtils.d(TAG, new StringBuilder(String.valueOf(contactSelected.size())).append(" restore size")
				.toString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the contact selection is saved; group picks and chips are not in the bundle.
		outState.putSerializable(CONTACT_SELECTED_SAVE_TAG, contactSelected);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// The header is added as not selectable, so taps on it never reach onItemClick and its index
	// arithmetic.
	@SuppressLint("InflateParams")
	public void addListViewHeader(ListView listview) {

		LayoutInflater inflater = LayoutInflater.from(this);
		View view;
		// Add-member mode has no header layout, but an empty View still fills the header slot so
		// offsetPosition stays 1.
		if (TAG_ADD_GROUP_MEMBER.equals(tag)) {
			view = new View(this);
		} else {
			view = inflater.inflate(R.layout.contact_group_cons_header, null);
		}
		listview.addHeaderView(view, null, false);

	}

	// Share mode opens ShareGroupActivity for a result, which onActivityResult handles as result
	// code 2. Create and forward modes open ContactGroupListActivity without a result, and
	// add-member mode does nothing.
	public void groupList(View view) {
		if (TAG_SHARE.equals(intentTag)) { // 分享
			tag = TAG_SHARE;
			Intent in = new Intent(this, ShareGroupActivity.class);
			startActivityForResult(in, 0);

		} else if (TAG_CREATE.equals(intentTag)) {// 创建
			tag = TAG_CREATE;
			Intent in = new Intent(this, ContactGroupListActivity.class);
			startActivity(in);
		} else if (TAG_FORWARD_MSG.equals(intentTag)) {// 转发
			tag = TAG_FORWARD_MSG;
			Intent in = new Intent(this, ContactGroupListActivity.class);
			startActivity(in);
		}
	}

	public void groupSchool(View view) {
		Intent in = new Intent(this, ContactSchoolGroupActivity.class);
		startActivity(in);
	}

	// Loads contacts for the current mode through contactService; the result reaches handler. It
	// also runs when the search text is cleared.
	public void init() {
		try {
			// In create mode, findAll(null) is used when a friend was passed; otherwise the user's
			// own contacts are fetched by uid, as in the share and forward branches.
			if (tag.equals(TAG_CREATE)) {
				if (userFriendToGroup != null) {
					contactService.findAll(null);
				} else {
					XXTUser user = UserStoreUtil.getXXTUser(this);
					contactService.getSelfContacets(Long.valueOf(user.getUid()));
				}
			} else if (tag.equals(TAG_ADD_GROUP_MEMBER)) {
				contactService.findAll(null);

			} else if (tag.equals(TAG_SHARE)) {

				XXTUser user = UserStoreUtil.getXXTUser(this);
				contactService.getSelfContacets(Long.valueOf(user.getUid()));

			} else if (tag.equals(TAG_FORWARD_MSG)) {

				XXTUser user = UserStoreUtil.getXXTUser(this);
				contactService.getSelfContacets(Long.valueOf(user.getUid()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void back(View view) {
		finish();
	}

	// The button is switched back on and pending contact requests are cancelled before closing.
	@Override
	public void onBackPressed() {
		con_group_create.setEnabled(true);
		mQueue.cancelAll(DATA_TAG);
		finish();
	}

	/**
	 * create group
	 */

	// 得到group members
	private String[] getGroupMember() {
		int size1 = contactSelected.size();
		int size = size1;
		if (userFriendToGroup != null)
			size++;
		String[] members = new String[size];
		for (int i = 0; i < size1; i++) {
			members[i] = "okay" + contactSelected.get(i).getEasemobId();
		}
		if (userFriendToGroup != null)
			members[size1] = "okay" + userFriendToGroup.getEasemobId();
		return members;
	}

	// Builds the server-side member list: picked contacts, then the friend if one was passed, then
	// the current user from UserStoreUtil. For example, two picks plus a friend give four links
	// with the user last.
	private List<ContactGroupLink> getOkGroupMember() {
		int size1 = contactSelected.size();
		List<ContactGroupLink> members = new ArrayList<ContactGroupLink>();
		ContactGroupLink g = null;
		for (int i = 0; i < size1; i++) {
			g = new ContactGroupLink();
			g.setOkayId(contactSelected.get(i).getOkayId());
			g.setName(contactSelected.get(i).getName());
			g.setAvatar(contactSelected.get(i).getAvatar());
			members.add(g);
		}
		if (userFriendToGroup != null) {
			g = new ContactGroupLink();
			g.setOkayId(userFriendToGroup.getOkayId());
			g.setName(userFriendToGroup.getName());
			g.setAvatar(userFriendToGroup.getAvatar());
			members.add(g);
		}
		XXTUser user = UserStoreUtil.getXXTUser(this);
		ContactGroupLink link = new ContactGroupLink();
		link.setAvatar(user.getIcon());
		link.setName(user.getName());
		long okId = Long.valueOf(user.getUid());
		link.setOkayId(okId);
        members.add(link);

		return members;
	}

	// Registers a freshly created Easemob group with the server and is called from createGroup's
	// worker thread. Dropping the first four characters of the owner, the length of the "okay"
	// prefix, gives the bare Easemob id that is compared with the user's.
	private void createOkGroup(final EMGroup group) {
		ContactServiceImpl serCon = new ContactServiceImpl(this);
		String owner = group.getOwner().substring(4);
		final XXTUser user = UserStoreUtil.getXXTUser(this);

		// When someone else owns the group, the owner's local Contact supplies the okayId the
		// server needs.
		if (!owner.equals(user.getEaseId())) {// 不是自己建的群组
			Contact contact = serCon.getContact(owner);
			groupService.createGroup(group.getGroupId(), group.getGroupName(), contact.getOkayId(),
					owner, getOkGroupMember(), new HttpExecuteService.HttpResultInterface() {

						@Override
						public void execute(JSONObject obj) {
							try {
								String code = obj.getString("code");
								if ("0".equals(code)) {// 成功
									// On success the group is parsed, saved to the local database
									// and cached by its Easemob id before the chat opens.
									Group okgroup = ContactGroupServiceImpl.parseJsonForObject(obj);
									groupService.saveGroupDB(okgroup);
									GroupCache.getInstance().getOkGroup()
											.put(okgroup.getEasemobGroupId(), okgroup);

									//拼出"谁邀请谁" 信息
									StringBuilder sb = new StringBuilder();
									List<ContactGroupLink> links = okgroup.getLinks();
									int size = links.size();
									for (int i = 0; i < size; i++) {
										if (!Long.valueOf(user.getUid()).equals(links.get(i).getOkayId()))
											sb.append(links.get(i).getName()).append(" ");
									}

									// 创建一个groupchat message 存储在本地 供跳转详情用
									EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
									msg.setChatType(EMMessage.ChatType.GroupChat);
									msg.setFrom(group.getOwner());
									msg.setTo(group.getGroupId());
									msg.setMsgId(UUID.randomUUID().toString());
									msg.addBody(new TextMessageBody(String.format(getResources()
											.getString(R.string.you_invite_to_group_chat), sb.toString())));
									msg.setAttribute("OKAY_GROUP_CHANGE_MSG", "OKAY_GROUP_CHANGE_MSG");
									EMChatManager.getInstance().saveMessage(msg);

									// Opens the new group's chat screen.
									Intent intent = new Intent(ContactGroupHomeActivity.this,
											MsgChatActivity.class);
									intent.putExtra("chatType", MsgChatActivity.CHATTYPE_GROUP);
									intent.putExtra("groupId", group.getGroupId());
									startActivity(intent);
									// Only code "0" closes the screen; other codes and error()
									// close the dialog and turn the button back on.
									progressDialog.dismiss();
									con_group_create.setEnabled(true);
									finish();
								} else {
									createOkGroupFailed(obj.optString("message", null));
								}
							} catch (JSONException e) {
								// A response without "code" lands here; the button is re-enabled.
								e.printStackTrace();
								con_group_create.setEnabled(true);
							}
						}

						@Override
						public void error(String msg) {
							createOkGroupFailed(null);

						}
					});
		} else {
			// When the user owns the group, the user's own uid is sent as the owner id.
			Long ownerId = Long.valueOf(user.getUid());
			groupService.createGroup(group.getGroupId(), group.getGroupName(), ownerId, owner,
					getOkGroupMember(), new HttpExecuteService.HttpResultInterface() {

						@Override
						public void execute(JSONObject obj) {
							try {
								String code = obj.getString("code");
								if ("0".equals(code)) {// 成功
									Group okgroup = ContactGroupServiceImpl.parseJsonForObject(obj);
									groupService.saveGroupDB(okgroup);

									//拼出"谁邀请谁" 信息
									StringBuilder sb = new StringBuilder();
									List<ContactGroupLink> links = okgroup.getLinks();
									int size = links.size();
									for (int i = 0; i < size; i++) {
										if (!Long.valueOf(user.getUid()).equals(links.get(i).getOkayId()))
											sb.append(links.get(i).getName()).append(" ");
									}

									// 创建一个groupchat message 存储在本地 供跳转详情用
									EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
									msg.setChatType(EMMessage.ChatType.GroupChat);
									msg.setFrom(group.getOwner());
									msg.setTo(group.getGroupId());
									msg.setMsgId(UUID.randomUUID().toString());
									msg.addBody(new TextMessageBody(String.format(getResources().getString(R.string.you_invite_to_group_chat), sb.toString())));
									msg.setAttribute("OKAY_GROUP_CHANGE_MSG", "OKAY_GROUP_CHANGE_MSG");
									EMChatManager.getInstance().saveMessage(msg);

									Intent intent = new Intent(ContactGroupHomeActivity.this, MsgChatActivity.class);
									intent.putExtra("chatType", MsgChatActivity.CHATTYPE_GROUP);
									intent.putExtra("groupId", group.getGroupId());
									startActivity(intent);
									progressDialog.dismiss();
									// Unlike the other branch, this path does not cache the group
									// in GroupCache.
									finish();
								} else {
									createOkGroupFailed(obj.optString("message", null));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void error(String msg) {
							createOkGroupFailed(null);
						}
					});
		}
	}

	/** 服务端没有登记群组：关掉进度框，按钮恢复可用，有消息时提示 */
	private void createOkGroupFailed(String message) {
		progressDialog.dismiss();
		con_group_create.setEnabled(true);
		if (message != null)
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// Disables the button and shows a dialog, then builds the name and creates the Easemob group
	// on a worker thread. A failure there re-enables the button, closes the dialog and shows a
	// toast on the UI thread.
	private void createGroup() {
		con_group_create.setEnabled(false);
		progressDialog = new ProgressDialog(ContactGroupHomeActivity.this);
		progressDialog.setMessage("正在创建群聊...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				String[] members = getGroupMember();
				StringBuilder sb = new StringBuilder();
				sb.append(UserStoreUtil.getXXTUser(ContactGroupHomeActivity.this).getName());
				// num counts the names already in the group name, starting at 1 for the user. Only
				// contacts found locally are added, and at most two of them.
				int num = 1;
				for (int i = 0; i < members.length; i++) {
					if (num < 3) {
						ContactServiceImpl contactService = new ContactServiceImpl(
								ContactGroupHomeActivity.this);
						Contact contact = contactService.getContact(members[i]);
						if (contact != null) {
							sb.append("、").append(contact.getName());
							num++;
						}
					}
				}
				// The ellipsis depends on the member count, not on names added. With four members
				// and names for the first two, the result is the user, then those two names, then
				// "...".
				if (members.length > 3)
					sb.append("...");
				String groupName = sb.toString();
				try {
					EMGroup group = EMGroupManager.getInstance().createPrivateGroup(groupName, "", members,
							false);

					createOkGroup(group);
				} catch (final Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							con_group_create.setEnabled(true);
							progressDialog.dismiss();
							Toast.makeText(ContactGroupHomeActivity.this, "创建群组失败,请检查网络或重试", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * add members group
	 */
	private void addMembersToOkGroup() {
		LogUtils.d(TAG, "****************************");
		groupService.getGroupByEasemobId(group.getGroupId(), new HttpExecuteService.HttpResultInterface() {

			@Override
			public void execute(JSONObject obj) {
				Log.i(TAG, "addMembersToOkGroup :" + obj.toString() + "easemob groupid:"
						+ group.getGroupId());
				// A null "data" means the server knows no such group; the dialog then closes
				// with the server's message.
				if (!obj.isNull("data")) {
					Group okGroup = new Group();
					ContactGroupServiceImpl.parseJsonForObject(obj, okGroup, null);
					JSONObject data;
					try {
						data = obj.getJSONObject("data");
						// A missing "id" gives 0, and that value is stamped on every new link.
						long groupId = data.optLong("id", 0);
						String groupName = data.optString("name", null);
						// Covers only the newly picked contacts, each carrying the server group
						// id.
						List<ContactGroupLink> groupLink = transferContactToGroupLink(contactSelected,
								groupId);
						if (okGroup != null) {
							// The announcement goes out before editGroup, so it is sent whatever
							// the server edit returns.
							sendGroupAddMemberMessage(group.getGroupId(), groupLink);

						}
						// Adding the existing links means the request carries the full membership,
						// not just the additions.
						groupLink.addAll(okGroup.getLinks());
						groupService.editGroup(groupId, groupName, groupLink,
								new HttpExecuteService.HttpResultInterface() {

									@Override
									public void execute(JSONObject obj) {
										try {
											String code = obj.getString("code");
											if ("0".equals(code)) {// 成功
												final Group group = ContactGroupServiceImpl.parseJsonForObject(obj);
												GroupCache.getInstance().getOkGroup()
														.put(group.getEasemobGroupId(), group);
												groupService.updateGroupDB(group);
												// The dialog and navigation are moved onto the UI
												// thread.
												runOnUiThread(new Runnable() {
													public void run() {
														if (progressDialog.isShowing()) {
															progressDialog.dismiss();
														}
														startActivity(new Intent(
																ContactGroupHomeActivity.this,
																MsgGroupDetailsActivity.class)
																.putExtra("groupId",
																		group.getEasemobGroupId()));
														finish();
													}
												});
											} else {
												addMembersFailed(obj.optString("message", null));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}

									@Override
									public void error(String msg) {
										addMembersFailed(null);
									}
								});

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					addMembersFailed(obj.optString("message", null));
				}
			}

			@Override
			public void error(String msg) {
				addMembersFailed(null);
			}
		});

	}

	/** 服务端没有同步新成员：关掉进度框，有消息时提示（网络和服务器错误已由请求提示） */
	private void addMembersFailed(String message) {
		progressDialog.dismiss();
		if (message != null)
			Toast.makeText(this, "添加群成员失败: " + message, Toast.LENGTH_SHORT).show();
	}

	// The owner adds users directly and then syncs the server; non-owners only send invites, with
	// no server sync, and the screen closes.
	private void addMembersToGroup() {
		// Computed on the UI thread before the worker starts. userFriendToGroup is only set in
		// create mode, so in this mode the array holds just the picked contacts.
		final String[] newmembers = getGroupMember();
		new Thread(new Runnable() {
			public void run() {
				try {
					// The owner test compares the current Easemob user with the group's owner id.
					if (EMChatManager.getInstance().getCurrentUser()
							.equals(group.getOwner())) {
						EMGroupManager.getInstance().addUsersToGroup(group.getGroupId(), newmembers);
						addMembersToOkGroup();

                    } else {
                        EMGroupManager.getInstance().inviteUser(group.getGroupId(), newmembers, null);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
						public void run() {
							progressDialog.dismiss();
							Toast.makeText(getApplicationContext(), "添加群成员失败: " + getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * add members group end
	 */

	private void sendGroupAddMemberMessage(String id, List<ContactGroupLink> links) {
		if (links != null && links.size() > 0) {
			StringBuilder sb = new StringBuilder();
			int size = links.size();
			for (int i = 0; i < size; i++) {
				sb.append(links.get(i).getName());
				if (i < size - 1)
					sb.append("、");
			}
			String msg = String.format(getResources().getString(R.string.add_group_member),
					sb.toString());

			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setChatType(EMMessage.ChatType.GroupChat);
			TextMessageBody txtBody = new TextMessageBody(UserStoreUtil.getXXTUser(
					ContactGroupHomeActivity.this).getName()
					+ msg);
			message.addBody(txtBody);
			message.setAttribute("OKAY_GROUP_CHANGE_MSG", "OKAY_GROUP_CHANGE_MSG");
			EMConversation conversation = EMChatManager.getInstance().getConversation(id);
			message.setReceipt(id);
			// Adding the message to the conversation first makes it show locally straight away.
			conversation.addMessage(message);
			EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

				@Override
				public void onSuccess() {

				}

				@Override
				public void onProgress(int progress, String status) {

				}

				@Override
				public void onError(int code, String description) {

				}
			});
		}
	}

	// Maps contacts to links that carry the given server group id. It returns null for a null or
	// empty list and skips null entries.
	private List<ContactGroupLink> transferContactToGroupLink(List<Contact> contacts, long groupId) {
		List<ContactGroupLink> links = null;
		if (contacts != null && contacts.size() >= 1) {
			links = new ArrayList<ContactGroupLink>();

			int size = contacts.size();
			for (int i = 0; i < size; i++) {
				Contact contact = contacts.get(i);
				if (contact != null) {
					ContactGroupLink link = new ContactGroupLink();
					link.setAvatar(contact.getAvatar());
					link.setName(contact.getName());
					link.setGroupId(groupId);
					link.setOkayId(contact.getOkayId());
					links.add(link);
				}
			}
		}
		return links;
	}

	/**
	 * user Group icon
	 */// 用户图标创建组
	@SuppressLint("ClickableViewAccessibility")
	public View createGroupChild(String icon, LinearLayout parent, int position) {

		// Chips are squares of size_35 with a size_10 left margin.
		int height = (int) getResources().getDimension(R.dimen.size_35);
		int width = (int) getResources().getDimension(R.dimen.size_35);

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);

		linearParams.leftMargin = (int) getResources().getDimension(R.dimen.size_10);

		RoundImageView view = new RoundImageView(this);
		view.setLayoutParams(linearParams);
        // The touch listener gets the shared selection maps, the lists, this chip and the list
        // position, so the chip can act on the same state that onItemClick edits.
        view.setOnTouchListener(new GroupCreateListOnTouchListener(this, listItems,contactList,listview,contactSelected,groupSelected,childs, parent, view,con_group_create,position));
        view.setClickable(true);
        ImageLoader.getInstance().displayImage(icon, view, options);

		return view;
	}

	/**
	 * user Group icon end
	 */

	/**
	 * group icon
	 */
	public View createGroupChild(LinearLayout parent, int position, List<String> urls, int contactSize, Context context,
			ImageLoader mImageLoader, DisplayImageOptions option) {

		int height = (int) getResources().getDimension(R.dimen.size_35);
		int width = (int) getResources().getDimension(R.dimen.size_35);

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);

		linearParams.leftMargin = (int) getResources().getDimension(R.dimen.size_10);

		CircularView view = new CircularView(this);
		view.setLayoutParams(linearParams);
		// Group chips get the group lists, groupChilds and the chip's index in groupSelected
		// instead of the contact maps.
		view.setOnTouchListener(new GroupCreateItemOnTouchListener(this, contactSelected, grouptList, groupSelected, groupChilds, parent, view, con_group_create,position));
		view.setClickable(true);
        ImageLoaderExecute.imageLoaderForGroup(view, urls, contactSize, context, mImageLoader, options);

		return view;
	}

	/**
	 * group icon end
	 */

	List<Group> grouptList = new ArrayList<Group>();// 加入组的对象

	// Picked groups; they are returned in share mode and keep the button enabled when no contact
	// is picked.
	List<Group> groupSelected = new ArrayList<Group>();
	// Index in groupSelected to its chip, so the next result can remove old chips.
	public Map<Integer, View> groupChilds = new HashMap<Integer, View>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 from ShareGroupActivity is handled, and its "list" extra is a Map
		// from Integer to Group.
		switch (resultCode) {
		case 2:
			Map<Integer, Group> groups = (Map<Integer, Group>) data.getExtras().getSerializable("list");

			// A group result always enables the button, even for an empty map.
			con_group_create.setEnabled(true);
			con_group_create.setBackgroundResource(R.drawable.contact_group_create_but);
			// The lists are cleared, and so are the chips of earlier picks.
			for (View child : groupChilds.values())
				createGroupView.removeView(child);
			groupChilds.clear();
			grouptList.clear();
			groupSelected.clear();
			for (Map.Entry<Integer, Group> entry : groups.entrySet()) {
				Group value = entry.getValue();
				grouptList.add(value);
				groupSelected.add(value);
			}
			// A group whose links are null stays selected but gets no chip.
			for (int i = 0; i < groupSelected.size(); i++) {
				List<ContactGroupLink> links = groupSelected.get(i).getLinks();
				if (links != null) {
                    List<String> urls = new ArrayList<String>();
					for (int j = 0; j < links.size(); j++) {
                        // Avatars that are null, empty or "null" after trimming are left out,
                        // while contactSize still counts every link. For example, four links with
                        // one null avatar give three URLs and a size of 4.
                        if (links.get(j).getAvatar() == null || "".equals(links.get(j).getAvatar())
                                || "null".equals(links.get(j).getAvatar().trim()))
                            continue;
                        urls.add(links.get(j).getAvatar());
                    }
                    View child = createGroupChild(createGroupView, i, urls, links.size(),this, ImageLoader.getInstance(), options);
                    groupChilds.put(i, child);
                    createGroupView.addView(child);

					String groupId = groupSelected.get(i).getEasemobGroupId();
					LogUtils.d("groupId", groupId.toString());

				}
			}
			break;

		default:
			break;
		}
	}

	// Caches one inflated row per position and ignores convertView, so row views, and any checkbox
	// state in them, persist across scrolling; a new list starts with new rows.
	private Map<Integer, View> positionView = new HashMap<Integer, View>();

	class AutoTextListenr implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Non-empty text runs a filtered query; cleared text hides the clear button and
			// reloads the mode's full list through init().
			if (s.length() > 0) {
				searchEditTextView.setVisibleOfClear(true);
				// Filtering excludes existing members; results arrive through handler like a normal
				// load.
				contactService.filterContactSearchForAddUserToGroup(s.toString(), existingMembers);
			} else {
				searchEditTextView.setVisibleOfClear(false);

				init();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	}

	public class CreateGroupContactAdapter extends ContactAdapter {

		public CreateGroupContactAdapter(Context context, int resource, List<Contact> objects,
				Sidebar sidebar) {
			super(context, resource, objects, sidebar);
		}

		/**
		 * Inflates at most one row per position and reuses it from positionView; convertView is
		 * never used.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (positionView.get(position) == null) {
				view = layoutInflater.inflate(res, null);
				positionView.put(position, view);
			} else {
				view = positionView.get(position);
			}

			TextView con_group_item_header = (TextView) view.findViewById(R.id.con_group_item_header);
			ImageView con_group_user_icon = (ImageView) view.findViewById(R.id.con_group_user_icon);
			TextView con_group_username = (TextView) view.findViewById(R.id.con_group_username);
			View con_group_item_line = view.findViewById(R.id.con_group_item_line);
			ImageView con_group_checkbox = (ImageView) view.findViewById(R.id.con_group_checkbox);

			final Contact u = getItem(position);
			con_group_username.setText(u.getName());

			ImageLoader.getInstance().displayImage(u.getAvatar(), con_group_user_icon, options);

			String header = u.getHeader();
			// 已选中的联系人在新生成的行上也勾选
			if (listItems.containsKey(u.getOkayId())) {
				con_group_checkbox.setImageResource(R.drawable.contact_checkbox_checked);
				// Rebinds the map entry to this row's checkbox, so a later uncheck in onItemClick
				// changes the row actually on screen.
				listItems.put(u.getOkayId(), con_group_checkbox);
			}
			// Disabled marks are set but never reset; each new list gets new rows.
			if (existingMembers != null && existingMembers.contains("okay" + u.getEasemobId()))
				con_group_checkbox.setImageResource(R.drawable.select_enable_false);
			if (userFriendToGroup != null
					&& userFriendToGroup.getEasemobId().equals(u.getEasemobId()))
				con_group_checkbox.setImageResource(R.drawable.select_enable_false);

			// The letter header shows at position 0 and wherever the header differs from the
			// previous row. For headers A, A, B it shows at positions 0 and 2; an empty header is
			// always hidden.
			if (position != 0 && (header == null
					|| header.equals(getItem(position - 1).getHeader()))) {
				if (con_group_item_header != null)
					con_group_item_header.setVisibility(View.GONE);
			} else {
				if ("".equals(header)) {
					con_group_item_header.setVisibility(View.GONE);
				} else {
					con_group_item_header.setVisibility(View.VISIBLE);
					con_group_item_header.setText(header);
				}
			}
			// 同一组最后一个item隐藏line
			if (position < getCount() - 1) {
				Contact nextUser = getItem(position + 1);
				// The divider is hidden on the last row of a section, such as the final A row
				// before a B row.
				if (nextUser != null && !header.equals(nextUser.getHeader()))
					con_group_item_line.setVisibility(View.INVISIBLE);
			}
			return view;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels pending contact requests tagged DATA_TAG.
		mQueue.cancelAll(DATA_TAG);
	}

	/*
	 * forward_msg 1:text 2:image
	 */
	protected void forwardMessage(String forward_msg_id, String easemobId) {

		// Loads the stored message by id. Text is resent as text and images are resent from their
		// local file; other types send nothing.
		EMMessage forward_msg = EMChatManager.getInstance().getMessage(forward_msg_id);
		// 获取消息内容，发送消息
		EMMessage.Type type = forward_msg.getType();
		switch (type) {
		case TXT:
			String content = ((TextMessageBody) forward_msg.getBody()).getMessage();
			sendText(content, easemobId);
			break;
		case IMAGE:
			String filePath = ((ImageMessageBody) forward_msg.getBody()).getLocalUrl();
			// An image with no local path is not forwarded.
			if (filePath != null) {
				File file = new File(filePath);
				if (!file.exists()) {
					// 不存在大图发送缩略图
					filePath = ImageUtils.getThumbnailImagePath(filePath);
				}
				sendPicture(filePath, easemobId);
			}

			break;
		default:
			break;
		}
	}

	private void sendPicture(String filePath, String easemobId) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		// Builds a single-chat image message to the given id and adds it to the local conversation
		// before sending; a send failure is only printed.
		EMConversation conversation = EMChatManager.getInstance().getConversation(easemobId);
		message.setReceipt(easemobId);
		ImageMessageBody body = new ImageMessageBody(new File(filePath));
		message.addBody(body);
		conversation.addMessage(message);
		try {
			EMChatManager.getInstance().sendMessage(message);
		} catch (EaseMobException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送文本消息
	 *
	 * @param content
	 *            message content
	 * @param easemobId
	 *            receiver
	 */
	private void sendText(String content, String easemobId) {
		// Empty content sends nothing. Otherwise the text goes through EmojiParser.emojiText and
		// is added to the conversation before the send.
		if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);

			// it is single chat
			message.setReceipt(easemobId);
			EMConversation conversation = EMChatManager.getInstance().getConversation(easemobId);
			String s = EmojiParser.emojiText(content);
			TextMessageBody txtBody = new TextMessageBody(s);
			// 设置消息body
			message.addBody(txtBody);
			// 把messgage加到conversation中
			conversation.addMessage(message);
			try {
				EMChatManager.getInstance().sendMessage(message);
			} catch (EaseMobException e) {
				e.printStackTrace();
			}
		}

	}
}
