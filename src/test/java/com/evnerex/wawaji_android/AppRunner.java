/*
 * Runs the app under Robolectric the way Android would. The constructor starts the GameServer and
 * points wawaji.api at it. launch then starts the launcher activity, and settle replays every
 * activity the app starts or finishes, on a back stack it keeps itself, with pause, stop, result
 * and destroy steps in Android's order. Tests drive the app with click, leave and comeBack, each
 * ending in settle, and read it through current, view, visibleTexts and screenshot. stop must run
 * after every test: it tears down the stack, ends timers and waits out pending requests before the
 * server goes away.
 */
package com.evnerex.wawaji_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.utils.BaseHttp;
import com.loopj.android.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

/**
 * Runs the app under Robolectric as Android would: the game-server stand-in, the wawaji.api setting pointing at it, the
 * launcher activity that the manifest names, and each activity that the app starts after it.
 */
public class AppRunner {
    public final GameServer server = new GameServer();
    /**
     * Updated whenever an activity comes to the front, in start or toFront; null until launch.
     * settle returns it, and view, screenshot and visibleTexts read from it.
     */
    public Activity current;
    /** The task's activities that are not destroyed, the one in front last, and those of them paused or stopped. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    /**
     * A controller stays in paused from pause until toFront resumes it, and in stopped from stop
     * until restart. The sets keep each lifecycle step from running twice on the same activity.
     */
    private final Set<ActivityController<? extends Activity>> paused = new HashSet<>(), stopped = new HashSet<>();
    /** Each activity started for a result: the activity that started it, and the request code it gave. */
    private final Map<ActivityController<? extends Activity>, Map.Entry<ActivityController<? extends Activity>, Integer>> callers
            = new HashMap<>();

    /** Starts the server; the user has allowed the permissions that the manifest asks for. */
    public AppRunner() throws Exception {
        // The server's address goes into the property before any API call can happen.
        System.setProperty("wawaji.api", server.start());
        // Forces ApiClient's HTTP client onto one thread before the app sends anything.
        apiRequests();
        // With shared storage reported as mounted, FileUtils.isStorageAvailable returns true in
        // tests.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric decodes no audio: every sound the app opens is taken as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Grants exactly the permissions the manifest requests, so the app's permission checks
        // pass without any prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Binding a service that the manifest names reaches that service, created as Android would create it.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // Each service is created once, here, before the app runs. Its onBind binder is
            // registered for the intent that names its class, which is the intent a bind with that
            // class will match.
            Intent intent = new Intent().setClassName(app, info.name);
            Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }

