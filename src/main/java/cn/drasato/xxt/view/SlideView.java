/*
 * A horizontal row whose content and delete holder, inflated from slide_view_merge, move together
 * through this view's own horizontal scroll, between 0 and the holder width. The row never reads
 * touches itself: the list forwards each event to onRequireTouchEvent. That method drags the row
 * and, on release, animates it open or shut through a Scroller stepped in computeScroll.
 * OnSlideListener hears when a press starts and which way a release settles.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import cn.drasato.xxt.R;

/**
 * 可左滑的列表行：内容放在 view_content 里，向左滑出右侧的删除按钮（holder 里的 delete）
 */
public class SlideView extends LinearLayout {

    /** 菜单已收起 */
    public static final int SLIDE_STATUS_OFF = 0;
    /** 开始滑动 */
    public static final int SLIDE_STATUS_START_SCROLL = 1;
    /** 菜单已打开 */
    public static final int SLIDE_STATUS_ON = 2;

    /** 删除按钮的宽度（dp） */
    private static final int HOLDER_WIDTH_DP = 80;
    /** 横向移动超过纵向移动的这个倍数才算左右滑动 */
    private static final int TAN = 2;

    private LinearLayout viewContent;
    private Scroller scroller;
    private OnSlideListener onSlideListener;
    /**
     * 80dp in pixels, for example 160 at density 2. It is the upper limit of the scroll and twice
     * the release threshold.
     */
    private int holderWidth;
    /**
     * The previous event's position, updated after every event including DOWN, so the first move
     * is measured from the press.
     */
    private int lastX = 0;
    private int lastY = 0;
    /** 本次触摸是否已经左右滑动过 */
    private boolean sliding = false;

    public SlideView(Context context) {
        super(context);
        init();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        scroller = new Scroller(getContext());
        View.inflate(getContext(), R.layout.slide_view_merge, this);
        viewContent = (LinearLayout) findViewById(R.id.view_content);
        holderWidth = Math.round(HOLDER_WIDTH_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * 放入这一行的内容，保留它布局里的高度（所以行布局要带着 parent 展开）
     */
    public void setContentView(View view) {
        viewContent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                view.getLayoutParams().height));
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        this.onSlideListener = onSlideListener;
    }

    /**
     * 收起删除按钮
     */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    /** 本次触摸是否在左右滑动（此时列表不应把它当作点击） */
    public boolean isSliding() {
        return sliding;
    }

    /**
     * 由列表转来的触摸事件：左右拖动这一行，松手时按位置打开或收起删除按钮
     */
    public void onRequireTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int scrollX = getScrollX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            sliding = false;
            // A new press stops any running open or close animation, so the drag starts from where
            // the row is now.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            if (onSlideListener != null) {
                onSlideListener.onSlide(this, SLIDE_STATUS_START_SCROLL);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            int deltaX = x - lastX;
            int deltaY = y - lastY;
            // Until the gesture has slid, moves that are not at least twice as horizontal as
            // vertical are ignored. For example, dx -10 with dy 4 passes (10 ≥ 8) but dx -6 with
            // dy 4 does not. Once sliding, every move scrolls.
            if (!sliding && Math.abs(deltaX) < Math.abs(deltaY) * TAN) {
                break;
            }
            if (deltaX != 0) {
                sliding = true;
            }
            // Dragging left (negative dx) raises the scroll and reveals the holder. The result is
            // clamped to 0..holderWidth.
            int newScrollX = scrollX - deltaX;
            if (newScrollX < 0) {
                newScrollX = 0;
            } else if (newScrollX > holderWidth) {
                newScrollX = holderWidth;
            }
            scrollTo(newScrollX, 0);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The row settles on whichever end is nearer, and a tie closes it: with holderWidth
            // 160 it opens from 81 and closes from 80.
            int dest = scrollX > holderWidth / 2 ? holderWidth : 0;
            smoothScrollTo(dest);
            if (onSlideListener != null) {
                onSlideListener.onSlide(this, dest == 0 ? SLIDE_STATUS_OFF : SLIDE_STATUS_ON);
            }
            break;
        }
        lastX = x;
        lastY = y;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        // The duration is 3 ms per pixel, so a full 160px close takes 480 ms.
        scroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Called by the framework on each redraw. It keeps posting redraws until the Scroller
        // finishes.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * 滑动状态监听
     */
    public interface OnSlideListener {
        /**
         * @param view   滑动的行
         * @param status {@link #SLIDE_STATUS_OFF}、{@link #SLIDE_STATUS_START_SCROLL} 或 {@link #SLIDE_STATUS_ON}
         */
        void onSlide(View view, int status);
    }
}
