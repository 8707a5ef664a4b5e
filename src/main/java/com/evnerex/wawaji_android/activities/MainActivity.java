/*
 * Hosts the signed-in main screen: on create it needs a stored token, logs the user in on the
 * server, and only after a good reply registers push, starts the live SDK and builds a five-tab
 * bottom bar whose tabs map to cached fragments. Every login failure path calls the static logout,
 * which clears stored session keys and returns to the login screen. Live SDK text and custom
 * commands are kept only when addressed to the stored room or user id, then passed to a static
 * game listener. It also checks for updates, installs a downloaded APK only when its signatures
 * match the installed app, uploads a device report, and offers a sign-in bonus. Static members let
 * other code reach the live activity through instance.
 */
package com.evnerex.wawaji_android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.evnerex.wawaji_android.BaseApplication;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.dialogs.SignInDialog;
import com.evnerex.wawaji_android.events.BonusEvent;
import com.evnerex.wawaji_android.fragments.BaseFragment;
import com.evnerex.wawaji_android.fragments.BrowserFragment;
import com.evnerex.wawaji_android.fragments.HallFragment;
import com.evnerex.wawaji_android.fragments.MoreFragment;
import com.evnerex.wawaji_android.fragments.RanksFragment;
import com.evnerex.wawaji_android.fragments.RechargeFragment;
import com.evnerex.wawaji_android.game.util.DataReporter;
import com.evnerex.wawaji_android.jpush.JPushManager;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.BaseHttp;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.FragmentSwitcher;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.TIMMessage;
import com.tencent.TIMUserProfile;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.ILiveSDK;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.data.ILiveMessage;
import com.tencent.ilivesdk.listener.ILiveMessageListener;
import com.tencent.livesdk.ILVCustomCmd;
import com.tencent.livesdk.ILVLiveConfig;
import com.tencent.livesdk.ILVLiveManager;
import com.tencent.livesdk.ILVText;
import com.tencent.smtt.sdk.QbSdk;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主界面Activity
 */

public class MainActivity extends BaseActivity implements HallFragment.Listener {
    /**
     * Loading overlay, hidden at the end of initViews once the post-login setup is done.
     */
    private View progressView;
    private BottomNavigationBar bottomNavigationBar;

    /**
     * Static, so it outlives this activity object; it is reassigned in initViews each time the
     * views are built.
     */
    private static FragmentManager fragmentManager;
    /**
     * Fragments keyed by item id 1 to 5 (tab position plus one), so switching back to a tab reuses
     * and refreshes the same fragment instead of creating a new one.
     */
    private Map<Integer, BaseFragment> fragmentCache = new HashMap<>();
    /**
     * Fragment now shown in the main container; FragmentSwitcher needs it to know what to hide or
     * replace, and back presses are routed to it.
     */
    private BaseFragment currentFragment;

    /**
     * Kept so that dismissing the bonus result dialog can also close the sign-in dialog.
     */
    private SignInDialog bonusHelper;

    /**
     * Set in onCreate and read by the static helpers (logout, toasts, startGame) and the
     * permission request, so those calls act on the latest created MainActivity.
     */
    public static MainActivity instance;

    /**
     * Receiver for live-room messages; the SDK callbacks in initLiveSdk drop messages while it is
     * null.
     */
    private static GameActivity.GameListener currentGameListener;

    public static GameActivity.GameListener getCurrentGameListener() {
        return currentGameListener;
    }

