/*
 * Wraps the WeChat Open SDK for sharing an invite web page and starting a WeChat payment. Invite
 * sharing is a chain: shareInvite fetches the invite text and icon URL, loadIconAndShare loads the
 * icon with Glide, and shareWebpage sends the page with that icon as thumbnail. sendWeChatPay
 * turns a server prepay object into a PayReq. Both senders first check that the WeChat app is
 * installed and show a toast instead when it is not.
 */
package com.evnerex.wawaji_android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatShare {

    private IWXAPI api;
    private Activity activity;

    public WeChatShare(Activity activity) {
        this.activity = activity;
        // The final true asks the SDK to check the app signature.
        this.api = WXAPIFactory.createWXAPI(this.activity, "YOUR_WECHAT_APP_ID", true);
    }

    /**
     * scene is passed unchanged to shareWebpage, where it chooses where WeChat posts the share.
     */
    public void shareInvite(final RequestManager requestManager, final int scene) {
        ApiClient.post("users/invitecode", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String invitecode = data.getString("invitecode");
                    final String title = data.getString("title");
                    final String desc = data.getString("desc");
                    final String icon = data.getString("icon");
                    // For invitecode "AB12" the link is the invite page with
                    // "?invitecode=AB12&appid=com.evnerex.wawaji_android&appver=" and the version
                    // code appended.
                    final String webpageUrl = "https://h5.clawgame.example/pages/invite?invitecode=" + invitecode + "&" + ApiClient.getCommonQuery();
                    loadIconAndShare(requestManager, scene, webpageUrl, title, desc, icon);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The share is sent only from onResourceReady, so it happens once the icon has loaded. The
     * target overrides no failure callback, so a failed load sends nothing.
     */
    public void loadIconAndShare(final RequestManager requestManager, final int scene, final String webpageUrl, final String title, final String desc, final String icon) {
        requestManager.load(icon).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull final Drawable drawable, @Nullable Transition<? super Drawable> transition) {
                // The bitmap conversion and the send run on the UI thread through the activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
                        shareWebpage(scene, webpageUrl, title, desc, bitmap);
                    }
                });
            }
        });
    }


    public void shareWebpage(int scene, String webpageUrl, String title, String description, Bitmap icon) {
        if (!api.isWXAppInstalled()) {
            CustomToast.makeText(this.activity, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = webpageUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // A missing or recycled bitmap is replaced by the launcher icon decoded from resources.
        if (icon == null || icon.isRecycled()) {
            Bitmap thumbBitmap = BitmapFactory.decodeResource(this.activity.getResources(), R.mipmap.ic_launcher);
            msg.setThumbImage(thumbBitmap);
        } else {
            msg.setThumbImage(icon);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds, as text, tags the request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Any missing field throws JSONException before anything is sent; the prepay callback in
     * SimpleRechargeView catches it.
     */
    public void sendWeChatPay(JSONObject wxPay) throws JSONException {
        if (!api.isWXAppInstalled()) {
            CustomToast.makeText(this.activity, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }

        // Each PayReq field is copied from the server's matching key, e.g. partnerid to partnerId
        // and package to packageValue, so the server must supply the whole signed set.
        final PayReq req = new PayReq();
        req.appId = wxPay.getString("appid");
        req.partnerId = wxPay.getString("partnerid");
        req.prepayId = wxPay.getString("prepayid");
        req.packageValue = wxPay.getString("package");
        req.nonceStr = wxPay.getString("noncestr");
        req.timeStamp = wxPay.getString("timestamp");
        req.sign = wxPay.getString("sign");
        api.sendReq(req);
    }
}
