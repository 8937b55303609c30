/*
 * Shows up to three group member avatars in a CircularView. imageLoaderForGroup first sets a list
 * padded with a bundled default avatar. It then starts one asynchronous load for each usable URL
 * among the first three. Each load's listener appends either the downloaded bitmap or the default
 * avatar to that same list and passes the whole list to the view again, so the picture fills in as
 * results arrive. The list is shared by every listener of one call and is never cleared.
 */
package cn.drasato.xxt.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import cn.drasato.xxt.R;
import cn.drasato.xxt.view.CircularView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class ImageLoaderExecute {


    public static void imageLoaderForGroup(CircularView view, List<String> urls, int contactSize, Context context, ImageLoader mImageLoader, DisplayImageOptions options) {
        // Decoded once per call and reused for every padding entry, so the padding slots share one
        // Bitmap instance.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
        // With no URLs nothing is downloaded: the view gets two default avatars when contactSize
        // is under 3, and three otherwise.
        if (urls.size() == 0 ) {

            ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
            if (contactSize < 3) {
                mBmps.add(bitmap);
                mBmps.add(bitmap);
            } else {
                mBmps.add(bitmap);
                mBmps.add(bitmap);
                mBmps.add(bitmap);
            }
            view.setImageBitmaps(mBmps);
        } else {
            ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
            // Padding tops the list up before any download. One URL with contactSize 2 gives 1
            // default plus 1 download. One URL with contactSize 5 gives 2 defaults plus 1
            // download. Two URLs with contactSize 5 give 1 default plus 2 downloads. Three or more
            // URLs get no padding.
            if (urls.size() == 1) {
                // 如果群成员只有两个则：群图标只加载一张
                if (contactSize < 3) {
                    mBmps.add(bitmap);
                } else {
                    mBmps.add(bitmap);
                    mBmps.add(bitmap);
                }
            } else if (urls.size() == 2) {
                // 如果群成员不少于三个，并且群图标只有两张，则先加载一张默认的群图标
                if (contactSize >= 3) {
                    mBmps.add(bitmap);
                }
            }
            view.setImageBitmaps(mBmps);
            Log.i("ImageLoaderExecute", "group icon size is : " + urls.size() + "");
            for (int i = 0; i < urls.size(); i++) {
                Log.i("ImageLoaderExecute", "item icon value : " + urls.get(i));
                // Only indexes 0 to 2 are loaded, and null or empty entries are skipped with no
                // default put in their place.
                if (i < 3) {
                    if (urls.get(i) != null && !"".equals(urls.get(i))) {
                        CircularViewListener viewListener = new CircularViewListener(urls.get(i), mBmps, view, mImageLoader, options, context);
                        viewListener.execute();
                    }
                }

            }
        }
    }

    /**
     * Holds what one load needs and starts it; a new instance, with its own listener, is made for
     * each URL.
     */
    private static class CircularViewListener {
        private String url;
        private ArrayList<Bitmap> mBmps;
        private CircularView view;
        private ImageLoader mImageLoader;
        private DisplayImageOptions options;
        private Context context;
        private ImageErrorHandler handler;

        public CircularViewListener(String url, ArrayList<Bitmap> mBmps, CircularView view, ImageLoader imageLoader, DisplayImageOptions options, Context context) {

            this.url = url;
            this.mBmps = mBmps;
            this.view = view;
            this.mImageLoader = imageLoader;
            this.options = options;
            this.context = context;
            handler = new ImageErrorHandler(mBmps, view, context);
        }

        public void execute() {
            Log.i(ImageLoaderExecute.class.getName(), "load url is : " + url);
            SyncImageLoadingListener listener = new SyncImageLoadingListener(handler, mBmps, view, context);
            try {
                // loadImage returns at once and reports through the listener. An exception thrown
                // while starting the load is only logged, so that slot gets neither an image nor
                // the default.
                mImageLoader.loadImage(url, null, options, listener);
            } catch (Exception e) {
                Log.e(ImageLoaderExecute.class.getName(), "error throw size is 329," + e.getMessage());
            }

        }


    }


    /**
     * Receives the outcome of one load. Either outcome adds exactly one bitmap to the shared list
     * and redraws the view with the full list.
     */
    private static class SyncImageLoadingListener extends SimpleImageLoadingListener {

        private ArrayList<Bitmap> mBmps;
        private CircularView circularView;
        private Context context;

        public SyncImageLoadingListener() {

        }

        public SyncImageLoadingListener(Handler handler, ArrayList<Bitmap> mBmps, CircularView view, Context context) {
            this.mBmps = mBmps;
            this.circularView = view;
            this.context = context;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            Log.i(ImageLoaderExecute.class.getName(), "success load url is : " + imageUri);
            mBmps.add(loadedImage);
            circularView.setImageBitmaps(mBmps);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // 如果没有获取到图片则加载自带的图片
            Log.e(ImageLoaderExecute.class.getName(), "load image url is error ：" + imageUri);
            // A failed load is shown as the bundled default avatar, decoded afresh for each
            // failure.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
            mBmps.add(bitmap);
            circularView.setImageBitmaps(mBmps);

        }
    }

    /**
     * On any message, whatever it holds, adds one default avatar to the shared list and redraws
     * the view.
     */
    private static class ImageErrorHandler extends Handler {


        private ArrayList<Bitmap> mBmps;
        private CircularView view;
        private Context context;

        public ImageErrorHandler(ArrayList<Bitmap> mBmps, CircularView view, Context context) {
            this.mBmps = mBmps;
            this.view = view;
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_avatar);
            mBmps.add(bitmap);
            view.setImageBitmaps(mBmps);
        }
    }


}
