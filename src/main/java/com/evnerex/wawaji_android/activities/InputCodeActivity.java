/*
 * Lets the user redeem an invite code. Submitting non-empty text posts it to "users/invitebonus",
 * and the top-level errcode in the reply decides the outcome. errcode 0 shows a toast with the
 * data.coin_change amount and closes the screen. 14003 shows an invalid-code toast and keeps the
 * screen open, and any other code shows nothing. When the screen opens, the input is focused and
 * the soft keyboard is requested.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import org.json.JSONException;
import org.json.JSONObject;

public class InputCodeActivity extends BaseActivity {
    private EditText codeInput;
    private TextView commitButton;
    private ImageView backArrow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_code);
        codeInput = (EditText) findViewById(R.id.et_input);
        commitButton = (TextView) findViewById(R.id.commit);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputCodeActivity.this.finish();
            }
        });

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input only shows a toast, and no request is sent.
                if(TextUtils.isEmpty(codeInput.getText().toString())){
                    CustomToast.makeText(InputCodeActivity.this, "请输入邀请码", Toast.LENGTH_SHORT).show();
                    return;
                }

                RequestParams params = new RequestParams();
                params.put("invitecode", codeInput.getText().toString());
                ApiClient.post("users/invitebonus", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // errcode sits at the top level of the reply, while the reward fields
                            // sit under data.
                            int state = response.getInt("errcode");
                            if (state == 0) {
                                response.getJSONObject("data").getInt("user_coin");
                                // For example, a reply with errcode 0 and data.coin_change 10
                                // shows a toast containing 10 and then finishes the activity.
                                final int coinChange = response.getJSONObject("data").getInt("coin_change");
                                CustomToast.makeText(InputCodeActivity.this, "邀请成功！已获取" + coinChange + "个娃娃币！", Toast.LENGTH_SHORT).show();
                                InputCodeActivity.this.finish();
                            } else if (state == 14003) {
                                CustomToast.makeText(InputCodeActivity.this, "无效的邀请码", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        codeInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Focus is requested first because showSoftInput targets the focused view. SHOW_IMPLICIT
        // is only a request, which the system may decline, for example when a hardware keyboard is
        // attached.
        imm.showSoftInput(codeInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
