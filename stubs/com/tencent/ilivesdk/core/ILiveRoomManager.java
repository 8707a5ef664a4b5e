// Stand-in for the Tencent iLive SDK's room manager: local media switches and room rights. There is no camera,
// microphone or speaker behind it, so those switches only answer success.
package com.tencent.ilivesdk.core;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.livesdk.ILVLiveManager;

public class ILiveRoomManager {
    private static final ILiveRoomManager instance = new ILiveRoomManager();
    private int curCameraId = 0;

    public static ILiveRoomManager getInstance() {
        return instance;
    }

    public int enableBeauty(float level) {
        return 0;
    }

    public int enableSpeaker(boolean enable) {
        return 0;
    }

    public int enableMic(boolean enable) {
        return 0;
    }

    public int enableCamera(int cameraId, boolean enable) {
        curCameraId = cameraId;
        return 0;
    }

    public int getCurCameraId() {
        return curCameraId;
    }

    public int quitRoom(ILiveCallBack callBack) {
        return ILVLiveManager.getInstance().quitRoom(callBack);
    }

    /** Rights are held per room, so this needs a joined room. */
    public int changeAuthority(long authBits, final ILiveCallBack callBack) {
        // authBits is ignored: success only means a room is joined, and no rights change.
        final boolean inRoom = ILVLiveManager.getInstance().isInRoom();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (inRoom) {
                    callBack.onSuccess(0);
                } else {
                    callBack.onError("ILiveSDK", 1, "not in a room");
                }
            }
        });
        return 0;
    }
}
