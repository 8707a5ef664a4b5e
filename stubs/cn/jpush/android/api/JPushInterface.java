// Stand-in for the push SDK's entry. There is no push server here: the registration id is made once per install and
// kept in the app's preferences; setAlias keeps the alias there too and hand the result (error code 0)
// to the JPushMessageReceiver subclass that the app's manifest declares, on the main thread. A test plays the push
// service with pushMessage and openNotification: the broadcasts that the service sends to the app's receivers.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String PREFS = "push_stand_in";
    public static void init(Context context) {
        getRegistrationID(context);
    }

    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("registration_id", id).apply();
        }
        return id;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        deliverAlias(context, sequence, alias);
    }

    /** For tests: the service delivers a custom message with its extras (JSON). */
    public static void pushMessage(Context context, String message, String extras) {
        broadcast(context, new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .putExtra("cn.jpush.android.MESSAGE", message).putExtra("cn.jpush.android.EXTRA", extras));
    }

    /** For tests: the user opens a notification that carried these extras (JSON). */
    public static void openNotification(Context context, String extras) {
        broadcast(context, new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
                .putExtra("cn.jpush.android.EXTRA", extras));
    }

    private static void broadcast(Context context, Intent intent) {
        context.sendBroadcast(intent.addCategory(context.getPackageName()).setPackage(context.getPackageName()));
    }

    private static void deliverAlias(final Context context, int sequence, String alias) {
        final JPushMessage message = new JPushMessage();
        message.sequence = sequence;
        message.alias = alias;
        final Context app = context.getApplicationContext();
        try {
            ActivityInfo[] receivers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (ActivityInfo info : receivers == null ? new ActivityInfo[0] : receivers) {
                Class<?> type = Class.forName(info.name, true, app.getClassLoader());
                if (JPushMessageReceiver.class.isAssignableFrom(type)) {
                    final JPushMessageReceiver receiver = (JPushMessageReceiver) type.getDeclaredConstructor().newInstance();
                    new Handler(Looper.getMainLooper()).post(() -> receiver.onAliasOperatorResult(app, message));
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
