/*
 * Shows the signed-in user's friend list with an index sidebar, a footer friend count, and links
 * to notices, search, adding friends, the school directory, group chats and the personal center.
 * onActivityCreated finds the list and sidebar, then init attaches header, adapter and footer and
 * calls refresh. refresh asks a contact service for the list, and the answer comes back as a
 * message to the handler, which installs a new adapter or shows the empty or no-network panel. A
 * broadcast receiver handles add, accept and delete commands from chat messages. Every request
 * shares one tag so onStop can cancel them together.
 */
package cn.drasato.xxt.fragment;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.Constant;
import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.activity.ContactAddFriendActivity;
import cn.drasato.xxt.activity.ContactGroupListActivity;
import cn.drasato.xxt.activity.ContactNoticeActivity;
import cn.drasato.xxt.activity.ContactSchoolActivity;
import cn.drasato.xxt.activity.ContactSearchActivity;
import cn.drasato.xxt.activity.ContactUserInfoActivity;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.MsgChatActivity;
import cn.drasato.xxt.activity.StudyPersonCenterActivity;
import cn.drasato.xxt.adapter.ContactAdapter;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.Request;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.SystemUtil;
import cn.drasato.xxt.view.ContactsListView;
import cn.drasato.xxt.view.SearchEditTextView;
import cn.drasato.xxt.view.Sidebar;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class HomeContactsFragment extends Fragment {
	
	/** 日志TAG */
	private final String TAGMY = "HomeContactsFragment";
	
	/** 队列标识 */
	private Object TAG = new Object();

	/** 列表 */
	private ContactsListView listView;

	/** 添加好友 */
	private SearchEditTextView contactSearch;
	
	/** 隐藏搜索框键盘 */
	private InputMethodManager inputMethodManager;
	
	/** 侧边栏 */
	private Sidebar sidebar;
	
	/** 联系人集合 */
	private List<Contact> contactList;
	
	/** 好友列表适配器 */
	private ContactAdapter adapter;
	
	/** 请求队列 */
	private RequestQueue mQueue;
	
	//header_footer
	RelativeLayout listview_footer = null;
	/**
	 * Footer text with the friend count; init creates it and the handler rewrites it each time a
	 * list arrives.
	 */
	TextView friend_count_view = null;
	
	/** 线程通知返回信息 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 0 carries the list in "data", code 1 means the request failed, and any other
			// code shows the empty state unless a list is already shown.
			Bundle b = msg.getData();
			int code = b.getInt("code");
			if (code == 0) {
				// Each success replaces contactList with the received list, so the item-click
				// lookup and the empty checks below use the latest data.
				contactList = (List<Contact>) b.getSerializable("data");
				if (contactList.size() > 0) {
					try {
						showView();
						// A new adapter is built for every result instead of updating the old one,
						// and it is set again as the scroll listener so scrolling and the sidebar
						// follow the new list.
						adapter = new ContactAdapter(getActivity(),
								R.layout.contact_row_item, contactList,
								sidebar);
						listView.setAdapter(adapter);
						listView.setOnScrollListener(adapter);
						// The count is formatted with the list size; for example, 12 contacts puts
						// 12 into the con_friend_count pattern.
						friend_count_view.setText(String.format(getResources().getString(R.string.con_friend_count),contactList.size()));
						friend_count_view.invalidate();
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					nofriend();
				}
			} else if (code == 1) {
				// On failure the no-network panel replaces the list only when nothing is loaded
				// yet; an already loaded list stays visible and only the toast appears.
				if (contactList.size() <= 0) {
					nonetwork();
				}
				Toast.makeText(getActivity(),
						getResources().getString(R.string.connect_failuer_toast),
						Toast.LENGTH_SHORT).show();
			} else if (contactList.size() <= 0) {
				nofriend();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home_contacts, container, false);
		contactSearch = (SearchEditTextView) view.findViewById(R.id.con_contacts_search);
		
		// 通知
		RelativeLayout noticeSpace = (RelativeLayout) view.findViewById(R.id.con_notice_space);
		noticeSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the hosting activity's intent object, retargeted with setClass, so its
				// extras and flags go along to the notice screen.
				Intent intent = getActivity().getIntent();
				intent.setClass(getActivity(), ContactNoticeActivity.class);
				startActivity(intent);
			}
		});

		// 点击搜索框
		contactSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Search opens when the box gains focus, not on typing; onPause moves focus away
				// so that a later tap gains focus again.
				if (hasFocus) {
					Intent in = getActivity().getIntent();
					in.setClass(getActivity(), ContactSearchActivity.class);
					startActivity(in);
				}
			}
		});

		// 点击添加朋友
		RelativeLayout friendsSpace = (RelativeLayout) view.findViewById(R.id.con_friend_space);
		friendsSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						ContactAddFriendActivity.class));
			}
		});
		
		// 学校通讯录
		view.findViewById(R.id.rl_school).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ContactSchoolActivity.class));
			}
		});

		//跳转至个人中心
		ImageView user_info = (ImageView) view.findViewById(R.id.user_info);
		user_info.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SystemUtil.startActivitySafelyWithAnimation(getActivity(), StudyPersonCenterActivity.class);
			}
		});
		return view;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The list and sidebar must be found before init runs, because init attaches the header,
		// adapter and footer to them.
		listView = (ContactsListView) getView().findViewById(R.id.con_contacts_list);
		sidebar = (Sidebar) getView().findViewById(R.id.con_sidebar);
		sidebar.setListView(listView);
		init();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent in = new Intent(getActivity(), ContactUserInfoActivity.class);
				Bundle bu = new Bundle();
				// 跳过列表头部
				int index = position - 1;
				// For example, tapping position 3 reads contactList index 2, while the header at
				// position 0 gives -1 and is ignored.
				if (index >= 0) {
					bu.putSerializable("contact", contactList.get(index));
					in.putExtras(bu);
					// Started from the activity, so the START_USERINFO result goes to the
					// activity's onActivityResult, not to this fragment.
					getActivity().startActivityForResult(in, Constant.IntentCode.START_USERINFO);
				}
			}
		});

		// 点击好友列表隐藏键盘
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The keyboard is hidden only when the soft input mode is not the hidden state and
				// some view holds focus, since the window token comes from that view.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && getActivity().getCurrentFocus() != null) {
					inputMethodManager.hideSoftInputFromWindow( 
											getActivity().getCurrentFocus()
													.getWindowToken(),
											InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Returning false leaves the touch unconsumed, so the list still scrolls and
				// delivers item clicks.
				return false;
			}
		});
		
		//点击添加好友
		ImageView addContactView = (ImageView) getView().findViewById(R.id.con_add_friend);
		addContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getActivity().getIntent();
				intent.setClass(getActivity(), ContactSearchActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		//群聊列表
		View header = getActivity().findViewById(R.id.con_group_chat_item);
		header.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in = new Intent(getActivity(), ContactGroupListActivity.class);
                getActivity().startActivity(in);
			}
		});
	}

	/**
	 * 初始化方法
	 */
	@SuppressLint("InflateParams")
	public void init() {
		// The queue is created once and reused by later init calls.
		if (mQueue == null) {
			mQueue = Volley.newRequestQueue(getActivity());
		}
		
		//列表底部
		listview_footer = new RelativeLayout(getActivity());
		friend_count_view = new TextView(listview_footer.getContext());
		
		contactList = new ArrayList<Contact>();
		// The empty header is added before setAdapter, as older platform versions require, and it
		// shifts every row position by one.
		listView.addHeaderView(new View(getActivity()));
		adapter = new ContactAdapter(getActivity(), R.layout.contact_row_item,
				contactList, sidebar);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter);
		
		friend_count_view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 120));
		friend_count_view.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		friend_count_view.setText(String.format(getResources().getString(R.string.con_friend_count),contactList.size()));
		listview_footer.addView(friend_count_view);
		// Passing false as the last argument makes the footer unselectable, so taps on it never
		// reach the item listener.
		listView.addFooterView(listview_footer, null, false);
		
		// The empty panel stays until the first response reaches the handler.
		nofriend();
		refresh();		// 更新好友列表

	}

	public BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops this ordered broadcast from reaching lower-priority receivers, so the command
			// is handled only here.
			abortBroadcast();
			EMMessage message = intent.getParcelableExtra("message");
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;
			// This service gets no handler or queue; here it is used only for its add, update and
			// delete calls.
			ContactService contactService = new ContactServiceImpl(getActivity(), new Object());
			NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			if ("add".equals(action)) {
				Request req = new Request();
				req.setAvatar(message.getStringAttribute("avatar", null));
				req.setEasemobId(message.getStringAttribute("easemobId", null));
				// A missing or non-numeric id, okayId or state attribute drops the command, as in
				// the accept branch, instead of throwing out of onReceive.
				try {
					req.setId(Long.valueOf(message.getStringAttribute("id", null)));
					req.setName(message.getStringAttribute("name", null));
					req.setOkyId(Long.valueOf(message.getStringAttribute("okayId", null)));
					req.setRemark(message.getStringAttribute("remark", null));
					req.setState(Integer.valueOf(message.getStringAttribute("state", null)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return;
				}
				contactService.addRequest(req);
				Intent in = new Intent(getActivity(), ContactAddFriendActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// Request code 1 with FLAG_UPDATE_CURRENT makes every request notification share
				// one PendingIntent that is updated in place.
				PendingIntent pin = PendingIntent.getActivity(getActivity(), 1,in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification.Builder no = new Notification.Builder(getActivity());
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {// 8.0 起通知须属于一个渠道
					nm.createNotificationChannel(new android.app.NotificationChannel("friend_request",
							getString(R.string.con_request_title), NotificationManager.IMPORTANCE_DEFAULT));
					no.setChannelId("friend_request");
				}
				no.setAutoCancel(true);
				no.setTicker(getActivity().getResources().getString(R.string.con_request_title));
				no.setSmallIcon(R.drawable.logo);
				no.setContentTitle(req.getName() + ",请求添加您为好友");
				no.setContentText(req.getRemark());
				no.setWhen(System.currentTimeMillis());
				no.setDefaults(Notification.DEFAULT_SOUND
						| Notification.DEFAULT_VIBRATE);
				no.setContentIntent(pin);
				Notification notification = no.getNotification();
				// Pre-incrementing the static counter gives each request its own notification id,
				// starting at 1, so earlier notices are not replaced.
				nm.notify(++CONTACT_NOTIFICATION_ID, notification);
			} else if ("accept".equals(action)) {
				try {
					// These attributes are read without defaults, so a missing one throws the
					// caught chat exception and the refresh is skipped.
					contactService.updateContact(Long.valueOf(message.getStringAttribute("okayId")),
							Integer.valueOf(message.getStringAttribute("state")));
					refresh();	//刷新联系人列表
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (EaseMobException e) {
					e.printStackTrace();
				}
			} else if ("delete".equals(action)) {
				// A missing okayId falls back to "0" for both the delete and the conversation id,
				// which is "okay" followed by the id.
				contactService.deleteById(Long.valueOf(message.getStringAttribute("okayId", "0")));
				EMChatManager.getInstance().clearConversation("okay"+ message.getStringAttribute("okayId", "0"));
				// Any open chat screen is closed, since its conversation may just have been
				// cleared.
				if (MsgChatActivity.activityInstance != null) {
					MsgChatActivity.activityInstance.finish();
				}
				if (((MainActivity) getActivity()).homeMessageFragment != null) {
					((MainActivity) getActivity()).homeMessageFragment.refresh();
				}
				// When tab 1 is current, the activity's contacts fragment is refreshed in addition
				// to the refresh call below.
				if (((MainActivity) getActivity()).currentTabIndex == 1) {
					((MainActivity) getActivity()).homeContactsFragment.refresh();
				}
				refresh();	//刷新联系人列表
			}
		}
	};

	/** 好友请求通知ID */
	public static int CONTACT_NOTIFICATION_ID = 0;
	
	@Override
	public void onStop() {
		super.onStop();
		// Cancels every pending request tagged with TAG, so no result reaches the handler after
		// the fragment stops.
		mQueue.cancelAll(TAG);
	}

	public void checkTryAgain(View v) {
		refresh();		// 更新好友列表
	}

	public void refresh() {
		try {
			// Results come back to handler as a message with a code and data; any failure to
			// start, such as no stored user, is only printed.
			ContactService contactService = new ContactServiceImpl(getActivity(), handler, mQueue, TAG);
			
			XXTUser xu = UserStoreUtil.getXXTUser(getActivity());
			contactService.getSelfContacets(Long.valueOf(xu.getUid()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void showView() {
		try {
			// Views are found through the activity with null checks, because the handler may call
			// this when some of them are absent.
			View networkLayout = getActivity().findViewById(R.id.contact_network_layout);
			View listLayout = getActivity().findViewById(R.id.contact_list_layout);
			
			View list = getActivity().findViewById(R.id.con_contacts_list);
			View sidebar = getActivity().findViewById(R.id.con_sidebar);
			if (list != null) {
				list.setVisibility(View.VISIBLE);
				sidebar.setVisibility(View.VISIBLE);
			}
			
			if (networkLayout != null) {
				networkLayout.setVisibility(View.GONE);
			}
			if (listLayout != null) {
				listLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void nofriend() {
		// Unlike showView, this has no null checks, so the activity's layout must contain the
		// list, sidebar and network panel.
		View list = getActivity().findViewById(R.id.con_contacts_list);
		list.setVisibility(View.GONE);
		View sidebar = getActivity().findViewById(R.id.con_sidebar);
		sidebar.setVisibility(View.GONE);

		// The no-friend and no-network states share one panel; only its image and its two texts
		// differ.
		View nofriend = getActivity().findViewById(R.id.contact_network_layout);
		ImageView image = (ImageView) nofriend.findViewById(R.id.contact_network_image);
		image.setImageResource(R.drawable.study_ico_emptyinfor);

		TextView msg1 = (TextView) nofriend.findViewById(R.id.contact_network_msg1);
		msg1.setText(getResources().getString(R.string.con_no_friend));

		TextView msg2 = (TextView) nofriend.findViewById(R.id.contact_network_msg2);
		msg2.setText(getResources().getString(R.string.con_nofriend_hint));
		nofriend.setVisibility(View.VISIBLE);
	}

	public void nonetwork() {
		View list = getActivity().findViewById(R.id.con_contacts_list);
		list.setVisibility(View.GONE);
		View sidebar = getActivity().findViewById(R.id.con_sidebar);
		sidebar.setVisibility(View.GONE);

		View network = getActivity().findViewById(R.id.contact_network_layout);
		ImageView image = (ImageView) network.findViewById(R.id.contact_network_image);
		image.setImageResource(R.drawable.study_ico_infor);

		TextView msg1 = (TextView) network.findViewById(R.id.contact_network_msg1);
		msg1.setText(getResources().getString(R.string.loading_fail));

		TextView msg2 = (TextView) network.findViewById(R.id.contact_network_msg2);
		msg2.setText(getResources().getString(R.string.try_again));
		
		network.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAGMY);
		Intent in = getActivity().getIntent();
		// Reloads only when the activity intent's flags are exactly 1.
		if (in.getFlags() == 1) {
			refresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAGMY);
		// Moving focus to this view takes it from the search box, whose listener reacts only when
		// focus is gained.
		View view = getActivity().findViewById(R.id.home_contact_focus);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.requestFocusFromTouch();
	}

}
