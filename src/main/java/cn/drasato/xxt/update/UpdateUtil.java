/*
 * Handles downloads and version checks for the update flow. A version's URL is enqueued with the
 * system DownloadManager, and the returned id is stored in UpdateConfig. DownloadReceiver later
 * uses that id to find the finished file. A version code from the server is compared with the
 * installed package's code to decide whether an update is needed.
 */
package cn.drasato.xxt.update;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

/**
 * 升级
 */
public class UpdateUtil {

	public static void NotShowDialog(Context context) {
		UpdateConfig config = UpdateConfig.getInstance(context);
		config.setNotShowDialog();
	}

	public static void Update(Context context, XXTVersion version) {
		// 下载新版本apk并记录下载id
		long downloadId = downloadApp(context, version.getUpdateUrl());
		// This overwrites any earlier id, so only the latest download is checked and installed.
		UpdateConfig.getInstance(context).setDownloadId(downloadId);

	}

	public static long downloadApp(Context context, String downloadUrl) {
		Uri uri = Uri.parse(downloadUrl);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		// Wi-Fi only and no roaming, so on mobile data the download waits in the queue.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setAllowedOverRoaming(false);
		// 存到应用自己的外部文件目录，DownloadReceiver 从那里读出签名
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment());
		// set the mime type by hand
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The type comes from the URL's file extension; an unknown extension gives null.
		String mimeType = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap
				.getFileExtensionFromUrl(downloadUrl));
		request.setMimeType(mimeType);

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setVisibleInDownloadsUi(true);
		final DownloadManager manager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.enqueue(request);
	}

	public static boolean needUpadte(Context context, int versionCode) {
		if (versionCode >= 0) {
			int appCode = getVersionCode(context);
			// The comparison is strict: remote 12 against installed 11 is true, equal codes are
			// false, and a negative remote code never counts as an update.
			if (versionCode > appCode) {
				return true;
			}
		}
		return false;
	}

	private static int getVersionCode(Context context) {
		// 1 is kept as the installed code when the package lookup fails.
		int code = 1;
		try {
			code = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.i("Utils", "getVersionCode", e);
		}
		return code;
	}

}
