/*
 * Checks the More tab's rows, switches and feedback form, and the web page screens they open, on
 * the main screen launched against the runner's server. Each test clears the sign-in and sound
 * preferences and stores a fresh user's token; openMore then launches the app and selects tab 4.
 * The web tests reach the platform WebView inside each page's webview container and use its
 * Robolectric shadow. Through the shadow they read loaded URLs, feed titles and history, and call
 * the page's link handler directly.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.evnerex.wawaji_android.activities.FeedbackActivity;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.activities.PromotionActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

import vn.luongvo.widget.iosswitchview.SwitchView;

/** The More tab (pages, feedback, sound switches) and the web page screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class MoreWebTest {
    /**
     * The query the app appends to the page URLs it loads; expected URLs are built as page URL
     * plus this constant.
     */
    private static final String QUERY = "?appid=com.evnerex.wawaji_android&appver=1";
    private AppRunner app;
    private String token;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Clears the sign-in and both sound preferences, so the switches start from their
        // defaults.
        for (String key : new String[] {"token", "current_user_info", "sound_effect", "enable_music"}) {
            PreferenceHelper.remove(RuntimeEnvironment.getApplication(), key);
        }
        token = app.server.addUser("Ann", 50);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private Activity openMore() throws Exception {
        Activity main = app.launch();
        ((BottomNavigationBar) main.findViewById(R.id.navigation)).selectTab(4);
        app.settle(300);
        return main;
    }

    private static SwitchView switchIn(Activity main, int entry) {
        // Each switch row is its own entry with an inner entry_switch, so the search starts from
        // that row's id to pick the right switch.
        return main.findViewById(entry).findViewById(R.id.entry_switch);
    }

    /** Robolectric's engine behind the X5 stand-in's view. */
    private static ShadowWebView engine(View x5) {
        // The webview container's first child is the platform WebView; this returns its shadow,
        // which records URLs, history and the set clients.
        return shadowOf((android.webkit.WebView) ((ViewGroup) x5).getChildAt(0));
    }

    private static String header(Activity page) {
        return ((TextView) page.findViewById(R.id.header)).getText().toString();
    }

    @Test
    public void theHelpAndAboutRowsOpenTheirPagesWithTheCommonQuery() throws Exception {
        Activity main = openMore();
        main.findViewById(R.id.more_entry_help).performClick();
        Activity help = app.settle(300);
        assertEquals("https://h5.app.example/questions.html" + QUERY, engine(help.findViewById(R.id.webview)).getLastLoadedUrl());
        main.findViewById(R.id.more_entry_about).performClick();
        Activity about = app.settle(300);
        assertEquals("https://h5.app.example/about.html" + QUERY, engine(about.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theSwitchesStoreSoundAndMusicAndShowTheStoredState() throws Exception {
        Activity main = openMore();
        // With no stored value, the sound switch starts on.
        assertTrue(switchIn(main, R.id.more_switch_sound_effects).isChecked());
        switchIn(main, R.id.more_switch_sound_effects).performClick();
        switchIn(main, R.id.more_switch_music).performClick();
        // Each tap stores the new state as the strings "false" or "true".
        assertEquals("false", PreferenceHelper.getString(main, "sound_effect"));
        assertEquals("false", PreferenceHelper.getString(main, "enable_music"));
        switchIn(main, R.id.more_switch_sound_effects).performClick();
        assertEquals("true", PreferenceHelper.getString(main, "sound_effect"));

        // A new runner keeps the application's preferences but has its own server, so a new user's
        // token is stored before the relaunch. The switches then show the stored true and false.
        app.stop();
        app = new AppRunner();
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", app.server.addUser("Ann", 50));
        main = openMore();
        assertTrue(switchIn(main, R.id.more_switch_sound_effects).isChecked());
        assertFalse(switchIn(main, R.id.more_switch_music).isChecked());
    }

    @Test
    public void feedbackSendsTheTextAndClosesButEmptyTextSendsNothing() throws Exception {
        openMore().findViewById(R.id.more_entry_service).performClick();
        Activity feedback = app.settle(300);
        assertTrue(feedback instanceof FeedbackActivity);
        // With the text box empty, the tap only shows a toast; the check below finds no feedback
        // request on the server.
        feedback.findViewById(R.id.commit).performClick();
        app.settle(300);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertTrue(app.server.getRequests().stream().noneMatch(r -> "challenges/add".equals(r.get("path"))));

        ((EditText) feedback.findViewById(R.id.et_question)).setText("摇杆有点慢");
        feedback.findViewById(R.id.commit).performClick();
        app.settle(500);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        // A successful send shows the toast, finishes the form and adds the text to the user's
        // feedback list on the server.
        assertTrue(feedback.isFinishing());
        assertEquals(Collections.singletonList("摇杆有点慢"), app.server.getUser(token).feedback);
    }

    @Test
    public void aWebPageTakesItsTitleKeepsWebLinksAndBackWalksTheHistory() throws Exception {
        openMore().findViewById(R.id.more_entry_about).performClick();
        Activity page = app.settle(300);
        // The header shows the loading text until the page reports its title through the chrome
        // client.
        assertEquals("加载中...", header(page));
        android.webkit.WebView view = (android.webkit.WebView) ((ViewGroup) page.findViewById(R.id.webview)).getChildAt(0);
        ShadowWebView engine = shadowOf(view);
        // The shadow keeps history only as entries are pushed, so the loaded page is added by hand
        // to form the first entry.
        engine.pushEntryToHistory(engine.getLastLoadedUrl());
        engine.getWebChromeClient().onReceivedTitle(view, "关于我们");
        assertEquals("关于我们", header(page));

        // A tel: link is handled (true) without being loaded, so the last loaded URL stays the
        // about page.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "tel:10086"));
        assertEquals("https://h5.app.example/about.html" + QUERY, engine.getLastLoadedUrl());
        // A web link is handled too, but it is loaded in the same view rather than in another
        // screen.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "https://h5.app.example/team.html"));
        assertEquals("https://h5.app.example/team.html", engine.getLastLoadedUrl());
        engine.pushEntryToHistory("https://h5.app.example/team.html");

        // With two history entries, the back arrow goes back in the web view and keeps the page
        // open. The second tap finishes the page without starting any activity.
        page.findViewById(R.id.back_arrow).performClick();
        assertEquals(1, engine.getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.findViewById(R.id.back_arrow).performClick();
        assertTrue(page.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void atTheFirstPageOfANotificationBackOpensTheMainScreen() throws Exception {
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK. The
        // notification extra marks the page as opened from a notification.
        RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                PromotionActivity.class).putExtra("url", "https://h5.app.example/news.html")
                .putExtra("notification", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity page = app.settle(300);
        assertEquals("https://h5.app.example/news.html", engine(page.findViewById(R.id.webview)).getLastLoadedUrl());
        // A back key on the first page of such a screen finishes it, and settle then returns the
        // main screen it started.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
        assertTrue(app.settle() instanceof MainActivity);
    }

    @Test
    public void theToyDescriptionTabShowsTheToyPageAndKeepsLinksInIt() throws Exception {
        Activity main = app.launch();
        View room = main.findViewById(R.id.room_list);
        ((android.support.v7.widget.RecyclerView) room).findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity game = app.settle();
        View x5 = game.findViewById(R.id.game_bottom_container).findViewById(R.id.webview);
        ShadowWebView engine = engine(x5);
        // The game screen's bottom container holds the toy page, loaded with the common query.
        assertEquals("https://h5.clawgame.example/toys/view/1" + QUERY, engine.getLastLoadedUrl());
        android.webkit.WebView view = (android.webkit.WebView) ((ViewGroup) x5).getChildAt(0);
        // Links inside the toy page are handled and loaded in the same view.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(view, "https://h5.clawgame.example/toys/more"));
        assertEquals("https://h5.clawgame.example/toys/more", engine.getLastLoadedUrl());
    }
}
