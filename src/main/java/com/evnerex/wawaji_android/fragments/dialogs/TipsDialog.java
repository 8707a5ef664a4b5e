/*
 * Shows the given tips with only a confirm button. Whatever confirm leads to is decided by the
 * listener.
 */
package com.evnerex.wawaji_android.fragments.dialogs;

import android.content.Context;

/** Shows the server's tips (e.g. not enough diamonds); confirm takes the way the tips offer. */
public class TipsDialog extends ShopDialog {
    /**
     * Null leaves confirm as a plain close.
     */
    private EventListener listener;

    public TipsDialog(Context context, String tips) {
        super(context, "提示", tips, false);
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
