/*
 * Shows a web page passed in the "url" extra inside a Tencent X5 WebView, with the page title
 * copied into the header once it arrives. onCreate builds the view, sets the web settings and
 * attaches the listeners, so the webView field is ready before either back path runs. The
 * on-screen back arrow and the hardware back key both step back through the web history first.
 * When there is no history left and the activity was opened with the "notification" extra set to
 * true, they start MainActivity with NEW_TASK and CLEAR_TOP before closing. Links are kept inside
 * the view, and downloads are handed to another app.
 */
package com.evnerex.wawaji_android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class PromotionActivity extends BaseActivity {
    /**
     * Assigned in onCreate and read by onKeyDown and handleBack to check and walk the page
     * history.
     */
    private WebView webView;
    private TextView headerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion);

        Intent intent = getIntent();

        String url = intent.getStringExtra("url");

        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        headerText = (TextView) findViewById(R.id.header);
        // Placeholder header text that stays until the WebChromeClient reports a non-null title.
        headerText.setText("加载中...");

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        webView = (WebView) findViewById(R.id.webview);

        // 删除系统自带的JavaScript接口
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for the page, while the WebView database and password
        // saving are turned off.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(false);
        webSettings.setSavePassword(false);

        webSettings.setLightTouchEnabled(false);

        // 提高渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setBackgroundColor(Color.parseColor("#F1F1F1"));

        // 滚动条渐隐，覆盖在内容外侧
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Downloads are not fetched by the WebView: the download URL is handed to whichever app
        // answers an ACTION_VIEW intent for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        // X5
        try {
            // If the X5 extension call throws, the stack trace is printed and setup goes on with
            // the other settings.
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or empty "url" extra loads nothing, so the view stays blank under the
        // placeholder header.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // A null title leaves the current header text unchanged.
                if (title != null) {
                    headerText.setText(title);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL means the app takes over all navigation: http and
                // https links are loaded again in this same view, and any other scheme is ignored
                // without opening anything.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    webView.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();//返回上个页面
                return true;
            } else {
                // With no history left, a launch from a push notification reopens MainActivity and
                // finishes this screen. In every other case the key event falls through to the
                // default handling.
                boolean fromPush = getIntent().getBooleanExtra("notification", false);
                if (fromPush) {
                    Intent mainIntent = new Intent(PromotionActivity.this, MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handles the back arrow. It returns true after stepping back in the web history. Otherwise it
     * always finishes, after first starting MainActivity if the "notification" extra is true, and
     * returns false. The arrow's click listener does not use the return value.
     */
    public boolean handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();//返回上个页面
            return true;
        } else {
            boolean fromPush = getIntent().getBooleanExtra("notification", false);
            if (fromPush) {
                Intent mainIntent = new Intent(PromotionActivity.this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
            }
            finish();
        }
        return false;
    }
}
