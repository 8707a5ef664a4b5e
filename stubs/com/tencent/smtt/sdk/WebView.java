// Stand-in for the X5 web engine's WebView: a FrameLayout holding a system android.webkit.WebView that does the work.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class WebView extends FrameLayout {
    /** The engine extension; with the system engine only the scroll bar fading is there. */
    public interface X5WebViewExtension {
        void setScrollBarFadingEnabled(boolean enabled);
    }

    private final android.webkit.WebView webView;
    private final WebSettings settings;

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new android.webkit.WebView(context);
        settings = new WebSettings(webView.getSettings());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebSettings getSettings() {
        return settings;
    }

    /**
     * Never null here, since the extension drives the system WebView's scroll bar fading; X5
     * returns null from getX5WebViewExtension when its core is not loaded, which QbSdk here always
     * reports.
     */
    public X5WebViewExtension getX5WebViewExtension() {
        return webView::setScrollbarFadingEnabled;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void destroy() {
        webView.destroy();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    @Override
    public void setScrollbarFadingEnabled(boolean fadeScrollbars) {
        webView.setScrollbarFadingEnabled(fadeScrollbars);
    }

    @Override
    public void setScrollBarStyle(int style) {
        webView.setScrollBarStyle(style);
    }

    public void setDownloadListener(final DownloadListener listener) {
        webView.setDownloadListener(listener::onDownloadStart);
    }

    public void setWebChromeClient(final WebChromeClient client) {
        webView.setWebChromeClient(new android.webkit.WebChromeClient() {
            @Override
            public void onReceivedTitle(android.webkit.WebView view, String title) {
                client.onReceivedTitle(WebView.this, title);
            }
        });
    }

    public void setWebViewClient(final WebViewClient client) {
        webView.setWebViewClient(new android.webkit.WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
                return client.shouldOverrideUrlLoading(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(WebView.this, errorCode, description, failingUrl);
            }
        });
    }
}
