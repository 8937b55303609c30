/*
 * Collects a reason for reporting another user and posts it as JSON through Volley to the
 * complaint URL. The send button is disabled while a request is in flight and enabled again after
 * an error or an unsuccessful reply, so only one send runs at a time. A successful reply closes
 * the screen.
 */
package cn.drasato.xxt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.URL;
import cn.drasato.xxt.UserStoreUtil;
import cn.drasato.xxt.XXTUser;
import cn.drasato.xxt.utils.LogUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 举报用户：填写理由后发送到服务器
 */
public class MsgComplaintActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MsgComplaintActivity";

    /** 被举报用户的 okayId（long） */
    public static final String EXTRA_OKAY_ID = "okayId";
    /** 被举报用户的名字 */
    public static final String EXTRA_NAME = "name";

    private long okayId;
    private EditText contentEt;
    private View sendTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint);

        // A missing extra leaves the reported id at 0.
        okayId = getIntent().getLongExtra(EXTRA_OKAY_ID, 0);
        ((TextView) findViewById(R.id.tv_name)).setText(getIntent().getStringExtra(EXTRA_NAME));
        contentEt = (EditText) findViewById(R.id.setv_groupname);
        sendTv = findViewById(R.id.tv_send);
        sendTv.setOnClickListener(this);
        findViewById(R.id.tv_cancle).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_send:
            // The text is sent as typed, even when empty.
            sendComplaint(contentEt.getText().toString());
            break;
        case R.id.tv_cancle:
            finish();
            break;
        default:
            break;
        }
    }

    /** 发送举报：{"okayId": 自己的 id, "to": 被举报用户的 id, "content": 理由} */
    private void sendComplaint(String content) {
        XXTUser user = UserStoreUtil.getXXTUser(this);
        JSONObject param = new JSONObject();
        try {
            // The stored uid is a string and is parsed to a long for the JSON body.
            param.put("okayId", Long.parseLong(user.getUid()));
            param.put("to", okayId);
            param.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stays disabled until one of the two listeners below runs.
        sendTv.setEnabled(false);
        Volley.newRequestQueue(this).add(new JsonObjectRequest(Method.POST, URL.COMPLAINT, param,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) {
                        LogUtils.d(TAG, result.toString());
                        // The reply must contain success set to true; a missing or false value
                        // counts as failure and the user can retry.
                        if (result.optBoolean("success", false)) {
                            Toast.makeText(MsgComplaintActivity.this, getString(R.string.send_success),
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(MsgComplaintActivity.this, getString(R.string.send_fail),
                                    Toast.LENGTH_SHORT).show();
                            sendTv.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MsgComplaintActivity.this, getString(R.string.send_fail),
                                Toast.LENGTH_SHORT).show();
                        sendTv.setEnabled(true);
                    }
                }) {
            // Supplies the request headers; only Content-type is set, declaring the JSON body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-type", "application/json");
                return headers;
            }
        });
    }
}