    /** Destroys the activities that it started, so none of them stays subscribed, and stops the server. */
    public void stop() {
        // Android removes a destroyed activity's windows; Robolectric keeps its dialogs attached.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs also lists dialogs already closed, so only the ones still showing
            // are dismissed.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        while (!task.isEmpty()) destroy(task.get(task.size() - 1));
        // Timers are cancelled only after the activities have been destroyed, so a timer that an
        // activity already cancels in onDestroy is gone; whatever timers remain are ended here.
        cancelTimers();
        // The requests still out get their answers from this server, and Robolectric drops them with the main looper's
        // queue; once the server stopped, their failures would reach the next test (a failed users/login logs it out).
        try {
            ThreadPoolExecutor requests = apiRequests();
            // Polls every 20 ms for at most ten seconds. After that the server stops whether or
            // not requests are still out.
            for (long end = System.currentTimeMillis() + 10000; busy(requests) && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        server.stop();
        // Cleared after the server stops, so the next AppRunner sets its own address.
        System.clearProperty("wawaji.api");
    }

    /**
     * Cancels every java.util.Timer, as the end of the app's process would: a payment poll left running would otherwise
     * query the next test's server with this test's token, and its 4104 answer would log that test out.
     */
    private static void cancelTimers() {
        try {
            // TimerThread is the JDK's private worker class behind every java.util.Timer; the test
            // reaches it only through reflection.
            Class<?> timerThread = Class.forName("java.util.TimerThread");
            Field queueField = timerThread.getDeclaredField("queue");
            Field open = timerThread.getDeclaredField("newTasksMayBeScheduled");
            queueField.setAccessible(true);
            open.setAccessible(true);
            // Timers are found among the live threads.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (timerThread.isInstance(thread)) {
                    Object queue = queueField.get(thread);
                    Method clear = queue.getClass().getDeclaredMethod("clear");
                    clear.setAccessible(true);
                    // The three steps under the queue's lock are the ones Timer.cancel performs:
                    // no new tasks, an empty queue, and a notify that wakes the thread so it sees
                    // both and exits.
                    synchronized (queue) {
                        open.setBoolean(thread, false);
                        clear.invoke(queue);
                        queue.notify();
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // If the JDK's internals cannot be reached, the test fails here instead of leaving
            // timers running.
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the manifest gives the launcher intent, then follows the app. */
    public Activity launch() throws Exception {
        // The package is set so that only this app's launcher activity resolves; the first match
        // is the one used.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The explicit class name gives the intent a component, which start requires.
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        start(main);
        return settle();
    }

    /**
     * Runs the main looper for about ms of real time, so the answers of the stand-ins arrive, and follows the app. A wait
     * of a second or more also lasts while an API request is still out (up to ten seconds more), as on a slow machine.
     */
    public Activity settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Waits under one second leave out the request pool entirely, so a test can check a state
        // that holds before any answer arrives.
        ThreadPoolExecutor requests = ms < 1000 ? null : apiRequests();
        do {
            // Each pass runs the main-looper work that is due, then handles either one newly
            // started activity or the finished ones. It sleeps 20 ms only when neither happened.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                start(next);
            } else if (!finishFinished()) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < end
                || requests != null && busy(requests) && System.currentTimeMillis() < end + 10000);
        // One more idle picks up work posted during the last pass. The frame is drawn after it, so
        // a scroll that advances while drawn moves on.
        shadowOf(Looper.getMainLooper()).idle();
        drawFrame();
        return current;
    }

    /**
     * Draws the screen in front, as a device does each frame: Robolectric draws none, so a scroll that moves on while it is
     * drawn (a ViewPager turning to another page) would stay where it began. Null while no screen is laid out.
     */
    private Bitmap drawFrame() {
        View root = current == null ? null : current.getWindow().getDecorView();
        // A decor view of width 0 has not been laid out yet, and createBitmap rejects a zero size,
        // so null is returned instead.
        if (root == null || root.getWidth() == 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The thread on which ApiClient's HTTP client runs its requests, one at a time: the client hands one shared HttpContext
     * to every request, and two at once may each read the other's connection ("Connection has been shut down").
     */
    private static ThreadPoolExecutor apiRequests() throws ReflectiveOperationException {
        // httpClient is a private static field of BaseHttp and is read through reflection.
        Field field = BaseHttp.class.getDeclaredField("httpClient");
        field.setAccessible(true);
        AsyncHttpClient client = (AsyncHttpClient) field.get(null);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) client.getThreadPool();
        // The pool is replaced only once. After the swap its size is 1, so later calls return that
        // same pool, which settle and stop then watch.
        if (pool.getMaximumPoolSize() != 1) {
            // One thread with an unbounded queue runs the requests strictly one after another, in
            // the order they were submitted.
            pool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
            client.setThreadPool(pool);
        }
        return pool;
    }

    private static boolean busy(ThreadPoolExecutor requests) {
        // Busy while a request is running or queued; a request not yet submitted does not count.
        return requests.getActiveCount() > 0 || !requests.getQueue().isEmpty();
    }

    public Activity settle() throws Exception {
        // 1500 ms is past the one-second mark, so a plain settle also waits for pending requests.
        return settle(1500);
    }

    /** Launches the app and waits, on a busy machine, until the hall shows its header. */
    public void launchToHall() throws Exception {
        launch();
        // At most five extra settles of 1.5 s each; after that it returns even if the header has
        // not appeared.
        for (int k = 0; k < 5 && view(R.id.hall_header_user_name) == null; k++) settle();
    }

    public Activity click(View view) throws Exception {
        // performClick runs the click listener synchronously; settle then handles whatever that
        // listener posted or started.
        view.performClick();
        return settle();
    }

    /**
     * Starts an activity as Android does: the one in front pauses; a new task (CLEAR_TASK) destroys the old one's
     * activities; an open singleTask activity that is not finishing drops those above it and gets the intent
     * (onNewIntent); CLEAR_TOP drops an open standard one with those above it; else the new one is created, and the one
     * below stops unless the new one finished while it started.
     */
    private void start(Intent intent) throws Exception {
        if (intent.getComponent() == null) {
            // An intent without a component, such as an implicit one meant for another app, is
            // logged and dropped before anything is paused, so the front activity is left
            // untouched.
            System.out.println("Started outside the app: " + intent);
            return;
        }
        // asSubclass throws when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The front activity is always the last element of task.
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null) {
            // Paused before anything else happens, since the activity in front pauses before the
            // next one is created.
            pause(below);
        }
        ActivityController<? extends Activity> open = null;
        boolean singleTask = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!task.isEmpty()) destroy(task.get(task.size() - 1));
        } else if (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> controller : task) {
                // The loop keeps the last match, so when there are several instances the one
                // nearest the front is reused; a finishing instance is passed over.
                if (type.isInstance(controller.get()) && !controller.get().isFinishing()) open = controller;
            }
        }
        if (open != null) {
            while (task.get(task.size() - 1) != open) destroy(task.get(task.size() - 1));
            // For CLEAR_TOP on a standard activity, the old instance is destroyed as well and a
            // fresh one is created after it. A singleTask activity keeps its instance and receives
            // the intent instead.
            if (!singleTask) {
                destroy(open);
            } else {
                // restart runs before newIntent, so the activity is started again by the time it
                // sees the new intent. toFront then resumes it; no result is recorded for this
                // path.
                if (stopped.remove(open)) open.restart();
                open.newIntent(intent);
                toFront(open);
                return;
            }
        }
        // The instrumentation logs every start with its request code (negative when no result is wanted), in order.
        int requestCode = -1;
        // The start log is drained in order, and entries from earlier starts are discarded until
        // this intent's own entry turns up. The match is by object identity, which relies on both
        // logs holding the same Intent object; when nothing matches, the request code stays -1.
        for (ShadowActivity.IntentForResult started; below != null
                && (started = shadowOf(below.get()).getNextStartedActivityForResult()) != null; ) {
            if (started.intent == intent) {
                requestCode = started.requestCode;
                break;
            }
        }
        // setup runs create, start, postCreate, resume and visible, so the new activity is fully
        // in front before the stack is updated.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Only starts made for a result, with a non-negative code, are recorded, keyed by the new
        // activity.
        if (requestCode >= 0) {
            callers.put(controller, new AbstractMap.SimpleEntry<>(below, requestCode));
        }
        if (!controller.get().isFinishing()) {
            // Only an activity still running after setup joins task. One that called finish while
            // starting takes the other branch instead.
            task.add(controller);
            // below may already be gone, because CLEAR_TASK or CLEAR_TOP destroyed it further up
            // in this method.
            if (below != null && task.contains(below)) {
                below.get().onWindowFocusChanged(false);
                hide(below);
            }
            current = controller.get();
        } else {
            // As Android does with an activity that finished while it started: the one below comes back.
            controller.pause().stop().destroy();
            // The result is delivered before below is brought back, so the caller's
            // onActivityResult runs ahead of its onResume.
            sendResult(controller);
            if (below != null && task.contains(below)) {
                toFront(below);
            }
        }
    }