    public static void setCurrentGameListener(GameActivity.GameListener gameListener) {
        currentGameListener = gameListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // An empty token means no session, so logout sends the user to the login screen and the
        // early return skips setContentView and all network calls.
        super.onCreate(savedInstanceState);
        LogUtils.logError(MainActivity.class.getSimpleName(), "onCreate");
        instance = MainActivity.this;
        String currentToken = PreferenceHelper.getString(MainActivity.this, "token");
        if (TextUtils.isEmpty(currentToken)) {
            logout();
            return;
        }
        // Login, the update check and the crash report upload are all started here; the first two
        // reply through callbacks, and views are only wired up after a good login reply.
        setContentView(R.layout.activity_main);
        loginUser();
        checkAppUpdate();
        uploadCrashLog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls, such as creating the hall in
        // switchFragment, see the new roomtype extra.
        setIntent(intent);
        String roomType = getIntent().getStringExtra("roomtype");
        LogUtils.logError(MainActivity.class.getSimpleName(), "roomtype:" + roomType);
        // Before the login reply the views are not built yet; initViews then opens the hall, which
        // reads "roomtype" from the intent set above.
        if (roomType != null && bottomNavigationBar != null) {
            // Tab 0 maps to item id 1, so selecting it shows the hall, which is then fetched from
            // the cache under key 1 to switch to the requested room.
            bottomNavigationBar.selectTab(0);
            HallFragment hallFragment = (HallFragment) fragmentCache.get(1);
            if (hallFragment != null) {
                hallFragment.selectRoom(roomType);
            }
        }
    }

