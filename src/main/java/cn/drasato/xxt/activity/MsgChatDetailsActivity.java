/*
 * Shows one chat peer's details (avatar and name) and lets the user blacklist or unblock that peer
 * through Easemob, clear the conversation, start a group chat or file a complaint. setData gives
 * the intent's userId the "okay" prefix, loads the blacklist (locally first, from the server if
 * the local list is empty) and looks up the contact by the id without its prefix. initView runs
 * only if the contact was found. Two image views form a toggle: exactly one is visible, and on a
 * click that visibility stands for the current blacklist state.
 */
package cn.drasato.xxt.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.impl.ContactServiceImpl;
import cn.drasato.xxt.view.AlertDialog;
import cn.drasato.xxt.view.CircleImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 消息聊天详情页
 * 屏蔽 解除屏蔽 删除聊天记录
 * 
 */
public class MsgChatDetailsActivity extends BaseActivity implements View.OnClickListener {
	private Contact mContact;
	private CircleImageView headIconIv;
	private ImageView switchBlockGroupMsgIv;
	private ImageView switchUnblockGroupMsgIv;
	private String userId;
	private List<String> blackList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_detail);
		setData();

		// With no contact the views stay unbound: the avatar, name and toggle keep their layout
		// defaults and get no click listener.
		if (mContact != null) {
			initView();
		}
	}

	private void setData() {
		this.userId = getIntent().getStringExtra("userId");

		// Ids longer than four characters that lack the prefix get it, e.g. "12345" becomes
		// "okay12345"; shorter ids and null are left unchanged.
		if (userId != null && userId.length() > 4 && !userId.substring(0, 4).equals("okay")) {
			userId = "okay" + userId;
		}
		// The server is asked only when the local list is null or empty; if that call throws,
		// blackList keeps the local result, which may be null.
		blackList = EMContactManager.getInstance().getBlackListUsernames();
		if (blackList == null || blackList.size() == 0) {
			try {
				blackList = EMContactManager.getInstance().getBlackListUsernamesFromServer();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (userId != null) {
			ContactServiceImpl contactService = new ContactServiceImpl(this);
			// The contact lookup uses the id with its first four characters removed, i.e. without
			// the "okay" prefix.
			this.mContact = contactService.getContact(userId.substring(4));
		}
	}

	private void initView() {
		this.switchBlockGroupMsgIv = (ImageView) findViewById(R.id.iv_switch_block_groupmsg);
		this.switchUnblockGroupMsgIv = (ImageView) findViewById(R.id.iv_switch_unblock_groupmsg);

		// A visible block icon means the peer is blacklisted; the visibility checks only skip
		// setting a value that is already in place.
		if (isInBlackList()) {
			if (this.switchBlockGroupMsgIv.getVisibility() != View.VISIBLE) {
				this.switchBlockGroupMsgIv.setVisibility(View.VISIBLE);
			}
			if (this.switchUnblockGroupMsgIv.getVisibility() != View.GONE) {
				this.switchUnblockGroupMsgIv.setVisibility(View.GONE);
			}
		} else {
			if (switchUnblockGroupMsgIv.getVisibility() != View.VISIBLE) {
				switchUnblockGroupMsgIv.setVisibility(View.VISIBLE);
			}
			if (switchBlockGroupMsgIv.getVisibility() != View.GONE) {
				switchBlockGroupMsgIv.setVisibility(View.GONE);
			}
		}

		switchBlockGroupMsgIv.setOnClickListener(this);
		switchUnblockGroupMsgIv.setOnClickListener(this);

		headIconIv = (CircleImageView) findViewById(R.id.chat_detail_avatar);
		if (mContact.getAvatar() != null) {
			ImageLoader.getInstance().displayImage(mContact.getAvatar(), headIconIv);
		} else {
			headIconIv.setImageResource(R.drawable.default_avatar);
		}
		((TextView) findViewById(R.id.name)).setText(mContact.getName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_switch_block_groupmsg:
		case R.id.iv_switch_unblock_groupmsg:
			// The state is read from which icon is visible, not from the blacklist again; the
			// icons flip first, and a failing Easemob call is only logged, so the icons stay
			// switched.
			if (this.switchBlockGroupMsgIv.getVisibility() == View.VISIBLE) {
				this.switchUnblockGroupMsgIv.setVisibility(View.VISIBLE);
				this.switchBlockGroupMsgIv.setVisibility(View.GONE);
				// 把user从黑名单移除
				try {
					EMContactManager.getInstance().deleteUserFromBlackList(userId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				this.switchBlockGroupMsgIv.setVisibility(View.VISIBLE);
				this.switchUnblockGroupMsgIv.setVisibility(View.GONE);
				// 把user加入黑名单
				try {
					EMContactManager.getInstance().addUserToBlackList(userId, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Linear scan comparing the prefixed userId with each entry; a null list or a null id gives
	 * false.
	 */
	private boolean isInBlackList() {
		boolean isInBlack = false;
		if (blackList != null && userId != null) {
			for (int i = 0, size = blackList.size(); i < size; i++) {
				if (userId.equals(blackList.get(i))) {
					isInBlack = true;
					break;
				}
			}
		}
		return isInBlack;
	}

	/**
	 * 删除消息
	 * 
	 * @param v
	 */
	public void clearConversation(View v) {
		AlertDialog alertDlg = new AlertDialog.Builder(this).setMessage(getString(R.string.del_msg_history))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null or empty id skips clearing, but the dialog still closes.
						if (!TextUtils.isEmpty(userId)) {
							EMChatManager.getInstance().clearConversation(userId);
						}
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		alertDlg.show();
	}

	/**
	 * 发起群聊
	 * 
	 * @param v
	 */
	public void toGroupChat(View v) {
		// The group screen gets tag "create" in a bundle and this peer as "friend", so a new group
		// can start with them.
		Intent intent = new Intent(this, ContactGroupHomeActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("tag", "create");
		intent.putExtras(bundle);
		intent.putExtra("friend", userId);
		startActivity(intent);
	}

	/**
	 * 投诉
	 * 
	 * @param v
	 */
	public void doComplaint(View v) {
		Intent intent = new Intent(this, MsgComplaintActivity.class);
		// Without a contact the complaint screen still opens, just without the id and name extras.
		if (mContact != null) {
			intent.putExtra(MsgComplaintActivity.EXTRA_OKAY_ID, mContact.getOkayId().longValue());
			intent.putExtra(MsgComplaintActivity.EXTRA_NAME, mContact.getName());
		}
		startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void back(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are dropped on destroy so they are not held after the screen is gone.
		mContact = null;
		blackList = null;
		userId = null;
	}

}
