// Stand-in for the Tencent live SDK's manager: AV rooms and IM groups inside this process. No IM server is here: a
// message sent to a group or a user reaches the listeners given to init() when the user signed in at delivery is a
// receiver (a member of the group, or the addressee) and not the sender, as IM does not hand senders their own
// messages. Sending needs no membership. A room joined or switched to with no IM group named in its option joins the
// group of the room number.
package com.tencent.livesdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.data.ILiveMessage;
import com.tencent.ilivesdk.view.AVRootView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ILVLiveManager {
    private static final ILVLiveManager instance = new ILVLiveManager();
    /** IM group id -> identifiers that joined it. */
    private final Map<String, Set<String>> groups = new HashMap<>();
    private ILVLiveConfig config;
    private AVRootView rootView;
    /** 0 while in no room. */
    private int roomId;
    private String groupId;
    private String member;
    private ILVLiveRoomOption option;

    public static ILVLiveManager getInstance() {
        return instance;
    }

    public int init(ILVLiveConfig config) {
        this.config = config;
        return 0;
    }

    public void setAvVideoView(AVRootView view) {
        rootView = view;
    }

    public boolean isInRoom() {
        return roomId != 0;
    }

    /** Returns 8010 when already in a room. */
    public int joinRoom(final int roomNo, ILVLiveRoomOption option, final ILiveCallBack callBack) {
        if (roomId != 0) {
            return 8010;
        }
        final String me = ILiveLoginManager.getInstance().getMyUserId();
        if (me != null) {
            roomId = roomNo;
            groupId = option.imGroupId != null ? option.imGroupId : "" + roomNo;
            member = me;
            this.option = option;
            group(groupId).add(me);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (me == null) {
                    callBack.onError("ILiveSDK", 1, "not logged in");
                    return;
                }
                callBack.onSuccess(roomNo);
                if (rootView != null) {
                    rootView.startStreams();
                }
            }
        });
        return 0;
    }

    /** Moves the AV room and the IM group. */
    public int switchRoom(final int roomNo, ILVLiveRoomOption option, final ILiveCallBack callBack) {
        final boolean inRoom = roomId != 0;
        if (inRoom) {
            if (rootView != null) {
                rootView.stopStreams();
            }
            roomId = roomNo;
            this.option = option;
            group(groupId).remove(member);
            groupId = option.imGroupId != null ? option.imGroupId : "" + roomNo;
            group(groupId).add(member);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (!inRoom) {
                    callBack.onError("ILiveSDK", 1, "not in a room");
                    return;
                }
                callBack.onSuccess(roomNo);
                if (rootView != null) {
                    rootView.startStreams();
                }
            }
        });
        return 0;
    }

    /** Leaving when in no room has nothing to do and succeeds. */
    public int quitRoom(final ILiveCallBack callBack) {
        leave();
        post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(0);
            }
        });
        return 0;
    }

    private void leave() {
        if (groupId != null) {
            group(groupId).remove(member);
        }
        roomId = 0;
        groupId = null;
        member = null;
        option = null;
        if (rootView != null) {
            rootView.stopStreams();
        }
    }

    public int sendOnlineText(ILVText text, ILiveCallBack callBack) {
        return send(text.getType(), text.getDestId(), text, callBack);
    }

    public int sendCustomCmd(ILVCustomCmd cmd, ILiveCallBack callBack) {
        return send(cmd.getType(), cmd.getDestId(), cmd, callBack);
    }

    private int send(final ILVText.ILVTextType type, final String destId, final Object message, final ILiveCallBack callBack) {
        final String sender = ILiveLoginManager.getInstance().getMyUserId();
        post(new Runnable() {
            @Override
            public void run() {
                if (sender == null || TextUtils.isEmpty(destId)) {
                    callBack.onError("ILiveSDK", 1, sender == null ? "not logged in" : "no receiver");
                    return;
                }
                callBack.onSuccess(0);
                deliver(type, destId, sender, message);
            }
        });
        return 0;
    }

    /** A message from another member (sender, not in this process) reaches this process as IM would hand it on. */
    public void receive(String sender, ILVText message) {
        deliver(message.getType(), message.getDestId(), sender, message);
    }

    public void receive(String sender, ILVCustomCmd cmd) {
        deliver(cmd.getType(), cmd.getDestId(), sender, cmd);
    }

    private void deliver(ILVText.ILVTextType type, String destId, String sender, Object message) {
        String me = ILiveLoginManager.getInstance().getMyUserId();
        boolean receiver = type == ILVText.ILVTextType.eGroupMsg ? group(destId).contains(me) : destId.equals(me);
        if (config == null || !receiver || sender.equals(me)) {
            return;
        }
        TIMUserProfile profile = new TIMUserProfile(sender);
        boolean text = message instanceof ILVText;
        if (config.liveMsgListener != null) {
            if (text) {
                config.liveMsgListener.onNewTextMsg((ILVText) message, sender, profile);
            } else {
                config.liveMsgListener.onNewCustomMsg((ILVCustomCmd) message, sender, profile);
            }
        }
        if (config.roomMsgListener != null) {
            config.roomMsgListener.onNewMessage(new ILiveMessage(new TIMElem(text ? TIMElemType.Text : TIMElemType.Custom),
                    text ? ILiveMessage.ILIVE_MSG_TYPE_TEXT : ILiveMessage.ILIVE_MSG_TYPE_CUSTOM));
        }
    }

    /** Tells the room's endpoint listener about a member's camera (3 = has video). */
    public void reportEndpoint(int event, String identifier) {
        if (option != null && option.memberListener != null) {
            option.memberListener.onEndpointsUpdateInfo(event, new String[]{identifier});
        }
    }

    /** No local rendering or capture runs here, so there is nothing to pause or resume. */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestory() {
        leave();
        rootView = null;
    }

    private Set<String> group(String id) {
        Set<String> members = groups.get(id);
        if (members == null) {
            members = new HashSet<>();
            groups.put(id, members);
        }
        return members;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
