/*
 * Lists offline video downloads. Each row shows the video name, a status icon set, a progress bar,
 * the speed and the downloaded and total sizes. bindView tags each row with its download URL, sets
 * the icons from the stored status and takes the name from the entity's JSON extra data. The
 * static setStatus and setData take any row view, so a caller holding that view can update its
 * status and progress. FormetFileSize renders byte counts with a B, K, M or G suffix.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.db.OffLineFileEntity;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.download.services.DownloadStatus;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OffLineFileAdapter extends CustomAdapter<OffLineFileEntity>
{
    /**
     * 构造函数
     * */
    public OffLineFileAdapter(Context context, List<OffLineFileEntity> offLineFileEntity)
    {
        super(context, offLineFileEntity);
        // The inflater field comes from CustomAdapter. newView relies on it being set here.
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public void bindView(View view, Context context, OffLineFileEntity entity, int position)
    {
        // The row is tagged with its download URL.
        view.setTag(entity.getUrl());
        // The stored integer status is turned into a DownloadStatus before the status icons are
        // chosen.
        setStatus(view, context, DownloadStatus.valueOf(entity.getStatus().intValue()));
        try
        {
            TextView name = (TextView)view.findViewById(R.id.video_name);
            // The extra data is parsed as a JSON object to build a StudyCenter. If parsing fails,
            // the stack trace is printed and the name view keeps whatever text it already had.
            StudyCenter studyCenter = new StudyCenter(new JSONObject(entity.getExt()));
            name.setText(studyCenter.getVideoName());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 删除
     * */
    public boolean remove(String url)
    {
        
        // Matching ignores case. The argument must not be null, since equalsIgnoreCase is called
        // on it.
        for (int i = 0; i < list.size(); i++)
        {
            OffLineFileEntity entity = list.get(i);
            
            if (url.equalsIgnoreCase(entity.getUrl()))
            {
                // Only the first match is removed before returning true. The adapter is not told
                // the data changed, so the caller has to refresh the list.
                list.remove(entity);
                return true;
            }
        }
        
        return false;
    }

    @Override
    public View newView(Context context, ViewGroup parent, int position)
    {
        // With a null parent, the root's layout_* attributes are not applied.
        return inflater.inflate(R.layout.item_offline_file, null);
    }
    
    // -------------------------- static Method ----------------------
    public static void setStatus(View view, Context context, DownloadStatus state)
    {
        // Exactly one icon is shown per state: stop while downloading, play while waiting or
        // stopped, redownload on error or any other state. A null view does nothing, and any icon
        // missing from the layout is skipped.
        if (view != null)
        {
            View viewRedownload = view.findViewById(R.id.iv_status_redownload);
            View viewPlay = view.findViewById(R.id.iv_status_play);
            View viewStop = view.findViewById(R.id.iv_status_stop);
            
            switch (state)
            {
                case Downloading:
                    if (viewRedownload != null)
                    {
                        viewRedownload.setVisibility(View.GONE);
                    }
                    if (viewPlay != null)
                    {
                        viewPlay.setVisibility(View.GONE);
                    }
                    if (viewStop != null)
                    {
                        viewStop.setVisibility(View.VISIBLE);
                    }
                    break;
                
                // Wating and Stop produce the same icons.
                case Wating:
                    if (viewRedownload != null)
                    {
                        viewRedownload.setVisibility(View.GONE);
                    }
                    if (viewPlay != null)
                    {
                        viewPlay.setVisibility(View.VISIBLE);
                    }
                    if (viewStop != null)
                    {
                        viewStop.setVisibility(View.GONE);
                    }
                    break;
                
                case Stop:
                    if (viewRedownload != null)
                    {
                        viewRedownload.setVisibility(View.GONE);
                    }
                    if (viewPlay != null)
                    {
                        viewPlay.setVisibility(View.VISIBLE);
                    }
                    if (viewStop != null)
                    {
                        viewStop.setVisibility(View.GONE);
                    }
                    break;
                
                case Error:
                // Error shares this branch with every state not listed above.
                default:
                    if (viewRedownload != null)
                    {
                        viewRedownload.setVisibility(View.VISIBLE);
                    }
                    if (viewPlay != null)
                    {
                        viewPlay.setVisibility(View.GONE);
                    }
                    if (viewStop != null)
                    {
                        viewStop.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
    
    /**
     * 
     * @Description: 设置数据
     * @param view
     * @param speed
     * @param dsize
     * @param tsize
     */
    
    public static void setData(View view, long speed, long dsize, long tsize)
    {
        if (view != null)
        {
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.pb_bar);
            // A zero total skips the progress update and leaves the bar where it was. Example:
            // dsize 512 and tsize 2048 give (int)(51200 / 2048) = 25 percent, using integer
            // division.
            if (0 != tsize)
            {
                pb.setProgress((int)(100 * dsize / tsize));
            }
            TextView tv = (TextView)view.findViewById(R.id.tv_speed);
            // The speed value is shown as given, followed by "KB/s", with no unit conversion.
            tv.setText(speed + "KB/s");
            
            TextView size = (TextView)view.findViewById(R.id.tv_size);
            size.setText(FormetFileSize(dsize) + "/" + FormetFileSize(tsize));
        }
    }
    
    /**
     * 
     * @Description: 显示文件大小
     * @param fileS
     * @return
     */
    public static String FormetFileSize(long fileS)
    {
        // The pattern always gives two decimals and no leading zero below one: 1536 becomes
        // "1.50K", 512 becomes "512.00B" and 0 becomes ".00B".
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        // Units step by powers of 1024: below 1024 bytes, below 1024², below 1024³, then
        // gigabytes.
        if (fileS < 1024)
        {
            fileSizeString = df.format((double)fileS) + "B";
        }
        else if (fileS < 1048576)
        {
            fileSizeString = df.format((double)fileS / 1024) + "K";
        }
        else if (fileS < 1073741824)
        {
            fileSizeString = df.format((double)fileS / 1048576) + "M";
        }
        else
        {
            fileSizeString = df.format((double)fileS / 1073741824) + "G";
        }
        return fileSizeString;
    }
}
