/*
 * Singleton cache of the device's images. buildImagesBucketList first loads thumbnail paths keyed
 * by image id, then walks every image newest-modified first, grouping them by folder into
 * ImageBucket objects and attaching each image's thumbnail path. getImageItems builds the cache on
 * first use or on refresh and flattens the buckets into one list. init must be called with a
 * Context before the first getImageItems, because both queries use the stored ContentResolver.
 */
package cn.drasato.xxt.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import cn.drasato.xxt.domain.ImageBucket;
import cn.drasato.xxt.domain.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册：从系统媒体库读取图片及其缩略图，按所在目录分组
 */
public class AlbumHelper {

    private static AlbumHelper instance;

    /**
     * Set by the first init call; later init calls keep this resolver.
     */
    private ContentResolver cr;

    /** 图片 id -> 缩略图路径 */
    private Map<String, String> thumbnailList = new HashMap<String, String>();

    /** 目录 id -> 目录中的图片，按目录中最新图片的先后排列 */
    private Map<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();

    /**
     * Marks that the cache has been built at least once, so later calls without refresh reuse it.
     */
    private boolean hasBuildImagesBucketList = false;

    private AlbumHelper() {
    }

    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized AlbumHelper getHelper() {
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        if (cr == null) {
            cr = context.getContentResolver();
        }
    }

    /**
     * 所有图片（按目录排列，新的在前）
     * @param refresh 为 true 时重新读取媒体库
     */
    public List<ImageItem> getImageItems(boolean refresh) {
        // The first call always builds the cache, even when refresh is false.
        if (refresh || !hasBuildImagesBucketList) {
            buildImagesBucketList();
        }
        // A new list is made on each call, but the ImageItem objects are the cached ones, so
        // changes to them show up in later calls.
        List<ImageItem> items = new ArrayList<ImageItem>();
        // Order comes from the LinkedHashMap: folders in the order their newest image was read,
        // images newest first within each folder. E.g. rows A1, B1, A2 give A1, A2, B1.
        for (ImageBucket bucket : bucketList.values()) {
            items.addAll(bucket.imageList);
        }
        return items;
    }

    /**
     * 读取缩略图路径
     */
    private void getThumbnail() {
        // Cleared first so that thumbnails gone from the media store since the last build don't
        // linger.
        thumbnailList.clear();
        String[] projection = { Thumbnails.IMAGE_ID, Thumbnails.DATA };
        Cursor cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
        // With a null cursor the map stays empty, and every image then gets a null thumbnailPath.
        if (cursor == null) {
            return;
        }
        try {
            int imageIdColumn = cursor.getColumnIndex(Thumbnails.IMAGE_ID);
            int dataColumn = cursor.getColumnIndex(Thumbnails.DATA);
            while (cursor.moveToNext()) {
                // Keys are strings so they match the String.valueOf(_ID) lookups below; if several
                // thumbnails share an image id, the last one read wins.
                thumbnailList.put(String.valueOf(cursor.getLong(imageIdColumn)), cursor.getString(dataColumn));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * 读取图片，按目录分组
     */
    private void buildImagesBucketList() {
        getThumbnail();
        bucketList.clear();
        String[] projection = { Media._ID, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };
        // Sorting by DATE_MODIFIED descending sets both the folder order and the image order
        // within each folder.
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI, projection, null, null,
                Media.DATE_MODIFIED + " DESC");
        // A null cursor leaves the bucket list empty, but it is still marked as built.
        if (cursor != null) {
            try {
                int idColumn = cursor.getColumnIndex(Media._ID);
                int dataColumn = cursor.getColumnIndex(Media.DATA);
                int bucketIdColumn = cursor.getColumnIndex(Media.BUCKET_ID);
                int bucketNameColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
                while (cursor.moveToNext()) {
                    String id = String.valueOf(cursor.getLong(idColumn));
                    String bucketId = cursor.getString(bucketIdColumn);
                    // The first image seen in a folder creates that folder's bucket, taking its
                    // display name from that row.
                    ImageBucket bucket = bucketList.get(bucketId);
                    if (bucket == null) {
                        bucket = new ImageBucket();
                        bucket.bucketName = cursor.getString(bucketNameColumn);
                        bucket.imageList = new ArrayList<ImageItem>();
                        bucketList.put(bucketId, bucket);
                    }
                    ImageItem item = new ImageItem();
                    item.imageId = id;
                    item.imagePath = cursor.getString(dataColumn);
                    // Null when the image has no thumbnail row.
                    item.thumbnailPath = thumbnailList.get(id);
                    bucket.imageList.add(item);
                    // count grows with each add, so it stays equal to imageList.size().
                    bucket.count++;
                }
            } finally {
                cursor.close();
            }
        }
        hasBuildImagesBucketList = true;
    }
}
