// Stand-in for the Tencent live SDK's text message.
package com.tencent.livesdk;

import com.tencent.TIMMessagePriority;

public class ILVText {
    public enum ILVTextType {
        eC2CMsg, eGroupMsg
    }

    private String destId;
    private ILVTextType type = ILVTextType.eGroupMsg;
    private TIMMessagePriority priority = TIMMessagePriority.Normal;
    private String text;

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public ILVTextType getType() {
        return type;
    }

    public void setType(ILVTextType type) {
        this.type = type;
    }

    public TIMMessagePriority getPriority() {
        return priority;
    }

    public void setPriority(TIMMessagePriority priority) {
        this.priority = priority;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
