/*
 * Checks how the app handles JPush callbacks and an uncaught exception, using AppRunner with its
 * game server and static calls on JPushInterface that fail the next alias, deliver a message or
 * open a notification. Each test clears the session first, and launchAs creates a user with 20
 * coins, stores the token and launches the app. The push tests trace what happens to a message or
 * a tapped notification depending on whether the app is in front and which screen is showing. The
 * crash test follows one crash from its log file and restart alarm, through a new application
 * start, to the upload of recent logs.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.os.Process;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;


import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.SplashActivity;
import com.evnerex.wawaji_android.utils.CrashHandler;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import cn.jpush.android.api.JPushInterface;

/** Push messages, opened notifications and crash reports. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class PushCrashTest {
    /**
     * Application context used for preferences, delivering push calls and reaching system
     * services.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(ctx, "token");
        PreferenceHelper.remove(ctx, "current_user_info");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Creates the user on the server, stores its token and launches, so the app signs in as that
     * user and returns the first screen it settles on.
     */
    private Activity launchAs(String name) throws Exception {
        PreferenceHelper.putString(ctx, "token", app.server.addUser(name, 20));
        return app.launch();
    }

    @Test
    public void anAliasThatTimedOutIsSentAgainAMinuteLater() throws Exception {
        // Makes the next alias call fail with 6002, which this test treats as a timeout.
        JPushInterface.failNextAlias(6002);
        launchAs("Eve");
        String uid = PreferenceHelper.getJson(ctx, "current_user_info").getString("uid");
        // Right after launch the alias is not recorded, because the first attempt failed.
        assertEquals(null, ctx.getSharedPreferences("push_stand_in", 0).getString("alias", null));
        // Moving the main looper's clock on by 60 seconds runs the retry, which sets the signed-in
        // user's uid as the alias.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertEquals(uid, ctx.getSharedPreferences("push_stand_in", 0).getString("alias", null));
    }

    @Test
    public void aWinshareMessageShowsInTheHallOnlyWhileItIsInFront() throws Exception {
        launchAs("Ann");
        // The banner view is kept in a local so every check reads the same view, even after the
        // hall pauses.
        TextView message = app.view(R.id.global_wrapper).findViewById(R.id.message);
        JPushInterface.pushMessage(ctx, "大熊抓中了小熊公仔", "{\"msg_type\":\"winshare\"}");
        app.settle(200);
        assertEquals("大熊抓中了小熊公仔", message.getText().toString());
        // A message of another msg_type leaves the banner unchanged; only winshare messages update
        // it.
        JPushInterface.pushMessage(ctx, "今日公告", "{\"msg_type\":\"notice\"}");
        app.settle(200);
        assertEquals("大熊抓中了小熊公仔", message.getText().toString());

        // The user leaves the app: the hall pauses.
        app.leave();
        // Once the hall has paused, a winshare message no longer changes the banner.
        JPushInterface.pushMessage(ctx, "小兔抓中了兔子抱枕", "{\"msg_type\":\"winshare\"}");
        app.settle(200);
        assertEquals("大熊抓中了小熊公仔", message.getText().toString());
    }

    @Test
    public void notificationActionOneOpensItsPageOnlyWhileTheAppIsInFrontAndBackOpensTheMainScreen() throws Exception {
        launchAs("Bob");
        // Action 1 carries a url, here a page on the server, that the opened screen receives as
        // its url extra.
        String news = "{\"action\":\"1\",\"url\":\"" + app.server.getBaseUrl() + "pages/news\"}";
        // Tapped while the app is in the background, the notification opens nothing.
        app.leave();
        JPushInterface.openNotification(ctx, news);
        assertTrue(app.settle(300) instanceof MainActivity);
        // Back in front, the same notification now opens its page.
        app.comeBack();
        JPushInterface.openNotification(ctx, news);
        Activity first = app.settle(300);
        assertTrue(first instanceof PromotionActivity);
        assertEquals(app.server.getBaseUrl() + "pages/news", first.getIntent().getStringExtra("url"));
        // A second one replaces the open page (CLEAR_TOP), so one back reaches the main screen.
        JPushInterface.openNotification(ctx, news);
        Activity page = app.settle(300);
        // The new page is a different activity and the first is destroyed, so only one page sits
        // above the main screen.
        assertTrue(page instanceof PromotionActivity && page != first && first.isDestroyed());
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(app.settle() instanceof MainActivity);
        assertTrue(page.isFinishing());
    }

    @Test
    public void notificationActionTwoOpensTheHallOnItsRoomTypeButNotOverTheLoginScreen() throws Exception {
        launchAs("Cy");
        // Action 2 with roomtype 2 brings the hall forward with its pager on page index 2.
        JPushInterface.openNotification(ctx, "{\"action\":\"2\",\"roomtype\":\"2\"}");
        assertTrue(app.settle() instanceof MainActivity);
        assertEquals(2, ((ViewPager) app.view(R.id.view_pager)).getCurrentItem());

        // A fresh runner with no stored token launches to the login screen.
        app.stop();
        app = new AppRunner();
        PreferenceHelper.remove(ctx, "token");
        assertTrue(app.launch() instanceof LoginActivity);
        JPushInterface.openNotification(ctx, "{\"action\":\"2\",\"roomtype\":\"2\"}");
        // The room notification does not open the hall over the login screen.
        assertTrue(app.settle(300) instanceof LoginActivity);
    }

    @Test
    public void aCrashIsLoggedRestartsThroughSplashAndIsSentAtTheNextStart() throws Exception {
        Activity main = launchAs("Di");
        // The exception escapes the thread's run method, so the default uncaught-exception handler
        // deals with it on that thread; join makes sure it has finished before the checks run.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();

        File dir = new File(CrashHandler.getInstance().getCrashDir());
        // The log is named after today's date, as LocalDate's ISO text, and must hold the version
        // name, the device model field and the message.
        String log = new String(Files.readAllBytes(new File(dir, "crash-" + LocalDate.now() + ".log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("versionName=1.0") && log.contains("MODEL=") && log.contains("boom"));
        assertEquals("很抱歉,程序出现异常,将自动重启", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // The handler kills the process and schedules an alarm whose immutable pending intent
        // opens SplashActivity.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) ctx.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(restart.operation).isImmutable());

        // Two older logs are planted: the three-day-old one must be uploaded with today's, the
        // nine-day-old one must not, and every file must be gone afterwards.
        write(new File(dir, "crash-" + LocalDate.now().minusDays(3) + ".log"), "three days old");
        write(new File(dir, "crash-" + LocalDate.now().minusDays(9) + ".log"), "nine days old");
        // The process starts again, and the alarm opens the launcher: a new main screen, signed in again.
        ((BaseApplication) ctx).onCreate();
        // Requests are counted first so only those made after the restart are searched for the
        // login.
        int before = app.server.getRequests().size();
        // Firing the alarm's intent starts the splash screen, which ends on a new main screen
        // after signing in again with the stored token.
        restart.operation.send();
        assertTrue(app.settle() instanceof MainActivity);
        assertTrue(app.current != main && !app.current.isDestroyed());
        assertTrue(app.server.getRequests().subList(before, app.server.getRequests().size()).stream()
                .anyMatch(r -> "users/login".equals(r.get("path"))));
        assertEquals("Di", ((TextView) app.view(R.id.hall_header_user_name)).getText().toString());
        // Only crash uploads with errcode 4000 are collected; errcode may be any type, hence
        // String.valueOf.
        List<String> sent = app.server.getCrashLogs().stream().filter(l -> "4000".equals(String.valueOf(l.get("errcode"))))
                .map(l -> String.valueOf(l.get("errdetail"))).collect(Collectors.toList());
        // All kept logs go in one upload rather than one per file.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("boom") && sent.get(0).contains("three days old"));
        assertFalse(sent.get(0).contains("nine days old"));
        assertEquals(0, dir.list().length);
    }

    /**
     * Writes the text as UTF-8, replacing any file already there.
     */
    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
