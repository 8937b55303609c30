/*
 * Adapts a list of Contact rows grouped by their header letter, showing the letter only on the
 * first row of each run. The same headers feed SectionIndexer, so the Sidebar can jump to a
 * letter, and the scroll callback tells the Sidebar which letter is at the top. Runs are found
 * only by comparing each row with the one before it, so the list should already be sorted by
 * header. Otherwise a letter appears at the start of each separate run.
 */
package cn.drasato.xxt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.Contact;
import cn.drasato.xxt.view.Sidebar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人列表适配器：按 Contact 的 header 分组，每组第一行显示字母；
 * 实现 SectionIndexer 供 {@link Sidebar} 跳转，滚动时让 Sidebar 高亮当前字母
 */
public class ContactAdapter extends ArrayAdapter<Contact> implements AbsListView.OnScrollListener, SectionIndexer {

    protected LayoutInflater layoutInflater;
    /** 行布局 */
    protected int res;
    private Sidebar sidebar;
    private DisplayImageOptions options;

    public ContactAdapter(Context context, int resource, List<Contact> objects, Sidebar sidebar) {
        super(context, resource, objects);
        this.res = resource;
        this.sidebar = sidebar;
        layoutInflater = LayoutInflater.from(context);
        // A missing or failed avatar shows default_avatar.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_avatar)
                .showImageForEmptyUri(R.drawable.default_avatar).showImageOnFail(R.drawable.default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = layoutInflater.inflate(res, parent, false);
        }
        TextView header = (TextView) convertView.findViewById(R.id.con_user_header);
        ImageView icon = (ImageView) convertView.findViewById(R.id.con_user_icon);
        TextView name = (TextView) convertView.findViewById(R.id.con_user_name);

        Contact contact = getItem(position);
        name.setText(contact.getName());
        ImageLoader.getInstance().displayImage(contact.getAvatar(), icon, options);

        // 每组第一行显示字母
        String letter = contact.getHeader();
        // For example, headers A, A, B put the letter on rows 0 and 2 only. A null or empty header
        // never shows a letter.
        if (letter != null && !"".equals(letter)
                && (position == 0 || !letter.equals(getItem(position - 1).getHeader()))) {
            header.setVisibility(View.VISIBLE);
            header.setText(letter);
        } else {
            header.setVisibility(View.GONE);
        }
        return convertView;
    }

    /** 按出现顺序列出各组的字母 */
    @Override
    public Object[] getSections() {
        // Rebuilt on every call by scanning all rows. Null headers are skipped and each letter is
        // kept once, in first-seen order. For headers A, A, B, C the result is [A, B, C].
        List<String> sections = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++) {
            String letter = getItem(i).getHeader();
            if (letter != null && !sections.contains(letter)) {
                sections.add(letter);
            }
        }
        return sections.toArray();
    }

    /** 某组第一行的位置 */
    @Override
    public int getPositionForSection(int section) {
        Object[] sections = getSections();
        // An out-of-range section maps to the first row.
        if (section < 0 || section >= sections.length) {
            return 0;
        }
        // With headers A, A, B, section 1 (B) returns position 2.
        for (int i = 0; i < getCount(); i++) {
            if (sections[section].equals(getItem(i).getHeader())) {
                return i;
            }
        }
        return 0;
    }

    /** 某行所在组的序号 */
    @Override
    public int getSectionForPosition(int position) {
        Object[] sections = getSections();
        String letter = getItem(position).getHeader();
        // A row whose header is null or not found belongs to section 0.
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].equals(letter)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /** 滚动时让 Sidebar 高亮列表顶部那一行的字母 */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int position = firstVisibleItem;
        if (view instanceof ListView) {
            // ListView counts its header views in firstVisibleItem, so subtracting them gives an
            // adapter position. For example, 3 with one header view gives row 2.
            position -= ((ListView) view).getHeaderViewsCount();
        }
        // Positions inside header or footer views are ignored, and the Sidebar stays as it was.
        if (position >= 0 && position < getCount()) {
            sidebar.setCurrentSection(getItem(position).getHeader());
        }
    }
}
