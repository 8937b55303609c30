/*
 * Shows a fixed list of six notice sources for the stored user, each tagged with a src code from 0
 * to 5: the school, the platform, three directors-area names, and the grade plus class. init
 * builds the list from the user returned by UserStoreUtil, and onCreate then wraps it in the inner
 * adapter. The adapter inflates each row, fills in its name and head image from the src code, and
 * on tap opens MsgNoteDetailsActivity with that row's src and name. Both the back button and the
 * system back key start MainActivity and finish this screen.
 */
package cn.drasato.xxt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.utils.NoteUtils;
import cn.drasato.xxt.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息-通讯录 学校
 */
public class ContactNoticeActivity extends BaseActivity {

	private ListView contactNoticeList;
	private LayoutInflater layoutInflater;
	private ContactNoticeAdapter adapter;
	/**
	 * Built only once, by init; the adapter is given this same list object, so init has to run
	 * before the adapter is created.
	 */
	public List<Note> list;// src 0：学校 1：优课 2：主管领导 3：教务老师 4：班主任（辅导员） 5：班级
	/**
	 * Row layout id, assigned by the adapter's constructor rather than here, and read by getView
	 * when it inflates a row.
	 */
	private int res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_notice);
		contactNoticeList = (ListView) findViewById(R.id.con_notice_list);

		// init must come first: list is null until it runs, and the adapter below takes the list.
		init();
		adapter = new ContactNoticeAdapter(ContactNoticeActivity.this, R.layout.item_note_list, list);
		contactNoticeList.setAdapter(adapter);
	}

	protected void onResume() {
		super.onResume();
		// Only redraws the rows. The list is not rebuilt here, so changes to the stored user after
		// onCreate do not show until the activity is created again.
		adapter.notifyDataSetChanged();
	}

	public void init() {
		list = new ArrayList<Note>();

		XXTUser user = UserStoreUtil.getXXTUser(this);
		Note note1 = new Note();
		note1.setNoteName(user.getSchoolName());
		note1.setSrc(0);
		list.add(note1);

		Note note2 = new Note();
		note2.setNoteName(getResources().getString(R.string.okay_platform));
		note2.setSrc(1);
		list.add(note2);

		Note note3 = new Note();
		// The directors-area map is read with the keys "3", "2" and "1", which give src 2, 3 and 4
		// in that order. A key missing from the map gives a null name for its row.
		note3.setNoteName(user.getDirectorsAreaName().get("3"));
		note3.setSrc(2);
		list.add(note3);

		Note note4 = new Note();
		note4.setNoteName(user.getDirectorsAreaName().get("2"));
		note4.setSrc(3);
		list.add(note4);

		Note note5 = new Note();
		note5.setNoteName(user.getDirectorsAreaName().get("1"));
		note5.setSrc(4);
		list.add(note5);

		Note note6 = new Note();
		String className = user.getClassName();
		// The class letter is appended only when it is missing: for example "3" becomes "3" plus
		// the letter, while a name that already contains it is left as it is. A null class name
		// skips this step.
		if (className != null && !className.contains(getString(R.string.class_letter))) {
			className += getString(R.string.class_letter);
		}
		note6.setNoteName(user.getGradeName() + className);
		note6.setSrc(5);
		list.add(note6);
	}

	class ContactNoticeAdapter extends ArrayAdapter<Note> {

		public ContactNoticeAdapter(Context context, int resource, List<Note> objects) {
			// The super constructor gets -1 instead of a layout, because getView below inflates
			// res itself and never asks the super class to build a view.
			super(context, -1, objects);
			res = resource;
			layoutInflater = LayoutInflater.from(context);
		}

		/**
		 * These four overrides only pass the call through to ArrayAdapter, so counting and item
		 * lookup run on the list given to the constructor.
		 */
		@Override
		public int getCount() {
			return super.getCount();
		}

		@Override
		public Note getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public int getPosition(Note item) {
			return super.getPosition(item);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// A recycled row is reused as it is, so every field set below has to be set again
				// for each position.
				convertView = layoutInflater.inflate(res, null);
			}

			TextView noteName = (TextView) convertView.findViewById(R.id.con_search_username);
			ImageView subject = (ImageView) convertView.findViewById(R.id.con_search_subject);
			CircleImageView headCiv = (CircleImageView) convertView.findViewById(R.id.con_search_user_icon);
			LinearLayout noteItemLl = (LinearLayout) convertView.findViewById(R.id.ll_note_item);
			Note note = getItem(position);

			// A new listener is attached on every bind. It reads the item at click time through
			// the captured final position, so a recycled row opens the note it currently shows.
			noteItemLl.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ContactNoticeActivity.this, MsgNoteDetailsActivity.class);
					intent.putExtra("src", getItem(position).getSrc());
					intent.putExtra("name", getItem(position).getNoteName());
					startActivity(intent);
				}
			});

			if (note != null) {
				noteName.setText(note.getNoteName());
				// The subject icon in the shared row layout is hidden for every entry on this
				// screen.
				subject.setVisibility(View.GONE);

				// The head image is chosen from the src code, so the first row (src 0) gets the
				// school image and the last row (src 5) gets the class image.
				NoteUtils.setHeadImg(headCiv, note.getSrc(), ContactNoticeActivity.this);
			}

			return convertView;
		}
	}

	/**
	 * 处理返回按钮
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Starts MainActivity explicitly and finishes, instead of just popping back to whatever
		// screen came before.
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 当退格键被触发时，则进行返回操作
	 */
	public void onBackPressed() {
		// super.onBackPressed is not called, so the default back handling never runs; the key
		// behaves exactly like the back button.
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

}
