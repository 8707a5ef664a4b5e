// Stand-in for the Tencent iLive SDK's room message as handed to ILiveMessageListener.
package com.tencent.ilivesdk.data;

import com.tencent.TIMElem;

public class ILiveMessage {
    public static final int ILIVE_MSG_TYPE_TEXT = 1;
    public static final int ILIVE_MSG_TYPE_CUSTOM = 2;
    private final TIMElem elem;
    private final int msgType;

    public ILiveMessage(TIMElem elem, int msgType) {
        this.elem = elem;
        this.msgType = msgType;
    }

    public TIMElem getTIMElem() {
        return elem;
    }

    public int getMsgType() {
        return msgType;
    }
}
