/*
 * Shows the offline videos whose download is completed. refresh reads entries with a true
 * Completed flag, newest Time first, and parses each entry's ext JSON into a StudyCenter for the
 * adapter. Tapping a row opens its detail screen through NavigationUtil. A long press confirms by
 * video name, then deletes the download and the database row keyed by the video's md5 before
 * reloading. A broadcast receiver, registered in onCreate and unregistered in onDestroy, reloads
 * the list on TYPE_COMPLETE, so newly finished downloads appear.
 */
package cn.drasato.xxt.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.StudyItemAdapter;
import cn.drasato.xxt.db.DBUtils;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.db.OffLineFileEntityDao;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.services.DownloadManager;
import cn.drasato.xxt.download.utils.DownloadUtils;
import cn.drasato.xxt.utils.NavigationUtil;
import cn.drasato.xxt.view.XDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists offline videos whose download is completed.
 */
public class studyOnlineFrament extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private StudyItemAdapter courserAdapter;
	private OffLineFileEntityDao offLineFileDao;
	/**
	 * Holds parsed StudyCenter objects rather than database entities; row positions index this
	 * list, so an entry skipped during parsing shifts later positions relative to the query
	 * result.
	 */
	private List<StudyCenter> list = new ArrayList<StudyCenter>();
	private MyReceiver mReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.study_my_offline_perform,
				container, false);
		// Kept local because only the click and long-click wiring below uses the list view; the
		// receiver only reloads data.
		ListView lv_perform = (ListView) view.findViewById(R.id.lv_perform);
		offLineFileDao = DBUtils.getOffLineFileEntityDao(getActivity());
		courserAdapter = new StudyItemAdapter(getActivity(), list);
		lv_perform.setAdapter(courserAdapter);

		refresh();
		lv_perform.setOnItemClickListener(this);
		lv_perform.setOnItemLongClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		// position indexes list, which is in the same order the adapter displays.
		NavigationUtil.toDetailVieo(getActivity(), list.get(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View itemView,
			final int position, long id) {

		final XDialog dialog = XDialog.buildPhotoDialog(getActivity(),
				R.layout.alert_dialog, new int[] { R.id.btn_cancel,
						R.id.btn_ok, });
		((Button) dialog.findViewById(R.id.btn_cancel)).setText("取消");
		((Button) dialog.findViewById(R.id.btn_ok)).setText("确定");
		TextView tv = ((TextView) dialog.findViewById(R.id.alert_message));
		// The prompt quotes the video name of the long-pressed row.
		tv.setText("你确定删除\"" + list.get(position).getVideoName() + "\"?");

		dialog.setOnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.btn_cancel:
					dialog.dismiss();
					break;
				case R.id.btn_ok:
					dialog.dismiss();
					DownloadUtils.DeleteDownload(getActivity(),
							list.get(position));
					// Removes the row whose primary key equals the video's md5.
					offLineFileDao.deleteByKey(list.get(position).getVideoMd5());
					refresh();
					break;
				}
			}
		});
		dialog.show();
		return true;

	}

	private void refresh() {
		list.clear();
		// Completed entries only, sorted by Time descending.
		List<OffLineFileEntity> lists = offLineFileDao
				.queryBuilder()
				.where(OffLineFileEntityDao.Properties.Completed.eq(true))
				.orderDesc(OffLineFileEntityDao.Properties.Time).build().list();
		for (int i = 0; i < lists.size(); i++) {
			OffLineFileEntity entity = lists.get(i);
			String jsonstr = entity.getExt();
			try {
				// The entity's ext string is parsed as JSON; any exception, such as a
				// JSONException on malformed text, drops that entity from the list and the loop
				// carries on.
				StudyCenter studyCenter = new StudyCenter(
						new JSONObject(jsonstr));
				list.add(studyCenter);
			} catch (Exception e) {
				// entries that cannot be parsed are skipped
			}
		}

		courserAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered against the host activity, so it stays active until onDestroy unregisters it.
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

			// Of all the download broadcast types, only TYPE_COMPLETE is acted on here; a finished
			// download is re-queried so it shows up in this list.
			if (intent != null
					&& intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD)) {
				// event type of the download broadcast
				int type = intent.getIntExtra("type", -1);
				switch (type) {

				case DownloadManager.TYPE_COMPLETE: {
					refresh();
				}
					break;

				}
			}
		}
	}
}
