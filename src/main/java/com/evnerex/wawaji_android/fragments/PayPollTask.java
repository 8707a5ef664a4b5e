/*
 * Runs payment polling on a Timer thread. Each run spends one attempt and posts an order query to
 * the main thread, where PollQueryHandler reads the answer through this task's shared timer and
 * counter. When no attempts remain, a run cancels the timer and reloads the owner's pay items.
 */
package com.evnerex.wawaji_android.fragments;

import android.os.Handler;
import android.os.Looper;

import com.evnerex.wawaji_android.utils.ApiClient;
import com.loopj.android.http.RequestParams;

import java.util.Timer;
import java.util.TimerTask;

class PayPollTask extends TimerTask {
    final RechargeFragment owner;
    final Timer timer;
    final RequestParams params;
    /**
     * With the 0 ms delay and 2000 ms period set in startPolling, the runs at 0 through 18 s spend
     * the ten attempts, and the run at 20 s stops polling.
     */
    int remainingAttempts = 10;

    PayPollTask(RechargeFragment owner, Timer timer, RequestParams params) {
        this.owner = owner;
        this.timer = timer;
        this.params = params;
    }

    @Override
    public void run() {
        if (remainingAttempts <= 0) {
            timer.cancel();
            owner.loadPayItems();
        } else {
            remainingAttempts--;
            // The query is posted from the main thread, where its answer is handled too.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ApiClient.post("orders/query", params, new PollQueryHandler(PayPollTask.this));
                }
            });
        }
    }
}
