/*
 * Wraps Volley so that a service can send one JSON request and get the parsed reply through an
 * HttpResultInterface. The constructor fixes the context, optional handler, queue, request tag and
 * log tag for every request. httpClient builds the request, tags it and queues it, and Volley
 * later answers with either a JSON body or an error. Whether a handler was given decides how
 * failures surface.
 */
package cn.drasato.xxt.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpExecuteService {

    private Context context;

    private Handler handler;

    private RequestQueue mQueue;

    /**
     * Set on each request so that RequestQueue.cancelAll with the same tag can drop it.
     */
    private Object TAG;

    private String LOG_TAG;

    public HttpExecuteService(Context context,Handler handler,RequestQueue queue,Object TAG,String LOG_TAG){
        this.context = context;
        this.handler = handler;
        this.mQueue = queue;
        this.TAG = TAG;
        this.LOG_TAG = LOG_TAG;
    }

    /**
     * Queues the request and returns at once. The callback runs later on Volley's delivery thread,
     * which is the main thread by default. param may be null, as callers pass for GET and DELETE.
     */
    public void httpClient(int method,String url,JSONObject param,final HttpResultInterface process) {

        JsonObjectRequest jsonRequest = new JsonObjectRequest(method, url, param,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject result) {
                        // A null body is dropped silently, so process gets neither execute nor
                        // error.
                        if (result != null) {
                            Log.i(LOG_TAG, result.toString());
                            if (process != null) {
                                process.execute(result);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (handler != null) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();

                    // Code 1 means the device has no network. Code 2 means it has a network, so
                    // the failure is put down to the server. The text comes from the matching
                    // string resource.
                    if (!CommonUtils.isNetWorkConnected(context)) {
                        bundle.putInt("code", 1);
                        bundle.putString("message", context.getResources().getString(
                                R.string.connect_failuer_toast));
                    } else {
                        bundle.putInt("code", 2);
                        bundle.putString("message",
                                context.getResources().getString(R.string.server_error));
                    }
                    msg.setData(bundle);
                    handler.sendMessage(msg);

                    Log.e(LOG_TAG,
                            error.getMessage()
                                    + ","
                                    + context.getResources().getString(R.string.server_error));
                } else {
                    // Without a handler, the user sees a toast and process.error gets the Volley
                    // message, which can be null.
                    if (!CommonUtils.isNetWorkConnected(context)) {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.connect_failuer_toast),
                                Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.server_error),
                                Toast.LENGTH_SHORT).show();

                    }
                    if (process != null) {
                        process.error(error.getMessage());
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends only a JSON content-type header.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                return headers;
            }
        };
        jsonRequest.setTag(TAG);
        mQueue.add(jsonRequest);

    }

    /**
     * execute receives every non-null reply body, code included. error receives the failure
     * message, but only when no handler was set.
     */
    public interface HttpResultInterface{
        public void execute(JSONObject obj);
        public void error(String message);
    }

}
