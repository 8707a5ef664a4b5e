/*
 * Runs a claw game screen. A back row of five courts and a front row of four courts scroll in
 * endless loops. On the start button the claw drops, and the front court nearest the stage centre
 * decides whether the claw is over a toy. The landing sends a catch request, and its reply sets
 * playId, the balance and catchSucceeded before starting the ascent, which ends in a win dialog, a
 * toy slipping out, or a fail toast. gamePlaying, clawState, catchResult, revealing and the
 * round-robin fill cursors are shared by the button, the animator listeners and the network
 * callbacks. bindViews must run before initAnimators.
 */
package com.evnerex.wawaji_android.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.data.BannerItem;
import com.evnerex.wawaji_android.data.ToyDetail;
import com.evnerex.wawaji_android.fragments.TrainCatchLogFragment;
import com.evnerex.wawaji_android.jpush.LocalBroadcastHelper;
import com.evnerex.wawaji_android.jpush.MessageReceiver;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.BitmapUtils;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.FragmentSwitcher;
import com.evnerex.wawaji_android.utils.JsonParser;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.SimpleRechargeView;
import com.evnerex.wawaji_android.utils.SoundPlayer;
import com.evnerex.wawaji_android.utils.WeChatShare;
import com.evnerex.wawaji_android.views.CustomToast;
import com.evnerex.wawaji_android.views.TutorialStepOne;
import com.evnerex.wawaji_android.views.TutorialStepThree;
import com.evnerex.wawaji_android.views.TutorialStepTwo;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header coin views and the play-log view wired in bindViews;
 * every other control gets its own anonymous listener.
 */
