/*
 * Draggable joystick: the ball is dragged by touch inside a circle, its offset becomes four
 * direction flags, and a bar is rotated and stretched to follow it. The ball's touch listener
 * drives everything. ACTION_DOWN records the raw start point and calls onTriggerStart. Each
 * ACTION_MOVE recomputes the clamped offset, the flags, the bar and the ball's margins. ACTION_UP
 * or ACTION_CANCEL calls onTriggerEnd, returns the ball to homeMargin and resets the flags and the
 * bar. Flag changes go through setDirection, which reports to the listener only when a flag
 * actually flips.
 */
package com.evnerex.wawaji_android.game.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evnerex.wawaji_android.R;

import java.util.HashMap;

public class ControllerTrigger extends FrameLayout {

    private View ballView;
    private FrameLayout triggerBar;
    private View controllerView;

    /**
     * Screen coordinates of the press; raw values are used because getX/getY are relative to the
     * ball, which itself moves as its margins change.
     */
    private float downRawY;
    private float downRawX;
    private int deltaY;
    private int deltaX;

    /**
     * Keys l, u, r and d are seeded false in initView; setDirection unboxes these values, so a key
     * missing here would throw.
     */
    private HashMap<String, Boolean> directionStates = new HashMap<>();
    private TriggerMoveListener moveListener;
    /**
     * Set on the first touch of the ball; from then on onTouchEvent consumes every event reaching
     * this view.
     */
    private boolean touching = false;

    private int homeMargin = 0;

    public ControllerTrigger(Context context) {
        super(context);
        initView(context);
    }

    public ControllerTrigger(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ControllerTrigger(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        controllerView = LayoutInflater.from(context).inflate(R.layout.controller_trigger, null);
        addView(controllerView);
        ballView = findViewById(R.id.ball);
        triggerBar = (FrameLayout) findViewById(R.id.trigger_bar);
        directionStates.put("l", false);
        directionStates.put("u", false);
        directionStates.put("r", false);
        directionStates.put("d", false);

        // Maximum distance the ball may travel from its centre inside the hole
        final int radius = (int) (getResources().getDimensionPixelSize(R.dimen.controller_hole_size) / 2.f - getResources().getDimensionPixelSize(R.dimen.controller_size) / 2.f);

        ballView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                ViewGroup.MarginLayoutParams params;
                touching = true;

                switch (action) {

                    case MotionEvent.ACTION_MOVE:

                        // LayoutParams here resolves to FrameLayout.LayoutParams, so the ball's
                        // parent must hand out FrameLayout params or the cast throws.
                        params = (LayoutParams) v.getLayoutParams();
                        // Offset from the press point; each raw coordinate is truncated to int
                        // before subtracting.
                        deltaY = (int) event.getRawY() - (int) downRawY;
                        deltaX = (int) event.getRawX() - (int) downRawX;

                        // Clamp the offset to the circle of the given radius
                        if ((deltaX * deltaX + deltaY * deltaY) > radius * radius) {
                            // Only reached outside the circle, so distance is positive; scaling
                            // keeps the direction, e.g. with radius 60 an offset of (90, 120) has
                            // distance 150 and becomes (36, 48).
                            int distance = (int) (Math.sqrt(deltaX * deltaX + deltaY * deltaY));

                            deltaY = (int) (deltaY * 1.f / distance * radius);
                            deltaX = (int) (deltaX * 1.f / distance * radius);
                        }

                        // A direction turns on from half the radius; with hole size 200 and
                        // controller size 80 the radius is 60 and the threshold 30. Axes are
                        // tested separately, so a diagonal drag can set one vertical and one
                        // horizontal flag.
                        if (Math.abs(deltaY) >= radius / 2) {
                            if (deltaY < 0) {
                                setDirection("u", true);
                            } else {
                                setDirection("d", true);
                            }
                        } else {
                            setDirection("d", false);
                            setDirection("u", false);
                        }
                        if (Math.abs(deltaX) >= radius / 2) {
                            if (deltaX < 0) {
                                setDirection("l", true);
                            } else {
                                setDirection("r", true);
                            }
                        } else {
                            setDirection("l", false);
                            setDirection("r", false);
                        }

                        // atan gives -90..90 degrees; minus 90, straight down (infinite slope)
                        // gives 0 and straight right gives -90, and adding 180 on the left half
                        // makes straight left 90, so the bar hanging down from its pivot points at
                        // the ball.
                        float rotation = (float) ((float) Math.atan(deltaY * 1.f / deltaX) * 180 / Math.PI) - 90;
                        if (deltaX < 0) {
                            rotation += 180;
                        }
                        triggerBar.setPivotX(triggerBar.getWidth() / 2.f);
                        triggerBar.setPivotY(0);

                        // Padding shrinks by the ball's distance from centre: with bar height 100
                        // and distance 60 it is 40; at distance 0 it is the full height, matching
                        // the release reset.
                        int bottomPadding = getResources().getDimensionPixelSize(R.dimen.trigger_bar_height) - (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        triggerBar.setPadding(0, 0, 0, bottomPadding);
                        triggerBar.setRotation(rotation);
                        params.topMargin = deltaY;
                        params.leftMargin = deltaX;
                        v.setLayoutParams(params);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        // onTriggerEnd fires before the flags are cleared, so the listener sees it
                        // ahead of the final onDirectionChanged(..., false) calls.
                        if (moveListener != null) {
                            moveListener.onTriggerEnd();
                        }
                        controllerView.setClickable(true);

                        params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                        params.topMargin = homeMargin;
                        params.leftMargin = homeMargin;

                        v.setLayoutParams(params);

                        ViewGroup parent = (ViewGroup) v.getParent();
                        int ph = parent.getHeight();
                        int ch = v.getHeight();
                        setDirection("u", false);
                        setDirection("d", false);
                        setDirection("l", false);
                        setDirection("r", false);

                        triggerBar.setRotation(0);
                        triggerBar.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.trigger_bar_height));

                        break;
                    case MotionEvent.ACTION_DOWN:
                        controllerView.setClickable(false);

                        downRawY = event.getRawY();
                        downRawX = event.getRawX();
                        deltaY = 0;
                        deltaX = 0;
                        if (moveListener != null) {
                            moveListener.onTriggerStart();
                        }

                        break;

                }
                // Consuming ACTION_DOWN is what makes the ball receive the rest of the gesture's
                // MOVE and UP events.
                return true;
            }
        });

    }

    /**
     * Stores a flag and, only when it differs from the stored value, reports the full l/u/r/d
     * snapshot and then the single change; repeated calls with the same state send nothing.
     */
    private void setDirection(String direction, boolean state) {
        if (directionStates.get(direction) != state) {

            directionStates.put(direction, state);
            boolean l = directionStates.get("l");
            boolean r = directionStates.get("r");
            boolean u = directionStates.get("u");
            boolean d = directionStates.get("d");

            if (moveListener != null) {
                moveListener.onDirectionsUpdated(l, u, r, d);
                moveListener.onDirectionChanged(direction, state);
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return touching || super.onTouchEvent(event);
    }

    public void setTriggerMoveListener(TriggerMoveListener listener) {
        moveListener = listener;
    }

    /**
     * Callbacks run on the UI thread from the ball's touch listener; direction strings are "l",
     * "u", "r" and "d".
     */
    public interface TriggerMoveListener {

        void onTriggerStart();

        void onDirectionChanged(String direction, boolean state);

        void onTriggerEnd();

        void onDirectionsUpdated(boolean l, boolean u, boolean r, boolean d);
    }
}
