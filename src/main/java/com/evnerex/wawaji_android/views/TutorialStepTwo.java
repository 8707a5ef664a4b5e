/*
 * Builds the middle tutorial page, which can leave in either direction. Next or a left swipe
 * slides it out to the left and calls onNext; previous or a right swipe slides it out to the right
 * and calls onPrevious. Four 600 ms ease-in-out animators cover the moves, and two public methods
 * bring the page in from either side. The page's enabled flag is a busy lock shared by all four
 * animators and every trigger, so only one slide runs at a time. Both slide-outs end with the same
 * onSlideOutEnd, so a listener that needs the direction must take it from onNext or onPrevious,
 * which fire first.
 */
package com.evnerex.wawaji_android.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.evnerex.wawaji_android.R;

/**
 * 新手引导第二步
 */

public class TutorialStepTwo {

    private View view;
    private ImageView nextButton;
    /**
     * The animators pair up by side. slideOutLeft ends at -distance, where slideInFromLeft begins;
     * slideOutRight ends at +distance, where slideInFromRight begins.
     */
    private ObjectAnimator slideOutLeft;
    private ObjectAnimator slideInFromRight;
    private ObjectAnimator slideOutRight;
    private ObjectAnimator slideInFromLeft;
    private ImageView preButton;
    private int swipeThreshold;
    private TutorialTwoListener listener;

    public TutorialStepTwo(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.tutorial_2, null, false);
        nextButton = (ImageView) view.findViewById(R.id.next);
        preButton = (ImageView) view.findViewById(R.id.pre);
        swipeThreshold = context.getResources().getDimensionPixelSize(R.dimen.x30);
        //下一步按钮动画
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.transition_right_infinite);
        animator.setTarget(nextButton);
        animator.start();
        //上一步按钮动画
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(preButton, "translationX", 0f, -context.getResources().getDimensionPixelSize(R.dimen.x10));
        animator1.setInterpolator(new AccelerateDecelerateInterpolator());
        animator1.setDuration(300);
        animator1.setRepeatMode(ValueAnimator.REVERSE);
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.start();
        int distance = context.getResources().getDimensionPixelSize(R.dimen.x750);
        //向左滑出动画
        slideOutLeft = ObjectAnimator.ofFloat(view, "translationX", 0, -distance);
        slideOutLeft.setDuration(600);
        slideOutLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        //从右侧滑入动画
        slideInFromRight = ObjectAnimator.ofFloat(view, "translationX", distance, 0);
        slideInFromRight.setDuration(600);
        slideInFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
        //向右滑出动画
        slideOutRight = ObjectAnimator.ofFloat(view, "translationX", 0, distance);
        slideOutRight.setDuration(600);
        slideOutRight.setInterpolator(new AccelerateDecelerateInterpolator());
        //从左侧滑入动画
        slideInFromLeft = ObjectAnimator.ofFloat(view, "translationX", -distance, 0);
        slideInFromLeft.setDuration(600);
        slideInFromLeft.setInterpolator(new AccelerateDecelerateInterpolator());
        bindListeners();
    }

    private void bindListeners() {
        // The two slide-ins only toggle the busy flag; neither notifies the listener.
        slideInFromLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideOutRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This is the same callback that slideOutLeft ends with, so the listener cannot
                // tell the two slide-outs apart here.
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
        slideInFromRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        slideOutLeft.addListener(new Animator.AnimatorListener() {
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
        preButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons are children with their own enabled state, so the page flag is
                // checked by hand; a tap during any slide is ignored.
                if (! view.isEnabled()) {
                    return;
                }
                // Cleared here as well as in onAnimationStart, so the lock holds from the moment
                // of the tap.
                view.setEnabled(false);
                slideOutRight.start();
                if (listener != null) {
                    listener.onPrevious();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (! view.isEnabled()) {
                    return;
                }
                view.setEnabled(false);
                slideOutLeft.start();
                if (listener != null) {
                    // onNext fires right after the slide starts, about 600 ms before
                    // onSlideOutEnd.
                    listener.onNext();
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
                        // A leftward drag past the threshold goes forward and a rightward one goes
                        // back. With a 30 px threshold, down at 200 and up at 120 gives 80 and
                        // calls onNext, down at 200 and up at 260 gives 60 and calls onPrevious,
                        // and a 20 px move either way does nothing.
                        if (downX - upX > swipeThreshold) {
                            if (view.isEnabled()) {
                                view.setEnabled(false);
                                slideOutLeft.start();
                                if (listener != null) {
                                    listener.onNext();
                                }
                            }
                        } else if (upX - downX > swipeThreshold){
                            if (view.isEnabled()) {
                                view.setEnabled(false);
                                slideOutRight.start();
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
     * Brings the page in from +distance, the side slideOutRight leaves by.
     */
    public void playSlideInFromRight() {
        slideInFromRight.start();
    }

    /**
     * Brings the page in from -distance, the side slideOutLeft leaves by.
     */
    public void playSlideInFromLeft() {
        slideInFromLeft.start();
    }

    public View getView() {
        return view;
    }

    /**
     * Every callback checks the listener for null, so it may be set or replaced at any time.
     */
    public void setOnEventListener(TutorialTwoListener listener) {
        this.listener = listener;
    }

    public interface TutorialTwoListener{
        void onPrevious();
        void onNext();
        void onSlideOutEnd();
    }
}
