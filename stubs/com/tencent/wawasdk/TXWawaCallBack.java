// Stand-in for the claw machine SDK's request callback.
package com.tencent.wawasdk;

public interface TXWawaCallBack {
    void onSuccess(Object data);

    void onError(int errorCode, String errorInfo);
}
