// Stand-in for the push SDK's result receiver. JPushInterface hands each operation result to the subclass that the
// app's manifest declares as a receiver.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushMessage;

public class JPushMessageReceiver extends BroadcastReceiver {
    /** Results come as direct calls, not as broadcasts. */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    /**
     * The JPushInterface here has no tag or mobile-number operations, so only
     * onAliasOperatorResult is ever called.
     */
    public void onTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage message) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage message) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage message) {
    }
}
