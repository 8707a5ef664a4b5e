/*
 * The constructor builds and shows the dialog with the room's tips as its message, so the listener
 * can only be attached afterwards. Each button closes the dialog and then calls the matching
 * listener method, if one is set. Cancelling with back or an outside tap closes it without calling
 * onCancel.
 */
package com.evnerex.wawaji_android.recharge;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Tells why the toy cannot be caught yet (the room's tips) and offers a recharge; shown as soon
 * as it is made.
 */
public class LuckyRechargeDialog {
    /**
     * Read when a button is tapped, so setOnEventListener only has to run before the user taps.
     */
    private LuckyRechargeListener listener;

    public interface LuckyRechargeListener {
        void onCancel();

        void onRecharge();
    }

    public LuckyRechargeDialog(Context context, String tips) {
        new AlertDialog.Builder(context).setMessage(tips)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, the cancel button only closes the dialog.
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setPositiveButton("去充值", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button has already closed the dialog when this runs, so onRecharge
                        // can open the recharge screen directly.
                        if (listener != null) {
                            listener.onRecharge();
                        }
                    }
                }).create().show();
    }

    public void setOnEventListener(LuckyRechargeListener listener) {
        this.listener = listener;
    }
}
