/*
 * Wraps one private SharedPreferences file that holds the update state: the last check time, a
 * need-update flag, the pending APK download id and whether the update dialog may be shown.
 * getInstance builds the single instance on its first call. That call's context opens the file and
 * registers an UpdatePreferenceChangeListener on it, and later calls ignore their context. Every
 * setter writes with commit, so the value is stored before it returns.
 */
package cn.drasato.xxt.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 更新配置参数
 */
public final class UpdateConfig {
	private static UpdateConfig _instance;

	/**
	 * SharedPreferences holds its listeners only weakly, so this field supplies the strong
	 * reference that keeps the registration alive.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener changeListener;
	private SharedPreferences preferences;

	public static UpdateConfig getInstance(Context context) {
		if (_instance == null) {
			_instance = new UpdateConfig();
			_instance.preferences = context.getSharedPreferences("note_update",
					Context.MODE_PRIVATE);
			_instance.changeListener = new UpdatePreferenceChangeListener(
					_instance);
			_instance.preferences
					.registerOnSharedPreferenceChangeListener(_instance.changeListener);

		}
		return _instance;
	}

	private UpdateConfig() {
	}

	/**
	 * 设置检查更新时间 保存在本地
	 * 
	 * @param time
	 */
	public final void setUpadteTime(long time) {
		preferences.edit().putLong("update_time", time).commit();
	}

	/**
	 * 检查更新时间
	 */
	public final boolean isUpdateTimeExpired() {
		long last = preferences.getLong("update_time", 0);
		long cur = System.currentTimeMillis();
		long elapsed = cur - last;
		// One day is 86,400,000 ms. For example, a last check at 1,000 and a current time of
		// 86,401,000 is exactly one day and counts as expired. A negative gap, as after the clock
		// moved back, counts as expired too.
		if (elapsed < 0 || elapsed >= (1000 * 60 * 60 * 24)) {
			return true;
		}
		return false;
	}

	/**
	 * 设置更新
	 * 
	 * @param value
	 */
	public final void setNeedUpdate(boolean value) {
		preferences.edit().putBoolean("need_update", value).commit();
	}

	/**
	 * 是否需要更新
	 * 
	 * @return true 需要更新
	 */
	public final boolean isNeedUpdate() {
		return preferences.getBoolean("need_update", false);
	}

	/**
	 * 设置要更新到版本
	 * 
	 * @param downloadId
	 *            apk在download 的id号
	 */
	public final void setDownloadId(long downloadId) {
		preferences.edit().putLong("download_id", downloadId).commit();
	}

	/**
	 * 得到apk在download id
	 * 
	 * @return 返回id号
	 */
	public final long getDownloadId() {
		// -1 is returned when no download has been recorded yet.
		return preferences.getLong("download_id", -1);
	}

	/**
	 * 是否显示更新Dialog
	 */
	public final boolean isShowDialog() {
		return preferences.getBoolean("show_dialog", true);
	}

	/**
	 * 不再显示
	 */
	public final void setNotShowDialog() {
		preferences.edit().putBoolean("show_dialog", false).commit();
	}
}
