/*
 * Checks the remaining lists: the bag, the limited-time rank, the playing and similar rooms, the
 * train pages and lists, and the rounded-image cache key. Most tests show a fragment in a bare
 * AppCompatActivity with the app theme, point the runner at that host, fill the server or hand
 * data in directly, and check rows, dialogs, toasts and started intents. The host controller is
 * one shared field. A test that hosts twice destroys the first host itself, and tearDown destroys
 * whichever host is left. setUp signs in a user with 100 coins, which the coin check after an
 * exchange builds on.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.DetailActivity;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.activities.adapters.TrainViewPagerAdapter;
import com.evnerex.wawaji_android.fragments.BagListFragment;
import com.evnerex.wawaji_android.fragments.GamingFragment;
import com.evnerex.wawaji_android.fragments.LimitRankFragment;
import com.evnerex.wawaji_android.fragments.SimilarRoomFragment;
import com.evnerex.wawaji_android.fragments.TrainListFragment;
import com.evnerex.wawaji_android.fragments.VirtualListFragment;
import com.evnerex.wawaji_android.fragments.adapters.BagListRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.RoundedCornersTransformation;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import gameserver.GameServer;

/** The other lists: each loads and shows its data, and its taps reach their targets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class OtherListsTest {
    private AppRunner app;
    /**
     * The current bare host activity. It must be destroyed exactly once, either by the test before
     * it hosts again or by tearDown; a test sets it to null after destroying it.
     */
    private ActivityController<AppCompatActivity> host;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        token = app.server.addUser("小明", 100);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void tearDown() {
        // Skipped when a test already destroyed its last host and set the field to null.
        if (host != null) host.pause().stop().destroy();
        app.stop();
    }

    /** Shows a fragment as a screen would: in an activity of the app's theme. */
    private <T extends Fragment> T host(T fragment) throws Exception {
        host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, so the views inflated in the host get the app's theme
        // attributes.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        // commitNow adds the fragment at once, so its view exists when this method returns.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Makes the runner treat the host as the current activity before settle lets the fragment
        // load.
        app.current = host.get();
        app.settle();
        return fragment;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void bagListShowsThePrizesByExchangedAndExchangesOne() throws Exception {
        app.server.addPlay(app.server.getUser(token), 1001, true);
        app.server.addPlay(app.server.getUser(token), 1002, true);
        // The third play is marked shipped (stat 3) with express data, so it leaves tab 0 and
        // appears on tab 1.
        GameServer.Play shipped = app.server.addPlay(app.server.getUser(token), 1003, true);
        shipped.stat = 3;
        shipped.expressCompany = "顺丰";
        shipped.expressNo = "SF123";
        BagListFragment bag = host(BagListFragment.newInstance(0));
        RecyclerView list = bag.getView().findViewById(R.id.recycler);
        // Newest first.
        assertEquals("兔子抱枕", text(list.getChildAt(0), R.id.name));
        assertEquals("小熊公仔", text(list.getChildAt(1), R.id.name));
        list.getChildAt(0).findViewById(R.id.exchange).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the exchange value of the tapped prize: 30 coins.
        assertEquals("确定把这个物品兑换成30个娃娃币吗", text(dialog.getWindow().getDecorView(), R.id.message));
        dialog.findViewById(R.id.exchange).performClick();
        app.settle();
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // Ann started with 100 coins, so the exchange gives 100 + 30 = 130.
        assertEquals(130, app.server.getUser(token).coin);
        // The exchanged row is gone from tab 0, and the next prize moves to the top.
        assertEquals("小熊公仔", text(list.getChildAt(0), R.id.name));
        // The first host is destroyed before the second is made; reassigning host leaves only the
        // second one for tearDown.
        host.pause().stop().destroy();

        bag = host(BagListFragment.newInstance(1));
        list = bag.getView().findViewById(R.id.recycler);
        // The shipped row shows the express company and number, joined by a full-width colon.
        assertEquals("顺丰：SF123", text(list.getChildAt(0), R.id.express));
        assertEquals("兔子抱枕", text(list.getChildAt(1), R.id.name));
        // The exchanged row's button is INVISIBLE, so it cannot be tapped but keeps its space in
        // the row.
        assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.exchange).getVisibility());
        // A long press copies the express number to the clipboard and shows it in a toast.
        list.getChildAt(0).performLongClick();
        assertEquals("已复制单号：SF123", ShadowToast.getTextOfLatestToast());
        assertEquals("SF123", ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        // A shipped row's plus badge leaves with it when a packing row takes its place; a row missing a key neither
        // crashes the list nor can be selected.
        BagListRecyclerViewAdapter rows = (BagListRecyclerViewAdapter) list.getAdapter();
        // The row's JSON is left open, so each setData call below can close it with or without a
        // package object.
        String row = "{\"stat\":\"3\",\"playid\":\"9\",\"uid\":\"1\",\"toyid\":\"1\",\"result\":\"1\",\"time\":\"t\","
                + "\"toy\":{\"name\":\"n\",\"thumbnail\":\"p\",\"exchange_coin\":\"5\",\"isbox\":0}";
        // The package carries a plus value, so this row shows the plus badge.
        rows.setData(new JSONArray("[" + row + ",\"package\":{\"express_company\":\"顺丰\",\"express_no\":\"SF1\",\"plus\":\"加急\"}}]"));
        app.settle();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.plus_bg).getVisibility());
        // The same row now has no package, and a second row has only stat and playid. This checks
        // that a reused row view hides the badge and that an incomplete row adds nothing to the
        // selection.
        rows.setData(new JSONArray("[" + row + "},{\"stat\":\"1\",\"playid\":\"9\"}]"));
        app.settle();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.plus_bg).getVisibility());
        assertEquals(0, rows.getSelectedItems().size());
    }

    @Test
    public void bagOpensABlindBoxIntoOneOfItsToys() throws Exception {
        GameServer.Play box = app.server.addPlay(app.server.getUser(token), 1006, true);
        BagListFragment bag = host(BagListFragment.newInstance(0));
        RecyclerView list = bag.getView().findViewById(R.id.recycler);
        assertEquals("惊喜盲盒", text(list.getChildAt(0), R.id.name));
        assertEquals("开盒", text(list.getChildAt(0), R.id.exchange));
        list.getChildAt(0).findViewById(R.id.exchange).performClick();
        app.settle();
        Map<?, ?> open = null;
        // Keeps the params of the last openbox request the server recorded; the assertions then
        // need at least one to exist.
        for (Map<String, Object> r : app.server.getRequests()) if ("plays/openbox".equals(r.get("path"))) open = (Map<?, ?>) r.get("params");
        // Both sides are turned into strings, so the playid matches whether it was sent as a
        // number or as text.
        assertEquals("" + box.playid, "" + open.get("playid"));
        // The box is now the toy it held, a prize like any other.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("恭喜获得" + box.toy.name, text(dialog.getWindow().getDecorView(), R.id.message));
        dialog.findViewById(R.id.confirm).performClick();
        app.settle();
        // After confirming, the same row shows the toy the box held and offers the normal exchange
        // button.
        assertEquals(box.toy.name, text(list.getChildAt(0), R.id.name));
        assertEquals("兑换", text(list.getChildAt(0), R.id.exchange));
    }

    @Test
    public void limitRankShowsTheWinnersAndOpensTheirHomepage() throws Exception {
        LimitRankFragment ranks = host(LimitRankFragment.newInstance());
        // The data is handed to the fragment directly, without a server load, as one winner with
        // three catches.
        ranks.setData(new JSONArray("[{\"uid\":\"10007\",\"origin_win_count\":\"3\","
                + "\"user\":{\"name\":\"阿强\",\"avatar\":\"\",\"cornersign\":\"\"}}]"));
        app.settle(300);
        RecyclerView list = ranks.getView().findViewById(R.id.list);
        // With data present, the empty-list view is INVISIBLE.
        assertEquals(View.INVISIBLE, ranks.getView().findViewById(R.id.tv_no_data).getVisibility());
        assertEquals("阿强", text(list.getChildAt(0), R.id.rank_user_name));
        // The count comes from origin_win_count plus "个": 3 shows as "3个".
        assertEquals("3个", text(list.getChildAt(0), R.id.rank_count));
        list.getChildAt(0).performClick();
        Intent intent = nextStarted();
        assertEquals(HomepageActivity.class.getName(), intent.getComponent().getClassName());
        // The winner's uid travels to the homepage as a string extra.
        assertEquals("10007", intent.getStringExtra("uid"));
    }

    @Test
    public void gamingAndSimilarRoomsLoadFromRoomsMoreAndReportTheTappedToy() throws Exception {
        List<String> picked = new ArrayList<>();
        GamingFragment gaming = host(GamingFragment.newInstance());
        // The listener records every reported tap as toyId/timeLimit, so both fragments' taps end
        // up in one list.
        gaming.setOnEventListener((toyId, timeLimit) -> picked.add(toyId + "/" + timeLimit));
        // Loads the rooms for toy "1" through the server's rooms list.
        gaming.loadPopularRooms("1");
        app.settle();
        RecyclerView list = gaming.getView().findViewById(R.id.recycler);
        // Only the room that has a player (toy 3) is being played.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("恐龙玩偶", text(list.getChildAt(0), R.id.name));
        // This tap reports the played room's toy, recorded as "3/0".
        list.getChildAt(0).performClick();
        // The gaming host is destroyed here, and the similar-rooms fragment gets a new host.
        host.pause().stop().destroy();

        SimilarRoomFragment similar = host(SimilarRoomFragment.newInstance());
        similar.setOnEventListener((toyId, timeLimit) -> picked.add(toyId + "/" + timeLimit));
        similar.loadRooms("1");
        app.settle();
        // Toy 1's room lists rooms of toys 2 (free) and 3 (played).
        assertEquals("1", text(similar.getView(), R.id.free_count));
        assertEquals("2", text(similar.getView(), R.id.similar_count));
        list = similar.getView().findViewById(R.id.recycler);
        // The second row is the played room, so this tap also reports "3/0", and both entries are
        // checked together.
        list.getChildAt(1).performClick();
        assertEquals(List.of("3/0", "3/0"), picked);
    }

    /** The train's pages as an activity shows them: a ViewPager with the train's adapter; returns the detail page. */
    private View trainPages(JSONArray toys, String url, boolean single) throws Exception {
        // Builds a host the same way as host(), but its content is a pager that uses the train
        // adapter directly.
        host = Robolectric.buildActivity(AppCompatActivity.class);
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        ViewPager pager = new ViewPager(host.get());
        // Gives the pager a view id, which the fragment manager needs as the container for the
        // page fragments.
        pager.setId(R.id.view_pager);
        host.get().setContentView(pager);
        TrainViewPagerAdapter pages = new TrainViewPagerAdapter(host.get().getSupportFragmentManager(), toys, url, single, new JSONArray());
        pager.setAdapter(pages);
        app.current = host.get();
        app.settle(300);
        // Returns the view of page 0; this relies on getItem(0) returning the fragment instance
        // that the pager attached.
        return pages.getItem(0).getView();
    }

    @Test
    public void trainDetailPageListsTheToysAndOpensTheirDetailOrShowsTheTrainsPage() throws Exception {
        View detail = trainPages(new JSONArray("[{\"toyid\":1,\"name\":\"小熊公仔\",\"thumbnail\":\"toys/1.png\"},"
                + "{\"toyid\":2,\"name\":\"兔子抱枕\",\"thumbnail\":\"toys/2.png\"}]"), "", false);
        // With toys and no single-page URL, the page hides its web view and lists the toys.
        assertEquals(View.GONE, detail.findViewById(R.id.webview).getVisibility());
        RecyclerView list = detail.findViewById(R.id.recycler);
        assertEquals("兔子抱枕", text(list.getChildAt(1), R.id.name));
        list.getChildAt(1).performClick();
        Intent intent = nextStarted();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // The toyid, given as the number 2 in the JSON, is passed to the detail screen as the
        // string "2", together with the toy's name.
        assertEquals("2", intent.getStringExtra("toyid"));
        assertEquals("兔子抱枕", intent.getStringExtra("name"));
        host.pause().stop().destroy();

        String url = app.server.getBaseUrl() + "pages/train_2001";
        // With no toys, a URL and single set to true, the page hides the list and loads that URL
        // in its web view.
        detail = trainPages(new JSONArray(), url, true);
        assertEquals(View.GONE, detail.findViewById(R.id.recycler).getVisibility());
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) detail.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void roundedImagesOfAnotherRadiusOrMarginAreCachedApart() throws Exception {
        List<String> keys = new ArrayList<>();
        // Four radius and margin pairs; the first and last are equal, and the middle two each
        // change one value.
        for (int[] values : new int[][]{{12, 0}, {6, 0}, {12, 2}, {12, 0}}) {
            // Each transformation writes its key into a fresh digest, so no key mixes with
            // another.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            new RoundedCornersTransformation(values[0], values[1]).updateDiskCacheKey(digest);
            keys.add(Arrays.toString(digest.digest()));
        }
        // The pairs {12,0}, {6,0}, {12,2} and {12,0} give three distinct keys. Changing either the
        // radius or the margin changes the key, while equal values repeat it.
        assertEquals(3, new HashSet<>(keys).size());
        assertEquals(keys.get(0), keys.get(3));
    }

    @Test
    public void trainAndVirtualListsShowTheTrainsAndStartTheTrainGame() throws Exception {
        // Both list types are shown for type "3", and each must list the same two trains and start
        // the same game.
        for (Fragment fragment : new Fragment[]{TrainListFragment.newInstance("3"), VirtualListFragment.newInstance("3")}) {
            host(fragment);
            RecyclerView list = fragment.getView().findViewById(R.id.room_list);
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("糖果小火车", text(list.getChildAt(1), R.id.room_name));
            // The empty-list view is GONE once trains are present.
            assertEquals(View.GONE, fragment.getView().findViewById(R.id.hall_no_data).getVisibility());
            list.getChildAt(1).performClick();
            Intent intent = nextStarted();
            assertEquals(TrainGameActivity.class.getName(), intent.getComponent().getClassName());
            // The train id and cost reach the train game as string extras: trainid "2002" and cost
            // "20".
            assertEquals("2002", intent.getStringExtra("trainid"));
            assertEquals("20", intent.getStringExtra("cost"));
            host.pause().stop().destroy();
            // Cleared after destroying, so neither the next loop pass nor tearDown destroys this
            // host a second time.
            host = null;
        }
    }
}
