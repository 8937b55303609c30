/*
 * A ListView with a pull-down header fixed as row 0 and a load-more footer after the last row,
 * both resized through their layout params rather than by scrolling. onTouchEvent reads each
 * vertical move and grows the header at the top or the footer's bottom margin at the end. On
 * release it decides whether to call onRefresh or onLoadMore, and every event still goes on to
 * ListView afterwards. The pullRefreshing and pullLoading flags stay set until the owner calls
 * stopRefresh or stopLoadMore, so the same callback cannot repeat.
 */
package cn.drasato.xxt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.drasato.xxt.R;

/**
 * 带下拉刷新头（第 0 行）和加载更多底栏的列表：
 * 在顶部下拉超过头部高度后松手回调 {@link IXListViewListener#onRefresh()}；
 * 在底部上拉超过一定距离后松手，或点击底栏，回调 {@link IXListViewListener#onLoadMore()}
 */
public class XListView extends ListView {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    /** 手指移动距离与头部、底栏拉出距离的比例 */
    private static final float OFFSET_RADIO = 1.8f;
    /** 底栏上拉超过这个距离（dp）松手就加载更多 */
    private static final int PULL_LOAD_MORE_DELTA_DP = 50;

    /**
     * -1 means no position yet. It is reset after each release, so the next gesture starts fresh
     * even if its first event is not a DOWN.
     */
    private float lastY = -1;
    private IXListViewListener listViewListener;

    // 头部
    private View headerContent;
    private TextView headerHint;
    private ProgressBar headerProgress;
    private int headerHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    // 底栏
    private View footerContent;
    private TextView footerHint;
    private ProgressBar footerProgress;
    /**
     * 50dp in pixels, for example 150 at density 3. A footer pull beyond this counts as ready.
     */
    private int pullLoadMoreDelta;
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;

