/*
 * Holds app-wide state for the rest of the program. onCreate stores this instance and a
 * main-thread Handler in static fields, which the static getters hand out, then installs crash
 * handling and starts push. Activities register through addActivity, and exitApp finishes every
 * one of them before killing the process.
 */
package com.evnerex.wawaji_android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.evnerex.wawaji_android.utils.CrashHandler;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/**
 * The application: holds the app-wide context and main-thread handler, keeps every activity that
 * BaseActivity registers, installs the crash handler and starts push.
 */
public class BaseApplication extends Application {
    private static BaseApplication instance;
    private static Handler handler;

    /**
     * Activities are added in BaseActivity.onCreate and never removed; exitApp finishes them all.
     */
    private List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: the crash handler's log upload already needs getAppContext().
        instance = this;
        // Bound to the main looper, so code on any thread can post UI work through getHandler.
        handler = new Handler(Looper.getMainLooper());
        CrashHandler.getInstance().init(this);
        JPushInterface.init(this);
    }

    /**
     * getContext and getAppContext return the same application object, and both return null before
     * onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    public static Handler getHandler() {
        return handler;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Finishes every kept activity and ends the process (CrashHandler has already scheduled the
     * restart).
     */
    public void exitApp() {
        for (Activity activity : activities) {
            // finish only schedules each teardown; the killProcess below ends the process straight
            // after the loop.
            activity.finish();
        }
        activities.clear();
        Process.killProcess(Process.myPid());
    }
}
