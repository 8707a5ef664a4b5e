/*
 * Shows a web page inside a fragment using the Tencent SDK WebView, optionally under a header bar
 * with a back button and a title. onCreate reads the url, the header text and two flags from the
 * arguments, and onCreateView uses them to choose between the layout with the header and the plain
 * one, then configures the web view and starts loading the url. After that, every link is loaded
 * in the same view, downloads go to an external app, and page titles replace the header text.
 * setUrl swaps the page later, but it relies on the web view that onCreateView creates.
 */
package com.evnerex.wawaji_android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class SimpleBrowserFragment extends BaseFragment {

    private String url;
    /**
     * Header title text; the empty string when the "header" argument is absent.
     */
    private String header;
    private boolean needHeader, showBack;

    private WebView webView;
    private ImageView backButton;
    private TextView titleView;

    private BrowserListener listener;

    public interface BrowserListener {

    }

    public SimpleBrowserFragment() {
        // Required empty public constructor
    }

    public static SimpleBrowserFragment newInstance(Bundle args) {
        SimpleBrowserFragment fragment = new SimpleBrowserFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults (url and header null, both flags
        // false), so the plain layout is used and nothing is loaded.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            header = getArguments().getString("header", "");
            // The flags default from each other: arguments holding only header "Help" give
            // needHeader true and then showBack true, while an empty header with no flags gives
            // false for both.
            needHeader = getArguments().getBoolean("need_header", !TextUtils.isEmpty(header));
            showBack = getArguments().getBoolean("show_back", needHeader);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        if (needHeader) {
            rootView = inflater.inflate(R.layout.fragment_browser, container, false);
            backButton = rootView.findViewById(R.id.header_back);
            titleView = rootView.findViewById(R.id.header_title);
            if (showBack) {
                backButton.setVisibility(View.VISIBLE);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Steps back through the page history first and hands over to handleBack
                        // only when the web view has no earlier page.
                        if (webView.canGoBack()) webView.goBack(); else handleBack();
                    }
                });
            } else {
                backButton.setVisibility(View.GONE);
            }
            // With no header text, the layout's own title stays until a page title arrives through
            // onReceivedTitle.
            if (!TextUtils.isEmpty(header)) {
                titleView.setText(header);
            }
        } else {
            rootView = inflater.inflate(R.layout.fragment_web, container, false);
        }

        webView = rootView.findViewById(R.id.webview);

        // Removes these named JavaScript interfaces from the view, so pages cannot call them by
        // those names.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        webSettings.setDatabaseEnabled(false);

        webSettings.setSavePassword(false);

        webSettings.setLightTouchEnabled(false);

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        webView.setBackgroundColor(Color.parseColor("#F1F1F1"));

        webView.setScrollbarFadingEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Downloads are not handled in the page. The URL is handed to whichever app answers
        // ACTION_VIEW, started from this fragment.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent (Intent.ACTION_VIEW);
                intent.setData (Uri.parse(url));
                startActivity(intent);
            }
        });

        // Any exception from the X5 extension call is swallowed, so the page still loads when that
        // extension is unavailable.
        try {
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
        } catch (Exception e) {
        }

        loadUrl();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // titleView is only assigned in the header layout, so this check lets the plain
                // layout ignore titles.
                if (title != null && titleView != null) {
                    titleView.setText(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every navigation is loaded in this same web view, and returning true stops the
                // SDK from handling the URL another way.
                SimpleBrowserFragment.this.webView.loadUrl(url);
                return true;
            }
        });

        return rootView;
    }

    /**
     * Must be called after onCreateView has set webView; an empty or null url is stored but loads
     * nothing.
     */
    public void setUrl(String url) {
        this.url = url;
        loadUrl();
    }

    private void loadUrl() {
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
