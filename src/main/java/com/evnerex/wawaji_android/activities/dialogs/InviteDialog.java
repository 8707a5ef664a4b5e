/*
 * Shows the bargain invite dialog the moment it is constructed, so the caller keeps no reference.
 * Each of its two buttons first closes the dialog and then gives the same RequestManager to a new
 * WeChatShare. The buttons differ only in the int they pass.
 */
package com.evnerex.wawaji_android.activities.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.WeChatShare;

/**
 * Invites friends to cut the price: shares the invite page to a WeChat friend or to the moments.
 */
public class InviteDialog {
    public InviteDialog(final Activity activity, final RequestManager requestManager) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_bargain_invite, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        // The content view is set after show(), because an AlertDialog builds its own layout when
        // first shown and would cover a view set earlier.
        dialog.setContentView(view);
        view.findViewById(R.id.share_friends).setOnClickListener(v -> {
            dialog.dismiss();
            new WeChatShare(activity).shareInvite(requestManager, 0);
        });
        view.findViewById(R.id.share_circle).setOnClickListener(v -> {
            dialog.dismiss();
            // The value 1 marks the share_circle button, and 0 above marks share_friends; nothing
            // else differs between the two paths.
            new WeChatShare(activity).shareInvite(requestManager, 1);
        });
    }
}
