/*
 * Checks in the background for a newer app version, started only through checkUpdateNow.
 * doInBackground fetches URL.UPDATE_INFO over HTTP, reads the body as UTF-8 and turns the JSON
 * into an XXTVersion. Building that object also compares the remote version code with the
 * installed one. Any failure or a blank body yields null. Back on the UI thread, onPostExecute
 * shows a dialog only when the result needs an update. The dialog's positive button passes the
 * version to UpdateUtil.Update to download the APK.
 */
package cn.drasato.xxt.update;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import cn.drasato.xxt.download.http.AndroidHttpClient;
import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.utils.StringUtils;
import cn.drasato.xxt.view.AlertDialog;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONObject;

public class UpdateTask extends AsyncTask<Void, Void, XXTVersion> {

	private Context context;

	private boolean manualCheck;

	private UpdateTask(Context context, boolean manualCheck) {
		this.context = context;
		this.manualCheck = manualCheck;
	}

	/**
	 * Runs no check at all and always reports false.
	 */
	public static boolean checkUpdate(Context context) {
		return false;
	}

	public static void checkUpdateNow(Context context) {
		// Only entry point that runs the task; onPostExecute offers a newer version.
		new UpdateTask(context, true).execute();
	}

	private final String updateInfoUrl = URL.UPDATE_INFO;

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected XXTVersion doInBackground(final Void... params) {
		AndroidHttpClient client;
		try {
			client = AndroidHttpClient.newInstance("update");
			HttpGet httpGet = new HttpGet(updateInfoUrl);
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream inStream = entity.getContent();
			String result = InputStreamUtil.InputStreamTOString(inStream,
					"utf-8");
			// A blank body means there is no version info, so the method falls through to return
			// null.
			if (!StringUtils.isBlank(result)) {
				JSONObject js = new JSONObject(result);
				XXTVersion ret = XXTVersion.CreateByJson(context, js);
				client.close();

				return ret;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(final XXTVersion result) {
		super.onPostExecute(result);
		// 有新版本时询问是否下载
		if (result != null && result.isNeedUpdate()) {
			// The message is the new-version text followed directly by the remote version name.
			new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.UMNewVersion) + result.getVersionName())
					.setPositiveButton(context.getString(R.string.UMUpdateNow), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							UpdateUtil.Update(context, result);
						}
					}).setNegativeButton(context.getString(R.string.UMNotNow), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

}
