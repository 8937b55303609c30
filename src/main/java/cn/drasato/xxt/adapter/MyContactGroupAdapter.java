/*
 * Shows a list of contact groups, each row with a checkbox icon, the group name, its member count
 * in parentheses and a round icon built from up to three member avatars. getView fills a recycled
 * row from the Group at that position and reads the checked state from the hosting
 * ShareGroupActivity. imageLoader starts the icon with default avatars as filler and starts one
 * CircularViewListener task per avatar URL. Each task loads its bitmap off the main thread and
 * adds it to the row's shared bitmap list, but only while the icon view is still tagged with that
 * same list.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.activity.ContactGroupListActivity;
import cn.drasato.xxt.activity.ShareGroupActivity;
import cn.drasato.xxt.domain.ContactGroupLink;
import cn.drasato.xxt.domain.Group;
import cn.drasato.xxt.view.CircularView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组列表适配器
 * 
 */
public class MyContactGroupAdapter extends ArrayAdapter<Group>
{
    
    private Context mContext;
    
    private int resource;
    
    /**
     * The same list is handed to ArrayAdapter, which keeps the reference, so getCount here and
     * getItem in the superclass read the same entries.
     */
    private List<Group> objects;
    
    private DisplayImageOptions options;
    
    private ImageLoader mImageLoader = ImageLoader.getInstance();
    
    private LayoutInflater layoutInflater;
    
    /**
     * 构造方法
     * 
     * @param context
     * @param resource
     * @param objects
     */
    public MyContactGroupAdapter(Context context, int resource, List<Group> objects)
    {
        super(context, resource, objects);
        mContext = context;
        layoutInflater = LayoutInflater.from(context);
        this.resource = resource;
        this.objects = objects;
        
        // An empty URI shows ic_empty and a failed load shows ic_error. Loaded images are cached
        // in memory and on disk, so scrolling back to a row reuses them.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
            .showImageOnFail(R.drawable.ic_error)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
    }
    
    @Override
    public int getCount()
    {
        return objects.size();
    }
    
    @Override
    public Group getItem(int position)
    {
        return super.getItem(position);
    }
    
    @Override
    public int getPosition(Group item)
    {
        return super.getPosition(item);
    }
    
    @Override
    public long getItemId(int position)
    {
        return super.getItemId(position);
    }
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Inflating with a null parent means the layout_* attributes of the row's root are not
            // applied.
            convertView = layoutInflater.inflate(this.resource, null);
            holder.item_cb = (ImageView)convertView.findViewById(R.id.item_cb);
            holder.con_group_icon = (CircularView)convertView.findViewById(R.id.con_group_icon);
            holder.con_group_name = (TextView)convertView.findViewById(R.id.con_group_name);
            holder.con_group_usercount = (TextView)convertView.findViewById(R.id.con_group_usercount);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        
        // 取得对应位置的数据
        Group group = getItem(position);
        // 设置群组选中状态
        if (((ShareGroupActivity)mContext).listItems.get(position) == null)
        {
            // The checked state comes from the listItems of the hosting ShareGroupActivity at the
            // same position: a null entry means unchecked, anything else means checked. The cast
            // requires the adapter's context to be that activity.
            holder.item_cb.setBackgroundResource(R.drawable.contact_checkbox_unchecked);
        }
        else
        {
            holder.item_cb.setBackgroundResource(R.drawable.contact_checkbox_checked);
        }
        // 显示数据
        holder.con_group_name.setText(group.getName());
        // The count covers every link, including members without an avatar, so it can be larger
        // than the number of faces drawn.
        holder.con_group_usercount.setText("(" + group.getLinks().size() + ")");
        
        List<ContactGroupLink> links = group.getLinks();
        // Only non-null, non-empty avatar URLs are collected, so a group whose members have no
        // avatars ends up with an empty list.
        List<String> icons = new ArrayList<String>();
        for (int i = 0; i < links.size(); i++)
        {
            if (links.get(i).getAvatar() == null || "".equals(links.get(i).getAvatar()))
            {
                continue;
            }
            icons.add(links.get(i).getAvatar());
        }
        
