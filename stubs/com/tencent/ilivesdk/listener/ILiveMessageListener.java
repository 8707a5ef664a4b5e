// Stand-in for the Tencent iLive SDK's room message listener.
package com.tencent.ilivesdk.listener;

import com.tencent.ilivesdk.data.ILiveMessage;

public interface ILiveMessageListener {
    void onNewMessage(ILiveMessage message);
}
