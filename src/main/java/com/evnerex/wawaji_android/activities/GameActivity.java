/*
 * Runs one game room screen: it joins the room's live video through LiveHandler, binds WsService
 * for the round protocol, and reacts on the main thread to EventBus events that move a round from
 * queueing through countdown to a catch result. Taps and touches go out as WsService calls
 * (startRound, moveClaw, grabClaw, quit), while ApiClient posts fetch room info and report
 * connect, catching and free for the current playId. Shared fields such as playing,
 * liveUserPresent, playId, countdown and the coin count kept in coinCount's tag decide which
 * buttons are enabled and which requests are sent. onCreate must run initViews before loadRoomInfo
 * and setupGameListener, and wsService stays null until the bound service connects.
 */
package com.evnerex.wawaji_android.activities;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.loopj.android.http.RequestParams;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.GameAvatarRecyclerViewAdapter;
import com.evnerex.wawaji_android.fragments.BaseFragment;
import com.evnerex.wawaji_android.fragments.RoomCatchLogFragment;
import com.evnerex.wawaji_android.fragments.SimpleBrowserFragment;
import com.evnerex.wawaji_android.game.live.LiveEventListener;
import com.evnerex.wawaji_android.game.live.LiveException;
import com.evnerex.wawaji_android.game.live.LiveHandler;
import com.evnerex.wawaji_android.game.events.CatchResultEvent;
import com.evnerex.wawaji_android.game.events.PlayReadyEvent;
import com.evnerex.wawaji_android.game.events.QueueStatusEvent;
import com.evnerex.wawaji_android.game.events.GameStartEvent;
import com.evnerex.wawaji_android.game.events.ConnectRoomEvent;
import com.evnerex.wawaji_android.game.events.PlayTimeEvent;
import com.evnerex.wawaji_android.game.events.PlayErrorEvent;
import com.evnerex.wawaji_android.game.events.LogEvent;
import com.evnerex.wawaji_android.game.events.QueueLostEvent;
import com.evnerex.wawaji_android.game.events.GameStopEvent;
import com.evnerex.wawaji_android.game.events.PlayIdEvent;
import com.evnerex.wawaji_android.game.services.WsService;
import com.evnerex.wawaji_android.game.util.DataReporter;
import com.evnerex.wawaji_android.game.util.ToastUtil;
import com.evnerex.wawaji_android.jpush.LocalBroadcastHelper;
import com.evnerex.wawaji_android.jpush.MessageReceiver;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.BitmapUtils;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.FragmentSwitcher;
import com.evnerex.wawaji_android.utils.GlideUtils;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.SimpleRechargeView;
import com.evnerex.wawaji_android.utils.SoundPlayer;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.evnerex.wawaji_android.views.ControlView;
import com.evnerex.wawaji_android.views.CustomToast;
import com.evnerex.wawaji_android.views.MyEditText;
import com.tencent.TIMMessagePriority;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.livesdk.ILVText;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for most of its buttons and as the LiveEventListener that
 * LiveHandler reports first frame, room enter, room switch, quit and errors to.
 */
public class GameActivity extends BaseActivity implements View.OnClickListener, LiveEventListener {


    private final String logTag = "GameActivity";

    private GameListener gameListener;
    private RequestManager glideManager;
    private int roomId; // 房间号
    /**
     * Set by leaveRoom once quitRoom has been requested, so later calls from exitRoom or onDestroy
     * do nothing.
     */
    private boolean left = false;
    private String toyId;
    /**
     * playId of the last round whose rooms/catching post came back with errcode 0; sendCatchAuto
     * skips any further post for that same playId. Empty means no confirmed catch yet.
     */
    private String lastCatchPlayId = "";
    public FragmentManager fragmentManager;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null both before
     * binding completes and after the service drops.
     */
    private WsService.GameBinder wsService; // websocket 数据通信
    /**
     * Static, so the value reflects whichever instance last ran onCreate or onDestroy: true from
     * onCreate until the end of onDestroy.
     */
    public static boolean active;
    /**
     * Static flag flipped to true at the start of onResume and false at the start of onPause.
     */
    public static boolean resumed;
    /**
     * Seconds left in the round; set from PlayTimeEvent, read on the countdown Timer thread and
     * decremented on the UI thread, clamped so it never goes below 0.
     */
    private int countdown = 0; // 抓取倒计时
    /**
     * Kept as a String and parsed with Integer.valueOf in tryStartGame and the GameStartEvent
     * handler, so it must hold a whole number or those calls throw NumberFormatException.
     */
    private String cost; // 每局消耗虚拟币数量
    private ImageView tenDigit; // 倒计时十位显示
    private ImageView singleDigit; // 倒计时个位显示
    /**
     * Indexed by a single digit: countdown / 10 and countdown % 10 pick entries, so the shown
     * countdown must stay within 0 to 99.
     */
    private static final int[] digitImages = { // 数字的图片引用
            R.mipmap.zero, R.mipmap.one, R.mipmap.two,
            R.mipmap.three, R.mipmap.four, R.mipmap.five,
            R.mipmap.six, R.mipmap.seven, R.mipmap.eight,
            R.mipmap.nine
    };
    private GameAvatarRecyclerViewAdapter avatarAdapter;
    private String userName = "";  // 用户名
    private String myAvatarUrl = "";
    private MediaPlayer bgmPlayer;
    private LinearLayout bottomContainer;
    private TextView catchLogTab;
    private TextView toyDescTab;
    /**
     * Cache of bottom-tab fragments keyed "catch_log" and "toy_desc"; switchTab creates each on
     * first use and reuses it afterwards, and refreshTab only updates entries already present.
     */
    private Map<String, BaseFragment> fragments = new HashMap<>();
    /**
     * The fragment FragmentSwitcher receives as the one being switched away from; null before the
     * first switchTab.
     */
    private BaseFragment currentFragment;
    /**
     * Replaced wholesale by updateRoomInfo with the room's "winlog" array; the catch-log fragment
     * is created from its string form at the moment the tab is first shown.
     */
    private JSONArray winLog; // 抓取记录
    private SoundPlayer soundPlayer;
    /**
     * True from ConnectRoomEvent until endPlaying, a not-ready PlayReadyEvent, error 4004, another
     * player joining, or a confirmed back press; it decides whether catching is reported and
     * whether back asks first.
     */
    private boolean playing = false; // 标记当前玩家是否正在游戏中
    /**
     * While true the start button stays disabled, the another-room button swings, and the
     * endpoints callback is allowed to change the avatar's visibility.
     */
    private boolean liveUserPresent = false;            // 直播玩家是否在房间内
    /**
     * -1 until the looping catch sound is started by the catch button or the countdown timeout;
     * onPause and onResume pause and resume it.
     */
    private int catchSoundId = -1;
    private View progressView;      // 占位进度
    /**
     * Set by PlayIdEvent and sent with rooms/connect and rooms/catching; stays empty until the
     * first such event.
     */
    private String playId = "";
    /**
     * Created by CountdownTask when a tick reads 9 and toggles the catch control every 300 ms;
     * cancelCountdown stops and clears it.
     */
    private Timer flickerTimer;
    private View catchWrapper;
    private View directions;

    private TextView coinCount;
    private View coinBackground;
    private View coinAddButton;
    private View coinIcon;

    private TextView costText;
    private ImageView costIcon;
    private ImageView danmuButton;
    private ImageView catchingImage;
    private FrameLayout danmuPlace;
    private PopupWindow danmuPopup;
    private LiveHandler liveManager;
    private ImageView upButton;
    private ImageView leftButton;
    private ImageView downButton;
    private ImageView rightButton;
    private String toyName;
    private String thumbnailUrl; // 玩具缩略图
    private Bitmap toyThumbnail;
    private ImageView switchCameraButton;

    private TextView logLiveText;
    private TextView logLiveButton;
    /**
     * Starts false, so the live log and its scroll area are hidden until btn_log_live is tapped.
     */
    private boolean logLiveVisible = false;
    private View logScroll;
    /**
     * Grows with every appendLog call and is written back to logLiveText in full each time.
     */
    private String logText = "";
    /**
     * Built once in onCreate and reused by the success and fail banners and by the control buttons
     * in showPlayingView.
     */
    private AnimationSet successAnimation;
    private View videoLoading;
    private View videoLoadFail;
    /**
     * Handler prevent memory-leaks
     */
    public static class MessageHandler extends Handler {
        /**
         * The weak reference lets a queued message outlive the activity without keeping it alive;
         * handleMessage checks for null before use.
         */
        private WeakReference<GameActivity> activityRef;

