/*
 * Shows a short toast through the application Handler, cancelling the previous one first so that
 * rapid messages replace each other instead of queuing.
 */
package com.evnerex.wawaji_android.game.util;

import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    public static void show(final String msg) {
        AppContext.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(AppContext.getContext(), msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
