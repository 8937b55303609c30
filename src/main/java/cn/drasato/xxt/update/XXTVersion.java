/*
 * Holds one version record parsed from the server's update JSON. needUpdate is worked out once, at
 * parse time, by comparing the version code with the installed app's.
 */
package cn.drasato.xxt.update;

import android.content.Context;

import org.json.JSONObject;

public final class XXTVersion {
	private boolean needUpdate;
	private String versionName;
	private int versionCode;
	private String url;

	public static XXTVersion CreateByJson(Context context, JSONObject json) {
		XXTVersion ret = null;
		// A missing or JSON-null object gives null. Missing fields become an empty string or 0
		// through optString and optInt.
		if (json != null && json != JSONObject.NULL) {
			ret = new XXTVersion();
			ret.versionName = json.optString("version_name");
			ret.versionCode = json.optInt("version_code");
			ret.url=json.optString("url");
			ret.needUpdate = UpdateUtil.needUpadte(context,ret.versionCode);
		}

		return ret;
	}

	public final boolean isNeedUpdate() {
		return needUpdate;
	}

	public final String getVersionName() {
		return versionName;
	}

	public final int getVersioncode() {
		return versionCode;
	}

	public final String getUpdateUrl() {
		return url;
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("XXTVersion [");
		sb.append("needUpdate=").append(needUpdate).append(", name=")
				.append(versionName).append(", code=").append(versionCode)
				.append(", updateUrl=").append(url).append("]");
		return sb.toString();
	}

}
