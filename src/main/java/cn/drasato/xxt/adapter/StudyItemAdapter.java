/*
 * Binds a list of StudyCenter items to list rows that show a title, play count, lecturer name and
 * a cover image, with a background shape cycling through four drawables by row position. Both
 * constructors load the four shapes into a static array once and rebuild the static image options,
 * so every adapter instance shares them. getView reuses rows through a ViewHolder kept in the view
 * tag. It hands each item's cover key to the shared ImageLoader, which fills two image views using
 * its memory and disk caches.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.view.RoundAngleImageView;
import cn.drasato.xxt.view.RoundAngleImageViewLeft;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class StudyItemAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private Context mContext;
	private List<StudyCenter> marrayList;
	ViewHolder holder;
	/**
	 * Static, so each new adapter rebuilds the options that all instances use.
	 */
	private static DisplayImageOptions options;
	/**
	 * Holds the four row background shapes; static so they are read from resources once per
	 * process and reused by every adapter.
	 */
	private static Drawable[] myDrawable = new Drawable[4];

	/**
	 * Leaves the item list unset; only the two-argument constructor supplies the rows that
	 * getCount and getView read.
	 */
	public StudyItemAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		getDrawable(mContext);
		initOption();
	}

	public StudyItemAdapter(Context context, List<StudyCenter> array) {
		inflater = LayoutInflater.from(context);
		mContext = context;
		this.marrayList = array;
		getDrawable(mContext);
		initOption();
	}

	/**
	 * 初始化视频图片显示项
	 */
	private void initOption() {
		// A null or empty key, a load still in progress and a failed load all show study_default.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.study_default)
				.showImageOnLoading(R.drawable.study_default)
				.showImageOnFail(R.drawable.study_default).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
	}

	/**
	 * 加载四种条目背景形状（只加载一次）
	 * 
	 * @param context
	 */
	private void getDrawable(Context context) {
		// Slot 0 acts as the loaded flag: once it is set all four slots are set, so later
		// constructors skip the resource reads.
		if (null == myDrawable[0]) {
			myDrawable[0] = mContext.getResources().getDrawable(
					R.drawable.study_shape_left_a);
			myDrawable[1] = mContext.getResources().getDrawable(
					R.drawable.study_shape_left_b);
			myDrawable[2] = mContext.getResources().getDrawable(
					R.drawable.study_shape_left_c);
			myDrawable[3] = mContext.getResources().getDrawable(
					R.drawable.study_shape_left_d);
		}
	}

	@Override
	public int getCount() {
		return marrayList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the StudyCenter at that index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = null;
		// On first inflation the holder is stored in the row's tag; a recycled row brings its
		// holder back through getTag, so the findViewById lookups run once per row view.
		if (null == convertView) {
			/** 绑定自定义适配器布局单元 */
			convertView = inflater.inflate(R.layout.study_video_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.rl_image_view_a = (RelativeLayout) convertView
					.findViewById(R.id.rl_image_view_a);
			holder.rl_image_view = (RelativeLayout) convertView
					.findViewById(R.id.rl_image_view);
			holder.iv_video_image = (RoundAngleImageView) convertView
					.findViewById(R.id.iv_video_image);
			holder.left_image = (RoundAngleImageViewLeft) convertView
					.findViewById(R.id.left_image);
			holder.bitmap_imageview = (ImageView) convertView
					.findViewById(R.id.bitmap_imageview);
			holder.tv_video_title = (TextView) convertView
					.findViewById(R.id.tv_video_title);
			holder.tv_video_lecturer = (TextView) convertView
					.findViewById(R.id.iv_video_lecturer);
			holder.tv_visits = (TextView) convertView
					.findViewById(R.id.tv_visits);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Cycles the four shapes by row, e.g. position 5 gives 5 % 4 = 1 and shape b, and position
		// 7 falls to the default branch and shape d.
		switch (position % 4) {
		case 0:
			holder.bitmap_imageview.setBackgroundDrawable(myDrawable[0]);
			break;
		case 1:
			holder.bitmap_imageview.setBackgroundDrawable(myDrawable[1]);
			break;
		case 2:
			holder.bitmap_imageview.setBackgroundDrawable(myDrawable[2]);
			break;
		default:
			holder.bitmap_imageview.setBackgroundDrawable(myDrawable[3]);
			break;
		}
		/** 设置视频中间内容 */
		holder.tv_video_title.setText(marrayList.get(position).getVideoName());
		holder.tv_visits.setText(marrayList.get(position).play.toString());
		holder.tv_video_lecturer.setText(marrayList.get(position).userName);
		
		/** 计算并设置视频图片显示 */
		String md5 = marrayList.get(position).getCoverMd5();
		// The cover MD5 string is passed to the loader as the image URI, so the rounded main image
		// and the left image show the same picture under the same options.
		ImageLoader.getInstance().displayImage(md5, holder.iv_video_image,
				options);
		ImageLoader.getInstance().displayImage(md5, holder.left_image,
				options);  
		
		LogUtils.d("yxw",md5);
		return convertView;
	}

	/** 自定义适配器布局单元 */
	public class ViewHolder {
		public RelativeLayout rl_image_view_a;
		public RelativeLayout rl_image_view;
		public RoundAngleImageView iv_video_image; 
		public RoundAngleImageViewLeft left_image;

		public ImageView bitmap_imageview;
		public TextView tv_video_title;
		public TextView tv_video_lecturer;// 讲师
		public TextView tv_visits;
	}

 
}
