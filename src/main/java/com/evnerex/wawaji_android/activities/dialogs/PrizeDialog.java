/*
 * The constructor only stores the toy's name and thumbnail URL; nothing appears until showDialog
 * is called. showDialog inflates the layout, writes the message, starts the image load through the
 * given Glide RequestManager and shows the dialog. The confirm click reads the listener field at
 * tap time, so setOnEventListener works before or after showDialog. With no listener, confirm only
 * dismisses.
 */
package com.evnerex.wawaji_android.activities.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;

/**
 * Shows the toy that an opened blind box held; confirming closes it and reports that the box is done.
 */
public class PrizeDialog {
    private final Context context;
    private final RequestManager requestManager;
    private final String toyName, thumbnail;
    /**
     * Optional. Null means confirm just closes the dialog.
     */
    private OnCompleteListener listener;

    public PrizeDialog(Context context, RequestManager requestManager, String toyName, String thumbnail) {
        this.context = context;
        this.requestManager = requestManager;
        this.toyName = toyName;
        this.thumbnail = thumbnail;
    }

    public void setOnEventListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    public void showDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prize, null, false);
        ((TextView) view.findViewById(R.id.message)).setText("恭喜获得" + toyName);
        // Glide loads the image asynchronously, so the thumbnail may appear after the dialog is
        // already on screen.
        requestManager.load(thumbnail).into((ImageView) view.findViewById(R.id.thumbnail));
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // Set after show(), because AlertDialog installs its own layout on first show and would
        // replace a view set earlier.
        dialog.setContentView(view);
        view.findViewById(R.id.confirm).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.onComplete();
        });
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
