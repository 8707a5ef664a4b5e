/*
 * Makes a toast that looks like the platform's text toast. It does this by borrowing the view of a
 * platform toast that is created but never shown itself. makeText also sets the duration, so the
 * returned toast only needs show().
 */
package com.evnerex.wawaji_android.views;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

public class CustomToast extends Toast {

    public CustomToast(Context context) {
        super(context);
    }

    /**
     * The platform's text toast as a CustomToast: its text view where the platform still gives
     * one, otherwise the text, which the system then draws.
     */
    public static CustomToast makeText(Context context, CharSequence text, int duration) {
        CustomToast toast = new CustomToast(context);
        View view = Toast.makeText(context, text, duration).getView();
        if (view != null) {
            toast.setView(view);
        } else {
            toast.setText(text);
        }
        // The duration is set here because only the view, not the settings, was taken from the
        // platform toast.
        toast.setDuration(duration);
        return toast;
    }
}