    private void uploadCrashLog() {
        // Once a report has been accepted the flag is written, and this check skips collecting and
        // sending again.
        String uploaded = PreferenceHelper.getString(this, "UPLOADED");
        if (uploaded.equals("true"))
            return;
        try {
            JSONObject errdetail = new JSONObject();
            // The report carries screen size, navigation bar state and two dimension resources so
            // the server can see how layouts scale on this device.
            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            JSONObject screenInfo = new JSONObject();
            screenInfo.put("width", width)
                    .put("height", height)
                    .put("NavigationBarShow", DeviceUtils.isNavigationBarShown(this))
                    .put("NavigationBarHeight", DeviceUtils.getNavigationBarHeight(this))
                    .put("x750", getResources().getDimensionPixelSize(R.dimen.x750))
                    .put("y1334", getResources().getDimensionPixelSize(R.dimen.y1334));
            errdetail.put("screen_info", screenInfo);
            JSONObject deviceInfo = new JSONObject();
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    String versionName = pi.versionName + "";
                    String versionCode = pi.versionCode + "";
                    deviceInfo.put("versionName", versionName).put("versionCode", versionCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(MainActivity.class.getSimpleName(), "an error occurred when collect package info", e);
            }
            // Every static field of Build is read by reflection and stored under its own name as a
            // string.
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                // Each field has its own try so one failure, such as a null value whose toString
                // throws, is logged and the rest are still collected.
                try {
                    field.setAccessible(true);
                    deviceInfo.put(field.getName(), field.get(null).toString());
                } catch (Exception e) {
                    Log.e(MainActivity.class.getSimpleName(), "an error occurred when collect device info", e);
                }
            }
            errdetail.put("device_info", deviceInfo);
            RequestParams params = new RequestParams();
            params.put("errcode", "1000");
            params.put("errdetail", errdetail.toString());
            ApiClient.post("system/crashlog", params, new ApiResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int errcode = response.getInt("errcode");
                        // The flag is stored only when the server answers errcode 0; any other
                        // code leaves it unset so the next launch sends the report again.
                        if (errcode == 0) {
                            PreferenceHelper.putBoolean(MainActivity.this, "UPLOADED", true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends device id, device type, package id and app version as a JSON body; the reply's data.up
     * decides whether an update is offered.
     */
    private void checkAppUpdate() {
        RequestParams params = new RequestParams();
        params.put("devid", DeviceUtils.getDeviceId(this));
        params.put("devtype", "2");
        params.put("appid", "com.evnerex.wawaji_android");
        params.put("appver", ApiClient.getAppVersion(this) + "");
        params.setUseJsonStreamer(true);
        BaseHttp.send("https://api.clawgame.example/system/init", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONObject data = response.getJSONObject("data");
                    int up = data.getInt("up");
                    // up 1 carries the APK url and shows the update prompt, up 0 only logs that
                    // the app is current, and any other value does nothing.
                    if (up == 1) {
                        String apkUrl = data.getString("url");
                        showUpdateDialog(apkUrl);
                    } else if (up == 0) {
                        LogUtils.logError(MainActivity.class.getSimpleName(), "已是最新版本");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The positive button starts the download; the negative button has no listener and just closes
     * the prompt.
     */
    private void showUpdateDialog(final String apkUrl) {
        new AlertDialog.Builder(this)
                .setMessage("检测到新版本，是否更新？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(apkUrl);
                    }
                })
                .setNegativeButton("取消", null)
                .create()
                .show();
    }

    private void downloadApk(final String apkUrl) {
        // Not cancelable, so the user waits on the progress bar until the download ends in
        // onResponse or onError, both of which dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("正在下载新版本...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String downloadPath;
        // Uses the app's external files directory when external storage is mounted, otherwise a
        // download folder under internal files; both are private to the app.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            downloadPath = getExternalFilesDir("download").getAbsolutePath();
        } else {
            downloadPath = getFilesDir() + File.separator + "download";
        }
        File downloadDirFile = new File(downloadPath);
        if (!downloadDirFile.exists()) {
            downloadDirFile.mkdirs();
        }
        Log.e(MainActivity.class.getSimpleName(), "url :" + apkUrl);
        // The saved file name is the URL tail from the last '/' on, slash included, e.g. a url
        // ending in /v3/app.apk saves as /app.apk inside the download folder.
        OkHttpUtils.get().url(apkUrl).build().execute(new FileCallBack(downloadPath, apkUrl.substring(apkUrl.lastIndexOf('/'))) {

            @Override
            public void onError(Call call, Exception e, int id) {
                Log.e(MainActivity.class.getSimpleName(), "onError :" + e.getMessage());
                CustomToast.makeText(MainActivity.this, "下载出错", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }

            @Override
            public void onResponse(File apkFile, int id) {
                Log.e(MainActivity.class.getSimpleName(), "onResponse :" + apkFile.getAbsolutePath());
                progressDialog.dismiss();
                // The installer is opened only if the downloaded archive matches the installed
                // package and signing certificates; otherwise the file is deleted and the same
                // error toast as a failed download is shown.
                if (!matchesInstalledSignature(apkFile)) {
                    Log.e(MainActivity.class.getSimpleName(), "apk signature mismatch :" + apkFile.getAbsolutePath());
                    apkFile.delete();
                    CustomToast.makeText(MainActivity.this, "下载出错", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                // NEW_TASK starts the installer as its own task, and the read grant lets it open
                // the content Uri below.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                intent.setAction(Intent.ACTION_VIEW);
                if (Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
                    Uri apkUri = FileProvider.getUriForFile(MainActivity.this, "com.evnerex.wawaji_android.providers", apkFile);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                startActivity(intent);
            }

            @Override
            public void inProgress(float progress, long total, int id) {
                super.inProgress(progress, total, id);
                // The callback's progress is a fraction, so 0.42 becomes 42 on the 0 to 100 bar.
                progressDialog.setProgress((int) (progress * 100));
            }
        });
    }

    /**
     * Returns true only when the archive parses, names this same package, and its set of
     * signatures equals the installed app's set; a missing, empty or different set gives false.
     */
    private boolean matchesInstalledSignature(File apkFile) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates, so both sides must hold exactly the
            // same distinct certificates.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // Reading this app's own package info should not fail; if it does, the archive is
            // treated as not matching.
            return false;
        }
    }

    /**
     * Called only from the successful login reply, so tabs, the hall and the sign-in dialog appear
     * after user info is stored.
     */
    private void initViews() {
        progressView = findViewById(R.id.progress);
        bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.navigation);
        fragmentManager = getSupportFragmentManager();
        initBottomNav();
        // Item id 1 is the hall, which reads any roomtype extra from the current intent.
        switchFragment(1);
        checkContinuousVisit();
        progressView.setVisibility(View.GONE);
    }

    /**
     * 签到详情
     */
    private void checkContinuousVisit() {
        // Reads the user JSON saved by loginUser; with no user or no continuous_visit key there is
        // nothing to show.
        JSONObject currentUserJson = PreferenceHelper.getJson(MainActivity.this, "current_user_info");
        if (currentUserJson == null || !currentUserJson.has("continuous_visit")) {
            return;
        }
        String continuousVisit = "";
        try {
            continuousVisit = currentUserJson.getString("continuous_visit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty value or a read error, which leaves the string empty, shows no dialog, and a
        // finishing activity is skipped so no dialog is attached to a closing window.
        if (!TextUtils.isEmpty(continuousVisit) && !isFinishing()) {
            bonusHelper = new SignInDialog(MainActivity.this, continuousVisit);
            bonusHelper.setOnEventListener(new SignInDialog.OnEventListener() {
                @Override
                public void onEvent() {
                    // Claims the bonus; the reply's user_coin is the new balance and coin_change
                    // the amount just added.
                    ApiClient.post("users/getbonus", new RequestParams(), new ApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                JSONObject data = response.getJSONObject("data");
                                LogUtils.logError(MainActivity.class.getSimpleName(), data.toString());
                                int userCoin = data.getInt("user_coin");
                                int coinChange = data.getInt("coin_change");
                                showBonusDialog(coinChange, userCoin);
                                // Writes the new balance into the stored user JSON so other
                                // screens reading current_user_info see it.
                                JSONObject userInfo = PreferenceHelper.getJson(MainActivity.this, "current_user_info");
                                if (userInfo != null) {
                                    userInfo.put("coin", userCoin);
                                    PreferenceHelper.putJson(MainActivity.this, "current_user_info", userInfo);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * 领取奖励提示
     */
    private void showBonusDialog(final int coinChange, final int userCoin) {
        // The dialog uses a custom layout whose confirm button just dismisses it; dismissing by
        // any means runs the listener below.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_get_bonus, null, false);
        TextView inviteContent = (TextView) view.findViewById(R.id.message);
        TextView confirm = (TextView) view.findViewById(R.id.confirm);
        inviteContent.setText("领取成功，获得" + coinChange + "娃娃币!");
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The BonusEvent is posted and the sign-in dialog closed only while that dialog is
                // still showing, so a later dismiss after it is closed posts nothing.
                if (bonusHelper != null && bonusHelper.isShowing()) {
                    EventBus.getDefault().post(new BonusEvent(coinChange, userCoin));
                    bonusHelper.dismiss();
                }
            }
        });
        if (!isFinishing())
            dialog.show();
    }

    private void initLiveSdk(JSONObject userInfo) {
        // Both callback bodies are empty, so the result of the permission request does not gate
        // the SDK setup that follows.
        PermissionListener callback = new PermissionListener() {
            @Override
            public void onSucceed(int requestCode, List<String> list) {
            }

            @Override
            public void onFailed(int requestCode, List<String> list) {

            }
        };

        AndPermission.with(MainActivity.instance)
                .requestCode(100)
                .permission(Permission.STORAGE,
                        Permission.PHONE,
                        Permission.MICROPHONE,
                        Permission.CAMERA
                )
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // When the library asks for a rationale, its own dialog is shown on the
                        // current instance.
                        AndPermission.rationaleDialog(instance, rationale).show();
                    }
                })
                .callback(callback)
                .start();

        // App id and account type come from integer resources.
        ILiveSDK.getInstance().initSdk(getApplicationContext()
                , getResources().getInteger(R.integer.tlive_app_id)
                , getResources().getInteger(R.integer.tlive_account_type)
        );


        ILVLiveConfig liveConfig = new ILVLiveConfig();
        liveConfig.setLiveMsgListener(new ILVLiveConfig.ILVLiveMsgListener() {
            @Override
            public void onNewTextMsg(ILVText ilvText, String s, TIMUserProfile timUserProfile) {
                Log.e("onNewTextMsg", ilvText.getDestId() + ": " + ilvText.getType() + ilvText.getText() + " senderid:"
                );
                // A text message is kept only if its destination is the stored current room id or
                // the current user id; anything else is dropped.
                if (!PreferenceHelper.getString(MainActivity.this, "current_room_id").equals(ilvText.getDestId())
                        && !PreferenceHelper.getString(MainActivity.this, "current_user_id").equals(ilvText.getDestId()))
                    return;
                if (currentGameListener == null)
                    return;
                currentGameListener.onChatMessage(ilvText.getText(), ilvText.getPriority());
            }

            @Override
            public void onNewCustomMsg(ILVCustomCmd ilvCustomCmd, String s, TIMUserProfile timUserProfile) {
                Log.e(MainActivity.class.getSimpleName(), "cmd.getDestId()=" + ilvCustomCmd.getDestId()
                        + "\nCURRENT_ROOM_ID=" + PreferenceHelper.getString(MainActivity.this, "current_room_id")
                        + "\nCURRENT_USER_ID=" + PreferenceHelper.getString(MainActivity.this, "current_user_id")
                        + "\ncmd.getcmd()=" + ilvCustomCmd.getCmd());
                // Same destination filter as text messages, against the room and user ids in
                // preferences.
                if (!PreferenceHelper.getString(MainActivity.this, "current_room_id").equals(ilvCustomCmd.getDestId())
                        && !PreferenceHelper.getString(MainActivity.this, "current_user_id").equals(ilvCustomCmd.getDestId()))
                    return;
                if (currentGameListener == null)
                    return;
                // The command code picks the listener call: 1793 passes the sender's identifier
                // and the raw param, 2049 the raw param, 2052 carries no data, while 2051 and 1794
                // parse name and avatar from the param JSON.
                if (ilvCustomCmd.getCmd() == 1793) {
                    currentGameListener.onMessageSent(timUserProfile.getIdentifier(), ilvCustomCmd.getParam());
                } else if (ilvCustomCmd.getCmd() == 2049) {
                    currentGameListener.onNotice(ilvCustomCmd.getParam());
                }else if(ilvCustomCmd.getCmd() == 2051){
                    try {
                        JSONObject object = new JSONObject(ilvCustomCmd.getParam());
                        String senderName = object.getString("name");
                        String avatar = object.getString("avatar");
                        // A blank name is ignored; a param that is not JSON or lacks either key is
                        // printed and ignored.
                        if(!TextUtils.isEmpty(senderName)) {
                            currentGameListener.onLiveUserJoined(senderName, avatar);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (ilvCustomCmd.getCmd() == 2052) {
                    currentGameListener.onStreamStopped();
                }else if (ilvCustomCmd.getCmd() == 1794) {
                    try {
                        JSONObject object = new JSONObject(ilvCustomCmd.getParam());
                        String senderName = object.getString("name");
                        String avatar = object.getString("avatar");
                        if(!TextUtils.isEmpty(senderName)) {
                            currentGameListener.onAvatarAdded(senderName, avatar);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


                LogUtils.logError("onNewCustomMsg", ilvCustomCmd.getDestId() + ": " + ilvCustomCmd.getCmd() + ": " + ilvCustomCmd.getParam());
            }

            @Override
            public void onNewOtherMsg(TIMMessage timMessage) {
                Log.e("onNewOtherMsg", timMessage.getSender() + ": " + timMessage.getCustomStr());
            }
        });
        liveConfig.setRoomMsgListener(new ILiveMessageListener() {
            @Override
            public void onNewMessage(ILiveMessage ilvText) {
                LogUtils.logError("onNewMessage", ilvText.getTIMElem().getType() + ": " + ilvText.getMsgType());
            }
        });
        ILVLiveManager.getInstance().init(liveConfig);
        // If uid or sig is missing, the exception is printed and that value stays null for the
        // login call.
        String uid = null;
        String sig = null;
        try {
            uid = userInfo.getString("uid");
            sig = userInfo.getString("sig");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The outcome of this login is only logged and reported through DataReporter; nothing else
        // waits on it.
        ILiveLoginManager.getInstance().iLiveLogin(uid, sig, new ILiveCallBack() {
            @Override
            public void onSuccess(Object data) {
                Log.i("sdk login", "onSuccess: 腾讯云登陆成功");
                DataReporter.getInstance().info("login_end", 0, "");
            }

            @Override
            public void onError(String module, int errCode, String errMsg) {
                Log.e("腾讯云登陆失败", errMsg);
                DataReporter.getInstance().error("login_end", errCode, module + "|" + errCode + "|" + errMsg);
            }
        });
        QbSdk.initX5Environment(instance, null);

    }

    /**
     * Gives a cached fragment a refresh and switches to it; otherwise builds the fragment for item
     * ids 1 to 5 and caches it, so later visits reuse the same object.
     */
    private void switchFragment(int itemId) {
        BaseFragment to;
        // A null stored under a key falls through to the switch again, so an unknown id is rebuilt
        // as null each time.
        if (fragmentCache.containsKey(itemId) && fragmentCache.get(itemId) != null) {
            to = fragmentCache.get(itemId);
            to.refresh();
        } else {
            switch (itemId) {
                case 1:
                    // The hall reads its initial room type from the intent extra at creation time;
                    // later changes reach it through onNewIntent.
                    String roomType = getIntent().getStringExtra("roomtype");
                    to = HallFragment.newInstance(roomType);
                    LogUtils.logError(MainActivity.class.getSimpleName(), "roomtype:" + roomType);
                    break;
                case 2:
                    Bundle args2 = new Bundle();
                    args2.putBoolean("show_back", false);
                    to = RechargeFragment.newInstance(args2);
                    break;
                case 3:
                    Bundle bundle = new Bundle();
                    bundle.putString("header", "活动");
                    bundle.putString("url", "http://h5.clawgame.example/pages/about");
                    bundle.putBoolean("show_back", false);
                    to = BrowserFragment.newInstance(bundle);
                    break;
                case 4:
                    to = RanksFragment.newInstance();
                    break;
                case 5:
                    to = MoreFragment.newInstance();
                    break;
                // An unknown id caches null, and the check below then leaves the current fragment
                // shown.
                default:
                    to = null;
                    break;
            }
            fragmentCache.put(itemId, to);
        }
        if (to != null) {
            // The previous fragment is passed in so the switcher can move from it to the target
            // inside main_container.
            FragmentSwitcher.switchFragment(fragmentManager, currentFragment, to, R.id.main_container);
            currentFragment = to;
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance at back; only when it does not handle it does the
        // activity's default back run, and with no fragment yet back does nothing.
        if (currentFragment != null && !currentFragment.handleBackPressed())
            super.onBackPressed();
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and sent through onBackPressed so the fragment check above
        // applies to hardware back too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the stored token with device brand and model; every failure path, including a non-zero
     * errcode, a JSON error and a failed request, ends in logout.
     */
    private void loginUser() {
        RequestParams params = new RequestParams();
        params.put("token", PreferenceHelper.getString(this, "token"));
        params.put("devbrand", ApiClient.getBrand());
        params.put("devmodel", ApiClient.getDevice());

        ApiClient.post("users/login", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errcode = response.getInt("errcode");
                    if (errcode == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if (data == null) {
                            CustomToast.makeText(MainActivity.this, "登录失败，请重新登录", Toast.LENGTH_SHORT).show();
                            logout();
                            return;
                        }
                        //保存用户信息
                        PreferenceHelper.putJson(MainActivity.this, "current_user_info", data);
                        PreferenceHelper.putString(MainActivity.this, "current_user_id", data.getString("uid"));
                        String currentUserInfo = PreferenceHelper.getString(MainActivity.this, "current_user_info");
                        if (currentUserInfo == null) {
                            ApiClient.postErrorLog(response, "users/login");
                            logout();
                            return;
                        }
                        // The order matters: user info is saved before registering push, starting
                        // the live SDK and building the views, because those read the stored
                        // values.
                        String userId = data.getString("uid");

                        //注册极光推送
                        registerJPush(userId);
                        //初始化直播SDK
                        initLiveSdk(data);

                        initViews();
                    } else {
                        CustomToast.makeText(MainActivity.this, "登录失败，请重新登录", Toast.LENGTH_SHORT).show();
                        ApiClient.postErrorLog(response, "users/login");
                        logout();
                    }
                } catch (JSONException e) {
                    ApiClient.postErrorLog(response, "users/login");
                    logout();
                    LogUtils.logError("login", response.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
                    response) {
                super.onFailure(statusCode, headers, throwable, response);
                logout();
            }
        });
    }

    /**
     * The shared static sequence is increased first so each request carries a new number, and the
     * alias is set to the user id.
     */
    private void registerJPush(String userId) {
        JPushManager.PushMessage msg = new JPushManager.PushMessage();
        msg.action = 2;
        JPushManager.sequence += 1;
        msg.alias = userId;
        msg.isAliasAction = true;
        JPushManager.getInstance().handleAction(getApplicationContext(), JPushManager.sequence, msg);
    }

    /**
     * Five items in the order hall, recharge, events, ranking and more, matching item ids 1 to 5
     * in switchFragment.
     */
    private void initBottomNav() {
        bottomNavigationBar
                .addItem(new BottomNavigationItem(R.mipmap.navigation_hall, R.string.navigation_hall))
                .addItem(new BottomNavigationItem(R.mipmap.navigation_recharge, R.string.navigation_recharge))
                .addItem(new BottomNavigationItem(R.mipmap.navigation_events, R.string.navigation_events))
                .addItem(new BottomNavigationItem(R.mipmap.navigation_ranking, R.string.navigation_ranking))
                .addItem(new BottomNavigationItem(R.mipmap.navigation_more, R.string.navigation_more))
                .initialise();
        bottomNavigationBar.setTabSelectedListener(new BottomNavigationBar.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int position) {
                // Tab positions start at 0 while item ids start at 1, so position 2 maps to id 3,
                // the events page.
                switchFragment(position + 1);
            }

            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabReselected(int position) {

            }
        });
        // Keeps the bar on screen at all times instead of hiding it on scroll.
        bottomNavigationBar.setAutoHideEnabled(false);
    }

    /**
     * 登出用户
     */
    public static void logout() {
        // Static and based on the application context, so it works even when no MainActivity
        // exists, as in onCreate before any view is built.
        Context context = BaseApplication.getContext();
        // Removes the session token, stored user info, sound settings and current room id, so the
        // next launch finds no token and goes to login.
        PreferenceHelper.remove(context, "token");
        PreferenceHelper.remove(context, "current_user_info");
        PreferenceHelper.remove(context, "enable_music");
        PreferenceHelper.remove(context, "sound_effect");
        PreferenceHelper.remove(context, "current_room_id");
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK is needed to start an activity from an application context, and CLEAR_TASK
        // drops the existing back stack so back from login cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (instance != null && !instance.isFinishing())
            instance.finish();
    }

    public static void showToast(String text) {
        // Uses a duration of 1 on the latest instance.
        showToastAt(text, 1);
    }

    public static void showToastAt(String text, int duration) {
        showToastOnActivity(instance, text, duration);
    }

    public static void showToastOnActivity(final Activity activity, final String text, final int duration) {
        // With no instance or one already finishing, the toast is skipped instead of being
        // attached to a closing window.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the activity may start finishing between
                // posting and running.
                if (activity.isFinishing())
                    return;
                CustomToast.makeText(activity, text, duration).show();
            }
        });
    }

    /**
     * Builds the game screen intent from a room JSON; the room id string is converted to an int
     * extra and the toy name, thumbnail and cost come from the nested toy object.
     */
    public static void startGame(JSONObject data) {
        try {
            Intent intent = new Intent(instance, GameActivity.class);
            intent.putExtra("roomid", Integer.valueOf(data.getString("roomid")));
            intent.putExtra("frontid", data.getString("cam_front_uid"));
            intent.putExtra("sideid", data.getString("cam_sibe_uid"));
            intent.putExtra("toyid", data.getString("toyid"));
            intent.putExtra("toyName", data.getJSONObject("toy").getString("name"));
            intent.putExtra("thumbnail", data.getJSONObject("toy").getString("thumbnail"));
            intent.putExtra("cost", data.getJSONObject("toy").getString("cost"));
            intent.putExtra("showlog", false);
            LogUtils.logError(MainActivity.class.getSimpleName(), "roomid=" + data.getString("roomid"));

            instance.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only calls super; finishing still goes through the standard path.
     */
    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The body is empty, so this two-argument callback adds nothing to either bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }
}
