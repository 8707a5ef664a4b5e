// Stand-in for the Tencent iLive SDK's video view: a plain view inside AVRootView. While the room is joined, the
// camera stream of the remote member bound to it counts as arriving: it turns the view dark grey and reports the
// first frame. The stand-in decodes no video.
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVLiveManager;

public class AVVideoView extends View {
    /** Delay between binding a stream and its first frame. */
    private static final int STREAM_START_MS = 500;
    /** Position inside the root view; a width of 0 fills the root view. */
    int posLeft, posTop, posWidth, posHeight;
    String identifier;
    int srcType;
    boolean streaming;
    private VideoListener videoListener;

    public AVVideoView(Context context) {
        super(context);
    }

    /** No frames are decoded here, so there is no frame angle to follow. */
    public void setRotate(boolean rotate) {
    }

    public void setPosLeft(int left) {
        posLeft = left;
        requestLayout();
    }

    public void setPosTop(int top) {
        posTop = top;
        requestLayout();
    }

    public void setPosWidth(int width) {
        posWidth = width;
        requestLayout();
    }

    public void setPosHeight(int height) {
        posHeight = height;
        requestLayout();
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1 : 1);
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
        startStream();
    }

    void bind(String id, int type) {
        if (TextUtils.equals(id, identifier)) {
            return;
        }
        stopStream();
        identifier = id;
        srcType = type;
        startStream();
    }

    /** Another member's camera reaches the view only while this process is in the room. */
    void startStream() {
        // Nothing arrives until a VideoListener is set, though the SDK renders a bound stream
        // without one; setVideoListener starts a stream that is waiting.
        if (streaming || videoListener == null || TextUtils.isEmpty(identifier)
                || !ILVLiveManager.getInstance().isInRoom()
                || identifier.equals(ILiveLoginManager.getInstance().getMyUserId())) {
            return;
        }
        streaming = true;
        final String id = identifier;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!streaming || !id.equals(identifier)) {
                    return;
                }
                setBackgroundColor(Color.DKGRAY);
                videoListener.onHasVideo(id, srcType);
                // Size and angle are fixed at 640 by 480 and 0, not taken from any stream.
                videoListener.onFirstFrameRecved(640, 480, 0, id);
                ILVLiveManager.getInstance().reportEndpoint(3, id);
            }
        }, STREAM_START_MS);
    }

    void stopStream() {
        if (!streaming) {
            return;
        }
        streaming = false;
        setBackgroundColor(Color.TRANSPARENT);
        if (videoListener != null) {
            videoListener.onNoVideo(identifier, srcType);
        }
    }
}