    public XListView(Context context) {
        super(context);
        init();
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View headerView = inflater.inflate(R.layout.xlistview_header, this, false);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        // 头部平时高度为 0，拉出的高度超过布局给它的高度时可以刷新
        headerHeight = headerContent.getLayoutParams().height;
        // Must run after headerHeight is read, because it overwrites the same params field.
        setHeaderVisibleHeight(0);
        // Added with no data and not selectable, so it always sits at position 0 and cannot be
        // clicked as an item.
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
        // A tap on the footer goes through the same guard as a release, so it does nothing while
        // disabled or already loading.
        footerContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Hidden until setPullLoadEnable(true), while the footer row itself stays in the list.
        footerContent.setVisibility(View.GONE);
        addFooterView(footerView, null, false);

        pullLoadMoreDelta = Math.round(PULL_LOAD_MORE_DELTA_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * 打开或关闭下拉刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        if (!enable) {
            setHeaderVisibleHeight(0);
        }
    }

    /**
     * 打开或关闭加载更多（关闭时隐藏底栏）
     */
    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        // Enabling clears the loading flag and resets the label, so a new load can start even if
        // stopLoadMore was never called.
        if (enable) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
            footerContent.setVisibility(View.VISIBLE);
        } else {
            footerContent.setVisibility(View.GONE);
        }
    }

    public void setXListViewListener(IXListViewListener listener) {
        listViewListener = listener;
    }

    /**
     * 刷新结束：收起头部
     */
    public void stopRefresh() {
        // Acts only during a refresh, so extra calls change nothing.
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            setHeaderVisibleHeight(0);
        }
    }

    /**
     * 加载更多结束：底栏恢复原样
     */
    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - lastY;
            lastY = ev.getRawY();
            // The header branch runs when the list is at the top and either the header is already
            // out or the finger moves down. Checking the header height lets an upward move shrink
            // it before the list scrolls. Travel is divided by 1.8, so a 90px drag adds 50px of
            // header.
            if (enablePullRefresh && getFirstVisiblePosition() == 0
                    && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                // 在顶部下拉：拉出头部
                setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RADIO));
                // During a refresh the loading label is kept while the header is dragged.
                if (!pullRefreshing) {
                    setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
                }
                // Keeps row 0 pinned at the top while its height changes.
                setSelection(0);
            } else if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
                    && (getFooterPull() > 0 || deltaY < 0)) {
                // 在底部上拉：拉出底栏
                setFooterPull((int) (getFooterPull() - deltaY / OFFSET_RADIO));
                // The footer branch needs loading enabled and idle, the last position (the footer
                // row) visible, and the margin already out or the finger moving up. An upward
                // deltaY of -90 adds 50px of margin, and past pullLoadMoreDelta the label reads
                // ready.
                setFooterState(getFooterPull() > pullLoadMoreDelta ? STATE_READY : STATE_NORMAL);
            }
            break;
        default:
            // Every other action, UP and CANCEL included, ends the drag.
            lastY = -1;
            if (getFirstVisiblePosition() == 0 && getHeaderVisibleHeight() > 0) {
                // A release with the header taller than its layout height starts one refresh. The
                // header then rests at full height while refreshing, or collapses to 0.
                if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerHeight) {
                    pullRefreshing = true;
                    setHeaderState(STATE_LOADING);
                    if (listViewListener != null) {
                        listViewListener.onRefresh();
                    }
                }
                setHeaderVisibleHeight(pullRefreshing ? headerHeight : 0);
            }
            // A release past the threshold loads more. The margin always snaps back to 0, and the
            // loading label shows the load.
            if (getFooterPull() > 0) {
                if (enablePullLoad && getFooterPull() > pullLoadMoreDelta) {
                    startLoadMore();
                }
                setFooterPull(0);
            }
            break;
        }
        // Passed on in every case, so ListView still scrolls and handles clicks.
        return super.onTouchEvent(ev);
    }

    private void startLoadMore() {
        // The single path to onLoadMore for both pull and tap. It refuses while disabled or while
        // a load is pending.
        if (!enablePullLoad || pullLoading) {
            return;
        }
        pullLoading = true;
        setFooterState(STATE_LOADING);
        if (listViewListener != null) {
            listViewListener.onLoadMore();
        }
    }

    private int getHeaderVisibleHeight() {
        return headerContent.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        // Needs the header content's parent in xlistview_header to be a LinearLayout. Negative
        // heights from an upward drag are clamped to 0.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContent.getLayoutParams();
        lp.height = Math.max(0, height);
        headerContent.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        switch (state) {
        case STATE_READY:
            headerHint.setText(R.string.xlistview_header_hint_ready);
            headerProgress.setVisibility(View.INVISIBLE);
            break;
        case STATE_LOADING:
            headerHint.setText(R.string.xlistview_header_hint_loading);
            headerProgress.setVisibility(View.VISIBLE);
            break;
        default:
            headerHint.setText(R.string.xlistview_header_hint_normal);
            headerProgress.setVisibility(View.INVISIBLE);
            break;
        }
    }

    /** 底栏被上拉出来的距离（底栏内容的下边距） */
    private int getFooterPull() {
        // The pull is stored as bottomMargin, so the footer row grows below its content. The
        // footer content's parent must be a LinearLayout.
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterPull(int pull) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = Math.max(0, pull);
        footerContent.setLayoutParams(lp);
    }

    private void setFooterState(int state) {
        switch (state) {
        case STATE_READY:
            footerHint.setVisibility(View.VISIBLE);
            footerHint.setText(R.string.xlistview_footer_hint_ready);
            footerProgress.setVisibility(View.GONE);
            break;
        case STATE_LOADING:
            footerHint.setVisibility(View.VISIBLE);
            footerHint.setText(R.string.xlistview_header_hint_loading);
            footerProgress.setVisibility(View.VISIBLE);
            break;
        default:
            footerHint.setVisibility(View.VISIBLE);
            footerHint.setText(R.string.xlistview_footer_hint_normal);
            footerProgress.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * 下拉刷新、加载更多的回调
     */
    public interface IXListViewListener {
        /**
         * Both run from the touch or click handler. The owner ends them with stopRefresh or
         * stopLoadMore.
         */
        void onRefresh();

        void onLoadMore();
    }
}
