/*
 * Robolectric tests of the train game screen, from the hall's train tab through rounds, sharing,
 * recharge, push messages and the tutorial. setUp gives each test a fresh AppRunner, clears the
 * sign-in, marks the tutorial as done and turns the music off; openTrainTab signs a user in and
 * shows the hall's third page, and tapTrainTile opens its first train. run() advances the main
 * looper in 16 ms frames and then settles, so belts, claw and server answers progress in step, and
 * court2UnderTheClaw sets a court's position directly. Assertions read views, dialogs, toasts and
 * the server's recorded requests and plays. tearDown resets the payment flag, unpauses
 * Choreographer, stops the app and tears Glide down, so nothing leaks into the next test.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.activities.TrainGameActivity;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.evnerex.wawaji_android.jpush.MyReceiver;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

/** The train game: opening a train from the hall, the belts, rounds (win, miss, a toy that falls), share, tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class TrainGameTest {
    private AppRunner app;
    /**
     * Set by openTrainTab; used to look up the signed-in user's coins on the server.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // "true" keeps the tutorial from showing; the tutorial test removes it and expects "true"
        // again after never-show.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "train_tutorial", "true");
        // Robolectric's looping media player never lets the app's time pass: the music is off unless a test turns it on.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "enable_music", "false");
    }

    @After
    public void tearDown() {
        WXAPIFactory.setPaid(false);
        // Some tests pause Choreographer, and that switch is static, so it has to be released
        // here.
        ShadowChoreographer.setPaused(false);
        app.stop();
        // Glide keeps a singleton across tests; tearing it down keeps image loads from one test
        // out of the next.
        Glide.tearDown();
    }

    /** Signs in a user with coin coins and opens the hall's train tab. */
    private void openTrainTab(int coin) throws Exception {
        token = app.server.addUser("阿火", coin);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        // On failure the message is whatever launch() returned.
        assertTrue("" + app.launch(), app.current instanceof com.evnerex.wawaji_android.activities.MainActivity);
        ((ViewPager) app.view(R.id.view_pager)).setCurrentItem(2);
        app.settle();
    }

    private void tapTrainTile() throws Exception {
        RecyclerView list = (RecyclerView) ((ViewPager) app.view(R.id.view_pager)).getChildAt(2).findViewById(R.id.room_list);
        list.getChildAt(0).performClick();
        app.settle();
    }

    /** Opens train 2001 (cost 10) as its hall tile does, for a user with coin coins. */
    private TrainGameActivity openTrain(int coin) throws Exception {
        openTrainTab(coin);
        tapTrainTile();
        return (TrainGameActivity) app.current;
    }

    /** Lets ms of the app's time pass a frame at a time (belts, claw), then lets the stand-ins answer. */
    private void run(long ms) throws Exception {
        // The loop runs ceil(ms / 16) frames, e.g. 800 ms gives 50 idles of 16 ms, so animations
        // advance gradually instead of jumping to their end.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // A second or more: the answer to a request that these frames sent arrives before the next frames.
        app.settle(1000);
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private float px(int dimen) {
        // Pixel size of a dimension resource, returned as float for position arithmetic.
        return app.current.getResources().getDimensionPixelSize(dimen);
    }

    /** Taps start and lets the claw come down and the catch be answered. */
    private void startRound() throws Exception {
        app.view(R.id.game_start_btn).performClick();
        // 800 ms covers the claw's descent and the catch request's answer.
        run(800);
    }

    /**
     * Puts front court 2 under the claw (its left edge at the stage center minus half a court). Unless a test pauses
     * Robolectric's frames, each idle runs the belts to their end, and Robolectric repeats an endless animation only
     * once, so the belts stand still at the right edge; a test of several wins puts the court there as the belt would.
     */
    private void court2UnderTheClaw() {
        // The stage width's half minus half the court's width puts the court's center on the stage
        // center, where the claw drops.
        app.view(R.id.front_court_2).setTranslationX(px(R.dimen.x722) / 2 - px(R.dimen.x240) / 2);
    }

    private int requests(String path) {
        int n = 0;
        // Counts every request the server recorded whose path matches exactly.
        for (Map<String, Object> r : app.server.getRequests()) if (path.equals(r.get("path"))) n++;
        return n;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The latest toast's text: its own, or its first text view's. */
    private String toastMessage() {
        View view = ShadowToast.getLatestToast().getView();
        // A toast without a custom view carries its own text.
        if (view == null) return ShadowToast.getTextOfLatestToast();
        while (!(view instanceof TextView)) view = ((android.view.ViewGroup) view).getChildAt(0);
        return ((TextView) view).getText().toString();
    }

    private GameServer.Play lastPlay() {
        // The newest play on the server; throws if no round has been played.
        return app.server.getPlays().get(app.server.getPlays().size() - 1);
    }

    @Test
    public void aTrainTileOpensTheTrainWithItsCostCoinsToysAndTheirDetail() throws Exception {
        // With no trains the tab shows its no-data notice; once trains are back, a resume hides it.
        for (GameServer.Train t : app.server.getTrains()) t.listtype = 0;
        openTrainTab(100);
        View trainsTab = ((ViewPager) app.view(R.id.view_pager)).getChildAt(2);
        assertEquals(View.VISIBLE, trainsTab.findViewById(R.id.hall_no_data).getVisibility());
        for (GameServer.Train t : app.server.getTrains()) t.listtype = 3;
        // Leaving and coming back makes the tab reload on resume, which hides the no-data notice
        // again.
        app.leave();
        app.comeBack();
        assertEquals(View.GONE, trainsTab.findViewById(R.id.hall_no_data).getVisibility());
        tapTrainTile();
        assertEquals("欢乐小火车", text(R.id.title));
        assertEquals("10/次", text(R.id.start_game_cost));
        assertEquals("100", text(R.id.header_coin_count));
        // A hidden progress view means the train finished loading.
        assertEquals(View.GONE, app.view(R.id.progress).getVisibility());
        List<String> names = Arrays.asList("小熊公仔", "兔子抱枕", "恐龙玩偶", "柯基挂件", "星星靠垫");
        String name = ((TextView) app.view(R.id.front_court_2).findViewById(R.id.name)).getText().toString();
        // Court 2's toy is any of the five; on failure the name shown is printed.
        assertTrue(name, names.contains(name));

        // Tapping a court opens a detail dialog with the toy's name and description.
        app.view(R.id.front_court_2).performClick();
        assertEquals(name, dialogText(R.id.name));
        assertEquals(name + "，软软的，抱着睡觉正好", dialogText(R.id.des));
    }

    @Test
    public void theMusicAndSoundsFollowTheMoreTabsSwitches() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates; the last one after opening the train is its
        // music.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        openTrainTab(100);
        ((BottomNavigationBar) app.view(R.id.navigation)).selectTab(4);
        app.settle(300);
        // Each switch is flipped once: music turns on from setUp's off, and sound effects end in
        // the state where the game creates no sound player.
        app.view(R.id.more_switch_music).findViewById(R.id.entry_switch).performClick();
        app.view(R.id.more_switch_sound_effects).findViewById(R.id.entry_switch).performClick();
        // Robolectric's frames would run the clock on while a looping player restarts at once, without end.
        ShadowChoreographer.setPaused(true);
        tapTrainTile();
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(music).getState());
        assertTrue(music.isLooping());
        // Reads the private soundPlayer field by reflection; null means no effects player was
        // made.
        Field sounds = TrainGameActivity.class.getDeclaredField("soundPlayer");
        sounds.setAccessible(true);
        assertNull(sounds.get(app.current));
        app.leave();
        // Leaving the screen pauses the music instead of leaving it playing.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
    }

    @Test
    public void aFailedLoadOffersARetryAndATapLoads() throws Exception {
        openTrainTab(100);
        // With the server down the train's load fails and the screen shows its retry notice.
        app.server.stop();
        tapTrainTile();
        assertEquals("加载失败\n点击刷新", text(R.id.text));

        // Restarts the server and points the wawaji.api property at its new address, which the
        // retried load then uses.
        System.setProperty("wawaji.api", app.server.start());
        // Tapping the progress view retries the load.
        app.view(R.id.progress).performClick();
        app.settle();
        assertEquals("欢乐小火车", text(R.id.title));
        assertEquals(View.GONE, app.view(R.id.progress).getVisibility());
    }

    /** Wins a round on front court 2 (a toy won on every catch), taps share on the win dialog and picks item which. */
    private void winAndShare(int which) throws Exception {
        court2UnderTheClaw();
        app.view(R.id.game_start_btn).performClick();
        run(800);
        // The second stretch lets the claw lift and the win dialog appear.
        run(2100);
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // Three seconds lets the share-URL request be answered and the share be sent.
        app.settle(3000);
    }

    @Test
    public void aWinShowsTheDialogTakesTheCostAndIsSharedToMomentsOrAFriend() throws Exception {
        openTrain(100);
        court2UnderTheClaw();
        app.view(R.id.game_start_btn).performClick();
        // Back keys and the back button during a round are refused with a toast, and the activity
        // stays open.
        app.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.view(R.id.btn_back).performClick();
        assertEquals("下抓中...", toastMessage());
        assertFalse(app.current.isFinishing());
        run(800);
        run(2100);
        assertEquals("恭喜你！！获得小熊公仔！", dialogText(R.id.message));
        // The round's cost is taken: 100 − 10 = 90, on screen and on the server.
        assertEquals("90", text(R.id.header_coin_count));
        assertEquals(90, app.server.getUser(token).coin);
        assertTrue(lastPlay().won);
        // A win sends no catchnotify.
        assertEquals(0, requests("trains/catchnotify"));
        ShadowDialog.getLatestDialog().dismiss();

        // The expected share link is built from the server's base URL, the won toy's id and the
        // user's uid.
        String url = app.server.getBaseUrl() + "pages/share?toyid=" + lastPlay().toy.toyid + "&uid=" + lastPlay().user.uid;
        for (int which = 0; which < 2; which++) {
            winAndShare(which);
            SendMessageToWX.Req sent = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
            // Every share asks for a share URL once, so the count is which + 1.
            assertEquals(which + 1, requests("toys/shareurl"));
            // Item 0 posts to the WeChat timeline (scene 1) and item 1 to a chat session (scene
            // 0).
            assertEquals(1 - which, sent.scene);
            assertEquals(url, ((WXWebpageObject) sent.message.mediaObject).webpageUrl);
            assertEquals("哟呦~~阿火刚刚抓中了一个小熊公仔！！", sent.message.title);
        }
    }

    @Test
    public void aMissShowsAFailToastAndNotifiesThePlayOnce() throws Exception {
        openTrain(100);
        // A gap under the claw, court 2's toy (one the server gives on every catch) the nearest: a local miss.
        app.view(R.id.front_court_2).setTranslationX(px(R.dimen.x722) / 2 - px(R.dimen.x240) * 0.05f);
        startRound();
        run(2100);
        assertTrue(Arrays.asList("哎哟喂~差一点点。", "换个姿势再试试？", "下一次可能就抓到了", "差一点就抓到了",
                "梦想还是要有的，万一抓中了呢？", "换个姿势再来一次吧~~").contains(toastMessage()));
        assertEquals("90", text(R.id.header_coin_count));
        // The miss is reported exactly once.
        assertEquals(1, requests("trains/catchnotify"));
        Map<String, Object> notify = null;
        for (Map<String, Object> r : app.server.getRequests()) if ("trains/catchnotify".equals(r.get("path"))) notify = r;
        // The report carries the missed play's id as a string parameter.
        assertEquals("" + lastPlay().playid, ((Map<?, ?>) notify.get("params")).get("playid"));
        assertEquals("小熊公仔", lastPlay().toy.name);
        assertFalse(lastPlay().won);
        // A refused catch (an answer without data) also ends the round, and notifies no earlier play.
        app.server.failAnswers("trains/catch", 3001);
        startRound();
        run(2100);
        for (Map<String, Object> r : app.server.getRequests()) if ("trains/catchnotify".equals(r.get("path"))) notify = r;
        // No play was created for the refused catch, so the report's playid is empty, not the
        // previous one.
        assertEquals("", ((Map<?, ?>) notify.get("params")).get("playid"));
        app.view(R.id.btn_back).performClick();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void theBeltsRunRefillACourtAndBringAToyThatTheServerRefusesUnderTheClaw() throws Exception {
        // Robolectric's frames then come only as the test lets time pass, rather than running every animation to its end.
        openTrainTab(100);
        // Paused before the tap, so the belts move only as run() or the loop below advance the
        // clock.
        ShadowChoreographer.setPaused(true);
        tapTrainTile();
        View court0 = app.view(R.id.front_court_0), court2 = app.view(R.id.front_court_2);
        run(300);
        float x = court0.getTranslationX();
        // After 300 ms court 0 has a positive offset, and 600 ms later a smaller one: the belt
        // carries it left.
        assertTrue("" + x, x > 0);
        run(600);
        assertTrue(court0.getTranslationX() < x);
        // Court 0 has been refilled with a new toy and is visible.
        assertEquals("星星靠垫", ((TextView) court0.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, court0.getVisibility());

        // Frames run until the point 90% along court 2 reaches the stage center, so its toy is
        // under the claw.
        while (court2.getX() + px(R.dimen.x240) * 0.9f < px(R.dimen.x722) / 2) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        startRound();
        run(2100);
        // On a busy machine the refusal may come a few frames later.
        for (int i = 0; i < 6 && app.view(R.id.fail_wrapper).getVisibility() != View.VISIBLE; i++) run(500);
        // The server's refused toy is the one that was under the claw, and it is shown in the fail
        // view.
        assertEquals("恐龙玩偶", lastPlay().toy.name);
        assertFalse(lastPlay().won);
        assertEquals(View.VISIBLE, app.view(R.id.fail_wrapper).getVisibility());
        assertEquals("恐龙玩偶", text(R.id.fail_name));
    }

    @Test
    public void aUserShortOfCoinsGetsTheRechargeDialogInsteadOfARound() throws Exception {
        // Five coins is less than the round's cost of 10.
        openTrain(5);
        app.view(R.id.game_start_btn).performClick();
        app.settle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // No catch request was sent; only the dialog appeared.
        assertEquals(0, requests("trains/catch"));
    }

    @Test
    public void aFailedCatchRequestLosesTheRoundAndNotifiesOnce() throws Exception {
        openTrain(100);
        // The game server is in trouble: every request gets 503 with an error body.
        List<String> paths = new ArrayList<>();
        // Port 0 takes any free port; the app is pointed at it through the same property the retry
        // test sets.
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", ex -> {
            // The handler runs on the HTTP server's thread, so the list is shared under a lock.
            synchronized (paths) {
                paths.add(ex.getRequestURI().getPath());
            }
            byte[] body = "{\"errcode\":503}".getBytes();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(503, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        down.start();
        System.setProperty("wawaji.api", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
        try {
            startRound();
            run(2100);
            app.settle(500);
        } finally {
            down.stop(0);
            System.setProperty("wawaji.api", app.server.getBaseUrl());
        }
        // The shown balance still drops by the cost of 10 although the catch failed.
        assertEquals("90", text(R.id.header_coin_count));
        synchronized (paths) {
            // Exactly one catch report reached the server.
            assertEquals(1, paths.stream().filter(x -> x.endsWith("trains/catchnotify")).count());
        }
    }

    @Test
    public void theTutorialStepsForwardAndBackAndRemembersNeverShow() throws Exception {
        // Without the flag the tutorial opens with the train.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "train_tutorial");
        openTrain(100);
        FrameLayout container = app.view(R.id.container);
        assertEquals(View.VISIBLE, app.view(R.id.hint_wrapper).getVisibility());
        container.getChildAt(0).findViewById(R.id.next).performClick();
        run(700);
        // After the 700 ms page animation only the new page is left in the container.
        assertEquals(1, container.getChildCount());
        container.getChildAt(0).findViewById(R.id.pre).performClick();
        run(700);
        View one = container.getChildAt(0);
        // The first page has no back button.
        assertTrue(one.findViewById(R.id.pre) == null);
        // A swipe from x = 300 to x = 100 on the first page moves forward as next does.
        one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        one.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        run(700);
        container.getChildAt(0).findViewById(R.id.next).performClick();
        run(700);
        // Never-show is ticked before confirm, so confirm both hides the tutorial and stores
        // "true".
        app.view(R.id.never_hint).performClick();
        container.getChildAt(0).findViewById(R.id.confirm).performClick();
        assertEquals(View.GONE, app.view(R.id.hint_wrapper).getVisibility());
        assertEquals("true", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "train_tutorial"));
    }

    @Test
    public void aRechargeShowsItsCoinsAndTheBagPushedWinsAndResume() throws Exception {
        TrainGameActivity game = openTrain(100);
        app.view(R.id.header_coin_count).performClick();
        app.settle();
        WXAPIFactory.setPaid(true);
        app.server.setPaying(true);
        TextView price = ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.recharge_price);
        // The first price gives 60 coins, so the balance becomes 100 + 60 = 160.
        assertEquals("￥6", price.getText().toString());
        price.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.WXPay).performClick();
        app.settle();
        assertEquals("160", text(R.id.header_coin_count));
        assertTrue(app.visibleTexts().contains("已成功获得60娃娃币"));

        // A JPush message intent marked as winshare, delivered straight to the receiver below.
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(game.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "小兔抓中了恐龙玩偶").putExtra("cn.jpush.android.EXTRA", "{\"msg_type\":\"winshare\"}");
        List<String> danmu = new ArrayList<>();
        ((FrameLayout) app.view(R.id.danmu_place)).setOnHierarchyChangeListener(new android.view.ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                danmu.add(((TextView) child.findViewById(R.id.text)).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        new MyReceiver().onReceive(game, push);
        app.settle(300);
        // The push produced exactly one chat line, with the message as its text.
        assertEquals(Arrays.asList("小兔抓中了恐龙玩偶"), danmu);

        // Changing the balance on the server only; the resume below has to reload it to show 55.
        app.server.getUser(token).coin = 55;
        app.leave();
        app.comeBack();
        assertEquals("55", text(R.id.header_coin_count));

        // The play-log button opens the bag list.
        app.view(R.id.game_play_logs).performClick();
        assertTrue(app.settle() instanceof BagListActivity);
    }
}
