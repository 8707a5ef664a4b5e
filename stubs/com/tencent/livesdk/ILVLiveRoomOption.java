// Stand-in for the Tencent live SDK's room options. Only the IM group and the endpoint listener matter here: the
// stand-in has no local camera, microphone or speaker, and receives every camera stream.
package com.tencent.livesdk;

import com.tencent.ilivesdk.ILiveMemStatusLisenter;

public class ILVLiveRoomOption {
    String imGroupId;
    ILiveMemStatusLisenter memberListener;

    public ILVLiveRoomOption(String hostId) {
    }

    public ILVLiveRoomOption setRoomMemberStatusLisenter(ILiveMemStatusLisenter listener) {
        memberListener = listener;
        return this;
    }

    public ILVLiveRoomOption imGroupId(String groupId) {
        imGroupId = groupId;
        return this;
    }

    public ILVLiveRoomOption autoRender(boolean on) {
        return this;
    }

    public ILVLiveRoomOption setHostMirror(boolean on) {
        return this;
    }

    public ILVLiveRoomOption autoCamera(boolean on) {
        return this;
    }

    public ILVLiveRoomOption autoMic(boolean on) {
        return this;
    }

    public ILVLiveRoomOption autoSpeaker(boolean on) {
        return this;
    }

    public ILVLiveRoomOption autoFocus(boolean on) {
        return this;
    }

    public ILVLiveRoomOption videoMode(int mode) {
        return this;
    }

    public ILVLiveRoomOption controlRole(String role) {
        return this;
    }

    public ILVLiveRoomOption authBits(long bits) {
        return this;
    }

    public ILVLiveRoomOption videoRecvMode(int mode) {
        return this;
    }
}
