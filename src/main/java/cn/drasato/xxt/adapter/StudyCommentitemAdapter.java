/*
 * Shows comments on study content. Each row holds a rounded avatar, the user name, the creation
 * time and the comment text. getView fills recycled rows through a ViewHolder and hands the text
 * to judgeWhetherReply. That method puts a reply prefix with the target's name in front of replies
 * and renders other comments as HTML. changeColor colors every regex match in a string.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.CommentUser;
import cn.drasato.xxt.utils.DateUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * 列表适配器
 */
public class StudyCommentitemAdapter extends BaseAdapter
{
    
    private Context mContext;
    
    private LayoutInflater inflater;
    
    private List<CommentUser> marrayList;
    
    /**
     * The options are static, so every instance of this adapter shares them: default_avatar while
     * loading, for an empty URI and on failure, with EXIF orientation applied and a rounded-corner
     * displayer of radius 100.
     */
    private static DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
        .showImageForEmptyUri((R.drawable.default_avatar))
        .showImageOnFail(R.drawable.default_avatar)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .displayer(new RoundedBitmapDisplayer(100))
        .build();
    
    /**
     * Leaves the comment list unassigned. Only the two-argument form gives getCount and getView a
     * list to read.
     */
    public StudyCommentitemAdapter(Context context)
    {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
    }
    
    public StudyCommentitemAdapter(Context context, List<CommentUser> array)
    {
        this.mContext = context;
        this.inflater = LayoutInflater.from(mContext);
        this.marrayList = array;
        
    }
    
    @Override
    public int getCount()
    {
        return marrayList.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the CommentUser at that position.
        return position;
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        
        ViewHolder holder;
        
        if (convertView == null)
        {
            holder = new ViewHolder();
            // A null parent means the row root's layout_* attributes are not applied.
            convertView = inflater.inflate(R.layout.study_comment_item, null);
            
            holder.study_comment_Head_Portraits =
                (ImageView)convertView.findViewById(R.id.study_comment_Head_Portraits);
            holder.study_comment_student = (TextView)convertView.findViewById(R.id.study_comment_student);
            holder.study_comment_time = (TextView)convertView.findViewById(R.id.study_comment_time);
            holder.study_comment_content = (TextView)convertView.findViewById(R.id.study_comment_content);
            
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        judgeWhetherReply(holder, position);
        holder.study_comment_student.setText(marrayList.get(position).getUserName());
        ImageLoader.getInstance()
            .displayImage(marrayList.get(position).getAvatar(), holder.study_comment_Head_Portraits, options);
        // The creation time is formatted by DateUtil.showTime before it is shown.
        String time= DateUtil.showTime(marrayList.get(position).getCreateTime());
        holder.study_comment_time.setText(time);
        
        return convertView;
        
    }
    
    /**
     * Sets the content text. A comment with a positive referId counts as a reply, and anything
     * else is rendered as HTML.
     */
    private void judgeWhetherReply(ViewHolder holder, int position)
    {
        CommentUser commentUser = marrayList.get(position);
        String content=commentUser.getContent();
        String replyTo = commentUser.getReplyTo();
        Long referId = commentUser.getReferId();
        
        if(referId!=null && referId>0)
        {
            String  remark = "回复";
            // Reply content that already starts with "回复" is shown unchanged, so the prefix is not
            // added twice. The content must not be null here.
            if(content.indexOf(remark)!=-1 && content.indexOf(remark)==0)
            {
                holder.study_comment_content.setText(content);
            }else
            {
                // Example: replyTo "Li" and content "ok" give "回复   Li   ok", shown as plain text
                // with no HTML parsing.
                String reply = "回复   " + replyTo + "   " + content;
                      
                holder.study_comment_content.setText(reply);
            }
        }else
        {
            // Non-replies, including a null referId, have their content parsed as HTML.
            holder.study_comment_content.setText(Html.fromHtml(content));
        }
        return;
        
    }
    
    public SpannableString changeColor(String changerText, String text)
    {
        SpannableString spannable = new SpannableString(text);
        // The changerText argument is compiled as a regular expression, so characters such as '.'
        // or '(' act as regex syntax, not as literal text.
        Pattern pattern = Pattern.compile(changerText);
        Matcher matcher = pattern.matcher(spannable);
        while (matcher.find())
        {
            // 查找字符
            int start = matcher.start();
            int end = matcher.end();
            // Each match gets the cursorcolor color. EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge of a match uncolored.
            spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.cursorcolor)),
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
    
    public class ViewHolder
    {
        public ImageView study_comment_Head_Portraits;
        
        public TextView study_comment_student;
        
        public TextView study_comment_time;
        
        public TextView study_comment_content;
        
    }
    
}
