/*
 * Builds a user's push tag set and registers it with JPush, retrying after a timeout. getJPushTags
 * turns the user's area map, school, grade and class into an ordered tag set. setJPushTags sends
 * that set with no alias. The shared callback cancels a pending retry on success. On code 6002
 * with a network, it schedules a Task that resends the same tags 60 seconds later through the same
 * callback, so retries repeat until another code comes back.
 */
package cn.drasato.xxt.utils;

import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.drasato.xxt.ApplicationContext;
import cn.drasato.xxt.XXTUser;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class JPushUtils {

	private static final int MSG_SET_TAGS = 1002;
	private static String TAG = "JPushUtils";
	/**
	 * Holds the latest retry timer; success cancels it, and each timeout replaces it with a new
	 * Timer.
	 */
	private static Timer timer;

	public static void setJPushTags(Set<String> tagSet) {
		StringBuilder sb = new StringBuilder();
		if (tagSet != null) {
			for (String str : tagSet) {
				// Each tag is followed by a comma, so {a, b} is logged as a,b, and this string is
				// used only for the log.
				sb.append(str + ",");
			}
		}
		LogUtils.i(TAG, "set JPush tags:\t" + sb.toString());
		JPushInterface.setAliasAndTags(ApplicationContext.getInstance(), null,
				tagSet, mTagsCallback);
	}

	private static final TagAliasCallback mTagsCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				LogUtils.i(TAG, logs);
				if (timer != null) {
					timer.cancel();
				}
				break;

			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				LogUtils.i(TAG, logs);

				if (CommonUtils.isNetWorkConnected(ApplicationContext
						.getInstance())) {
					timer = new Timer();
					timer.schedule(new Task(tags), 1000 * 60);
				} else {
					Log.i(TAG, "No network");
				}
				break;

			default:
				logs = "Failed with errorCode = " + code;
				LogUtils.e(TAG, logs);
			}

		}

	};

	static class Task extends TimerTask {

		private Set<String> tags;

		public Task(Set<String> tags) {

			this.tags = tags;
		}

		@Override
		public void run() {
			JPushInterface.setAliasAndTags(ApplicationContext.getInstance(),
					null, tags, mTagsCallback);
		}
	}

	public static Set<String> getJPushTags(XXTUser xxtUser) {

		// A LinkedHashSet keeps the insertion order below and drops a repeated value, such as a
		// city name equal to the area name.
		Set<String> tagSet = new LinkedHashSet<String>();
		tagSet.add("家长");
		tagSet.add("学生家长");
		HashMap<String, String> directorsAreaName = xxtUser
				.getDirectorsAreaName();

		String province = null;
		String city = null;
		String area = null;
		if (directorsAreaName != null && directorsAreaName.size() > 0) {
			// Keys "1", "2" and "3" are read as province, city and area; a missing key or an empty
			// value adds no tag.
			province = directorsAreaName.get(String.valueOf(1));
			city = directorsAreaName.get(String.valueOf(2));
			area = directorsAreaName.get(String.valueOf(3));
		} else {
			// 该用户没有教务出错
			LogUtils.e(TAG, "login data error:cannot get directors area name!");
		}

		if (!TextUtils.isEmpty(province))
			tagSet.add(province);
		if (!TextUtils.isEmpty(city))
			tagSet.add(city);
		if (!TextUtils.isEmpty(area))
			tagSet.add(area);
		if (!TextUtils.isEmpty(xxtUser.getSchoolName()))
			tagSet.add(xxtUser.getSchoolName());
		if (!TextUtils.isEmpty(xxtUser.getGradeName()))
			tagSet.add(xxtUser.getGradeName());
		// The class name is added only for org type "4" and the class number only for org type
		// "2", so at most one of them becomes a tag. The literal text "null" counts as absent.
		if (!TextUtils.isEmpty(xxtUser.getClassName())
				&& !xxtUser.getClassName().equals("null")&&"4".equals(xxtUser.getOrgType()))
			tagSet.add(xxtUser.getClassName());
		if (!TextUtils.isEmpty(xxtUser.getClassNumber())
				&& !xxtUser.getClassNumber().equals("null")&&"2".equals(xxtUser.getOrgType()))
			tagSet.add(xxtUser.getClassNumber());

		return tagSet;
	}

}
