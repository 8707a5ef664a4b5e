package com.evnerex.wawaji_android.utils;

import android.os.Looper;

import com.a.a.a.p;
import com.evnerex.wawaji_android.events.PollFinishedEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * Counts down remaining: each run sends one orders/query, and the run after the tenth cancels the
 * timer and hands PollFinishedEvent to EventBus.
 */
class PayPollTask extends TimerTask {
    final SimpleRechargeView view;
    final Timer timer;
    final p params;
    int remaining = 10;

    PayPollTask(SimpleRechargeView v, Timer timer, p params) {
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
        Looper.prepare();
        ApiClient.post("orders/query", params, new PayPollCallback(this));
        Looper.loop();
    }
}
