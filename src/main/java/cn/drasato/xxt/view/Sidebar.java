/*
 * A vertical letter index of 27 equal slots, A to Z and #. onDraw draws it and onTouchEvent
 * hit-tests it using the same slot height. A press or drag highlights the touched letter, shows it
 * in a floating TextView found in the parent, and scrolls the attached ContactsListView through
 * its adapter's SectionIndexer. setCurrentSection lets list scrolling move the highlight without
 * scrolling the list.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.drasato.xxt.R;

/**
 * 联系人列表右侧的字母索引条：按住某个字母时列表跳到该字母的第一行，并高亮该字母
 */
public class Sidebar extends View {

    /** 索引条上的字母 */
    private static final String[] SECTIONS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ContactsListView listView;
    /** 当前高亮的字母，-1 表示没有 */
    private int current = -1;
    /** 浮在列表中间显示当前字母的 TextView（布局里有 con_floating_header 时） */
    private TextView floatingHeader;

    public Sidebar(Context context) {
        super(context);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Sidebar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置跟随索引条跳转的列表
     */
    public void setListView(ContactsListView listView) {
        this.listView = listView;
    }

    /**
     * 列表滚动时调用：高亮列表顶部那一行的字母
     */
    public void setCurrentSection(String section) {
        // Strings not in SECTIONS, null included, map to -1 and clear the highlight. The view
        // redraws only when the index changes.
        int index = indexOf(section);
        if (index != current) {
            current = index;
            invalidate();
        }
    }

    private int indexOf(String section) {
        for (int i = 0; i < SECTIONS.length; i++) {
            if (SECTIONS[i].equals(section)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets height/27. The text size is capped by both the slot height and the view
        // width, so letters neither overlap nor overflow.
        float itemHeight = (float) getHeight() / SECTIONS.length;
        paint.setTextSize(Math.min(itemHeight * 0.8f, getWidth() * 0.7f));
        paint.setTextAlign(Paint.Align.CENTER);
        float x = getWidth() / 2f;
        for (int i = 0; i < SECTIONS.length; i++) {
            paint.setColor(i == current ? Color.rgb(0x2b, 0x8c, 0xe0) : Color.DKGRAY);
            paint.setFakeBoldText(i == current);
            // Computes the baseline that centres each glyph in its slot. Ascent is negative, so
            // subtracting half of descent plus ascent moves the baseline down. With slot height
            // 20, slot 0 is centred at 10.
            float y = itemHeight * i + itemHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(SECTIONS[i], x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // The dimmed background marks the bar as pressed until UP or CANCEL.
            setBackgroundColor(Color.argb(0x33, 0, 0, 0));
            // Maps touch Y to a slot. With height 540 and y 100, 100/540*27 = 5, which is F. Drags
            // above or below the bar are clamped to A or #.
            int index = (int) (event.getY() / getHeight() * SECTIONS.length);
            index = Math.max(0, Math.min(SECTIONS.length - 1, index));
            showFloatingHeader(SECTIONS[index]);
            if (index != current) {
                current = index;
                invalidate();
            }
            // The list jumps on every move event, not only when the letter changes.
            moveListTo(SECTIONS[index]);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setBackgroundColor(Color.TRANSPARENT);
            if (floatingHeader != null) {
                floatingHeader.setVisibility(View.INVISIBLE);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void showFloatingHeader(String section) {
        // The header is looked up in the parent and cached once found. While it is absent, the
        // lookup repeats on each touch and the header step is skipped.
        if (floatingHeader == null && getParent() instanceof View) {
            floatingHeader = (TextView) ((View) getParent()).findViewById(R.id.con_floating_header);
        }
        if (floatingHeader != null) {
            floatingHeader.setText(section);
            floatingHeader.setVisibility(View.VISIBLE);
        }
    }

    /** 让列表跳到该字母的第一行；列表里没有这个字母时不动 */
    private void moveListTo(String section) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        // ListView wraps its adapter when it has headers or footers, so the SectionIndexer is
        // searched for inside the wrapper.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        for (int i = 0; i < sections.length; i++) {
            // The indexer's sections must equal the letter strings. Its positions count from the
            // wrapped adapter, so header rows are added to get the ListView position.
            if (section.equals(sections[i])) {
                listView.setSelection(indexer.getPositionForSection(i) + listView.getHeaderViewsCount());
                return;
            }
        }
    }
}
