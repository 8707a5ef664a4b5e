/*
 * Shows the success message with no cancel button, since false is passed to ShopDialog. Confirm
 * closes the dialog and then calls the listener, if one is set.
 */
package com.evnerex.wawaji_android.fragments.dialogs;

import android.content.Context;

/** Tells that toyName was bought with diamonds and lies in the bag. */
public class ExchangeSuccessDialog extends ShopDialog {
    /**
     * May stay null; then confirm only dismisses.
     */
    private EventListener listener;

    public ExchangeSuccessDialog(Context context, String toyName) {
        super(context, "兑换成功", toyName + "已放入背包", false);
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