    /** Destroys the task's finished activities; if the one in front was one of them, the one below comes back. */
    private boolean finishFinished() {
        // Walks a copy of task because destroy removes entries from it.
        boolean front = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(task)) {
            if (controller.get().isFinishing()) {
                // Checked before destroy, while the finished activity is still in task. Activities
                // are visited bottom-up, so earlier removals never change which one is last.
                front |= controller == task.get(task.size() - 1);
                destroy(controller);
                sendResult(controller);
            }
        }
        if (front && !task.isEmpty()) {
            toFront(task.get(task.size() - 1));
        }
        // True only when the front activity finished; settle then loops again without sleeping.
        // When only finished activities lower in the stack were removed, it returns false.
        return front;
    }

    /** Hands a finished activity's result to the activity that started it for one, before that one comes back. */
    private void sendResult(ActivityController<? extends Activity> finished) {
        Map.Entry<ActivityController<? extends Activity>, Integer> caller = callers.remove(finished);
        // The entry is removed whether or not it is used, so a result is sent at most once. A
        // caller that has already been destroyed gets nothing.
        if (caller != null && task.contains(caller.getKey())) {
            shadowOf(caller.getKey().get()).callOnActivityResult(caller.getValue(),
                    shadowOf(finished.get()).getResultCode(), shadowOf(finished.get()).getResultIntent());
        }
    }

    private void pause(ActivityController<? extends Activity> controller) {
        // The set makes pause idempotent: an activity that is already paused is not paused again.
        if (paused.add(controller)) controller.pause();
    }

    /**
     * hide always pauses first, so stop never runs on an activity that is still resumed.
     */
    private void hide(ActivityController<? extends Activity> controller) {
        pause(controller);
        if (stopped.add(controller)) controller.stop();
    }

    /** Brings the activity back in front: restarted if it was stopped, then resumed. */
    private void toFront(ActivityController<? extends Activity> controller) {
        if (stopped.remove(controller)) controller.restart();
        // Only an activity that was actually paused is resumed and given focus. One that is
        // already in front simply becomes current again.
        if (paused.remove(controller)) controller.resume().windowFocusChanged(true);
        current = controller.get();
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        // hide comes first, so every destroyed activity passes through pause and stop once,
        // whatever state it was in.
        hide(controller);
        controller.destroy();
        // The controller stays in the paused and stopped sets. It is never brought back, since
        // start always builds new controllers.
        task.remove(controller);
    }

    /** The user leaves the app (home): the screen in front pauses and stops, and the app is in the background. */
    public void leave() {
        // Needs a launched app: task must not be empty, and current must be set for foreground to
        // name the app's top activity.
        hide(task.get(task.size() - 1));
        foreground(false);
    }

    /** The user comes back to the app: it is in front again, and the screen in front restarts and resumes. */
    public Activity comeBack() throws Exception {
        // foreground runs before the resume, so code that checks DeviceUtils.isAppForeground or
        // isUidForeground in onResume sees the app in front.
        foreground(true);
        toFront(task.get(task.size() - 1));
        return settle();
    }

    /** What the activity manager tells: the app's task before or behind the home screen's, and its process's importance. */
    private void foreground(boolean front) {
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        ActivityManager.RunningTaskInfo own = new ActivityManager.RunningTaskInfo(), home = new ActivityManager.RunningTaskInfo();
        own.topActivity = current.getComponentName();
        home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
        // The order matters: DeviceUtils.isAppForeground reads only the first task, treating it as
        // the most recent.
        shadowOf(manager).setTasks(front ? Arrays.asList(own, home) : Arrays.asList(home, own));
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            // Every process the shadow reports is switched, so isUidForeground for the app's uid
            // follows this flag.
            process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        }
    }

    public <T extends View> T view(int id) {
        // Searches only the current activity's views, not its dialogs; returns null when the id is
        // not found.
        return current.findViewById(id);
    }

    /** Saves what the current screen shows, with the dialogs over it, as a PNG. */
    public File screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        // drawFrame returns null before layout, and the Canvas below cannot wrap null, so a
        // screenshot needs a laid-out screen.
        Bitmap bitmap = drawFrame();
        Canvas canvas = new Canvas(bitmap);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                canvas.save();
                // Each dialog is centred by half the size difference. A 600x400 dialog on a
                // 1080x1920 screen is drawn at (1080 - 600) / 2 = 240 and (1920 - 400) / 2 = 760.
                canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The parent folders are created first, so a screenshot can go into a folder that does not
        // yet exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts that the current screen and the dialogs showing over it show. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        // The screen comes first, then each showing dialog, so texts arrive in that order; within
        // each window the order is depth-first in child index order.
        collect(current.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole. Empty texts are skipped as well.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
