/*
 * A vertical LinearLayout that, once its inner list or ScrollView is at its end, lets an upward
 * drag scroll the whole layout to uncover a footer added after the inflated content.
 * onInterceptTouchEvent decides when to take the gesture from the content. onTouchEvent then turns
 * finger travel into scroll offset and footer state. The state field is shared: REFRESHING makes
 * both handlers ignore touches until the owner calls onFooterRefreshComplete after its load.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.drasato.xxt.R;

/**
 * 上拉加载更多：内容（列表或 ScrollView）滚到底部后继续上拉，松手时超过底栏高度就回调
 * {@link OnFooterRefreshListener#onFooterRefresh}，加载完调用 {@link #onFooterRefreshComplete()} 收起底栏
 */
public class PullToRefreshView extends LinearLayout {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_REFRESHING = 2;

    /** 手指移动距离与底栏拉出距离的比例 */
    private static final float OFFSET_RADIO = 2f;

    private View footerView;
    private TextView footerText;
    private ProgressBar footerProgress;
    /**
     * Read from the footer layout's height attribute, so refresh_footer must declare a fixed size.
     * It serves as both the drag limit and the release threshold.
     */
    private int footerHeight;
    private int state = STATE_NORMAL;
    private int touchSlop;
    /**
     * lastY is the previous event's raw Y, used for per-move deltas. downY is the press position,
     * used for the slop test. Raw screen coordinates stay stable while this view scrolls.
     */
    private float lastY;
    private float downY;
    private OnFooterRefreshListener onFooterRefreshListener;

    public PullToRefreshView(Context context) {
        super(context);
        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        // The minimum travel before a drag counts. Interception waits for it, so taps still reach
        // the content.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /** 布局里的内容加载完后在最下面加入底栏；底栏高度固定，平时排在本控件可见区域之外 */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated with this view as parent only to get LinearLayout params, then added last so it
        // sits below every child from the layout.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
        footerText = (TextView) footerView.findViewById(R.id.pull_to_load_text);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.pull_to_load_progress);
        footerHeight = footerView.getLayoutParams().height;
        addView(footerView);
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener) {
        this.onFooterRefreshListener = onFooterRefreshListener;
    }

    /**
     * 加载完成：收起底栏
     */
    public void onFooterRefreshComplete() {
        setFooterState(STATE_NORMAL);
        // Scrolling back to 0 hides the footer. The NORMAL state lets touches through again.
        scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = e.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = e.getRawY() - downY;
            // Only an upward drag longer than the slop is taken, and only while not refreshing and
            // with the content at its end. For example, with slop 16, a move from 500 to 480 gives
            // -20 and is intercepted.
            if (state != STATE_REFRESHING && deltaY < -touchSlop && isContentAtBottom()) {
                // Reset so the first delta in onTouchEvent counts from here, not from the press.
                lastY = e.getRawY();
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While refreshing, touches are refused, so the footer stays locked open.
        if (state == STATE_REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downY = lastY = event.getRawY();
            return true;
        case MotionEvent.ACTION_MOVE:
            float deltaY = event.getRawY() - lastY;
            lastY = event.getRawY();
            // 最多拉出整个底栏
            int pulled = (int) Math.min(footerHeight, Math.max(0, getScrollY() - deltaY / OFFSET_RADIO));
            // If the footer is fully hidden and the content is not at its end, the gesture is
            // given up.
            if (pulled == 0 && !isContentAtBottom()) {
                return false;
            }
            scrollTo(0, pulled);
            setFooterState(pulled >= footerHeight ? STATE_READY : STATE_NORMAL);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // On release with the footer fully out, it is held there, the refreshing label is
            // shown and the listener is notified. Otherwise the layout scrolls back and resets.
            if (getScrollY() >= footerHeight) {
                scrollTo(0, footerHeight);
                setFooterState(STATE_REFRESHING);
                if (onFooterRefreshListener != null) {
                    onFooterRefreshListener.onFooterRefresh(this);
                }
            } else {
                scrollTo(0, 0);
                setFooterState(STATE_NORMAL);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Stores the state the touch handlers read, and sets the footer label and spinner to match.
     */
    private void setFooterState(int newState) {
        state = newState;
        switch (newState) {
        case STATE_READY:
            footerText.setText(R.string.pull_to_refresh_footer_release_label);
            footerProgress.setVisibility(View.GONE);
            break;
        case STATE_REFRESHING:
            footerText.setText(R.string.pull_to_refresh_footer_refreshing_label);
            footerProgress.setVisibility(View.VISIBLE);
            break;
        default:
            footerText.setText(R.string.pull_to_refresh_footer_pull_label);
            footerProgress.setVisibility(View.GONE);
            break;
        }
    }

    /** 内容是否已滚到底部：看第一个可见的列表或 ScrollView */
    private boolean isContentAtBottom() {
        // Counts as at the bottom when no list or ScrollView is found, or when the list is empty
        // or has no child views laid out yet.
        View content = findContent(this);
        if (content instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) content;
            int count = list.getCount();
            if (count == 0 || list.getChildCount() == 0) {
                return true;
            }
            View last = list.getChildAt(list.getChildCount() - 1);
            // The list is at the bottom only when the last item is visible and its bottom edge
            // lies inside the padded height, not merely partly shown.
            return list.getLastVisiblePosition() == count - 1
                    && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
        }
        if (content instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) content;
            View child = scrollView.getChildAt(0);
            // The ScrollView is fully scrolled when its child's height fits within the scroll
            // offset plus the viewport.
            return child == null || child.getHeight() <= scrollView.getScrollY() + scrollView.getHeight();
        }
        return true;
    }

    /**
     * Depth-first search in child order that skips the footer and any child that is not VISIBLE.
     * It returns the first AdapterView or ScrollView without looking inside it, or null.
     */
    private View findContent(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child == footerView || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child instanceof AdapterView || child instanceof ScrollView) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findContent((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 上拉加载监听
     */
    public interface OnFooterRefreshListener {
        /**
         * Called once per release past the threshold. The receiver must then call
         * onFooterRefreshComplete, or the footer stays open and touches stay blocked.
         */
        void onFooterRefresh(PullToRefreshView view);
    }
}
