/*
 * Builds the first tutorial page, slides it off-screen to the left when the user taps next or
 * swipes left, and reports this to a listener. The view's enabled flag works as a busy lock. Each
 * trigger checks and clears it, and the slide animators clear it at start and set it again at end,
 * so a second tap or swipe during a slide is ignored. onNext fires as soon as the slide starts and
 * onSlideOutEnd after it finishes. playSlideIn brings the page back from the same left offset.
 */
package com.evnerex.wawaji_android.views;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import com.evnerex.wawaji_android.R;

/**
 * 新手引导第一步
 */

public class TutorialStepOne {

    private View view;
    private ImageView nextButton;
    private ObjectAnimator slideOutAnimator;
    private ObjectAnimator slideInAnimator;
    private int swipeThreshold;
    /**
     * Every callback checks this for null, so events that happen before it is set are dropped.
     */
    private TutorialOneListener listener;

    public TutorialStepOne(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.tutorial_1, null, false);
        nextButton = (ImageView) view.findViewById(R.id.next);
        swipeThreshold = context.getResources().getDimensionPixelSize(R.dimen.x30);
        //下一步按钮动画
        ObjectAnimator animator = (ObjectAnimator) AnimatorInflater.loadAnimator(context, R.animator.transition_right_infinite);
        animator.setTarget(nextButton);
        animator.start();
        //滑出动画
        int distance = context.getResources().getDimensionPixelSize(R.dimen.x750);
        // Moves the whole page left by the slide distance. slideInAnimator starts from the same
        // offset, so the page comes back from where it left.
        slideOutAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, -distance);
        slideOutAnimator.setDuration(600);
        slideOutAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        //滑入动画
        slideInAnimator = ObjectAnimator.ofFloat(view, "translationX", -distance, 0f);
        slideInAnimator.setDuration(600);
        slideInAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        bindListeners();
    }

    private void bindListeners() {
        slideInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Only re-enables the page; the listener gets no callback when a slide-in ends.
                view.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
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
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is a child with its own enabled state, separate from the page. The
                // page flag is therefore checked by hand to block a tap during a slide.
                if (! view.isEnabled()) {
                    return;
                }
                view.setEnabled(false);
                slideOutAnimator.start();
                if (listener != null) {
                    listener.onNext();
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {

            // Start position of the current gesture, written on each ACTION_DOWN.
            private float downX;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        float upX = event.getX();
                        // Only a leftward swipe counts. With a 30 px threshold, down at 300 and up
                        // at 250 gives 50 and advances; a rightward move or a short one does
                        // nothing.
                        if (downX - upX > swipeThreshold) {
                            if (view.isEnabled()) {
                                view.setEnabled(false);
                                slideOutAnimator.start();
                                if (listener != null) {
                                    listener.onNext();
                                }
                            }
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, so the matching ACTION_UP still arrives at
                // this listener.
                return true;
            }
        });
    }

    public void playSlideIn() {
        slideInAnimator.start();
    }

    public View getView() {
        return view;
    }

    public void setOnEventListener(TutorialOneListener listener) {
        this.listener = listener;
    }

    public interface TutorialOneListener{
        void onNext();
        void onSlideOutEnd();
    }
}
