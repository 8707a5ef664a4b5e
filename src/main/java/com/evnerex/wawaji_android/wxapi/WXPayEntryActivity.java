/*
 * Receives the SDK's pay answer through handleIntent and onResp, reduces it to a PayResultEvent
 * holding one boolean, and finishes. Every answer posts an event, so a cancel or a failure also
 * reaches subscribers, as false. onCreate finishes on its own only when the SDK cannot handle the
 * intent.
 */
package com.evnerex.wawaji_android.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.evnerex.wawaji_android.events.PayResultEvent;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * WeChat answers pay requests by starting this activity. The result is posted as a PayResultEvent
 * (success only for errCode 0) for the recharge screens, which then poll the order; the activity
 * closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only ERR_OK maps to true. A user cancel and every failure code all map to false, so
        // subscribers cannot tell them apart.
        EventBus.getDefault().post(new PayResultEvent(resp.errCode == BaseResp.ErrCode.ERR_OK));
        finish();
    }
}
