/*
 * A ShopDialog with a fixed title and a message built from the settled order's JSON. Confirming
 * does nothing beyond what ShopDialog itself does.
 */
package com.evnerex.wawaji_android.recharge;

import android.content.Context;

import com.evnerex.wawaji_android.fragments.dialogs.ShopDialog;

import org.json.JSONObject;

/** Shown when a paid order is settled: the coins it gave (coin_change) and the balance now (user_coin). */
public class RechargeSuccessDialog extends ShopDialog {
    public RechargeSuccessDialog(Context context, JSONObject data) {
        // optString never throws, so an answer lacking coin_change or user_coin still yields a
        // message, with those parts left empty.
        super(context, "充值成功", "获得" + data.optString("coin_change") + "娃娃币，当前余额" + data.optString("user_coin"), false);
    }

    @Override
    protected void onConfirm() {
    }
}
