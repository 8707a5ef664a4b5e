/*
 * Unpacks the app's MESSAGE_RECEIVED_ACTION broadcast, the one MyReceiver.forwardMessage sends,
 * into message and extras strings for a subclass's onMessage; other actions are ignored.
 */
package com.evnerex.wawaji_android.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class MessageReceiver extends BroadcastReceiver {

    public abstract void onMessage(String message, String extras);

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if ("com.evnerex.wawaji_android.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
                String message = intent.getStringExtra("message");
                String extras = intent.getStringExtra("extras");
                // extras is null when the forwarder left it out; any exception thrown by onMessage
                // is caught and printed.
                onMessage(message, extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
