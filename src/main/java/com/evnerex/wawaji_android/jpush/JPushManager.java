package com.evnerex.wawaji_android.jpush;

import android.content.Context;

import com.evnerex.wawaji_android.utils.LogUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * Sends alias actions to JPush; the results come back through MyJPushMessageReceiver and are logged.
 */
public class JPushManager {
    private static final String TAG = "JPushManager";

    public static final int ACTION_SET = 2;

    /**
     * Callers increment this before each action, so every action gets its own sequence number.
     */
    public static int sequence = 1;

    private static JPushManager instance;

    public static class PushMessage {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }

    public static synchronized JPushManager getInstance() {
        if (instance == null) {
            instance = new JPushManager();
        }
        return instance;
    }

    /**
     * Only the alias action that the app sends is supported: set (2).
     */
    public void handleAction(Context context, int sequence, PushMessage pushMessage) {
        if (!pushMessage.isAliasAction) {
            LogUtils.logWarning(TAG, "unsupported tag action " + pushMessage.action + ", sequence " + sequence);
            return;
        }
        switch (pushMessage.action) {
            case ACTION_SET:
                JPushInterface.setAlias(context, sequence, pushMessage.alias);
                break;
            default:
                LogUtils.logWarning(TAG, "unsupported alias action " + pushMessage.action + ", sequence " + sequence);
        }
    }

    public void onTagResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "tag result: sequence " + jPushMessage.getSequence()
                + ", tags " + jPushMessage.getTags() + ", errorCode " + jPushMessage.getErrorCode());
    }

    public void onCheckTagResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "check tag result: sequence " + jPushMessage.getSequence()
                + ", tag " + jPushMessage.getCheckTag() + ", bound " + jPushMessage.getTagCheckStateResult()
                + ", errorCode " + jPushMessage.getErrorCode());
    }

    public void onAliasResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "alias result: sequence " + jPushMessage.getSequence()
                + ", alias " + jPushMessage.getAlias() + ", errorCode " + jPushMessage.getErrorCode());
    }

    public void onMobileNumberResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "mobile number result: sequence " + jPushMessage.getSequence()
                + ", mobile number " + jPushMessage.getMobileNumber() + ", errorCode " + jPushMessage.getErrorCode());
    }
}
