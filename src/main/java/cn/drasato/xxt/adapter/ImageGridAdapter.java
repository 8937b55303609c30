/*
 * Backs a grid of image thumbnails in which tapping a thumbnail toggles whether it is selected.
 * Each toggle updates three things together: the item's isSelected flag, the selectTotal counter
 * and the map from image path to position. getView binds each recycled cell through a Holder and
 * loads its thumbnail with Universal Image Loader. It also attaches a click listener that enforces
 * the nine-image cap. When the cap is reached, the listener sends message 0 to the supplied
 * Handler instead of selecting; after each accepted toggle, it reports the new count to the
 * optional TextCallback.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.ImageItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 选图网格的适配器：点击图片选中或取消，最多选 {@link #MAX_SELECT} 张，超过时向 Handler 发消息 0
 */
public class ImageGridAdapter extends BaseAdapter {

    /** 最多可选的图片数 */
    private static final int MAX_SELECT = 9;

    private List<ImageItem> dataList;
    private Handler mHandler;
    private LayoutInflater inflater;
    private TextCallback textcallback = null;
    private DisplayImageOptions options;

    /** 已选中的图片：key 为图片路径，value 为它在网格中的位置 */
    public Map<String, String> map = new LinkedHashMap<String, String>();
    /** 已选中的图片数 */
    public int selectTotal = 0;

    public ImageGridAdapter(Context context, List<ImageItem> list, Handler mHandler) {
        this.dataList = list;
        this.mHandler = mHandler;
        inflater = LayoutInflater.from(context);
        // cacheInMemory(true) keeps decoded thumbnails in the loader's memory cache, so scrolling
        // back over a cell does not decode the file again.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
    }

    public void setTextCallback(TextCallback listener) {
        textcallback = listener;
    }

    /**
     * Only the counter is overwritten; item flags and the map are untouched, so the caller must
     * pass a value that matches the items actually marked selected.
     */
    public void setSelectTotal(int selectTotal) {
        this.selectTotal = selectTotal;
    }

    /**
     * 取消所有图片的选中
     */
    public void setListUnselected() {
        // Clears the flag on every item and empties the map; selectTotal is not changed here.
        for (ImageItem item : dataList) {
            item.isSelected = false;
        }
        map.clear();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A recycled convertView already carries its Holder as the tag, so only a fresh view is
        // inflated and has its children looked up.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_image_grid, parent, false);
            holder = new Holder();
            holder.iv = (ImageView) convertView.findViewById(R.id.image);
            holder.selected = (ImageView) convertView.findViewById(R.id.isselected);
            holder.text = (TextView) convertView.findViewById(R.id.item_image_grid_text);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        final ImageItem item = dataList.get(position);
        String path = item.thumbnailPath != null ? item.thumbnailPath : item.imagePath;
        ImageLoader.getInstance().displayImage("file://" + path, holder.iv, options);
        // Visibility is set on every bind because a recycled cell may still show the badge of the
        // item it held before.
        showSelected(holder, item.isSelected);
        // The listener is replaced on every bind, so a recycled cell toggles the item and holder
        // it shows now, not those from an earlier position.
        holder.iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deselecting is always allowed; selecting needs selectTotal below 9. With 8
                // selected, a tap is accepted and the count becomes 9; at 9, the next tap sends
                // message 0 and returns without updating the badge or calling the callback.
                if (item.isSelected) {
                    item.isSelected = false;
                    selectTotal--;
                    // The map is keyed by imagePath, not by the thumbnail path, and the value is
                    // the grid position stored as a string.
                    map.remove(item.imagePath);
                } else if (selectTotal < MAX_SELECT) {
                    item.isSelected = true;
                    selectTotal++;
                    map.put(item.imagePath, String.valueOf(position));
                } else {
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                showSelected(holder, item.isSelected);
                if (textcallback != null) {
                    textcallback.onListen(selectTotal);
                }
            }
        });
        return convertView;
    }

    /**
     * The check badge and the text are always shown or hidden together.
     */
    private void showSelected(Holder holder, boolean selected) {
        holder.selected.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.text.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    private class Holder {
        private ImageView iv;
        private ImageView selected;
        private TextView text;
    }

    /**
     * 选中数变化的回调
     */
    public interface TextCallback {
        void onListen(int count);
    }
}
