/*
 * Plays the claw room through the whole app: a tile in the hall opens `GameActivity`, which joins
 * the live room and asks the game server for rounds. `enter` signs a user in and opens a room.
 * Tests then press controls and advance the main looper's clock with `wait` so the machine's
 * delays run. They also feed live-room text and commands through `ILVLiveManager.receive`, and
 * read back the server's recorded requests with `paths` and `lastParams`. `occupy` and `post` call
 * the server directly over HTTP, as another client would. Music is off by default because a
 * looping player stalls the clock.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PlayListActivity;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.tencent.TIMMessagePriority;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVText;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import gameserver.GameServer;

/** The claw room: entering from the hall, a round (win and loss), and the room's life. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class ClawRoomTest {
    /**
     * Starts the app and owns the game server; stopped in `tearDown`.
     */
    private AppRunner app;
    /**
     * Set by `enter`; tests use it to read the user's coins on the server.
     */
    private String token;
    /** The music players that the app creates. */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // Robolectric's clock never gets past a looping MediaPlayer, so the rooms run with the music switched off.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "enable_music", "false");
        // Every `MediaPlayer` the app creates is recorded, so a test can tell whether music
        // started at all.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // Resets the payment switch that `coinsPaidInTheRoomPayForTheNextRound` turns on.
        WXAPIFactory.setPaid(false);
        app.stop();
    }

    /** Signs a user in, opens the hall and taps the tile of the room that shows the toy. */
    private GameActivity enter(int coin, String toy) throws Exception {
        // Adds the user to the server and stores the token, so `launch` opens the hall already
        // signed in.
        token = app.server.addUser("Ann", coin);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        app.launch();
        // The tile is found by its toy's name anywhere in the hall's window.
        tap(app.current.getWindow().getDecorView(), toy);
        app.settle();
        // 600 ms of clock lets the room's delayed start-up steps run before the test looks.
        wait(600);
        return (GameActivity) app.current;
    }

    /** Taps the clickable view that holds the text. */
    private static void tap(View root, String text) {
        // The matched text usually sits inside the tile, so the loop climbs to the nearest
        // ancestor with a click listener.
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        // Only a shown `TextView` whose whole text matches counts. The search is depth-first in
        // child order and returns null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets the main looper's clock run (the claw machine's and the video's delays), then the stand-ins answer. */
    private void wait(int ms) throws Exception {
        // `idleFor` moves the main looper's clock on and runs every task posted for that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.settle();
    }

    private void press(int id) {
        View button = app.view(id);
        long now = SystemClock.uptimeMillis();
        // The direction buttons act on touch events, so a press is a down and an up, their event
        // times 100 ms apart.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    private List<String> paths() {
        // Paths come in request order, covering every request the server has recorded.
        return app.server.getRequests().stream().map(r -> (String) r.get("path")).collect(Collectors.toList());
    }

    private Map<?, ?> lastParams(String path) {
        Map<?, ?> found = null;
        // Overwrites on each match, so it returns the params of the last such request, or null
        // when there was none.
        for (Map<String, Object> r : app.server.getRequests()) if (path.equals(r.get("path"))) found = (Map<?, ?>) r.get("params");
        return found;
    }

    /** Starts a round: the machine queues and readies it, and the countdown runs. */
    private void startRound() throws Exception {
        // The round's requests and countdown start run in `settle`.
        app.view(R.id.game_start_btn).performClick();
        app.settle();
    }

    /** Every line the danmu strip has shown since the room opened (each leaves the strip when it has crossed it). */
    private final List<String> danmu = new ArrayList<>();

    private void watchDanmu() {
        ((ViewGroup) app.view(R.id.danmu_place)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View v) {
                // A danmu line is either a bare `TextView` or a layout holding one under
                // `R.id.text`.
                danmu.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.text))).getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    /** Another member of the live room sends a command to the room. */
    private void command(int cmd, String param) throws Exception {
        ILVCustomCmd c = new ILVCustomCmd();
        c.setCmd(cmd);
        c.setParam(param);
        // Aimed at group 1001 as a group message, which the open room treats as its own group's
        // traffic.
        c.setDestId("1001");
        c.setType(ILVText.ILVTextType.eGroupMsg);
        // The message arrives as if sent by member 20001.
        ILVLiveManager.getInstance().receive("20001", c);
        app.settle();
    }

    /** Another user takes a machine, as that user's app would. */
    private void occupy(int roomid) throws Exception {
        String other = app.server.addUser("Bo", 100);
        // Same two steps the app takes for a round: `startcatch` gives a play id and `connect`
        // binds it, leaving the machine busy.
        String playid = post("rooms/startcatch", "token=" + other + "&roomid=" + roomid).getJSONObject("data").getString("playid");
        post("rooms/connect", "token=" + other + "&playid=" + playid);
    }

    private JSONObject post(String path, String form) throws Exception {
        // `setDoOutput(true)` makes the connection send a POST with the form as its UTF-8 body.
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void aRoomTileOpensTheRoomJoinedLiveWithItsToyAndCoins() throws Exception {
        GameActivity room = enter(100, "小熊公仔");
        // The tile passes the room id and toy name to `GameActivity` as extras.
        assertEquals(1001, room.getIntent().getIntExtra("roomid", 0));
        assertEquals("小熊公仔", room.getIntent().getStringExtra("toyName"));
        // A round here costs 20 coins.
        assertEquals("20/次", text(R.id.start_game_cost));
        assertEquals("100", text(R.id.header_coin_count));
        assertTrue(ILVLiveManager.getInstance().isInRoom());
        assertTrue(app.view(R.id.game_start_btn).isEnabled());
        // With music off, no `MediaPlayer` is ever created.
        assertTrue(players.isEmpty());
    }

    @Test
    public void withTheMusicSwitchedOnTheRoomPlaysItOverAndOverAndARoundSounds() throws Exception {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "enable_music", "true");
        GameActivity room = enter(100, "小熊公仔");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        startRound();
        // Reflection reaches the room's `soundPlayer` and its `soundPool` to check that the go
        // sound was played.
        assertTrue(shadowOf((SoundPool) field(field(room, "soundPlayer"), "soundPool")).wasResourcePlayed(R.raw.go));
    }

    private static Object field(Object owner, String name) throws Exception {
        // `getDeclaredField` searches only the object's own class, not its superclasses.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void aUserShortOfCoinsIsOfferedRechargeOrShareInsteadOfARound() throws Exception {
        enter(10, "小熊公仔");
        startRound();
        // 10 coins is under the 20 a round costs, so the room never asks for a round.
        assertFalse(paths().contains("rooms/startcatch"));
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge).performClick();
        app.settle();
        // Recharge opens the payment dialog, recognised by its close button.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_close));
    }

    @Test
    public void aRoundThatDropsOverThePrizeWinsAndEndsWithRoomsFree() throws Exception {
        enter(100, "小熊公仔");
        startRound();
        // 100 − 20 for the round leaves 80, shown in the header and held by the server.
        assertEquals("80", text(R.id.header_coin_count));
        assertEquals(80, app.server.getUser(token).coin);
        assertTrue(text(R.id.log_live).contains("排队成功"));
        // Right then up brings the claw over the prize; the server decides the win from the moves.
        press(R.id.game_right);
        press(R.id.game_up);
        app.view(R.id.btn_catch).performClick();
        app.settle();
        // The claw's drop and the result take about 3 s of clock.
        wait(3000);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.success_banner));
        GameServer.Play play = app.server.getPlays().get(0);
        assertTrue(play.won);
        // `connect` and `catching` both carry this round's play id.
        assertEquals("" + play.playid, "" + lastParams("rooms/connect").get("playid"));
        assertEquals("" + play.playid, "" + lastParams("rooms/catching").get("playid"));
        // `catch_auto` is 0 when the player pressed catch.
        assertEquals("0", "" + lastParams("rooms/catching").get("catch_auto"));
        assertTrue(paths().contains("rooms/free"));
        // After the round the room is freed and the button reads start again.
        assertEquals("开始游戏", text(R.id.start_game));

        ShadowDialog.getLatestDialog().findViewById(R.id.again).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        app.settle();
        assertEquals("1", "" + lastParams("toys/shareurl").get("toyid"));
    }

    @Test
    public void whenTheTimeRunsOutTheRoomReportsAnAutomaticCatchAndTheMachineDrops() throws Exception {
        enter(100, "小熊公仔");
        startRound();
        // Letting 31 s of play pass with no catch makes the room report the catch itself, with
        // `catch_auto` 1.
        app.settle(31000);
        assertEquals("1", "" + lastParams("rooms/catching").get("catch_auto"));
        wait(30000);
        wait(3000);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fail_banner));
        assertFalse(app.server.getPlays().get(0).won);
    }

    @Test
    public void withSwappedCamerasTheButtonsMoveTheClawAsTheOtherCameraShowsIt() throws Exception {
        enter(100, "小熊公仔");
        // With the camera swapped, right then down now wins, where the unswapped room won with
        // right then up.
        app.view(R.id.game_switch_camera).performClick();
        startRound();
        press(R.id.game_right);
        press(R.id.game_down);
        app.view(R.id.btn_catch).performClick();
        app.settle();
        wait(3000);
        assertTrue(app.server.getPlays().get(0).won);
    }

    @Test
    public void aLossOffersAnotherRoundWhichReportsItsOwnPlayThenTheCountdownEndsThePlay() throws Exception {
        enter(100, "小熊公仔");
        startRound();
        press(R.id.game_left);
        app.view(R.id.btn_catch).performClick();
        app.settle();
        wait(3000);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fail_banner));
        assertFalse(app.server.getPlays().get(0).won);
        // "Again" after a loss starts a second round without tapping start.
        ShadowDialog.getLatestDialog().findViewById(R.id.again).performClick();
        app.settle();
        app.view(R.id.btn_catch).performClick();
        app.settle();
        wait(3000);
        // The second round reports its own play id, 2, and 100 − 2 × 20 leaves 60 coins.
        assertEquals("2", "" + lastParams("rooms/catching").get("playid"));
        assertEquals(60, app.server.getUser(token).coin);
        // The room stays held between the two rounds; `rooms/free` is sent only once the 7 s
        // countdown after the loss runs out.
        assertFalse(paths().contains("rooms/free"));
        wait(7000);
        assertTrue(paths().contains("rooms/free"));
    }

    @Test
    public void coinsPaidInTheRoomPayForTheNextRound() throws Exception {
        enter(10, "小熊公仔");
        app.view(R.id.header_coin_count).performClick();
        app.settle();
        // Both switches make a payment succeed: the WeChat side and the server's crediting.
        WXAPIFactory.setPaid(true);
        app.server.setPaying(true);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "￥6");
        ShadowDialog.getLatestDialog().findViewById(R.id.WXPay).performClick();
        app.settle();
        // The ￥6 pack adds 60 coins: 10 becomes 70, enough for a 20-coin round.
        assertEquals("70", text(R.id.header_coin_count));
        ShadowDialog.getLatestDialog().dismiss();
        startRound();
        assertTrue(paths().contains("rooms/startcatch"));
    }

    @Test
    public void backWhilePlayingAsksThenDropsTheClawAndLeaves() throws Exception {
        GameActivity room = enter(100, "小熊公仔");
        startRound();
        assertEquals(2, post("rooms/getinfo", "roomid=1001").getJSONObject("data").getInt("stat"));
        app.view(R.id.btn_back).performClick();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Back during a round only asks; the room closes after the positive answer.
        assertFalse(room.isFinishing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        // Leaving mid-round drops the claw as an automatic catch.
        assertEquals("1", "" + lastParams("rooms/catching").get("catch_auto"));
        assertTrue(room.isFinishing());
        // The machine's end of the session frees the room.
        assertEquals(1, post("rooms/getinfo", "roomid=1001").getJSONObject("data").getInt("stat"));
    }

    @Test
    public void chatAndTheRoomsLiveMessagesReachTheOpenRoom() throws Exception {
        enter(100, "小熊公仔");
        watchDanmu();
        app.view(R.id.game_danmu).performClick();
        // The quick-message popup's button sends a chat line, shown as "name：text" in the danmu.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sixsixsix).performClick();
        app.settle();
        assertTrue(danmu.toString(), danmu.contains("Ann：666"));

        ILVText text = new ILVText();
        text.setText("Bo：加油");
        text.setDestId("1001");
        text.setType(ILVText.ILVTextType.eGroupMsg);
        text.setPriority(TIMMessagePriority.Low);
        ILVLiveManager.getInstance().receive("20001", text);
        app.settle();
        assertTrue(danmu.toString(), danmu.contains("Bo：加油"));

        RecyclerView avatars = app.view(R.id.recycler);
        int before = avatars.getAdapter().getItemCount();
        command(1793, "http://h5.example/bo.png");
        // Commands 1793 and 1794 each add one member avatar; 1793 carries a bare URL and 1794 a
        // JSON name and avatar.
        assertEquals(before + 1, avatars.getAdapter().getItemCount());
        command(1794, "{\"name\":\"Cy\",\"avatar\":\"http://h5.example/cy.png\"}");
        assertEquals(before + 2, avatars.getAdapter().getItemCount());
        command(2051, "{\"name\":\"Bo\",\"avatar\":\"http://h5.example/bo.png\"}");
        // Command 2051 shows another player on the machine, which disables start and shows the
        // other-room button.
        assertFalse(app.view(R.id.game_start_btn).isEnabled());
        assertEquals("Bo", text(R.id.user_name));
        assertEquals(View.VISIBLE, app.view(R.id.another_room).getVisibility());
        command(2052, "");
        // Command 2052 gives the machine back and start is enabled again.
        assertTrue(app.view(R.id.game_start_btn).isEnabled());
    }

    @Test
    public void anotherRoomSwitchesToAFreeMachineOrOpensTheTrainGame() throws Exception {
        enter(100, "恐龙玩偶");
        // The room for this toy shows the other-room button as soon as it opens.
        assertEquals(View.VISIBLE, app.view(R.id.another_room).getVisibility());
        app.view(R.id.another_room).performClick();
        app.settle();
        // Switching looks up room 1001 and takes its cost.
        assertEquals("1001", "" + lastParams("rooms/getinfo").get("roomid"));
        assertEquals("20/次", text(R.id.start_game_cost));
        // The switched room hears its group: another player taking the machine shows.
        command(2051, "{\"name\":\"Bo\",\"avatar\":\"http://h5.example/bo.png\"}");
        assertEquals("Bo", text(R.id.user_name));

        // With these four machines taken, no room is left to switch to, so the button opens the
        // train game instead.
        occupy(1001);
        occupy(1002);
        occupy(1004);
        occupy(1006);
        app.view(R.id.another_room).performClick();
        app.settle();
        assertTrue(app.current instanceof TrainGameActivity);
        assertEquals("2001", app.current.getIntent().getStringExtra("trainid"));
    }

    @Test
    public void theRoomsTabsLinksRechargeAndPushedWinsShow() throws Exception {
        enter(100, "小熊公仔");
        watchDanmu();
        app.view(R.id.game_index_catch_log).performClick();
        app.settle();
        assertTrue(app.visibleTexts().contains("大熊"));
        app.view(R.id.game_index_toy_desc).performClick();
        app.settle();
        View page = ((ViewGroup) app.view(R.id.webview)).getChildAt(0);
        // The toy tab loads the toy's page from the server path for toy 1.
        assertTrue(shadowOf((android.webkit.WebView) page).getLastLoadedUrl().contains("/toys/view/1?"));

        // A JPush message of type `winshare` shows its text as a danmu line.
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.current.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "Bo抓中了兔子抱枕").putExtra("cn.jpush.android.EXTRA", "{\"msg_type\":\"winshare\"}");
        app.current.sendBroadcast(push);
        app.settle();
        assertTrue(danmu.toString(), danmu.contains("Bo抓中了兔子抱枕"));

        app.view(R.id.header_coin_count).performClick();
        // Tapping the coin count opens the payment dialog, closed again so the next tap reaches
        // the room.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.img_close));
        ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();

        app.view(R.id.game_play_logs).performClick();
        assertTrue(app.settle() instanceof PlayListActivity);
    }

    @Test
    public void leavingTheRoomLeavesTheLiveRoomAndItsListener() throws Exception {
        GameActivity room = enter(100, "小熊公仔");
        app.view(R.id.btn_back).performClick();
        app.settle();
        assertTrue(room.isDestroyed());
        assertFalse(ILVLiveManager.getInstance().isInRoom());
        // Leaving must also drop the game listener that `MainActivity` holds.
        assertNull(MainActivity.getCurrentGameListener());
    }
}
