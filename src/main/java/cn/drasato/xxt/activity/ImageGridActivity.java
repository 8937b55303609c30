/*
 * Shows the album's images in a grid for multi-selection and returns the chosen file paths to the
 * caller as a "pics" string list extra. The grid adapter keeps the selection in its map, keyed by
 * path with the dataList index as value, and reports the count through a callback that updates the
 * send and preview controls. Preview copies the map's keys into imageUrls, builds a ViewPager over
 * them with a parallel selectPicsPreview flag list, and switches the layout into preview mode.
 * Leaving preview writes unchecked flags back into the grid selection, and both send paths reset
 * the adapter's selection before finishing.
 */
package cn.drasato.xxt.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.adapter.ImageGridAdapter;
import cn.drasato.xxt.domain.ImageItem;
import cn.drasato.xxt.utils.AlbumHelper;
import cn.drasato.xxt.utils.Bimp;
import cn.drasato.xxt.utils.GetFileSizeUtil;
import cn.drasato.xxt.view.AlertDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ImageGridActivity extends BaseActivity {

	public static final String EXTRA_IMAGE_LIST = "imagelist";

	/**
	 * Values of curMode; setUpView flips between them each time it runs, so it must be called
	 * exactly once per entry into or exit from preview.
	 */
	private static final int SELECT_MODE = 1;
	private static final int PREVIEW_MODE = 2;

	private AlbumHelper helper;
	/**
	 * Album images from the helper; setUpData clears an entry's isSelected flag by the index
	 * stored in the adapter map.
	 */
	private List<ImageItem> dataList;
	private GridView gridView;
	private ImageGridAdapter adapter;
	private Button bt;

	private RelativeLayout contentSelectRl, bottomSelectRl, contentPreviewRl,
			bottomPreviewRl;
	private TextView lineSelectTv, previewTv, picSizeTv;
	private Button sendBtn;
	private ImageView picSelectIv, picSelectedTopIv;

	private int curMode = SELECT_MODE;

	DisplayImageOptions options;
	/**
	 * Raw list of selected file paths copied from the adapter map's keys; rebuilt by preview and
	 * send, and trimmed by setUpData when preview closes.
	 */
	List imageUrls;
	/**
	 * One flag per imageUrls entry at the same index, all true when preview opens; the top
	 * checkbox in preview flips the flag for the current page.
	 */
	private List<Boolean> selectPicsPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);

		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		dataList = helper.getImageItems(true);

		initView();
		bt = (Button) findViewById(R.id.btn_send);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
	}

	/**
	 * 发送选择好的图片
	 */
	private void send() {
		// Collects the selected paths in the key set's iteration order.
		imageUrls = new ArrayList();
		Collection c = adapter.map.keySet();
		Iterator it = c.iterator();
		for (; it.hasNext();) {
			imageUrls.add(it.next());
		}
		Intent intent = new Intent();
		intent.putStringArrayListExtra("pics", (ArrayList) imageUrls);
		setResult(RESULT_OK, intent);
		// Bimp.drr is only filled up to 9 paths: with 7 already there and 4 chosen, only the first
		// 2 are added, while the result intent still lists all 4.
		for (int i = 0; i < imageUrls.size(); i++) {
			if (Bimp.drr.size() < 9) {
				Bimp.drr.add(imageUrls.get(i).toString());
			}
		}
		adapter.setSelectTotal(0);
		adapter.setListUnselected();
		finish();
	}

	/**
	 * Sends from preview, keeping only paths whose flag is still set, so with three previewed and
	 * the second unchecked the result holds the first and third. With no previewed paths it does
	 * nothing and the screen stays open.
	 */
	private void send2() {
		int size = selectPicsPreview.size();
		if (size != 0) {
			ArrayList<String> imgs = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				if (selectPicsPreview.get(i)) {
					imgs.add((String) imageUrls.get(i));
				}
			}
			adapter.setSelectTotal(0);
			adapter.setListUnselected();
			Intent intent = new Intent();
			intent.putStringArrayListExtra("pics", imgs);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void initView() {

		contentSelectRl = (RelativeLayout) findViewById(R.id.rl_content_select);
		lineSelectTv = (TextView) findViewById(R.id.tv_line);
		bottomSelectRl = (RelativeLayout) findViewById(R.id.rl_bottom_bar_select);
		contentPreviewRl = (RelativeLayout) findViewById(R.id.rl_content_preview);
		bottomPreviewRl = (RelativeLayout) findViewById(R.id.rl_bottom_bar_preview);
		previewTv = (TextView) findViewById(R.id.btn_preview);

		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new ImageGridAdapter(ImageGridActivity.this, dataList,
				mHandler);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new ImageGridAdapter.TextCallback() {
			public void onListen(int count) {
				// A count above one only relabels the button; zero greys out and disables both
				// send and preview; exactly one restores the active look, so the enabled state
				// changes only when the count moves between zero and one.
				if (count > 1) {
					bt.setText(getResources().getString(R.string.send) + " "
							+ count);
				}
				if (count == 0) {
					bt.setText(getResources().getString(R.string.send));
					bt.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
					previewTv.setTextColor(Color.parseColor("#b6b7b8"));
					bt.setEnabled(false);
					previewTv.setEnabled(false);
				}
				if (count == 1) {
					bt.setBackgroundResource(R.drawable.btn_yellow_selector);
					previewTv.setTextColor(getResources().getColor(
							R.color.preview_letter_yellow));
					bt.setEnabled(true);
					previewTv.setEnabled(true);
					bt.setText("发送 " + count);
				}
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("static-access")
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// Item clicks only redraw the grid from the adapter's current data.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Builds the pager before toggling the layout because setUpView reads picSizeTv and
	 * picSelectedTopIv, which stay null until initImagePager looks them up.
	 */
	public void preview(View v) {
		imageUrls = new ArrayList();
		Collection c = adapter.map.keySet();
		Iterator it = c.iterator();
		for (; it.hasNext();) {
			imageUrls.add(it.next());
		}
		initImagePager();
		setUpView();
	}

	/**
	 * curPosition is the pager page on screen; sendCount is the number of previewed images still
	 * checked.
	 */
	private int curPosition = 0;
	private int sendCount = 0;

	/**
	 * Toggles the size readout: if the label already carries a size it is reset to the plain text
	 * and the box unchecked; otherwise the current page's file length is shown in kilobytes, e.g.
	 * 2048 bytes gives "2.0 K" after the label.
	 */
	public void showPicSize(View v) {
		if (!picSizeTv.getText().equals(
				getResources().getString(R.string.picture_size))) {
			picSizeTv.setText(getResources()
					.getString(R.string.picture_size));
			v.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
			return;
		}
		v.setBackgroundResource(R.drawable.contact_checkbox_checked);
		File picFile = new File((String) imageUrls.get(curPosition));
		picSizeTv.setText(getString(R.string.picture_size)
				+ String.format("%.1f", ((double) (picFile.length())) / 1024)
				+ " K");
		picSizeTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Flips each select-mode and preview-mode panel between shown and hidden, so calling it twice
	 * restores the layout; the top checkbox uses INVISIBLE rather than GONE. It also clears any
	 * size readout and toggles curMode.
	 */
	private void setUpView() {
		if (contentSelectRl.getVisibility() == View.VISIBLE) {
			contentSelectRl.setVisibility(View.GONE);
		} else {
			contentSelectRl.setVisibility(View.VISIBLE);
		}
		if (lineSelectTv.getVisibility() == View.VISIBLE) {
			lineSelectTv.setVisibility(View.GONE);
		} else {
			lineSelectTv.setVisibility(View.VISIBLE);
		}
		if (bottomSelectRl.getVisibility() == View.VISIBLE) {
			bottomSelectRl.setVisibility(View.GONE);
		} else {
			bottomSelectRl.setVisibility(View.VISIBLE);
		}
		if (contentPreviewRl.getVisibility() != View.VISIBLE) {
			contentPreviewRl.setVisibility(View.VISIBLE);
		} else {
			contentPreviewRl.setVisibility(View.GONE);
		}
		if (bottomPreviewRl.getVisibility() != View.VISIBLE) {
			bottomPreviewRl.setVisibility(View.VISIBLE);
		} else {
			bottomPreviewRl.setVisibility(View.GONE);
		}
		if (picSelectedTopIv.getVisibility() == View.VISIBLE) {
			picSelectedTopIv.setVisibility(View.INVISIBLE);
		} else {
			picSelectedTopIv.setVisibility(View.VISIBLE);
		}
		if (!picSizeTv.getText().equals(
				getResources().getString(R.string.picture_size))) {
			picSizeTv.setText(getResources()
					.getString(R.string.picture_size));
			picSelectIv.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
		}

		if (curMode == PREVIEW_MODE) {
			curMode = SELECT_MODE;
		} else {
			curMode = PREVIEW_MODE;
		}
	}

	/**
	 * Applies preview choices back to the grid: each unchecked path has its dataList entry
	 * deselected, the adapter total lowered by one and its key removed through the key set view,
	 * which drops it from the adapter map. Example: 4 previewed with 1 unchecked leaves imageUrls
	 * at 3 and the button reading "发送 3". Relies on selectPicsPreview having one flag per
	 * imageUrls entry, as initImagePager builds it.
	 */
	private void setUpData() {
		int size = imageUrls.size();
		ArrayList temp = new ArrayList();
		Collection c = adapter.map.keySet();
		for (int i = 0; i < size; i++) {
			if (selectPicsPreview.get(i)) {
				temp.add(imageUrls.get(i));
			} else {
				int index = Integer.valueOf(adapter.map.get(imageUrls.get(i)));
				dataList.get(index).isSelected = false;
				adapter.selectTotal--;
				c.remove(imageUrls.get(i));
			}
		}
		imageUrls.clear();
		imageUrls = temp;
		if (imageUrls.size() > 0) {
			bt.setText("发送 " + imageUrls.size());
		} else {
			bt.setText(getResources().getString(R.string.send));
			bt.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
			previewTv.setTextColor(Color.parseColor("#b6b7b8"));
			bt.setEnabled(false);
			previewTv.setEnabled(false);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * In preview, back returns to the grid and applies the preview choices, returning without
	 * calling super so the screen stays open; in select mode it clears the adapter selection and
	 * passes the key on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (curMode == PREVIEW_MODE) {
				setUpView();
				setUpData();
				return false;
			}
			adapter.setSelectTotal(0);
			adapter.setListUnselected();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same two cases as the back key, but select mode finishes the activity itself.
	 */
	public void back(View v) {
		if (curMode == PREVIEW_MODE) {
			setUpView();
			setUpData();
		} else {
			adapter.setSelectTotal(0);
			adapter.setListUnselected();
			finish();
		}
	}

	private void initImagePager() {
		// Pager images are decoded as RGB_565 at exact scale, cached on disk and faded in over 300
		// ms.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空的时候显示的图片
				.showImageOnFail(R.drawable.ic_error)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300)).build();

		selectPicsPreview = new ArrayList<Boolean>(imageUrls.size());
		for (int i = 0; i < imageUrls.size(); i++) {
			selectPicsPreview.add(true);
		}

		picSizeTv = (TextView) findViewById(R.id.tv_pic_size);
		picSelectIv = (ImageView) findViewById(R.id.iv_pic_selected);
		sendBtn = (Button) findViewById(R.id.btn_send2);
		// The send button is switched on here only when there is something to send; its count
		// label is set at the end of this method.
		if (imageUrls.size() > 0) {
			sendBtn.setEnabled(true);
			sendBtn.setBackgroundResource(R.drawable.btn_yellow_selector);
		}
		picSelectedTopIv = (ImageView) findViewById(R.id.iv_selected_pics);
		picSelectedTopIv
				.setBackgroundResource(R.drawable.contact_checkbox_checked);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImageAdapter());
		pager.setCurrentItem(0);
		// 新的 pager 从第一张开始，setCurrentItem(0) 不会回调 onPageSelected
		curPosition = 0;
		// Keeps the top checkbox in step with the flag of whichever page becomes current.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				curPosition = position;
				if (selectPicsPreview.get(curPosition)) {
					picSelectedTopIv
							.setBackgroundResource(R.drawable.contact_checkbox_checked);
				} else {
					picSelectedTopIv
							.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			// Any change of scroll state resets the size readout and its box, so a size shown for
			// one page never carries over to the next.
			@Override
			public void onPageScrollStateChanged(int arg0) {
				picSizeTv.setText(getResources().getString(
						R.string.picture_size));
				picSelectIv
						.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
			}
		});
		// Before toggling, a disabled send button is re-enabled if any image is still checked.
		// Unchecking lowers sendCount and, on reaching zero, disables send with the plain label;
		// checking raises it and enables send. Example: with 2 checked, unchecking both shows the
		// label plus 1, then the disabled plain label.
		picSelectedTopIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (sendCount > 0) {
					if (!sendBtn.isEnabled()) {
						sendBtn.setEnabled(true);
						sendBtn.setBackgroundResource(R.drawable.btn_yellow_selector);
					}
				}

				if (selectPicsPreview.get(curPosition)) {
					picSelectedTopIv
							.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
					sendBtn.setText(getResources().getString(R.string.send)
							+ --sendCount);
					if (sendCount == 0) {
						sendBtn.setEnabled(false);
						sendBtn.setBackgroundResource(R.drawable.chat_btn_chattingbar_send_disable);
						sendBtn.setText(getResources().getString(
								R.string.send));
					}

				} else {
					picSelectedTopIv
							.setBackgroundResource(R.drawable.contact_checkbox_checked);
					sendBtn.setText(getResources().getString(R.string.send)
							+ ++sendCount);
					// 取消全部后再选中一张时重新可发送
					sendBtn.setEnabled(true);
					sendBtn.setBackgroundResource(R.drawable.btn_yellow_selector);
				}
				selectPicsPreview.set(curPosition, !selectPicsPreview
						.get(curPosition));

			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				send2();

			}
		});
		// sendCount starts at the number of previewed paths because every flag starts true.
		sendCount = imageUrls.size();
		sendBtn.setText(getResources().getString(R.string.send) + sendCount);
		// Shows the first image's size; with no previewed images get(0) throws and the catch
		// leaves the label unchanged.
		try {
			picSizeTv.setText(""
					+ GetFileSizeUtil.getInstance().getFileSize(
							new File((String) imageUrls.get(0))));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Message 0 shows a dismissable alert with the send_pic_num_alert text; other codes are
	 * ignored. The adapter receives this handler when it is constructed.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				AlertDialog alertDlg = new AlertDialog.Builder(
						ImageGridActivity.this)
						.setMessage(
								getString(R.string.send_pic_num_alert))
						.setPositiveButton(
								getString(R.string.i_know),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								}).create();
				alertDlg.show();
				break;

			default:
				break;
			}

		}
	};

	/**
	 * Pages over imageUrls, one inflated layout per position, loading the local file through the
	 * image loader with a spinner shown until the load ends.
	 */
	private class ImageAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		ImageAdapter() {
			inflater = LayoutInflater.from(ImageGridActivity.this);
		}

		/**
		 * Page views are added at index 0 and removed by identity; isViewFromObject relies on
		 * instantiateItem returning the page view itself as its key.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image,
					view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout
					.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			// Entries are plain file paths, so the file scheme prefix turns them into URIs for the
			// loader.
			String FILE = "file://";
			ImageLoader.getInstance().displayImage(
					FILE + imageUrls.get(position), imageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// Each failure type maps to a short toast text, and the spinner is
							// hidden afterwards.
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(ImageGridActivity.this, message,
									Toast.LENGTH_SHORT).show();

							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * No pager state is saved or restored, so pages are always rebuilt from imageUrls.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}

}
