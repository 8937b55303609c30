/*
 * Shows a contact's profile, with the avatar, a blurred copy of it as the page background, the
 * name, a gender icon, the id and a bottom action bar chosen from the friend state, the request
 * type and whether the profile is the user's own. When a serialized "contact" extra is passed, it
 * is drawn at once and then refreshed from the server by updateContact; when only an "okayId"
 * string is passed, nothing is drawn until searchContactInfo answers and initView runs. The public
 * View-taking methods act on mContact, so they expect initView to have run. Every request goes
 * through contactService, which is built with Tag, and onDestroy cancels requests by that tag.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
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
import cn.drasato.xxt.utils.BitmapUtil;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.view.AlertDialog;
import cn.drasato.xxt.view.CircleImageView;
import cn.drasato.xxt.view.XDialog;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人信息详情
 *
 */
public class ContactUserInfoActivity extends BaseActivity {
	private static final String LOG_TAG = "ContactUserInfoActivity";
	/**
	 * Server id of the contact shown. It is parsed from the "okayId" extra or copied from mContact
	 * in updateContact, then passed to searchContactInfo.
	 */
	private long okayId;

	/**
	 * Contact on display. Server results replace it, and the action methods read it; only
	 * toPrivateChat checks it for null.
	 */
	private Contact mContact;
	/**
	 * Value of the "type" extra. setBottomView compares it with "add_friend_type_for_request" and
	 * "add_friend_type_for_search" to pick the bar for non-friends.
	 */
	private String type;
	/**
	 * Report/delete menu. initPopWindow builds a new one each time delContact opens it.
	 */
	private PopupWindow popupWindow;
	/**
	 * Read from the "self" extra in initView. When true it hides the delete icon, and it can hide
	 * all bottom bars.
	 */
	private boolean isSelf = false;
	/** 背景图片 **/
	private WeakReference<Bitmap> backgroundImg = null;
	// 作为背景的图片是模糊处理过的图片
	private CircleImageView headIconCiv;//头像
	private ImageView delContactIv;//删除联系人
	private RelativeLayout contactUserInfoBG;//背景图
	/**
	 * Image options: a placeholder while loading or for an empty URI, an error icon on failure,
	 * and caching in memory and on disk.
	 */
	DisplayImageOptions options = null;
	/**
	 * Built with Tag so that onDestroy can cancel its pending requests.
	 */
	ContactService contactService = null;
	/**
	 * Delete confirmation. It is kept in a field so the delete request callbacks can dismiss it.
	 */
	AlertDialog alertDlg = null;
	XDialog loadingdialog = null;
	/**
	 * Identity object that groups this activity's requests for cancel.
	 */
	Object Tag = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_userinfo);
		// Built before initView, whose loadImage call uses these options.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_empty).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).cacheOnDisk(true).build();

		loadingdialog = XDialog.buildSucDialog(this, R.layout.common_loading);
		// Built before either branch below, since both send a lookup through it.
		contactService = new ContactServiceImpl(this, Tag);
		mContact = (Contact) getIntent().getSerializableExtra("contact");
		type = getIntent().getStringExtra("type");
		// With a passed contact, the page draws immediately and then refreshes; without one, it
		// draws only after the lookup succeeds.
		if (mContact != null) {
			initView();
			updateContact();
		} else {

			String id = getIntent().getStringExtra("okayId");
			try {
				// A missing or non-numeric "okayId" makes Long.valueOf throw, so the page stays
				// empty and no request is sent.
				okayId = Long.valueOf(id);
			} catch (Exception e) {
				return;
			}

			contactService.searchContactInfo(okayId, 1L, new HttpExecuteService.HttpResultInterface() {

				@Override
				public void execute(JSONObject obj) {
					try {
						String code = obj.getString("code");
						if ("0".equals(code)) {
							// Only code "0" with at least one parsed contact leads to drawing; any
							// other reply leaves the page blank.
							ArrayList<Contact> list = ContactServiceImpl.parseJsonForContact(obj);
							if (list != null && list.size() > 0) {
								mContact = list.get(0);
								// A contact found by id counts as a non-friend. With no "type"
								// extra, setBottomView then sees isFriend NO, isSelf false and no
								// request type, and shows bar 3.
								mContact.setIsFriend(Constant.Contact.ISFRIEND_NO);
								// Stored back into the intent so that addFriendForSearch, which
								// forwards this intent, carries the contact.
								getIntent().putExtra("contact", mContact);
								initView();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				@Override
				public void error(String msg) {

				}
			});
		}

	}

	/**
	 * Binds the views and fills them from mContact. It can run twice (the first draw and the
	 * refresh), so every run sets visibility, images and text again.
	 */
	private void initView() {

		contactUserInfoBG = (RelativeLayout) findViewById(R.id.con_userinfo_bg);
		headIconCiv = (CircleImageView) findViewById(R.id.civ_head_icon);
		delContactIv = (ImageView) findViewById(R.id.iv_del_contact);
		isSelf = getIntent().getBooleanExtra("self", false);
		// The delete icon shows only for a contact that is not marked as a non-friend and is not
		// the user.
		if (mContact.getIsFriend() != Constant.Contact.ISFRIEND_NO && !isSelf) {//是否是好友or是否是自己自己不能删自己
			delContactIv.setVisibility(View.VISIBLE);
		} else {
			delContactIv.setVisibility(View.INVISIBLE);
		}
		String avatar = mContact.getAvatar();
		// The avatar counts as missing when it is null, empty, only whitespace, or the text
		// "null". In that case the default avatar goes on a black background with no blur.
		if (TextUtils.isEmpty(avatar) || TextUtils.isEmpty(avatar.trim()) || "null".equals(avatar)) {


			Drawable dw = getResources().getDrawable(R.drawable.default_avatar);
			Bitmap bitmap = BitmapUtil.DrawableToBitmap(dw);
			contactUserInfoBG.setBackgroundColor(Color.BLACK);
			headIconCiv.setImageBitmap(bitmap);

		} else {
			// Decoded at a 400x400 target size, which bounds memory before blurring.
			ImageSize settings = new ImageSize(400, 400);
			ImageLoader.getInstance().loadImage(mContact.getAvatar(), settings, options, new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

					// 将背景做模糊处理
					try {
						System.out.println(loadedImage.getByteCount());
						ContactUserInfoActivity.this.backgroundImg = new WeakReference<Bitmap>(loadedImage);
						// The background is a box-blurred copy of the avatar. Any exception here
						// is only logged, and the previous background stays.
						Drawable bg = BitmapUtil.BitmapToDrawable(BitmapUtil.BoxBlurFilter(ContactUserInfoActivity.this.backgroundImg.get()), getResources());
						contactUserInfoBG.setBackgroundDrawable(bg);
						// 给人像设置参数
						headIconCiv.setImageBitmap(loadedImage);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					// A failed load is only logged; the head icon and background keep their
					// earlier state.
					Log.e(LOG_TAG, "head image cannot get;failReason:" + failReason.toString());
				}
			});

		}
		if (mContact.getName() != null) {
			((TextView) findViewById(R.id.tv_name)).setText(mContact.getName());
		}
		// Gender 0 shows the woman icon and 1 shows the man icon; any other value leaves the icon
		// unchanged.
		if (mContact.getGender() == 0) {
			((ImageView) findViewById(R.id.iv_sex)).setImageResource(R.drawable.contact_ico_personal_woman);
		} else if (1 == mContact.getGender()) {
			((ImageView) findViewById(R.id.iv_sex)).setImageResource(R.drawable.contact_ico_personal_man);
		}
		TextView tv_contactId=(TextView) findViewById(R.id.tv_contactId);
		if (mContact.getOkayId() != null) {
			tv_contactId.setText(mContact.getOkayId() + "");
		}
		
		// Called last because it depends on isSelf, which is set above.
		setBottomView();

	}

	/**
	 * Shows one bar or none. Bar 2 is for a non-friend opened with the request type, bar 3 for
	 * other non-friends, bar 1 for ISFRIEND_YES, and none for the user's own profile. The friend
	 * checks run before isSelf, so a self profile with ISFRIEND_YES gets bar 1. A non-self state
	 * other than NO or YES leaves the bars unchanged.
	 */
	private void setBottomView() {
		//是否为好友，加好友状态判断，联系人类型判断
		LinearLayout bottom1 = (LinearLayout) findViewById(R.id.ll_bottom_container1);
		LinearLayout bottom2 = (LinearLayout) findViewById(R.id.ll_bottom_container2);
		LinearLayout bottom3 = (LinearLayout) findViewById(R.id.ll_bottom_container3);
		if (mContact.getIsFriend() == Constant.Contact.ISFRIEND_NO && !isSelf) {
			if ("add_friend_type_for_request".equals(type)) {
				if (bottom3.getVisibility() != View.GONE) {
					bottom3.setVisibility(View.GONE);
				}
				if (bottom1.getVisibility() != View.GONE) {
					bottom1.setVisibility(View.GONE);
				}
				if (bottom2.getVisibility() != View.VISIBLE) {
					bottom2.setVisibility(View.VISIBLE);
				}
			} else if ("add_friend_type_for_search".equals(type) || mContact.getIsFriend() == Constant.Contact.ISFRIEND_NO) {

				if (bottom2.getVisibility() != View.GONE) {
					bottom2.setVisibility(View.GONE);
				}
				if (bottom1.getVisibility() != View.GONE) {
					bottom1.setVisibility(View.GONE);
				}
				if (bottom3.getVisibility() != View.VISIBLE) {
					bottom3.setVisibility(View.VISIBLE);
				}

			}
		} else if (Constant.Contact.ISFRIEND_YES == mContact.getIsFriend()) {
			if (bottom2.getVisibility() != View.GONE) {
				bottom2.setVisibility(View.GONE);
			}
			if (bottom3.getVisibility() != View.GONE) {
				bottom3.setVisibility(View.GONE);
			}
			if (bottom1.getVisibility() != View.VISIBLE) {
				bottom1.setVisibility(View.VISIBLE);
			}

		} else if (isSelf) {
			// The self profile also hides view5, besides all three bars.
			findViewById(R.id.view5).setVisibility(View.GONE);
			if (bottom2.getVisibility() != View.GONE) {
				bottom2.setVisibility(View.GONE);
			}
			if (bottom3.getVisibility() != View.GONE) {
				bottom3.setVisibility(View.GONE);
			}
			if (bottom1.getVisibility() != View.GONE) {
				bottom1.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Inflates the menu, wires its report and delete entries, and returns the delete entry's width
	 * for delContact's offset.
	 */
	@SuppressLint("InflateParams")
	private int initPopWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.userinfo_pop_window, null, false);
		popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// A non-null background together with outside touch lets a tap outside the popup dismiss
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		view.findViewById(R.id.contact_userinfo_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				Intent intent = new Intent(ContactUserInfoActivity.this, MsgComplaintActivity.class);
				// Passed as a primitive long, so getOkayId must be non-null here.
				intent.putExtra(MsgComplaintActivity.EXTRA_OKAY_ID, mContact.getOkayId().longValue());
				intent.putExtra(MsgComplaintActivity.EXTRA_NAME, mContact.getName());
				startActivity(intent);
			}
		});
		view.findViewById(R.id.contact_userinfo_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				alertDlg = new AlertDialog.Builder(ContactUserInfoActivity.this).setMessage(String.format(getString(R.string.del_contact_alert), mContact.getName())).setPositiveButton(getString(R.string.agree), new android.content.DialogInterface.OnClickListener() {

					//删除联系人
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadingdialog.show();
						// The stored user's uid is parsed with Long.valueOf to build the server
						// delete request.
						XXTUser user = UserStoreUtil.getXXTUser(ContactUserInfoActivity.this);
						contactService.contactDeleteById(Long.valueOf(user.getUid()), mContact.getOkayId(), new HttpExecuteService.HttpResultInterface() {

							@Override
							public void execute(JSONObject obj) {
								try {
									String code = obj.getString("code");
									// On code "0" the contact is removed from local storage, the
									// chat conversation is deleted and the Easemob contact is
									// removed. An Easemob failure is only logged, and the page
									// still closes.
									if ("0".equals(code)) {
										contactService.deleteById(mContact.getOkayId());
										EMChatManager.getInstance().deleteConversation("okay" + mContact.getEasemobId());
										try {
											EMContactManager.getInstance().deleteContact("okay" + mContact.getEasemobId());//调用环信SDK的删除联系人的方法
										} catch (EaseMobException e1) {
											e1.printStackTrace();
										}
										loadingdialog.dismiss();
										alertDlg.dismiss();
										// Gives the calling activity RESULT_USERINFO before
										// finishing.
										setResult(Constant.IntentCode.RESULT_USERINFO); // 取消删除联系人的界面
										finish();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void error(String msg) {
								// On a request error both dialogs close and the profile stays
								// open.
								loadingdialog.dismiss();
								alertDlg.dismiss();
							}
						});

					}

				}).setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				}).create();
				alertDlg.show();

			}
		});
		return view.findViewById(R.id.contact_userinfo_delete).getWidth();

	}

	public void back(View view) {
		finish();
	}

	/**
	 * Toggles the menu. It does nothing for non-friends or for the user's own profile, the same
	 * cases that hide the icon.
	 */
	public void delContact(View v) {
		if (mContact.getIsFriend() == Constant.Contact.ISFRIEND_NO || getIntent().getBooleanExtra("self", false)) {
			return;
		}

		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return;
		} else {
			int width = initPopWindow();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The x offset is the screen width minus the returned width; for example, 1080 - 200 =
			// 880.
			int x = dm.widthPixels - width;
			popupWindow.showAsDropDown(findViewById(R.id.iv_del_contact), x, 0);
		}
	}

	/**
	 * A null contact closes the page. Otherwise both branches open the chat with userId set to
	 * "okay" plus the Easemob id.
	 */
	public void toPrivateChat(View view) {
		if (mContact == null) {
			finish();
		} else {
			Intent intent = new Intent(ContactUserInfoActivity.this, MsgChatActivity.class);
			if (mContact.getType() == 2) {
				intent.putExtra("userId", "okay" + mContact.getEasemobId());
			} else {
				intent.putExtra("userId", "okay" + mContact.getEasemobId());
			}
			startActivity(intent);
		}
	}

	/**
	 * Retargets this activity's own intent, with all its extras including "contact", to
	 * ContactSendRequestActivity.
	 */
	public void addFriendForSearch(View v) {
		Intent in = getIntent();
		in.setClass(this, ContactSendRequestActivity.class);
		startActivity(in);
	}

	/**
	 * Accepts the request from the "request" extra. optInt defaults to 1, so a missing code counts
	 * as failure. On 0 it updates the local contact and request state, shows a toast and finishes.
	 * Any exception, such as a missing extra, is caught and logged.
	 */
	public void addFriendForRequest(View v) {
		final Request re = (Request) getIntent().getSerializableExtra("request");
		try {
			if (CommonUtils.isNetWorkConnected(this)) {
				contactService.Accept(re.getId(), Constant.Request.STATE_ACCEPT, re.getOkyId(), new HttpExecuteService.HttpResultInterface() {
					@Override
					public void execute(JSONObject obj) {
						if (obj.optInt("code", 1) == 0) {
							contactService.updateContact(re.getOkyId());
							contactService.updateRequest(re.getId(), Constant.Request.STATE_ACCEPT);
							Toast.makeText(ContactUserInfoActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
							ContactUserInfoActivity.this.finish();
						}
					}

					@Override
					public void error(String msg) {

					}
				});
			} else {
				Toast.makeText(this, getResources().getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void refuseFriendForRequest(View v) {

		if (CommonUtils.isNetWorkConnected(this)) {
			final Request re = (Request) getIntent().getSerializableExtra("request");
			// The same Accept call with STATE_REJECT. On success only the local request state
			// changes; no contact is updated.
			contactService.Accept(re.getId(), Constant.Request.STATE_REJECT, re.getOkyId(), new HttpExecuteService.HttpResultInterface() {

				@Override
				public void execute(JSONObject obj) {

					try {
						if (obj.optInt("code", 1) == 0) {
							contactService.updateRequest(re.getId(), Constant.Request.STATE_REJECT);
							Toast.makeText(ContactUserInfoActivity.this, "操作成功！", Toast.LENGTH_SHORT).show();
							ContactUserInfoActivity.this.finish();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void error(String msg) {

				}
			});
		} else {
			Toast.makeText(this, getResources().getString(R.string.connect_failuer_toast), Toast.LENGTH_SHORT).show();

		}
	}

	public void sendMessage(View v) {

		// Finishes any open chat activity through its static instance before opening a new one,
		// then closes this page.
		if (MsgChatActivity.activityInstance != null) {
			MsgChatActivity.activityInstance.finish();
		}

		Intent intent = new Intent(ContactUserInfoActivity.this, MsgChatActivity.class);
		intent.putExtra("userId", "okay" + mContact.getEasemobId());
		startActivity(intent);
		this.finish();
	}

	/**
	 * 释放内存
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels requests carrying Tag, then drops the image references and clears the background
		// drawable.
		if (contactService != null) {
			contactService.cancel(Tag);
		}
		if (backgroundImg != null) {
			backgroundImg = null;
		}
		if (options != null) {
			options = null;
		}
		if (contactUserInfoBG != null) {
			contactUserInfoBG.setBackgroundDrawable(null);
		}
	}

	/**
	 * Fetches fresh contact data, keeps the isFriend value already held instead of the server's,
	 * saves it locally and redraws on the UI thread.
	 */
	private void updateContact() {

		okayId = mContact.getOkayId();

		contactService.searchContactInfo(okayId, 1L, new HttpExecuteService.HttpResultInterface() {

			@Override
			public void execute(JSONObject obj) {
				try {
					String code = obj.getString("code");
					if ("0".equals(code)) {
						ArrayList<Contact> list = ContactServiceImpl.parseJsonForContact(obj);
						if (list != null && list.size() > 0) {

							int isFriend = mContact.getIsFriend();
							mContact = list.get(0);
							mContact.setIsFriend(isFriend);

							contactService.updateContact(mContact);
							ContactUserInfoActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									initView();

								}
							});

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void error(String msg) {

			}
		});
	}

}
