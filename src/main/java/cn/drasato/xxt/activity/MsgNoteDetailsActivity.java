/*
 * Lists every stored notice from one source, chosen by the integer extra "src", under a header
 * showing that source's icon and the "name" extra. Notices are loaded once from NoteDao in
 * onCreate and shown by NoteHistoryAdapter. Tapping a row opens MsgNoteActivity with that Note
 * passed as an extra.
 */
package cn.drasato.xxt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.db.NoteDao;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.NoteUtils;
import cn.drasato.xxt.utils.StringUtils;
import cn.drasato.xxt.view.CircleImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 某一来源（学校、平台、区、市、省、班级）的全部通知
 */
public class MsgNoteDetailsActivity extends BaseActivity {

    /** 来源 0学校 1平台 2区 3市 4省 5班级 */
    private int src;
    /** 来源名称 */
    private String name;
    private List<Note> notes;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_detail);
        // -1 is used when the extra is missing, and it is still passed to NoteUtils and NoteDao as
        // is.
        src = getIntent().getIntExtra("src", -1);
        name = getIntent().getStringExtra("name");

        inflater = LayoutInflater.from(this);
        imageLoader = ImageLoader.getInstance();
        // One placeholder covers loading, an empty URI and failure, so every shown image slot has
        // a picture.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.study_default)
                .showImageForEmptyUri(R.drawable.study_default)
                .showImageOnFail(R.drawable.study_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        CircleImageView headIv = (CircleImageView) findViewById(R.id.civ_head_icon);
        NoteUtils.setHeadImg(headIv, src, this);
        TextView nameTv = (TextView) findViewById(R.id.tv_school_name);
        nameTv.setText(name);

        // Loaded only here, so the list does not change while this screen stays open. Both the
        // adapter and the click handler index into this same list.
        notes = new NoteDao(this).getNoteListBySrc(src);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new NoteHistoryAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent in = new Intent(MsgNoteDetailsActivity.this, MsgNoteActivity.class);
                // Passing a Note through putExtra requires Note to be Serializable or Parcelable.
                in.putExtra("note", notes.get(position));
                startActivity(in);
            }
        });
    }

    public void back(View v) {
        finish();
    }

    /** 通知列表：时间、标题、第一张图片 */
    private class NoteHistoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int position) {
            return notes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Views are looked up once per new row and kept in a ViewHolder tag, and recycled
                // rows reuse them.
                convertView = inflater.inflate(R.layout.item_note_history, parent, false);
                holder = new ViewHolder();
                holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
                holder.contentTv = (TextView) convertView.findViewById(R.id.tv_content);
                holder.contentIv = (ImageView) convertView.findViewById(R.id.iv_content);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Note note = notes.get(position);
            // The time is stored as text. Any failure to parse it, including null, leaves the time
            // blank instead of breaking the row.
            try {
                holder.timeTv.setText(DateUtil.showTime(Long.valueOf(note.getTime())));
            } catch (Exception e) {
                holder.timeTv.setText("");
            }
            // Without a title, the content with its HTML tags removed is shown in its place.
            if (TextUtils.isEmpty(note.getTitle())) {
                holder.contentTv.setText(StringUtils.delHTMLTag(note.getContent()));
            } else {
                holder.contentTv.setText(note.getTitle());
            }
            // Only null hides the image; an empty URL still shows the study_default placeholder
            // through the options. Visibility is set in both branches because rows are recycled.
            if (note.getImageUrl() == null) {
                holder.contentIv.setVisibility(View.GONE);
            } else {
                imageLoader.displayImage(note.getImageUrl(), holder.contentIv, options);
                holder.contentIv.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView timeTv;
        TextView contentTv;
        ImageView contentIv;
    }
}
