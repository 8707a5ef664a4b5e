/*
 * Runs one claw-machine room with a time limit: it loads the room with rooms/getinfo, binds
 * WsService for claw commands through its GameBinder, and joins the room's live video and chat
 * through LiveHandler. After the user taps start, EventBus events from the game side drive each
 * run in order: queue status, game start, play id, connect, play time, then a catch result for
 * every grab. While GamePlayPanel reports time left, each catch result starts another round;
 * otherwise the run is recorded and the room is freed. The fields playing, hasLiveUser,
 * waitingForResult and the start label together decide whether start may be tapped. The coin
 * balance is kept in the ticker's tag and mirrored into the stored user info.
 */
package com.evnerex.wawaji_android.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.robinhood.ticker.TickerView;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.GameAvatarRecyclerViewAdapter;
import com.evnerex.wawaji_android.activities.adapters.LimitPagerAdapter;
import com.evnerex.wawaji_android.activities.components.CatchCountView;
import com.evnerex.wawaji_android.activities.components.CoinCountController;
import com.evnerex.wawaji_android.activities.components.DanmuController;
import com.evnerex.wawaji_android.activities.components.DanmuInputDialog;
import com.evnerex.wawaji_android.activities.components.GamePlayPanel;
import com.evnerex.wawaji_android.activities.components.NoCoinDialog;
import com.evnerex.wawaji_android.activities.components.SimilarToysView;
import com.evnerex.wawaji_android.activities.components.WinLogPagerController;
import com.evnerex.wawaji_android.activities.callbacks.ActivityCallback;
import com.evnerex.wawaji_android.events.CatchableEvent;
import com.evnerex.wawaji_android.events.CoinChangedEvent;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.GlideUtils;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.SoundPlayer;
import com.evnerex.wawaji_android.game.events.CatchResultEvent;
import com.evnerex.wawaji_android.game.events.GameStartEvent;
import com.evnerex.wawaji_android.game.events.GameStopEvent;
import com.evnerex.wawaji_android.game.events.PlayErrorEvent;
import com.evnerex.wawaji_android.game.events.PlayIdEvent;
import com.evnerex.wawaji_android.game.events.PlayReadyEvent;
import com.evnerex.wawaji_android.game.events.PlayTimeEvent;
import com.evnerex.wawaji_android.game.events.QueueLostEvent;
import com.evnerex.wawaji_android.game.events.QueueStatusEvent;
import com.evnerex.wawaji_android.game.events.RoomFreeEvent;
import com.evnerex.wawaji_android.game.events.ConnectRoomEvent;
import com.evnerex.wawaji_android.game.util.DataReporter;
import com.evnerex.wawaji_android.game.util.ToastUtil;
import com.evnerex.wawaji_android.game.live.LiveEventListener;
import com.evnerex.wawaji_android.game.live.LiveHandler;
import com.evnerex.wawaji_android.game.live.LiveException;
import com.evnerex.wawaji_android.game.services.WsService;
import com.evnerex.wawaji_android.jpush.LocalBroadcastHelper;
import com.evnerex.wawaji_android.jpush.MessageReceiver;
import com.evnerex.wawaji_android.recharge.LuckyRechargeDialog;
import com.evnerex.wawaji_android.recharge.RechargeDialog;
import com.evnerex.wawaji_android.views.CustomViewPager;
import com.evnerex.wawaji_android.views.MyTabLayout;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import com.tencent.TIMMessagePriority;
import com.tencent.livesdk.ILVText;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for its own buttons and receives live-video callbacks
 * through LiveEventListener, so state changes arrive from clicks, the live layer, controller
 * listeners and EventBus.
 */
