/*
 * Configures a web view in one static call. The client installed there receives the page's load
 * errors from then on, and the only thing it does with them is tell the given listener.
 */
package com.evnerex.wawaji_android.utils;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Prepares a web view for an app page: scripts and DOM storage on, links opened in the view itself, and a load
 * error reported to the listener.
 */
public class WebViewLoader {
    public static void setup(Activity activity, WebView webView, final WebViewErrorListener listener) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Setting this client replaces any client set earlier. This onReceivedError overload gets
        // an error code, description and URL, but the listener is told only that an error
        // happened.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // listener is used without a null check, so setup needs a non-null listener by the
                // time an error arrives.
                listener.onError();
            }
        });
    }

    public interface WebViewErrorListener {
        void onError();
    }
}
