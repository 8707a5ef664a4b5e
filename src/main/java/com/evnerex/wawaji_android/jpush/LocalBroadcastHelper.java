/*
 * Returns the support library's per-process LocalBroadcastManager. Broadcasts sent through it
 * reach only receivers registered in this app's process.
 */
package com.evnerex.wawaji_android.jpush;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * In-app broadcasts (push messages handed from MyReceiver to the open screens) go through the
 * support library's LocalBroadcastManager.
 */
public class LocalBroadcastHelper {

    public static LocalBroadcastManager getInstance(Context context) {
        return LocalBroadcastManager.getInstance(context);
    }
}