public class TimeLimitActivity extends BaseActivity implements View.OnClickListener,ActivityCallback,
LiveEventListener
{
    private String toyId;
    private TextView roomTitleText, roomIdText, startGameText;
    private View progressView, backButton, gameStartButton, imgGo, imgNice, avatarWrapper, anotherRoomButton;
    private ImageView catchingImage, avatarImage, danmuButton;
    private TextView costText, userNameText;
    private TickerView coinTicker;
    private AppBarLayout appBar;
    private View videoLoading, videoLoadFail;
    private RecyclerView avatarRecycler;
    private MediaPlayer bgMusicPlayer;
    private RequestManager requestManager;
    private SoundPlayer soundPlayer;
    private ImageView costIcon;
    private Animator swingAnimator;
    private GameAvatarRecyclerViewAdapter avatarAdapter;
    private DanmuController danmuController;
    private WinLogPagerController winLogPager;
    private String toyName;
    private GamePlayPanel gamePlayPanel;
    private CatchCountView catchCountView;
    private SimilarToysView similarToysView;
    private CoinCountController coinCountController;
    /**
     * Tip text from the room's uncatchable_tips, shown by showUncatchableDialog when catchable is
     * false.
     */
    private  String catchableTips = "";
    /**
     * Set once by reportLeaveRoom, so quitRoom is sent at most once; isChatConnected also reads
     * it.
     */
    private boolean leftRoom = false;
    /**
     * Latest id from PlayIdEvent; rooms/connect and rooms/catching send it, and it stays empty
     * until the first PlayIdEvent.
     */
    private String playId = "";
    /**
     * Play id recorded with the catch count when a run ends; see the PlayIdEvent handler for when
     * it is frozen.
     */
    private String pendingPlayId = "";
    /**
     * Cost per play as the server's string; tryStartGame parses it as an integer and the cost
     * label shows it.
     */
    private String cost;
    private String userName = "";
    private JSONArray winLog;
    /**
     * Id of the looping countdown sound, -1 until it first plays; onPause, onResume and the catch
     * paths pass it to soundPlayer.
     */
    private int countdownSoundId = -1;
    /**
     * True from ConnectRoomEvent until endPlaying, a 4004 PlayErrorEvent, a not-ready
     * PlayReadyEvent or another user going live clears it; it blocks leaving rooms and switching
     * toys.
     */
    private boolean playing = false;
    private AnimationSet animationSet;
    /**
     * True while another player is on the machine; onFirstFrame and onStreamStopped use it to
     * decide whether start is enabled.
     */
    private boolean hasLiveUser = false;
    private MessageReceiver messageReceiver;
    /**
     * Id of the looping catching sound, kept so CatchResultEvent and the lifecycle methods can
     * stop, pause or resume it.
     */
    private int catchingSoundId = -1;
    /**
     * Stays 0 until rooms/getinfo succeeds; leaving, chat messages and the round and free requests
     * all use it.
     */
    private int roomId;
    /**
     * Starts true, is set true again by tryStartGame and is cleared by the first catch result. It
     * gates pendingPlayId updates and the ready sound.
     */
    private boolean waitingForResult = true;
    /**
     * Posted on avatarRecycler by startTimeoutTimer and removed when a catch result arrives.
     */
    private Runnable timeoutRunnable;
    private String thumbnailUrl;
    private String thumbnailUrl2;
    private LiveHandler chatClient;
    private String avatarUrl = "";
    /**
     * Null until WsService connects and again after it disconnects.
     */
    private WsService.GameBinder wsBinder;

    /**
     * Static flag, true from onCreate until the end of onDestroy, so other classes can tell
     * whether this room screen exists.
     */
    public static boolean active;
    /**
     * Play id whose catch report the server accepted; reportCatch skips a second report for the
     * same id.
     */
    private String lastCatchPlayId = "";
    /**
     * Seconds-or-units value from the toy's time_limit, passed straight to
     * GamePlayPanel.setTimeLimit.
     */
    private int timeLimit;

    /**
     * Static flag mirroring the resumed state: set in onResume and cleared in onPause.
     */
    public static boolean resumed;
    /**
     * Whether the user may start; it comes from room info and later from CatchableEvent.
     */
    private boolean catchable;

    /**
     * The steps run in a fixed order: initViews builds the views and controllers, loadRoomInfo
     * writes to the coin ticker, and initListeners attaches to controllers created in initViews.
     * EventBus registers only after the views it updates exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.activity_time_limit);
        requestManager = Glide.with(this);
        // The endpoints listener only reveals the avatar when another player is already known to
        // be live; it ignores the event type and ids.
        chatClient = new LiveHandler(null, new LiveHandler.EndpointsListener() {
            @Override
            public void onEndpointsUpdate(int event, String[] ids) {
                if (hasLiveUser) {
                    avatarImage.setVisibility(View.VISIBLE);
                }
            }
        });
        // This is only the first toy id: the success handler of rooms/getinfo replaces it with the
        // server's toyid.
        toyId = this.getIntent().getStringExtra("toyid");
        this.getWindow().getDecorView().setSystemUiVisibility(5894);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Pop-in animation shared by the GO and NICE images: one scale from 0 to 1.1 over 120 ms
        // and one from 1.1 to 1.0 over 20 ms, both pivoting on the view's own centre (pivot type 1
        // with 0.5 and 0.5).
        this.animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0F, 1.1F, 0.0F, 1.1F, 1, 0.5F, 1, 0.5F);
        scaleAnimation.setDuration(120L);
        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.1F, 1.0F, 1.1F, 1.0F, 1, 0.5F, 1, 0.5F);
        scaleAnimation2.setDuration(20L);
        this.animationSet.addAnimation(scaleAnimation);
        this.animationSet.addAnimation(scaleAnimation2);
        this.initViews();
        this.loadRoomInfo();
        this.initListeners();
        EventBus.getDefault().register(this);
        // Background music loops unless the stored preference is the string false, and onPause and
        // onResume pause and restart it.
        if (!PreferenceHelper.getString(this, "enable_music").equals("false")) {
            bgMusicPlayer = MediaPlayer.create(this, R.raw.bgmusic);
            bgMusicPlayer.setLooping(true);
            bgMusicPlayer.start();
        }

        // soundPlayer stays null when sound effects are turned off, which is why every sound call
        // first checks it for null.
        if (!PreferenceHelper.getString(this, "sound_effect").equals("false")) {
            soundPlayer = new SoundPlayer(this);
        }
        registerMessageReceiver();
    }

    /**
     * Listens for local broadcasts with the MESSAGE_RECEIVED action and turns only those whose
     * extra JSON has msg_type winshare into a normal-priority danmu. Empty JSON is ignored, and
     * extra text that is not JSON is caught and printed. onDestroy unregisters the receiver.
     */
    public void registerMessageReceiver() {
        messageReceiver = new MessageReceiver() {
            @Override
            public void onMessage(String title, String extra) {
                try {
                    JSONObject json = new JSONObject(extra);
                    if (json.length() > 0) {
                        if (json.has("msg_type") && "winshare".equals(json.getString("msg_type"))) {
                            danmuController.addDanmu(title, TIMMessagePriority.Normal);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction("com.evnerex.wawaji_android.MESSAGE_RECEIVED_ACTION");
        LocalBroadcastHelper.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    /**
     * Holds the WsService binder: loadRoomInfo binds it, onDestroy unbinds it, and
     * onServiceDisconnected nulls wsBinder so the null checks in the catch handlers skip claw
     * commands.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            wsBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            wsBinder = ( WsService.GameBinder ) service;
        }
    };

    /**
     * Looks up and wires every view and builds the helper controllers: similar toys, coin count,
     * catch count, game panel, danmu and win log. It also seeds the avatar strip with the current
     * user's avatar from the stored user info.
     */
    protected void initViews() {
        anotherRoomButton = this.findViewById( R.id.another_room );
        anotherRoomButton.setOnClickListener(this);
        swingAnimator = AnimatorInflater.loadAnimator(this, R.animator.swing);
        swingAnimator.setTarget(anotherRoomButton);
        // The swing starts at once; onFirstFrame, applyRoomStatus and the live-user callbacks
        // later start or cancel it depending on whether someone else is playing.
        swingAnimator.start();

        // Swing around the bottom center of the button
        anotherRoomButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Width and height are only known after layout, so the pivot is set again before
                // each draw. A button 80 by 40 pivots at (40, 40).
                anotherRoomButton.setPivotX(anotherRoomButton.getWidth() / 2.0f);
                anotherRoomButton.setPivotY(anotherRoomButton.getHeight());
                return true;
            }
        });
        MyTabLayout tabLayout = (MyTabLayout) this.findViewById( R.id.tab_layout_similar );
        tabLayout.setOnTabClickListener( new MyTabLayout.OnTabClickListener() {
            @Override
            public void onTabClick() {
                // Tapping a similar-toys tab collapses the app bar with animation so the toy list
                // gets the space.
                appBar.setExpanded(false, true);
            }
        } );

        ViewPager tpvHost = (ViewPager) this.findViewById(R.id.view_pager_similar);
        similarToysView = new SimilarToysView( this, tabLayout, tpvHost );

        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler_count);
        coinCountController = new CoinCountController( this,recyclerView,requestManager );

        View catchCountContainer = this.findViewById( R.id.catch_count_container );
        View countAdd = this.findViewById( R.id.count_add );
        catchCountView = new CatchCountView( this,catchCountContainer, countAdd );

        roomTitleText = (TextView) this.findViewById(R.id.room_title);
        roomIdText = (TextView) this.findViewById(R.id.room_id);
        roomIdText.setVisibility( View.GONE );
        progressView = this.findViewById(R.id.progress);
        backButton = this.findViewById(R.id.btn_back);
        View gamePlayLogs = this.findViewById(R.id.game_play_logs);
        gameStartButton = this.findViewById(R.id.game_start_btn);
        gameStartButton.setOnClickListener(this);
        startGameText = (TextView) this.findViewById(R.id.start_game);

        // The panel shares animationSet, and its listener set in initListeners turns its
        // direction, countdown and catch callbacks into claw commands.
        gamePlayPanel = new GamePlayPanel(this, this, this.findViewById(R.id.game_play_panel), this.animationSet);

        imgGo = this.findViewById(R.id.img_go);
        imgNice = this.findViewById(R.id.img_nice );

        avatarWrapper = this.findViewById(R.id.avatar_wrapper);
        userNameText = (TextView) this.findViewById(R.id.user_name);
        avatarImage = (ImageView) this.findViewById(R.id.img_avatar);

        appBar = (AppBarLayout) this.findViewById(R.id.appbar);
        FrameLayout danmuPlace = (FrameLayout) this.findViewById(R.id.danmu_place);
        this.danmuController = new DanmuController(TimeLimitActivity.this, danmuPlace);
        danmuButton = (ImageView) this.findViewById(R.id.game_danmu);
        catchingImage = (ImageView) this.findViewById(R.id.game_catching);
        danmuButton.setOnClickListener(this);

        // Empty until applyRoomStatus replaces it with the room's winlog array, before
        // winLogPager.setData receives it.
        winLog = new JSONArray();

        MyTabLayout winLogTabLayout = (MyTabLayout) this.findViewById(R.id.tab_layout);
        CustomViewPager pagerHost = (CustomViewPager) this.findViewById(R.id.view_pager);
        this.winLogPager = new WinLogPagerController(this, pagerHost,winLogTabLayout, new LimitPagerAdapter( this.getSupportFragmentManager())
        );

        ImageView switchCamera = (ImageView) this.findViewById(R.id.game_switch_camera);
        switchCamera.setOnClickListener(this);

        coinTicker = (TickerView) this.findViewById(R.id.header_coin_count);
        this.findViewById(R.id.header_coin_gb).setOnClickListener( this );

        costText = (TextView) this.findViewById(R.id.start_game_cost);
        costIcon = (ImageView) this.findViewById(R.id.game_cost_icon);

        videoLoading = this.findViewById(R.id.video_loading);
        videoLoadFail = this.findViewById(R.id.video_load_fail);

        gamePlayLogs.setOnClickListener(new View.OnClickListener()
        {
            @Override
			public void onClick(View v) {
                Intent intent = new Intent(TimeLimitActivity.this, PlayListActivity.class);
                startActivity(intent);
            }
        });

        avatarRecycler = (RecyclerView) this.findViewById(R.id.recycler);
        avatarAdapter = new GameAvatarRecyclerViewAdapter(requestManager);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarRecycler.setLayoutManager(linearLayoutManager);
        avatarRecycler.setAdapter(avatarAdapter);

        // A missing avatar or name key throws JSONException. That skips the later lines, so
        // userName keeps its empty default.
        JSONObject userInfo = null;
        try {
            userInfo = PreferenceHelper.getJson(this, "current_user_info");
            if (userInfo != null) {
                this.avatarUrl = userInfo.getString("avatar");
                GlideUtils.loadImage(requestManager, avatarUrl, avatarImage);
                addAvatar(avatarUrl);
                userName = userInfo.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Start stays disabled until onFirstFrame knows whether the machine is free.
        this.setStartButtonEnabled(false);
    }

    // Gives up on the room when no catch result arrives in time
    private void startTimeoutTimer()
    {
        this.timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // finish() leads to onDestroy, which ends play and leaves the room, so a lost
                // result still tears the room down.
                MainActivity.showToast("哎呀，网络貌似出问题了，如遇到问题可以申诉处理~~");
                finish();
            }
        };
        // 15 * 1000 = 15000 ms. A runnable still posted is removed first, so CatchResultEvent can
        // remove the only one.
        this.avatarRecycler.removeCallbacks( this.timeoutRunnable );
        this.avatarRecycler.postDelayed( this.timeoutRunnable, 15 * 1000L );
    }

    /**
     * Enables or disables both the start button and its cost text. tryStartGame separately checks
     * the start label, so enabling here alone does not let a run start.
     */
    private void setStartButtonEnabled(boolean val)
    {
        this.gameStartButton.setEnabled(val);
        this.costText.setEnabled(val);
        if (val) {
            this.costIcon.setColorFilter(null);
        } else {
            // The cost icon is tinted solid white while start is disabled.
            this.costIcon.setColorFilter(Color.WHITE);
        }
    }

    /**
     * Pauses chat, music and both looping effects; the sound ids may still be -1 if those sounds
     * never played.
     */
    @Override
    protected void onPause() {
        resumed = false;
        this.chatClient.pause();

        if (this.bgMusicPlayer != null) {
            this.bgMusicPlayer.pause();
        }
        if (this.soundPlayer != null) {
            this.soundPlayer.pause( this.countdownSoundId );
            this.soundPlayer.pause( this.catchingSoundId );
        }
        super.onPause();
    }

    /**
     * Re-applies the same system UI flags as onCreate and refreshes the balance from users/coin,
     * reading data.coin. A malformed response is caught and leaves the shown balance unchanged.
     */
    @Override
    protected void onResume()
    {
        resumed = true;
        this.getWindow().getDecorView().setSystemUiVisibility(5894);

        ApiClient.post( "users/coin", new RequestParams(), new ApiResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    JSONObject data = response.getJSONObject("data");
                    String coin = data.getString("coin");
                    setCoinCount( coin );
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        if (this.chatClient != null) {
            this.chatClient.resume();
        }

        if (this.bgMusicPlayer != null && !this.bgMusicPlayer.isPlaying()) {
            this.bgMusicPlayer.start();
        }

        if (this.soundPlayer != null) {
            this.soundPlayer.resume( this.countdownSoundId );
            this.soundPlayer.resume( this.catchingSoundId );
        }
        super.onResume();
    }

    /**
     * Shows a balance that rolls upward; spending paths use animateCoinCount with decrease true.
     */
    private void setCoinCount( String coin )
    {
        animateCoinCount( coin, false );
    }

    /**
     * The ticker tag keeps the raw balance string for tryStartGame, and the same value is saved
     * through saveCoin. decrease chooses the ticker's roll direction.
     */
    private void animateCoinCount( String coin, boolean decrease )
    {
        this.coinTicker.setAnimationDuration(1000L);
        this.coinTicker.setAnimationInterpolator(new OvershootInterpolator());
        this.coinTicker.setPreferredScrollingDirection( decrease ? TickerView.ScrollingDirection.DOWN : TickerView.ScrollingDirection.UP );
        this.coinTicker.setText( coin );
        this.coinTicker.setTag( coin );
        saveCoin(coin);
    }

    /**
     * Unregisters the broadcast receiver and EventBus first so no handler runs during teardown. A
     * run still in progress is ended, which quits the binder and posts rooms/free, before media is
     * released, the room is left once and the service is unbound.
     */
    @Override
    protected void onDestroy()
    {
        LocalBroadcastHelper.getInstance( this ).unregisterReceiver( this.messageReceiver );
        EventBus.getDefault().unregister( this );
        if (playing)
        {
            endPlaying();
        }
        if (bgMusicPlayer != null) {
            if (bgMusicPlayer.isPlaying()) {
                this.bgMusicPlayer.stop();
            }
            this.bgMusicPlayer.release();
        }
        if (soundPlayer != null) {
            this.soundPlayer.release();
        }

        this.reportLeaveRoom();
        this.chatClient.destroy();
        this.unbindService(this.serviceConnection);

        super.onDestroy();
        active = false;
    }

    /**
     * Synchronized with the leftRoom guard so exitRoom and onDestroy together send one quitRoom
     * for the room id.
     */
    private synchronized void reportLeaveRoom()
    {
        if (!this.leftRoom) {
            this.chatClient.quitRoom( "" + this.roomId );
            this.leftRoom = true;
        }
    }

    /**
     * Dispatches taps by view id for every button this activity registered, including the back
     * button wired in initListeners.
     */
    @Override
	public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_back:
            {
                onBackPressed();
                break;
            }
            case R.id.game_start_btn:
            {
                tryStartGame();
                break;
            }
            case R.id.game_danmu:
            {
                showDanmuInput();
                break;
            }
            case R.id.game_switch_camera:
            {
                this.chatClient.swapVideoViews();
                break;
            }
            case R.id.header_coin_gb:
            {
                showRechargeDialog();
                break;
            }
            case R.id.another_room:
            {
                leaveToAnotherRoom();
                break;
            }
        }
    }

    /**
     * True from the moment chatClient exists until reportLeaveRoom marks the room as left.
     */
    @Override
    public boolean isChatConnected() {
        return this.chatClient != null && !this.leftRoom;
    }

    /**
     * Builds the recharge dialog for the current toy; the coin header, the no-coin dialog and the
     * lucky-recharge dialog all reach it.
     */
    private void showRechargeDialog()
    {
        RechargeDialog rechargeDialog = new RechargeDialog(TimeLimitActivity.this, toyId);
        rechargeDialog.setOnEventListener(new RechargeDialog.RechargeListener()
        {
            @Override
            public void onRecharged(JSONObject json)
            {
                try
                {
                    json.getString( "lucky_enable" );
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows or hides the player's avatar frame, name and image together so they never get out of
     * step.
     */
    private void setRoomViewVisibility(int visibility)
    {
        this.avatarWrapper.setVisibility( visibility );
        this.userNameText.setVisibility( visibility );
        this.avatarImage.setVisibility( visibility );
    }

    /**
     * Appends and scrolls to the newest entry: with three avatars in the adapter it scrolls to
     * position 2.
     */
    private void addAvatar(String avatarUrl)
    {
        this.avatarAdapter.addAvatar( avatarUrl );
        this.avatarRecycler.smoothScrollToPosition( this.avatarAdapter.getItemCount() - 1 );
    }

    /**
     * Binds the game service first so the binder is likely ready before start is tapped, and shows
     * the cached coin before any network reply. Then it asks rooms/getinfo for this toy and fills
     * the room from the answer.
     */
    protected void loadRoomInfo() {

        Intent intent = new Intent(this, WsService.class);
        bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);

        setCoinCount(getCoin());

        RequestParams params = new RequestParams();
        params.put("toyid", toyId);
        ApiClient.post("rooms/getinfo", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // A non-zero errcode logs the response, tells the user to re-enter and shows
                    // the video failure overlay, leaving start disabled.
                    if (response.getInt("errcode") != 0) {
                        ApiClient.postErrorLog(response, "rooms/getinfo");
                        CustomToast.makeText(TimeLimitActivity.this, "进入房间失败，请重新进入房间", Toast.LENGTH_SHORT).show();
                        setLoadFailVisible(true);
                        return;
                    }
                    JSONObject roomInfo = response.getJSONObject("data");
                    // Any missing key from here on throws JSONException, which is printed, and
                    // every later step is skipped, including joining the video room.
                    catchable = roomInfo.getBoolean( "catchable" );
                    catchableTips = roomInfo.getString( "uncatchable_tips" );

                    toyId = roomInfo.getString("toyid");
                    thumbnailUrl = roomInfo.getJSONObject( "toy" ).getString( "thumbnail" );
                    thumbnailUrl2 = roomInfo.getJSONObject( "toy" ).getString( "thumbnail2" );
                    cost = roomInfo.getJSONObject( "toy" ).getString( "cost" );
                    timeLimit = roomInfo.getJSONObject( "toy" ).getInt( "time_limit" );

                    gamePlayPanel.setTimeLimit( timeLimit );

                    // roomId must be set before initCameraViews, which reads it for DataReporter
                    // and joinRoom.
                    roomId = Integer.parseInt(roomInfo.getString("roomid"));
                    roomIdText.setText("" + roomId);

                    String camFrontUid = roomInfo.getString("cam_front_uid");
                    String camSideUid = roomInfo.getString("cam_sibe_uid");
                    initCameraViews(camFrontUid, camSideUid);

                    similarToysView.loadToys( toyId );

                    PreferenceHelper.putInt(TimeLimitActivity.this, "current_room_id", roomId);
                    // Cost label shows cost per try, for example cost 10 gives "10/次".
                    costText.setText(cost + "/次");

                    // applyRoomStatus must run before setData because it replaces winLog with the
                    // room's winlog array.
                    applyRoomStatus(roomInfo);

                    String winLogLink = "https://h5.clawgame.example/toys/view/" + toyId + "?" + ApiClient.getCommonQuery();
                    winLogPager.setData( winLog, winLogLink );
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // A network failure asks the user to re-enter and shows the failure overlay; the room
            // is never joined.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse)
            {
                super.onFailure(statusCode, headers, error, errorResponse);
                CustomToast.makeText( TimeLimitActivity.this, "网络延迟，请重新进入房间~~", Toast.LENGTH_LONG ).show();
                setLoadFailVisible( true );
            }
        });
    }

    /**
     * Tags reports with the room id, then initialises the live client, attaches both camera uids
     * to the video root, and only then joins the room named by the id.
     */
    private void initCameraViews( String camFrontUid, String camSideUid )
    {
        DataReporter.getInstance().setRoomId( roomId );
        chatClient.init( this, this, (ViewGroup) findViewById( R.id.main_container ) );
        chatClient.initVideoView(this.findViewById( R.id.av_root_view ), camFrontUid, camSideUid);
        chatClient.joinRoom( "" + this.roomId );
    }

    /**
     * Wires the controller callbacks to game actions, sounds and navigation, and registers the
     * chat GameListener with MainActivity.
     */
    protected void initListeners() {

        this.similarToysView.setOnEventListener( new SimilarToysView.SimilarToysListener()
        {
            @Override
            public void onToySelected(String toyId, String timeLimitEnable)
            {
                // Switching toys is ignored during a run. Otherwise the chosen toy id and its
                // time_limit_enable flag go back as the RESULT_OK data and this screen closes.
                if (playing) {
                    return;
                }

                Intent intent = new Intent();
                intent.putExtra("toyid", toyId);
                intent.putExtra("time_limit_enable", timeLimitEnable);
                setResult( RESULT_OK, intent);
                finish();
            }
        } );

        this.coinCountController.setOnEventListener( new CoinCountController.CoinCountListener()
        {
            @Override
            public void onCoinChanged(String coinCount)
            {
                // A coin change from the count controller rolls the ticker down and plays the coin
                // sound when effects are on.
                animateCoinCount( coinCount, true );
                if (soundPlayer != null) {
                    soundPlayer.play(R.raw.coin_increase);
                }
            }

            @Override
            public void onStartGame()
            {
                tryStartGame();
            }

            @Override
            public void onCountCleared()
            {
                catchCountView.clear();
            }

            @Override
            public void onResult(boolean equals) {
                if (soundPlayer == null) {
                    return;
                }
                if (equals) {
                    soundPlayer.play(R.raw.win);
                }
                else {
                    soundPlayer.play(R.raw.limit_lose);
                }
            }
        } );

        this.gamePlayPanel.setOnEventListener(new GamePlayPanel.GamePlayListener()
        {
            @Override
            public void onDirection(String cmd, boolean down)
            {
                // Passes the direction command and press state straight to the claw; it plays a
                // move sound each time.
                wsBinder.moveClaw( cmd, down );
                if (soundPlayer != null) {
                    soundPlayer.play(R.raw.move);
                }
            }

            @Override
            public void onCountdown()
            {
                if (soundPlayer != null) {
                    countdownSoundId = soundPlayer.play(R.raw.sec10, -1, 2);
                }
            }

            // The three catch paths, auto catch, time up and the catch button, each show the
            // catching image, grab the claw, arm the result timeout and report the catch while
            // playing. Auto catch and time up report 1, the button reports 0.
            @Override
            public void onAutoCatch()
            {
                if (wsBinder == null) {
                    return;
                }

                catchingImage.setVisibility(View.VISIBLE);
                if (soundPlayer != null) {
                    soundPlayer.stop( countdownSoundId);
                    // The catching loop's id is kept so CatchResultEvent can stop it.
                    catchingSoundId = soundPlayer.play(R.raw.limit_catching, -1);
                }

                wsBinder.grabClaw();
                startTimeoutTimer();
                if (playing) {
                    reportCatch( 1 );
                }
            }

            @Override
            public void onTimeUp()
            {
                if (wsBinder == null) {
                    return;
                }
                if (soundPlayer != null) {
                    soundPlayer.stop(countdownSoundId);
                    soundPlayer.play(R.raw.timeover);
                    catchingSoundId = soundPlayer.play(R.raw.limit_catching, -1);
                }

                catchingImage.setVisibility(View.VISIBLE);
                wsBinder.grabClaw();
                startTimeoutTimer();
                if (playing) {
                    reportCatch( 1 );
                }
            }

            @Override
            public void onCatch()
            {
                if (wsBinder == null) {
                    return;
                }
                catchingImage.setVisibility(View.VISIBLE);

                wsBinder.grabClaw();
                startTimeoutTimer();
                if (soundPlayer != null) {
                    soundPlayer.stop(countdownSoundId);
                    catchingSoundId = soundPlayer.play(R.raw.limit_catching, -1);
                }

                if (playing) {
                    reportCatch( 0 );
                }
            }
        });

        this.backButton.setOnClickListener(this);

        // Chat and live callbacks from MainActivity that update the room view when other users
        // join, leave or send messages.
        GameActivity.GameListener listener = new GameActivity.GameListener()
        {
            @Override
            public void onChatMessage(String tips, TIMMessagePriority priority) {
                danmuController.addDanmu(tips, priority);
            }

            @Override
            public void onMessageSent(String userId, String userAvatar)
            {
                // Replies to the sender with command 2049 carrying this user's avatar as a direct
                // message, then adds the sender's avatar to the strip.
                chatClient.sendCustomCmd(2049, avatarUrl, ILVText.ILVTextType.eC2CMsg, userId);
                addAvatar(userAvatar);
            }

            // Another player went live: start is disabled, their name and avatar are shown,
            // playing is cleared, and the another-room button appears swinging.
            @Override
            public void onLiveUserJoined(String name, String avatarUrl)
            {
                setStartButtonEnabled(false);
                addAvatar(avatarUrl);
                userNameText.setText(name);
                setRoomViewVisibility(View.VISIBLE);
                GlideUtils.loadImage(requestManager, avatarUrl, avatarImage);
                playing = false;
                hasLiveUser = true;

                anotherRoomButton.setVisibility( View.VISIBLE );
                if (!swingAnimator.isStarted()) {
                    swingAnimator.start();
                }
            }

            @Override
            public void onStreamStopped()
            {
                // Start comes back only when this user is not in a run, so a stream stop during
                // one's own play leaves the panel alone.
                if (!playing) {
                    setStartButtonEnabled(true);
                    setRoomViewVisibility(View.INVISIBLE);
                }
                hasLiveUser = false;

                if (swingAnimator.isStarted()) {
                    swingAnimator.cancel();
                }
                anotherRoomButton.setVisibility( View.INVISIBLE );
            }

            @Override
            public void onAvatarAdded(String name, String userAvatarUrl)
            {
                addAvatar(userAvatarUrl);
            }

            @Override
            public void onNotice(String tips)
            {
            }
        };

        // roomId is still 0 here because rooms/getinfo answers asynchronously; its success handler
        // stores the real id under the same key.
        PreferenceHelper.putInt(this, "current_room_id", roomId);
        // MainActivity delivers chat and live events to the listener registered here, so this is
        // what connects this activity to them.
        MainActivity.setCurrentGameListener(listener);
    }

    @Override
    public void onBackPressed()
    {
        LogUtils.logError(GameActivity.class.getSimpleName(), "onBackPressed");
        // While playing, leaving needs confirmation. The confirm path clears player mode and
        // announces it to the group before exitRoom, and playing is cleared only after
        // exitRoom has already used it to report the catch.
        if (playing) {
            new AlertDialog.Builder(this)
                    .setTitle("退出房间会自动下爪哦~~\n确定要退出吗？")
					.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            chatClient.setHostRole(false);
                            chatClient.sendCustomCmd(2052, "", ILVText.ILVTextType.eGroupMsg, "" + roomId);
                            exitRoom();
                            playing = false;
                        }
					}).create().show();
        } else {
            // When not playing, leaving needs no confirmation: exit the game and room, then close.
            exitRoom();
            finish();
        }
    }

    /**
     * Grabs before quitting so an unfinished turn still drops the claw. A run in progress is
     * reported as an automatic catch, then the room is left once.
     */
    private void exitRoom()
    {
        if (this.wsBinder != null) {
            this.wsBinder.grabClaw();
            this.wsBinder.quit();
        }
        if (this.playing)
        {
            this.reportCatch( 1 );
        }
        this.reportLeaveRoom();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueStatusEvent event)
    {
        // While queued the start controls come back, but the label becomes "排队中:" plus the
        // position, for example "排队中:3". Because it is no longer the idle label, tryStartGame
        // refuses.
        if (event.inQueue) {
            resetStartButton();
            startGameText.setText("排队中:" + event.position);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameStartEvent event)
    {
        // The label switches to grabbing at once. The coin game start and the announcements happen
        // only if the service binder is connected.
        startGameText.setText("抢位中");
        if (wsBinder != null) {
            wsBinder.startCoinGame();
            JSONObject userInfo = PreferenceHelper.getJson(this, "current_user_info");
            if (userInfo != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("name", userName);
                    json.put("avatar", userInfo.getString("avatar"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Command 2051 carries this user's name and avatar as JSON to the room group; it
                // is skipped when no user info is stored.
                chatClient.sendCustomCmd(2051, json.toString(), ILVText.ILVTextType.eGroupMsg, "" + this.roomId);
            }
            String message = userName + "上机了。";
            chatClient.sendMessage(message, "" + roomId, TIMMessagePriority.Normal);
            danmuController.addDanmu(message, TIMMessagePriority.Normal);
        }
    }

    /**
     * Marks the run as started and tells the server which play connected; playId is empty if no
     * PlayIdEvent came first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectRoomEvent event) {
        this.playing = true;
        RequestParams params = new RequestParams();
        params.put("playid", this.playId);
        ApiClient.post("rooms/connect", params, new ApiResponseHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameStopEvent event)
    {
        // The machine stopped the game: quit, restore the start button and idle label, and ask the
        // user to re-queue.
        wsBinder.quit();
        resetStartButton();
        startGameText.setText("开始游戏");
        ToastUtil.show("请退出房间 重新排队～");
        progressView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayErrorEvent event)
    {
        // Only code 4004 resets to the idle state, with start disabled while the other player is
        // on. Any other code just hides the progress view.
        if (event.code == 4004)
        {
            wsBinder.quit();
            resetStartButton();
            setStartButtonEnabled(false);
            startGameText.setText("开始游戏");
            playing = false;
            CustomToast.makeText(this, "有人在玩了/(ㄒoㄒ)/~~", Toast.LENGTH_LONG).show();
        }
        progressView.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueLostEvent event)
    {
        resetStartButton();
        ToastUtil.show("请退出房间 重新排队～");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayTimeEvent event) {
        // event.time is handed to the panel's countdown after the GO animation hides the start and
        // danmu buttons.
        LogUtils.logError(GameActivity.class.getSimpleName(), "PlayTimeEvent:" + event.time);
        this.progressView.setVisibility(View.GONE);
        int time = event.time;
        this.startGoAnimation();
        this.gamePlayPanel.start(time);
        if (this.soundPlayer != null) {
            this.soundPlayer.play(R.raw.go);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayReadyEvent event)
    {
        // When ready, this user's own avatar and name fill the player slot. The ready sound plays
        // only before the first catch result of the run, while waitingForResult is still true.
        if (event.ready)
        {
            setRoomViewVisibility(View.VISIBLE);
            GlideUtils.loadImage(requestManager, avatarUrl, avatarImage);
            userNameText.setText(userName);
            if (soundPlayer != null && waitingForResult) {
                soundPlayer.play(R.raw.ready);
            }
        }
        else
        {
            // A not-ready answer ends any run state and lets the user tap start again.
            playing = false;
            setStartButtonEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CatchableEvent event)
    {
        // Updates the balance, rolling up, and whether starting is allowed, both from the server
        // event.
        animateCoinCount( event.coin, false );
        catchable = event.catchable;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CoinChangedEvent event)
    {
        this.setCoinCount( event.coin );
        LogUtils.logError("web", "event.coin:" + event.coin);
    }

    /**
     * Handles the result of every grab: it cancels the timeout and stops the catching loop, then
     * on success counts the catch, announces it to the room and locally, and shows NICE for 800
     * ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CatchResultEvent event)
    {
        this.avatarRecycler.removeCallbacks(this.timeoutRunnable);
        if (this.soundPlayer != null) {
            this.soundPlayer.stop( this.catchingSoundId);
        }

        if (event.success) {
            this.catchCountView.increase();
            String msg = userName + "成功抓到了娃娃哦！！大吉大利！\\(^o^)/~";
            chatClient.sendMessage(msg, "" + roomId, TIMMessagePriority.Normal);
            danmuController.addDanmu(msg, TIMMessagePriority.Normal);
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.limit_nice);
            }
            imgNice.setVisibility(View.VISIBLE);
            imgNice.startAnimation(animationSet);
            imgNice.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (imgNice != null) {
                        imgNice.setVisibility(View.INVISIBLE);
                    }
                }
            }, 800L);
        }
        else {
            if (this.soundPlayer != null) {
                this.soundPlayer.play( R.raw.limit_lose);
            }
        }

        this.catchingImage.setVisibility( View.INVISIBLE );
        // Clearing this freezes pendingPlayId at the run's first play id and silences the ready
        // sound for later rounds.
        this.waitingForResult = false;
        // Keep playing while the time limit has not run out
        if (gamePlayPanel.isTimeRemaining()) {
            if (wsBinder != null) {
                wsBinder.startRound( roomId );
            }
        } else {
            // Time is up: store the run under its first play id with its total catches, end play,
            // free the room and restore the idle start state.
            this.coinCountController.addRecord( this.pendingPlayId, this.catchCountView.getCount() );
            this.endPlaying();
            this.resetStartButton();
            this.setStartButtonEnabled(true);
            this.startGameText.setText("开始游戏");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayIdEvent event)
    {
        // pendingPlayId only follows new play ids until the first catch result clears
        // waitingForResult. After that it keeps the first id of the run, which addRecord uses.
        // playId always follows the latest id.
        if (this.waitingForResult) {
            this.pendingPlayId = event.playId;
        }

        this.playId = event.playId;
    }

    /**
     * The room was freed by the server: the run ends exactly as when time runs out.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RoomFreeEvent event)
    {
        this.coinCountController.addRecord( this.pendingPlayId, this.catchCountView.getCount() );
        this.endPlaying();
        this.resetStartButton();
        this.setStartButtonEnabled(true);
        this.startGameText.setText("开始游戏");
    }

    /**
     * Reports a catch for the current playId with catch_auto 1 for automatic or forced drops and 0
     * for the button. lastCatchPlayId is set only when the server answers errcode 0, so a rejected
     * or failed report leaves the same play id reportable again.
     */
    private void reportCatch( int auto ) {
        if (!TextUtils.isEmpty(lastCatchPlayId) && lastCatchPlayId.equals( playId )) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put( "playid", playId );
        params.put( "catch_auto", auto );
        ApiClient.post("rooms/catching", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    if (response.getInt("errcode") != 0) {
                        return;
                    }
                    lastCatchPlayId = playId;
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Refused during a run. Otherwise it hides the swing button, resets the avatar strip to the
     * user's own avatar, and returns the current toy id with time_limit_enable "1" as RESULT_OK
     * data before closing.
     */
    private void leaveToAnotherRoom()
    {
        if (playing) {
            return;
        }

        videoLoading.setVisibility( View.VISIBLE );
        if (this.swingAnimator.isStarted()) {
            this.swingAnimator.cancel();
        }
        this.anotherRoomButton.setVisibility( View.INVISIBLE );

        avatarAdapter.clearAvatars();
        addAvatar( this.avatarUrl );
        setRoomViewVisibility( View.INVISIBLE );

        Intent intent = new Intent();
        intent.putExtra("toyid", toyId);
        intent.putExtra("time_limit_enable", "1");
        setResult( RESULT_OK, intent);
        finish();
    }

    /**
     * Reads stat, live_uid, toy.name and winlog. A missing one throws to loadRoomInfo's catch, and
     * live_uid is read without keeping its value. Any stat other than "2" counts as free and
     * selects similar-toys tab 1 instead of 0.
     */
    private void applyRoomStatus(JSONObject roomInfo) throws JSONException
    {
        String stat = roomInfo.getString("stat");
        roomInfo.getString("live_uid");
        // stat "2": another player is on the machine
        if ("2".equals(stat)) {
            JSONObject liveUser = roomInfo.getJSONObject("live_user");
            userNameText.setText(liveUser.getString("name"));
            GlideUtils.loadImage(requestManager, liveUser.getString("avatar"), avatarImage);
            avatarImage.setVisibility(View.VISIBLE);
            setRoomViewVisibility(View.VISIBLE);
            addAvatar(liveUser.getString("avatar"));
            setStartButtonEnabled(false);
            hasLiveUser = true;
            similarToysView.setCurrentTab(0);
            anotherRoomButton.setVisibility(View.VISIBLE);
            if (!swingAnimator.isStarted()) {
                swingAnimator.start();
            }
        } else {
            hasLiveUser = false;
            similarToysView.setCurrentTab(1);
        }
        toyName = roomInfo.getJSONObject("toy").getString("name");
        roomTitleText.setText(toyName);
        winLog = roomInfo.getJSONArray("winlog");
    }

    /**
     * Leaves player mode: quit the binder, hide the player slot, drop the host role and camera,
     * announce command 2052 to the group, clear playing, hide the sub view, and free the room on
     * the server.
     */
    private void endPlaying()
    {
        LogUtils.logError(GameActivity.class.getSimpleName(), "endPlaying");

        wsBinder.quit();
        setRoomViewVisibility(View.INVISIBLE);

        chatClient.setHostRole(false);
        chatClient.disableCamera();
        chatClient.sendCustomCmd( 2052, "", ILVText.ILVTextType.eGroupMsg, "" + roomId );

        playing = false;
        chatClient.hideSubView();
        freeRoom();
    }

    /**
     * Posts rooms/free for this room; the response is only passed to the base handler.
     */
    private void freeRoom()
    {
        RequestParams params = new RequestParams();
        params.put( "roomid", roomId );
        ApiClient.post("rooms/free", params, new ApiResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Shows start and danmu and hides the play panel. It touches neither the label nor the enabled
     * state, so callers set those themselves.
     */
    private void resetStartButton()
    {
        gameStartButton.setVisibility(View.VISIBLE);
        danmuButton.setVisibility(View.VISIBLE);
        gamePlayPanel.hide();
    }

    /**
     * Swaps the start controls for the play panel and shows GO with the pop-in animation for 1200
     * ms.
     */
    private void startGoAnimation()
    {
        gameStartButton.setVisibility(View.GONE);
        danmuButton.setVisibility(View.GONE);

        this.gamePlayPanel.show();

        imgGo.setVisibility(View.VISIBLE);
        imgGo.startAnimation(animationSet);

        imgGo.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (imgGo != null) {
                    imgGo.setVisibility(View.INVISIBLE);
                }
            }
        }, 1200L);
    }

    /**
     * Shows the uncatchable tips with a recharge choice that opens the recharge dialog; cancelling
     * does nothing.
     */
    private void showUncatchableDialog()
    {
        LuckyRechargeDialog groupChargeDialog = new LuckyRechargeDialog(TimeLimitActivity.this, catchableTips);
        groupChargeDialog.setOnEventListener(new LuckyRechargeDialog.LuckyRechargeListener()
        {
            @Override
            public void onCancel()
            {

            }

            @Override
            public void onRecharge()
            {
                TimeLimitActivity.this.showRechargeDialog();
            }
        });
    }

    /**
     * Offered when the balance is below the cost; its recharge choice opens the recharge dialog.
     */
    private void showNoCoinDialog()
    {
        NoCoinDialog noCoinDialog = new NoCoinDialog(TimeLimitActivity.this, requestManager);
        noCoinDialog.setOnEventListener(new NoCoinDialog.NoCoinListener()
        {
            @Override
            public void onRecharge()
            {
                showRechargeDialog();
            }
        });
    }

    /**
     * Sends the typed danmu to the room at low priority and shows it locally at once, without
     * waiting for an echo.
     */
    private void showDanmuInput()
    {
        DanmuInputDialog inputDlg = new DanmuInputDialog(TimeLimitActivity.this, danmuButton, userName);
        inputDlg.setOnEventListener(new DanmuInputDialog.DanmuInputListener()
        {
            @Override
            public void onSend(String barrage) {
                chatClient.sendMessage(barrage, "" + roomId, TIMMessagePriority.Low);
                danmuController.addDanmu(barrage, TIMMessagePriority.Low);
            }
        });
    }

    /**
     * Three gates in order: the label must be exactly 开始游戏, so queueing or grabbing blocks; the
     * room must be catchable; and the balance must cover the cost. For example tag "5" and cost
     * "10" give 5 < 10 and open the no-coin dialog.
     */
    private boolean tryStartGame()
    {
        if (!this.startGameText.getText().equals("开始游戏")) {
            return false;
        }

        if (!catchable) {
            showUncatchableDialog();
            return false;
        }

        if (Integer.valueOf( (String) coinTicker.getTag() ) < Integer.valueOf( cost ) ) {
            showNoCoinDialog();
            return false;
        }

        this.progressView.setVisibility(View.VISIBLE);
        this.setStartButtonEnabled(false);
        this.startGameText.setText( "抢位中" );
        // The UI switches to grabbing whether or not the binder is connected, and the round is
        // only requested when it is; the method still returns true either way.
        if (this.wsBinder != null) {
            this.waitingForResult = true;
            this.wsBinder.startRound(this.roomId);
        }
        return true;
    }

    /**
     * Shows or removes the video failure overlay; GONE rather than INVISIBLE, so it takes no
     * layout space when hidden.
     */
    private void setLoadFailVisible( boolean visible )
    {
        if (visible) {
            videoLoadFail.setVisibility( View.VISIBLE );
        } else {
            videoLoadFail.setVisibility( View.GONE );
        }
    }

    /**
     * The first video frame clears the loading and failure overlays. hasLiveUser then decides
     * between enabling start and hiding the another-room button, or keeping start disabled and
     * swinging that button.
     */
    @Override
    public void onFirstFrame( int videoUseTimes )
    {
        this.setLoadFailVisible( false );
        this.videoLoading.setVisibility( View.GONE );
        this.chatClient.disableCamera();
        if (!hasLiveUser) {
            setStartButtonEnabled( true );
            if (swingAnimator.isStarted()) {
                swingAnimator.cancel();
            }
            anotherRoomButton.setVisibility( View.INVISIBLE );
        }
        else {
            setStartButtonEnabled( false );
            anotherRoomButton.setVisibility( View.VISIBLE );
            if (!swingAnimator.isStarted()) {
                swingAnimator.start();
            }
        }
    }

    /**
     * Lets callers close the room; onQuitRoom goes through it, so finish and then onDestroy handle
     * the teardown.
     */
    @Override
    public void closeActivity()
    {
        finish();
    }

    @Override
    public void onQuitRoom()
    {
        closeActivity();
    }

    @Override
    public void onSwitchRoom()
    {
    }

    /**
     * A video failure blocks starting until onFirstFrame clears the overlay.
     */
    @Override
    public void onError(LiveException event)
    {
        videoLoadFail.setVisibility( View.VISIBLE );
        setStartButtonEnabled( false );
    }

    @Override
    public void onEnterRoom() {

    }

    /**
     * Balance from the stored user info, or "0" when there is no user info or no coin key.
     */
    private String getCoin()
    {
        JSONObject userInfo = PreferenceHelper.getJson(this, "current_user_info");
        return userInfo == null ? "0" : userInfo.optString("coin", "0");
    }

    /**
     * Writes the balance back into the stored user info JSON so getCoin sees it next time; does
     * nothing when no user info is stored.
     */
    private void saveCoin(String coin)
    {
        JSONObject userInfo = PreferenceHelper.getJson(this, "current_user_info");
        if (userInfo != null) {
            try {
                userInfo.put("coin", coin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            PreferenceHelper.putJson(this, "current_user_info", userInfo);
        }
    }
}
