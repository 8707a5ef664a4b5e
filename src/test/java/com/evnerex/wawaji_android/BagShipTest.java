/*
 * Drives the bag screen and the shipping form end to end against the in-process game server, one
 * scenario per test. Each test seeds Ann's plays and address on `GameServer` objects, opens the
 * bag (through the hall or directly), and taps through the app via `AppRunner`. It then checks
 * three things: toasts and dialog texts through Robolectric's shadows, and the server's
 * `Play.stat` and `User.coin` fields, which the app changes through its requests. The last test
 * builds both bag adapters by hand with a malformed row.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.activities.BagListActivity;
import com.evnerex.wawaji_android.activities.PackageActivity;
import com.evnerex.wawaji_android.activities.RechargeActivity;
import com.evnerex.wawaji_android.activities.adapters.BagListRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import gameserver.GameServer;

/** The bag (prizes and their states, exchange, choosing what to ship) and the shipping form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class BagShipTest {
    /**
     * Drives the app's activities and owns the game server that the app talks to; `tearDown` stops
     * it after every test.
     */
    private AppRunner app;
    /**
     * Ann's server-side record; tests set her coins and address here and read them back after the
     * app's requests.
     */
    private GameServer.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Clears any stored sign-in, so the app starts from the token put below and no cached user
        // info.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // Ann starts with 100 coins, the base for the coin sums below (exchange +30, postage −30).
        String token = app.server.addUser("Ann", 100);
        user = app.server.getUser(token);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity openBag() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Starting from the application context rather than an Activity needs
        // `FLAG_ACTIVITY_NEW_TASK`, or Android refuses the start.
        ctx.startActivity(new Intent(ctx, BagListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Returns the activity in front once the app's pending work and requests have finished.
        return app.settle();
    }

    /** The row of the bag list at that position. */
    private View row(int position) {
        // `findViewByPosition` gives only rows that are laid out, so tests use it on the first few
        // rows of short lists.
        return ((RecyclerView) app.view(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) app.view(id)).getText().toString();
    }

    @Test
    public void theBagShowsEachPrizeStateAndALongPressCopiesTheTrackingNumber() throws Exception {
        app.server.addPlay(user, 1001, true);
        // `addPlay` returns the live `Play`, so setting `stat` here changes what the bag's next
        // load reports.
        app.server.addPlay(user, 1002, true).stat = 2;
        app.server.addPlay(user, 1003, true).stat = 3;
        GameServer.Play shipped = app.server.addPlay(user, 1004, true);
        shipped.stat = 3;
        shipped.expressCompany = "顺丰";
        shipped.expressNo = "SF1001";
        app.server.addPlay(user, 1005, false);
        app.launchToHall();
        assertTrue(app.click(app.view(R.id.hall_header_bag)) instanceof BagListActivity);
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("状态：未处理", "状态：已兑换", "状态：打包中",
                "状态：已发货", "顺丰：SF1001", "小熊公仔", "柯基挂件")));
        assertFalse(app.visibleTexts().contains("星星靠垫"));

        // A long press on the first row copies SF1001, so that row is the shipped play carrying
        // its company and number.
        row(0).performLongClick();
        assertEquals("已复制单号：SF1001", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.current.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("SF1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anExchangeAsksThenCreditsTheCoinsAndReloads() throws Exception {
        GameServer.Play prize = app.server.addPlay(user, 1002, true);
        openBag();
        app.click(row(0).findViewById(R.id.exchange));
        // Play 1002's toy is worth 30 coins, which the dialog asks about before anything is sent.
        assertEquals("确定把这个物品兑换成30个娃娃币吗", dialogText(R.id.message));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.exchange));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prize.stat);
        // 100 + 30 exchanged coins gives 130.
        assertEquals(130, user.coin);
        assertEquals("状态：已兑换", ((TextView) row(0).findViewById(R.id.stat)).getText().toString());
        // With the only prize exchanged, nothing is left to ship, so the package button stops
        // taking clicks.
        assertFalse(app.view(R.id.tv_package).isClickable());
    }

    @Test
    public void shippingOnePrizeAsksThePostageAndSendsItToTheStoredAddress() throws Exception {
        user.address.put("receiver", "王小明");
        user.address.put("mobile", "13800000000");
        user.address.put("province", "广东省");
        user.address.put("city", "深圳市");
        user.address.put("district", "南山区");
        user.address.put("location", "科技园南路一号二栋三楼");
        GameServer.Play prize = app.server.addPlay(user, 1001, true);
        openBag();
        app.click(app.view(R.id.tv_package));
        // Tapping package with nothing checked only toasts; the dialog needs at least one checked
        // row.
        assertEquals("请选择商品", ShadowToast.getTextOfLatestToast());
        row(0).findViewById(R.id.checkbox).performClick();
        app.click(app.view(R.id.tv_package));
        // A single prize costs 30 coins of postage, asked before the form opens.
        assertEquals("主人，一个娃娃不包邮哦，需要支付\n邮费30娃娃币。确定要发货吗？", dialogText(R.id.message));
        assertTrue(app.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_package)) instanceof PackageActivity);
        Activity ship = app.current;
        assertEquals("王小明", text(R.id.et_receiver));
        assertEquals("13800000000", text(R.id.et_mobile));
        // The address line joins province, city and district with no separators; the street goes
        // in its own field.
        assertEquals("广东省深圳市南山区", text(R.id.address));
        assertEquals("共1件 邮费：30娃娃币", text(R.id.postage));
        assertTrue(app.visibleTexts().contains("小熊公仔"));

        app.click(app.view(R.id.tv_package));
        assertEquals("已扣除30个娃娃币\n单号稍后在背包内查询。", dialogText(R.id.message));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        assertTrue(ship.isFinishing());
        assertEquals(70, user.coin);
        assertEquals(3, prize.stat);
    }

    @Test
    public void twoPrizesShipFreeWithANewAddressPickedInTheForm() throws Exception {
        GameServer.Play first = app.server.addPlay(user, 1001, true);
        GameServer.Play second = app.server.addPlay(user, 1003, true);
        openBag();
        row(0).findViewById(R.id.checkbox).performClick();
        row(1).findViewById(R.id.checkbox).performClick();
        app.click(app.view(R.id.tv_package));
        // Two prizes ship free, so the first dialog confirms without a charge and opens the form
        // directly.
        assertEquals("已为主人免除了邮费30个娃娃币哦！\n单号稍后在背包内查询。", dialogText(R.id.message));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm));
        Activity ship = app.current;
        assertEquals("共2件 免邮费", text(R.id.postage));

        // Each step fills receiver and mobile and names the toast expected; the form checks name,
        // then phone, then region, in that order.
        String[][] steps = {{"", "", "", "请输入姓名"}, {"李雷", "", "", "请输入联系电话"},
                {"李雷", "13900000000", "", "请输入所在地区"}};
        for (String[] step : steps) {
            ((EditText) app.view(R.id.et_receiver)).setText(step[0]);
            ((EditText) app.view(R.id.et_mobile)).setText(step[1]);
            // The address is still unset, so each tap stops at the first empty field and toasts
            // its message.
            app.click(app.view(R.id.tv_package));
            assertEquals(step[3], ShadowToast.getTextOfLatestToast());
        }
        app.click(app.view(R.id.address));
        assertTrue(app.visibleTexts().containsAll(Arrays.asList("广东省", "北京市", "东城区")));
        app.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("北京市北京市东城区", text(R.id.address));
        ((EditText) app.view(R.id.location)).setText("长安街一号");
        app.click(app.view(R.id.tv_package));
        // "长安街一号" has 5 characters, under the 10-character minimum; the next text has 12.
        assertEquals("请填写详细地址，不少于10个字", ShadowToast.getTextOfLatestToast());
        ((EditText) app.view(R.id.location)).setText("长安街一号院三号楼二单元");
        app.click(app.view(R.id.tv_package));
        assertEquals("成功", ShadowToast.getTextOfLatestToast());
        assertTrue(ship.isFinishing());
        // Free postage leaves Ann's 100 coins untouched.
        assertEquals(100, user.coin);
        assertEquals(3, first.stat);
        assertEquals(3, second.stat);
        // Shipping with a new address stores it on the user, replacing the empty stored one.
        assertEquals("东城区", user.address.get("district"));
        assertEquals("长安街一号院三号楼二单元", user.address.get("location"));
    }

    @Test
    public void tooFewCoinsForThePostageOfferRecharge() throws Exception {
        // 10 coins is under the 30 postage, so shipping must fail at the form's package tap.
        user.coin = 10;
        user.address.put("receiver", "王小明");
        user.address.put("mobile", "13800000000");
        user.address.put("province", "上海市");
        user.address.put("city", "上海市");
        user.address.put("district", "徐汇区");
        user.address.put("location", "漕溪北路八十八号一楼");
        GameServer.Play prize = app.server.addPlay(user, 1001, true);
        openBag();
        row(0).findViewById(R.id.checkbox).performClick();
        app.click(app.view(R.id.tv_package));
        app.click(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_package));
        app.click(app.view(R.id.tv_package));
        // The prize keeps `stat` 1 and the coins stay 10, so nothing was charged or shipped; the
        // dialog offers recharge instead.
        assertEquals(1, prize.stat);
        assertEquals(10, user.coin);
        assertTrue(app.click(ShadowDialog.getLatestDialog().findViewById(R.id.recharge)) instanceof RechargeActivity);
    }

    @Test
    public void aReloadClearsTheRowsOfAnEmptiedBagAndHidesTheEmptyTextWhenPrizesCome() throws Exception {
        GameServer.Play prize = app.server.addPlay(user, 1001, true);
        openBag();
        assertTrue(app.visibleTexts().contains("小熊公仔"));
        // Handing the play to another user empties Ann's bag on the server; leave and come back
        // make the bag reload.
        prize.user = app.server.getUser(app.server.addUser("Bob", 5));
        app.leave();
        app.comeBack();
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_data).getVisibility());
        assertFalse(app.visibleTexts().contains("小熊公仔"));
        // An empty reload must drop the old rows and disable shipping, not keep the stale prize.
        assertFalse(app.view(R.id.tv_package).isClickable());

        // Giving the play back, then reloading, must hide the empty text again.
        prize.user = user;
        app.leave();
        app.comeBack();
        assertEquals(View.GONE, app.view(R.id.tv_no_data).getVisibility());
        assertTrue(app.visibleTexts().contains("小熊公仔"));
    }

    @Test
    public void aRowMissingAKeyNeitherCrashesTheBagNorCanBeSelected() throws Exception {
        Activity bag = openBag();
        boolean[] shippable = {false};
        // The first row has only `stat` and `playid` (no `uid`, `toyid`, `toy` and the rest); the
        // second row is complete.
        JSONArray rows = new JSONArray("[{\"stat\":\"1\",\"playid\":\"1\"},{\"stat\":\"1\",\"playid\":\"2\",\"uid\":\"1\","
                + "\"toyid\":\"1\",\"result\":\"1\",\"time\":\"t\",\"toy\":{\"name\":\"n\",\"thumbnail\":\"p\",\"exchange_coin\":\"5\"}}]");
        // Building the adapter must not throw on the incomplete row. The callback records whether
        // the ship button may be enabled.
        BagListRecyclerViewAdapter adapter = new BagListRecyclerViewAdapter(Glide.with((BagListActivity) bag), rows, null,
                canClick -> shippable[0] = canClick, null);
        assertTrue(shippable[0]);
        assertEquals(0, adapter.getSelectedItems().size());
        shippable[0] = false;
        // The second adapter class, from the `activities` package, takes the activity itself and
        // must handle the same rows.
        com.evnerex.wawaji_android.activities.BagListRecyclerViewAdapter older =
                new com.evnerex.wawaji_android.activities.BagListRecyclerViewAdapter(bag, rows, null, canClick -> shippable[0] = canClick);
        assertTrue(shippable[0]);
        assertEquals(0, older.getCheckedItems().size());
    }
}
