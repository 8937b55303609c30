/*
 * Shows the offline files whose download is not yet completed, reading entries with a false
 * Completed flag from the database, newest Time first. Tapping a row passes its url to
 * DownloadUtils.ClickDownload. A long press asks for confirmation, then deletes both the download
 * and the database row and reloads the list. A receiver, registered in onCreate and unregistered
 * in onDestroy, listens for DownloadManager.ACTION_DOWNLOAD. Depending on the broadcast's "type"
 * extra, it restyles the row view tagged with the url, drops completed urls from the adapter, or
 * reloads the list. onCreateView wires up the list before it calls DownloadUtils.StartDownload.
 */
package cn.drasato.xxt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.OffLineFileAdapter;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.db.OffLineFileEntityDao;
import cn.drasato.xxt.download.services.DownloadManager;
import cn.drasato.xxt.download.services.DownloadStatus;
import cn.drasato.xxt.download.utils.DownloadUtils;
import cn.drasato.xxt.view.XDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists offline files whose download is not completed yet.
 */
public class StudyPerformFrament extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView lv_perform;
	private OffLineFileEntityDao offLineFileDao;
	private OffLineFileAdapter courserAdapter;
	/**
	 * Shared with the adapter; refresh clears and refills this same object, so the adapter sees
	 * new rows after notifyDataSetChanged without being rebuilt.
	 */
	private List<OffLineFileEntity> list = new ArrayList<OffLineFileEntity>();

	private MyReceiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.study_my_offline_perform,
				container, false);
		lv_perform = (ListView) view.findViewById(R.id.lv_perform);
		offLineFileDao = DBUtils.getOffLineFileEntityDao(getActivity());
		courserAdapter = new OffLineFileAdapter(getActivity(), list);
		lv_perform.setAdapter(courserAdapter);
		// Must run after offLineFileDao and courserAdapter are assigned, because refresh queries
		// the one and notifies the other.
		refresh();
		lv_perform.setOnItemClickListener(this);
		lv_perform.setOnItemLongClickListener(this);
		DownloadUtils.StartDownload(getActivity());

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		DownloadUtils.ClickDownload(getActivity(), courserAdapter.getItem(
				position).getUrl());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View itemView,
			final int position, long id) {

		// The two button ids given here are the ids the click listener below switches on.
		final XDialog dialog = XDialog.buildPhotoDialog(getActivity(),
				R.layout.alert_dialog, new int[] { R.id.btn_cancel,
						R.id.btn_ok, });
		((Button) dialog.findViewById(R.id.btn_cancel)).setText("取消");
		((Button) dialog.findViewById(R.id.btn_ok)).setText("确定");
		((TextView) dialog.findViewById(R.id.alert_message)).setText("你确定删除?");

		dialog.setOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btn_cancel:
					dialog.dismiss();
					break;
				case R.id.btn_ok:
					dialog.dismiss();
					// position is the row index captured at long-press time and is used as an
					// index into list, which holds the same rows the adapter shows.
					DownloadUtils.DeleteDownload(getActivity(),
							list.get(position));
					// The database row goes too, so the refresh that follows no longer finds the
					// entry.
					offLineFileDao.delete(list.get(position));
					refresh();
					break;
				}
			}
		});
		dialog.show();
		return true;

	}

	/**
	 * Replaces the list contents with the incomplete entries sorted by Time descending, e.g.
	 * entries with times 5, 9, 7 are shown as 9, 7, 5.
	 */
	private void refresh() {
		list.clear();
		list.addAll(offLineFileDao.queryBuilder()
				.where(OffLineFileEntityDao.Properties.Completed.eq(false))
				.orderDesc(OffLineFileEntityDao.Properties.Time).build().list());
		courserAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The receiver lives from onCreate to onDestroy, a longer span than the view's, so
		// broadcasts can arrive before onCreateView has run.
		mReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD);
		getActivity().registerReceiver(mReceiver, filter);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			handleIntent(intent);

		}

		private void handleIntent(Intent intent) {
			// lv_perform stays null until onCreateView, so updates that arrive before then are
			// ignored.
			if (lv_perform == null)
				return;

			if (intent != null
					&& intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD)) {
				// event type of the download broadcast
				int type = intent.getIntExtra("type", -1);
				switch (type) {

				case DownloadManager.TYPE_DOWNLOADING: {
					String url = intent.getStringExtra("url");
					// Finds the row whose tag equals the broadcast url; findViewWithTag returns
					// null when no current row carries that tag.
					View item = lv_perform.findViewWithTag(url);
					OffLineFileAdapter.setStatus(item, getActivity(),
							DownloadStatus.Downloading);
				}
					break;

				case DownloadManager.TYPE_PROCESS: {
					// progress update for the item tagged with the url
					String url = intent.getStringExtra("url");
					View item = lv_perform.findViewWithTag(url);
					// Each numeric extra falls back to 0 when the broadcast does not carry it.
					long speed = intent.getLongExtra(
							"process_speed", 0);
					long downloadsize = intent.getLongExtra(
							"size_download", 0);
					long totalsize = intent.getLongExtra(
							"size_total", 0);

					OffLineFileAdapter.setData(item, speed, downloadsize,
							totalsize);

				}
					break;

				case DownloadManager.TYPE_COMPLETE: {
					String url = intent.getStringExtra("url");
					// A completed url is removed straight from the adapter instead of re-querying,
					// which takes the finished file out of this list.
					if (!TextUtils.isEmpty(url)
							&& courserAdapter != null) {
						courserAdapter.remove(url);
						courserAdapter.notifyDataSetChanged();
					}
				}
					break;
				case DownloadManager.TYPE_WAIT: {
					String url = intent.getStringExtra("url");
					View item = lv_perform.findViewWithTag(url);
					OffLineFileAdapter.setStatus(item, getActivity(),
							DownloadStatus.Wating);
				}
					break;
				case DownloadManager.TYPE_ADD: {
					intent.getStringExtra("url");
					// A newly added download is shown by reloading the whole list from the
					// database.
					refresh();
				}
					break;

				case DownloadManager.TYPE_STOP: {
					String url = intent.getStringExtra("url");
					View item = lv_perform.findViewWithTag(url);
					OffLineFileAdapter.setStatus(item, getActivity(),
							DownloadStatus.Stop);
				}
					break;

				case DownloadManager.TYPE_ERROR: {
					String url = intent.getStringExtra("url");
					View item = lv_perform.findViewWithTag(url);
					OffLineFileAdapter.setStatus(item, getActivity(),
							DownloadStatus.Error);
				}
					break;

				}
			}
		}
	}
}
