/*
 * Builds an AlertDialog with a transparent window background, shows it and then sets
 * dialog_recharge as its content. Both buttons dismiss the dialog first. Recharge then calls the
 * listener, which is read at tap time and so may be set after construction. Share starts a WeChat
 * invite through WeChatShare with 0 as the second argument.
 */
package com.evnerex.wawaji_android.activities.components;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.WeChatShare;

/**
 * "Not enough coins" (dialog_recharge), shown as soon as it is made: recharge goes to the
 * listener, share sends the invite to WeChat friends. Either closes it.
 */
public class NoCoinDialog {
    private NoCoinListener listener;

    public interface NoCoinListener {
        void onRecharge();
    }

    public NoCoinDialog(final Activity activity, final RequestManager requestManager) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_recharge, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        // An empty ColorDrawable is transparent, so only the layout's own shapes show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.show();
        view.findViewById(R.id.recharge).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onRecharge();
                }
            }
        });
        view.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new WeChatShare(activity).shareInvite(requestManager, 0);
            }
        });
        dialog.setContentView(view);
    }

    public void setOnEventListener(NoCoinListener listener) {
        this.listener = listener;
    }
}
