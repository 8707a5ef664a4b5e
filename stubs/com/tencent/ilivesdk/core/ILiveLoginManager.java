// Stand-in for the Tencent iLive SDK's login: signs the given identifier in (no IM server here checks the sig).
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ilivesdk.ILiveCallBack;

public class ILiveLoginManager {
    private static final ILiveLoginManager instance = new ILiveLoginManager();
    private String myUserId;

    public static ILiveLoginManager getInstance() {
        return instance;
    }

    /** The identifier is signed in at once; the callback follows on the main thread. */
    public void iLiveLogin(String id, String sig, final ILiveCallBack callBack) {
        final boolean signedIn = !TextUtils.isEmpty(id);
        if (signedIn) {
            // There is no iLiveLogout here, so an id once set stays until another non-empty login
            // replaces it.
            myUserId = id;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callBack.onSuccess(0);
                } else {
                    callBack.onError("ILiveSDK", 1, "empty identifier");
                }
            }
        });
    }

    /** null until a login succeeded. */
    public String getMyUserId() {
        return myUserId;
    }
}
