package cn.drasato.xxt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.CommentUser;
import cn.drasato.xxt.utils.StringUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Comment list adapter. Each item is bound with its reply block and avatar, and taps are forwarded
 * to an optional listener.
 */
public class CommentAdapter extends CustomAdapter<CommentUser> {
	
	private OnItemViewClickListener listener;
	
	public CommentAdapter(Context context, List<CommentUser> list, OnItemViewClickListener listener) {
		super(context, list);
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public void bindView(View view, final Context arg1, final CommentUser entity, final int i_position) {
		View.OnClickListener clickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(listener!=null){
					listener.onItemViewClick(v, i_position);
				}
			}};
		TextView name = (TextView) view.findViewById(R.id.username);
		TextView content = (TextView) view.findViewById(R.id.c_content);
		TextView vname = (TextView) view.findViewById(R.id.v_name);
		TextView c_time = (TextView) view.findViewById(R.id.c_time);

		TextView r_name = (TextView) view.findViewById(R.id.r_name);
		TextView r_content = (TextView) view.findViewById(R.id.r_content);
		View v = view.findViewById(R.id.r_container);
		
		vname.setOnClickListener(clickListener);
		
		// A referId of 0 means the comment is not a reply, so the quoted block is hidden.
		if (entity.getReferId() == 0) {
			v.setVisibility(View.GONE);
		} else {
			r_name.setText(entity.getReplyTo());
			r_content.setText(entity.getReferContent());
			v.setVisibility(View.VISIBLE);
		}
		final ImageView imageView = (ImageView) view.findViewById(R.id.iv_usericon);
		imageView.setOnClickListener(clickListener);
		name.setText(entity.getUserName());
		content.setText(entity.getContent());
		vname.setText(entity.getTitle());
		// The avatar is fetched with loadImage rather than displayImage, so the bitmap is set into
		// the captured ImageView when it arrives, unless the view has since been bound to another
		// avatar. A recycled view starts from the default avatar, which a blank URL keeps.
		imageView.setImageResource(R.drawable.default_avatar);
		imageView.setTag(entity.getAvatar());
		if(!StringUtils.isBlank(entity.getAvatar())){
			ImageLoader.getInstance().loadImage(entity.getAvatar(), new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build(),new SimpleImageLoadingListener(){
	
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						if (imageUri.equals(imageView.getTag())) {
							imageView.setImageBitmap(loadedImage);
						}
					}
			});
		}
		c_time.setText(entity.getTimeStr());
	}

	@Override
	public View newView(Context arg0, ViewGroup arg2, int i_position) {
		// The view is inflated with no parent, so root layout params from item_comment are not
		// applied.
		return inflater.inflate(R.layout.item_comment, null);
	}
	
	public static interface OnItemViewClickListener{
		public void onItemViewClick(View view, int i_position);
	}

}
