/*
 * Drives a live video room through the iLive SDK singletons. init supplies the context and event
 * listener, initVideoView lays out and binds up to four video views, and joinRoom, switchRoom and
 * quitRoom enter and leave numeric rooms parsed from a group id string. Asynchronous SDK results
 * come back through anonymous callbacks that forward to the LiveEventListener, while member
 * changes go to the EndpointsListener given to the constructor. enterTime, set at join, is shared
 * with the first-frame video listeners to measure delay, and swapped records whether views 0 and 1
 * were exchanged so bindPlayers can keep ids matched. Chat text is sent to the group and also
 * echoed to the activity's message handler.
 */
package com.evnerex.wawaji_android.game.live;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.game.util.DataReporter;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.tencent.TIMMessagePriority;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveMemStatusLisenter;
import com.tencent.ilivesdk.adapter.CommonConstants;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.VideoListener;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVLiveRoomOption;
import com.tencent.livesdk.ILVText;

import org.json.JSONObject;

public class LiveHandler {
    private final String tag = "TLiveHandler";
    private Context context;
    private ViewGroup container;
    /**
     * Set by initVideoView. bindPlayers, hideSubView and showSubView dereference it directly, so
     * initVideoView must run first; swapVideoViews skips when it is null.
     */
    private AVRootView rootView;
    private EndpointsListener memberListener;
    /**
     * True while views 0 and 1 are exchanged. Each swapVideoViews call flips it, and bindPlayers
     * reads it.
     */
    private boolean swapped = false;
    private LiveEventListener listener = null;
    /**
     * Epoch milliseconds taken just before the last joinRoom SDK call. First-frame callbacks
     * subtract it to get the delay they report.
     */
    private long enterTime;
    /**
     * Receives the raw event code and member identifiers from the SDK member status callback, for
     * both joined and switched rooms.
     */
    public interface EndpointsListener {
        void onEndpointsUpdate(int count, String[] pusherIdList);
    }

    private GameActivity.MessageHandler messageHandler;



    /**
     * Either argument may be null. The member callbacks check memberListener, and sendMessage
     * skips the local echo when messageHandler is null.
     */
    public LiveHandler(GameActivity.MessageHandler messageHandler, EndpointsListener listener) {
        super();
        this.memberListener = listener;
        this.messageHandler = messageHandler;
    }

    /**
     * Must run before joinRoom or quitRoom, which read stored user info through context.
     */
    public void init(Context context, LiveEventListener listener, ViewGroup container) {
        this.context = context;
        this.container = container;
        setListener(listener);
    }

    private void setListener(LiveEventListener listener) {
        this.listener = listener;
    }

    /**
     * Used by destroy, so SDK callbacks that arrive afterwards find no listener and do nothing.
     */
    private void clearListener() {
        this.listener = null;
    }


    /**
     * The cast requires an AVRootView, or a ClassCastException is thrown. Layout is deferred to
     * the sub-view-created callback, which captures selfId and targetId for the first binding.
     */
    public void initVideoView(View rootView,
                              final String selfId, final String targetId) {

        this.rootView = (AVRootView) rootView;
        ILVLiveManager.getInstance().setAvVideoView((AVRootView) rootView);

        // Automatic rotation resizing and orientation are off; each sub view gets its rotation and
        // position set explicitly below.
        this.rootView.setReRotationResize(false);
        this.rootView.setAutoOrientation(false);
        this.rootView.setSubCreatedListener(new AVRootView.onSubViewCreatedListener() {
            //布置各个画面的位置和方向
            @Override
            public void onSubViewCreated() {
                Log.d(tag, "onSubViewCreated: ");

                // Each index is null-checked, so fewer than four sub views are tolerated here.
                // View 0 only gets a 270-degree rotation and keeps its default placement.
                if (LiveHandler.this.rootView.getViewByIndex(0) != null) {
                    LiveHandler.this.rootView.getViewByIndex(0).setRotate(true);
                    LiveHandler.this.rootView.getViewByIndex(0).setRotation(270);

                }

                if (LiveHandler.this.rootView.getViewByIndex(1) != null) {
                    LiveHandler.this.rootView.getViewByIndex(1).setRotate(true);

                    // View 1 takes literal coordinates and size rather than dimension resources,
                    // unlike views 2 and 3.
                    LiveHandler.this.rootView.getViewByIndex(1).setPosTop(-47);
                    LiveHandler.this.rootView.getViewByIndex(1).setPosLeft(-36);
                    LiveHandler.this.rootView.getViewByIndex(1).setPosHeight(47);
                    LiveHandler.this.rootView.getViewByIndex(1).setPosWidth(36);

                    LiveHandler.this.rootView.getViewByIndex(1).setRotation(270);

                }

                if (LiveHandler.this.rootView.getViewByIndex(2) != null) {
                    LiveHandler.this.rootView.getViewByIndex(2).setRotate(true);

                    // Views 2 and 3 get the same rectangle from dimension resources, converted to
                    // pixels for the current screen, so they overlap; only view 3 is mirrored.
                    LiveHandler.this.rootView.getViewByIndex(2).setPosTop(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.y2));
                    LiveHandler.this.rootView.getViewByIndex(2).setPosLeft(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.x2));
                    LiveHandler.this.rootView.getViewByIndex(2).setPosHeight(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.y179));
                    LiveHandler.this.rootView.getViewByIndex(2).setPosWidth(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.x160));
                }

