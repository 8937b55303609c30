/*
 * Sends each touch gesture on the list to the SlideView of the row under the first press, found
 * through its MessageItem adapter item. The ListView still receives the same events for scrolling
 * and clicks. A gesture that slid a row sideways ends as a cancel instead of a release, so it is
 * not taken as a tap.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.drasato.xxt.domain.MessageItem;

/**
 * 会话列表：把触摸事件转给按下的那一行的 {@link SlideView}，使它能左滑出删除按钮
 */
public class ListViewCompat extends ListView {

    /**
     * The row that receives the current gesture. It is reset on every DOWN, so a press outside any
     * row, or on a non-MessageItem row, leaves it null.
     */
    private SlideView focusedItemView;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            focusedItemView = null;
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                Object item = getItemAtPosition(position);
                if (item instanceof MessageItem) {
                    focusedItemView = ((MessageItem) item).slideView;
                }
            }
        }
        if (focusedItemView != null) {
            // The row sees each event before the list, so its sliding flag is already current when
            // UP is checked below.
            focusedItemView.onRequireTouchEvent(event);
            // 左右滑动过的一次触摸不算点击
            if (event.getAction() == MotionEvent.ACTION_UP && focusedItemView.isSliding()) {
                // A copy of the UP turned into CANCEL clears the list's pressed state without a
                // click. The copy comes from a pool and is recycled, and the real UP is never
                // passed on.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
