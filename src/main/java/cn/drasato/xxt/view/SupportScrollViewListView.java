package cn.drasato.xxt.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Android 解决ScrollView中嵌套ListView只显示一条数据的问题
 * 支持跳到adapter某个ca序列号对应的view位置
 */
public class SupportScrollViewListView extends ListView {

    private ScrollView mScrollView;
    private int mScrollY;
    private int mTop = -1;
    private boolean mLock;

    public SupportScrollViewListView(Context context) {
        super(context);
        init();
    }

    public SupportScrollViewListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SupportScrollViewListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 以MeasureSpec.AT_MOST模式和一个很大的尺寸测量高度，
     * 使ListView在ScrollView中按全部内容展开。
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A quarter of Integer.MAX_VALUE is large enough to mean "no limit" while still fitting in
        // the 30-bit size field of a MeasureSpec. Passing MAX_VALUE itself would corrupt the mode
        // bits.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * 取消焦点，并添加一个不可见的footer
     */
    private void init()
    {
        setFocusable(false);
        // requestFocus runs after focusability was just turned off, so it is expected to fail
        // rather than take focus.
        requestFocus();
        setFocusableInTouchMode(false);

        TextView textview = new TextView(getContext());
        // The 1x1 invisible footer means a last item always has a following child, so
        // getCurrentViewYRange can use the next view's top as the end.
        textview.setLayoutParams(new AbsListView.LayoutParams(1, 1));
        textview.setVisibility(View.INVISIBLE);
        addFooterView(textview);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // While locked, every touch is refused, so the ListView neither scrolls nor receives item
        // clicks.
        return !mLock && super.onInterceptTouchEvent(e);

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return !mLock && super.onTouchEvent(e);
    }

    /**
     * lock ListView, reject intercept touch and touch event.
     */
    public void lock() {
        mLock = true;
    }

