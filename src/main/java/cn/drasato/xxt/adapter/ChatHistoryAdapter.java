package cn.drasato.xxt.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.activity.MainActivity;
import cn.drasato.xxt.db.InviteMessgeDao;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.domain.MessageItem;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.service.impl.ContactGroupServiceImpl;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.utils.BitmapUtil;
import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.EmojiParser;
import cn.drasato.xxt.utils.GroupCache;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.view.CircularView;
import cn.drasato.xxt.view.SlideView;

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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class ChatHistoryAdapter extends ArrayAdapter<MessageItem> {
	private static final String TAG = "ChatHistoryAdapter";
	private ContactServiceImpl contactService;

	private LayoutInflater inflater;
	private List<MessageItem> messageItems;
	private Context mContext;
	private int position;
	HashMap<String, Group> okGroups = GroupCache.getInstance().getOkGroup();
	// 显示图像
	private ImageLoader mImageLoader;
	private DisplayImageOptions options;

	@SuppressWarnings("unused")
	public ChatHistoryAdapter(Context context, int textViewResourceId, List<EMConversation> objects, List<MessageItem> objectsEx) {
		super(context, textViewResourceId, objectsEx);
		inflater = LayoutInflater.from(context);
		this.mContext = context;
		mImageLoader = ImageLoader.getInstance();
		// Missing or failed avatar URLs fall back to default_avatar. Loaded images are cached both
		// in memory and on disk.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar).cacheInMemory(true).cacheOnDisk(true).build();
		contactService = new ContactServiceImpl(context);
		messageItems = objectsEx;
	}
	

	@Override
	public int getCount() {
		return messageItems.size();
	}

	@Override
	public MessageItem getItem(int position) {
		return messageItems.get(position);
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MessageItem msgItem = getItem(position);
		String username = msgItem.conversation.getUserName();
		boolean isGroup = msgItem.conversation.getIsGroup();
		SlideView slideView = (SlideView) convertView;
		if (slideView == null) {
			View itemView = inflater.inflate(R.layout.row_chat_history, parent, false);
			slideView = new SlideView(mContext);
			slideView.setContentView(itemView);
		}
		// The holder is built once per recycled SlideView; the avatar view (avatarGroup or avatar)
		// is picked on every bind, as a recycled row may have shown the other kind.
		ViewHolder holder = (ViewHolder) slideView.getTag();
		
		if (holder == null) {
			holder = new ViewHolder();
			holder.name = (TextView) slideView.findViewById(R.id.name);
			holder.unreadLabel = (TextView) slideView.findViewById(R.id.unread_msg_number);
			holder.subjectLabel = (TextView) slideView.findViewById(R.id.subject);
			holder.message = (TextView) slideView.findViewById(R.id.message);
			holder.time = (TextView) slideView.findViewById(R.id.time);
			holder.msgState = slideView.findViewById(R.id.msg_state);
			holder.chatTypeTv = (TextView) slideView.findViewById(R.id.chat_type_private);
			holder.list_item_layout = (RelativeLayout) slideView.findViewById(R.id.list_item_layout);
			holder.deleteTv = (TextView) slideView.findViewById(R.id.delete);

			this.position = position;
			slideView.setTag(holder);
		}
		if (isGroup) {
			holder.avatar = (CircularView) slideView.findViewById(R.id.avatarGroup);
		} else {
			holder.avatar = (CircularView) slideView.findViewById(R.id.avatar);
		}
		holder.avatar.setVisibility(View.VISIBLE);
		slideView.findViewById(isGroup ? R.id.avatar : R.id.avatarGroup).setVisibility(View.GONE);
		
		// Each item keeps a reference to the view now showing it. It is collapsed on bind so a
		// recycled row never comes back with its menu already open.
		msgItem.slideView = slideView;
		msgItem.slideView.shrink();
		slideView.setOnSlideListener(slideListener);

		if (isGroup) {
			// 群聊
			holder.avatar.setTag(username);
			try {
				// Failures while building the group avatar are swallowed so one bad group cannot
				// break the row.
				loadGroupHeadImg(position, holder.avatar, username);
			} catch (Exception e) {
			}
			holder.chatTypeTv.setVisibility(View.INVISIBLE);
			holder.subjectLabel.setVisibility(View.INVISIBLE);
			EMGroup group = EMGroupManager.getInstance().getGroup(username);
			if (group == null) {
				new Thread(new Runnable() {
					public void run() {
						try {
							// A group not held locally is looked up on the server off the UI thread and
							// kept locally; the list is then redrawn, so the row shows its name. Until
							// then, or after any failure, the row shows the group id.
							EMGroupManager.getInstance().createOrUpdateLocalGroup(EMGroupManager.getInstance().getGroupFromServer(username));
							((MainActivity) mContext).runOnUiThread(new Runnable() {
								public void run() {
									notifyDataSetChanged();
								}
							});
						} catch (Exception e) {
						}
					}
				}).start();
			}
			// group为null的原因可能是此群聊已被删除，因此不做删除会话的操作
			if (group != null) {
				holder.name.setText(group.getGroupName());
			} else {
				holder.name.setText(username);
			}
		} else {
			// 个人聊天
			holder.avatar.setTag(position);
			Contact con = null;
			int requestCount = 0;
			// This makes up to four lookups (requestCount 0 through 3), stopping at the first
			// non-null contact. getContact strips the "okay" prefix itself.
			while(con == null && requestCount <= 3) {
				if(username.startsWith("okay")) {
					con = contactService.getContact(username);
				} else {
					con = contactService.getContact(username);
				}
				requestCount ++;
			}
			
			if (con != null) {
				try {
					loadSingleHeadImg(con.getAvatar(), position, holder.avatar);
				} catch (Exception e) {
				}
			} else {
				loadSingleHeadImg(null, position, holder.avatar);
			}

			if (con != null) {
				holder.name.setText(con.getName());
			} else {
				// 不是联系人：显示去掉 "okay" 的 id
				holder.name.setText(username.startsWith("okay") ? username.substring(4) : username);
			}
		}

		if (msgItem.conversation.getUnreadMsgCount() > 0) {
			// 显示与此用户的消息未读数
			holder.unreadLabel.setText(String.valueOf(msgItem.conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}
		if (msgItem.conversation.getMsgCount() != 0) {
			// 把最后一条消息的内容作为item的message内容
			EMMessage lastMessage = msgItem.conversation.getLastMessage();
			holder.message.setText(getMessageDigest(lastMessage, (this.getContext())), TextView.BufferType.SPANNABLE);
			holder.time.setText(DateUtil.showTime(lastMessage.getMsgTime()));

			// A failed outgoing message shows the error badge. The next check may then replace it
			// with the in-progress icon.
			if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
				holder.msgState.setBackgroundResource(R.drawable.chat_ico_chattingbubble_error);
				holder.msgState.setVisibility(View.VISIBLE);
			} else {
				holder.msgState.setVisibility(View.GONE);
			}
			if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.INPROGRESS) {
				holder.msgState.setBackgroundResource(R.drawable.a);
				holder.msgState.setVisibility(View.VISIBLE);
			}

		}
		// The listener captures this bind's position. Deleting removes the conversation from the
		// chat manager and its invite rows. It then removes the item from this adapter and
		// refreshes the unread badge. This requires mContext to be a MainActivity.
		holder.deleteTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MessageItem tobeDeleteCons = getItem(position);
				EMChatManager.getInstance().deleteConversation(tobeDeleteCons.conversation.getUserName(), tobeDeleteCons.conversation.isGroup());
				InviteMessgeDao inviteMessgeDao = new InviteMessgeDao(mContext);
				inviteMessgeDao.deleteMessage(tobeDeleteCons.conversation.getUserName());
				remove(tobeDeleteCons);
				notifyDataSetChanged();
				((MainActivity) mContext).updateUnreadLabel();
			}
		});

		return slideView;

	}

	/**
	 * Shows a single-image avatar. An empty URL shows default_avatar right away without a network
	 * load. pos stores the position but is never read.
	 */
	private void loadSingleHeadImg(String headUrl, int postion, CircularView view) {
		if (TextUtils.isEmpty(headUrl)) {
			ArrayList<Bitmap> mBmp = new ArrayList<Bitmap>();
			mBmp.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
			view.setImageBitmaps(mBmp);
		} else {
			mImageLoader.displayImage(headUrl, view, options, new SimpleImageLoadingListener() {
				int pos;

				{
					pos = postion;
				}

				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					ArrayList<Bitmap> mBmp = new ArrayList<Bitmap>();
					mBmp.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
					((CircularView) view).setImageBitmaps(mBmp);
				};

				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					ArrayList<Bitmap> mBmp = new ArrayList<Bitmap>();
					mBmp.add(loadedImage);
					((CircularView) view).setImageBitmaps(mBmp);
				}
			});
		}
	}

	// 此群聊是okay群聊时显示群头像
	@SuppressWarnings("deprecation")
	private void loadGroupHeadImg(int position, CircularView view, String username) {
		Group okGroup = GroupCache.getInstance().getOkGroup().get(username);
		if (okGroup == null) {
			ContactGroupServiceImpl groupService = new ContactGroupServiceImpl(mContext, new Object());
			groupService.getGroupByEasemobId(username, new HttpExecuteService.HttpResultInterface() {
				@Override
				public void execute(JSONObject obj) {
					if (!obj.isNull("data")) {
						final Group okGroup = new Group();
						ContactGroupServiceImpl.parseJsonForObject(obj, okGroup, null);
						if (okGroup != null) {
							// 行已被复用去显示别的会话时不画这个群的头像
							if (username.equals(view.getTag())) {
								setGroupHeadImg(okGroup, view, username);
							}
							GroupCache.getInstance().getOkGroup().put(okGroup.getEasemobGroupId(), okGroup);
						}
					}
				}

				@Override
				public void error(String msg) {
				}
			});
		} else {
			setGroupHeadImg(okGroup, view, username);
		}
	}

	/**
	 * Builds a composite avatar of up to three images. At most three non-empty member avatar URLs
	 * are collected. They are loaded one after another, each in the previous success callback, so
	 * the bitmaps stay in member order. Slots left empty are filled with defaults up to
	 * min(links.size(), 3). Example: 5 links with 1 URL gives the loaded image plus 2 defaults.
	 */
	private void setGroupHeadImg(Group okGroup, CircularView view, String username) {
		final List<ContactGroupLink> links = okGroup.getLinks();
		final ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>(); // 最终显示的图片
		// 头像地址
		final ArrayList<String> headUrls = new ArrayList<String>();
		// size() >= 0 is always true, so this only guards against null.
		if (links != null && links.size() >= 0) {
			int size = links.size();
			for (int i = 0; i < size && headUrls.size() < 3; i++) {
				if (!TextUtils.isEmpty(links.get(i).getAvatar())) {
					headUrls.add(links.get(i).getAvatar());
				}
			}
		}
		final int headNum = headUrls.size();
		LogUtils.d(TAG, "head url size " + headNum);
		if (headNum > 0) {
			LogUtils.d(TAG, "head url " + 0 + ":" + headUrls.get(0));
			mImageLoader.displayImage(headUrls.get(0), view, options, new SimpleImageLoadingListener() {
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					LogUtils.d(TAG, "head url " + 0 + " loading failed " + failReason.getCause());
					// The first image failed, so the whole composite becomes defaults, one per
					// member, capped at three.
					for (int i = 0; i < links.size() && i < 3; i++) {
						mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
					}
					((CircularView) view).setImageBitmaps(mBmps);
				};

				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					LogUtils.d(TAG, "head url  " + imageUri);
					mBmps.add(loadedImage);
					if (1 == headNum) {
						for (int i = 1; i < links.size() && i < 3; i++) {
							mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
						}
						((CircularView) view).setImageBitmaps(mBmps);
					} else {
						mImageLoader.displayImage(headUrls.get(1), (CircularView) view, options, new SimpleImageLoadingListener() {
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								LogUtils.d(TAG, "head url " + 1 + " loading failed " + failReason.getCause());
								// The second image failed. The first bitmap is already in mBmps,
								// so defaults start at slot 1.
								for (int i = 1; i < links.size() && i < 3; i++) {
									mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
								}
								((CircularView) view).setImageBitmaps(mBmps);
							};

							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								mBmps.add(loadedImage);
								if (2 == headNum) {
									if (links.size() > 2) {
										mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
									}
									((CircularView) view).setImageBitmaps(mBmps);
								} else {
									mImageLoader.displayImage(headUrls.get(2), (CircularView) view, options, new SimpleImageLoadingListener() {
										public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
											LogUtils.d(TAG, "head url " + 2 + " loading failed " + failReason.getCause());
											mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
											((CircularView) view).setImageBitmaps(mBmps);
										};

										public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
											mBmps.add(loadedImage);
											((CircularView) view).setImageBitmaps(mBmps);
										}
									});
								}
							}
						});
					}
				}
			});
		} else {
			// With no usable URLs, null links still draws three placeholders. Empty links draws
			// none.
			int size = 3;
			if (links != null) {
				size = links.size();
			}
			for (int i = 0; i < size && i < 3; i++) {
				mBmps.add(BitmapUtil.DrawableToBitmap(mContext.getResources().getDrawable(R.drawable.default_avatar)));
			}
			view.setImageBitmaps(mBmps);
		}
	}

	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case TXT: {
			String customType = null;
			try {
				customType = message.getStringAttribute("CustomMsgType");
			} catch (EaseMobException e1) {
			}
			if ("SHARE_VIDEO_MESSAGE".equals(customType)) {
				try {
					digest = getString(context, R.string.video_share) + message.getStringAttribute("shareTitle");
				} catch (EaseMobException e) {
				}
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = EmojiParser.demojizedText(txtBody.getMessage());
			}
		}
			break;
		case IMAGE: {
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getString(context, R.string.picture) + imageBody.getFileName();
		}
			break;
		case LOCATION:
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getString(context, R.string.location_recv);
				// location_recv is used as a format string with the sender id as its argument.
				digest = String.format(digest, message.getFrom());
			} else {
				digest = getString(context, R.string.location_prefix);
			}
			break;
		case VOICE:
			digest = getString(context, R.string.voice);
			break;
		case FILE:
			digest = getString(context, R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}

	String getString(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	private static class ViewHolder {
		CircularView avatar;
		TextView name;
		TextView unreadLabel;
		TextView message;
		TextView time;
		TextView subjectLabel;
		TextView chatTypeTv;
		View msgState;
		Button closePersonalChatBtn;

		ViewGroup deleteHolder;
		TextView deleteTv;
		RelativeLayout list_item_layout;
	}

	private SlideView mLastSlideViewWithStatusOn;

	/** 滑动监听 */
	private SlideView.OnSlideListener slideListener = new SlideView.OnSlideListener() {
		@Override
		public void onSlide(View view, int status) {
			if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
				// 如果上一个滑动开启的不为空且不是当前滑动的Item 则收起
				mLastSlideViewWithStatusOn.shrink();
			}
			// 2: 菜单已打开
			if (status == SlideView.SLIDE_STATUS_ON) {
				// 如果出现菜单被打开状态 则缓存该状态的item视图
				mLastSlideViewWithStatusOn = (SlideView) view;
				Log.i("ChapterHistoryAdater", "slide status on");
			}
		}

	};
}
