/*
 * Reacts to a broadcast by looking up the download whose id UpdateConfig stored, and reads that
 * download's local file path only if it finished successfully. hasAppSignature then parses the APK
 * on disk. It checks that the package name is this app's and that the signatures equal the
 * installed app's. Only when both hold does onReceive open the package installer on the download's
 * content URI. UpdateUtil.Update must have saved the id first; with the stored default of -1 the
 * query matches no row and nothing happens.
 */
package cn.drasato.xxt.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;

//安装apk
public class DownloadReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DownloadManager.Query query = new DownloadManager.Query();
		// The id is the one UpdateUtil.Update saved when it enqueued the APK; only that single
		// download is queried.
		long[] ids = { UpdateConfig.getInstance(context).getDownloadId() };
		query.setFilterById(ids);
		query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
		DownloadManager dm = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = dm.query(query);
		if (cursor != null) {
			String mimeType;
			String path;
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				// The APK is in the app's own external files dir (UpdateUtil), so the local URI is
				// a file URI whose path can be read.
				path = Uri.parse(path).getPath();
				mimeType = cursor.getString(cursor
						.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				// A null path, an unparsable file or any signature mismatch skips the install
				// silently.
				if (hasAppSignature(context, path)) {
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					install.setDataAndType(dm.getUriForDownloadedFile(ids[0]),
							"application/vnd.android.package-archive");
					context.startActivity(install);
				}
			}
			cursor.close();
		}
	}

	private static boolean hasAppSignature(Context context, String path) {
		if (path == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path,
				PackageManager.GET_SIGNATURES);
		// The archive must parse, carry signatures and declare this app's own package name before
		// any comparison is made.
		if (archive == null || archive.signatures == null
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals matches the two signature arrays element by element and in order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

}