public class TrainGameActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Static, so shared by every instance: resumed follows onResume and onPause, alive follows
     * onCreate and onDestroy, and each holds whatever the last instance to change it wrote.
     */
    public static boolean resumed = false;
    public static boolean alive = false;

    /**
     * Indexed by toy type minus one. Type 0 means the server image is the whole court picture, and
     * types 1 to 4 pick one of these bundled frames with the toy image in a thumbnail on top, so a
     * type must stay within 0 to 4.
     */
    private static
    final int[] frontImageIds = { R.mipmap.bear_front, R.mipmap.cat_front , R.mipmap.bird_front, R.mipmap.penguin_front};
    /**
     * Same type indexing as frontImageIds, used by bindBackCourt for the back row.
     */
    private static
    final int[] backImageIds = { R.mipmap.bear_back, R.mipmap.cat_back , R.mipmap.bird_back, R.mipmap.penguin_back};

    /**
     * One line is chosen at random by pickFailMessageIndex for each fail toast.
     */
    private static
    final String[] failMessages = { "哎哟喂~差一点点。", "换个姿势再试试？", "下一次可能就抓到了", "差一点就抓到了", "梦想还是要有的，万一抓中了呢？", "换个姿势再来一次吧~~" };

    /**
     * Tracks the claw picture: Middle while hanging or starting to fall, Big once the descent
     * passes the opening point, Small after landing, and back to Middle when the ascent ends.
     */
    private ClawSize clawState = ClawSize.Middle;
    /**
     * Set when the descent ends from the court under the claw, then read by the ascent's listeners
     * to choose what happens on the way up.
     */
    private CatchResult catchResult = CatchResult.Fail;
    private int stageWidth;
    /**
     * Horizontal midpoint of the stage in pixels; a catch is judged by whether this x falls inside
     * a court's grab band.
     */
    private int stageCenter;
    /**
     * Court width used for the grab band in leftEdge and rightEdge and for backTrackWidth.
     */
    private int itemWidth;
    /**
     * Claw heights as upward translation: the claw rests at -clawDepth and lands at -clawShallow,
     * and clawDrop is the travel between them.
     */
    private int clawDepth;
    private int clawDrop;
    private int clawShallow;
    /**
     * Final translationY of a toy that slips out, reached at the end of failDrop.
     */
    private int failDropTarget;
    /**
     * Track widths in pixels and speeds in pixels per millisecond; each speed is its width divided
     * by 8000, so one pass over a track takes 8000 ms.
     */
    private float backTrackWidth;
    private float backSpeed;
    private float frontTrackWidth;
    private float frontSpeed;
    /**
     * Front court chosen at landing. It is hidden while a caught toy rides up and shown again when
     * its loop animator next starts or repeats.
     */
    private View selectedFrontCourt;
    /**
     * One scroll and one loop animator per court slot, indexed like backCourts and frontCourts. A
     * slot stays null until that court's first layout pass, so each loop over these arrays skips
     * nulls.
     */
    private ObjectAnimator[] backScrollAnims;
    private ObjectAnimator[] backLoopAnims;
    private ObjectAnimator[] frontLoopAnims;
    private ObjectAnimator[] frontScrollAnims;
    /**
     * Claw descent, claw ascent and the slip-out drop; each is built once in initAnimators and
     * restarted every round.
     */
    private ObjectAnimator clawDescend;
    private ObjectAnimator clawAscend;
    private ObjectAnimator failDrop;
    /**
     * Round-robin cursors: backIndex and frontIndex walk the toy lists, and backCycle and
     * frontCycle count full passes so the fill methods can work out which court slot comes next.
     */
    private int backIndex = 0;
    private int frontIndex = 0;
    private int frontCycle = 0;
    private int backCycle = 0;
    /**
     * Cached when the train info loads and used by the fill methods to wrap their cursors.
     */
    private ArrayList<BannerItem> backToys;
    private int backToyCount;
    private int frontToyCount;
    private ArrayList<ToyDetail> frontToys;
    private RequestManager imageLoader;
    private MediaPlayer bgMusic;
    /**
     * Toy read from the chosen court's tag at landing, used for the claw image, the slip-out, the
     * win dialog and sharing.
     */
    private ToyDetail caughtToy;
    /**
     * Null when sound effects are off in preferences, so each use checks for null first.
     */
    private SoundPlayer soundPlayer;
    /**
     * Stream id of the sound started with the descent, stopped when the ascent ends; -1 until the
     * first round.
     */
    private int soundStreamId = -1;
    /**
     * Play id from the latest catch reply, sent by reportCatchNotify; set to empty when the reply
     * cannot be used.
     */
    private String playId;
    private String pendingMessage = "";
    /**
     * Server verdict for the round. It only matters when catchResult is Success, where false makes
     * the toy slip out during the ascent.
     */
    private boolean catchSucceeded = true;
    /**
     * Kept so showPaySuccess can close the recharge dialog if it is still open.
     */
    private AlertDialog payDialog;
    private MessageReceiver messageReceiver;
    /**
     * Latch so the ascent's update listener starts the slip-out only once per ascent; cleared when
     * the ascent ends.
     */
    private boolean revealing = false;
    /**
     * True from a start press until the ascent ends; while set, both the back arrow and the back
     * key only show a toast.
     */
    private boolean gamePlaying = false;
    /**
     * Pop-in scale shared by the win dialog's banner and ribbon.
     */
    private AnimationSet successAnimSet;

    private View backCourt0, backCourt1, backCourt2, backCourt3, backCourt4,
            frontCourt0, frontCourt1, frontCourt2, frontCourt3;
    private View clawWrapper;
    private View startButton;
    private TextView costText;
    private ImageView costIcon;
    private FrameLayout danmuPlace;
    private View loadingBar;
    private View progressView;
    private TextView loadingText;
    private TextView titleText;
    private TextView coinText;
    /**
     * Court views in slot order, so the fill methods and click setup can index them.
     */
    private View[] backCourts;
    private View[] frontCourts;
    private ImageView clawImage;
    private View successWrapper;
    private ImageView successThumbnail;
    private TextView successName;
    private ImageView successImage;
    private ImageView failImage;
    private View failWrapper;
    private ImageView failThumbnail;
    private TextView failName;
    private ImageView trainBackground;
    /**
     * Starts empty and receives the winlog array when the train info loads.
     */
    private TrainCatchLogFragment catchLogFragment;
    /**
     * Both come from the launching intent; cost is a numeric string parsed again on every start
     * press.
     */
    private String trainId;
    private String cost;
    /**
     * Balance as a string, first taken from stored user info and then replaced by onResume, catch
     * replies and recharges.
     */
    private String coinBalance;
    private String userName;

    /**
     * Switches the start button and its cost label together. When disabled, the cost icon gets a
     * white tint, and enabling clears it. Called with false while info loads and for the length of
     * a round.
     */
    private void setButtonsEnabled(boolean enabled) {
        startButton.setEnabled(enabled);
        costText.setEnabled(enabled);
        if(enabled) {
            costIcon.setColorFilter(null);
        } else {
            costIcon.setColorFilter(Color.parseColor("#ffffff"));
        }

    }

    /**
     * Sets up views and animators, reads the balance, starts the load, then starts music and sound
     * effects if their preferences allow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Raised here and lowered only after super.onDestroy has run.
        alive = true;
        setContentView(R.layout.activity_train_game);

        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(5894);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ImageView)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as onKeyDown, so the round's animators and catch request are not cut
                // off by leaving the screen.
                if(gamePlaying) {
                    CustomToast.makeText(TrainGameActivity.this, "下抓中...", Toast.LENGTH_SHORT).show();
                } else {
                    finish();
                }
            }
        });

        trainId = getIntent().getStringExtra("trainid");
        cost = getIntent().getStringExtra("cost");
        imageLoader = Glide.with(TrainGameActivity.this);
        // Sized to the four front and five back court slots that bindViews collects.
        frontScrollAnims = new ObjectAnimator[4];
        frontLoopAnims = new ObjectAnimator[4];
        backScrollAnims = new ObjectAnimator[5];
        backLoopAnims = new ObjectAnimator[5];

        // bindViews has to run first: initAnimators builds animators on the claw and fail views,
        // and ObjectAnimator.ofFloat stores clawDepth, clawShallow, clawDrop and failDropTarget as
        // plain numbers at that moment.
        bindViews();
        initAnimators();
        costText.setText(cost  + "/次");

        // If the cached user info is absent, the balance and user name both stay null until
        // onResume fetches the balance.
        try {
            JSONObject jsonObject =  PreferenceHelper.getJson(this, "current_user_info");
            if (jsonObject != null) {
                coinBalance = jsonObject.getString("coin");
                userName = jsonObject.getString("name");
            }
            coinText.setText(coinBalance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Court animations start only after this reply has filled the courts.
        loadTrainInfo();
        // Music and sound effects are on unless their preference is exactly "false".
        if (!PreferenceHelper.getString(TrainGameActivity.this, "enable_music").equals("false")) {
            bgMusic = MediaPlayer.create(TrainGameActivity.this, R.raw.bgmusic); //资源在res/raw目录下
            bgMusic.setLooping(true); //是否不断循环
            bgMusic.start(); //开始播放
        }
        if (!PreferenceHelper.getString(TrainGameActivity.this, "sound_effect").equals("false")) {
            soundPlayer = new SoundPlayer(this);
        }

        // Paired with the unregister call in onDestroy.
        registerMessageReceiver();
    }

    /**
     * Fetches the train's name, toy lists and win log. On success it arms the layout listeners
     * that start the scrolling, fills every court, wires the front court clicks, enables the start
     * button and hides the overlay. A non-zero errcode, a failed request or a parse error leaves
     * the tap-to-retry state instead.
     */
    private void loadTrainInfo() {
        setButtonsEnabled(false);
        loadingBar.setVisibility(View.VISIBLE);
        loadingText.setText("加载中...");
        RequestParams requestParams = new RequestParams();
        requestParams.put("trainid", trainId);
        ApiClient.post("trains/getinfo", requestParams, new ApiResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    LogUtils.logError(TrainGameActivity.class.getSimpleName(), "getinfo: " + responseJson.toString());
                    // A non-zero errcode is reported to the server log and shown as a load
                    // failure, and nothing is bound.
                    if(responseJson.getInt("errcode") != 0) {
                        ApiClient.postErrorLog(responseJson, "trains/getinfo");
                        showLoadFailed();
                        return;
                    }
                    JSONObject data = responseJson.getJSONObject("data");
                    if(data == null) {
                        LogUtils.logError(TrainGameActivity.class.getSimpleName(), "data: null ");
                        showLoadFailed();
                        return;
                    }
                    titleText.setText(data.getString("name"));
                    // Both lists must be non-empty, because the fill methods read position 0 on
                    // their first call.
                    frontToys = JsonParser.parseToyDetails(data.getJSONArray("toysfront"));
                    frontToyCount = frontToys.size();
                    backToys = JsonParser.parseToyBriefs(data.getJSONArray("toysback"));
                    backToyCount = backToys.size();
                    LogUtils.logError(TrainGameActivity.class.getSimpleName(), "getinfo: " + responseJson.toString());
                    // Listeners go on before the courts are filled. Each one starts its court's
                    // scroll once the court has been laid out and its left and right are real.
                    attachBackListeners();
                    attachFrontListeners();
                    // Gives every front and back slot a toy before any scroll begins.
                    fillCourts();
                    // Front clicks read the tag that bindFrontCourt sets, so they are wired after
                    // the courts are filled.
                    setupFrontClicks();

                    setButtonsEnabled(true);
                    // Hiding the overlay also takes its tap-to-retry click out of reach.
                    progressView.setVisibility(View.GONE);
                    catchLogFragment.updateLogs(data.getJSONArray("winlog"));
                } catch (JSONException e) {
                    ApiClient.postErrorLog(responseJson, "trains/getinfo");
                    showLoadFailed();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseJson) {
                super.onFailure(statusCode, headers, throwable, responseJson);
                showLoadFailed();
            }
        });
    }

    /**
     * Hides the spinner. The overlay's click in bindViews checks for this before it retries.
     */
    private void showLoadFailed() {
        loadingBar.setVisibility(View.GONE);
        loadingText.setText("加载失败\n点击刷新");
    }

    //for receive customer msg from jpush server
    public  void registerMessageReceiver() {
        // Listens for local broadcasts with the message-received action. A body that is a JSON
        // object with msg_type "winshare" shows the broadcast title as a scrolling line. A body
        // that is not JSON is logged and dropped.
        messageReceiver = new MessageReceiver() {
            @Override
            public void onMessage(String title, String message) {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    if(jsonObject.length() > 0) {
                        if(jsonObject.has("msg_type") && "winshare".equals(jsonObject.getString("msg_type"))) {
                            showDanmu(title, DanmuLevel.Normal);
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
     * Builds one scrolling line. It picks sizes by level, sizes the view to the icon plus the
     * measured text, and places it on one of seven rows. After its first layout it animates from
     * the right screen edge until fully past the left edge, then removes itself.
     */
    private void showDanmu(String message, DanmuLevel level) {
        int textSize;
        int iconWidth;
        int iconHeight;
        // Only High gets the larger sizes; Normal, Low and Lowest all use the smaller ones.
        if(level == DanmuLevel.High) {
            textSize = 16;
            iconWidth = getResources().getDimensionPixelSize(R.dimen.x138);
            iconHeight = getResources().getDimensionPixelSize(R.dimen.y40);
        } else {
            textSize = 14;
            iconWidth = getResources().getDimensionPixelSize(R.dimen.x121);
            iconHeight = getResources().getDimensionPixelSize(R.dimen.y35);
        }
        final View danmuView = LayoutInflater.from(this).inflate(R.layout.danmu_text, null, false);
        TextView textView = (TextView) danmuView.findViewById(R.id.text);
        textView.setText(message);
        textView.setTextSize(textSize);
        ImageView imageView = (ImageView) danmuView.findViewById(R.id.icon);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        params.width = iconWidth;
        params.height = iconHeight;
        imageView.setLayoutParams(params);

        // The text view gets exactly the measured width, so the container params below can be icon
        // width plus text width.
        int textWidth = (int) (textView.getPaint().measureText(message));
        ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        textParams.width = textWidth;
        textView.setLayoutParams(textParams);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(iconWidth + textWidth, DeviceUtils.dpToPx(this, 20.0f));

        final int screenWidth = DeviceUtils.getScreenWidth(this);
        int areaHeight = getResources().getDimensionPixelSize(R.dimen.y200);
        int minTopMargin = 60;
        int trackCount = 7;
        // Integer math picks one of seven rows starting at 60 px. With areaHeight 200 and nextInt
        // returning 3, the margin is 60 + 3 * 140 / 7 = 120. Multiplying before dividing keeps the
        // rows evenly spaced.
        params1.topMargin = minTopMargin + new Random().nextInt(trackCount) * (areaHeight - minTopMargin) / trackCount;
        danmuView.setLayoutParams(params1);
        // Stays invisible until the animation starts, so it never shows at its laid-out position.
        danmuView.setVisibility(View.INVISIBLE);
        danmuPlace.addView(danmuView);
        // Pixels per millisecond chosen so that crossing one screen width takes 6000 ms.
        final float speed = screenWidth / 6000.0f;
        ViewTreeObserver viewTreeObserver = danmuView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            // Global layout fires on every layout pass. This latch starts the animation only on
            // the first pass, when getWidth already holds the real width.
            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if(laidOut) {
                    return;
                }

                laidOut = true;
                int width = danmuView.getWidth();
                TranslateAnimation animation = new TranslateAnimation(screenWidth, -width, 0, 0);
                LogUtils.logError("JIGUANG-Example",screenWidth + " " + speed + "  " + (long) ((screenWidth + width) / speed));
                // Distance is screen width plus view width at a constant speed. With a 1080 px
                // screen and a 300 px view, the speed is 0.18 and the duration is (1080 + 300) /
                // 0.18, about 7666 ms.
                animation.setDuration((long) ((screenWidth + width) / speed));
                animation.setInterpolator(new LinearInterpolator());
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        danmuView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Each finished line takes itself out of the container.
                        danmuPlace.removeView(danmuView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                danmuView.startAnimation(animation);
            }
        });
    }

    /**
     * Each front court opens a detail dialog for the toy in its tag at click time, so the dialog
     * follows refills.
     */
    private void setupFrontClicks() {
        for (View view : frontCourts) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToyDetail toy = (ToyDetail) v.getTag();
                    View rootView = LayoutInflater.from(TrainGameActivity.this).inflate(R.layout.dialog_train_detail, null, false);
                    final Dialog dialog = new Dialog(TrainGameActivity.this);
                    dialog.setContentView(rootView);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.show();
                    TextView nameText = (TextView) rootView.findViewById(R.id.name);
                    final ImageView img = (ImageView) rootView.findViewById(R.id.thumbnail);
                    TextView desView = (TextView) rootView.findViewById(R.id.des);
                    TextView confirmView = (TextView) rootView.findViewById(R.id.confirm);

                    // Types other than "0" get the wider image slot.
                    if(!"0".equals(toy.getType())) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
                        params.width = getResources().getDimensionPixelSize(R.dimen.x420);
                        img.setLayoutParams(params);
                    }
                    nameText.setText(toy.getName());
                    imageLoader.load("http://h5.clawgame.example/" + toy.getImageUrl()).into(img);
                    desView.setText(toy.getDescription());
                    confirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    // The width is set on the window after show and after the content view,
                    // replacing the default dialog width.
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    //设置宽高
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = getResources().getDimensionPixelSize(R.dimen.x588);
                    dialog.getWindow().setAttributes(params);
                }
            });
        }
    }

    /**
     * Cancels the court animators, releases music and the sound player, and unregisters the
     * receiver. alive is cleared only after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        cancelAnimations();
        if (bgMusic != null) {
            if (bgMusic.isPlaying()) {
                bgMusic.stop();
                bgMusic.release();
            }else {
                bgMusic.release();
            }
        }
        if(soundPlayer != null) {
            soundPlayer.release();
        }
        payDialog = null;
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
        alive = false;
    }

    /**
     * Clears resumed, pauses the music and pauses the court scrolling. The claw animators are not
     * included in pauseAnimations.
     */
    @Override
    protected void onPause() {
        resumed = false;
        if(bgMusic != null) {
            bgMusic.pause();
        }
        pauseAnimations();
        super.onPause();
    }

    /**
     * Reapplies the system UI flags, restarts the music and resumes the court scrolling. It also
     * fetches the balance, writes it into the cached user info and shows it.
     */
    @Override
    protected void onResume() {
        resumed = true;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(5894);
        // Only success is handled; a failed request leaves the shown balance unchanged.
        ApiClient.post("users/coin", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    coinBalance = responseJson.getJSONObject("data").getString("coin");

                    JSONObject jsonObject =  PreferenceHelper.getJson(TrainGameActivity.this, "current_user_info");
                    if (jsonObject != null) {
                        jsonObject.put("coin", coinBalance);
                        PreferenceHelper.putJson(TrainGameActivity.this, "current_user_info", jsonObject);
                    }
                    coinText.setText(coinBalance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        if(bgMusic != null && !bgMusic.isPlaying()) {
            bgMusic.start();
        }

        resumeAnimations();
        super.onResume();
    }

    /**
     * Animator pause and resume exist from API 19, so on older versions the courts keep scrolling
     * while paused. Null slots are courts whose scroll never started.
     */
    private void pauseAnimations() {
        if (Build.VERSION.SDK_INT >= 19) {
            for (ObjectAnimator animator : frontScrollAnims) {
                if(animator != null) {
                    animator.pause();
                }
            }

            for (ObjectAnimator animator : frontLoopAnims) {
                if(animator != null) {
                    animator.pause();
                }
            }

            for (ObjectAnimator animator : backScrollAnims) {
                if(animator != null) {
                    animator.pause();
                }
            }

            for (ObjectAnimator animator : backLoopAnims) {
                if(animator != null) {
                    animator.pause();
                }
            }
        }
    }

    /**
     * Covers the same four arrays as pauseAnimations. Resuming an animator that is not paused has
     * no effect.
     */
    private void resumeAnimations() {
        if (Build.VERSION.SDK_INT >= 19) {
            for (ObjectAnimator animator : frontScrollAnims) {
                if(animator != null) {
                    animator.resume();
                }
            }

            for (ObjectAnimator animator : frontLoopAnims) {
                if(animator != null) {
                    animator.resume();
                }
            }

            for (ObjectAnimator animator : backScrollAnims) {
                if(animator != null) {
                    animator.resume();
                }
            }

            for (ObjectAnimator animator : backLoopAnims) {
                if(animator != null) {
                    animator.resume();
                }
            }
        }
    }

    /**
     * Runs on every API level. Cancelling a running scroll animator also ends it, and its end
     * listener starts the matching loop animator, which refills a court. The loop arrays are
     * cancelled after the scroll arrays so those freshly started loops are stopped too.
     */
    private void cancelAnimations() {
        for (ObjectAnimator animator : frontScrollAnims) {
            if(animator != null) {
                animator.cancel();
            }
        }

        for (ObjectAnimator animator : frontLoopAnims) {
            if(animator != null) {
                animator.cancel();
            }
        }

        for (ObjectAnimator animator : backScrollAnims) {
            if(animator != null) {
                animator.cancel();
            }
        }

        for (ObjectAnimator animator : backLoopAnims) {
            if(animator != null) {
                animator.cancel();
            }
        }
    }

    /**
     * Four front fills and five back fills give each slot its first toy. With two front toys,
     * slots 0 to 3 get toys 0, 1, 0, 1.
     */
    private void fillCourts() {
        LogUtils.logError(TrainGameActivity.class.getSimpleName(), "initImage ");
        for (int i = 0; i < 4; i++) {
            fillFrontCourt();
        }
        for (int i = 0; i < 5; i++) {
            fillBackCourt();
        }
    }

    /**
     * Binds the next back toy to the next back slot. backIndex + backToyCount * backCycle equals
     * the number of fills so far, so the slot is that count modulo 5. With 3 toys, the seventh
     * fill has backIndex 0 and backCycle 2, giving slot 6 % 5 = 1. Synchronized on the activity,
     * like the other fill and scroll starters.
     */
    synchronized private void fillBackCourt() {
        int count = 5;
        int index = (backIndex + backToyCount * backCycle) % count;
        BannerItem toyBrief = backToys.get(backIndex);
        View court = backCourts[index];
        bindBackCourt(court, toyBrief);
        backIndex++;
        if (backIndex == backToyCount) {
            backIndex = 0;
            backCycle++;
        }
    }

    /**
     * The BannerItem's url holds the type and its title holds the image path, and the url must
     * parse as an int. Type 0 loads the image as the whole court picture and hides the thumbnail.
     * Any other type picks a bundled frame by type minus one and loads the image into the
     * thumbnail.
     */
    private void bindBackCourt(View courtView, BannerItem toy) {
        courtView.setTag(toy);
        String type = toy.getUrl();

        ImageView typeImage = (ImageView) courtView.findViewById(R.id.back_court_img);
        ImageView thumbnail = (ImageView) courtView.findViewById(R.id.thumbnail);
        int imageIndex = Integer.valueOf(type);
        if(imageIndex == 0) {
            imageLoader.load("http://h5.clawgame.example/" + toy.getTitle()).into(typeImage);
            thumbnail.setVisibility(View.INVISIBLE);
        } else {
            typeImage.setImageResource(backImageIds[imageIndex - 1]);
            imageLoader.load("http://h5.clawgame.example/" + toy.getTitle()).into(thumbnail);
            thumbnail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same counting as fillBackCourt over four slots. With 3 toys, the fifth fill has frontIndex 1
     * and frontCycle 1, giving slot 4 % 4 = 0.
     */
    synchronized private void fillFrontCourt() {
        int count = 4;
        int index = (frontIndex + frontToyCount * frontCycle) % count;

        LogUtils.logError(TrainGameActivity.class.getSimpleName(), "front index:" + index + " info:" + frontIndex);
        ToyDetail toy = frontToys.get(frontIndex);

        View court = frontCourts[index];
        bindFrontCourt(court, toy);
        frontIndex++;
        if (frontIndex == frontToyCount) {
            frontIndex = 0;
            frontCycle++;
        }
    }

    /**
     * Same type rule as bindBackCourt. In addition, the name label is hidden for type 0 and shown
     * over the frame for the other types. The type string must parse as an int.
     */
    private void bindFrontCourt(View courtView, ToyDetail toy) {
        courtView.setTag(toy);
        int type = Integer.valueOf(toy.getType());

        ImageView typeImage = (ImageView) courtView.findViewById(R.id.front_court_img);
        ImageView thumbnail = (ImageView) courtView.findViewById(R.id.thumbnail);
        TextView nameText = (TextView) courtView.findViewById(R.id.name);
        nameText.setText(toy.getName());

        if(type == 0) {
            imageLoader.load("http://h5.clawgame.example/" + toy.getImageUrl()).into(typeImage);
            thumbnail.setVisibility(View.INVISIBLE);
            nameText.setVisibility(View.INVISIBLE);
        } else {

            typeImage.setImageResource(frontImageIds[type - 1]);
            imageLoader.load("http://h5.clawgame.example/" + toy.getImageUrl()).into(thumbnail);
            thumbnail.setVisibility(View.VISIBLE);
            nameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any of the four coin header views opens the recharge dialog, and the log view opens the bag
     * list.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_coin_gb:
            case R.id.header_coin_count:
            case R.id.header_coin_icon:
            case R.id.header_coin_add:
                showRechargeDialog();
                break;
            case R.id.game_play_logs:
                startActivity(new Intent(TrainGameActivity.this,BagListActivity.class));
                break;
        }
    }

    /**
     * Back is swallowed with a toast during a round; other keys, and back outside a round, get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && gamePlaying) {
            CustomToast.makeText(this, "下抓中...", Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * showDanmu only tells High apart; broadcast messages use Normal.
     */
    enum DanmuLevel{
        High,
        Normal,
        Low,
        Lowest,
    }

    //发射爪的三种状态
    enum ClawSize {
        Small,
        Middle,
        Big,
    }

    //抓取结果：成功，失败，左范围，右范围
    enum CatchResult {
        Success,
        Fail,
        Left,
        Right,
    }

    /**
     * Builds the win pop-in, the slip-out drop, and the claw ascent and descent with their
     * listeners, then wires the start button. Called once from onCreate after bindViews.
     */
    private void initAnimators() {

        successAnimSet = new AnimationSet(true);

        // Scales from nothing to 110% around the centre over 120 ms and from 110% to 100% over 20
        // ms. Both are in one set with no start offsets.
        ScaleAnimation scaleUp = new ScaleAnimation(0f, 1.1f, 0.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(120);
        ScaleAnimation scaleDown = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(20);
        successAnimSet.addAnimation(scaleUp);
        successAnimSet.addAnimation(scaleDown);
        final Animation trainGameSuccessAnim = AnimationUtils.loadAnimation(TrainGameActivity.this, R.anim.train_game_success_anim);
        trainGameSuccessAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        // Starts from the height bindViews parks failWrapper at, two thirds of clawDrop up, and
        // falls to failDropTarget in one second with acceleration. Its end puts the closed
        // background back.
        failDrop = ObjectAnimator.ofFloat(failWrapper, "translationY", -clawDrop * 0.67f, failDropTarget);
        failDrop.setDuration(1000);
        failDrop.setInterpolator(new AccelerateInterpolator());
        failDrop.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                trainBackground.setImageResource(R.mipmap.train_bg_close);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        //爪子上升动画：对准了玩具但服务端判定未抓中时，上升到一定高度后玩具掉落
        clawAscend = ObjectAnimator.ofFloat(clawWrapper, "translationY", -clawShallow, -clawDepth);
        // Runs from landing height back to rest in 2000 ms, slowing down. Only the catch reply
        // handlers start it, never the descent itself.
        clawAscend.setDuration(2000);
        clawAscend.setInterpolator(new DecelerateInterpolator());
        clawAscend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Once the slip-out has begun, later frames of this ascent do nothing.
                if(revealing) {
                    return;
                }
                // The animated value is a negative translation, so its absolute value is how high
                // the claw is. The slip-out triggers when the server rejected an aligned catch and
                // the claw passes two thirds of clawDrop. With clawDepth 608 and clawShallow 89,
                // clawDrop is 519 and the trigger is about 347.7, the same translation failDrop
                // starts from.
                float value = Math.abs((float)animation.getAnimatedValue());
                if(catchResult == CatchResult.Success) {
                    if(!catchSucceeded && value > clawDrop * 0.67f) {
                        // Hides the toy in the claw, shows the open background, and binds the
                        // falling toy with the same type rule as the courts before it drops.
                        revealing = true;
                        successWrapper.setVisibility(View.INVISIBLE);
                        trainBackground.setImageResource(R.mipmap.train_bg_open);
                        int imageIndex = Integer.valueOf(caughtToy.getType());
                        if(imageIndex == 0) {
                            imageLoader.load("http://h5.clawgame.example/" + caughtToy.getImageUrl()).into(failImage);
                            failThumbnail.setVisibility(View.INVISIBLE);
                            failName.setVisibility(View.INVISIBLE);
                        } else {
                            failImage.setImageResource(frontImageIds[imageIndex - 1]);
                            imageLoader.load("http://h5.clawgame.example/" + caughtToy.getImageUrl()).into(failThumbnail);
                            failThumbnail.setVisibility(View.VISIBLE);
                            failName.setVisibility(View.VISIBLE);
                        }
                        failName.setText(caughtToy.getName());
                        failWrapper.setVisibility(View.VISIBLE);
                        failDrop.start();
                    }
                }
            }
        });
        clawAscend.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // A local miss is reported as the ascent starts, after the catch reply has already
                // set playId.
                if(catchResult == CatchResult.Fail) {
                    reportCatchNotify();
                } else if(catchResult == CatchResult.Success) {
                    // Hidden again here because its loop may have repeated, and made it visible,
                    // while the catch reply was pending.
                    selectedFrontCourt.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Every branch re-enables the button, clears gamePlaying and replaces the catch
                // sound with the win or lose sound. A success shows the win dialog only when the
                // server agreed; otherwise it shows the fail toast.
                if(catchResult == CatchResult.Fail) {
                    showCatchFail();
                    setButtonsEnabled(true);
                    gamePlaying = false;
                    if(soundPlayer != null) {
                        soundPlayer.stop(soundStreamId);
                        soundPlayer.play(R.raw.lose);
                    }
                } else if(catchResult == CatchResult.Success) {
                    if(catchSucceeded) {
                        successWrapper.setVisibility(View.INVISIBLE);
                        showWinDialog();
                        setButtonsEnabled(true);
                        gamePlaying = false;
                        if(soundPlayer != null) {
                            soundPlayer.stop(soundStreamId);
                            soundPlayer.play(R.raw.win);
                        }
                    } else {
                        showCatchFail();
                        setButtonsEnabled(true);
                        gamePlaying = false;
                        if(soundPlayer != null) {
                            soundPlayer.stop(soundStreamId);
                            soundPlayer.play(R.raw.lose);
                        }
                    }
                }
                // The claw picture and the slip-out latch are reset for the next round whatever
                // the result.
                clawState = ClawSize.Middle;
                clawImage.setImageResource(R.mipmap.claw_middle);
                revealing = false;

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // Falls from rest to landing height in 800 ms, speeding up.
        clawDescend = ObjectAnimator.ofFloat(clawWrapper, "translationY", -clawDepth, -clawShallow);
        clawDescend.setDuration(800);
        clawDescend.setInterpolator(new AccelerateInterpolator());
        clawDescend.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Resets to Middle so the update listener below can open the claw again this
                // round.
                clawState = ClawSize.Middle;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                //在爪子下降结束时，判断是否对准了玩具，然后发起抓取请求
                selectedFrontCourt = selectCatchedCourt();
                // The nearest front court is chosen first and only then judged; caughtToy comes
                // from its tag at this moment, before any refill.
                catchResult = evaluateCatch(selectedFrontCourt);
                caughtToy = (ToyDetail) selectedFrontCourt.getTag();
                LogUtils.logError(TrainGameActivity.class.getSimpleName(), "canCatch:" + catchResult);

                // Both results close the claw. Only an aligned catch puts the toy in the claw and
                // hides its court.
                if(catchResult == CatchResult.Fail) {
                    clawState = ClawSize.Small;
                    clawImage.setImageResource(R.mipmap.claw_small);
                } else if(catchResult == CatchResult.Success) {
                    clawState = ClawSize.Small;
                    clawImage.setImageResource(R.mipmap.claw_small);
                    // Same type rule as bindFrontCourt: type 0 shows the server image alone, the
                    // other types a bundled frame plus thumbnail and name.
                    int imageIndex = Integer.valueOf(caughtToy.getType());
                    if(imageIndex == 0) {
                        imageLoader.load("http://h5.clawgame.example/" + caughtToy.getImageUrl()).into(successImage);
                        successThumbnail.setVisibility(View.INVISIBLE);
                        successName.setVisibility(View.INVISIBLE);
                    } else {
                        successImage.setImageResource(frontImageIds[imageIndex - 1]);
                        imageLoader.load("http://h5.clawgame.example/" + caughtToy.getImageUrl()).into(successThumbnail);
                        successThumbnail.setVisibility(View.VISIBLE);
                        successName.setVisibility(View.VISIBLE);
                    }
                    successName.setText(caughtToy.getName());
                    selectedFrontCourt.setVisibility(View.INVISIBLE);
                    successWrapper.setVisibility(View.VISIBLE);
                }
                // The catch request goes out whatever the local result, and its reply starts the
                // ascent.
                sendCatchRequest(caughtToy.getId());
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        clawDescend.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Acts only while the claw is Middle, so it opens at most once per descent.
                if(clawState != ClawSize.Middle) {
                    return;
                }
                float value = Math.abs((float)valueAnimator.getAnimatedValue());
                // Opens once the remaining upward translation falls below a third of clawDepth.
                // With clawDepth 608, that happens when the translation passes about -200.6 on its
                // way to -clawShallow.
                if(value < clawDepth * 0.33) {
                    clawState = ClawSize.Big;
                    clawImage.setImageResource(R.mipmap.claw_big);
                }
            }
        });

        // Starts a round only if the balance covers the cost.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both cost and balance must parse as integers. A balance below the cost opens the
                // recharge dialog, and no round starts.
                int coin = Integer.valueOf(cost);
                if(Integer.valueOf(coinBalance) < coin) {
                    showRechargeDialog();
                    return;
                }
                // Stays disabled until the ascent's end listener re-enables it.
                setButtonsEnabled(false);
                gamePlaying = true;
                //触发游戏开始的音效
                if(soundPlayer != null) {
                    soundPlayer.play(R.raw.go);
                }

                //爪子开始下降的动画
                clawDescend.start();
                if(soundPlayer != null) {
                    // The id is kept so the ascent's end can stop this sound.
                    soundStreamId = soundPlayer.play(R.raw.catchs, -1);
                }
            }
        });
    }

    /**
     * Builds a fresh recharge dialog on each call and replaces the reference in payDialog. A
     * completed recharge goes to showPaySuccess; close only dismisses.
     */
    private void showRechargeDialog() {
        SimpleRechargeView rechargeView = new SimpleRechargeView(TrainGameActivity.this);
        payDialog = new AlertDialog.Builder(TrainGameActivity.this).create();
        payDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        payDialog.show();
        // The recharge view is set as content only after show.
        payDialog.setContentView(rechargeView.getView());
        rechargeView.setOnEventListener(new SimpleRechargeView.RechargeListener() {
            @Override
            public void onRecharged(JSONObject responseJson) {

                showPaySuccess(responseJson);
            }

            @Override
            public void onClose() {
                payDialog.dismiss();
            }
        });
    }

    /**
     * Runs on the UI thread whatever the calling thread is. It closes the recharge dialog if still
     * open, takes the new balance from user_coin and shows the added amount from coin_change. If a
     * field is missing, the exception is logged and the remaining steps are skipped.
     */
    private void showPaySuccess(final JSONObject responseJson) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (payDialog != null && payDialog.isShowing()) {
                        payDialog.dismiss();
                    }
                    coinBalance = responseJson.getString("user_coin");
                    String coinChange = responseJson.getString("coin_change");
                    coinText.setText(coinBalance);
                    View rootView = LayoutInflater.from(TrainGameActivity.this).inflate(R.layout.dialog_train_pay_success, null, false);
                    final AlertDialog dialog = new AlertDialog.Builder(TrainGameActivity.this).create();
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
                    dialog.show();

                    TextView messageText = (TextView) rootView.findViewById(R.id.message);
                    TextView confirmView = (TextView) rootView.findViewById(R.id.confirm);

                    messageText.setText("已成功获得" + coinChange + "娃娃币");
                    confirmView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    //设置宽高
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.width = getResources().getDimensionPixelSize(R.dimen.x588);
                    dialog.getWindow().setAttributes(params);
                    dialog.setContentView(rootView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the win dialog with the pop-in on banner and ribbon. Detail only closes it, and share
     * opens the share chooser before closing.
     */
    private void showWinDialog() {
        // The toy taken when the claw landed; the court may have been refilled since.
        ToyDetail toy = caughtToy;
        View rootView = LayoutInflater.from(TrainGameActivity.this).inflate(R.layout.dialog_train_success, null, false);
        final Dialog dialog = new Dialog(TrainGameActivity.this);
        dialog.setContentView(rootView);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        // One AnimationSet instance drives both views.
        rootView.findViewById(R.id.success_banner).startAnimation(successAnimSet);
        rootView.findViewById(R.id.ribbon).startAnimation(successAnimSet);

        TextView messageText = (TextView) rootView.findViewById(R.id.message);
        ImageView winToyIcon = (ImageView) rootView.findViewById(R.id.img_success);
        TextView checkDetailText = (TextView) rootView.findViewById(R.id.detail);
        TextView shareText = (TextView) rootView.findViewById(R.id.share);

        messageText.setText("恭喜你！！获得" + toy.getName() + "！");
        // Non-zero types get the wider icon, as in the court detail dialog.
        if(!"0".equals(toy.getType())) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) winToyIcon.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.x420);
            winToyIcon.setLayoutParams(params);
        }
        imageLoader.load("http://h5.clawgame.example/" + toy.getImageUrl()).into(winToyIcon);

        checkDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
                dialog.dismiss();
            }
        });
    }

    /**
     * The first list item calls shareWeChat with 1 and the second with 0; cancel only closes the
     * list.
     */
    private void showShareDialog() {
        new AlertDialog.Builder(this).setTitle("分享")
                .setItems(new String[]{"微信朋友圈","微信好友"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                shareWeChat(1);
                                break;
                            case 1:
                                shareWeChat(0);
                                break;
                        }
                    }
                })
                .setNegativeButton("取消",null)
                .create()
                .show();

    }

    /**
     * Asks the server for a share link to caughtToy. When the preview image loads, it turns the
     * image into a bitmap and shares the link with a title built from userName and the toy name. A
     * reply without data.shareurl is logged, and nothing is shared.
     */
    private void shareWeChat(final int type) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("toyid", caughtToy.getId());
        ApiClient.post("toys/shareurl", requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    final String shareUrl = responseJson.getJSONObject("data").getString("shareurl");
                    imageLoader.load("http://h5.clawgame.example/" + caughtToy.getPreviewImage()).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(final Drawable resource, Transition<? super Drawable> transition) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = BitmapUtils.drawableToBitmap(resource);
                                    WeChatShare weChatShare = new WeChatShare(TrainGameActivity.this);
                                    weChatShare.shareWebpage(type, shareUrl, "哟呦~~" + userName + "刚刚抓中了一个" + caughtToy.getName() + "！！", "来吃瓜围观一下！！",
                                            bitmap);
                                }
                            });
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a random fail line in a custom toast, centred and raised by the y128 dimension.
     */
    private void showCatchFail() {
        CustomToast toast = new CustomToast(TrainGameActivity.this);
        View rootView = LayoutInflater.from(TrainGameActivity.this).inflate(R.layout.toast_train_catch_fail, null, false);
        TextView messageText = (TextView) rootView.findViewById(R.id.message);
        String message = failMessages[pickFailMessageIndex()];
        messageText.setText(message);
        toast.setView(rootView);
        toast.setGravity(Gravity.CENTER, 0,-getResources().getDimensionPixelSize(R.dimen.y128));
        toast.show();

    }

    /**
     * Uniform over failMessages, so 0 to 5 for its six lines.
     */
    private int pickFailMessageIndex() {
        int  index = new Random().nextInt(failMessages.length);
        return index;
    }

    /**
     * Sends trainid and the current playId; the reply gets only the default handler.
     */
    private void reportCatchNotify() {
        RequestParams params = new RequestParams();
        params.put("trainid", trainId);
        params.put("playid", playId);
        ApiClient.post("trains/catchnotify", params, new ApiResponseHandler());
    }

    /**
     * Posts the toy under the claw. A usable reply, a reply missing fields and a failed request
     * each end by starting clawAscend, so the round finishes in every handled case.
     */
    private void sendCatchRequest(final String toyId) {
        RequestParams params = new RequestParams();
        params.put("trainid", trainId);
        params.put("toyid", toyId);
        ApiClient.post("trains/catch", params, new ApiResponseHandler(){


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
                super.onSuccess(statusCode, headers, responseJson);
                try {
                    // A result of 1 means the server counts the catch. Any other value makes an
                    // aligned catch slip out on the way up.
                    JSONObject data = responseJson.getJSONObject("data");
                    playId = data.getString("playid");
                    coinBalance = "" + data.getInt("user_coin");
                    coinText.setText(coinBalance);
                    int result = data.getInt("result");
                    if(result == 1) {
                        catchSucceeded = true;
                    } else {
                        catchSucceeded = false;
                    }
                    // Started only after playId and catchSucceeded are set, because the ascent's
                    // listeners read both.
                    clawAscend.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without these fields, such as a refusal, ends the round as a loss
                    // with no play of its own to notify.
                    playId = "";
                    catchSucceeded = false;
                    clawAscend.start();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseJson) {
                // With no usable response the round counts as lost and the cost is deducted
                // locally. For example, balance "30" with cost "10" shows "20". playId is cleared
                // before the ascent, whose start sends the notify for a local miss.
                playId = "";
                int coin = Integer.valueOf(coinBalance);
                int costInt = Integer.valueOf(cost);
                coinBalance = "" + (coin - costInt);
                coinText.setText(coinBalance);
                catchSucceeded = false;
                clawAscend.start();
            }
        });

    }

    /**
     * Finds the views and wires the header clicks. It computes pixel geometry from dimension
     * resources, parks the claw and the slip-out toy at their starting heights, attaches the catch
     * log fragment, and shows the tutorial unless it was turned off.
     */
    private void bindViews() {
        danmuPlace = (FrameLayout) findViewById(R.id.danmu_place);
        progressView = findViewById(R.id.progress);
        loadingBar = findViewById(R.id.bar);
        loadingText = (TextView) findViewById(R.id.text);
        titleText = (TextView) findViewById(R.id.title);
        View coinGb = findViewById(R.id.header_coin_gb);
        View coinIcon = findViewById(R.id.header_coin_icon);
        View coinAdd = findViewById(R.id.header_coin_add);
        coinText = (TextView) findViewById(R.id.header_coin_count);
        View gameLogs = findViewById(R.id.game_play_logs);
        coinAdd.setOnClickListener(this);
        coinGb.setOnClickListener(this);
        coinIcon.setOnClickListener(this);
        coinText.setOnClickListener(this);
        gameLogs.setOnClickListener(this);

        startButton = findViewById(R.id.game_start_btn);

        costText = (TextView) findViewById(R.id.start_game_cost);
        costIcon = (ImageView) findViewById(R.id.game_cost_icon);

        successWrapper = findViewById(R.id.catch_wrapper);
        successThumbnail = (ImageView)findViewById(R.id.catch_thumbnail);
        successName = (TextView) findViewById(R.id.catch_name);
        successImage = (ImageView) findViewById(R.id.catch_img);

        failImage = (ImageView)findViewById(R.id.fail_img);
        failWrapper = findViewById(R.id.fail_wrapper);
        failThumbnail = (ImageView)findViewById(R.id.fail_thumbnail);
        failName = (TextView) findViewById(R.id.fail_name);


        trainBackground = (ImageView) findViewById(R.id.train_bg);

        backCourt0 = findViewById(R.id.back_court_0);
        backCourt1 = findViewById(R.id.back_court_1);
        backCourt2 = findViewById(R.id.back_court_2);
        backCourt3 = findViewById(R.id.back_court_3);
        backCourt4 = findViewById(R.id.back_court_4);
        backCourts = new View[] { backCourt0, backCourt1, backCourt2, backCourt3, backCourt4 };
        frontCourt0 = findViewById(R.id.front_court_0);
        frontCourt1 = findViewById(R.id.front_court_1);
        frontCourt2 = findViewById(R.id.front_court_2);
        frontCourt3 = findViewById(R.id.front_court_3);
        frontCourts = new View[] { frontCourt0, frontCourt1, frontCourt2, frontCourt3 };

        // Both are heights as upward translation, and clawDrop is the travel between them.
        clawDepth = getResources().getDimensionPixelSize(R.dimen.y608);
        clawShallow = getResources().getDimensionPixelSize(R.dimen.y89);
        clawDrop = clawDepth - clawShallow;
        clawWrapper = findViewById(R.id.claw_wrapper);
        clawImage = (ImageView) findViewById(R.id.claw_img);
        // The claw starts at rest, matching the descent's start value.
        clawWrapper.setTranslationY(-clawDepth);

        // The slip-out toy is parked where failDrop starts, so it does not jump when shown.
        failWrapper.setTranslationY(-clawDrop * 0.67f);

        stageWidth = getResources().getDimensionPixelSize(R.dimen.x722);
        stageCenter = stageWidth / 2;
        itemWidth = getResources().getDimensionPixelSize(R.dimen.x240);
        failDropTarget = getResources().getDimensionPixelSize(R.dimen.y260);

        // Five steps of court width plus gap make the front track, and the speed makes one pass
        // take 8000 ms. If each step were 180 px, the width would be 900 and the speed 0.1125
        // px/ms.
        frontTrackWidth = getResources().getDimensionPixelSize(R.dimen.x144) * 5 + getResources().getDimensionPixelSize(R.dimen.x56) * 5;
        frontSpeed = frontTrackWidth / 8000.0f;

        // Four steps of itemWidth plus gap, with the same 8000 ms per pass.
        backTrackWidth = itemWidth * 4 + getResources().getDimensionPixelSize(R.dimen.x76) * 4;
        backSpeed = backTrackWidth / 8000.0f;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Starts with an empty log; loadTrainInfo fills it once the data arrives.
        catchLogFragment = TrainCatchLogFragment.newInstance(new JSONArray().toString());

        FragmentSwitcher.switchFragment(fragmentManager, null, catchLogFragment, R.id.game_bottom_container);
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.nest_scrollview);
        findViewById(R.id.nav_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls down only when the page is at the very top; elsewhere a tap does
                // nothing.
                if (scrollView.getScrollY() == 0) {
                    scrollView.smoothScrollTo(0, getResources().getDimensionPixelSize(R.dimen.y500));
                }
            }
        });

        progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries only after showLoadFailed has hidden the spinner, so taps during a load
                // are ignored.
                if(loadingBar.getVisibility() == View.GONE) {
                    loadTrainInfo();
                }
            }
        });
        FrameLayout container = (FrameLayout) findViewById(R.id.container);

        // Shown unless the preference is exactly "true". Closing stores the checkbox state, so
        // closing with it unchecked shows the tutorial again next time.
        if(!PreferenceHelper.getString(TrainGameActivity.this, "train_tutorial").equals("true")) {
            showTutorial(container);
        } else {
            findViewById(R.id.hint_wrapper).setVisibility(View.GONE);
        }
    }

    /**
     * Adds step one to the container first. Each next or previous adds the target step and plays
     * its slide-in, and each step removes its own view when its slide-out ends. Close and the last
     * step's confirm both save the checkbox and hide the hint overlay.
     */
    private void showTutorial(final FrameLayout container) {
        final View hintWrapper = findViewById(R.id.hint_wrapper);
        TextView closeTxt = (TextView) findViewById(R.id.close);
        final ImageView bagIcon = (ImageView) findViewById(R.id.bag);
        TextView neverHintTxt = (TextView) findViewById(R.id.never_hint);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkbox);
        neverHintTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the label toggles the checkbox as well.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
        closeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceHelper.putBoolean(TrainGameActivity.this, "train_tutorial", checkBox.isChecked());
                hintWrapper.setVisibility(View.GONE);
            }
        });


        final TutorialStepOne stepOne = new TutorialStepOne(this);
        final TutorialStepTwo stepTwo = new TutorialStepTwo(this);
        final TutorialStepThree stepThree = new TutorialStepThree(this);
        stepThree.setOnEventListener(new TutorialStepThree.TutorialThreeListener() {
            @Override
            public void onConfirm() {
                PreferenceHelper.putBoolean(TrainGameActivity.this, "train_tutorial", checkBox.isChecked());
                container.removeView(stepThree.getView());
                hintWrapper.setVisibility(View.GONE);
            }

            @Override
            public void onSlideInEnd() {
                // The bag icon shows once step three is in and hides again when going back from
                // it.
                bagIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSlideOutEnd() {
                container.removeView(stepThree.getView());
            }

            @Override
            public void onPrevious() {
                bagIcon.setVisibility(View.GONE);
                container.addView(stepTwo.getView());
                stepTwo.playSlideInFromLeft();
            }
        });
        stepTwo.setOnEventListener(new TutorialStepTwo.TutorialTwoListener() {
            @Override
            public void onPrevious() {
                container.addView(stepOne.getView());
                stepOne.playSlideIn();
            }

            @Override
            public void onNext() {
                container.addView(stepThree.getView());
                stepThree.playSlideIn();
            }

            @Override
            public void onSlideOutEnd() {
                container.removeView(stepTwo.getView());
            }
        });
        stepOne.setOnEventListener(new TutorialStepOne.TutorialOneListener() {
            @Override
            public void onNext() {
                container.addView(stepTwo.getView());
                stepTwo.playSlideInFromRight();
            }

            @Override
            public void onSlideOutEnd() {
                container.removeView(stepOne.getView());
            }
        });
        container.addView(stepOne.getView());
    }

    /**
     * Success when the stage centre lies inside the court's grab band, edges included; otherwise
     * Fail. With itemWidth 240 and the court at x 200, the band runs from 224 to 416, so a centre
     * of 350 succeeds.
     */
    private CatchResult evaluateCatch(View view) {
        //舞台中线落在玩具的可抓范围内即为成功
        float left = leftEdge(view);
        float right = rightEdge(view);
        if(left <= stageCenter && stageCenter <= right) {
            return CatchResult.Success;
        } else {
            return CatchResult.Fail;

        }
    }

    /**
     * Compares slots 0 and 1, then 2 and 3, then the two winners. The result is always one of the
     * four front courts, even when none is near the centre.
     */
    private View selectCatchedCourt() {
        View left = closerCourt(frontCourt0, frontCourt1);
        View right = closerCourt(frontCourt2, frontCourt3);
        return closerCourt(left, right);
    }

    /**
     * A court's distance is from its nearer grab-band edge to the stage centre, not whether the
     * centre lies inside; on a tie the second argument wins. Edges 100 and 180 with centre 170
     * give a distance of 10.
     */
    private View closerCourt(View left, View right) {
        float leftEdge1 = leftEdge(left);
        float rightEdge1 = rightEdge(left);

        float leftEdge2 = leftEdge(right);
        float rightEdge2 = rightEdge(right);

        float gap11 = Math.abs(stageCenter - leftEdge1);
        float gap12 = Math.abs(stageCenter - rightEdge1);

        float gap21 = Math.abs(stageCenter - leftEdge2);
        float gap22 = Math.abs(stageCenter - rightEdge2);

        if (Math.min(gap11, gap12) < Math.min(gap21, gap22)) {
            return left;
        } else {
            return right;
        }
    }

    /**
     * The grab band is the middle 80% of itemWidth, measured from the view's current x, which
     * includes its translation. With itemWidth 240, leftEdge is x + 24 and rightEdge is x + 216.
     */
    private float leftEdge(View view) {
        return view.getX() + (itemWidth - itemWidth * 0.8f) / 2;
    }

    private float rightEdge(View view) {
        return view.getX() + (itemWidth + itemWidth * 0.8f) / 2;
    }

    /**
     * Registers one layout listener per front court, and each starts that court's scroll at its
     * first layout pass. The listeners stay registered, and the laidOut latch turns later passes
     * into no-ops.
     */
    private void attachFrontListeners() {
        ViewTreeObserver viewTreeObserver0 = frontCourt0.getViewTreeObserver();
        viewTreeObserver0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startFrontScroll(0, frontCourt0);
                    laidOut = true;
                }
            }
        });
        ViewTreeObserver viewTreeObserver1 = frontCourt1.getViewTreeObserver();
        viewTreeObserver1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startFrontScroll(1, frontCourt1);
                    laidOut = true;
                }
            }
        });

        ViewTreeObserver viewTreeObserver2 = frontCourt2.getViewTreeObserver();
        viewTreeObserver2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startFrontScroll(2, frontCourt2);
                    laidOut = true;
                }
            }
        });
        ViewTreeObserver viewTreeObserver3 = frontCourt3.getViewTreeObserver();
        viewTreeObserver3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startFrontScroll(3, frontCourt3);
                    laidOut = true;
                }
            }
        });
    }

    //开始背景的玩具滚动动画
    private void attachBackListeners() {
        // Same once-per-court pattern as attachFrontListeners, here for the five back slots.
        ViewTreeObserver viewTreeObserver0 = backCourt0.getViewTreeObserver();
        viewTreeObserver0.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startBackScroll(0, backCourt0);
                    laidOut = true;
                }
            }
        });
        ViewTreeObserver viewTreeObserver1 = backCourt1.getViewTreeObserver();
        viewTreeObserver1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startBackScroll(1, backCourt1);
                    laidOut = true;
                }
            }
        });

        ViewTreeObserver viewTreeObserver2 = backCourt2.getViewTreeObserver();
        viewTreeObserver2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startBackScroll(2, backCourt2);
                    laidOut = true;
                }
            }
        });
        ViewTreeObserver viewTreeObserver3 = backCourt3.getViewTreeObserver();
        viewTreeObserver3.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startBackScroll(3, backCourt3);
                    laidOut = true;
                }
            }
        });
        ViewTreeObserver viewTreeObserver4 = backCourt4.getViewTreeObserver();
        viewTreeObserver4.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            boolean laidOut = false;

            @Override
            public void onGlobalLayout() {

                if (!laidOut) {
                    startBackScroll(4, backCourt4);
                    laidOut = true;
                }
            }
        });
    }

    /**
     * Moves the court left until its right edge reaches x 0, then starts an endless loop from
     * frontTrackWidth - right to -right. Both legs run at frontSpeed, so each loop pass takes 8000
     * ms. With right 300, frontTrackWidth 900 and speed 0.1125, the first leg lasts about 2666 ms
     * and the loop starts 600 px right of home. Loop start and repeat call fillBackCourt, which
     * fills the next slot in turn, not necessarily this court.
     */
    synchronized private void  startBackScroll(final int index, final View view) {
        final int left = view.getLeft();
        int right = view.getRight();
        backScrollAnims[index] = ObjectAnimator.ofFloat(view, "translationX", 0, -right);
        backScrollAnims[index].setDuration((long)(right / frontSpeed));
        backScrollAnims[index].setInterpolator(new LinearInterpolator());

        backLoopAnims[index] = ObjectAnimator.ofFloat(view, "translationX", frontTrackWidth - right, -right);
        backLoopAnims[index].setDuration((long)(frontTrackWidth / frontSpeed));
        backLoopAnims[index].setRepeatCount(ValueAnimator.INFINITE);
        backLoopAnims[index].setInterpolator(new LinearInterpolator());
        backLoopAnims[index].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                fillBackCourt();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                fillBackCourt();
            }
        });
        backScrollAnims[index].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The scroll's end hands over to the loop. Cancelling a running scroll also
                // reaches this point.
                backLoopAnims[index].start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        backScrollAnims[index].start();

    }

    /**
     * Moves the court right until its left edge reaches stageWidth, then loops from stageWidth -
     * left - backTrackWidth to stageWidth - left, 8000 ms per pass at backSpeed. With stageWidth
     * 700, left 100 and backTrackWidth 1200, backSpeed is 0.15. The first leg covers 600 px in
     * 4000 ms, and each pass starts 600 px left of the court's home position.
     */
    synchronized private void startFrontScroll(final int index, final View view) {

        final int left = view.getLeft();
        int right = view.getRight();
        LogUtils.logError(TrainGameActivity.class.getSimpleName(), "left:" + left + "  right:" + right);
        frontScrollAnims[index] = ObjectAnimator.ofFloat(view, "translationX", 0, stageWidth - left);
        frontScrollAnims[index].setDuration((long)((stageWidth - left) / backSpeed));
        frontScrollAnims[index].setInterpolator(new LinearInterpolator());

        frontLoopAnims[index] = ObjectAnimator.ofFloat(view, "translationX", stageWidth - left - backTrackWidth, stageWidth - left);
        frontLoopAnims[index].setDuration((long)(backTrackWidth / backSpeed));
        frontLoopAnims[index].setRepeatCount(ValueAnimator.INFINITE);
        frontLoopAnims[index].setInterpolator(new LinearInterpolator());
        frontLoopAnims[index].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at each loop start and repeat, which brings back a court hidden by
                // a catch. The next slot in turn is then refilled.
                view.setVisibility(View.VISIBLE);
                fillFrontCourt();
                LogUtils.logError(TrainGameActivity.class.getSimpleName(), "Animation: start");
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                LogUtils.logError(TrainGameActivity.class.getSimpleName(), "Animation: End");
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                view.setVisibility(View.VISIBLE);
                LogUtils.logError(TrainGameActivity.class.getSimpleName(), "Animation: repeat");
                fillFrontCourt();
            }
        });
        frontScrollAnims[index].addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                frontLoopAnims[index].start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        frontScrollAnims[index].start();

    }

}
