/*
 * Hands the intent WeChat started it with to the SDK, which answers through onResp. onResp turns a
 * granted sign-in into a WechatAuthEvent on the default EventBus and then finishes. Declined or
 * cancelled sign-ins and share answers post nothing, so a subscriber learns of them only because
 * no event comes. If the SDK cannot handle the intent at all, onCreate finishes right away so the
 * activity does not stay open.
 */
package com.evnerex.wawaji_android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evnerex.wawaji_android.events.WechatAuthEvent;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat answers sign-in and share requests by starting this activity. A granted sign-in is posted
 * as a WechatAuthEvent for LoginActivity; every answer closes the activity at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false when it cannot take the intent; in that case no onResp
        // follows, so the activity closes here instead.
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            // Only the authorization code is passed on; the rest of the response is dropped.
            EventBus.getDefault().post(new WechatAuthEvent(((SendAuth.Resp) resp).code));
        }
        finish();
    }
}
