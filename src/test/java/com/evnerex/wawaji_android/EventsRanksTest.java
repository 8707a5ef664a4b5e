/*
 * Checks the events tab and the rank tab of the launched main screen against the runner's game
 * server, with Ann signed in and Bob as a second user. Each test clears the sign-in preferences
 * and stores Ann's token. It then opens tabs through the bottom bar, taps views, and checks both
 * what is shown and what the server recorded. The helpers find a shown text view by its text,
 * climb to the list row around it, and pop the intent that a tap started. The homepage test
 * reaches Bob's page from a rank list, so it also checks that a like made there shows up in that
 * list.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import gameserver.GameServer;

/** The events tab, the three rank lists with their likes, and a user's homepage. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class EventsRanksTest {
    private AppRunner app;
    /**
     * Launched on the first openTab call and reused after that, so every later tab switch acts on
     * the same main activity.
     */
    private Activity main;
    /**
     * Tokens returned by addUser; each one serves both as the stored sign-in token and as the key
     * for server.getUser.
     */
    private String ann, bob;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Clears any token or cached user info, so the only sign-in the app finds at launch is
        // Ann's token stored below.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        ann = app.server.addUser("Ann", 50);
        bob = app.server.addUser("Bob", 50);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", ann);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Position indexes the bottom bar's tabs; these tests use 0, 2 (events) and 3 (ranks), and
     * each switch is followed by settle.
     */
    private void openTab(int position) throws Exception {
        if (main == null) main = app.launch();
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(position);
        app.settle();
    }

    /** The shown text view with this text on the activity's screen. */
    private static TextView shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // isShown is false when this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped, such as pages that are not selected. The search is depth-first and returns the
        // first match in child order.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The list row that shows this text. */
    private static View row(Activity activity, String text) {
        View view = shown(activity, text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent tapAndTakeStarted(View view) {
        view.performClick();
        // Pops the oldest started-activity intent not yet taken. Each tap is therefore matched to
        // its own intent only while no earlier intent is still queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private GameServer.User user(String token) {
        return app.server.getUser(token);
    }

    @Test
    public void theEventsTabListsTheEventsAndEachRowOpensItsPage() throws Exception {
        openTab(2);
        assertEquals("活动", ((TextView) main.findViewById(R.id.header_title)).getText().toString());
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("邀请好友", "邀请有礼", "新手指南")));

        Intent invite = tapAndTakeStarted(row(main, "邀请好友"));
        assertEquals(InviteActivity.class.getName(), invite.getComponent().getClassName());
        Intent upay = tapAndTakeStarted(row(main, "邀请有礼"));
        assertEquals(UpayInviteActivity.class.getName(), upay.getComponent().getClassName());
        assertEquals(app.server.getBaseUrl() + "images/promotion_2_bg.png", upay.getStringExtra("bg"));

        ((RecyclerView) main.findViewById(R.id.recycler)).scrollToPosition(3);
        app.settle(100);
        row(main, "周末活动").performClick();
        Activity page = app.settle();
        assertTrue(page instanceof PromotionActivity);
        assertEquals(app.server.getBaseUrl() + "pages/promotion_4",
                shadowOf((android.webkit.WebView) ((ViewGroup) page.findViewById(R.id.webview)).getChildAt(0))
                        .getLastLoadedUrl());
    }

    @Test
    public void selectingTheEventsTabAgainReloadsTheList() throws Exception {
        openTab(2);
        openTab(0);
        openTab(2);
        // Counts list requests whose banner param is 0. After tab 2, tab 0 and tab 2 again there
        // must be two, one for each selection of the events tab. String.valueOf lets the check
        // match whether the param is stored as a number or as a string.
        assertEquals(2, app.server.getRequests().stream().filter(r -> "promotions/showlist".equals(r.get("path"))
                && "0".equals(String.valueOf(((Map<?, ?>) r.get("params")).get("banner")))).count());
    }

    @Test
    public void theRankTabsShowCatchesAndLikesAndTheHeartLikesAndUnlikes() throws Exception {
        // Bob wins two of his three plays and Ann wins one. The month list therefore shows "2个"
        // for Bob and "1个" for Ann and ranks Bob first, so a lost play does not count.
        app.server.addPlay(app.server.getUser(bob), 1001, true);
        app.server.addPlay(app.server.getUser(bob), 1002, true);
        app.server.addPlay(app.server.getUser(bob), 1003, false);
        app.server.addPlay(app.server.getUser(ann), 1001, true);
        openTab(3);
        TextView month = shown(main, "月榜"), popular = shown(main, "人气榜");
        // The selected rank tab's label is white; after another tab is picked, it turns gray
        // 0x333333, as checked below.
        assertEquals(Color.WHITE, month.getCurrentTextColor());
        assertEquals("2个", text(row(main, "Bob"), R.id.rank_count));
        assertEquals("1个", text(row(main, "Ann"), R.id.rank_count));
        assertEquals("1", text(row(main, "Bob"), R.id.ranks_nth));

        popular.performClick();
        app.settle();
        assertEquals(Color.WHITE, popular.getCurrentTextColor());
        assertEquals(Color.rgb(0x33, 0x33, 0x33), month.getCurrentTextColor());
        // With no likes the count shows "赞" instead of 0. The first heart tap adds Ann's uid to
        // Bob's likedBy and shows "1", and the second tap removes it again.
        assertEquals("赞", text(row(main, "Bob"), R.id.like_count));
        row(main, "Bob").findViewById(R.id.img_like).performClick();
        app.settle();
        assertTrue(user(bob).likedBy.containsKey(user(ann).uid));
        assertEquals("1", text(row(main, "Bob"), R.id.like_count));
        row(main, "Bob").findViewById(R.id.img_like).performClick();
        app.settle();
        assertTrue(user(bob).likedBy.isEmpty());
        assertEquals("赞", text(row(main, "Bob"), R.id.like_count));

        shown(main, "总榜").performClick();
        app.settle();
        row(main, "Bob").performClick();
        assertTrue(app.settle() instanceof HomepageActivity);
        assertEquals("Bob", ((TextView) app.view(R.id.user_name)).getText().toString());
    }

    @Test
    public void theHomepageShowsTheCatchesAndItsHeartReachesTheLikeList() throws Exception {
        openTab(3);
        shown(main, "人气榜").performClick();
        app.settle();
        row(main, "Bob").performClick();
        Activity home = app.settle();
        assertEquals("Bob", ((TextView) home.findViewById(R.id.user_name)).getText().toString());
        // Bob has no plays yet, so the page shows a count of 0 and makes the empty-list view
        // visible.
        assertEquals("共抓中0次", ((TextView) home.findViewById(R.id.catch_count)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_no_data).getVisibility());

        app.server.addPlay(app.server.getUser(bob), 1001, true);
        app.server.addPlay(app.server.getUser(bob), 1001, true);
        app.server.addPlay(app.server.getUser(bob), 1004, true);
        // The plays are added after the page loaded, so they can only appear because the like
        // reloads the page's data. The result is 3 catches, shown as one X2 row and one X1 row
        // because plays of the same toy are grouped.
        home.findViewById(R.id.img_like).performClick();
        app.settle();
        assertTrue(user(bob).likedBy.containsKey(user(ann).uid));
        assertEquals("1", ((TextView) home.findViewById(R.id.like_count)).getText().toString());
        assertEquals("共抓中3次", ((TextView) home.findViewById(R.id.catch_count)).getText().toString());
        assertEquals("X2", text(row(home, "小熊公仔"), R.id.count));
        assertEquals("X1", text(row(home, "柯基挂件"), R.id.count));
        assertEquals(View.GONE, home.findViewById(R.id.tv_no_data).getVisibility());

        home.findViewById(R.id.back_arrow).performClick();
        app.settle();
        // Back on the popularity list, Bob's row shows the like made on his homepage, so the list
        // refreshed after the homepage closed.
        assertEquals("1", text(row(main, "Bob"), R.id.like_count));
    }
}
