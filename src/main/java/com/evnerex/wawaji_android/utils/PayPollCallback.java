/*
 * Handles each order-status reply for a PayPollTask on top of the default errcode handling. Stat 1
 * ends polling and reports the recharge. Stat 0 on the last attempt ends polling as a failure. Any
 * other reply leaves the timer running for the next query.
 */
package com.evnerex.wawaji_android.utils;

import android.widget.Toast;

import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.events.PollFinishedEvent;
import com.evnerex.wawaji_android.views.CustomToast;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class PayPollCallback extends ApiResponseHandler {
    final PayPollTask task;

    PayPollCallback(PayPollTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        try {
            JSONObject dataJson = response.getJSONObject("data");
            int stat = dataJson.getInt("stat");
            LogUtils.logError(TrainGameActivity.class.getSimpleName(), "stat:" + stat);
            // Both ending branches cancel the timer and post PollFinishedEvent before the UI
            // checks, so polling stops even when the view is gone.
            if (stat == 1) {
                task.timer.cancel();
                EventBus.getDefault().post(new PollFinishedEvent());

                // The toast and listener call need a live activity and an attached view; otherwise
                // the result is dropped after polling has ended.
                if (task.view.activity == null || task.view.activity.isFinishing() || !task.view.attached) {
                    return;
                }
                CustomToast.makeText(task.view.activity, "完成交易并发放娃娃币", Toast.LENGTH_SHORT).show();
                if (task.view.listener != null) {
                    task.view.listener.onRecharged(response.getJSONObject("data"));
                }
            } else if (stat == 0 && task.remaining <= 0) {
                task.timer.cancel();
                EventBus.getDefault().post(new PollFinishedEvent());

                if (task.view.activity == null || task.view.activity.isFinishing() || !task.view.attached) {
                    return;
                }
                CustomToast.makeText(task.view.activity, "支付失败", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
