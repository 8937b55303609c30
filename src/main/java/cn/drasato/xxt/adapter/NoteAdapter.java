/*
 * Shows a list of letters (Note objects). Each row holds a portrait, the sender name, the issuer,
 * the title, the content with HTML tags stripped, an optional content image and a formatted time.
 * getView fills recycled rows through a ViewHolder. Tapping the portrait opens
 * MsgNoteDetailsActivity for that row's note.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.activity.MsgNoteDetailsActivity;
import cn.drasato.xxt.domain.Note;
import cn.drasato.xxt.utils.DateUtil;
import cn.drasato.xxt.utils.NoteUtils;
import cn.drasato.xxt.utils.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 信件adapter
 *
 */
@SuppressWarnings("deprecation")
public class NoteAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private List<Note> notes;
	private DisplayImageOptions options;
	private Context mContext;
	
	public NoteAdapter(Context context,List<Note> notes) {
		inflater=LayoutInflater.from(context);
		mContext=context;
		imageLoader=ImageLoader.getInstance();
		this.notes=notes;
		// The study_default drawable stands in while loading, for an empty URI and on failure, so
		// the content image always shows something once it is visible.
		options=new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.study_default)
				.showImageForEmptyUri(R.drawable.study_default)
				.showImageOnFail(R.drawable.study_default)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			// Inflating against the parent without attaching lets the row root's layout params
			// apply, and the ListView adds the row itself.
			convertView=inflater.inflate(R.layout.item_note, parent, false);
			holder=new ViewHolder();
			holder.portraitIv=(ImageView)convertView.findViewById(R.id.portrait_iv);
			holder.nameTv=(TextView)convertView.findViewById(R.id.name_tv);
			holder.issuerTv=(TextView)convertView.findViewById(R.id.issuer_tv);
			holder.titleTv=(TextView)convertView.findViewById(R.id.title_tv);
			holder.contentTv=(TextView)convertView.findViewById(R.id.content_tv);
			holder.contentIv=(ImageView)convertView.findViewById(R.id.content_iv);
			holder.timeTv=(TextView)convertView.findViewById(R.id.time_tv);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		Note note=notes.get(position);
		NoteUtils.setHeadImg(holder.portraitIv, note.getSrc(), mContext);
		holder.nameTv.setText(note.getNoteName());
		holder.issuerTv.setText(note.getIssuer());
		holder.titleTv.setText(note.getTitle());
		holder.contentTv.setText(StringUtils.delHTMLTag(note.getContent()));
		if(note.getTime()==null){
			// A note with no time is shown as DateUtil.showTime(0) rather than left blank.
			holder.timeTv.setText(DateUtil.showTime(0));
		}else{
			// Times that are not numeric show no time, so a recycled row never keeps the previous
			// note's time.
			try{
				holder.timeTv.setText(DateUtil.showTime(Long.valueOf(note.getTime())));
			}catch(Exception e){
				holder.timeTv.setText("");
			}
		}
		String imgUrl=note.getImageUrl();
		// Only a null URL hides the image. An empty string still goes through the loader, which
		// then shows study_default as its empty-URI image.
		if(imgUrl==null){
			if(holder.contentIv.getVisibility()!=View.GONE){
				holder.contentIv.setVisibility(View.GONE);
			}
		} else {
			imageLoader.displayImage(imgUrl, holder.contentIv, options);
			// Visibility is set again because a recycled row may have been hidden for a previous
			// note that had no image.
			holder.contentIv.setVisibility(View.VISIBLE);
		}
		/**跳转到信件详情*/
		showNoteDetail(holder.portraitIv, position);
		return convertView;
	}

	static class ViewHolder{
		ImageView portraitIv;
		TextView nameTv;
		TextView issuerTv;
		TextView titleTv;
		TextView contentTv;
		ImageView contentIv;
		TextView timeTv;
	}
	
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}
	
	/**
	 * The listener is set again on each getView, so a recycled portrait opens the note at its
	 * current position, not the one it first showed.
	 */
	private void showNoteDetail(View v, final int position){
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/**跳转到信件详情*/
				Intent intent=new Intent(mContext,MsgNoteDetailsActivity.class);
				// The note is read from the list at click time by position, so the list must still
				// hold that index when the portrait is tapped.
				intent.putExtra("src", notes.get(position).getSrc());
				intent.putExtra("name", notes.get(position).getNoteName());
				mContext.startActivity(intent);
				
			}
		});
	}

}
