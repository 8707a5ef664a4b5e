/*
 * A lazy singleton that sends alias requests to JPush and tracks them. handleAction records each
 * set request in pending under its sequence before calling JPushInterface.setAlias. The push
 * receiver later hands the result to onAliasResult. That call removes the entry and, if the error
 * was a timeout or busy server, re-sends the same request after a minute with the same sequence.
 * Tag, check-tag and mobile-number results are only logged.
 */
package com.evnerex.wawaji_android.jpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.evnerex.wawaji_android.utils.LogUtils;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

/**
 * Sends alias actions to JPush and keeps each one by its sequence until its result comes back through
 * MyJPushMessageReceiver: a result that timed out sends the action again after a minute; the others are logged.
 */
public class JPushManager {
    /**
     * Tag for every log line written here.
     */
    private static final String TAG = "JPushManager";

    /**
     * The only action value handleAction accepts.
     */
    public static final int ACTION_SET = 2;

    /**
     * Callers increment this before each action, so every action gets its own sequence number.
     */
    public static int sequence = 1;

    /** JPush's error codes for a request that timed out or found the server busy. */
    private static final int ERROR_TIMEOUT = 6002, ERROR_BUSY = 6014;
    /**
     * One minute, 60 * 1000 = 60000 ms, between a failed alias request and its retry.
     */
    private static final long RETRY_DELAY_MS = 60 * 1000;

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static JPushManager instance;

    /**
     * Alias requests still waiting for a result, keyed by sequence. A later request with the same
     * sequence overwrites the earlier one.
     */
    private final SparseArray<PushMessage> pending = new SparseArray<>();

    /**
     * The request a caller builds: the action code, the alias, and whether it is an alias or a tag
     * request.
     */
    public static class PushMessage {
        public int action;
        public String alias;
        public boolean isAliasAction;
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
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
        // Tag requests are logged and dropped; nothing is recorded or sent.
        if (!pushMessage.isAliasAction) {
            LogUtils.logWarning(TAG, "unsupported tag action " + pushMessage.action + ", sequence " + sequence);
            return;
        }
        switch (pushMessage.action) {
            case ACTION_SET:
                // Recorded before setAlias is called, so the result callback can find the request
                // and retry it.
                pending.put(sequence, pushMessage);
                JPushInterface.setAlias(context, sequence, pushMessage.alias);
                break;
            default:
                LogUtils.logWarning(TAG, "unsupported alias action " + pushMessage.action + ", sequence " + sequence);
        }
    }

    /**
     * Only logs. Tag results are never retried.
     */
    public void onTagResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "tag result: sequence " + jPushMessage.getSequence()
                + ", tags " + jPushMessage.getTags() + ", errorCode " + jPushMessage.getErrorCode());
    }

    public void onCheckTagResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "check tag result: sequence " + jPushMessage.getSequence()
                + ", tag " + jPushMessage.getCheckTag() + ", bound " + jPushMessage.getTagCheckStateResult()
                + ", errorCode " + jPushMessage.getErrorCode());
    }

    public void onAliasResult(final Context context, JPushMessage jPushMessage) {
        final int sequence = jPushMessage.getSequence();
        // Null when the sequence was never recorded here or was already handled. Such results are
        // logged but never retried.
        final PushMessage sent = pending.get(sequence);
        int errorCode = jPushMessage.getErrorCode();
        LogUtils.logInfo(TAG, "alias result: sequence " + sequence
                + ", alias " + jPushMessage.getAlias() + ", errorCode " + errorCode);
        // Removed before the retry is scheduled; the delayed handleAction puts it back under the
        // same sequence.
        pending.remove(sequence);
        // Example: a request with sequence 5 returns error 6002. The entry is removed, and 60 s
        // later handleAction sends alias again as sequence 5. This repeats until another code
        // comes back, with no limit on attempts. Other codes, success included, end the tracking.
        if (sent != null && (errorCode == ERROR_TIMEOUT || errorCode == ERROR_BUSY)) {
            // Posted to the main looper, so the retry runs on the main thread whatever thread
            // delivered the result. The captured context is held for the full minute.
            new Handler(Looper.getMainLooper()).postDelayed(() -> handleAction(context, sequence, sent), RETRY_DELAY_MS);
        }
    }

    /**
     * Only logs. Mobile-number results are not tracked or retried.
     */
    public void onMobileNumberResult(Context context, JPushMessage jPushMessage) {
        LogUtils.logInfo(TAG, "mobile number result: sequence " + jPushMessage.getSequence()
                + ", mobile number " + jPushMessage.getMobileNumber() + ", errorCode " + jPushMessage.getErrorCode());
    }
}
