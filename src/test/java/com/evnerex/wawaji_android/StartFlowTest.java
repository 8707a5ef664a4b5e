package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/** The start: launcher, login (guest and WeChat), the stored token, the main screen's hall and the daily bonus. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class StartFlowTest {
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // PreferenceHelper keeps its store in a static field across tests.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String token() {
        return PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "token");
    }

    @Test
    public void withoutTokenTheLoginScreenOffersGuestSignInAsSystemInitSays() throws Exception {
        assertTrue(app.launch() instanceof LoginActivity);
        assertEquals(View.VISIBLE, app.view(R.id.guest).getVisibility());

        app.stop();
        app = new AppRunner();
        app.server.setGuestLogin(false);
        app.launch();
        assertEquals(View.GONE, app.view(R.id.guest).getVisibility());
    }

    @Test
    public void guestSignInStoresTheTokenAndOpensTheHall() throws Exception {
        app.launch();
        app.view(R.id.guest).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        GameServer.User user = app.server.getUser(token());
        assertEquals(user.name, ((TextView) app.view(R.id.hall_header_user_name)).getText().toString());
        assertEquals("" + user.coin, ((TextView) app.view(R.id.hall_header_coin_count)).getText().toString());
    }

    @Test
    public void wechatSignInComesBackThroughTheEntryActivity() throws Exception {
        app.launch();
        app.view(R.id.login_wechat_button).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        assertNotEquals("", token());
        assertTrue(app.server.getRequests().stream().anyMatch(r -> "users/wxregister".equals(r.get("path"))
                && !"".equals(String.valueOf(((java.util.Map<?, ?>) r.get("params")).get("code")))));
    }

    @Test
    public void aStoredTokenOpensTheHallWithItsRooms() throws Exception {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser("Ann", 77));
        assertTrue(app.launch() instanceof MainActivity);
        assertEquals("Ann", ((TextView) app.view(R.id.hall_header_user_name)).getText().toString());
        assertEquals("77", ((TextView) app.view(R.id.hall_header_coin_count)).getText().toString());
        assertTrue(app.visibleTexts().contains("小熊公仔"));
    }

    @Test
    public void aTokenTheServerRefusesLogsOut() throws Exception {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", "stale");
        assertTrue(app.launch() instanceof LoginActivity);
        assertEquals("", token());
    }

    @Test
    public void theDailyBonusAddsCoinsToTheHall() throws Exception {
        String token = app.server.addUser("Bob", 5);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        app.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.commit).performClick();
        app.settle();
        int coin = app.server.getUser(token).coin;
        assertTrue(coin > 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        app.settle();
        assertEquals("" + coin, ((TextView) app.view(R.id.hall_header_coin_count)).getText().toString());
    }
}
