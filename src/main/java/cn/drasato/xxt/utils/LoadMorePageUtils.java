/*
 * Fetches paged JSON with Volley for an XListView's load-more gesture. It appends the page number
 * to a base URL and hands each page, or null on failure, to OnResult. mPageNo is the next page to
 * ask for and loadMore gates every request after the first. One request queue is made lazily and
 * reused.
 */
package cn.drasato.xxt.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.drasato.xxt.view.XListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

/**
 * 公共加载更多逻辑封装类
 */
public class LoadMorePageUtils implements XListView.IXListViewListener {

    private String url;

    private int totalPage;

    private OnResult onResult;

    /**
     * Appended as text, so a base URL ending in "page=" asks for "page=1" on the first load.
     */
    int mPageNo = 1;

    private Context context;

    /** 所有页共用一个请求队列 */
    private RequestQueue queue;

    private boolean isFirst = false;

    protected static final String TAG = "LoadMorePageUtils";

    /**
     * @param url  拼凑加载传入URL 不加页码
     * @param onResult  接口回调
     * @param context   本地上下文
     */

    public LoadMorePageUtils(String url, OnResult onResult, Context context) {
        this.url = url;
        this.onResult = onResult;
        this.context = context;
    }


    @Override
    public void onRefresh() {

    }


    /**
     * Starts false, so after the first request further load-more calls send nothing until a
     * response or an error sets it.
     */
    private boolean loadMore;

    @Override
    public void onLoadMore() {
        // The first call always sends a request, whatever loadMore holds.
        if (isFirst()) {
            getRequestMore(
                    url + mPageNo, context);
            // The page number goes up when the request is sent; a failed request takes it back, so
            // the next load-more asks for that page again.
            mPageNo++;
        } else {
            if (loadMore) {
                getRequestMore(
                        url + mPageNo, context);
                mPageNo++;
                System.out.println(mPageNo + "");
            }
        }
    }

    private boolean isLoadMore(int totalPage) {
        // Checked after mPageNo has already moved past the page just sent. With totalPage 3, the
        // response to page 3 sees mPageNo 4 and keeps loading on. The response to page 4 sees 5
        // and stops it.
        if (mPageNo <= totalPage + 1) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * 判断是否是第一次加载更多
     *
     * @return
     */
    private boolean isFirst() {
        if (!isFirst) {
            isFirst = true;
            return true;
        }
        return false;
    }

    private void getRequestMore(String pageUrl, Context context) {
        if (!TextUtils.isEmpty(pageUrl)) {
            if (queue == null) {
                queue = Volley.newRequestQueue(context);
            }

            queue.add(new JsonObjectRequest(pageUrl, null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject result) {
                            // A missing "success" key counts as success. A response with success
                            // false changes nothing, not even the counter raised at send time, and
                            // OnResult is not called.
                            if (result != null
                                    && result.optBoolean("success", true)) {
                                // optInt gives 0 when totalPage is absent, so loading stops once
                                // mPageNo passes 1.
                                totalPage = result.optInt("totalPage");
                                loadMore = isLoadMore(totalPage);// true 加载更多
                                if (onResult != null) {
                                    onResult.OnResult(result);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    mPageNo--;
                    loadMore = true;
                    if (onResult != null) {
                        onResult.OnResult(null);
                    }
                }
            }));


        }
    }


    public interface OnResult {
        void OnResult(JSONObject result);// 适应数据变化；请求失败时 result 为 null
    }
}
