package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.json.JSONObject;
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
import java.util.stream.Collectors;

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
        // With guest login switched off on the server, the same screen must hide the guest button.
        app.server.setGuestLogin(false);
        app.launch();
        assertEquals(View.GONE, app.view(R.id.guest).getVisibility());
    }

    @Test
    public void guestSignInStoresTheTokenAndOpensTheHall() throws Exception {
        app.launch();
        app.view(R.id.guest).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        // The user is looked up by the token the guest sign-in stored, which ties the hall's name
        // and coins to the server's record.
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
        // The request log must hold a wxregister call that carries a code parameter.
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
        // The bonus amount is not fixed, so the test checks only that the balance rose above 5 and
        // then expects the hall to show the server's value.
        assertTrue(coin > 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        app.settle();
        assertEquals("" + coin, ((TextView) app.view(R.id.hall_header_coin_count)).getText().toString());
    }

    @Test
    public void anOutdatedVersionOffersTheUpdateAndReportsAFailedDownload() throws Exception {
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser("Cy", 5));
        // No file is put at files/wawaji.apk here, unlike in the installer test, so the download
        // fails.
        app.server.setLatestVersion(2, app.server.getBaseUrl() + "files/wawaji.apk");
        app.launch();
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(android.R.id.message) != null).findFirst().get();
        assertEquals("检测到新版本，是否更新？", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDeviceInfoIsUploadedOnce() throws Exception {
        // Clearing UPLOADED makes this launch count as the first one.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "UPLOADED");
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser("Di", 5));
        app.launch();
        assertEquals(1, deviceUploads().size());
        // The upload's screen_info must contain an x750 key.
        assertTrue(new JSONObject(deviceUploads().get(0)).getJSONObject("screen_info").has("x750"));
        assertEquals("true", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "UPLOADED"));

        app.stop();
        app = new AppRunner();
        // deviceUploads reads the new runner's server, so 0 means the stored UPLOADED flag skipped
        // the upload.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser("Di", 5));
        app.launch();
        assertEquals(0, deviceUploads().size());
    }

    private List<String> deviceUploads() {
        // Device uploads arrive as crash logs marked with errcode 1000, and errdetail holds the
        // uploaded JSON.
        return app.server.getCrashLogs().stream().filter(log -> "1000".equals(String.valueOf(log.get("errcode"))))
                .map(log -> String.valueOf(log.get("errdetail"))).collect(Collectors.toList());
    }
}
