// Stand-in for the WeChat OpenSDK's share request and answer.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class SendMessageToWX {
    public static final int TYPE = 2;

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        /** 0 chat, 1 moments. */
        public int scene;

        @Override
        public int getType() {
            return TYPE;
        }
    }

    public static class Resp extends BaseResp {
        @Override
        public int getType() {
            return TYPE;
        }
    }
}
