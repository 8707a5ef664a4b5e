// Stand-in for the Tencent iLive SDK's video root view: a plain ViewGroup holding four AVVideoView children, laid
// out at the positions set on them (or filling the root).
package com.tencent.ilivesdk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class AVRootView extends ViewGroup {
    public interface onSubViewCreatedListener {
        void onSubViewCreated();
    }

    private final AVVideoView[] views = new AVVideoView[4];

    public AVRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < views.length; i++) {
            views[i] = new AVVideoView(context);
            addView(views[i]);
        }
    }

    /** Frames are not rotated or resized here, so there is nothing to switch. */
    public void setReRotationResize(boolean enable) {
    }

    /**
     * Ignored: nothing here follows the device's orientation.
     */
    public void setAutoOrientation(boolean enable) {
    }

    public void setSubCreatedListener(final onSubViewCreatedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                // The four children already exist from the constructor, so the listener only waits
                // for this view's message queue, not for any render surface as in the SDK.
                listener.onSubViewCreated();
            }
        });
    }

    public AVVideoView getViewByIndex(int index) {
        return index >= 0 && index < views.length ? views[index] : null;
    }

    public boolean bindIdAndView(int index, int srcType, String identifier) {
        views[index].bind(identifier, srcType);
        return true;
    }

    /** Swaps the streams shown by two views; each view keeps its place and listener. */
    public int swapVideoView(int a, int b) {
        AVVideoView va = views[a], vb = views[b];
        String id = va.identifier;
        int type = va.srcType;
        boolean streaming = va.streaming;
        va.identifier = vb.identifier;
        va.srcType = vb.srcType;
        va.streaming = vb.streaming;
        vb.identifier = id;
        vb.srcType = type;
        vb.streaming = streaming;
        Drawable background = va.getBackground();
        va.setBackground(vb.getBackground());
        vb.setBackground(background);
        return 0;
    }

    /** Called by the live manager when a room is joined or left. */
    public void startStreams() {
        for (AVVideoView v : views) {
            v.startStream();
        }
    }

    public void stopStreams() {
        for (AVVideoView v : views) {
            v.stopStream();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (AVVideoView v : views) {
            int w = v.posWidth > 0 ? v.posWidth : getMeasuredWidth();
            int h = v.posWidth > 0 ? v.posHeight : getMeasuredHeight();
            v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (AVVideoView v : views) {
            if (v.posWidth > 0) {
                v.layout(v.posLeft, v.posTop, v.posLeft + v.posWidth, v.posTop + v.posHeight);
            } else {
                v.layout(0, 0, r - l, b - t);
            }
        }
    }
}
