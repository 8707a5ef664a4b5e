/*
 * Shows a toy's detail page in a Tencent X5 WebView, with the toy name from the intent in the
 * header and the user's coin balance beside it. onCreate builds the page address from the toyid
 * extra plus ApiClient's common query, then initWebView configures the view and loads it. The
 * balance is first read from the cached current_user_info JSON and later replaced by each
 * CatchableEvent from EventBus, registered from onCreate to onDestroy. The coin area opens
 * RechargeDialog, and the play-logs button opens BagListActivity.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.events.CatchableEvent;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.recharge.RechargeDialog;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity {
    private WebView webView;
    private TextView coinView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.name)).setText(getIntent().getStringExtra("name"));
        // String concatenation turns a missing toyid extra into the text null, so url is never
        // empty at this point.
        url = "https://h5.toyshop.example/toys/view/" +
                getIntent().getStringExtra("toyid") + "?" + ApiClient.getCommonQuery();

        findViewById(R.id.header_coin_gb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRecharge();
            }
        });
        coinView = findViewById(R.id.header_coin_count);
        findViewById(R.id.game_play_logs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DetailActivity.this, BagListActivity.class));
            }
        });

        webView = findViewById(R.id.webview);
        initWebView();
        loadCoinCount();

        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CatchableEvent event) {
        // The balance text is taken straight from the event, replacing the cached value shown at
        // startup.
        coinView.setText(event.coin);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void loadCoinCount() {
        try {
            // With no cached JSON the balance shows 0. If the JSON lacks coin, the exception is
            // only logged and the view keeps its layout text.
            JSONObject jsonObject = PreferenceHelper.getJson(this, "current_user_info");
            if (jsonObject != null) {
                coinView.setText(jsonObject.getString("coin"));
            } else {
                coinView.setText("0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initWebView() {
        // Removes any objects registered under these bridge names, so page scripts cannot call
        // into them once JavaScript is enabled below.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // DOM storage stays on for the page, while database storage and saved passwords stay off.
        settings.setDatabaseEnabled(false);
        settings.setSavePassword(false);
        settings.setLightTouchEnabled(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Download links are not handled in the view; each one is handed to whatever app can view
        // the URL.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // Any exception here, for example when no X5 extension is available, is ignored so the
        // rest of the setup still runs.
        try {
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        } catch (Exception e) {}

        loadUrl();
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link opens in this same view rather than in another app; returning true
                // tells the view the navigation has been handled.
                webView.loadUrl(url);
                return true;
            }
        });
    }

    private void loadUrl() {
        // Guards against an empty address, though the concatenation in onCreate always produces a
        // non-empty one.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void openRecharge() {
        new RechargeDialog(this);
    }
}
