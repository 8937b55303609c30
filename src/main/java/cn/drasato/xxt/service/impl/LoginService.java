/*
 * Completes login after the chat-server login succeeds. emloginSuccess saves the user and copies
 * the server's group list into the local group store. It then requests the user's contacts; on
 * success it replaces all local contacts with the returned ones, marked as friends with type 1,
 * starts push and opens the main screen. The dialog argument changes how failures end: with a
 * dialog, the error is shown and the screen stays, while without one, the error callback still
 * opens the main screen. initGroupList is called right after initContact returns, independently of
 * the contact reply.
 */
package cn.drasato.xxt.service.impl;

import android.app.Activity;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;
import cn.drasato.xxt.ApplicationContext;
import cn.drasato.xxt.Constant;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.service.ContactGroupService;
import cn.drasato.xxt.service.ContactService;
import cn.drasato.xxt.service.HttpExecuteService;
import cn.drasato.xxt.utils.JPushUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.XDialog;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {

	/**
	 * The whole login reply is passed to XXTUser as its JSON text.
	 */
	public static XXTUser loginJsonToXXTUser(JSONObject result) {
		return new XXTUser(result.toString());
	}

	/**
	 * 登入环信成功之后，保存xxtUser，初始化群组和联系人信息，跳转到MainAct
	 * 
	 * @param dialog
	 * @param contactService
	 * @param contactGroupService
	 */
	public static void emloginSuccess(final Context context,
			XXTUser xxtUser, final ContactService contactService,
			final ContactGroupService contactGroupService,final XDialog dialog) {

		UserStoreUtil.saveXXTUser(context, xxtUser) ;
		try {
			// 初始化群组列表
			List<EMGroup> groups = EMGroupManager.getInstance()
					.getGroupsFromServer();
			if (groups != null) {
				int size = groups.size();
				for (int i = 0; i < size; i++) {
					EMGroupManager.getInstance().createOrUpdateLocalGroup(
							groups.get(i));
				}
			}
			// 初始化联系人
			contactService.initContact(Long.valueOf(xxtUser.getUid()),
					new HttpExecuteService.HttpResultInterface() {

						@Override
						public void execute(JSONObject result) {
							try {
								String code = result.getString("code");
								if ("0".equals(code)) {
									// -----begin 初始化联系人------
									ArrayList<Contact> list = ContactServiceImpl
											.parseJsonForContact(result);
									// Clearing first makes the local table match the server list;
									// a reply of three contacts leaves exactly three rows.
									contactService.deleteAll();
									for (int i = 0; i < list.size(); i++) {
										list.get(i).setIsFriend(Constant.Contact.ISFRIEND_YES);
										list.get(i).setType(1);
										contactService.insertContact(list.get(i));
									}
									// -----end 初始化联系人------
								} else {
									// Without a dialog, execution falls through and still sets up
									// push and opens the main screen.
									XDialog.showError(dialog, "初始化失败！");
									// 登录界面上提示并留在登录界面；自动登录照旧进入首页
									if (dialog != null) {
										dialog.timerDismiss();
										return;
									}
								}
								if (dialog != null)
									dialog.dismiss();

								// Push is started only after the contact reply is handled, and the
								// tray keeps at most one latest notification.
								JPushInterface.init(ApplicationContext
										.getInstance());
								JPushInterface.setDebugMode(true);
								JPushInterface.resumePush(ApplicationContext
										.getInstance());
								JPushInterface
										.setLatestNotificationNumber(
												ApplicationContext
														.getInstance(), 1);

								 Set<String> tags = JPushUtils.getJPushTags(xxtUser);
						    	 JPushUtils.setJPushTags(tags);
								LogUtils.d("MainActivity", "before WelcomeAct finish "+System.currentTimeMillis());
								// The context is cast to Activity, so callers must pass one.
								NavigationUtil.toMainActivity(xxtUser, (Activity) context);
							} catch (JSONException e) {
								e.printStackTrace();
								if (dialog != null) {
									XDialog.showError(dialog, "初始化失败！");
									dialog.timerDismiss();
								}

							}
						}

						@Override
						public void error(String errMsg) {
							if (dialog != null) {
								XDialog.showError(dialog, "初始化失败！");
								dialog.timerDismiss();
							} else {
								NavigationUtil.toMainActivity(xxtUser, (Activity) context);
							}
						}
					});

			// 初始化联系群组信息
			contactGroupService.initGroupList(Long.valueOf(xxtUser.getUid()));
		} catch (Exception e) {
			e.printStackTrace();
			if (dialog != null)
				dialog.dismiss();
		}
	}
}
