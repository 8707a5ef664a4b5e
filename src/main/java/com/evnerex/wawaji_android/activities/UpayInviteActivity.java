/*
 * Invite screen where the user taps one of four amount tiles and then shares a recharge link to
 * WeChat. The chosen tile is tracked only through the background images: each tap marks one tile
 * as selected and resets the other three. Tapping commit opens a two-item share dialog. The chosen
 * item is turned into a WeChat scene, then a request to "orders/upayurl" with empty parameters
 * fetches the link, title, description and icon, and these are passed to WeChatShare. The record
 * button opens UpayListActivity.
 */
package com.evnerex.wawaji_android.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class UpayInviteActivity extends BaseActivity implements View.OnClickListener {
    private TextView button6Yuan;
    private TextView button16Yuan;
    private TextView button66Yuan;
    private TextView button520Yuan;
    private TextView recordButton;
    private TextView commitButton;
    private ImageView backArrow;
    /**
     * Glide request manager created with this activity, reused both for the background image and
     * for loading the share icon.
     */
    private RequestManager glideManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upay_invite);

        glideManager = Glide.with(this);

        recordButton = (TextView) findViewById(R.id.record);
        commitButton = (TextView) findViewById(R.id.commit);

        button6Yuan = (TextView) findViewById(R.id.tv_6_yuan);
        button16Yuan = (TextView) findViewById(R.id.tv_16_yuan);
        button66Yuan = (TextView) findViewById(R.id.tv_66_yuan);
        button520Yuan = (TextView) findViewById(R.id.tv_520_yuan);
        backArrow = (ImageView) findViewById(R.id.back_arrow);

        recordButton.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        button6Yuan.setOnClickListener(this);
        button16Yuan.setOnClickListener(this);
        button66Yuan.setOnClickListener(this);
        button520Yuan.setOnClickListener(this);
        // All seven views share this activity as their click listener, and onClick tells them
        // apart by view id.
        backArrow.setOnClickListener(this);

        ImageView imgBg = (ImageView) findViewById(R.id.img_bg);
        String imgBgUrl = getIntent().getStringExtra("bg");
        // Without a "bg" extra, img_bg keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(imgBgUrl)) {
            glideManager.load(imgBgUrl).into(imgBg);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            // Every amount case sets all four backgrounds so that only one tile looks selected at
            // a time. Adding a tile means adding its unselected image to every case.
            case R.id.tv_6_yuan:
                button6Yuan.setBackgroundResource(R.mipmap.upay_select_6);
                button16Yuan.setBackgroundResource(R.mipmap.upay_unselect_16);
                button66Yuan.setBackgroundResource(R.mipmap.upay_unselect_66);
                button520Yuan.setBackgroundResource(R.mipmap.upay_unselect_520);
                break;
            case R.id.tv_16_yuan:
                button6Yuan.setBackgroundResource(R.mipmap.upay_unselect_6);
                button16Yuan.setBackgroundResource(R.mipmap.upay_select_16);
                button66Yuan.setBackgroundResource(R.mipmap.upay_unselect_66);
                button520Yuan.setBackgroundResource(R.mipmap.upay_unselect_520);
                break;
            case R.id.tv_66_yuan:
                button6Yuan.setBackgroundResource(R.mipmap.upay_unselect_6);
                button16Yuan.setBackgroundResource(R.mipmap.upay_unselect_16);
                button66Yuan.setBackgroundResource(R.mipmap.upay_select_66);
                button520Yuan.setBackgroundResource(R.mipmap.upay_unselect_520);
                break;
            case R.id.tv_520_yuan:
                button6Yuan.setBackgroundResource(R.mipmap.upay_unselect_6);
                button16Yuan.setBackgroundResource(R.mipmap.upay_unselect_16);
                button66Yuan.setBackgroundResource(R.mipmap.upay_unselect_66);
                button520Yuan.setBackgroundResource(R.mipmap.upay_select_520);
                break;
            case R.id.commit:
                showShareDialog();
                break;
            case R.id.record:
                intent = new Intent(UpayInviteActivity.this, UpayListActivity.class);
                startActivity(intent);
                break;
            case R.id.back_arrow:
                finish();
                break;
            default:
                break;
        }
    }

    private void showShareDialog() {
        new AlertDialog.Builder(this).setTitle("找朋友充值")
                .setItems(new String[]{"微信朋友圈", "微信好友"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 分享场景：1 朋友圈，0 好友
                        switch (which) {
                            case 0:
                                shareInvite(1);
                                break;
                            case 1:
                                shareInvite(0);
                                break;
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void shareInvite(final int scene) {
        // Only a successful response is handled here; other outcomes are left to
        // ApiResponseHandler. The response must hold a "data" object with url, title, desc and
        // icon strings. If any key is missing, a JSONException is thrown, the stack trace is
        // printed, and nothing is shared.
        ApiClient.post("orders/upayurl", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String url = data.getString("url");
                    String title = data.getString("title");
                    String desc = data.getString("desc");
                    String icon = data.getString("icon");
                    // A new WeChatShare is created for each share. The scene chosen in the dialog
                    // is carried through the final parameter, and glideManager is passed so the
                    // icon can be loaded before sharing.
                    new WeChatShare(UpayInviteActivity.this).loadIconAndShare(
                            glideManager,
                            scene,
                            url,
                            title,
                            desc,
                            icon);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
