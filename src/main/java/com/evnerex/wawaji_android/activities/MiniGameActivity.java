/*
 * Hosts an H5 mini game loaded from the url extra in an X5 WebView and exposes this activity to
 * page scripts as the object android. Page scripts call the @JavascriptInterface methods to read
 * device, app, token and display info, to report load results, and to trigger vibration, star
 * exchange, exit and accelerometer streaming. The activity calls back into the page through
 * javascript: URLs on window['platform'], for star refresh events and for every accelerometer
 * reading. The listener is attached only while the game has asked for it and the activity is
 * resumed; needSensor and sensorRegistered track this between the lifecycle callbacks and the
 * bridge.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.view.Display;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.events.StarRefreshEvent;
import com.evnerex.wawaji_android.utils.DeviceUtils;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.utils.WebViewLoader;
import com.evnerex.wawaji_android.views.CustomToast;
import com.evnerex.wawaji_android.recharge.ExchangeStarDialog;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MiniGameActivity extends BaseActivity implements SensorEventListener{

    private WebView webView;
    private Vibrator vibrator;
    private TextView loadingView;
    private View containerView;
    private View backView;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Actual listener state, so repeated register or unregister calls do nothing extra.
     */
    private boolean sensorRegistered = false;
    private RequestManager requestManager;
    /**
     * The page's last request through setNeedSensor; onResume re-attaches the listener only when
     * this is true.
     */
    private boolean needSensor = false;

    @JavascriptInterface
    public void setCoin(int coinCount) {}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_game);
        EventBus.getDefault().register(this);

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager =(SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        initViews();
    }

    private void initViews() {
        backView = findViewById(R.id.back);
        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // On tall screens, where isFullScreen is true, the back button is moved down by the y80
        // dimension.
        if (isFullScreen()) {
            int topMargin = getResources().getDimensionPixelOffset(R.dimen.y80);
            ConstraintLayout.LayoutParams layoutParams =
                    (ConstraintLayout.LayoutParams) backView.getLayoutParams();
            layoutParams.topMargin = topMargin;
            backView.setLayoutParams(layoutParams);
        }

        containerView = findViewById(R.id.container);
        loadingView = findViewById(R.id.loading);
        requestManager = Glide.with(this);

        webView = findViewById(R.id.webview);
        // A load error reported by the loader shows the same retry text as the page's own loadFail
        // call.
        WebViewLoader.setup(this, webView, new WebViewLoader.WebViewErrorListener() {
            @Override
            public void onError() {
                loadingView.setText("加载失败，请重新进入房间");
            }
        });
        // Page scripts reach every @JavascriptInterface method below through the global name
        // android.
        webView.addJavascriptInterface(this, "android");

        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSensor();
    }

    private void registerSensor() {
        if (needSensor && !sensorRegistered) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            sensorRegistered = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSensor();
    }

    private void unregisterSensor() {
        if (sensorRegistered) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before EventBus unregistering, so no later event can reach it.
        webView.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @JavascriptInterface
    public String getDevid() {
        return DeviceUtils.getDeviceId(this);
    }

    @JavascriptInterface
    public String getAppver() {
        return ApiClient.getAppVersion(this);
    }

    @JavascriptInterface
    public String getAppid() {
        return "com.evnerex.wawaji_android";
    }

    @JavascriptInterface
    public String getDevtype() {
        return "2";
    }

    @JavascriptInterface
    public String getToken() {
        // Hands the stored login token to the page script, which can use it for its own requests.
        return PreferenceHelper.getString(this, "token");
    }

    @JavascriptInterface
    public boolean isFullScreen() {
        Display display = getWindowManager().getDefaultDisplay();
        int widthPixels = display.getWidth();
        int heightPixels = display.getHeight();
        // The cast avoids integer division. For example, 1080x2160 gives 2.0 and counts as full
        // screen, while 1080x1920 gives about 1.78 and does not.
        float ratio = (float) heightPixels / widthPixels;
        LogUtils.logInfo("web", "width:" + widthPixels + " height:" + heightPixels + " ratio:" + ratio);
        return ratio > 1.85;
    }

    @JavascriptInterface
    public void tokenExpire() {
        // The app's way for an expired token: sign out to the login screen.
        runOnUiThread(MainActivity::logout);
    }

    @JavascriptInterface
    public void vibrate(int ms) {
        // The page supplies the duration in milliseconds, and it is passed on unchanged.
        vibrator.vibrate(ms);
    }

    /**
     * Bridge calls can arrive off the main thread, so dialogs and view changes are posted with
     * runOnUiThread.
     */
    @JavascriptInterface
    public void exchangeStar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ExchangeStarDialog(MiniGameActivity.this, requestManager);
            }
        });
    }

    @JavascriptInterface
    public void requestErr() {
        // showMessage posts the toast to the main thread, so this can be called directly from the
        // bridge.
        showMessage("网络请求失败");
    }

    private void showMessage(final String message) {
        runOnUiThread(() -> CustomToast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    @JavascriptInterface
    public void loadSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the loading overlay once the page reports it is ready; the game underneath
                // stays visible.
                containerView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @JavascriptInterface
    public void loadFail() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setText("加载失败，请重新进入房间");
            }
        });
    }

    @JavascriptInterface
    public boolean enableSound() {
        // Sound is on unless the stored value is exactly false, so an unset preference counts as
        // enabled; enableBGM follows the same rule.
        return !PreferenceHelper.getString(this, "sound_effect").equals("false");
    }

    @JavascriptInterface
    public boolean enableBGM() {
        return !PreferenceHelper.getString(this, "enable_music").equals("false");
    }

    @JavascriptInterface
    public void exit() {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StarRefreshEvent event) {
        // Asks the page to reload its star count; the null check matters only if an event arrives
        // before initViews has run.
        if (webView != null) webView.loadUrl("javascript:window['platform'].refreshStar()");
    }

    @JavascriptInterface
    public void setNeedSensor(boolean need) {
        // The request is stored first, so a later pause and resume restores the same state. A
        // change takes effect at once.
        needSensor = need;
        if (need) registerSensor();
        else unregisterSensor();
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each reading is pushed at game rate as three numbers. For example, values 0.1, 9.8 and
        // 0.3 call onAccelerationChange(0.1,9.8,0.3) on the page.
        if (webView != null)
            webView.loadUrl("javascript:window['platform'].onAccelerationChange(" +
                    sensorEvent.values[0] + "," + sensorEvent.values[1] + ","
                    + sensorEvent.values[2] + ")");
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) { }
}
