/*
 * Makes a white, shadowed TextView for each line and adds it to the given FrameLayout. The view
 * slides at even speed from the frame's right edge to just past its left edge over six seconds,
 * then is removed. Lines do not wait for one another: each call adds its own view and animation.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tencent.TIMMessagePriority;

import java.util.Random;

/**
 * Runs chat lines as danmu across the video, right to left, each in one of seven lanes. Normal
 * lines that tell of a catch are drawn larger.
 */
public class DanmuController {
    private final Context context;
    private final FrameLayout place;

    public DanmuController(Context context, FrameLayout place) {
        this.context = context;
        this.place = place;
    }

    public void addDanmu(String text, TIMMessagePriority priority) {
        final TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setShadowLayer(2, 0, 0, Color.BLACK);
        // setTextSize takes sp here. A Normal-priority line that contains the catch phrase gets
        // 14; every other line gets 12.
        message.setTextSize(priority == TIMMessagePriority.Normal && text.contains("成功抓到了娃娃") ? 14 : 12);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The lane is random: nextInt(7) gives 0 to 6, so the top margin is one of 60, 80, …, 180
        // pixels, and two lines can share a lane.
        params.topMargin = 60 + new Random().nextInt(7) * 20;
        place.addView(message, params);
        // Before layout the frame's width is 0, so the screen width is used as the start offset
        // instead.
        int width = place.getWidth() > 0 ? place.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        // The end offset is minus the text's measured pixel width, so the whole line has left the
        // frame when the animation ends.
        TranslateAnimation move = new TranslateAnimation(width, -message.getPaint().measureText(text), 0, 0);
        move.setDuration(6000);
        move.setInterpolator(new LinearInterpolator());
        move.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hidden at once so the view does not show again at its layout position when the
                // animation ends. Removal is posted to run after the current callback returns.
                message.setVisibility(View.GONE);
                place.post(new Runnable() {
                    @Override
                    public void run() {
                        place.removeView(message);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        message.startAnimation(move);
    }
}
