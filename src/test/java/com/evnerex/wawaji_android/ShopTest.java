package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.BargainActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.MiniGameActivity;
import com.evnerex.wawaji_android.activities.UpayInviteActivity;
import com.alipay.sdk.app.PayTask;
import com.evnerex.wawaji_android.fragments.MallFragment;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;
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

import java.util.Map;

import gameserver.GameServer;

/** The shop (coin and diamond pages), the mini game's page bridge and the bargain screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class ShopTest {
    private AppRunner app;
    private String token;
    /**
     * The activity hosting a fragment, kept so tearDown can pause, stop and destroy it. It stays
     * null in tests that start whole screens.
     */
    private ActivityController<AppCompatActivity> host;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // The 100 coins are the base that every coin assertion below adds to or subtracts from.
        token = app.server.addUser("小明", 100);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        // As the main screen caches it after users/login: without it the diamond page signs the user out.
        PreferenceHelper.putJson(RuntimeEnvironment.getApplication(), "current_user_info",
                new JSONObject().put("uid", user().uid).put("name", "小明").put("coin", 100).put("diamond", "0"));
    }

    @After
    public void tearDown() {
        PayTask.setPaid(false);
        WXAPIFactory.setPaid(false);
        if (host != null) host.pause().stop().destroy();
        app.stop();
    }

    private GameServer.User user() {
        return app.server.getUser(token);
    }

    /** Shows a fragment as a screen would: in an activity of the app's theme. */
    private View host(android.support.v4.app.Fragment fragment) throws Exception {
        host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so the fragment's views inflate under the app's theme.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        // commitNow adds the fragment synchronously, so its views exist when the content view is
        // returned.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Making the host the current screen lets settle and the dialog checks follow it.
        app.current = host.get();
        app.settle();
        return host.get().findViewById(android.R.id.content);
    }

    private Object start(Class<?> screen, Intent intent) throws Exception {
        // The start comes from the application context, not an activity, which Android accepts
        // only with FLAG_ACTIVITY_NEW_TASK.
        RuntimeEnvironment.getApplication().startActivity(intent.setClass(RuntimeEnvironment.getApplication(), screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Returns the screen that settle reports, which callers cast to the class they started.
        return app.settle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialogView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the latest dialog is already closed, so every lookup also proves a dialog is
        // up.
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    @Test
    public void coinShopListsThePricesPaysByWeChatAndAlipayAndShowsThePaidOrder() throws Exception {
        View page = ((ViewPager) host(MallFragment.newInstance(null)).findViewById(R.id.view_pager)).getChildAt(0);
        RecyclerView list = page.findViewById(R.id.recycler);
        // The friend-pay header, then the five prices.
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("60娃娃币", text(list.getChildAt(1), R.id.coin_large));
        // The header row opens the friend-pay invite screen.
        list.getChildAt(0).performClick();
        assertEquals(UpayInviteActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());

        // While paying is off, a WeChat attempt and an Alipay attempt both fail and the balance
        // stays at 100.
        list.getChildAt(1).findViewById(R.id.recharge_price).performClick();
        dialogView(R.id.WXPay).performClick();
        app.settle();
        list.getChildAt(1).findViewById(R.id.recharge_price).performClick();
        dialogView(R.id.alipay).performClick();
        app.settle();
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(100, user().coin);

        app.server.setPaying(true);
        PayTask.setPaid(true);
        list.getChildAt(1).findViewById(R.id.recharge_price).performClick();
        dialogView(R.id.alipay).performClick();
        app.settle(2500);
        assertEquals("完成交易并发放娃娃币", ShadowToast.getTextOfLatestToast());
        // Paying is switched on for every order made so far: the WeChat one, the cancelled and the last Alipay one.
        assertEquals(100 + 3 * 60, user().coin);
        // 100 + 3 × 60 = 280, the balance the result dialog must report.
        assertEquals("获得60娃娃币，当前余额280", ((TextView) dialogView(R.id.message)).getText().toString());
    }

    @Test
    public void diamondShopExchangesAToyAndItsTipsLeadBackToTheHall() throws Exception {
        // 250 diamonds cover the first toy at 200 and leave 50.
        user().diamond = 250;
        View mall = host(MallFragment.newInstance(null));
        ((ViewPager) mall.findViewById(R.id.view_pager)).setCurrentItem(1);
        app.settle();
        View page = ((ViewPager) mall.findViewById(R.id.view_pager)).getChildAt(1);
        RecyclerView list = page.findViewById(R.id.recycler);
        assertEquals("250", text(page, R.id.diamond_count));
        // The page writes the fetched diamond count back into the cached user info as a string.
        assertEquals("250", PreferenceHelper.getJson(RuntimeEnvironment.getApplication(), "current_user_info").getString("diamond"));
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("小熊公仔", text(list.getChildAt(0), R.id.name));
        assertEquals("200", text(list.getChildAt(0), R.id.cost));

        list.getChildAt(0).performClick();
        assertEquals("确定用200钻石兑换小熊公仔吗？", ((TextView) dialogView(R.id.message)).getText().toString());
        dialogView(R.id.confirm).performClick();
        app.settle();
        assertEquals("小熊公仔已放入背包", ((TextView) dialogView(R.id.message)).getText().toString());
        // 250 − 200 = 50, both on the server and on the page.
        assertEquals(50, user().diamond);
        assertEquals("50", text(page, R.id.diamond_count));
        dialogView(R.id.confirm).performClick();

        // With 50 diamonds the second item's exchange is refused, and the balance stays unchanged.
        list.getChildAt(1).performClick();
        dialogView(R.id.confirm).performClick();
        app.settle(800);
        assertEquals("钻石不足，去抓娃娃赢钻石吧", ((TextView) dialogView(R.id.message)).getText().toString());
        assertEquals(50, user().diamond);
        // Confirming the shortage tip opens the main screen with roomtype "1".
        dialogView(R.id.confirm).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        assertEquals("1", app.current.getIntent().getStringExtra("roomtype"));

        // Recreated, the mall's refresh reaches the pages that its pager restored.
        host.recreate();
        // The fragment is fetched again because the one built earlier belonged to the destroyed
        // activity.
        MallFragment restored = (MallFragment) host.get().getSupportFragmentManager().getFragments().get(0);
        // The diamonds change to 70 only after the recreation, so the page showing 70 proves that
        // refresh fetched fresh data rather than restored state.
        user().diamond = 70;
        restored.refresh();
        app.settle();
        assertEquals("70", text(restored.getView(), R.id.diamond_count));
    }

    @Test
    public void miniGamePageGetsTheSessionAndExchangesStarsThroughTheBridge() throws Exception {
        String url = app.server.getBaseUrl() + "pages/minigame";
        MiniGameActivity game = (MiniGameActivity) start(MiniGameActivity.class, new Intent().putExtra("url", url));
        // The WebView is the first child of the webview container.
        android.webkit.WebView web = (android.webkit.WebView) ((ViewGroup) game.findViewById(R.id.webview)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The activity registers itself as the "android" JavaScript interface, so the page's calls
        // are made here directly on it.
        MiniGameActivity bridge = (MiniGameActivity) shadowOf(web).getJavascriptInterface("android");
        assertEquals(token, bridge.getToken());
        assertEquals(DeviceUtils.getDeviceId(game), bridge.getDevid());
        bridge.loadSuccess();
        // loadSuccess hides the container view.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.container).getVisibility());
        bridge.requestErr();
        app.settle(200);
        assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());

        bridge.exchangeStar();
        app.settle();
        RecyclerView stars = (RecyclerView) dialogView(R.id.recycler);
        assertEquals(2, stars.getAdapter().getItemCount());
        assertEquals("10星币", text(stars.getChildAt(0), R.id.stars));
        stars.getChildAt(0).findViewById(R.id.coins).performClick();
        app.settle();
        // 100 − 10 = 90 coins, and the user ends with 10 stars.
        assertEquals(90, user().coin);
        assertEquals(10, user().stars);
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // After the exchange the app calls the page's refreshStar through a javascript: URL.
        assertEquals("javascript:window['platform'].refreshStar()", shadowOf(web).getLastLoadedUrl());
        bridge.exit();
        assertTrue(game.isFinishing());
    }

    @Test
    public void bargainShowsTheFriendsCutsAndOpensTheCutAndInviteDialogs() throws Exception {
        // Cuts of 5 and 3 make 8. With the shown price of 22 the full price is 30, which the
        // WeChat test sees again once its cuts are cleared.
        user().cuts.add(Map.of("name", "阿强", "avatar", "images/a.png", "price", 5));
        user().cuts.add(Map.of("name", "小美", "avatar", "images/b.png", "price", 3));
        BargainActivity bargain = (BargainActivity) start(BargainActivity.class, new Intent());
        View root = bargain.findViewById(android.R.id.content);
        assertEquals("折后价22元", text(root, R.id.discount));
        assertEquals("目前有2位大佬，", text(root, R.id.people));
        assertEquals("一共帮砍了8元", text(root, R.id.reduce));
        RecyclerView cuts = bargain.findViewById(R.id.recycler);
        assertEquals("阿强", text(cuts.getChildAt(0), R.id.name));
        assertEquals("砍掉3元", text(cuts.getChildAt(1), R.id.price));
        assertEquals(2, ((RecyclerView) bargain.findViewById(R.id.recycler_avatar)).getAdapter().getItemCount());

        bargain.findViewById(R.id.invite).performClick();
        dialogView(R.id.share_friends).performClick();
        app.settle();
        // Sharing to friends must ask the server for an invite code.
        assertTrue(app.server.getRequests().stream().anyMatch(r -> "users/invitecode".equals(r.get("path"))));

        bargain.findViewById(R.id.buy).performClick();
        Dialog cut = ShadowDialog.getLatestDialog();
        // Paying 22 yuan buys 300 coins.
        assertEquals("支付22元，获得300娃娃币", ((TextView) dialogView(R.id.message)).getText().toString());
        app.server.setPaying(true);
        PayTask.setPaid(true);
        dialogView(R.id.alipay).performClick();
        app.settle();
        assertFalse(cut.isShowing());
        // 100 + 300 = 400, and the cuts are emptied, so the tips say no friend has cut yet.
        assertEquals(400, user().coin);
        assertEquals("还没有好友帮你砍价，快邀请好友吧", text(root, R.id.tips));
    }

    @Test
    public void aPaidWeChatBargainClosesTheDialogAndShowsTheNewPrice() throws Exception {
        // One cut of 10 lowers the price to 20. After the WeChat payment the cleared cuts bring
        // back the full 30.
        user().cuts.add(Map.of("name", "阿强", "avatar", "images/a.png", "price", 10));
        BargainActivity bargain = (BargainActivity) start(BargainActivity.class, new Intent());
        bargain.findViewById(R.id.buy).performClick();
        Dialog cut = ShadowDialog.getLatestDialog();
        app.server.setPaying(true);
        WXAPIFactory.setPaid(true);
        dialogView(R.id.WXPay).performClick();
        app.settle();
        assertFalse(cut.isShowing());
        assertEquals(400, user().coin);
        assertEquals("折后价30元", text(bargain.findViewById(android.R.id.content), R.id.discount));
    }
}
