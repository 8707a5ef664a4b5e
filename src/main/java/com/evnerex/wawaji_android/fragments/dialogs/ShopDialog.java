/*
 * The constructor does all the work: it inflates the shop layout, fills the title and message,
 * shows the dialog and wires the buttons. Subclasses supply only onConfirm. Because the dialog is
 * already showing when the constructor returns, subclass listeners are attached afterwards and
 * read at tap time.
 */
package com.evnerex.wawaji_android.fragments.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A shown dialog of the shop: a title, a message, a confirm button that calls onConfirm and closes it, and a cancel
 * button when asked for.
 */
public abstract class ShopDialog {
    protected final AlertDialog dialog;

    protected ShopDialog(Context context, String title, CharSequence message, boolean cancel) {
        View view = LayoutInflater.from(context).inflate(com.evnerex.wawaji_android.R.layout.dialog_shop_message, null, false);
        ((TextView) view.findViewById(com.evnerex.wawaji_android.R.id.title)).setText(title);
        ((TextView) view.findViewById(com.evnerex.wawaji_android.R.id.message)).setText(message);
        dialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView so AlertDialog's own layout does not replace the
        // inflated view.
        dialog.show();
        // A ColorDrawable built with no color is transparent, so the window's default background
        // does not show around the custom layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.setContentView(view);
        View cancelView = view.findViewById(com.evnerex.wawaji_android.R.id.cancel);
        // GONE, not INVISIBLE, so the hidden cancel button takes no space and confirm can use the
        // row.
        cancelView.setVisibility(cancel ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(v -> dialog.dismiss());
        view.findViewById(com.evnerex.wawaji_android.R.id.confirm).setOnClickListener(v -> {
            // The dialog is dismissed before onConfirm runs, so a subclass listener can open the
            // next dialog without this one still on top.
            dialog.dismiss();
            onConfirm();
        });
    }

    protected abstract void onConfirm();
}
