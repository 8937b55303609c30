/*
 * Shows the home message screen, which has two tabs: recent chat conversations from the chat SDK
 * and locally stored notes loaded one page at a time from NoteDao. Notes are loaded in
 * onActivityCreated before initView, because initView hands that same list to NoteAdapter.
 * onResume reloads page 0 into that list in place, and footer pulls append later pages by
 * advancing curPage. The chat list adapter is rebuilt whenever the fragment resumes or becomes
 * visible again. The static unread-note count, together with MainActivity's isShowNote flag,
 * decides which tab onResume shows and what the note tab reads.
 */
package cn.drasato.xxt.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.activity.ContactGroupHomeActivity;
import cn.drasato.xxt.activity.ContactSearchActivity;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.activity.MsgChatActivity;
import cn.drasato.xxt.activity.MsgNoteActivity;
import cn.drasato.xxt.adapter.ChatHistoryAdapter;
import cn.drasato.xxt.adapter.NoteAdapter;
import cn.drasato.xxt.db.NoteDao;
import cn.drasato.xxt.domain.MessageItem;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.view.ListViewCompat;
import cn.drasato.xxt.view.PullToRefreshView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
public class HomeMessageFragment extends Fragment{
	private static final String TAG = "HomeMessageFragment";
	public RelativeLayout errorItem;
	public TextView errorText;
	// Set by onHiddenChanged so that onResume refreshes the chat list only while this fragment is
	// visible.
	private boolean hidden;
	private FrameLayout msgModuleFl;
	/**
	 * 消息标签按钮
	 */
	private Button messageBtn;
	/**
	 * 记录标签按钮
	 */
	public Button noteBtn;
	/**
	 * 刷新记录
	 */
	private PullToRefreshView refreshView;
	private ListViewCompat msgListView;
	// 记录数据
	private ListView noteListView;
	private InputMethodManager inputMethodManager;
	// Static, so it is shared by every instance and survives this fragment. It stays in the note
	// tab text until showNoteView resets it to zero.
	public static int unreadNoteCount;
	private ChatHistoryAdapter chatHistoryAdapter;
	private PopupWindow popupWindow;
	// 记录Adapter
	private NoteAdapter noteAdapter;
	private NoteDao noteDao;
	private List<Note> notes;
	private ImageView addNewImgVi;
	