        // 图像加载
        imageLoader(position, holder.con_group_icon, icons);
        
        return convertView;
        
    }
    
    /**
     * Builds the bitmap list the CircularView draws from, aiming for three faces: default avatars
     * fill the slots that the URLs will not, and the loaded bitmaps are appended later by
     * background tasks.
     */
    private void imageLoader(int position, CircularView view, List<String> urls)
    {
        // The default avatar is decoded again on every call, and the same Bitmap instance is
        // reused for every filler slot.
        Bitmap avatar =
            BitmapFactory.decodeResource(getContext().getResources(), R.drawable.default_avatar);
        
        // With no URLs the icon is three default avatars and no task is started.
        if (urls.size() == 0)
        {
            ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
            mBmps.add(avatar);
            mBmps.add(avatar);
            mBmps.add(avatar);
            view.setTag(mBmps);
            view.setImageBitmaps(mBmps);
        }
        else
        {
            
            // Padding example: one URL gives [default, default], and after its load completes
            // [default, default, loaded]. Two URLs give one default. Three or more give none, so
            // faces appear only as loads finish.
            ArrayList<Bitmap> mBmps = new ArrayList<Bitmap>();
            if (urls.size() == 1)
            {
                mBmps.add(avatar);
                mBmps.add(avatar);
            }
            else if (urls.size() == 2)
            {
                mBmps.add(avatar);
            }
            // The tag is set before any task starts, so every task started below compares against
            // this exact list instance.
            view.setTag(mBmps);
            view.setImageBitmaps(mBmps);
            
            Log.i("ContactGroupListActivity", "group icon size is : " + urls.size());
            // Each load runs in its own task and appends to the shared mBmps when it finishes. The
            // order of faces therefore follows completion order. A failed load leaves that slot
            // empty. The view is tagged with this row's list, so a task of a row the view no longer
            // shows draws nothing.
            for (int i = 0; i < urls.size(); ++i)
            {
                CircularViewListener listener = null;
                Log.i("ContactGroupListActivity", "item icon value : " + urls.get(i));
                // With five avatars only the first three are loaded. Since three or more URLs add
                // no filler, the icon never exceeds three faces from this method.
                if (i < 3) // 控制多余3三张图片抛弃
                {
                    if (urls.get(i) != null && !"".equals(urls.get(i)))
                    {
                        listener = new CircularViewListener(urls.get(i), mBmps, view);
                        listener.execute(null, null, null);
                    }
                }
            }
        }
    }
    
    // 类似于handler的功能
    public class CircularViewListener extends AsyncTask<Void, Void, Bitmap>
    {
        /**
         * One task per avatar URL. It shares the row's bitmap list and view with the other tasks
         * started for the same row.
         */
        private String url;
        
        private ArrayList<Bitmap> mBmps;
        
        private CircularView view;
        
        public CircularViewListener(String url, ArrayList<Bitmap> mBmps, CircularView view)
        {
            this.url = url;
            this.mBmps = mBmps;
            this.view = view;
        }
        
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Log.i(ContactGroupListActivity.class.getName(), "load url is : " + url);
            Bitmap bitmap = null;
            try
            {
                // Blocks in the background thread and uses the adapter's options, so results go
                // through the same memory and disk caches as other loads.
                bitmap = mImageLoader.loadImageSync(url, options);
            }
            catch (Exception e)
            {
                // Any exception is logged and turns into a null result, which onPostExecute
                // ignores.
                Log.e(ContactGroupListActivity.class.getName(), "error throw size is 312," + e.getMessage());
            }
            
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A null result leaves the view as it is, and so does a view recycled for another row
            // by the time this runs.
            if (result != null && view.getTag() == mBmps)
            {
                mBmps.add(result);
                view.setImageBitmaps(mBmps);
            }
        }
    }
    
    /**
     * Holds the row's child views. It is stored as the row's tag so that recycled rows skip the
     * findViewById calls.
     */
    public static class ViewHolder
    {
        public CircularView con_group_icon;
        
        public TextView con_group_name;
        
        public TextView con_group_usercount;
        
        public ImageView item_cb;
    }
}
