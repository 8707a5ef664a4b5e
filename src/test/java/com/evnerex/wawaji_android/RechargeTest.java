/*
 * Exercises buying coins from the recharge list and from the claw room's pay dialog, with the
 * payment outcome set through static setPaid calls on WXAPIFactory and PayTask and the server's
 * setPaying switch deciding whether order queries report a payment. Each test is signed in as Ann
 * with 5 coins, so every expected balance is 5 plus the coins bought. tap finds a shown text on
 * the newest dialog that has it, or else on the front screen, and clicks its nearest ancestor with
 * a click listener; pay chains a price tap with the pay-button click in the dialog that opens.
 * tearDown turns both static payment switches off again before the next test.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.activities.RechargeActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.evnerex.wawaji_android.activities.UpayListActivity;
import com.evnerex.wawaji_android.events.PollFinishedEvent;
import com.evnerex.wawaji_android.events.RefreshPayListEvent;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Recharge and payment: the price list, WeChat pay and Alipay from it and from the claw room's dialog, friend pay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class RechargeTest {
    private AppRunner app;
    private String token;
    /**
     * Counts PollFinishedEvent posts while this test object is registered on the default EventBus.
     */
    private int pollsFinished;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // Ann starts with 5 coins, the base for every balance checked below.
        token = app.server.addUser("Ann", 5);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void tearDown() {
        WXAPIFactory.setPaid(false);
        PayTask.setPaid(false);
        app.stop();
    }

    /** Launches the app and opens the main screen's recharge tab. */
    private void openTab() throws Exception {
        app.launch();
        ((BottomNavigationBar) app.view(R.id.navigation)).selectTab(1);
        // Tab index 1 is the recharge tab.
        app.settle();
    }

    /** Taps the (clickable parent of the) view showing text, on the screen or the newest dialog that shows it. */
    private void tap(String text) {
        View found = null;
        // Every shown dialog is searched and the last match kept, so a later dialog wins when
        // several show the text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) {
                found = find(dialog.getWindow().getDecorView(), text);
            }
        }
        // Falls back to the front screen; if the text is nowhere shown, found stays null and the
        // climb below throws.
        if (found == null) found = find(app.current.getWindow().getDecorView(), text);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        // Row texts usually have no listener themselves, so the loop above climbs parents until
        // one does.
        found.performClick();
    }

    private static View find(View view, String text) {
        // Hidden views and their whole subtrees are skipped, and the search is depth-first,
        // returning the first match.
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Picks the price, then the pay button (WXPay or alipay) in the pay choice. */
    private void pay(String price, int button) throws Exception {
        tap(price);
        // The pay button is looked up in the newest dialog, which is the pay choice the price tap
        // opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        app.settle();
    }

    private long requests(String path) {
        // Counts every recorded request whose path equals the given one.
        return app.server.getRequests().stream().filter(r -> path.equals(r.get("path"))).count();
    }

    @Test
    public void theTabListsThePricesUnderTheFriendPayHeader() throws Exception {
        openTab();
        List<String> texts = app.visibleTexts();
        assertTrue(texts.contains("娃娃币充值"));
        assertTrue(texts.contains("60娃娃币") && texts.contains("￥6"));
        assertTrue(texts.contains("3280娃娃币") && texts.contains("￥328"));
        RecyclerView list = app.view(R.id.list);
        // Six items with item 0 of view type 0, the friend-pay header.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        // The back arrow only shows when the list opens as its own screen, not inside the tab.
        assertEquals(View.GONE, app.view(R.id.back_arrow).getVisibility());
    }

    @Test
    public void theHallsCoinsOpenTheListWithItsBackArrowAndARefreshReloadsIt() throws Exception {
        app.launch();
        app.view(R.id.hall_header_coin_count).performClick();
        assertTrue(app.settle() instanceof RechargeActivity);
        assertTrue(app.visibleTexts().contains("￥30"));

        // The first argument picks the item by its coin amount: 300 coins is the item shown for
        // 30, now changed to 25.
        app.server.setPrice(300, "25");
        // Posting the event makes the open list fetch prices again.
        EventBus.getDefault().post(new RefreshPayListEvent());
        app.settle();
        assertTrue(app.visibleTexts().contains("￥25"));

        app.view(R.id.back_arrow).performClick();
        assertTrue(app.current.isFinishing());
    }

    @Test
    public void anUnpaidWechatPaymentCreatesTheOrderAndQueriesNothing() throws Exception {
        openTab();
        // With no payment set, the app creates one unpaid order for 60 coins and never queries it.
        pay("￥6", R.id.WXPay);
        assertEquals(1, app.server.getOrders().size());
        assertEquals(60, app.server.getOrders().get(0).coin);
        assertFalse(app.server.getOrders().get(0).paid);
        assertEquals(0, requests("orders/query"));
        assertEquals(5, app.server.getUser(token).coin);
    }

    @Test
    public void aWechatPaymentPaidWhilePollingKeepsQueryingUntilTheCoinsCome() throws Exception {
        openTab();
        // The client reports payment but the server does not yet, so the app keeps querying: at
        // least two queries in the settle and no coins added.
        WXAPIFactory.setPaid(true);
        pay("￥30", R.id.WXPay);
        app.settle(2500);
        assertTrue(requests("orders/query") >= 2);
        assertEquals(5, app.server.getUser(token).coin);

        // The order list count is taken before the server reports payment, to check it is reloaded
        // exactly once.
        long lists = requests("orders/showlist");
        app.server.setPaying(true);
        app.settle(2500);
        assertEquals("完成交易并发放娃娃币", ShadowToast.getTextOfLatestToast());
        // 5 plus the 300 coins of the 30 item gives 305.
        assertEquals(305, app.server.getUser(token).coin);
        assertEquals(lists + 1, requests("orders/showlist"));
    }

    @Test
    public void aWechatPaymentTheServerNeverSeesFailsAfterTenQueries() throws Exception {
        openTab();
        WXAPIFactory.setPaid(true);
        pay("￥6", R.id.WXPay);
        // Over this settle the app makes exactly ten queries, then gives up with the failure toast
        // and adds no coins.
        app.settle(21000);
        assertEquals(10, requests("orders/query"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(5, app.server.getUser(token).coin);
    }

    @Test
    public void aPaidAlipayPaymentPollsAndAddsTheCoins() throws Exception {
        openTab();
        PayTask.setPaid(true);
        // The server already reports payment, so the first query succeeds and is the only one; 5
        // plus 680 gives 685.
        app.server.setPaying(true);
        pay("￥68", R.id.alipay);
        assertEquals("完成交易并发放娃娃币", ShadowToast.getTextOfLatestToast());
        assertEquals(685, app.server.getUser(token).coin);
        assertEquals(1, requests("orders/query"));
    }

    @Test
    public void aCancelledAlipayPaymentOfADecimalPriceShowsTheFailure() throws Exception {
        // The 60-coin item is priced at 0.5, and the order keeps that decimal text as its price.
        app.server.setPrice(60, "0.5");
        openTab();
        pay("￥0.5", R.id.alipay);
        assertEquals(1, app.server.getOrders().size());
        assertEquals("0.5", app.server.getOrders().get(0).price);
        // Alipay is left unpaid, so the app shows the failure toast without querying the order.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, requests("orders/query"));
    }

    @Subscribe
    public void onEvent(PollFinishedEvent event) {
        pollsFinished++;
    }

    @Test
    public void theClawRoomsDialogPaysByWechatAndAlipayAndShowsTheNewCoins() throws Exception {
        app.launch();
        // Tapping the room's prize name in the hall opens the claw room.
        tap("小熊公仔");
        assertTrue(app.settle() instanceof GameActivity);
        // The room's coin count opens the pay dialog.
        app.view(R.id.header_coin_count).performClick();
        app.settle();
        // Registration sits before the try so the finally always unregisters, even when an
        // assertion fails, keeping the shared default EventBus clean for other tests.
        EventBus.getDefault().register(this);
        try {
            WXAPIFactory.setPaid(true);
            PayTask.setPaid(true);
            app.server.setPaying(true);
            pay("￥6", R.id.WXPay);
            // 5 plus 60 gives 65 in the room's header, and one finished poll has been posted.
            assertEquals("65", ((TextView) app.view(R.id.header_coin_count)).getText().toString());
            assertTrue(app.visibleTexts().contains("已成功获得60娃娃币"));
            assertEquals(1, pollsFinished);

            app.view(R.id.header_coin_count).performClick();
            app.settle();
            pay("￥30", R.id.alipay);
            // 65 plus 300 gives 365, with a second finished poll.
            assertEquals("365", ((TextView) app.view(R.id.header_coin_count)).getText().toString());
            assertEquals(2, pollsFinished);
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void friendPaySharesTheLinkAndListsTheFriendsPayments() throws Exception {
        openTab();
        ((RecyclerView) app.view(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Position 0 of the list is the friend-pay header, whose click opens the invite screen.
        Activity invite = app.settle();
        assertTrue(invite instanceof UpayInviteActivity);
        // Picking the 16 option swaps the backgrounds: 16 shows selected and 6 unselected.
        app.view(R.id.tv_16_yuan).performClick();
        assertEquals(R.mipmap.upay_select_16,
                shadowOf(app.view(R.id.tv_16_yuan).getBackground()).getCreatedFromResId());
        assertEquals(R.mipmap.upay_unselect_6,
                shadowOf(app.view(R.id.tv_6_yuan).getBackground()).getCreatedFromResId());

        app.view(R.id.commit).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the item at position 1 in the share dialog's list.
        items.performItemClick(items.getChildAt(1), 1, 1);
        Intent shared = null;
        // Polls up to 150 times at 20 ms, about 3 seconds; peekNextStartedActivity leaves the
        // intent in place.
        for (int k = 0; k < 150 && shared == null; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            shared = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(shared);
        assertEquals("com.evnerex.wawaji_android.wxapi.WXEntryActivity", shared.getComponent().getClassName());
        // Exactly one request fetched the friend-pay link.
        assertEquals(1, requests("orders/upayurl"));
        app.settle();

        app.view(R.id.record).performClick();
        assertTrue(app.settle() instanceof UpayListActivity);
        // No friend has paid yet, so the record list shows its empty text.
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_data).getVisibility());
        app.view(R.id.back_arrow).performClick();
        // The friend's 300-coin payment is added after the record screen is closed by its back
        // arrow.
        app.server.friendPays(token, "Bo", 300);
        // The invite screen kept earlier is clicked directly, since app.current may still be the
        // closing record screen.
        invite.findViewById(R.id.record).performClick();
        app.settle();
        // A new record screen lists the friend's name with +300 and hides the empty text.
        assertTrue(app.visibleTexts().contains("Bo") && app.visibleTexts().contains("+300"));
        assertEquals(View.GONE, app.view(R.id.tv_no_data).getVisibility());
    }
}
