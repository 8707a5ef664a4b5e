/*
 * Shows the user's own invite code and banner, and shares an invite link through WeChatShare.
 * onCreate fetches "users/invitecode" once to fill the code, the banner, the visibility of the
 * enter-code entry, and the share title, description and icon. A share tap builds a link from the
 * code plus ApiClient's common query. If any of the four share values is still empty, for instance
 * because the first reply has not arrived, shareInvite fetches them again and shares from that
 * reply. The enter-code entry opens InputCodeActivity.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.os.Bundle;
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

public class InviteActivity extends BaseActivity implements View.OnClickListener {
    private TextView myCodeView, shareCircleView, shareFriendsView, inviteCodeView;
    private ImageView backArrow;
    /**
     * A value of 1 shows the entry for typing someone else's invite code, and any other value
     * hides it.
     */
    private int enterCode;
    private RequestManager requestManager;
    private String shareTitle, shareDesc, shareIcon;

    /**
     * Starts as an empty string, while the share fields start null. TextUtils.isEmpty treats both
     * as empty, so shareInvite takes the fetch path until a reply fills them.
     */
    private String inviteCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        myCodeView = (TextView) findViewById(R.id.my_code);
        shareCircleView = (TextView) findViewById(R.id.share_circle);
        shareFriendsView = (TextView) findViewById(R.id.share_friends);
        inviteCodeView = (TextView) findViewById(R.id.invite_code);
        backArrow = (ImageView) findViewById(R.id.back_arrow);
        // Declared final so the anonymous response handler can load the banner into it.
        final ImageView inviteBanner = (ImageView) findViewById(R.id.invite_banner);

        requestManager = Glide.with(this);

        myCodeView.setOnClickListener(this);
        shareFriendsView.setOnClickListener(this);
        shareCircleView.setOnClickListener(this);
        inviteCodeView.setOnClickListener(this);
        backArrow.setOnClickListener(this);

        RequestParams params = new RequestParams();
        ApiClient.post("users/invitecode", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    inviteCode = data.getString("invitecode");
                    enterCode = data.getInt("entercode");
                    // The banner load starts before the share fields are read. If a later
                    // getString throws, the code and banner already applied stay, but the share
                    // fields keep their old values.
                    requestManager.load(data.getString("inviteimage")).into(inviteBanner);

                    if (enterCode == 1) {
                        inviteCodeView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the view's space in the layout.
                        inviteCodeView.setVisibility(View.INVISIBLE);
                    }
                    myCodeView.setText(inviteCode);
                    shareTitle = data.getString("title");
                    shareDesc = data.getString("desc");
                    shareIcon = data.getString("icon");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_arrow:
                finish();
                break;
            case R.id.invite_code:
                startActivity(new Intent(this, InputCodeActivity.class));
                break;
            case R.id.share_circle:
                shareInvite(1);
                break;
            case R.id.share_friends:
                shareInvite(0);
                break;
        }
    }

    /**
     * shareType is passed straight to WeChatShare; onClick sends 1 for share_circle and 0 for
     * share_friends.
     */
    private void shareInvite(final int shareType) {
        // All four values must be non-empty to share at once. If, say, only shareIcon is still
        // null, the whole set is fetched again.
        if (!TextUtils.isEmpty(inviteCode) && !TextUtils.isEmpty(shareTitle)
                && !TextUtils.isEmpty(shareDesc) && !TextUtils.isEmpty(shareIcon)) {
            WeChatShare weChatShare = new WeChatShare(this);
            // The link is the invite page with invitecode=<code>, then "&", then
            // ApiClient.getCommonQuery() appended as-is.
            weChatShare.loadIconAndShare(requestManager, shareType, "https://h5.share.example/pages/invite?invitecode=" + inviteCode + "&" + ApiClient.getCommonQuery(),
                    shareTitle, shareDesc, shareIcon);
        } else {
            RequestParams params = new RequestParams();
            // Unlike the request in onCreate, this reply refreshes only the code and share fields,
            // not the banner, the code label or the enter-code visibility.
            ApiClient.post("users/invitecode", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    JSONObject data = null;
                    try {
                        data = response.getJSONObject("data");
                        inviteCode = data.getString("invitecode");
                        shareTitle = data.getString("title");
                        shareDesc = data.getString("desc");
                        shareIcon = data.getString("icon");

                        // Sharing starts as soon as the fields parse. A JSONException skips the
                        // share without any message to the user.
                        WeChatShare weChatShare = new WeChatShare(InviteActivity.this);
                        weChatShare.loadIconAndShare(requestManager, shareType, "https://h5.share.example/pages/invite?invitecode=" + inviteCode + "&" + ApiClient.getCommonQuery(),
                                shareTitle, shareDesc, shareIcon);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