    /**
     * UnLock ListView, no longer reject intercept touch and touch event.
     */
    public void unLock() {
        mLock = false;
    }


    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Only the nearest enclosing ScrollView is used. Without one, every scroll method does
        // nothing.
        mScrollView = findLastScrollView(this);
    }

    /**
     * 跳到ListView内部相对父容器的相对位置,两个必须都是非footerview才有效。
     * <p>该方法必须依赖于SupportScrollViewListView被{@link android.widget.ScrollView} 包裹后使用,其他形式的组合该方案暂时无法使用</p>
     * <p>该方案只实现了跳到指定位置而不带平滑，如果要平滑过渡请继承该类</p>
     *
     * @param startPosition your want view position,when at the value of this param,it must be visible and startPosition less than lastPostion
     * @param lastPosition  may be startPosition + 1、listview footerview,when at startPosition,it will go to startPosition top.
     *                      default going to center position on screen,if support smoothScrollToPosition.please extends
     **/
    public void scrollToByRange(int startPosition, int lastPosition) {
        if (mScrollView != null) {
            // getChildAt uses positions among the attached children, not adapter positions. In a
            // fully expanded list these match only while no header views are present.
            View curView = getChildAt(startPosition);
            View nextView = getChildAt(lastPosition);
            if (curView != null) {
                int scrollDist = mScrollView.getScrollY();
                mScrollY = scrollDist;
                int[] currentViewYRange = getCurrentViewYRange(curView, nextView);
                int visibleHeight = getVisibleHeight();
                int[] visibleYRange = getVisibleYRange(visibleHeight);
                //判断当前看见的view是否已经可用
                boolean hasFind = isVisibleRange(currentViewYRange[0], currentViewYRange[1], visibleYRange);
                if (!hasFind) {
                    //如果x < mScrollY,向上滚动到到mScrollView中optView顶部到显示
                    if (currentViewYRange[0] < scrollDist) {
                        // The view's top lies above the visible window, so the ScrollView moves up
                        // until that top is visible.
                        jumpDown(curView);
                    }
                    //如果y > mScrollY + visibleHeight ,说明此时optView没在可视范围之内,向上滚动安全距离后显示底部导航栏
                    else if (currentViewYRange[1] > (scrollDist + visibleHeight)) {
                        jumpUp(currentViewYRange, visibleHeight);
                    }
                }
            }
        }
    }

    /**
     * 跳到相对父容器的某个位置，但是该位置必须可见。
     * @param position ListView内部的某个位置，该方法作用于{@link #scrollToByRange(int, int)}相同，只是
     *                 加了一层判断。
     */
    public void scrollToPosition(int position){
        if (mScrollView != null) {
            scrollToByRange(position,position + 1);
        }
    }

    //ListView底部在逻辑屏可视范围之内，调整根视图到optView
    private void jumpDown(View curView) {
        // Child tops are relative to the list, so the list's offset in the ScrollView is added.
        // Example: a list 300 down and a child top of 200 scroll to 500.
        int curYPos = curView.getTop() + getActualTop();
        mScrollView.scrollTo(0, curYPos);
    }

    //向上滚动到到mScrollView中optView顶部出现
    private void jumpUp(int[] currentViewYRange, int visibleHeight) {
        // Aligns the range's bottom with the window bottom. Example: a range ending at 1400 in an
        // 800-high window scrolls to 600. A range that starts above the window is aligned by its
        // top instead.
        int dis = currentViewYRange[1] - visibleHeight;
        if (currentViewYRange[0] < mScrollY) {
            dis = currentViewYRange[0];
        }
        mScrollView.scrollTo(0, dis);
    }

    private int[] getCurrentViewYRange(View curView, View nextView) {
        int offs = getActualTop();
        int x = curView.getTop() + offs;
        // Without a next view, the range runs to the bottom of the whole list.
        int y = offs + getMeasuredHeight();
        if (nextView != null) {
            y = nextView.getTop() + offs;
        }
        return new int[]{x, y};
    }

    //判断x y范围是否在visbileRange之内
    private boolean isVisibleRange(int x, int y, int[] visbileRange) {
        // A range starting exactly at the window top counts as visible, even if it is taller than
        // the window.
        if (x == visbileRange[0]) {
            return true;
        } else if (x >= visbileRange[0]
                && y <= visbileRange[1]) {
            return true;
        } else {
            return false;
        }
    }

    //获取当前逻辑可见窗口范围 Y轴
    private int[] getVisibleYRange(int visibleHeight) {
        return new int[]{
                mScrollY,
                mScrollY + visibleHeight
        };
    }

    //获取当前逻辑可见窗口高度
    private int getVisibleHeight() {
        Rect visibleMetric = new Rect();
        mScrollView.getLocalVisibleRect(visibleMetric);
        return visibleMetric.bottom - visibleMetric.top;
    }

    //调整绝对到坐标
    //解决唯一的痛点就是相对于ListView差值
    private int getActualTop() {
        // The offset is measured once and cached. A later layout change that moves the list inside
        // the ScrollView is not picked up.
        if (mTop != -1) {
            return mTop;
        }
        int[] scrollViewXY = new int[2];
        mScrollView.getLocationOnScreen(scrollViewXY);
        int[] listViewXY = new int[2];
        getLocationOnScreen(listViewXY);
        // Screen positions move with the scroll, so the current scroll amount is added back.
        mTop = (listViewXY[1] - scrollViewXY[1]) + mScrollView.getScrollY();
        return mTop;
    }

    /**
     * 利用递归来判断ScrollView是不是最新的父ScrollView
     * return result
     */
    private ScrollView findLastScrollView(View view) {
        ViewParent parent = view.getParent();
        if (parent == null) {
            return null;
        }
        // Stops at a non-View parent such as the view root, which means no ScrollView was found.
        if (!(parent instanceof View)) {
            return null;
        }
        if (parent instanceof ScrollView) {
            return (ScrollView) parent;
        }
        return findLastScrollView((View) parent);
    }
}
