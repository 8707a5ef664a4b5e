// Stand-in for the Tencent live SDK's configuration: the message listeners.
package com.tencent.livesdk;

import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.listener.ILiveMessageListener;

public class ILVLiveConfig {
    public interface ILVLiveMsgListener {
        void onNewTextMsg(ILVText text, String senderId, TIMUserProfile userProfile);

        void onNewCustomMsg(ILVCustomCmd cmd, String senderId, TIMUserProfile userProfile);

        void onNewOtherMsg(TIMMessage message);
    }

    ILVLiveMsgListener liveMsgListener;
    ILiveMessageListener roomMsgListener;

    public ILVLiveConfig setLiveMsgListener(ILVLiveMsgListener listener) {
        liveMsgListener = listener;
        return this;
    }

    public ILVLiveConfig setRoomMsgListener(ILiveMessageListener listener) {
        roomMsgListener = listener;
        return this;
    }
}
