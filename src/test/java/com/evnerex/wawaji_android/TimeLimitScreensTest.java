/*
 * Robolectric tests that start the topic list, the toy detail page and the time-limit room by
 * their intents, then drive them with taps, looper idling and AppRunner settle calls against its
 * game server. setUp gives each test a fresh AppRunner, clears the stored sign-in and turns the
 * music off. open() stores a new user's token with a chosen coin balance, launches the main
 * screen, then starts the target activity in a new task. Results are read from the view tree, from
 * Robolectric shadows (toasts, dialogs, started intents, activity results) and from the server's
 * recorded requests, plays and balances. tearDown clears the payment switch and stops the runner,
 * so no test inherits another's state.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.activities.DetailActivity;
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.activities.TimeLimitActivity;
import com.evnerex.wawaji_android.activities.TopicListActivity;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The other-version screens started by their intents: the topic page, the toy detail and the time-limit room. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class TimeLimitScreensTest {
    /**
     * Rebuilt in setUp for every test, so users, plays and recorded requests on its server never
     * carry over between tests.
     */
    private AppRunner app;
    /**
     * The Robolectric application; preferences written through it are the ones the launched
     * activities read.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // With the token and cached user info gone, the only sign-in a test has is the one open()
        // stores.
        PreferenceHelper.remove(ctx, "token");
        PreferenceHelper.remove(ctx, "current_user_info");
        // Robolectric's clock never gets past a looping MediaPlayer, so the rooms run with the music switched off.
        PreferenceHelper.putString(ctx, "enable_music", "false");
    }

    @After
    public void tearDown() {
        // Clears the payment flag a recharge test sets, so a later test's recharge cannot complete
        // on its own.
        WXAPIFactory.setPaid(false);
        app.stop();
    }

    /** Launches the app for a signed-in user (the main screen signs in to the live rooms), then starts the screen by its intent. */
    private Activity open(Intent intent, int coin) throws Exception {
        // addUser returns the new user's token; storing it before launch makes the app start
        // signed in with exactly this coin balance.
        PreferenceHelper.putString(ctx, "token", app.server.addUser("小明", coin));
        app.launch();
        // The intent is started from the application context rather than from an activity, which
        // Android only allows with FLAG_ACTIVITY_NEW_TASK.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // settle lets the server answer the screen's load requests; the two idle seconds then run
        // delayed posts, so content is on screen before any assertion.
        app.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return app.current;
    }

    /**
     * Searches the activity's whole decor view, so ids inside included layouts are found too.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        // An id of 0 means v is itself the TextView, as with a chat line. Any other view type
        // throws ClassCastException here.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private Intent clickRow(RecyclerView list, int position) {
        // getChildAt indexes laid-out rows, not adapter positions; this is only the same while the
        // whole list fits on screen.
        list.getChildAt(position).performClick();
        // Returns the oldest started intent not yet taken, or null when the click started nothing.
        return shadowOf(ctx).getNextStartedActivity();
    }

    @Test
    public void topicListShowsTheTopicAndOpensEachRoomByItsType() throws Exception {
        Activity topic = open(new Intent(ctx, TopicListActivity.class).putExtra("topicid", "1"), 100);
        assertEquals("限时抓专场", text(topic, R.id.header));
        RecyclerView list = topic.findViewById(R.id.recycler);
        // Four rows, read from their clicks below: 0 the time-limit room, 1 a claw room, 2 a room
        // under maintenance, 3 a train.
        assertEquals(4, list.getAdapter().getItemCount());

        // A claw room opens as the hall opens it: the toy's room by toyid.
        list.getChildAt(1).performClick();
        assertTrue(app.settle() instanceof GameActivity);
        assertEquals(1002, app.current.getIntent().getIntExtra("roomid", -1));
        // Going back puts the topic list in front again, so the next row clicks reach it.
        app.click(app.view(R.id.btn_back));
        assertEquals(null, clickRow(list, 2));
        assertEquals("维护中，请稍后", ShadowToast.getTextOfLatestToast());
        // Only the train's intent is checked; no settle follows, so the train screen never opens.
        Intent train = clickRow(list, 3);
        assertEquals(TrainGameActivity.class.getName(), train.getComponent().getClassName());
        assertEquals("2001", train.getStringExtra("trainid"));

        list.getChildAt(0).performClick();
        Activity room = app.settle();
        assertTrue(room instanceof TimeLimitActivity);
        assertEquals("1", room.getIntent().getStringExtra("toyid"));
        // A tap on the free rooms' tab scrolls the video away; the tabs and that tab's first room stay on the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ViewGroup tabs = room.findViewById(R.id.tab_layout_similar);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        // Runs one second of looper time and settles, so the scroll and the tab's list request
        // both finish.
        wait(1000);
        android.support.v4.view.ViewPager similar = room.findViewById(R.id.view_pager_similar);
        assertEquals(1, similar.getCurrentItem());
        View free = null;
        // The free page is the one whose list holds exactly one room. If several do, the last
        // wins; if none does, free stays null and the checks below throw.
        for (int i = 0; i < similar.getChildCount(); i++) {
            RecyclerView page = similar.getChildAt(i).findViewById(R.id.recycler);
            if (page.getAdapter().getItemCount() == 1) free = page.getChildAt(0);
        }
        View video = room.findViewById(R.id.av_root_view);
        int[] top = new int[2];
        video.getLocationOnScreen(top);
        // A bottom edge at or above y = 0 means the video is scrolled wholly off the screen.
        assertTrue(top[1] + video.getHeight() <= 0);
        for (View v : new View[] {tabs, free, room.findViewById(R.id.tab_layout)}) {
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // Each view must have height and lie wholly inside its root view, vertically and
            // horizontally.
            assertTrue(v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= v.getRootView().getHeight());
            assertTrue(at[0] >= 0 && at[0] + v.getWidth() <= v.getRootView().getWidth());
        }
        // The time-limit room hands back a free toy without a time limit: the topic page opens its claw room.
        free.performClick();
        // The room finishes with a result, so the topic page returns to the front and handles it.
        assertTrue(app.settle() instanceof TopicListActivity);
        // The topic page opens the claw room only after a delay; 600 ms of looper time lets that
        // start happen.
        wait(600);
        assertTrue(app.current instanceof GameActivity);
        assertEquals(1002, app.current.getIntent().getIntExtra("roomid", -1));
    }

    @Test
    public void detailShowsTheToyPageAndTheCoinsAndOffersRechargeAndTheBag() throws Exception {
        Activity detail = open(new Intent(ctx, DetailActivity.class).putExtra("toyid", "2").putExtra("name", "兔子抱枕"), 50);
        assertEquals("兔子抱枕", text(detail, R.id.name));
        // The container's first child is the WebView whose last loaded URL is checked.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) detail.findViewById(R.id.webview)).getChildAt(0);
        // Only the prefix with the toy id is fixed; the appid value after it is not checked.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://h5.toyshop.example/toys/view/2?appid="));
        assertEquals("50", text(detail, R.id.header_coin_count));

        // A paid recharge through the dialog brings the new balance.
        WXAPIFactory.setPaid(true);
        // Both payment sides are switched on: the SDK reports success and the server completes the
        // order.
        app.server.setPaying(true);
        detail.findViewById(R.id.header_coin_gb).performClick();
        app.settle();
        // The recharge dialog's price list; picking a price opens the payment dialog, which then
        // becomes the latest one.
        RecyclerView prices = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        prices.getChildAt(0).findViewById(R.id.recharge_price).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.WXPay).performClick();
        app.settle();
        // The expected figure is the server's balance after payment, not a constant; the next
        // check makes sure it differs from the starting 50.
        assertEquals("" + app.server.getUser(PreferenceHelper.getString(ctx, "token")).coin, text(detail, R.id.header_coin_count));
        assertTrue(!"50".equals(text(detail, R.id.header_coin_count)));

        detail.findViewById(R.id.game_play_logs).performClick();
        assertTrue(app.settle() instanceof BagListActivity);
    }

    @Test
    public void timeLimitRoomWithTooFewCoinsOffersRechargeAndASimilarToyGoesBackToTheCaller() throws Exception {
        // Ten coins is below the 20 per round shown next, so start can only lead to the recharge
        // path.
        Activity room = open(new Intent(ctx, TimeLimitActivity.class).putExtra("toyid", "1"), 10);
        assertEquals("小熊公仔", text(room, R.id.room_title));
        assertEquals("20/次", text(room, R.id.start_game_cost));

        room.findViewById(R.id.game_start_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge).performClick();
        // The recharge button opens the recharge dialog, now the latest one and closable through
        // its image.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.img_close) != null);
        // No catch was started: the server recorded no rooms/startcatch request at all.
        assertTrue(app.server.getRequests().stream().noneMatch(r -> "rooms/startcatch".equals(r.get("path"))));
        assertEquals("开始游戏", text(room, R.id.start_game));

        // The room is free, so the free rooms' tab is shown: the second toy's, free like it in the same list.
        android.support.v4.view.ViewPager similar = room.findViewById(R.id.view_pager_similar);
        // Because this room is free, the second tab (index 1) is selected without any tap.
        assertEquals(1, similar.getCurrentItem());
        RecyclerView free = null;
        for (int i = 0; i < similar.getChildCount(); i++) {
            RecyclerView page = similar.getChildAt(i).findViewById(R.id.recycler);
            if (page.getAdapter().getItemCount() == 1) free = page;
        }
        free.getChildAt(0).performClick();
        assertTrue(room.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(room).getResultCode());
        assertEquals("2", shadowOf(room).getResultIntent().getStringExtra("toyid"));
        // The caller learns the chosen toy and that it has no time limit, through the result
        // extras.
        assertEquals("0", shadowOf(room).getResultIntent().getStringExtra("time_limit_enable"));
    }

    /**
     * Sends a raw down and, 100 ms later, an up at (1, 1), for the claw controls that react to
     * touch events rather than to clicks.
     */
    private void press(Activity a, int id) {
        View button = a.findViewById(id);
        long now = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Lets the main looper's clock run (the machine's drop, the run's clock), then the stand-ins answer. */
    private void wait(int ms) throws Exception {
        // Advances the main looper's clock by ms so delayed posts run, then settles so the
        // server's answers are handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.settle();
    }

    @Test
    public void aTimeLimitedRunCatchesUntilTheTimeIsUpRecordsTheCatchesAndFreesTheRoom() throws Exception {
        // 200 coins covers many rounds at 20 each.
        Activity room = open(new Intent(ctx, TimeLimitActivity.class).putExtra("toyid", "1"), 200);
        // The win log pager shows the room's last win under its tab; a chat line sent shows over the video.
        RecyclerView wins = ((ViewGroup) room.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.list);
        assertEquals("大熊", text(wins.getChildAt(0), R.id.catch_log_name));
        assertEquals("抓中记录", ((android.support.design.widget.TabLayout) room.findViewById(R.id.tab_layout)).getTabAt(0).getText());
        room.findViewById(R.id.game_danmu).performClick();
        shadowOf(ctx).getLatestPopupWindow().getContentView().findViewById(R.id.great).performClick();
        ViewGroup danmu = room.findViewById(R.id.danmu_place);
        // The newest chat line is the place's last child, and that child is itself the TextView,
        // hence id 0.
        assertEquals("小明：厉害了", text(danmu.getChildAt(danmu.getChildCount() - 1), 0));
        room.findViewById(R.id.game_start_btn).performClick();
        app.settle();
        // Each of the two rounds moves the claw right and up, catches, then waits three seconds
        // for the drop and the server's result.
        for (int i = 0; i < 2; i++) {
            press(room, R.id.game_right);
            press(room, R.id.game_up);
            room.findViewById(R.id.catch_button).performClick();
            app.settle();
            wait(3000);
        }
        assertEquals("x2", text(room, R.id.count_add));
        // The run goes on round after round until its 60 seconds are up.
        for (int i = 0; i < 12; i++) wait(5000);
        assertEquals("开始游戏", text(room, R.id.start_game));
        RecyclerView records = room.findViewById(R.id.recycler_count);
        assertEquals("抓中2次", ((TextView) records.getChildAt(0).findViewById(R.id.count)).getText().toString());
        int won = 0;
        // Only the wins are fixed at two; the number of rounds depends on how many the run fit
        // before time ran out.
        for (gameserver.GameServer.Play p : app.server.getPlays()) if (p.won) won++;
        assertEquals(2, won);
        // Each round took 20 coins; the balance shown is the one the run left.
        assertEquals(200 - 20 * app.server.getPlays().size(), app.server.getUser(PreferenceHelper.getString(ctx, "token")).coin);
        assertEquals("" + (200 - 20 * app.server.getPlays().size()), ((com.robinhood.ticker.TickerView) room.findViewById(R.id.header_coin_count)).getText());
        // At the end of the run the room was released through a rooms/free request.
        assertTrue(app.server.getRequests().stream().anyMatch(r -> "rooms/free".equals(r.get("path"))));

        room.findViewById(R.id.btn_back).performClick();
        assertTrue(room.isFinishing());
        // Leaving with back sets no result, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(room).getResultCode());
    }

    @Test
    public void leavingATimeLimitedRunMidRoundFreesTheRoom() throws Exception {
        Activity room = open(new Intent(ctx, TimeLimitActivity.class).putExtra("toyid", "1"), 200);
        room.findViewById(R.id.game_start_btn).performClick();
        app.settle();
        // Back in the middle of a run asks for confirmation first; its positive button is what
        // leaves.
        room.findViewById(R.id.btn_back).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertTrue(room.isFinishing());
        // Reads the room's info straight from the server over HTTP, outside the app, once the
        // screen has left.
        String info = new String(new java.net.URL(app.server.getBaseUrl() + "rooms/getinfo?roomid=1001").openStream()
                .readAllBytes(), "UTF-8");
        // stat 1 is the value this test takes for a freed room; on failure the whole response is
        // printed.
        assertEquals(info, 1, new org.json.JSONObject(info).getJSONObject("data").getInt("stat"));
    }
}
