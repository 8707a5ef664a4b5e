/*
 * Shows a play-mode detail, either as one web page or as a list of items, depending on the
 * "isSingle" argument. onCreate reads isSingle, url and "list_data" (JSON array text) from the
 * arguments. onCreateView makes the matching view visible and sets up only that one. In single
 * mode, setupWebView configures the X5 WebView, sends downloads to an outside viewer, keeps link
 * taps inside the same WebView and loads url. In list mode, tapping an item opens DetailActivity
 * with that item's toyid and name.
 */
package com.evnerex.wawaji_android.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.DetailActivity;
import com.evnerex.wawaji_android.fragments.adapters.TrainDetailRecyclerAdapter;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetailFragment extends BaseFragment {
    /**
     * Chooses between the WebView and the RecyclerView; only the chosen one is set up.
     */
    private boolean isSingle;               // 只一个图
    private JSONArray listData;             // 图片数据
    private String url;                     // 单个图片链接
    private WebView webView;
    private RequestManager requestManager;
    private RecyclerView recyclerView;
    private TrainDetailRecyclerAdapter adapter;

    public TrainDetailFragment() {
        // Required empty public constructor
    }

    public static TrainDetailFragment newInstance(Bundle args) {
        TrainDetailFragment fragment = new TrainDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so the list adapter has a Glide request manager tied to this
        // fragment before onCreateView runs.
        requestManager = Glide.with(this);
        if (getArguments() != null) {
            isSingle = getArguments().getBoolean("isSingle");
            url = getArguments().getString("url");
            String listDataJSON = getArguments().getString("list_data");
            // If the text cannot be parsed, the exception is caught and listData stays null when
            // handed to the list adapter.
            try {
                listData = new JSONArray(listDataJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_train_detail, container, false);

        // The view that is not chosen keeps its field null, which is why loadUrl checks webView.
        if (isSingle) {
            webView = view.findViewById(R.id.webview);
            webView.setVisibility(View.VISIBLE);
            setupWebView();
        } else {
            recyclerView = view.findViewById(R.id.recycler);
            recyclerView.setVisibility(View.VISIBLE);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            adapter = new TrainDetailRecyclerAdapter(requestManager, listData);
            recyclerView.setAdapter(adapter);
            adapter.setOnEventListener(new TrainDetailRecyclerAdapter.OnEventListener() {
                @Override
                public void onItemClick(JSONObject item) {
                    try {
                        // 进入玩法详情
                        Intent intent = new Intent(getContext(), DetailActivity.class);
                        // An item missing "toyid" or "name" throws, is caught, and opens nothing.
                        intent.putExtra("toyid", item.getString("toyid"));
                        intent.putExtra("name", item.getString("name"));
                        startActivity(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        return view;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        //very important:remove the searchBoxJavaBridge_ interface for security !!!
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // These named JavaScript interfaces are removed before JavaScript is turned on below.
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);// 设置是否开启DOM存储API权限，默认false，未开启，设置为true，WebView能够使用DOM storage API
        ws.setDatabaseEnabled(false);
        ws.setSavePassword(false);// 设置在WebView内是否开启密码保存功能
        ws.setLightTouchEnabled(false);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setBackgroundColor(Color.parseColor("#F1F1F1"));
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); // 设置滚动条的样式，默认是0，有滚动条
        // 接口作用：实现文件下载功能
        webView.setDownloadListener(new DownloadListener() {
            // 参数介绍：
            // 1. url：下载链接
            // 2. userAgent：WebView中的浏览器的标识
            // 3. contentDisposition：Content-Disposition http头，可能为空，根据http协议，Content-Disposition头会提供文件的基本信息，例如，这个http是做什么用的（内标、附件，诸如此类的），如果包括文件名，那么文件名是什么
            // 4. mimetype：返回的资源的媒体类型
            // 5. contentLength：文件长度
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // 使用系统的内置浏览器（比如qq内置浏览器、欧朋浏览器等）
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        try {
            // Any exception from this call is swallowed so the rest of the setup still runs,
            // including when no X5 extension is available.
            webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);// 去掉滚动条
        } catch (Exception e) {
        }

        // Does nothing when url is null or empty.
        loadUrl();

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

            }
        });

        // 接口作用：处理影响请求的事件
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {

                // The field and the callback's webView parameter are the same object; the field is
                // named explicitly because the parameter hides it.
                TrainDetailFragment.this.webView.loadUrl(url);// 使用当前WebView处理跳转
                return true;//返回true
            }

        });
    }


    /**
     * Loads only when there is a URL and the WebView exists, which happens only in single mode.
     */
    private void loadUrl() {
        if (!TextUtils.isEmpty(url)) {
            if(webView != null) {
                webView.loadUrl(url);
            }
        }
    }
}
