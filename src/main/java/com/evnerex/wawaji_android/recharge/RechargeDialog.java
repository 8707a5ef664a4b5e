/*
 * Wraps a SimpleRechargeView in an AlertDialog that the constructor itself shows, so creating a
 * RechargeDialog is what opens it. After that, the view's two callbacks decide the rest: a close
 * only dismisses the dialog, while a finished recharge hops to the UI thread before touching the
 * dialog, the EventBus or the listener. Because the listener is read only when a recharge arrives,
 * setOnEventListener may be called after construction.
 */
package com.evnerex.wawaji_android.recharge;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;

import com.evnerex.wawaji_android.events.CatchableEvent;
import com.evnerex.wawaji_android.utils.SimpleRechargeView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The recharge panel (SimpleRechargeView) in a dialog, shown as soon as it is made. A finished
 * recharge closes it, posts the new balance as a CatchableEvent and goes to the listener.
 */
public class RechargeDialog {
    /**
     * Null until setOnEventListener is called. When it is null, a recharge still dismisses the
     * dialog and posts the event; only this callback is skipped.
     */
    private RechargeListener listener;

    public interface RechargeListener {
        void onRecharged(JSONObject json);
    }

    public RechargeDialog(Activity activity) {
        this(activity, null);
    }

    public RechargeDialog(final Activity activity, String toyId) {
        SimpleRechargeView rechargeView = new SimpleRechargeView(activity);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // ColorDrawable() has colour 0, which is fully transparent. Around the content, only the
        // recharge view's own drawing shows, not the dialog's default frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        // show() must come first. AlertDialog installs its own layout while being shown, so a
        // content view set earlier would be replaced; set afterwards, the recharge view replaces
        // the alert layout instead.
        dialog.show();
        dialog.setContentView(rechargeView.getView());
        rechargeView.setOnEventListener(new SimpleRechargeView.RechargeListener() {
            @Override
            public void onRecharged(final JSONObject data) {
                // The order poll answers off the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        // optString gives an empty text rather than throwing when user_coin is
                        // absent, so the event is posted even for an answer without a balance.
                        EventBus.getDefault().post(new CatchableEvent(data.optString("user_coin"), true));
                        if (listener != null) {
                            listener.onRecharged(data);
                        }
                    }
                });
            }

            @Override
            public void onClose() {
                dialog.dismiss();
            }
        });
    }

    public void setOnEventListener(RechargeListener listener) {
        this.listener = listener;
    }
}