                if (LiveHandler.this.rootView.getViewByIndex(3) != null) {
                    LiveHandler.this.rootView.getViewByIndex(3).setRotate(true);

                    LiveHandler.this.rootView.getViewByIndex(3).setPosTop(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.y2));
                    LiveHandler.this.rootView.getViewByIndex(3).setPosLeft(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.x2));
                    LiveHandler.this.rootView.getViewByIndex(3).setPosHeight(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.y179));
                    LiveHandler.this.rootView.getViewByIndex(3).setPosWidth(LiveHandler.this.context.getResources().getDimensionPixelSize(R.dimen.x160));
                    LiveHandler.this.rootView.getViewByIndex(3).setMirror(true);
                }

                //画面0绑定selfId，画面1绑定targetId
                LiveHandler.this.rootView.bindIdAndView(0, 1, selfId);
                LiveHandler.this.rootView.bindIdAndView(1, 1, targetId);

                // Only view 0 forwards first-frame timing to the LiveEventListener. Unlike the
                // layout block above, this step assumes view 0 exists.
                LiveHandler.this.rootView.getViewByIndex(0).setVideoListener(new VideoListener() {
                    @Override
                    public void onFirstFrameRecved(int width, int height, int angle, String identifier) {
                        // Delay since the last joinRoom. For example, enterTime 10000 and a frame
                        // at 11250 give 1250 ms; the long difference is narrowed to int.
                        int cost = (int) (System.currentTimeMillis() - enterTime);
                        DataReporter.getInstance().info("first_frame", cost, identifier);
                        if(listener != null){
                            listener.onFirstFrame(cost);
                        }
                    }

                    @Override
                    public void onHasVideo(String identifier, int srcType) {
                        LogUtils.logError(VideoListener.class.getSimpleName(), "onHasVideo identifier:" + identifier);
                    }

                    @Override
                    public void onNoVideo(String identifier, int srcType) {
                        LogUtils.logError(VideoListener.class.getSimpleName(), "onNoVideo identifier:" + identifier);
                    }
                });
                //设置美颜强度
                ILiveRoomManager.getInstance().enableBeauty(50);

                // Views 1 to 3 each get their own listener. The index is copied into a final local
                // so each anonymous class logs its own view number.
                for (int i = 1; i < 4; i++) {
                    final int index = i;
                    LiveHandler.this.rootView.getViewByIndex(i).setVideoListener(new VideoListener() {

                        @Override
                        public void onHasVideo(String identifier, int srcType) {
                            //单独处理画面回调
                            Log.e(VideoListener.class.getSimpleName(), "onHasVideo " + index + ":" + identifier + " srcTpye:" + srcType);
                        }

                        @Override
                        public void onNoVideo(String identifier, int srcType) {
                            //单独处理画面回调
                            Log.e(VideoListener.class.getSimpleName(), "onHasVideoNo " + index + ":" + identifier);
                            if (index == 3) {
                                Log.e("onHasVideoNo", index + ":" + identifier);
                            }
                        }

                        @Override
                        public void onFirstFrameRecved(int width, int height, int angle, String identifier) {
                            // The same delay calculation as view 0, but here it is only reported
                            // and logged, never passed to the LiveEventListener.
                            int cost = (int) (System.currentTimeMillis() - enterTime);
                            DataReporter.getInstance().info("first_frame", cost, identifier);
                            Log.e(VideoListener.class.getSimpleName(), "onFirstFrameRecved  index:" + index + "  cost:" + cost);

                        }
                    });
                }
            }
        });
    }

    /**
     * The flag flips whenever rootView exists, whatever swapVideoView returns; that result is only
     * logged.
     */
    public void swapVideoViews() {
        if (this.rootView != null) {
            int ret = this.rootView.swapVideoView(0, 1);
            LogUtils.logError(this.tag, "swapView result:" + ret);
            this.swapped = !this.swapped;
        }
    }


    /**
     * When swapped, targetId goes to view 0 and selfId to view 1; otherwise the order matches the
     * binding made in initVideoView.
     */
    public void bindPlayers(final String selfId, final String targetId) {
        if (!this.isSwapped()) {
            rootView.bindIdAndView(0, 1, selfId);
            rootView.bindIdAndView(1, 1, targetId);
        } else {
            rootView.bindIdAndView(0, 1, targetId);
            rootView.bindIdAndView(1, 1, selfId);
        }
    }

    /**
     * Returns the SDK's immediate result, or -1 if groupId does not parse, and reports the final
     * outcome through the listener. Needs init first, since the success callback reads stored user
     * info through context.
     */
    public int joinRoom(final String groupId) {
        DataReporter.getInstance().info("enter_room_begin", 0, "");
        // Joins as a Guest member with camera and mic off, auto rendering and auto camera receive,
        // and the IM group set to groupId. The member callback returns false after forwarding.
        ILVLiveRoomOption memberOption = new ILVLiveRoomOption("").setRoomMemberStatusLisenter(new ILiveMemStatusLisenter() {
            @Override
            public boolean onEndpointsUpdateInfo(int events, String[] identifiers) {
                if (LiveHandler.this.memberListener != null){
                    LiveHandler.this.memberListener.onEndpointsUpdate(events, identifiers);
                }

                return false;
            }
        }).autoRender(true).setHostMirror(true).autoCamera(false).controlRole("Guest")
                .authBits(CommonConstants.Const_Auth_Member).videoRecvMode(CommonConstants.Const_AutoRecv_Camera).imGroupId(groupId).autoMic(false);

        int roomNo;
        try {
            // groupId doubles as the numeric room id. "1024" gives 1024, while a non-numeric, null
            // or out-of-int-range string such as "3000000000" throws, and the SDK is never called.
            roomNo = Integer.valueOf(groupId);
        } catch (Exception e) {
            LiveException exception = new LiveException("Parse room number error : " + e.getMessage());
            exception.type = LiveException.ERR_JOIN_ROOM;
            if(listener != null){
                listener.onError(exception);
            }
            return -1;
        }
        // Set right before the SDK call, so the first-frame delay covers the whole join.
        enterTime = System.currentTimeMillis();
        int ret = ILVLiveManager.getInstance().joinRoom(roomNo, memberOption,
                new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        DataReporter.getInstance().info("enter_room_end", 0, "");
                        // The listener hears onEnterRoom before the speaker and mic are disabled
                        // and before the greeting goes out.
                        if(LiveHandler.this.listener != null){
                            LiveHandler.this.listener.onEnterRoom();
                        }

                        Log.d(LiveHandler.this.tag, "Join room success, data : " + data);
                        ILiveRoomManager.getInstance().enableSpeaker(false);
                        ILiveRoomManager.getInstance().enableMic(false);
                        // Stored user info decides whether a greeting and avatar are sent at all;
                        // with no stored JSON, neither is. A missing name falls back to "xxx" and
                        // a missing avatar to an empty string.
                        JSONObject json = PreferenceHelper.getJson(LiveHandler.this.context, "current_user_info");
                        if (json != null) {
                            String text = json.optString("name", "xxx") + "进来啦。(～￣▽￣)～";
                            sendMessage(text, groupId, TIMMessagePriority.Normal);
                            String avatar = json.optString("avatar", "");
                            //1793: 头像命令
                            sendCustomCmd(1793, avatar, ILVText.ILVTextType.eGroupMsg, groupId);
                        }

                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        // The failure is reported with module, code and message joined by '|', and
                        // passed on as ERR_JOIN_ROOM.
                        DataReporter.getInstance().error("enter_room_end", errCode, module + "|" + errCode + "|" + errMsg);
                        String errInfo = "Join room err. Module : " + module + "\nErrCode : " + errCode + "\nErrMsg : " + errMsg;
                        LiveException exception = new LiveException(errInfo);
                        exception.type = LiveException.ERR_JOIN_ROOM;
                        Log.i(LiveHandler.this.tag, "onError: " + errInfo);
                        if(LiveHandler.this.listener != null){
                            LiveHandler.this.listener.onError(exception);
                        }
                    }
                });
        // Non-zero immediate results are handled here as well as being returned to the caller.
        checkEnterResult(ret);
        return ret;
    }


    /**
     * INVISIBLE hides view 2 but keeps its layout space. Both this method and showSubView assume
     * initVideoView created that view.
     */
    public void  hideSubView(){
        rootView.getViewByIndex(2).setVisibility(View.INVISIBLE);
    }

    public void showSubView(){
        rootView.getViewByIndex(2).setVisibility(View.VISIBLE);
    }

    /**
     * Both camera methods act on whatever camera id the SDK reports as current, and log that id
     * afterwards.
     */
    public void disableCamera(){
        //关闭摄像头
        ILiveRoomManager.getInstance().enableCamera(ILiveRoomManager.getInstance().getCurCameraId(), false);
        LogUtils.logError("onEndpointsUpdateInfo", "getCurCameraId:" + ILiveRoomManager.getInstance().getCurCameraId());
    }

    public void enableCamera(){
        ILiveRoomManager.getInstance().enableCamera(ILiveRoomManager.getInstance().getCurCameraId(), true);
        LogUtils.logError("onEndpointsUpdateInfo", "getCurCameraId:" + ILiveRoomManager.getInstance().getCurCameraId());
    }

    /**
     * Sends text to the group as an online message, then echoes it locally to messageHandler. The
     * echo happens whether or not the send succeeds, since the send result is only logged.
     */
    public void sendMessage(String text, String groupId, TIMMessagePriority priority) {
        Log.e(LiveHandler.class.getSimpleName(), "roomId:" + groupId + " msg:" + text + " priority:" + priority);
        ILVText message = new ILVText();
        message.setDestId(groupId);
        message.setType(ILVText.ILVTextType.eGroupMsg);
        message.setPriority(priority);//TIMMessagePriority
        message.setText(text);
        ILVLiveManager.getInstance().sendOnlineText(message, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                LogUtils.logError(LiveHandler.class.getSimpleName(), "sendOnlineText success");
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                LogUtils.logError(LiveHandler.class.getSimpleName(), "sendOnlineText error module:" + module + " errCode:" + errCode + " errMsg:" + errMsg);
            }
        });

        if (this.messageHandler == null) {
            return;
        }
        // what = 1 and the bundle keys "text" and "priority" are what the activity's handler
        // receives.
        Message m = new Message();
        m.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        int p;
        // Maps SDK priority to a local rank where smaller means higher: High gives 1, Normal 2,
        // Lowest 4 and any other value 3. The Normal greeting from joinRoom therefore carries 2.
        switch (priority) {
            case Lowest:
                p = 4;
                break;
            case Normal:
                p = 2;
                break;
            case High:
                p = 1;
                break;
            default:
                p = 3;
                break;

        }
        bundle.putInt("priority", p);
        m.setData(bundle);

        // handleMessage is called directly rather than queued, so it runs synchronously on
        // whatever thread called sendMessage.
        this.messageHandler.handleMessage(m);
    }

    /**
     * Fire-and-forget: both callbacks are empty, so callers never learn whether the command was
     * delivered.
     */
    public void sendCustomCmd(int cmd, String param, ILVText.ILVTextType type, String roomId){
        ILVCustomCmd customCmd = new ILVCustomCmd();
        customCmd.setCmd(cmd);
        customCmd.setParam(param);              //自定义消息
        customCmd.setDestId(roomId); //消息接收者id
        customCmd.setType(type);
        ILVLiveManager.getInstance().sendCustomCmd(customCmd, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
            }
        });
    }


    /**
     * Does nothing for 0. Every non-zero path ends in onQuitRoom when a listener is set, so an
     * immediate join failure reaches the listener as a quit rather than an error.
     */
    private void checkEnterResult(int ret) {
        if (ret != 0) {
            Log.d(this.tag, "ILVB-Suixinbo|checkEnterReturn->enter room failed:" + ret);
            //8010: 已经在房间里
            if (8010 == ret) {
                // After 8010 the existing session is left, and onQuitRoom fires whether that quit
                // succeeds or fails.
                ILiveRoomManager.getInstance().quitRoom(new ILiveCallBack() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(LiveHandler.this.tag, "已经在房间里, 退出.");
                        if(LiveHandler.this.listener != null){
                            LiveHandler.this.listener.onQuitRoom();
                        }
                    }

                    @Override
                    public void onError(String module, int errCode, String errMsg) {
                        if (LiveHandler.this.listener != null) {
                            LiveHandler.this.listener.onQuitRoom();
                        }
                    }
                });
            } else {
                if(this.listener != null){
                    this.listener.onQuitRoom();
                }
            }
        }


    }


    /**
     * Needs init first for context. The leave text is sent before quitting, while still in the
     * group. Returns the SDK's immediate code; the final result arrives through onQuitRoom, or
     * through onError with type ERR_DEFAULT.
     */
    public int quitRoom(final String groupId){
        DataReporter.getInstance().info("quit_room_begin", 0, "");
        JSONObject json = PreferenceHelper.getJson(this.context, "current_user_info");
        if (json != null) {
            String text = json.optString("name", "xxx") + "离开了。";
            sendMessage(text, groupId, TIMMessagePriority.Normal);
        }
        int ret = ILVLiveManager.getInstance().quitRoom(new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(LiveHandler.this.tag, "OnLeave Channel success.");
                DataReporter.getInstance().info("quit_room_end", 0, "");
                if(LiveHandler.this.listener != null){
                    LiveHandler.this.listener.onQuitRoom();
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                LiveException exception = new LiveException("LeaveChannel error! Module: " + module +
                        ", ErrCoce: " + errCode + ", ErrMsg: " + errMsg);
                DataReporter.getInstance().error("quit_room_end", errCode, module + "|" + errCode + "|" + errMsg);
                Log.d(LiveHandler.this.tag, exception.getMessage());
                if(LiveHandler.this.listener != null){
                    LiveHandler.this.listener.onError(exception);
                }
            }
        });

        return ret;
    }
    /**
     * Parses groupId as joinRoom does and returns -1 on failure. Unlike joining, no IM group is
     * set, enterTime is not reset and SDK errors keep type ERR_DEFAULT.
     */
    public int switchRoom(String groupId){
        int roomNo;
        try {
            roomNo = Integer.valueOf(groupId);
        } catch (Exception e) {
            LiveException exception = new LiveException("Parse room number error : " + e.getMessage());
            exception.type = LiveException.ERR_JOIN_ROOM;
            if(listener != null){
                listener.onError(exception);
            }
            return -1;
        }
        // Besides omitting the IM group, the options differ from joinRoom: no auto render or host
        // mirror, but auto focus, an explicit video mode and the speaker off.
        ILVLiveRoomOption memberOption = new ILVLiveRoomOption("").setRoomMemberStatusLisenter(new ILiveMemStatusLisenter() {
            @Override
            public boolean onEndpointsUpdateInfo(int events, String[] identifiers) {
                if (LiveHandler.this.memberListener != null){
                    LiveHandler.this.memberListener.onEndpointsUpdate(events, identifiers);
                }
                return false;
            }
        }).autoCamera(false).autoFocus(true).videoMode(0).controlRole("Guest")
                .authBits(CommonConstants.Const_Auth_Member).videoRecvMode(CommonConstants.Const_AutoRecv_Camera).autoSpeaker(false).autoMic(false);

        // Success only notifies onSwitchRoom. Unlike joining, no greeting or avatar is sent.
        int ret = ILVLiveManager.getInstance().switchRoom(roomNo, memberOption, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.d(LiveHandler.this.tag, "切换房间success, data: " + data);
                if(LiveHandler.this.listener != null){
                    LiveHandler.this.listener.onSwitchRoom();
                }
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                LiveException exception = new LiveException("Switch room error. Module: " + module + ", ErrCode: " + errCode + ", ErrMsg: " + errMsg);
                Log.i(LiveHandler.this.tag, "onError: " + exception.getMessage());
                if(LiveHandler.this.listener != null){
                    LiveHandler.this.listener.onError(exception);
                }
            }
        });

        return ret;
    }

    /**
     * pause and resume forward the host's lifecycle to the SDK singleton.
     */
    public void pause(){
        ILVLiveManager.getInstance().onPause();
    }

    public void resume(){
        ILVLiveManager.getInstance().onResume();
    }


    /**
     * The listener is cleared before the SDK is torn down, so callbacks raised during or after
     * teardown reach no listener.
     */
    public void destroy(){
        clearListener();
        ILVLiveManager.getInstance().onDestory();
    }

    public boolean isSwapped() {
        return this.swapped;
    }

    /**
     * Switches between host and member authority in the current room. Success is ignored and
     * failure is only logged, so the caller cannot tell whether the change took effect.
     */
    public void setHostRole(boolean isOperator){
        if (isOperator){
            ILiveRoomManager.getInstance().changeAuthority(CommonConstants.Const_Auth_Host, new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    Log.e(LiveHandler.this.tag, "onError:" + module + "|" + errCode + "|" + errMsg);
                }
            });
        }else{
            ILiveRoomManager.getInstance().changeAuthority(CommonConstants.Const_Auth_Member, new ILiveCallBack() {
                @Override
                public void onSuccess(Object data) {
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    Log.e(LiveHandler.this.tag, "onError:" + module + "|" + errCode + "|" + errMsg);
                }
            });
        }
    }


}
