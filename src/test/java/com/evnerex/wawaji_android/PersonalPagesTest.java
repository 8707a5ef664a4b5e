/*
 * Drives the signed-in user's personal screens under Robolectric against the game server held by
 * AppRunner, and checks both what each screen shows and the server records it changes. Each test
 * gets a fresh AppRunner, clears the stored token and cached user info, creates Ann with 100 coins
 * and stores her token, so every screen that opens acts as her. Screens are reached by clicking
 * through the hall or by starting them directly with open. app.settle and app.click return the
 * activity then in front, and app.view and app.current read from that front activity, so a
 * reference to an earlier screen must be kept in a local to use it after another opens.
 */
package com.evnerex.wawaji_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evnerex.wawaji_android.activities.ChallengeActivity;
import com.evnerex.wawaji_android.activities.CoinChangeListActivity;
import com.evnerex.wawaji_android.activities.InputCodeActivity;
import com.evnerex.wawaji_android.activities.InviteActivity;
import com.evnerex.wawaji_android.activities.LikesActivity;
import com.evnerex.wawaji_android.activities.MailListActivity;
import com.evnerex.wawaji_android.activities.PersonalActivity;
import com.evnerex.wawaji_android.activities.PlayListActivity;
import com.evnerex.wawaji_android.utils.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import gameserver.GameServer;