        public MessageHandler(GameActivity activity) {
            activityRef = new WeakReference<GameActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 is handled; every other message is dropped.
            switch (msg.what) {
                case 1: // 自定义消息
                    try {
                        TIMMessagePriority priority;
                        // Maps the bundle's "priority" int: 1 High, 2 Normal, 3 Low, 4 Lowest, and
                        // anything else Low. A bundle with no "priority" key gives getInt's
                        // default of 0, which also lands on Low.
                        switch (msg.getData().getInt("priority")) {
                            case 1:
                                priority = TIMMessagePriority.High;
                                break;
                            case 2:
                                priority = TIMMessagePriority.Normal;
                                break;
                            case 3:
                                priority = TIMMessagePriority.Low;
                                break;
                            case 4:
                                priority = TIMMessagePriority.Lowest;
                                break;
                            default:
                                priority = TIMMessagePriority.Low;
                                break;
                        }
                        GameActivity activity = activityRef.get();
                        if (activity != null) {
                            activity.showChatMessage(msg.getData().getString("text"), priority);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    private NestedScrollView scrollView;
    private TextView roomIdText;
    private ImageView avatarImage;
    private GameActivity activity;
    /**
     * Kept in a field so countdownRetry can stop once the dialog is gone and onDestroy can dismiss
     * it.
     */
    private AlertDialog failDialog;
    private AlertDialog coinDialog;
    private TextView userNameText;
    /**
     * Holds only the handler from the most recent win, which onDestroy clears of its pending
     * auto-dismiss.
     */
    private Handler successHandler;
    private View playLogsButton;

    /**
     * Created with the instance and handed to LiveHandler in onCreate; onDestroy removes all its
     * pending messages.
     */
    public MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Writes through LogUtils.logError, so these debug lines appear at error level.
     */
    private void logDebug(String msg) {
        LogUtils.logError(logTag, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        setContentView(R.layout.activity_game);
        activity = this;
        glideManager = Glide.with(this);
        // LiveHandler receives messageHandler for chat delivery. The endpoints callback acts only
        // while liveUserPresent: a count of 4 shows the avatar, 3 hides it, and any other count
        // leaves it as it is.
        liveManager = new LiveHandler(messageHandler, new LiveHandler.EndpointsListener() {
            @Override
            public void onEndpointsUpdate(int number, String[] usersList) {
                if (liveUserPresent) {
                    LogUtils.logError(logTag, "onEndpointsUpdateInfo:" + number);
                    if (number == 4) {
                        avatarImage.setVisibility(View.VISIBLE);
                    } else if (number == 3) {
                        avatarImage.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        Intent intent = getIntent();
        // roomId is -1 when the "roomid" extra is missing.
        roomId = intent.getIntExtra("roomid", -1);
        toyId = intent.getStringExtra("toyid");
        toyName = intent.getStringExtra("toyName");
        thumbnailUrl = intent.getStringExtra("thumbnail");
        cost = intent.getStringExtra("cost");
        String frontId = intent.getStringExtra("frontid");
        String sideId = intent.getStringExtra("sideid");
        // DataReporter gets the room id now and again whenever switchRoom changes it.
        DataReporter.getInstance().setRoomId(roomId);

        View decorView = getWindow().getDecorView();
        // The same flag set is applied again in onResume.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must run before loadRoomInfo and setupGameListener, which use controlPanel, coinCount
        // and backButton found here.
        initViews();

        loadRoomInfo();   // 加载房间数据
        setupGameListener(); // 游戏事件动作绑定
        // init, initVideoView and joinRoom are called in that order; initVideoView gets the camera
        // ids read from the intent above.
        liveManager.init(this, this, (ViewGroup) findViewById(R.id.main_container));
        liveManager.initVideoView(this.findViewById(R.id.av_root_view), frontId, sideId);
        liveManager.joinRoom("" + roomId);

        // Registered after the views exist, since every @Subscribe handler here touches views on
        // the main thread; onDestroy unregisters it first.
        EventBus.getDefault().register(this);

        // Combines a scale from 0 to 1.1 over 120 ms with a scale from 1.1 to 1.0 over 20 ms, both
        // pivoting at the view's center.
        successAnimation = new AnimationSet(true);
        ScaleAnimation scaleUp = new ScaleAnimation(0, 1.1f, 0, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(120);
        ScaleAnimation scaleDown = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(20);
        successAnimation.addAnimation(scaleUp);
        successAnimation.addAnimation(scaleDown);

        // Music plays unless the stored "enable_music" string is exactly "false"; bgmPlayer stays
        // null otherwise and every later use checks for that.
        if (!PreferenceHelper.getString(this, "enable_music").equals("false")) {
            bgmPlayer = MediaPlayer.create(this, R.raw.bgmusic);
            bgmPlayer.setLooping(true);
            bgmPlayer.start();
        }
        // soundPlayer stays null when "sound_effect" is "false", and every sound call in this
        // class is guarded by a null check.
        if (!PreferenceHelper.getString(this, "sound_effect").equals("false")) {
            soundPlayer = new SoundPlayer(this);
        }

        // Starts an async load; toyThumbnail stays null until it finishes, and shareToy passes
        // whatever value it holds at that moment.
        loadToyThumbnail();
        registerMessageReceiver();
    }

    private MessageReceiver messageReceiver;

    public void registerMessageReceiver() {
        // Only JSON payloads with msg_type "winshare" trigger a danmu, and the scrolling text is
        // the messageId argument, not the JSON body. Other types and empty objects are ignored.
        messageReceiver  = new MessageReceiver() {
            @Override
            public void onMessage(String messageId, String messageJson) {
                try {
                    JSONObject message = new JSONObject(messageJson);
                    if (message.length() > 0 && message.has("msg_type")) {
                        String msgType = message.getString("msg_type");
                        if ("winshare".equals(msgType)) {
                            showDanmu(messageId, TrainGameActivity.DanmuLevel.Normal);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        // Listens through LocalBroadcastHelper for the one action below; onDestroy unregisters the
        // same receiver.
        filter.setPriority(1000);
        filter.addAction("com.evnerex.wawaji_android.MESSAGE_RECEIVED_ACTION");
        LocalBroadcastHelper.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    /**
     * High style gets 16 sp text with the x138 by y40 icon; every other style gets 14 sp with x121
     * by y35.
     */
    private void showDanmu(final String message, final TrainGameActivity.DanmuLevel style) {
        int textSize;
        int toyThumbnailWidth;
        int toyThumbnailHeight;
        if(style == TrainGameActivity.DanmuLevel.High) {
            textSize = 16;
            toyThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.x138);
            toyThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.y40);
        } else {
            textSize = 14;
            toyThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.x121);
            toyThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.y35);
        }

        // The child layout params are cast to ConstraintLayout.LayoutParams, so danmu_text's icon
        // and text must sit directly in a ConstraintLayout.
        final View danmuView = LayoutInflater.from(this).inflate(R.layout.danmu_text,
                null, false);
        TextView danmuText = (TextView) danmuView.findViewById(R.id.text);
        danmuText.setText(message);
        danmuText.setTextSize(textSize);
        ImageView toyThumbnail = (ImageView) danmuView.findViewById(R.id.icon);
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) toyThumbnail.getLayoutParams();
        params1.width = toyThumbnailWidth;
        params1.height = toyThumbnailHeight;
        toyThumbnail.setLayoutParams(params1);

        // The text is sized to the full measured width of the string on one line, and the danmu
        // width is icon width plus that text width.
        int textWidth = (int) danmuText.getPaint().measureText(message);
        ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) danmuText.getLayoutParams();
        params2.width = textWidth;
        danmuText.setLayoutParams(params2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(toyThumbnailWidth + textWidth, DeviceUtils.dpToPx(this, 20));
        final int screenWidth = DeviceUtils.getScreenWidth(this);
        int maxTop = getResources().getDimensionPixelSize(R.dimen.y200);
        // Picks one of seven top bands, 60 + k * (maxTop - 60) / 7 with k from 0 to 6, in integer
        // math. With maxTop 200 and k 3: 60 + 3 * 140 / 7 = 120; the largest, k 6, gives 180, so
        // the band never reaches maxTop.
        int marginTop = 60 + ((new Random().nextInt(7)) * (maxTop - 60) / 7);
        params.topMargin = marginTop;
        danmuView.setLayoutParams(params);

        // Hidden until the animation starts so it never appears at its resting position first.
        danmuView.setVisibility(View.INVISIBLE);
        danmuPlace.addView(danmuView);

        // Speed in pixels per millisecond, one screen width per 6000 ms, so every danmu moves at
        // the same speed. With a 1080 px screen and a 540 px view: speed 0.18, duration (1080 +
        // 540) / 0.18 = 9000 ms.
        final float speed = screenWidth / 6000.0f;
        danmuView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The global layout listener fires on every layout pass and is never removed, so this
            // flag makes the animation start only once, after the first measurement.
            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {
                if(laidOut) {
                    return;
                }
                laidOut = true;

                int viewWidth = danmuView.getMeasuredWidth();
                // Runs from x equal to the screen width, just past the right edge, to minus the
                // view width, fully off the left edge.
                TranslateAnimation transAnim = new TranslateAnimation(screenWidth, -viewWidth, 0f, 0);
                transAnim.setDuration((long)((screenWidth + viewWidth) / speed));
                transAnim.setInterpolator(new LinearInterpolator());
                transAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        danmuView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removing the view when the pass ends keeps danmuPlace from collecting
                        // finished children.
                        danmuPlace.removeView(danmuView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                danmuView.startAnimation(transAnim);
            }
        });
    }

    private void loadToyThumbnail() {
        glideManager
                .load("http://h5.clawgame.example/" + thumbnailUrl)
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                        // The conversion to a Bitmap is posted to the UI thread, so toyThumbnail
                        // is only written there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                toyThumbnail = BitmapUtils.drawableToBitmap(resource);
                            }
                        });
                    }
                });
    }

    /**
     * Looks up views, wires listeners and sets the starting state: directions and start disabled,
     * own avatar first in the avatar strip, and the log views following logLiveVisible.
     */
    protected void initViews() {
        roomIdText = (TextView) this.findViewById(R.id.room_id);
        // Hidden here, yet loadRoomInfo still writes the room id into it.
        roomIdText.setVisibility(View.GONE);
        progressView = this.findViewById(R.id.progress);
        backButton = this.findViewById(R.id.btn_back);
        playLogsButton = this.findViewById(R.id.game_play_logs);
        anotherRoomButton = this.findViewById(R.id.another_room);
        startButton = this.findViewById(R.id.game_start_btn);
        startButton.setOnClickListener(this);
        startGameText = (TextView) findViewById(R.id.start_game);
        anotherRoomButton.setOnClickListener(this);
        // The swing animation targets the another-room button and is started and cancelled as
        // liveUserPresent changes.
        swingAnimator = AnimatorInflater.loadAnimator(this, R.animator.swing);
        swingAnimator.setTarget(anotherRoomButton);
        // Sets the pivot to the bottom center before every draw, so the swing turns about the
        // button's bottom edge even if its size changes; returning true lets the draw go ahead.
        anotherRoomButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                anotherRoomButton.setPivotX(anotherRoomButton.getWidth() / 2f);
                anotherRoomButton.setPivotY((float) anotherRoomButton.getHeight());
                return true;
            }
        });
        gamePlayPanel = this.findViewById(R.id.game_play_panel);

        catchControl = (ControlView) this.findViewById(R.id.btn_catch);
        catchControl.setOnClickListener(this);
        upButton = (ImageView) this.findViewById(R.id.game_up);
        downButton = (ImageView) this.findViewById(R.id.game_down);
        leftButton = (ImageView) this.findViewById(R.id.game_left);
        rightButton = (ImageView) this.findViewById(R.id.game_right);
        // Each direction button gets its own listener carrying a one-letter code; press and
        // release are sent as separate moveClaw calls.
        upButton.setOnTouchListener(new DirectionTouchListener("u"));
        downButton.setOnTouchListener(new DirectionTouchListener("d"));
        leftButton.setOnTouchListener(new DirectionTouchListener("l"));
        rightButton.setOnTouchListener(new DirectionTouchListener("r"));
        catchWrapper = this.findViewById(R.id.catch_wrapper);
        directions = this.findViewById(R.id.directions);
        localVideoContainer = this.findViewById(R.id.local_video_view_container);
        goImage = this.findViewById(R.id.img_go);
        userNameText = (TextView) this.findViewById(R.id.user_name);
        avatarImage = (ImageView) this.findViewById(R.id.img_avatar);
        touchView = this.findViewById(R.id.touchView);
        touchView.setOnClickListener(this);
        scrollView = (NestedScrollView) this.findViewById(R.id.nest_scrollview);

        // Directions stay disabled until a PlayTimeEvent starts the countdown.
        setDirectionsEnabled(false);

        tenDigit = (ImageView) findViewById(R.id.ten);
        singleDigit = (ImageView) findViewById(R.id.single);

        danmuPlace = (FrameLayout) findViewById(R.id.danmu_place);
        // onClick has no case for danmu_place, so its clicks do nothing beyond being consumed.
        danmuPlace.setOnClickListener(this);
        danmuButton = (ImageView) findViewById(R.id.game_danmu);
        catchingImage = (ImageView) findViewById(R.id.game_catching);

        bottomContainer = (LinearLayout) findViewById(R.id.game_bottom_container);
        catchLogTab = (TextView) findViewById(R.id.game_index_catch_log);
        toyDescTab = (TextView) findViewById(R.id.game_index_toy_desc);
        fragmentManager = getSupportFragmentManager();

        danmuButton.setOnClickListener(this);
        // Starts empty so the catch-log tab can be built before room info arrives.
        winLog = new JSONArray();
        // The tapped tab turns orange with an orange underline and the other turns dark grey; the
        // page scrolls down by the y500 dimension only when it is still at the very top.
        catchLogTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab("catch_log");
                catchLogTab.setTextColor(Color.argb(0xff, 0xff, 0x75, 0));
                catchLogTab.setBackgroundResource(R.drawable.bottom_border_orange);
                toyDescTab.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
                toyDescTab.setBackgroundResource(R.drawable.bottom_border_grey);
                if (scrollView.getScrollY() == 0) {
                    scrollView.smoothScrollTo(0, getResources().getDimensionPixelSize(R.dimen.y500));
                }
            }
        });
        toyDescTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab("toy_desc");
                catchLogTab.setTextColor(Color.argb(0xff, 0x33, 0x33, 0x33));
                catchLogTab.setBackgroundResource(R.drawable.bottom_border_grey);
                toyDescTab.setTextColor(Color.argb(0xff, 0xff, 0x75, 0));
                toyDescTab.setBackgroundResource(R.drawable.bottom_border_orange);
                if (scrollView.getScrollY() == 0) {
                    scrollView.smoothScrollTo(0, getResources().getDimensionPixelSize(R.dimen.y500));
                }
            }
        });

        switchCameraButton = (ImageView) this.findViewById(R.id.game_switch_camera);
        switchCameraButton.setOnClickListener(this);

        coinCount = (TextView) this.findViewById(R.id.header_coin_count);
        coinBackground = this.findViewById(R.id.header_coin_gb);
        coinAddButton = this.findViewById(R.id.header_coin_add);
        coinIcon = this.findViewById(R.id.header_coin_icon);
        coinCount.setOnClickListener(this);
        coinBackground.setOnClickListener(this);
        coinAddButton.setOnClickListener(this);
        coinIcon.setOnClickListener(this);

        costText = (TextView) findViewById(R.id.start_game_cost);
        costIcon = (ImageView) findViewById(R.id.game_cost_icon);

        // Shows the intent's cost until updateRoomInfo replaces it with the server value.
        costText.setText(cost + "/次");

        videoLoading = this.findViewById(R.id.video_loading);
        videoLoadFail = this.findViewById(R.id.video_load_fail);

        playLogsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GameActivity.this, PlayListActivity.class));
            }
        });

        avatarRecycler = (RecyclerView) findViewById(R.id.recycler);
        avatarAdapter = new GameAvatarRecyclerViewAdapter(glideManager);
        // Horizontal list; addAvatar scrolls it to the newest entry.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        avatarRecycler.setLayoutManager(layoutManager);
        avatarRecycler.setAdapter(avatarAdapter);

        // 玩家自己的用户信息
        try {
            // Keys are read in order avatar, then name; a missing "name" throws after the avatar
            // is already shown and added, leaving userName empty.
            JSONObject userInfoObject = PreferenceHelper.getJson(this, "current_user_info");
            if (userInfoObject != null) {
                myAvatarUrl = userInfoObject.getString("avatar");
                GlideUtils.loadImage(glideManager, myAvatarUrl, avatarImage);
                addAvatar(myAvatarUrl);
                userName = userInfoObject.getString("name");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Start stays disabled until onFirstFrame, onSwitchRoom or a stopped stream re-enables it.
        setStartEnabled(false);

        controlPanel = this.findViewById(R.id.control_panel);
        logLiveText = (TextView) this.findViewById(R.id.log_live);
        logLiveText.setVisibility(logLiveVisible ? View.VISIBLE : View.INVISIBLE);
        logLiveButton = (TextView) this.findViewById(R.id.btn_log_live);
        logLiveButton.setOnClickListener(this);
        logScroll = this.findViewById(R.id.log_scroll);
        logScroll.setVisibility(logLiveVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Returns the cached fragment for the key or builds it; an unknown key gives a null fragment,
     * which is still passed to FragmentSwitcher.
     */
    private void switchTab(String key) {
        BaseFragment fragment;
        if (fragments.containsKey(key) && fragments.get(key) != null) {
            fragment = fragments.get(key);
        } else {
            if (key.equals("catch_log")) {
                // The catch log is seeded with the string form of winLog as it stands now; later
                // changes reach it only through refreshTab.
                fragment = RoomCatchLogFragment.newInstance(winLog.toString());
                fragments.put(key, fragment);
            } else if (key.equals("toy_desc")) {
                Bundle bundle = new Bundle();
                // The toy page URL joins toyId with ApiClient's common query string.
                bundle.putString("url", "https://h5.clawgame.example/toys/view/" + toyId + "?" + ApiClient.getCommonQuery());
                fragment = SimpleBrowserFragment.newInstance(bundle);
                fragments.put(key, fragment);
            } else {
                fragment = null;
            }
        }
        FragmentSwitcher.switchFragment(fragmentManager, currentFragment, fragment, R.id.game_bottom_container);
        // Recorded after switching so the next call switches away from this one.
        currentFragment = fragment;
    }

    /**
     * Updates only fragments already created; a tab not yet shown picks up the new toyId or winLog
     * when switchTab first builds it.
     */
    private void refreshTab(String key) {
        if (key.equals("catch_log")) {
            if (fragments.containsKey(key) && fragments.get(key) != null) {
                ((RoomCatchLogFragment) fragments.get(key)).setCatchLogs(winLog);
            }
        } else if (key.equals("toy_desc")) {
            if (fragments.containsKey(key) && fragments.get(key) != null) {
                ((SimpleBrowserFragment) fragments.get(key)).setUrl("https://h5.clawgame.example/toys/view/" + toyId + "?" + ApiClient.getCommonQuery());
            }
        }
    }

    protected void loadRoomInfo() {
        controlPanel.setVisibility(View.VISIBLE);
        Intent wsIntent = new Intent(this, WsService.class);
        // wsService stays null until the service connects. Its callers check for that, except
        // endPlaying and the GameStopEvent and error handlers.
        bindService(wsIntent, mConnection, BIND_AUTO_CREATE);
        // The coin count is written to both text and tag because tryStartGame and the
        // GameStartEvent handler read the tag, not the text.
        try {
            JSONObject userInfoObject = PreferenceHelper.getJson(this, "current_user_info");
            if (userInfoObject != null) {
                coinCount.setText(userInfoObject.getString("coin"));
                coinCount.setTag(userInfoObject.getString("coin"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams rp = new RequestParams();
        rp.put("roomid", roomId);
        // On errcode 0 the room info updates the screen, then the toy description tab opens and
        // the room id is filled in; any other errcode is logged to the server, toasted and shows
        // the load-fail overlay. A JSONException from updateRoomInfo stops before the tab switch.
        ApiClient.post("rooms/getinfo", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("errcode") != 0) {
                        ApiClient.postErrorLog(response, "rooms/getinfo");
                        CustomToast.makeText(GameActivity.this, "进入房间失败，请重新进入房间", Toast.LENGTH_SHORT).show();
                        setVideoLoadFailed(true);
                        return;
                    }
                    JSONObject roomInfo = response.getJSONObject("data");
                    updateRoomInfo(roomInfo); //处理房间信息
                    switchTab("toy_desc");
                    roomIdText.setText(roomInfo.getString("roomid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A network failure only toasts and shows the load-fail overlay; the screen stays
                // open.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                CustomToast.makeText(GameActivity.this, "网络延迟，请重新进入房间~~", Toast.LENGTH_LONG).show();
                setVideoLoadFailed(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Builds the listener that other code calls with room chat and player changes, and publishes
     * it through MainActivity so onDestroy can withdraw it later.
     */
    protected void setupGameListener() {
        backButton.setOnClickListener(this);

        gameListener = new GameListener() {
            @Override
            public void onChatMessage(String message, TIMMessagePriority messagePriority) {
                showChatMessage(message, messagePriority);
            }

            @Override
            public void onMessageSent(String message, String userAvatar) {
                // Sends custom command 2049 as a C2C message carrying myAvatarUrl and the message
                // text, then adds the given avatar to the strip.
                liveManager.sendCustomCmd(2049, myAvatarUrl, ILVText.ILVTextType.eC2CMsg, message);
                addAvatar(userAvatar);
            }

            @Override
            public void onLiveUserJoined(String name, String avatar) {
                // Another player is on the machine: start is disabled, their name and avatar are
                // shown, this user is marked not playing and the another-room button starts
                // swinging.
                setStartEnabled(false);
                addAvatar(avatar);
                userNameText.setText(name);
                localVideoContainer.setVisibility(View.VISIBLE);
                GlideUtils.loadImage(glideManager, avatar, avatarImage);
                playing = false;
                liveUserPresent = true;
                anotherRoomButton.setVisibility(View.VISIBLE);
                if (!swingAnimator.isStarted()) {
                    swingAnimator.start();
                }
            }

            @Override
            public void onStreamStopped() {
                // Start is re-enabled and the local video hidden only if this user is not in a
                // round; liveUserPresent is cleared and the swing stopped either way.
                if (!playing) {
                    setStartEnabled(true);
                    localVideoContainer.setVisibility(View.INVISIBLE);
                }
                liveUserPresent = false;
                if (swingAnimator.isStarted()) {
                    swingAnimator.cancel();
                }
                anotherRoomButton.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAvatarAdded(String name, String avatar) {
                addAvatar(avatar);
            }

            // Notices are ignored.
            @Override
            public void onNotice(String message) {
            }
        };

        // Stores the room id under "current_room_id"; switchRoom writes the new id to the same
        // key.
        PreferenceHelper.putInt(this, "current_room_id", Integer.valueOf(roomId));
        MainActivity.setCurrentGameListener(gameListener);
    }

    /**
     * Text is 12 sp; Normal-priority messages containing the win or miss phrases sent by the
     * catch-result handler are raised to 14 sp.
     */
    private void showChatMessage(final String text, TIMMessagePriority messagePriority) {
        int textSize = 12;
        switch (messagePriority) {
            case Normal:
                if(text.contains("成功抓到了娃娃") || text.contains("没有抓到")) {
                    textSize = 14;
                }
                break;
            default:
                break;
        }
        final TextView message = new TextView(activity);
        message.setText(text);
        // Dark grey text with a 2 px yellow glow.
        message.setShadowLayer(2, 0, 0, Color.argb(0xff, 0xff, 0xec, 0x51));
        message.setTextColor(Color.parseColor("#333333"));
        message.setTextSize(textSize);

        // Wraps the text width at a fixed 20 dp height; the top band uses the same seven-step
        // formula as showDanmu.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(activity, 20));
        int screenWidth = DeviceUtils.getScreenWidth(activity);
        int maxTop = BaseApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.y200);
        int marginTop = 60 + ((new Random().nextInt(7)) * (maxTop - 60) / 7);
        params.topMargin = marginTop; // 顶边距在60到maxTop之间，共7个档位
        message.setLayoutParams(params);
        message.setVisibility(View.INVISIBLE);
        danmuPlace.addView(message);
        // Same one-shot guard as showDanmu, since this listener also stays registered after the
        // first pass.
        message.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {
                if(laidOut) {
                    return;
                }
                laidOut = true;

                int viewWidth = message.getMeasuredWidth();
                TranslateAnimation transAnim = new TranslateAnimation(screenWidth, -viewWidth, 0f, 0);
                // Fixed 6000 ms whatever the width, so longer messages move faster: on a 1080 px
                // screen a 300 px message covers 1380 px in that time and a 100 px one covers 1180
                // px.
                transAnim.setDuration(6000);
                transAnim.setInterpolator(new LinearInterpolator());
                transAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        message.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        danmuPlace.removeView(message);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                message.startAnimation(transAnim);
            }
        });
    }

    /**
     * Besides enabling or disabling the button and cost text, the cost icon is tinted white while
     * disabled and untinted while enabled.
     */
    private void setStartEnabled(boolean isEnabled) {
        startButton.setEnabled(isEnabled);
        costText.setEnabled(isEnabled);
        if (isEnabled) {
            costIcon.setColorFilter(null);
        } else {
            costIcon.setColorFilter(Color.WHITE);
        }
    }

    private void setDirectionsEnabled(boolean enable) {
        leftButton.setEnabled(enable);
        rightButton.setEnabled(enable);
        upButton.setEnabled(enable);
        downButton.setEnabled(enable);
    }

    /**
     * Pauses live video, music and both tracked sound ids while the screen is hidden; onResume
     * restarts them.
     */
    @Override
    protected void onPause() {
        resumed = false;
        liveManager.pause();
        if (bgmPlayer != null) bgmPlayer.pause();
        if (soundPlayer != null) {
            soundPlayer.pause(countdownSoundId);
            soundPlayer.pause(catchSoundId);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Refreshes the coin balance from users/coin, writes it back into the stored user info,
        // and updates both text and tag; only a successful response changes anything.
        ApiClient.post("users/coin", new RequestParams(), new ApiResponseHandler() { // 刷新剩余金币
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String coin = data.getString("coin");

                    JSONObject userInfoObject = PreferenceHelper.getJson(GameActivity.this, "current_user_info");
                    if (userInfoObject != null) {
                        userInfoObject.put("coin", coin);
                        PreferenceHelper.putJson(GameActivity.this, "current_user_info", userInfoObject);
                    }

                    coinCount.setText(coin);
                    coinCount.setTag(coin);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        if (liveManager != null) {
            liveManager.resume();
        }
        // Music restarts only when it exists and is not already playing.
        if (bgmPlayer != null && !bgmPlayer.isPlaying()) bgmPlayer.start();
        if (soundPlayer != null) {
            soundPlayer.resume(countdownSoundId);
            soundPlayer.resume(catchSoundId);
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(messageReceiver); // 解除注册
        EventBus.getDefault().unregister(this);
        // Cancelling stops any further countdown ticks; countdownTimer is never null since it
        // starts as a field and PlayTimeEvent replaces it.
        countdownTimer.cancel();
        secondaryTimer.cancel();
        cancelCountdown();
        // A round still in progress is ended, which also posts rooms/free.
        if (playing) endPlaying();
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) bgmPlayer.stop();
            bgmPlayer.release();
        }
        if (soundPlayer != null) soundPlayer.release();
        // Does nothing if exitRoom already left the room.
        leaveRoom();
        liveManager.destroy();
        // A room opened since then has published its own listener.
        if (MainActivity.getCurrentGameListener() == gameListener) {
            MainActivity.setCurrentGameListener(null);
        }
        // Pairs with the bindService call in loadRoomInfo.
        unbindService(mConnection);
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (failDialog != null) {
            if (failDialog.isShowing()) failDialog.dismiss();
            failDialog = null;
        }
        if (coinDialog != null) {
            coinDialog = null;
        }
        if (successHandler != null) {
            successHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        active = false;
    }

    /**
     * Both exitRoom and onDestroy call this. The left flag makes sure quitRoom runs at most once.
     */
    private synchronized void leaveRoom() {
        if (!left) {
            liveManager.quitRoom("" + roomId);
            left = true;
        }
    }

    /*
    * 按钮点击动作
    * */
    private View backButton;
    /**
     * Visible and swinging only while another player is on the machine.
     */
    private View anotherRoomButton;
    private Animator swingAnimator;
    private View touchView;

    @Override
    public void onClick(View v) {
        // Dispatches every click this activity registered for itself; ids with no case are
        // ignored.
        switch (v.getId()) {
            case R.id.another_room:
                joinAnotherRoom();
                break;
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_catch:
                // The catch button does nothing until the WsService binder has arrived.
                if (wsService == null) return;
                // Stops the flicker, shows the catching image and tells the service to grab, then
                // resets the control to round 0, shows a 0, disables directions and swaps the
                // countdown sound for the looping catch sound.
                cancelCountdown();
                catchingImage.setVisibility(View.VISIBLE);
                wsService.grabClaw(); // 向服务端通告抓取
                // Cancelling the countdown here keeps the timer from later reaching 0 and
                // reporting an automatic catch for the same round.
                countdownTimer.cancel();
                catchControl.setRound(0);
                catchControl.setCatchActive(false);
                catchControl.setClickable(false);
                catchControl.invalidate();
                tenDigit.setVisibility(View.GONE);
                singleDigit.setImageResource(digitImages[0]);
                setDirectionsEnabled(false);
                if (soundPlayer != null) {
                    soundPlayer.stop(countdownSoundId);
                    catchSoundId = soundPlayer.play(R.raw.catchs, -1);
                }
                // A manual catch is reported with catch_auto 0; the countdown timeout and exitRoom
                // report 1.
                if (playing) {
                    sendCatchAuto(0);
                }
                break;
            case R.id.btn_log_live:
                logLiveVisible = !logLiveVisible;
                logLiveText.setVisibility(logLiveVisible ? View.VISIBLE : View.INVISIBLE);
                logScroll.setVisibility(logLiveVisible ? View.VISIBLE : View.INVISIBLE);
                break;
            // All four coin header parts open the same recharge dialog.
            case R.id.header_coin_count:
            case R.id.header_coin_icon:
            case R.id.header_coin_gb:
            case R.id.header_coin_add:
                showCoinDialog();
                break;
            case R.id.game_danmu:
                showDanmuInput();
                break;
            case R.id.game_switch_camera:
                // Swapping also changes how DirectionTouchListener maps directions, through
                // liveManager.isSwapped.
                liveManager.swapVideoViews();
                LogUtils.logError(logTag, "swapView");
                break;
            case R.id.game_start_btn:
                tryStartGame();
                break;
            case R.id.touchView:
                // 如果当前玩家正在游戏中则为操作视频和用户信息切换,其他情况下触摸屏为空
                if (playing) {
                    // videoShown becomes true when the avatar gets hidden; the camera and host
                    // role follow it, and the value carries into the next PlayReadyEvent.
                    avatarImage.setVisibility(avatarImage.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                    videoShown = avatarImage.getVisibility() != View.VISIBLE;
                    if (videoShown) {
                        liveManager.setHostRole(true);
                        liveManager.enableCamera();
                    } else {
                        liveManager.setHostRole(false);
                        liveManager.disableCamera();
                    }
                }
                break;
        }
    }

    /**
     * Only stops the flicker timer, not countdownTimer; calling it with no flicker running is
     * harmless.
     */
    private synchronized void cancelCountdown() {
        if (flickerTimer != null) {
            flickerTimer.cancel();
            flickerTimer.purge();
            flickerTimer = null;
        }
    }

    /**
     * The recharge view is set after show(), because an AlertDialog installs its own layout when
     * first shown and would replace content set before that.
     */
    private void showCoinDialog() {
        SimpleRechargeView rechargeView = new SimpleRechargeView(this);
        coinDialog = new AlertDialog.Builder(this).create();
        // An empty ColorDrawable gives the dialog window a transparent background.
        coinDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        coinDialog.show();
        coinDialog.setContentView(rechargeView.getView());
        rechargeView.setOnEventListener(new SimpleRechargeView.RechargeListener() {
            @Override
            public void onRecharged(JSONObject data) {
                showPaySuccess(data);
            }

            @Override
            public void onClose() {
                coinDialog.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread whatever thread the recharge callback uses. A missing "user_coin" or
     * "coin_change" throws after the recharge dialog is already dismissed, leaving the count
     * unchanged.
     */
    private void showPaySuccess(final JSONObject data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (coinDialog != null && coinDialog.isShowing()) {
                        coinDialog.dismiss();
                    }
                    String userCoin = data.getString("user_coin");
                    String coinChange = data.getString("coin_change");
                    coinCount.setText(userCoin);
                    coinCount.setTag(userCoin);
                    final View successView = LayoutInflater.from(GameActivity.this).inflate(R.layout.dialog_train_pay_success,
                            null, false);
                    final AlertDialog dialog = new AlertDialog.Builder(GameActivity.this).create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
                    dialog.show();
                    TextView message = (TextView) successView.findViewById(R.id.message);
                    TextView confirm = (TextView) successView.findViewById(R.id.confirm);
                    message.setText("已成功获得" + coinChange + "娃娃币");
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // Width comes from the x588 dimension and height wraps the content; set after
                    // show() like the content view.
                    WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
                    dialog.getWindow().setAttributes(layoutParams);
                    dialog.setContentView(successView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /* ----- 直播相关 ------*/
    private View localVideoContainer; // 直播玩家本地视频容器
    /**
     * The only writer of wsService.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            wsService = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            wsService = (WsService.GameBinder) service;
        }
    };

    /**
     * Clears the current room's traces first: loading overlay on, swing stopped, avatar strip
     * reset to just this user, local video hidden. rooms/another is asked for a room with the same
     * toyId; roomtype 1 switches in place, 2 opens TrainGameActivity, and any other value leaves
     * the loading overlay showing.
     */
    private void joinAnotherRoom() {
        videoLoading.setVisibility(View.VISIBLE);
        if (swingAnimator.isStarted()) {
            swingAnimator.cancel();
        }
        anotherRoomButton.setVisibility(View.INVISIBLE);
        avatarAdapter.clearAvatars();
        addAvatar(myAvatarUrl);
        localVideoContainer.setVisibility(View.INVISIBLE);
        RequestParams rp = new RequestParams();
        rp.put("toyid", toyId);
        ApiClient.post("rooms/another", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    int roomtype = data.getInt("roomtype");
                    if (roomtype == 1) {
                        switchRoom(data);
                        return;
                    }
                    if (roomtype == 2) {
                        openTrainGame(data);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes the returned roomid as "trainid" with the cost and finishes this screen, whose
     * onDestroy then leaves the live room.
     */
    private void openTrainGame(JSONObject data) {
        try {
            Intent trainGameIntent = new Intent(this, TrainGameActivity.class);
            trainGameIntent.putExtra("trainid", data.getString("roomid"));
            trainGameIntent.putExtra("cost", data.getString("cost"));
            startActivity(trainGameIntent);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * roomId, DataReporter, the live room and the stored room id all change before room info is
     * fetched, so later requests already use the new id even if rooms/getinfo fails.
     */
    private void switchRoom(JSONObject data) throws JSONException {
        roomId = Integer.valueOf(data.getString("roomid"));
        DataReporter.getInstance().setRoomId(roomId);
        appendLog("房间号：" + roomId);
        liveManager.switchRoom("" + roomId);
        PreferenceHelper.putInt(this, "current_room_id", Integer.valueOf(roomId));
        RequestParams rp = new RequestParams();
        rp.put("roomid", roomId);
        ApiClient.post("rooms/getinfo", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("errcode") != 0) {
                        ApiClient.postErrorLog(response, "rooms/getinfo");
                        CustomToast.makeText(GameActivity.this, "切换房间失败，请重新进入房间", Toast.LENGTH_SHORT).show();
                        setVideoLoadFailed(true);
                        return;
                    }
                    JSONObject roomInfo = response.getJSONObject("data");
                    // updateRoomInfo runs before toyId and toyName change; a missing "toy" object
                    // throws after toyId is updated but before the tabs, thumbnail and camera
                    // bindings are refreshed.
                    updateRoomInfo(roomInfo);
                    toyId = roomInfo.getString("toyid");
                    toyName = roomInfo.getJSONObject("toy").getString("name");
                    thumbnailUrl = roomInfo.getJSONObject("toy").getString("thumbnail");
                    refreshTab("catch_log");
                    refreshTab("toy_desc");
                    loadToyThumbnail();
                    String frontId = roomInfo.getString("cam_front_uid");
                    String sideId = roomInfo.getString("cam_sibe_uid");
                    liveManager.bindPlayers(frontId, sideId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Appends and scrolls to the last item; the count is at least 1 after the add, so the position
     * is never negative.
     */
    private void addAvatar(String avatarUrl) {
        avatarAdapter.addAvatar(avatarUrl);
        avatarRecycler.smoothScrollToPosition(avatarAdapter.getItemCount() - 1);
    }

    /**
     * For stat "2" it shows live_user's name and avatar, disables start, sets liveUserPresent and
     * swings the another-room button; any other stat only clears liveUserPresent. cost and winlog
     * are read last, so an earlier missing key leaves both unchanged.
     */
    private void updateRoomInfo(JSONObject data) throws JSONException {
        String status = data.getString("stat");
        // The live_uid value is not kept, but a missing key still throws JSONException here and
        // ends the update.
        data.getString("live_uid");
        if ("2".equals(status)) {
            JSONObject live_user = data.getJSONObject("live_user");
            userNameText.setText(live_user.getString("name"));
            GlideUtils.loadImage(glideManager, live_user.getString("avatar"), avatarImage);
            avatarImage.setVisibility(View.VISIBLE);
            LogUtils.logError(logTag, "current avatar " + live_user.getString("avatar"));
            localVideoContainer.setVisibility(View.VISIBLE);
            addAvatar(live_user.getString("avatar"));
            setStartEnabled(false);
            liveUserPresent = true;
            anotherRoomButton.setVisibility(View.VISIBLE);
            if (!swingAnimator.isStarted()) {
                swingAnimator.start();
            }
        } else {
            liveUserPresent = false;
        }
        cost = data.getString("cost");
        costText.setText(cost + "/次");
        winLog = data.getJSONArray("winlog");
    }

    /**
     * Its text doubles as round state: tryStartGame proceeds only while it reads "开始游戏".
     */
    private TextView startGameText;

    /**
     * 玩家点击游戏开始按钮
     */
    private boolean tryStartGame() {
        // While the label shows a queue position or "抢位中", repeat taps return false without doing
        // anything.
        if (!startGameText.getText().equals("开始游戏")) {
            return false;
        }
        // Compares the coin tag against cost, for example tag "30" and cost "20" continues while
        // tag "10" opens the recharge dialog; a non-numeric value throws NumberFormatException.
        if (Integer.valueOf((String) coinCount.getTag()) < Integer.valueOf(cost)) {
            showRechargeDialog();
            return false;
        }
        progressView.setVisibility(View.VISIBLE);
        // Inverts the enabled state; callers reach here from an enabled button or right after
        // CatchResultEvent enabled it, so this normally disables start.
        setStartEnabled(!startButton.isEnabled());
        startGameText.setText("抢位中");
        // Without the binder no round is requested, yet the method still returns true and leaves
        // the label and progress showing.
        if (wsService != null) {
            wsService.startRound(roomId);
        }
        appendLog("开始获取wsurl");
        return true;
    }

    /**
     * Offers recharge, which opens the coin dialog, or sharing the invite code; either choice
     * closes this dialog.
     */
    private void showRechargeDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_recharge, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        dialog.show();
        TextView recharge = (TextView) view.findViewById(R.id.recharge);
        TextView share = (TextView) view.findViewById(R.id.share);
        recharge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCoinDialog();
                dialog.dismiss();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
                dialog.dismiss();
            }
        });
        // Size is set after show() and before the content view, using the y348 by x588 dimensions.
        setDialogSize(dialog);
        dialog.setContentView(view);
    }

    private void setDialogSize(AlertDialog dialog) {
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.y348);
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.x588);
        dialog.getWindow().setAttributes(layoutParams);
    }

    private void showInviteDialog() {
        new AlertDialog.Builder(this).setTitle("分享邀请码")
                .setItems(new String[] {"微信朋友圈", "微信好友"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareToWechat(1);
                                break;
                            case 1:
                                shareToWechat(0);
                                break;
                            default:
                                break;
                        }
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    private void shareToWechat(int scene) {
        new WeChatShare(this).shareInvite(glideManager, scene);
    }

    private void showDanmuInput() {
        View danmuView = LayoutInflater.from(this).inflate(R.layout.danmu_layout, null, false);
        // The popup is focusable so its input can take keystrokes, and touching outside it
        // dismisses it.
        danmuPopup = new PopupWindow(danmuView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        danmuPopup.setFocusable(true);
        danmuPopup.setOutsideTouchable(true);
        danmuPopup.setBackgroundDrawable(new BitmapDrawable());
        danmuPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        danmuPopup.showAtLocation(danmuButton, Gravity.BOTTOM, 0, 0);

        final MyEditText input = (MyEditText) danmuView.findViewById(R.id.et_input);
        // The keyboard is toggled 50 ms later from a Timer thread, after the popup has been shown.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 50);

        danmuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Dismissing by any route hides the keyboard; a back press inside the input
                // dismisses the popup.
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);  // 强制隐藏键盘
            }
        });
        input.setBackListener(new MyEditText.BackListener() {
            @Override
            public void onBackPressed(TextView target) {
                danmuPopup.dismiss();
            }
        });

        TextView[] quickWords = {
                ((TextView) danmuView.findViewById(R.id.sixsixsix)),
                ((TextView) danmuView.findViewById(R.id.great)),
                ((TextView) danmuView.findViewById(R.id.hurt)),
                ((TextView) danmuView.findViewById(R.id.go)),
                ((TextView) danmuView.findViewById(R.id.leave))
        };
        for(final TextView quickWord : quickWords) {
            quickWord.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Quick words and typed text get the "userName：" prefix only when a user name
                    // is known, and go to the room at Low priority.
                    String text = TextUtils.isEmpty(userName) ? quickWord.getText().toString() : userName + "：" + quickWord.getText().toString();
                    liveManager.sendMessage(text, roomId + "", TIMMessagePriority.Low);
                    danmuPopup.dismiss();
                }
            });
        }

        TextView send = (TextView) danmuView.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored and the popup stays open.
                if (TextUtils.isEmpty(input.getText())) {
                    return;
                }
                String message = TextUtils.isEmpty(userName) ? input.getText().toString() : userName + "：" + input.getText().toString();
                liveManager.sendMessage(message, roomId + "", TIMMessagePriority.Low);
                input.setText("");
                danmuPopup.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        LogUtils.logError(GameActivity.class.getSimpleName(), "onBackPressed");
        // During a round back asks first; confirming drops the host role, sends group command
        // 2052, runs exitRoom and clears playing, but does not call finish() here, unlike the idle
        // branch.
        if (playing) {
            new AlertDialog.Builder(GameActivity.this).setTitle("退出房间会自动下爪哦~~\n确定要退出吗？")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    liveManager.setHostRole(false);
                    liveManager.sendCustomCmd(2052, "", ILVText.ILVTextType.eGroupMsg, roomId + "");
                    // exitRoom runs while playing is still true, so its sendCatchAuto(1) report is
                    // still sent.
                    exitRoom();
                    playing = false;
                    LogUtils.logError(GameActivity.class.getSimpleName(), "0x804");
                }
            }).create().show();
        } else {
            exitRoom();
            finish();
        }
    }

    /**
     * Tells the service to grab and quit, reports an automatic catch if a round is running, then
     * leaves the live room once.
     */
    private void exitRoom() {
        if (wsService != null) {
            wsService.grabClaw();
            wsService.quit();
        }
        if (playing) {
            sendCatchAuto(1);
        }
        leaveRoom();
    }
    /* ----------- Event 处理 ----------- */

    /**
     * 处理开始排队事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueStatusEvent statusEvent) {
        // Only events with inQueue set change the screen; the label becomes the queue position,
        // for example "排队中:3", which also blocks tryStartGame.
        if (statusEvent.inQueue) {
            appendLog("\"排队中:\"" + statusEvent.position);
            showIdleView();
            startGameText.setText("排队中:" + statusEvent.position);
        }
    }

    /**
     * Shows start and danmu buttons and hides the play panel; the start button's enabled state is
     * left alone.
     */
    private void showIdleView() {
        startButton.setVisibility(View.VISIBLE);
        danmuButton.setVisibility(View.VISIBLE);
        gamePlayPanel.setVisibility(View.GONE);
    }

    private ControlView catchControl;
    private View startButton;
    private View gamePlayPanel;

    /**
     * 准备开始游戏事件
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameStartEvent readyEvent) {
        // With the binder present it starts the coin game, deducts cost from the local coin tag,
        // announces the player with group command 2051 and sends "userName上机了。"; without it only
        // the label and log change.
        startGameText.setText("抢位中");
        LogUtils.logInfo(logTag, "onEvent: ready");
        appendLog("准备开始，进入游戏");
        if (wsService != null) {
            // 通告websocket服务进入游戏
            wsService.startCoinGame();
            if (readyEvent.code == 0) {
                wsService.startCoinGame();
            }
            // 玩家币数减少
            int userCoin = Integer.valueOf((String) coinCount.getTag());
            userCoin -= Integer.valueOf(cost);
            coinCount.setText(userCoin + "");
            coinCount.setTag(userCoin + "");

            // 广播玩家上机事件
            JSONObject userInfoObject = PreferenceHelper.getJson(this, "current_user_info");
            if (userInfoObject != null) {
                // A missing "avatar" leaves the extra info with just the name, which is still
                // sent.
                JSONObject extraInfo = new JSONObject();
                try {
                    extraInfo.put("name", userName);
                    extraInfo.put("avatar", userInfoObject.getString("avatar"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                liveManager.sendCustomCmd(2051, extraInfo.toString(), ILVText.ILVTextType.eGroupMsg, roomId + "");
            }
            String message = userName + "上机了。";
            liveManager.sendMessage(message, roomId + "", TIMMessagePriority.Normal);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectRoomEvent connectEvent) {
        // The connect request uses the playId set by the PlayIdEvent of this round's startcatch.
        playing = true;
        // Reports the connection with the current playId; the response is not used.
        RequestParams rp = new RequestParams();
        rp.put("playid", playId);
        ApiClient.post("rooms/connect", rp, new ApiResponseHandler());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GameStopEvent stopEvent) {
        // Returns to idle with the label back to "开始游戏" and the progress hidden; start's enabled
        // state is unchanged.
        wsService.quit();
        showIdleView();
        startGameText.setText("开始游戏");
        ToastUtil.show("请退出房间 重新排队～");
        progressView.setVisibility(View.GONE);
    }

    /**
     * 处理错误码事件
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayErrorEvent error) {
        // Only code 4004 resets the round and shows the toast; every code hides the progress and
        // is logged.
        if (error.code == 4004) {
            wsService.quit();
            showIdleView();
            // After 4004 start stays disabled until a stopped stream, first frame or room switch
            // enables it.
            setStartEnabled(false);
            startGameText.setText("开始游戏");
            playing = false;
            CustomToast.makeText(this, "有人在玩了/(ㄒoㄒ)/~~", Toast.LENGTH_LONG).show();
        }
        progressView.setVisibility(View.GONE);
        LogUtils.logError(logTag, "ErrorEvent errcode:" + error.code + " errMsg:" + error.message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(QueueLostEvent queueLostEvent) {
        // Goes idle and toasts without resetting the label, so tryStartGame stays blocked until
        // the label changes.
        showIdleView();
        ToastUtil.show("请退出房间 重新排队～");
    }

    /**
     * Both are daemon timers; countdownTimer is replaced per round and secondaryTimer is only
     * cancelled in onDestroy.
     */
    private Timer countdownTimer = new Timer(true);
    private Timer secondaryTimer = new Timer(true);

    /**
     * 倒计时事件，开始游戏的通知
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayTimeEvent playCountdownEvent) {
        LogUtils.logError(GameActivity.class.getSimpleName(), "PlayTimeEvent:" + playCountdownEvent.time);
        progressView.setVisibility(View.GONE);
        // The round length from the event becomes the countdown.
        countdown = playCountdownEvent.time;
        logDebug("Total created_at get : " + countdown);
        // A cancelled Timer cannot take new tasks, so the old one is thrown away and a fresh one
        // built for this round.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
            countdownTimer = null;
        }
        countdownTimer = new Timer(true);
        // First tick runs at once, then one per second.
        countdownTimer.scheduleAtFixedRate(new CountdownTask(), 0, 1000);
        // Shows the play panel, enables directions and the catch button, and plays the start
        // sound.
        showPlayingView();
        setDirectionsEnabled(true);
        catchControl.setCatchActive(true);
        catchControl.setClickable(true);
        catchControl.invalidate();
        if (soundPlayer != null) {
            soundPlayer.play(R.raw.go);
        }
    }

    private boolean videoShown = true;
    /**
     * 开启直播连接事件
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayReadyEvent openLiveEvent) {
        // When ready, videoShown picks between publishing the camera as host with the sub view
        // shown and avatar hidden, or camera off with the avatar shown; either way this user's own
        // avatar and name replace the previous player's.
        if (openLiveEvent.ready) {
            if (videoShown) {
                liveManager.setHostRole(true);
                liveManager.enableCamera();
                liveManager.showSubView();
                avatarImage.setVisibility(View.INVISIBLE);
            } else {
                liveManager.setHostRole(false);
                liveManager.disableCamera();
                avatarImage.setVisibility(View.VISIBLE);
            }
            localVideoContainer.setVisibility(View.VISIBLE);
            GlideUtils.loadImage(glideManager, myAvatarUrl, avatarImage);
            userNameText.setText(userName);
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.ready);
            }
        } else {
            // A not-ready event only clears playing.
            playing = false;
        }
    }

    /**
     * 游戏抓取结束事件
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CatchResultEvent resultEvent) {
        // The looping catch sound stops first. A win ends the round at once with endPlaying; a
        // miss leaves it running so the fail dialog can retry or end it.
        if (soundPlayer != null) {
            soundPlayer.stop(catchSoundId);
        }
        LogUtils.logError(GameActivity.class.getSimpleName(), "CatchResultEvent:" + resultEvent.success);
        if (resultEvent.success) {
            showSuccessDialog();
            // 发送获奖消息
            String message = userName + "成功抓到了娃娃哦！！大吉大利！\\(^o^)/~";
            liveManager.sendMessage(message, roomId + "", TIMMessagePriority.Normal);
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.win);
            }
            endPlaying();
        } else {
            showFailDialog();
            // 发送失败消息
            String message = userName + "没有抓到，泪奔。o(╥﹏╥)o";
            liveManager.sendMessage(message, roomId + "", TIMMessagePriority.Normal);
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.lose);
            }
        }
        catchingImage.setVisibility(View.GONE);
        // Restoring the label to "开始游戏" and enabling start lets the fail dialog's retry pass
        // tryStartGame's checks.
        showIdleView();
        setStartEnabled(true);
        startGameText.setText("开始游戏");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlayIdEvent playIdEvent) {
        playId = playIdEvent.playId;
    }

    private void sendCatchAuto(int catchAuto) {
        LogUtils.logError(logTag, "catching:" + catchAuto);
        // Skips the post when this playId already had a confirmed catch. Example: playId "p1", the
        // catch button posts 0 and gets errcode 0, so the timer's later 1 for "p1" is not sent.
        if (!TextUtils.isEmpty(lastCatchPlayId)
                && lastCatchPlayId.equals(playId)) {
            return;
        }
        RequestParams rp = new RequestParams();
        rp.put("playid", playId);
        rp.put("catch_auto", catchAuto);
        ApiClient.post("rooms/catching", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    if (response.getInt("errcode") == 0) {
                        // Records playId as it reads when the response arrives; a failed response
                        // leaves lastCatchPlayId unchanged, so a later call for the same round
                        // posts again.
                        lastCatchPlayId = playId;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showSuccessDialog() {
        // Fullscreen dialog over translucent black; content is set after show() like the other
        // dialogs here.
        final AlertDialog successDialog = new AlertDialog.Builder(this, R.style.FullscreenTheme).create();
        successDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0x99, 0x0, 0x0, 0x0)));
        successDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        successDialog.show();
        final View successView = LayoutInflater.from(this).inflate(R.layout.dialog_success, null, false);
        View successBanner = successView.findViewById(R.id.success_banner);
        successBanner.startAnimation(successAnimation);
        ImageView successImage = (ImageView) successView.findViewById(R.id.img_success);
        // The img_success drawable must be an AnimationDrawable or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) (successImage.getDrawable());
        animationDrawable.start();
        TextView confirm = (TextView) successView.findViewById(R.id.confirm);
        TextView again = (TextView) successView.findViewById(R.id.again);
        View close = successView.findViewById(R.id.img_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successDialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GameActivity.this, BagListActivity.class));
                successDialog.dismiss();
            }
        });
        again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWinShareDialog();
                successDialog.dismiss();
            }
        });
        successDialog.setContentView(successView);
        final KonfettiView falling = (KonfettiView) successView.findViewById(R.id.falling);
        // Posted so the konfetti view has its width when the emitter is placed at the top center,
        // 50 px above the view; it streams 300 particles per second for 5 s, each living 2 s, and
        // runs only if the dialog is still showing.
        falling.post(new Runnable() {
            @Override
            public void run() {
                if (falling != null && successDialog.isShowing()) {
                    falling.build()
                            .addColors(new int[]{
                                    Color.argb(0xff, 0xff, 0x4a, 0xc6),
                                    Color.argb(0xff, 0x0, 0xbc, 0xf2),
                                    Color.argb(0xff, 0xff, 0x28, 0x37),
                                    Color.argb(0xff, 0x49, 0xee, 0x2f)
                            })
                            .setDirection(0.0, 359.0)
                            .setSpeed(1f, 5f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(2000L)
                            .addShapes(new Shape[]{Shape.RECT, Shape.CIRCLE})
                            .addSizes(new Size[]{
                                    new Size(12, 2f),
                                    new Size(14, 3f),
                                    new Size(16, 4f)
                            })
                            .setPosition(((float) falling.getWidth()) / 2, -50f)
                            .streamFor(300, 5000L);
                }
            }
        });
        successHandler = new Handler();
        // Dismisses the dialog after 10 s unless the activity is finishing or the user already
        // closed it.
        successHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && successDialog.isShowing()) {
                    successDialog.dismiss();
                }
            }
        }, 10000);
    }

    private void showWinShareDialog() {
        new AlertDialog.Builder(this).setTitle("分享")
                .setItems(new String[]{"微信朋友圈", "微信好友"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first item passes scene 1 and the second scene 0 to shareToy.
                        switch (which) {
                            case 0:
                                shareToy(1);
                                break;
                            case 1:
                                shareToy(0);
                                break;
                        }
                    }
                }).setNegativeButton("取消", null).create().show();
    }

    /**
     * Asks the server for the toy's share URL, then shares it with a title built from userName and
     * toyName and with toyThumbnail, which may still be null if its load has not finished.
     */
    private void shareToy(final int scene) {
        RequestParams rp = new RequestParams();
        rp.put("toyid", toyId);
        ApiClient.post("toys/shareurl", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    String shareUrl = data.getString("shareurl");
                    new WeChatShare(GameActivity.this).shareWebpage(scene, shareUrl, "哟呦~~" + userName + "刚刚抓中了一个" + toyName + "！！",
                            "来吃瓜围观一下！！", toyThumbnail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Confirm and cancel end the round; "again" tries to start a new one and ends the round only
     * if tryStartGame refuses. Automatic cancel after the retry countdown also ends up in
     * endPlaying.
     */
    private void showFailDialog() {
        failDialog = new AlertDialog.Builder(this).create();
        failDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        failDialog.show();
        View failView = LayoutInflater.from(this).inflate(R.layout.dialog_fail,
                null, false);
        View failBanner = failView.findViewById(R.id.fail_banner);
        failBanner.startAnimation(successAnimation);
        ImageView failImage = (ImageView) failView.findViewById(R.id.img_fail);
        AnimationDrawable animationDrawable = (AnimationDrawable) (failImage.getDrawable());
        animationDrawable.start();
        TextView confirm = (TextView) failView.findViewById(R.id.confirm);
        TextView again = (TextView) failView.findViewById(R.id.again);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endPlaying();
                failDialog.dismiss();
            }
        });
        again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tryStartGame()) {
                    endPlaying();
                }
                failDialog.dismiss();
            }
        });
        failDialog.setContentView(failView);
        failDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.logError(GameActivity.class.getSimpleName(), "onCancel");
                endPlaying();
            }
        });
        countdownRetry(again, 5);
    }

    /**
     * Stops this user's round: quits the service, hides and stops the local camera, drops the host
     * role, sends group command 2052, hides the sub view and frees the room on the server.
     */
    private void endPlaying() {
        LogUtils.logError(GameActivity.class.getSimpleName(), "endPlaying");
        wsService.quit();
        localVideoContainer.setVisibility(View.INVISIBLE);
        liveManager.setHostRole(false);
        liveManager.disableCamera();
        liveManager.sendCustomCmd(2052, "", ILVText.ILVTextType.eGroupMsg, roomId + "");
        playing = false;
        liveManager.hideSubView();
        freeRoom();
    }

    /**
     * Posts rooms/free for the current room; the response is not acted on.
     */
    private void freeRoom() {
        RequestParams rp = new RequestParams();
        rp.put("roomid", roomId);
        ApiClient.post("rooms/free", rp, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

    /**
     * Each step waits 1 s and stops once the fail dialog is gone. From 5: the label shows "(5)" at
     * 1 s down to "(0)" at 6 s, and at 7 s the dialog is cancelled, which runs its cancel
     * listener.
     */
    private void countdownRetry(final TextView retryButton, final int seconds) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (failDialog == null || !failDialog.isShowing()) {
                    return;
                }
                if (seconds >= 0) {
                    retryButton.setText("再来一次(" + seconds + ")");
                    countdownRetry(retryButton, seconds - 1);
                } else {
                    if (!isFinishing()) {
                        failDialog.cancel();
                    }
                }
            }
        }, 1000);
    }

    /**
     * 游戏中视图
     */
    private void showPlayingView() {
        startButton.setVisibility(View.GONE);
        danmuButton.setVisibility(View.GONE);
        gamePlayPanel.setVisibility(View.VISIBLE);
        goImage.setVisibility(View.VISIBLE);

        upButton.startAnimation(successAnimation);
        downButton.startAnimation(successAnimation);
        leftButton.startAnimation(successAnimation);
        rightButton.startAnimation(successAnimation);
        catchWrapper.startAnimation(successAnimation);
        directions.startAnimation(successAnimation);
        goImage.startAnimation(successAnimation);

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (goImage != null) {
                            goImage.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, 1200);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Runs once per second on the countdown Timer thread, started by the PlayTimeEvent. The
     * value shown and the decrement happen in a task posted to the UI thread, so each tick reads
     * countdown before that tick's decrement runs.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            logDebug("Timer mCount down : " + countdown);
            // At zero the UI gets the same reset as a manual catch, plus the time-over sound and a
            // catch_auto 1 report; the timer cancels itself from its own thread so no more ticks
            // follow. Example: a round of 3 shows 3, 2, 1, and the fourth tick, at 3 s, times out.
            if (countdown <= 0) {
                countdown = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancelCountdown();
                        catchControl.setRound(0);
                        catchControl.setCatchActive(false);
                        catchControl.setClickable(false);
                        catchControl.invalidate();
                        tenDigit.setVisibility(View.GONE);
                        singleDigit.setImageResource(digitImages[0]);
                        setDirectionsEnabled(false);
                        catchingImage.setVisibility(View.VISIBLE);
                        if (soundPlayer != null) {
                            soundPlayer.stop(countdownSoundId);
                            soundPlayer.play(R.raw.timeover);
                            catchSoundId = soundPlayer.play(R.raw.catchs, -1);
                        }
                        if (playing) {
                            sendCatchAuto(1);
                        }
                    }
                });
                countdownTimer.cancel();
                return;
            }
            // Only a tick that reads exactly 9 starts the looping sec10 sound and the flicker
            // timer, so a round shorter than 9 seconds gets neither.
            if (countdown == 9) {
                if (soundPlayer != null) {
                    countdownSoundId = soundPlayer.play(R.raw.sec10, -1, 2);
                }
                synchronized (this) {
                    flickerTimer = new Timer();
                    flickerTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Flicker toggles the catch control only while its round is
                                    // non-zero, so it stops visibly once the countdown or a catch
                                    // sets round 0.
                                    if (catchControl.getRound() != 0) {
                                        catchControl.toggleCatchState();
                                    }
                                    LogUtils.logError(GameActivity.class.getSimpleName(), "flicker");
                                }
                            });
                        }
                    }, 0, 300);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (countdown < 0) {
                        countdown = 0;
                    }
                    catchControl.setRound(countdown);
                    // For 25 the tens image shows 2 and the units 5; for 7 the tens image is
                    // hidden and the units show 7.
                    if (countdown / 10 != 0) {
                        tenDigit.setVisibility(View.VISIBLE);
                        tenDigit.setImageResource(digitImages[countdown / 10]);
                    } else {
                        tenDigit.setVisibility(View.GONE);
                    }
                    singleDigit.setImageResource(digitImages[countdown % 10]);
                    catchControl.invalidate();
                    countdown--;
                }
            });
        }
    }

    /**
     * true shows the load-fail overlay and false hides it.
     */
    private void setVideoLoadFailed(boolean isFailed) {
        if (isFailed) {
            videoLoadFail.setVisibility(View.VISIBLE);
        } else {
            videoLoadFail.setVisibility(View.GONE);
        }
    }

    /* ----- 界面组件 ----- */
    private View goImage;
    private View controlPanel;
    private RecyclerView avatarRecycler;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LogEvent logEvent) {
        appendLog(logEvent.text);
    }

    /**
     * Posts to the UI thread so any thread can log; each line gets an HH:mm:ss stamp, and the log
     * background is set to alpha 200 of 255.
     */
    private void appendLog(final String log) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat logFormat = new SimpleDateFormat("HH:mm:ss");
                String logTime = logFormat.format(new Date());
                logText = logText + "[" + logTime + "] " + log + "\n";
                logLiveText.setText(logText);
                logLiveText.getBackground().setAlpha(200);
            }
        });
    }

    /**
     * Implemented inside setupGameListener and published through
     * MainActivity.setCurrentGameListener.
     */
    public interface GameListener {
        void onChatMessage(String text, TIMMessagePriority messagePriority);

        void onMessageSent(String message, String userAvatar);

        void onLiveUserJoined(String userInfo, String userAvatar);

        void onStreamStopped();

        void onAvatarAdded(String userId, String userAvatarUrl);

        void onNotice(String message);
    }

    private class DirectionTouchListener implements View.OnTouchListener {
        private String direction;

        public DirectionTouchListener(String direction) {
            super();
            this.direction = direction;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Touches are consumed and dropped until the binder arrives.
            if (wsService == null) {
                return true;
            }

            String directionSend = direction;
            // With the views swapped each direction is remapped before sending: l to d, r to u, u
            // to l, d to r, so pressing left sends "d".
            if (liveManager.isSwapped()) {
                switch (direction) {
                    case "l":
                        directionSend = "d";
                        break;
                    case "r":
                        directionSend = "u";
                        break;
                    case "u":
                        directionSend = "l";
                        break;
                    case "d":
                        directionSend = "r";
                        break;
                }
            }

            // Press starts movement and up, cancel or outside stops it, so the claw stops even if
            // the finger slides away; other actions send nothing, yet the move sound below plays
            // for every event that gets here.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    wsService.moveClaw(directionSend, true);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    wsService.moveClaw(directionSend, false);
                    break;
                default:
                    break;
            }
            if (soundPlayer != null) {
                soundPlayer.play(R.raw.move);
            }
            return true;
        }
    }

    private int countdownSoundId = -1;

    @Override
    public void onFirstFrame(int eventId) {
        LogUtils.logError(GameActivity.class.getSimpleName(), "onVideoLoaded=" + eventId);
        setVideoLoadFailed(false);
        videoLoading.setVisibility(View.GONE);
        appendLog("接收到首帧画面,耗时:" + eventId + "毫秒");
        liveManager.disableCamera();
        if (!liveUserPresent) {
            setStartEnabled(true);
            if (swingAnimator.isStarted()) {
                swingAnimator.cancel();
            }
            anotherRoomButton.setVisibility(View.INVISIBLE);
        } else {
            setStartEnabled(false);
            anotherRoomButton.setVisibility(View.VISIBLE);
            if (!swingAnimator.isStarted()) {
                swingAnimator.start();
            }
        }
    }

    @Override
    public void onEnterRoom() {
        LogUtils.logVerbose(logTag, "onJoinChannel");
        appendLog("进入房间");
        appendLog("用户:" + ILiveLoginManager.getInstance().getMyUserId());
        appendLog("房间号:" + roomId);
    }

    @Override
    public void onSwitchRoom() {
        videoLoading.setVisibility(View.GONE);
        if (!liveUserPresent) {
            setStartEnabled(true);
            if (swingAnimator.isStarted()) {
                swingAnimator.cancel();
            }
            anotherRoomButton.setVisibility(View.INVISIBLE);
        } else {
            setStartEnabled(false);
            anotherRoomButton.setVisibility(View.VISIBLE);
            if (!swingAnimator.isStarted()) {
                swingAnimator.start();
            }
        }
        appendLog("onSwitchChannel");
    }

    @Override
    public void onQuitRoom() {
        // Closes the screen when the live room reports it has been left.
        finish();
    }

    @Override
    public void onError(LiveException throwable) {
        videoLoadFail.setVisibility(View.VISIBLE);
        setStartEnabled(false);
    }
}
