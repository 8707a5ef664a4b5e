/*
 * Collects free-text feedback and sends it to the server. The back arrow and a successful
 * submission both close the screen. An empty input shows a toast and sends nothing.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
    private EditText feedbackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ((ImageView) findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.header)).setText("问题反馈");

        // Kept as a field so the submit listener can read the current text on every tap.
        feedbackInput = (EditText) findViewById(R.id.et_question);
        findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty treats both null and zero-length text as empty, so text of one
                // or more characters passes, including whitespace-only text.
                if(TextUtils.isEmpty(feedbackInput.getText().toString())){
                    CustomToast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                RequestParams params = new RequestParams();
                // The text is read again rather than reused, so the value checked above is what
                // goes out, under the "reason" key.
                params.put("reason", feedbackInput.getText().toString());
                ApiClient.post("challenges/add", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        CustomToast.makeText(FeedbackActivity.this, "反馈成功", Toast.LENGTH_SHORT).show();
                        FeedbackActivity.this.finish();
                    }
                });
            }
        });
    }
}