/** The personal pages: the menu, coin history, likes, mailbox, play history with appeals, invite and invite code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w375dp-h667dp")
public class PersonalPagesTest {
    private AppRunner app;
    private String token;
    /**
     * Ann's record on the server; tests change its fields (likedBy, mails, trainid of her plays)
     * directly and read coin, mails and challenge back after app actions.
     */
    private GameServer.User user;

    @Before
    public void setUp() throws Exception {
        app = new AppRunner();
        // Both keys are cleared so no session from an earlier test is left over when Ann's token
        // is stored.
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "token");
        PreferenceHelper.remove(RuntimeEnvironment.getApplication(), "current_user_info");
        // addUser returns the token; the 100 starting coins are what the invite-code test adds its
        // 20-coin bonus to, giving 120.
        token = app.server.addUser("Ann", 100);
        user = app.server.getUser(token);
        // Only the token is stored, so the app has to fetch the user info itself on the next
        // launch or screen.
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Opens a screen as the app does, with no extras. */
    private Activity open(Class<? extends Activity> screen) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The screen is started from the application context, not an activity, which Android only
        // allows with FLAG_ACTIVITY_NEW_TASK.
        ctx.startActivity(new Intent(ctx, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return app.settle();
    }

    /**
     * Scrolls the list by far more than its content height so the last row is reached whatever the
     * row size, which is what makes the list ask for its next page.
     */
    private Activity scrollToEnd() throws Exception {
        ((RecyclerView) app.view(R.id.recycler)).scrollBy(0, 100000);
        return app.settle();
    }

    /**
     * Reads the footer row of the front screen; it throws if that screen has no footer view bound.
     */
    private String footer() {
        return ((TextView) app.current.findViewById(R.id.footer)).getText().toString();
    }

    @Test
    public void theHallHeaderOpensTheMenuWhoseRowsOpenTheirScreens() throws Exception {
        app.launchToHall();
        Activity personal = app.click(app.view(R.id.hall_header_user_name));
        assertTrue(personal instanceof PersonalActivity);
        // rows and screens are parallel arrays: the k-th menu row must open the k-th screen, so
        // reordering one without the other breaks the test.
        int[] rows = {R.id.more_entry_my_coins, R.id.more_entry_my_logs, R.id.more_entry_my_likes, R.id.more_entry_my_invite};
        Class<?>[] screens = {CoinChangeListActivity.class, PlayListActivity.class, LikesActivity.class, InviteActivity.class};
        for (int k = 0; k < rows.length; k++) {
            // Rows are looked up on the menu activity kept in personal, because after each click
            // the opened screen, not the menu, is app.current.
            assertEquals(screens[k], app.click(personal.findViewById(rows[k])).getClass());
        }
    }

    @Test
    public void coinHistoryLoadsTheNextPageAtTheEndAndThenSaysItIsTheEnd() throws Exception {
        // Adds 25 coin changes of 1 to 25 coins, so the newest entry reads +25 and the oldest +1.
        for (int k = 1; k <= 25; k++) app.server.changeCoin(user, k, "充值");
        open(CoinChangeListActivity.class);
        RecyclerView list = app.view(R.id.recycler);
        // 21 matches a first page of 20 entries plus the footer row, and the later 26 matches all
        // 25 entries plus the footer.
        assertEquals(21, list.getAdapter().getItemCount());
        assertTrue(app.visibleTexts().contains("+25"));
        scrollToEnd();
        assertEquals(26, list.getAdapter().getItemCount());
        // Jumping to the last entry shows the footer still in its loading text, and the oldest
        // change, +1, is now on screen.
        list.scrollToPosition(25);
        app.settle();
        assertEquals("加载中...", footer());
        assertTrue(app.visibleTexts().contains("+1"));
        // Scrolling away and back to the end asks once more; that request brings no entries and
        // switches the footer to its end-of-list text.
        list.scrollBy(0, -200);
        scrollToEnd();
        assertEquals("我是有底线的", footer());
        // The empty-data text stays hidden because the list has entries.
        assertEquals(View.GONE, app.view(R.id.tv_no_data).getVisibility());
    }

    @Test
    public void aPageThatFailsToLoadSaysSoInTheFooter() throws Exception {
        for (int k = 1; k <= 25; k++) app.server.changeCoin(user, k, "充值");
        open(CoinChangeListActivity.class);
        // The server stops after the first page has loaded, so only the request for the second
        // page fails and the footer shows its failure text.
        app.server.stop();
        scrollToEnd();
        assertEquals("加载更多失败", footer());
    }

    @Test
    public void likesReceivedListWhoLikedAndAnEmptyListSaysSo() throws Exception {
        open(LikesActivity.class);
        // With no likes on Ann's record, the screen shows its empty-data text.
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_data).getVisibility());

        // Bob's uid is put into Ann's likedBy map with a time text, and the screen is opened again
        // so it loads the changed record.
        user.likedBy.put(app.server.getUser(app.server.addUser("Bob", 5)).uid, "2026-12-01 10:00:00");
        open(LikesActivity.class);
        assertEquals(View.GONE, app.view(R.id.tv_no_data).getVisibility());
        assertTrue(app.visibleTexts().contains("Bob"));
        assertTrue(app.visibleTexts().contains("2026-12-01 10:00:00"));
    }

    @Test
    public void theHallMailIconOpensTheMailboxWhichReadsTheMails() throws Exception {
        user.mails.add(new GameServer.Mail("你的娃娃已发货"));
        app.launchToHall();
        assertTrue(app.click(app.view(R.id.hall_header_mail)) instanceof MailListActivity);
        assertTrue(app.visibleTexts().contains("你的娃娃已发货"));
        // Besides the mail added above, the list also shows a welcome mail that this test never
        // added.
        assertTrue(app.visibleTexts().contains("欢迎来到抓娃娃！"));
        // Opening the mailbox marks every mail on Ann's record as read, the added one included.
        assertTrue(user.mails.stream().allMatch(m -> m.read));
    }

    @Test
    public void anAppealWithATypedReasonIsSentAndShownInThePlayHistory() throws Exception {
        // With false as the last argument the play is not a catch, and its row shows the appeal
        // button.
        GameServer.Play play = app.server.addPlay(user, 1001, false);
        open(PlayListActivity.class);
        assertTrue(app.visibleTexts().contains("游戏编号:" + play.playid));
        assertTrue(app.click(app.view(R.id.challenge)) instanceof ChallengeActivity);
        // The appeal screen is kept in a local because the toast-and-finish checks below must read
        // this activity whatever is in front afterwards.
        Activity challenge = app.current;
        // With radio7 picked, a commit with an empty reason field is refused with a prompt toast
        // and sends nothing.
        app.view(R.id.radio7).performClick();
        app.click(app.view(R.id.commit));
        assertEquals("请输入申诉理由", ShadowToast.getTextOfLatestToast());
        ((EditText) app.view(R.id.reason)).setText("夹子松了");
        app.click(challenge.findViewById(R.id.commit));
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        assertTrue(challenge.isFinishing());
        // The server stores the typed text as the play's appeal, not the label of the picked
        // reason.
        assertEquals("夹子松了", play.challenge);

        Activity plays = open(PlayListActivity.class);
        // A freshly opened history shows the appealed label in place of the appeal button.
        assertEquals("已申诉", ((TextView) plays.findViewById(R.id.challenge)).getText().toString());
    }

    @Test
    public void anAppealWithNoReasonPickedSendsTheFirstAndTrainPlaysHaveNone() throws Exception {
        GameServer.Play play = app.server.addPlay(user, 1001, false);
        open(PlayListActivity.class);
        app.click(app.view(R.id.challenge));
        // Committing with no reason picked sends the first reason's text, which the server stores
        // as the appeal.
        app.click(app.view(R.id.commit));
        assertEquals("抓到了但显示未抓中", play.challenge);

        // Setting trainid on the server's play record makes its row hide the appeal button on the
        // next load.
        play.trainid = 2001;
        open(PlayListActivity.class);
        assertEquals(View.GONE, app.view(R.id.challenge).getVisibility());
    }

    @Test
    public void thePlayHistoryHidesItsEmptyTextWhenPlaysArriveOnResume() throws Exception {
        open(PlayListActivity.class);
        assertEquals(View.VISIBLE, app.view(R.id.tv_no_data).getVisibility());
        // The play is added while the history is open; leaving and coming back, with no new open,
        // must reload the list and hide the empty text.
        app.server.addPlay(user, 1002, true);
        app.leave();
        app.comeBack();
        assertEquals(View.GONE, app.view(R.id.tv_no_data).getVisibility());
        assertTrue(app.visibleTexts().contains("抓取成功"));
    }

    @Test
    public void theInviteScreenShowsTheCodeAndSharesTheInviteThroughWeChat() throws Exception {
        open(InviteActivity.class);
        String code = ((TextView) app.view(R.id.my_code)).getText().toString();
        assertFalse(code.isEmpty());
        // The invite-code entry is visible because Ann has not used a code yet.
        assertEquals(View.VISIBLE, app.view(R.id.invite_code).getVisibility());
        // Both share targets are checked the same way, one after the other.
        for (int target : new int[]{R.id.share_circle, R.id.share_friends}) {
            app.view(target).performClick();
            Intent wechat = null;
            // Sharing starts its activity asynchronously, so the loop idles the main looper and
            // polls every 20 ms for up to 3 seconds; getNextStartedActivity consumes the intent,
            // so the second target can't match the first one's. If nothing starts in time, wechat
            // stays null and the next line throws.
            for (long end = System.currentTimeMillis() + 3000; wechat == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                wechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Thread.sleep(20);
            }
            assertEquals("com.evnerex.wawaji_android.wxapi.WXEntryActivity", wechat.getComponent().getClassName());
            // 0 is the default passed to getIntExtra, so a missing wxapi_type extra fails the
            // check instead of passing.
            assertEquals(2, wechat.getIntExtra("wxapi_type", 0));
        }
    }

    @Test
    public void anInviteCodeGivesTheBonusOnceAndABadOrUsedCodeIsRefused() throws Exception {
        // Bob's code is read by opening the invite screen signed in as Bob, then Ann's token is
        // stored again before her own screen opens.
        String bob = app.server.addUser("Bob", 5);
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", bob);
        open(InviteActivity.class);
        String bobCode = ((TextView) app.view(R.id.my_code)).getText().toString();
        PreferenceHelper.putString(RuntimeEnvironment.getApplication(), "token", token);
        open(InviteActivity.class);
        Activity input = app.click(app.view(R.id.invite_code));
        assertTrue(input instanceof InputCodeActivity);
        ((EditText) app.view(R.id.et_input)).setText("NOSUCH");
        // An unknown code is refused with a toast, and the input screen stays open for another
        // try.
        app.click(app.view(R.id.commit));
        assertEquals("无效的邀请码", ShadowToast.getTextOfLatestToast());
        assertFalse(input.isFinishing());
        ((EditText) app.view(R.id.et_input)).setText(bobCode);
        app.click(app.view(R.id.commit));
        // A valid code pays both sides: Ann goes from 100 to 120 and Bob from 5 to 25.
        assertEquals("邀请成功！已获取20个娃娃币！", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isFinishing());
        assertEquals(120, user.coin);
        assertEquals(25, app.server.getUser(bob).coin);

        open(InviteActivity.class);
        // After a code is used, the entry becomes INVISIBLE, so it keeps its space but cannot be
        // tapped.
        assertEquals(View.INVISIBLE, app.view(R.id.invite_code).getVisibility());
        // Opening the input screen directly gets past the hidden entry, and the server still
        // refuses a second use of the code, leaving Ann at 120.
        open(InputCodeActivity.class);
        ((EditText) app.view(R.id.et_input)).setText(bobCode);
        app.click(app.view(R.id.commit));
        assertEquals("无效的邀请码", ShadowToast.getTextOfLatestToast());
        assertEquals(120, user.coin);
    }
}
