/*
 * Shows a swipeable full-screen pager over local image files whose paths arrive as a list extra.
 * The inner adapter inflates each page on demand and hands the path to the shared ImageLoader. The
 * load callbacks toggle a spinner on that page. A missing extra yields an empty pager rather than
 * a crash.
 */
package cn.drasato.xxt.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.drasato.xxt.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

/**
 * 逐张查看图片：extra ImageGridActivity.EXTRA_IMAGE_LIST 为本地图片路径的列表
 */
public class ImagePagerActivity extends BaseActivity {

    private ArrayList<String> imageUrls;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_pager);

        imageUrls = getIntent().getStringArrayListExtra(ImageGridActivity.EXTRA_IMAGE_LIST);
        // A missing extra becomes an empty list, so getCount returns 0 and no page is built.
        if (imageUrls == null) {
            imageUrls = new ArrayList<String>();
        }
        // RGB_565 uses two bytes per pixel instead of four, halving bitmap memory for large
        // photos. resetViewBeforeLoading clears a reused view so its previous image does not stay
        // on screen while the new one loads.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new ImageAdapter());
    }

    /**
     * Closes the viewer; it takes a View so it can serve as a click handler.
     */
    public void back(View v) {
        finish();
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View imageLayout = getLayoutInflater().inflate(R.layout.item_pager_image, container, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
            ImageLoader.getInstance().displayImage("file://" + imageUrls.get(position), imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            spinner.setVisibility(View.GONE);
                        }
                    });
            // The inflated page itself is the key returned to the pager. That is why
            // isViewFromObject compares by identity and destroyItem casts the key back to a View
            // to remove it.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
