/*
 * Drives the controls with one main-thread Runnable that fires once a second while a run is on.
 * Each tick takes a second off the run's clock and, while a round is open, off the round's
 * countdown too, then redraws both numbers. closeRound is the single gate for ending a round:
 * whichever of the catch button, the countdown or the run's clock reaches it first fires its
 * callback, and the others find no open round. Direction buttons report press and release only
 * while a round is open.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.callbacks.ActivityCallback;

/**
 * The controls of a time-limited run: four direction buttons, the catch button, the round's
 * countdown and the run's time left. start(time) opens a round of time seconds; the first round of
 * a run also starts the run's clock of timeLimit seconds, which goes on between rounds. A round
 * ends with one catch: the player's (onCatch), its countdown running out (onAutoCatch) or the
 * run's clock running out (onTimeUp). Ten seconds before a round's end comes onCountdown.
 */
public class GamePlayPanel {
    private final View panel;
    private final AnimationSet animationSet;
    private final TextView countdownText, remainingText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GamePlayListener listener;
    /**
     * remaining holds the run's seconds left and keeps falling across rounds. countdown holds the
     * open round's seconds and is set anew by each start.
     */
    private int timeLimit, remaining, countdown;
    private boolean running, roundOpen;

    public interface GamePlayListener {
        void onDirection(String cmd, boolean down);

        void onCountdown();

        void onAutoCatch();

        void onTimeUp();

        void onCatch();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // When the run's clock reaches zero the tick does not repost, so the clock stays
            // stopped until hide clears running.
            remaining--;
            if (remaining <= 0) {
                remaining = 0;
                showTimes();
                if (closeRound()) {
                    listener.onTimeUp();
                }
                return;
            }
            if (roundOpen) {
                countdown--;
                // For example, start(30) reaches 10 after twenty ticks and fires onCountdown once.
                // A round of ten seconds or less never fires it.
                if (countdown == 10) {
                    listener.onCountdown();
                }
                // The tick keeps running after an automatic catch, so the run's clock goes on
                // between rounds.
                if (countdown <= 0 && closeRound()) {
                    listener.onAutoCatch();
                }
            }
            showTimes();
            handler.postDelayed(this, 1000);
        }
    };

    public GamePlayPanel(Context context, ActivityCallback callback, View panel, AnimationSet animationSet) {
        this.panel = panel;
        this.animationSet = animationSet;
        countdownText = panel.findViewById(R.id.countdown);
        remainingText = panel.findViewById(R.id.time_remaining);
        bindDirection(R.id.game_up, "u");
        bindDirection(R.id.game_down, "d");
        bindDirection(R.id.game_left, "l");
        bindDirection(R.id.game_right, "r");
        panel.findViewById(R.id.catch_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeRound()) {
                    listener.onCatch();
                }
            }
        });
    }

    private void bindDirection(int id, final String cmd) {
        panel.findViewById(id).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!roundOpen) {
                    // Outside a round the touch is left unhandled and no command is sent.
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    listener.onDirection(cmd, true);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    listener.onDirection(cmd, false);
                }
                return true;
            }
        });
    }

    /** Ends the open round; false when none is open, so each round gives one catch. */
    private boolean closeRound() {
        if (!roundOpen) {
            return false;
        }
        roundOpen = false;
        // With no listener the round still closes, but the caller fires nothing.
        return listener != null;
    }

    private void showTimes() {
        // The round's number is blank between rounds, while the run's seconds always show.
        countdownText.setText(roundOpen ? "" + countdown : "");
        remainingText.setText("剩余" + remaining + "秒");
    }

    public void setTimeLimit(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * For a new run, setTimeLimit has to come first, because the clock is loaded from timeLimit
     * only here when no run is on. With a limit of 0 the first tick ends the run at once.
     */
    public void start(int time) {
        countdown = time;
        roundOpen = true;
        if (!running) {
            running = true;
            remaining = timeLimit;
            handler.postDelayed(tick, 1000);
        } else if (remaining <= 0 && closeRound()) {
            listener.onTimeUp();
        }
        showTimes();
    }

    public boolean isTimeRemaining() {
        // This is false before any run, since remaining starts at 0.
        return remaining > 0;
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
        panel.startAnimation(animationSet);
    }

    /** Hides the controls; a run whose time is up ends here, so the next start begins a new one. */
    public void hide() {
        panel.setVisibility(View.GONE);
        // The round is closed directly rather than through closeRound, so no catch callback fires.
        roundOpen = false;
        // While time remains the run stays on and the tick keeps counting, so hiding between
        // rounds does not pause the clock.
        if (remaining <= 0) {
            running = false;
            handler.removeCallbacks(tick);
        }
    }

    public void setOnEventListener(GamePlayListener listener) {
        this.listener = listener;
    }
}
