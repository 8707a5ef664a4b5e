/*
 * Builds the confirm question from cost and name and passes true, so ShopDialog shows it at once
 * with a cancel button. Confirm forwards to the listener.
 */
package com.evnerex.wawaji_android.fragments.dialogs;

import android.content.Context;

/** Asks whether to spend cost diamonds on the toy name; confirm exchanges it. */
public class DiamondExchangeDialog extends ShopDialog {
    /**
     * Set after construction, while the dialog is already showing. A null listener makes confirm
     * just close the dialog.
     */
    private EventListener listener;

    public DiamondExchangeDialog(Context context, String cost, String name) {
        super(context, "钻石兑换", "确定用" + cost + "钻石兑换" + name + "吗？", true);
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfirm() {
        if (listener != null) listener.onConfirm();
    }

    public interface EventListener {
        void onConfirm();
    }
}
