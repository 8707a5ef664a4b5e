/*
 * Robolectric tests of ApiClient and PreferenceHelper, run against the GameServer that AppRunner
 * starts in setUp and stops in tearDown. Each test writes preferences directly, makes one call or
 * read, and then lets AppRunner.settle run the main looper. That way the server's answer, and any
 * activity it starts, has arrived before the asserts run.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.loopj.android.http.RequestParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The rules that every API call rests on: the common fields, the stored preferences and the logout on a dead session. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    /**
     * A fresh runner for each test, so server state and the wawaji.api setting never carry over
     * between tests.
     */
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void everyCallCarriesTheDeviceAppAndTokenFields() throws Exception {
        // The token that addUser returns is stored under the preference key ApiClient reads, so
        // the call goes out as that user.
        String token = app.server.addUser("Eve", 9);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        ApiClient.post("users/coin", new RequestParams(), new ApiResponseHandler());
        // A wait of at least one second, so settle also waits until the request has left the
        // one-thread pool and been answered.
        app.settle(1000);
        // The first request the server recorded. String.valueOf lets the checks compare values
        // that the server may have parsed as something other than text.
        Map<?, ?> params = (Map<?, ?>) app.server.getRequests().get(0).get("params");
        assertEquals("2", String.valueOf(params.get("devtype")));
        assertEquals("com.evnerex.wawaji_android", params.get("appid"));
        assertEquals(ApiClient.getAppVersion(RuntimeEnvironment.getApplication()), String.valueOf(params.get("appver")));
        assertEquals(token, params.get("token"));
    }

    @Test
    public void aDeadSessionOnAnyCallLogsOut() throws Exception {
        // No user on the server has this token, so the call is answered as a dead session.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", "expired");
        ApiClient.post("users/coin", new RequestParams(), new ApiResponseHandler());
        // The logout shows in two ways: LoginActivity is now in front, and the stored token has
        // been cleared.
        assertTrue(app.settle(1000) instanceof LoginActivity);
        assertEquals("", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "token"));
    }

    @Test
    public void preferencesReadNumbersAndFlagsAsTextAndDropABrokenUser() throws Exception {
        PreferenceHelper.putInt(RuntimeEnvironment.getApplication(), "current_room_id", 1001);
        PreferenceHelper.putBoolean(RuntimeEnvironment.getApplication(), "sound_effect", false);
        assertEquals("1001", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "current_room_id"));
        assertEquals("false", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "sound_effect"));

        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", "t");
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "current_user_info", "{broken");
        // Unparseable JSON gives null rather than throwing, and the broken user still causes a
        // logout. The settle is shorter than a second, so it does not wait on the request pool.
        assertEquals(null, PreferenceHelper.getJson(RuntimeEnvironment.getApplication(), "current_user_info"));
        assertTrue(app.settle(200) instanceof LoginActivity);
        assertEquals("", PreferenceHelper.getString(RuntimeEnvironment.getApplication(), "token"));
    }
}
