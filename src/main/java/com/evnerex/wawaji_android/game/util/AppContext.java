/*
 * Gives static access to the application Context and posts runnables through the application's
 * Handler.
 */
package com.evnerex.wawaji_android.game.util;

import android.content.Context;

import com.evnerex.wawaji_android.BaseApplication;

public class AppContext {

    public static Context getContext() {
        return BaseApplication.getContext();
    }

    public static void postToMainThread(Runnable runnable){
        BaseApplication.getHandler().post(runnable);
    }
}
