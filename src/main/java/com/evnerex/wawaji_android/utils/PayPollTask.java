/*
 * Polls one order's status on a timer, sending orders/query with the same params up to ten times,
 * then cancels the timer and posts PollFinishedEvent.
 */
package com.evnerex.wawaji_android.utils;

import android.os.Handler;
import android.os.Looper;

import com.evnerex.wawaji_android.events.PollFinishedEvent;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

class PayPollTask extends TimerTask {
    final SimpleRechargeView view;
    final Timer timer;
    final RequestParams params;
    /**
     * Attempts left. With a 2000 ms period starting at 0, queries go out at 0, 2, … 18 s. The run
     * at 20 s finds 0, cancels the timer and posts the finished event.
     */
    int remaining = 10;

    PayPollTask(SimpleRechargeView v, Timer timer, RequestParams params) {
        this.view = v;
        this.timer = timer;
        this.params = params;
    }

    @Override
    public void run() {
        if (remaining <= 0) {
            timer.cancel();
            EventBus.getDefault().post(new PollFinishedEvent());
            return;
        }
        remaining--;
        // The query is posted from the main thread, where its answer is handled too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ApiClient.post("orders/query", params, new PayPollCallback(PayPollTask.this));
            }
        });
    }
}
