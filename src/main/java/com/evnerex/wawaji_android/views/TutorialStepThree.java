/*
 * Builds the last tutorial page. It slides in from the right and slides back out to the right when
 * the user taps the previous arrow or swipes right. The page's enabled flag is a busy lock: it is
 * cleared when each slide starts and restored when it ends, and tap and swipe triggers check it
 * before starting a slide. The listener hears onSlideInEnd once the page has arrived, onPrevious
 * when leaving starts, and onSlideOutEnd when leaving is done. The confirm button calls onConfirm
 * directly.
 */
package com.evnerex.wawaji_android.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

/**
 * 新手引导第三步
 */

public class TutorialStepThree {

    private View view;
    private TextView confirmButton;
    private int swipeThreshold;
    private ImageView preButton;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;
    private TutorialThreeListener listener;

    public TutorialStepThree(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.tutorial_3, null, false);
        confirmButton = (TextView) view.findViewById(R.id.confirm);
        preButton = (ImageView) view.findViewById(R.id.pre);
        swipeThreshold = context.getResources().getDimensionPixelSize(R.dimen.x30);
        int distance = context.getResources().getDimensionPixelSize(R.dimen.x750);
        //滑入动画
        slideInAnimator = ObjectAnimator.ofFloat(view, "translationX", distance, 0f);
        slideInAnimator.setDuration(600);
        slideInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        //上一步按钮动画
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(preButton, "translationX", 0f, -context.getResources().getDimensionPixelSize(R.dimen.x10));
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
        animator1.setDuration(300);
        animator1.setRepeatMode(ValueAnimator.REVERSE);
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.start();
        //滑出动画
        slideOutAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, distance);
        slideOutAnimator.setDuration(600);
        slideOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bindListeners();
    }

    private void bindListeners() {
        slideOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setEnabled(true);
                if (listener != null) {
                    listener.onSlideOutEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Unlike step one, arrival is reported, so the owner knows when the page is ready.
                view.setEnabled(true);
                if (listener != null) {
                    listener.onSlideInEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow keeps its own enabled state, so the page flag is checked here to
                // ignore taps during a slide.
                if (! view.isEnabled()) {
                    return;
                }
                // Cleared here as well as in onAnimationStart, so the lock holds from the moment
                // of the tap.
                view.setEnabled(false);
                slideOutAnimator.start();
                if (listener != null) {
                    listener.onPrevious();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not gated by the busy flag, so a confirm can be reported even while a slide is
                // running.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {

            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        // Only a rightward drag past the threshold goes back. With a 30 px
                        // threshold, down at 100 and up at 160 gives 60 and leaves the page;
                        // leftward moves are ignored.
                        if (upX - downX > swipeThreshold) {
                            if (view.isEnabled()) {
                                view.setEnabled(false);
                                slideOutAnimator.start();
                                if (listener != null) {
                                    listener.onPrevious();
                                }
                            }
                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    /**
     * Brings the page in; taps on the previous arrow and swipes are blocked until the slide ends.
     */
    public void playSlideIn() {
        slideInAnimator.start();
    }

    public View getView() {
        return view;
    }

    public void setOnEventListener(TutorialThreeListener listener) {
        this.listener = listener;
    }

    public interface TutorialThreeListener{
        void onConfirm();
        void onSlideInEnd();
        void onSlideOutEnd();
        void onPrevious();
    }
}
