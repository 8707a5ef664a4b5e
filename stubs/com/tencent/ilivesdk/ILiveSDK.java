// Stand-in for the Tencent iLive SDK entry: keeps the app id and account type it was started with.
package com.tencent.ilivesdk;

import android.content.Context;

public class ILiveSDK {
    private static final ILiveSDK instance = new ILiveSDK();
    private int appId;

    public static ILiveSDK getInstance() {
        return instance;
    }

    /**
     * Only the app id is kept: context and account type are dropped and nothing is initialised.
     */
    public void initSdk(Context context, int appId, int accountType) {
        this.appId = appId;
    }

    public int getAppId() {
        return appId;
    }
}
