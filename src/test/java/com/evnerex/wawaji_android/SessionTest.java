package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.activities.LoginActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rest of the session: WeChat missing, login errors, the session start, the app update, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class SessionTest {
    /**
     * Preferences written through this application are the ones the tests clear, seed and read
     * back.
     */
    private final Application ctx = RuntimeEnvironment.getApplication();
    private AppRunner app;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Clearing both keys means every test starts signed out unless it stores a token itself,
        // because a token left by an earlier test would skip the login screen.
        PreferenceHelper.remove(ctx, "token");
        PreferenceHelper.remove(ctx, "current_user_info");
    }

    @After
    public void tearDown() {
        // The field always points at the latest runner, so a test that replaced it mid-way still
        // has its last one stopped here.
        app.stop();
        WXAPIFactory.setInstalled(true);
    }

    /**
     * Returns the stored token, and the asserts compare it with "" to show that a logout emptied
     * it.
     */
    private String token() {
        return PreferenceHelper.getString(ctx, "token");
    }

    @Test
    public void withoutWeChatTheIconOnlyTellsSo() throws Exception {
        WXAPIFactory.setInstalled(false);
        app.launch();
        app.view(R.id.login_wechat_button).performClick();
        assertTrue(app.settle() instanceof LoginActivity);
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        // The request log is searched by path, so the test fails if even one users/wxregister call
        // left the app.
        assertFalse(app.server.getRequests().stream().anyMatch(r -> "users/wxregister".equals(r.get("path"))));
    }

    @Test
    public void aFailedLoginShowsTheToastAndTheLoginScreen() throws Exception {
        PreferenceHelper.putString(ctx, "token", app.server.addUser("Ann", 5));
        // failAnswers makes users/login answer with errcode 2002, which must clear the token and
        // show the login screen with its toast.
        app.server.failAnswers("users/login", 2002);
        assertTrue(app.launch() instanceof LoginActivity);
        assertEquals("登录失败，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", token());

        // The check runs twice on a fresh runner: first with login answering -1, then with the
        // server stopped. Both passes must end on the login screen with the network-error toast
        // and an empty token.
        for (boolean stopped : new boolean[]{false, true}) {
            app.stop();
            app = new AppRunner();
            // Toasts are recorded statically, so without a reset the check below could match the
            // toast from the pass before.
            ShadowToast.reset();
            PreferenceHelper.putString(ctx, "token", app.server.addUser("Ann", 5));
            if (stopped) {
                app.server.stop();
            } else {
                app.server.failAnswers("users/login", -1);
            }
            // Five retries at 1.5 s come to about 7.5 s before the failure reaches the app, and
            // the 10000 ms settle covers that. An answer of -1 comes back at once, so 500 ms is
            // enough.
            app.launch();
            // The HTTP client retries a refused connection five times, 1.5 s apart.
            assertTrue(app.settle(stopped ? 10000 : 500) instanceof LoginActivity);
            assertEquals("网络请求失败", ShadowToast.getTextOfLatestToast());
            assertEquals("", token());
        }
    }

    @Test
    public void errcode1001OnAnyAnswerLogsOut() throws Exception {
        PreferenceHelper.putString(ctx, "token", app.server.addUser("Ann", 5));
        // Only the mailbox request fails, with errcode 1001, yet both the token and the cached
        // user must be gone. This errcode signs out whichever request carries it.
        app.server.failAnswers("users/mailbox", 1001);
        assertTrue(app.launch() instanceof LoginActivity);
        assertEquals("", token());
        assertEquals("", PreferenceHelper.getString(ctx, "current_user_info"));
    }

    @Test
    public void theSessionSetsThePushAliasAndTheLiveLoginSoRoomsCanBeJoined() throws Exception {
        for (String name : new String[]{"Ann", "Bob"}) {
            if (name.equals("Bob")) {
                // Bob's session starts in a new process.
                app.stop();
                app = new AppRunner();
            }
            String token = app.server.addUser(name, 50);
            PreferenceHelper.putString(ctx, "token", token);
            app.launch();
            String uid = "" + app.server.getUser(token).uid;
            // The login answer may take longer than one settle while the first session's screens run.
            for (int n = 0; n < 30 && !uid.equals(alias()); n++) {
                // The wait is bounded at 30 settles of 100 ms, about 3 s. After that the assert
                // below reports whatever alias was set.
                app.settle(100);
            }
            assertEquals(uid, alias());
            assertEquals(uid, ILiveLoginManager.getInstance().getMyUserId());
        }
        // Tapping a room listed in the hall opens the game screen, and isInRoom shows that the
        // second session's live login was enough to join it.
        clickText("小熊公仔");
        assertTrue(app.settle() instanceof GameActivity);
        assertTrue(ILVLiveManager.getInstance().isInRoom());
    }

    @Test
    public void confirmingTheUpdateHandsTheMatchingArchiveToTheInstaller() throws Exception {
        PreferenceHelper.putString(ctx, "token", app.server.addUser("Cy", 5));
        // Robolectric's installed app has no signer and reads no archive: give both the same one.
        PackageInfo installed = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName());
        // The installed app and the archive share one signature array, so the archive counts as
        // matching.
        installed.signatures = new Signature[]{new Signature("c0ffee")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = installed.packageName;
        archive.signatures = installed.signatures;
        // The archive info is registered at the path the download is expected to land on, and the
        // final length check reads that same file.
        File apk = new File(ctx.getExternalFilesDir("download"), "wawaji.apk");
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        // The build's resources file is served as the download body. Only its size is compared at
        // the end, so its content does not matter.
        app.server.putFile("files/wawaji.apk", Files.readAllBytes(Paths.get("target/resources.ap_")));
        app.server.setLatestVersion(2, app.server.getBaseUrl() + "files/wawaji.apk");
        app.launch();
        // The update prompt is picked as the showing dialog that has a standard message view,
        // since the latest dialog may be another one shown at launch.
        AlertDialog update = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(android.R.id.message) != null).findFirst().get();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the progress dialog exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);

        Intent install = null;
        // Polls up to 250 times with 20 ms sleeps, about 5 s, because the download runs while the
        // test thread waits and only its result is posted back. Each idle lets that post run.
        for (int n = 0; n < 250 && install == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(ctx).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(install);
        // The progress dialog must already be closed when the installer is started.
        assertFalse(progress.isShowing());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The archive reaches the installer as a content URI under the app's provider authority,
        // not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.evnerex.wawaji_android.providers", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Equal lengths show the whole served body was written to the expected file.
        assertEquals(Files.size(Paths.get("target/resources.ap_")), apk.length());
    }

    @Test
    public void logoutFromTheMoreTabAsksFirst() throws Exception {
        PreferenceHelper.putString(ctx, "token", app.server.addUser("Di", 5));
        app.launch();
        ((BottomNavigationBar) app.view(R.id.navigation)).selectTab(4);
        app.settle();
        app.view(R.id.more_entry_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        // Cancelling must leave the main screen and the token in place.
        assertFalse(token().isEmpty());

        app.view(R.id.more_entry_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(app.settle() instanceof LoginActivity);
        assertEquals("", token());
        assertEquals("", PreferenceHelper.getString(ctx, "current_user_info"));

        // A new runner must still start at login, which shows that the cleared token stayed
        // cleared.
        app.stop();
        app = new AppRunner();
        assertTrue(app.launch() instanceof LoginActivity);
    }

    @Test
    public void aSecondWeChatSignInAfterLogoutReachesTheSameUser() throws Exception {
        // No token is stored, so launch lands on the login screen.
        app.launch();
        app.view(R.id.login_wechat_button).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        String first = token();
        ((BottomNavigationBar) app.view(R.id.navigation)).selectTab(4);
        app.settle();
        app.view(R.id.more_entry_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertTrue(app.settle() instanceof LoginActivity);
        app.view(R.id.login_wechat_button).performClick();
        assertTrue(app.settle() instanceof MainActivity);
        assertEquals(first, token());
    }

    /**
     * Reads the alias from the push_stand_in preferences, or null when it was never set.
     */
    private String alias() {
        return ctx.getSharedPreferences("push_stand_in", 0).getString("alias", null);
    }

    /** Clicks the clickable view around the text that the current screen shows. */
    private void clickText(String text) {
        // Searches the current screen's whole view tree. When the text is absent, find returns
        // null and the loop below throws.
        View view = find(app.current.getWindow().getDecorView(), text);
        // The matched text can sit inside a row that owns the listener, so parents are climbed
        // until one has a listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Searches depth first, and the first match in child order wins. Only shown text views count,
     * so copies of the text on hidden pages are skipped.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
