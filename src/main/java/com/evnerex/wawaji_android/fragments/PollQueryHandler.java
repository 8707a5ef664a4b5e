/*
 * Reads each order-query answer for a PayPollTask. A stat of 1 cancels the task's timer, reloads
 * the pay items and shows a success toast. A stat of 0 does the same with a failure toast, but
 * only once the task's attempt counter has reached zero, so earlier zero answers let polling go
 * on. Any other stat, or JSON without data.stat, changes nothing.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.widget.Toast;

import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.views.CustomToast;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

class PollQueryHandler extends ApiResponseHandler {
    final PayPollTask task;

    PollQueryHandler(PayPollTask task) {
        this.task = task;
    }


    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        super.onSuccess(statusCode, headers, response);
        try {
            JSONObject data = response.getJSONObject("data");
            int stat = data.getInt("stat");
            LogUtils.logError(RechargeFragment.class.getSimpleName(), "stat:" + stat);
            if (stat == 1) {
                task.timer.cancel();
                // The context is read before the reload. Where getContext returns null because the
                // fragment is detached, the toast is skipped, but the timer is still cancelled.
                Context context = task.owner.getContext();
                task.owner.loadPayItems();
                if (context != null) {
                    CustomToast.makeText(task.owner.getContext(), "完成交易并发放娃娃币", Toast.LENGTH_SHORT).show();
                }
            } else if (stat == 0 && task.remainingAttempts <= 0) {
                task.timer.cancel();
                Context context = task.owner.getContext();
                task.owner.loadPayItems();
                if (context != null) {
                    CustomToast.makeText(task.owner.getContext(), "支付失败", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
