/*
 * Handles JPush broadcasts: every intent with extras is logged with a dump of its bundle, custom
 * messages are re-broadcast inside the app, and opened notifications may launch a screen chosen by
 * the JSON in their extras. Registration, notification-received, rich-push and connection intents
 * are only logged. Any exception during handling is swallowed, so a bad payload never escapes
 * onReceive.
 */
package com.evnerex.wawaji_android.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.SplashActivity;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.fragments.HallFragment;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "JIGUANG-Example";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            // Intents without extras are neither logged nor dispatched.
            if (bundle == null) {
                return;
            }

            // The bundle dump is built for every intent, handled or not.
            LogUtils.logInfo(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                LogUtils.logInfo(TAG, "[MyReceiver] 接收Registration Id : " + bundle.getString("cn.jpush.android.REGISTRATION_ID"));
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                LogUtils.logInfo(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                forwardMessage(context, bundle);
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                LogUtils.logInfo(TAG, "[MyReceiver] 接收到推送下来的通知");
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                LogUtils.logInfo(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                LogUtils.logInfo(TAG, "[MyReceiver] 用户点击打开了通知");
                handleNotificationOpened(context, bundle);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                LogUtils.logInfo(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));
            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                LogUtils.logWarning(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                LogUtils.logInfo(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            /*Ignore*/
        }

    }

    /**
     * Builds one line per bundle key, reading the notification id as int and the connection flag
     * as boolean; other keys go through getString, which yields null for non-string values. A
     * non-empty EXTRA expands into one line per JSON key, e.g. {"action":"1"} gives
     * "key:cn.jpush.android.EXTRA, value: [action - 1]"; an empty EXTRA is skipped and invalid
     * JSON adds no lines.
     */
    private static String printBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    LogUtils.logVerbose(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" +
                                myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    LogUtils.logError(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        return sb.toString();
    }

    /**
     * Opens a screen for a tapped notification only when the app has a positive uid, is in the
     * foreground by either check, and none of the game, training-game, login or splash screens is
     * active.
     */
    private void handleNotificationOpened(Context context, Bundle bundle) {

        int appUid = DeviceUtils.getAppUid(context, "com.evnerex.wawaji_android");
        if (appUid <= 0) {
            return;
        }
        boolean forground = DeviceUtils.isAppForeground(context, "com.evnerex.wawaji_android");
        boolean isAppForeground = DeviceUtils.isUidForeground(context, appUid);
        if (!(forground || isAppForeground)) {
            return;
        }

        if (GameActivity.active
                || TrainGameActivity.alive
                || LoginActivity.isVisible
                || SplashActivity.active) {
            return;
        }
        String jpushExtras = bundle.getString("cn.jpush.android.EXTRA");

        // Null or empty extras open nothing.
        if (!TextChecks.isEmpty(jpushExtras)) {
            try {
                JSONObject json = new JSONObject(jpushExtras);
                // Action "1" opens PromotionActivity with the url field and "2" opens MainActivity
                // with roomtype; any other action does nothing. A missing url or roomtype makes
                // getString throw JSONException, so nothing is started.
                if (json.length() > 0 && json.has("action")) {

                    if ("1".equals(json.getString("action"))) {
                        Intent intent = new Intent(context, PromotionActivity.class);
                        intent.putExtra("url", json.getString("url"));
                        intent.putExtra("notification", true);
                        // FLAG_ACTIVITY_NEW_TASK is required because the context is the
                        // receiver's, not an Activity; CLEAR_TOP removes activities above an
                        // existing instance of the target.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);

                    } else if ("2".equals(json.getString("action"))) {

                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("roomtype", json.getString("roomtype"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);

                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Messages arriving while none of GameActivity, TrainGameActivity or HallFragment is resumed
     * are dropped.
     */
    private void forwardMessage(Context context, Bundle bundle) {
        if (GameActivity.resumed || TrainGameActivity.resumed || HallFragment.resumed) {
            String message = bundle.getString("cn.jpush.android.MESSAGE");
            String jpushExtras = bundle.getString("cn.jpush.android.EXTRA");

            // This action string is the one MessageReceiver.onReceive accepts.
            Intent intent = new Intent("com.evnerex.wawaji_android.MESSAGE_RECEIVED_ACTION");
            intent.putExtra("message", message);

            if (!TextChecks.isEmpty(jpushExtras)) {
                try {
                    JSONObject json = new JSONObject(jpushExtras);
                    // extras is attached only if it parses as a JSON object with at least one key;
                    // "{}" or invalid JSON leave it out, so receivers get null.
                    if (json.length() > 0) {
                        intent.putExtra("extras", jpushExtras);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
        }
    }

}
