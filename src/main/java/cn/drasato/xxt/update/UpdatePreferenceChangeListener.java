/*
 * Watches the update preferences and, when the need_update key changes, writes the new value back
 * through UpdateConfig.setNeedUpdate; every other key is ignored.
 */
package cn.drasato.xxt.update;

import android.content.SharedPreferences;

/**
 * 本地修改更新monitor
 */
public class UpdatePreferenceChangeListener implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private UpdateConfig config;

	public UpdatePreferenceChangeListener(UpdateConfig up) {
		this.config = up;
	}

	@Override
	public final void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if ("need_update".equals(key) && config != null) {
			config.setNeedUpdate(sharedPreferences.getBoolean(key, false));
		}
	}
}
