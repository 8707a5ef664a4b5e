// Stand-in for the Tencent IM SDK's raw message (handed to onNewOtherMsg for kinds other than text and custom).
package com.tencent;

public class TIMMessage {
    private final String sender;
    private final String customStr;

    public TIMMessage(String sender, String customStr) {
        this.sender = sender;
        this.customStr = customStr;
    }

    public String getSender() {
        return sender;
    }

    public String getCustomStr() {
        return customStr;
    }
}
