/*
 * Checks the hall tab of the launched main screen: header links, the refresh on resume, category
 * pages with their room grids, banner targets, a pushed deep link and a pushed win message. setUp
 * signs in a fresh user Ann with 50 coins and launches before each test. The tests then tap views
 * and inspect the intents they started or the runner's current activity after settle. Server state
 * is changed directly between steps to show what the hall reloads.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.MailListActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PersonalActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.activities.RechargeActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The hall tab: header, categories and their room grids, banners, pushed wins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class HallTest {
    private AppRunner app;
    /**
     * The token returned by addUser, stored as the sign-in token and used to reach Ann's server
     * record.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        token = app.server.addUser("Ann", 50);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        app.launch();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Taps the view and returns the activity the app asked for, without following it. */
    private Intent tap(View view) {
        view.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void theHeaderOpensItsPagesAndResumeRefreshesCoinsAndMail() throws Exception {
        assertEquals("Ann", text(R.id.hall_header_user_name));
        assertEquals(View.VISIBLE, app.view(R.id.hall_header_message_count).getVisibility());
        // The badge counts unread mails on the server; later, marking Ann's first mail read makes
        // it disappear.
        assertEquals("1", text(R.id.hall_header_message_count));
        assertEquals(PersonalActivity.class.getName(), tap(app.view(R.id.hall_header_user_name)).getComponent().getClassName());
        assertEquals(RechargeActivity.class.getName(), tap(app.view(R.id.hall_header_coin_count)).getComponent().getClassName());
        assertEquals(MailListActivity.class.getName(), tap(app.view(R.id.hall_header_mail)).getComponent().getClassName());
        assertEquals(BagListActivity.class.getName(), tap(app.view(R.id.hall_header_bag)).getComponent().getClassName());

        // These changes are made on the server only, so the header can show them only after the
        // hall reloads on resume.
        app.server.getUser(token).coin = 75;
        app.server.getUser(token).mails.get(0).read = true;
        // Back from the recharge page, the hall resumes.
        assertTrue(app.click(app.view(R.id.hall_header_coin_count)) instanceof RechargeActivity);
        app.current.onBackPressed();
        assertTrue(app.settle() instanceof MainActivity);
        assertEquals("75", text(R.id.hall_header_coin_count));
        // The reloaded user is also cached in preferences under current_user_info, where the coin
        // value is read back as a string.
        assertEquals("75", PreferenceHelper.getJson(app.current, "current_user_info").getString("coin"));
        // With no unread mail the badge becomes INVISIBLE instead of showing 0.
        assertEquals(View.INVISIBLE, app.view(R.id.hall_header_message_count).getVisibility());
    }

    @Test
    public void categoriesFillTheTabsWithRoomGridsAndTrainLists() throws Exception {
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("热门", "新品", "小火车")));
        assertTrue(app.visibleTexts().containsAll(java.util.Arrays.asList("小熊公仔", "兔子抱枕", "恐龙玩偶")));
        RecyclerView grid = (RecyclerView) ((ViewGroup) app.view(R.id.view_pager)).findViewById(R.id.room_list);
        // The room grid lays rooms out in two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // A room answer without data hides the progress again, so a second tap asks again.
        app.server.failAnswers("rooms/getinfo", 3001);
        grid.getChildAt(0).performClick();
        app.settle();
        grid.getChildAt(0).performClick();
        app.settle();
        // Two requests show that the first failed answer did not leave the grid stuck waiting;
        // each tap asks again.
        assertEquals(2, app.server.getRequests().stream().filter(r -> "rooms/getinfo".equals(r.get("path"))).count());
        ((ViewPager) app.view(R.id.view_pager)).setCurrentItem(2);
        app.settle();
        // Page 2 of the category pager holds the train list, so its train name becomes shown only
        // after the switch.
        assertTrue(app.visibleTexts().contains("欢乐小火车"));

        // A push's deep link turns the open main screen (singleTask) to the page that its roomtype names.
        Activity main = app.current;
        main.startActivity(new Intent(main, MainActivity.class).putExtra("roomtype", "1"));
        assertSame(main, app.settle());
        assertEquals(1, ((ViewPager) app.view(R.id.view_pager)).getCurrentItem());
    }

    /** Taps the banner's page at position. */
    private Intent tapBanner(int position) throws Exception {
        // The banner widget holds its ViewPager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) app.view(R.id.banner)).getChildAt(0);
        // Passing false jumps without a smooth scroll, so one short settle is enough to lay the
        // page out.
        pager.setCurrentItem(position, false);
        app.settle(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages lie side by side at multiples of the pager width: position 2 sits at left 2 ×
            // width. Neighbouring pages are kept as children too, so the offset picks the page at
            // position. Returns null if that page is not laid out.
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return tap(pager.getChildAt(i));
        }
        return null;
    }

    @Test
    public void bannersOpenInviteUpayWithItsBackgroundOrThePromotionPage() throws Exception {
        assertEquals(InviteActivity.class.getName(), tapBanner(0).getComponent().getClassName());
        Intent upay = tapBanner(1);
        assertEquals(UpayInviteActivity.class.getName(), upay.getComponent().getClassName());
        assertEquals(app.server.getBaseUrl() + "images/promotion_2_bg.png", upay.getStringExtra("bg"));
        Intent page = tapBanner(2);
        assertEquals(PromotionActivity.class.getName(), page.getComponent().getClassName());
        // The promotion URL is the page path followed by a query, so only the part up to "?" is
        // compared.
        assertTrue(page.getStringExtra("url").startsWith(app.server.getBaseUrl() + "pages/promotion_3?"));
    }

    @Test
    public void aPushedWinPlaysTheHallsMessage() throws Exception {
        // A message broadcast with the push action, limited to the app's package. The message text
        // is the win line, and the extras JSON sets msg_type to winshare.
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").setPackage(app.current.getPackageName())
                .putExtra("cn.jpush.android.MESSAGE", "Bo抓中了兔子抱枕").putExtra("cn.jpush.android.EXTRA", "{\"msg_type\":\"winshare\"}");
        app.current.sendBroadcast(push);
        View wrapper = app.view(R.id.global_wrapper);
        // Runs main-looper tasks one at a time, at most 50, until the overlay shows. This catches
        // the shown state before settle can hide it again, and a missing overlay fails instead of
        // looping forever.
        for (int i = 0; i < 50 && wrapper.getVisibility() != View.VISIBLE; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, wrapper.getVisibility());
        assertEquals("Bo抓中了兔子抱枕", ((TextView) wrapper.findViewById(R.id.message)).getText().toString());
        app.settle();
        // After settle the overlay is GONE, so the message is shown only for a while.
        assertEquals(View.GONE, wrapper.getVisibility());
    }
}