	// Builds a new popup with its two actions each time it is called. It returns the width read
	// from the add-friends item, which showPopwindow uses to work out the horizontal offset.
	private  int initPopWindow(){
		// 初始化View与popupWindow
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popView = inflater.inflate(R.layout.msg_pop_window, null, false);
		popupWindow = new PopupWindow(popView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable and outside-touchable are set together so that a tap outside the
		// popup closes it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// 发起群聊
		popView.findViewById(R.id.group_chat).setOnClickListener(
                new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getActivity(), ContactGroupHomeActivity.class);
					     Bundle bundle = new Bundle();
					     // The "create" tag is passed under the key "tag" to
					     // ContactGroupHomeActivity when starting a group chat.
					     bundle.putString("tag", "create");
					     in.putExtras(bundle);
						getActivity().startActivity(in);
					}
				});
		// 添加朋友
		popView.findViewById(R.id.add_friends).setOnClickListener(
                new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent in = new Intent(getActivity(), ContactSearchActivity.class);
						getActivity().startActivity(in);
					}
				});
		return popView.findViewById(R.id.add_friends).getWidth();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_message, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		noteDao = new NoteDao(getActivity());
		// curPage is still 0 here, so the first page is loaded. It has to happen before initView,
		// which builds NoteAdapter from this list.
		notes = noteDao.getNoteListByPage(curPage);
		initView();
		setEventListener();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		if (popupWindow != null && popupWindow.isShowing() == true) {
			popupWindow.dismiss();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume");
		MobclickAgent.onPageStart(TAG);
		// 显示未读记录的数目
		if (((MainActivity) getActivity()).isShowNote) {
			showNoteView();
		} else if(unreadNoteCount != 0){
			noteBtn.setText(String.format(getString(R.string.note), unreadNoteCount));
		} else {
			noteBtn.setText(getString(R.string.note_default));
		}
		// The list is emptied in place and then refilled, so the same list object given to
		// NoteAdapter receives page 0 again and paging restarts from 0.
		int size = notes.size();
		for (int i = 0; i < size; i++) {
			notes.remove(0);
		}
		curPage = 0;
		notes.addAll(noteDao.getNoteListByPage(curPage));
		noteAdapter.notifyDataSetChanged();
		if (!hidden) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		noteDao = null;
		notes = null;
	}

	// Acts as a toggle: if the popup is showing it is dismissed, otherwise a fresh popup is built
	// and shown.
	private void showPopwindow() {
		if (popupWindow != null && popupWindow.isShowing() == true) {
			popupWindow.dismiss();
		} else {
			
			int width = initPopWindow();
			DisplayMetrics dm = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			// The offset is the screen width minus the width returned by initPopWindow. With a
			// 1080-pixel screen and a width of 300, the popup drops down 780 pixels from the title
			// bar's left edge.
			int x = dm.widthPixels - width;
			popupWindow.showAsDropDown(getActivity().findViewById(R.id.msg_title_bar),
					x, 0);
		}
	}
	private void initView() {
		inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		errorItem = (RelativeLayout) getView().findViewById(R.id.rl_error_item);
		errorText = (TextView) errorItem.findViewById(R.id.tv_connect_errormsg);
		msgModuleFl = (FrameLayout) getView().findViewById(
				R.id.fl_msg_module);
		// 消息
		messageBtn = (Button) getView().findViewById(
				R.id.btn_message);
		// 记录
		noteBtn = (Button) getView().findViewById(R.id.btn_note);

		refreshView = (PullToRefreshView) getView().findViewById(
				R.id.ptrv_refresh);
		addNewImgVi = (ImageView) getView().findViewById(R.id.add_new_contact);
		addNewImgVi.setOnClickListener(clickListener);
		/************************** 初始化 消息View与Adapter ********************************/
		msgListView = (ListViewCompat) getView().findViewById(R.id.list);
		// When the chat adapter has no rows, the default history image is shown instead of the
		// list.
		msgListView.setEmptyView(getView()
				.findViewById(R.id.iv_msg_history_default));
		/************************** 初始化 记录View与Adapter ********************************/
		noteListView = (ListView) getView().findViewById(R.id.list1);

		chatHistoryAdapter = new ChatHistoryAdapter(getActivity(),
				1, loadConversationsWithRecentChat(), 
				loadMsgItemList());
		msgListView.setAdapter(chatHistoryAdapter);
		// Uses the same label rule as onResume, so the note tab text is right before the first
		// resume.
		if (unreadNoteCount != 0) {
			noteBtn.setText(String.format(getString(R.string.note), unreadNoteCount));
		} else {
			noteBtn.setText(getString(R.string.note_default));
		}
		noteAdapter = new NoteAdapter(getActivity(), notes);
		noteListView.setAdapter(noteAdapter);
	}

	// 设置监听
	private void setEventListener() {
		messageBtn.setOnClickListener(clickListener);
		noteBtn.setOnClickListener(clickListener);
		refreshView.setOnFooterRefreshListener(footerRefreshListener);
		
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						((MainActivity) getActivity()).isShowNote = false;
						
						EMConversation conversation = chatHistoryAdapter.getItem(position).conversation;
						String username = conversation.getUserName();
						// Group conversations open the chat with the group chat type and the
						// conversation name as groupId. Any other conversation passes that name as
						// userId.
						if (conversation.getIsGroup()) {
							Intent in = new Intent(getActivity(),
									MsgChatActivity.class);
							in.putExtra("chatType", MsgChatActivity.CHATTYPE_GROUP);
							in.putExtra("groupId", username);
							startActivity(in);
						} else {
							Intent in = new Intent(getActivity(),
									MsgChatActivity.class);
							in.putExtra("userId", username);
							startActivity(in);
						}
					}
				});
		noteListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						Intent in = new Intent(getActivity(),
								MsgNoteActivity.class);
						// The index goes straight into notes, which is the list shown by
						// NoteAdapter, so rows and notes line up.
						in.putExtra("note", notes.get(position));
						startActivity(in);
					}
				});
		msgListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the soft keyboard on any touch of the chat list when something has focus
				// and the window is not set to keep it hidden.
				if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& getActivity().getCurrentFocus() != null)
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				// Returning false lets the list carry on handling scrolling and item clicks after
				// the keyboard is hidden.
				return false;
			}
		});
		noteListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0,
					View arg1, int arg2, long arg3) {
				// Returning true consumes the long press, so nothing else acts on it.
				return true;
			}
		});
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_message:
				showMessageView();
				break;
			case R.id.btn_note:
				showNoteView();
				break;
			case R.id.add_new_contact:
				showPopwindow();
			default:
				break;
			}
		}
	};

	// 显示消息
	private void showMessageView() {
		// Only switches when the message module is not already visible. It swaps the text colours,
		// moves the selected-tab underline to the message button and hides the note list.
		if (msgModuleFl.getVisibility() != View.VISIBLE) {
			messageBtn.setTextColor(Color.parseColor("#363b3e"));
			noteBtn.setTextColor(Color.parseColor("#76808b"));
			noteBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					null);
			messageBtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, getActivity().getResources().getDrawable(
							R.drawable.study_tab_bg_selectedtab));
			noteListView.setVisibility(View.GONE);
			msgModuleFl.setVisibility(View.VISIBLE);
		}
	}

	// 显示记录
	private void showNoteView() {
		if (noteListView.getVisibility() != View.VISIBLE) {
			// 查看记录后清空未读数目
			unreadNoteCount = 0;
			noteBtn.setText(getString(R.string.note_default));
			messageBtn.setTextColor(Color.parseColor("#76808b"));
			noteBtn.setTextColor(Color.parseColor("#363b3e"));
			messageBtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
			noteBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
					getActivity().getResources().getDrawable(
							R.drawable.study_tab_bg_selectedtab));
			msgModuleFl.setVisibility(View.GONE);
			noteListView.setVisibility(View.VISIBLE);
		}
	}

	// 进入当前界面 刷新数据
	public void refresh() {
		try {
			chatHistoryAdapter = new ChatHistoryAdapter(getActivity(),
					R.layout.row_chat_history, loadConversationsWithRecentChat(), loadMsgItemList());
			msgListView.setAdapter(chatHistoryAdapter);
			chatHistoryAdapter.notifyDataSetChanged();
			// 更新记录的listView
			noteListView.invalidate();
		} catch (Exception e) {
			LogUtils.e(TAG, "refresh chat history ListView failed---"
					+ e.getMessage());
		}
		LogUtils.i(TAG, "refresh chat history ListView ");
	}

	// 获取所有的会话
	// filter out those conversation which doesn't contain any chat messages
	private List<EMConversation> loadConversationsWithRecentChat() {
		// Reads every conversation the chat manager holds, keeps those with at least one message,
		// then sorts them newest first.
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance()
				.getAllConversations();
		List<EMConversation> conversationList = new ArrayList<EMConversation>();
		// 过滤掉messages size为0的conversation
		for (EMConversation conversation : conversations.values()) {
			// Removing empty conversations before sorting means every conversation the comparator
			// sees has a message to read a time from.
			if (conversation.getAllMessages().size() != 0)
				conversationList.add(conversation);
			}
		sortConversationByLastChatTime(conversationList);
		return conversationList;
	}
	private List<MessageItem> loadMsgItemList(){
		Hashtable<String, EMConversation> conversations = EMChatManager.getInstance()
				.getAllConversations();
		List<MessageItem> msgItemList = new ArrayList<MessageItem>();
		// 过滤掉messages size为0的conversation
		MessageItem msgItem;
		// Applies the same filter as loadConversationsWithRecentChat, but wraps each conversation
		// in a MessageItem for the adapter.
		for (EMConversation conversation : conversations.values()) {
			if (conversation.getAllMessages().size() != 0){
				msgItem = new MessageItem();
				msgItem.conversation = conversation;
				msgItemList.add(msgItem);
			}
		}
		// The count logged here is every conversation, including the empty ones skipped above.
		LogUtils.d(TAG, "message item number " + conversations.size());
		sortMessageItemByLastChatTime(msgItemList);
		return msgItemList;
	}

	// sort chat record by last chat time
	private void sortMessageItemByLastChatTime(
			List<MessageItem> msgItemList) {
		// A later last message in msg1 gives -1, so the newest last message comes first; equal
		// times compare as 0.
		Collections.sort(msgItemList, new Comparator<MessageItem>() {
			@Override
			public int compare(MessageItem msg1, MessageItem msg2) {
				EMMessage msg1LastMessage = msg1.conversation.getLastMessage();
				EMMessage msg2LastMessage = msg2.conversation.getLastMessage();
				return msg1LastMessage.getMsgTime() == msg2LastMessage.getMsgTime() ? 0 : msg1LastMessage
						.getMsgTime() > msg2LastMessage.getMsgTime() ? -1 : 1;
			}
		});
	}
	// sort chat record by last chat time
	private void sortConversationByLastChatTime(
			List<EMConversation> conversationList) {
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {
				EMMessage con1LastMessage = con1.getLastMessage();
				EMMessage con2LastMessage = con2.getLastMessage();
				// Newest first: if con1's last message has time 500 and con2's has 300, the result
				// is -1 and con1 sorts first. Equal times give 0.
				return con1LastMessage.getMsgTime() == con2LastMessage.getMsgTime() ? 0 : con1LastMessage
						.getMsgTime() > con2LastMessage.getMsgTime() ? -1 : 1;
			}
		});
	}
	// Index of the last note page loaded. Page 0 is loaded on creation and again on every resume.
	private int curPage = 0;
	private PullToRefreshView.OnFooterRefreshListener footerRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
		@Override
		public void onFooterRefresh(PullToRefreshView view) {
			// 加载下一页记录
			view.post(new Runnable() {
				@Override
				public void run() {
					// curPage is incremented before the query, so after page 0 the first footer
					// pull loads page 1, the next loads page 2, and so on. Each page is appended
					// to the shared list.
					notes.addAll(noteDao.getNoteListByPage(++curPage));
					noteAdapter.notifyDataSetChanged();
					// Tells the pull view that loading has finished, so its footer stops showing
					// progress.
					refreshView.onFooterRefreshComplete();
				}
			});
		}
	};
}
