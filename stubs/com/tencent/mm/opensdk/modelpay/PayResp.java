// Stand-in for the WeChat OpenSDK's pay answer.
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;

    @Override
    public int getType() {
        return PayReq.TYPE;
    }
}
