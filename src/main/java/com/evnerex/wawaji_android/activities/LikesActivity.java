/*
 * Lists the likes the current user has received, requesting pages from "likes/showlist" as the
 * list scrolls. onCreate wires an EndlessRecyclerOnScrollListener whose onLoadMore calls loadPage
 * with its page number, then requests page 1 directly. Page 1 replaces the adapter's data. Later
 * pages append, and the footer shows loading, end-of-list or failure text.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.LikesRecyclerViewAdapter;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LikesRecyclerViewAdapter adapter;
    /**
     * Kept as a field so the failure handler can call onLoadFailed on the same listener attached
     * to the RecyclerView.
     */
    private EndlessRecyclerOnScrollListener scrollListener;
    private TextView noDataView;
    private RequestManager requestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);

        ((TextView) findViewById(R.id.header)).setText("我的获赞记录");
        ((ImageView) findViewById(R.id.back_arrow)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        requestManager = Glide.with(this);
        noDataView = (TextView) findViewById(R.id.tv_no_data);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        adapter = new LikesRecyclerViewAdapter(requestManager, new JSONArray());
        // Declared final because the scroll listener is built around the same manager the
        // RecyclerView uses.
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        scrollListener = new EndlessRecyclerOnScrollListener(manager) {
            @Override
            public void onLoadMore(int current_page) {
                loadPage(current_page);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        MyDividerItemDecoration decoration = new MyDividerItemDecoration(this);
        // Takes a dimension resource id rather than pixels, and the last item gets no divider.
        decoration.setLeftMargin(R.dimen.x30);
        decoration.setShowLastDivider(false);
        recyclerView.addItemDecoration(decoration);

        recyclerView.setAdapter(adapter);
        // Page 1 is requested here; later pages come only through onLoadMore.
        loadPage(1);
    }

    private void loadPage(final int page) {
        LogUtils.logError(LikesActivity.class.getSimpleName(), "load:" + page);
        RequestParams params = new RequestParams();
        params.put("page", page);
        ApiClient.post("likes/showlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray array = response.getJSONArray("data");
                    LogUtils.logError(LikesActivity.class.getSimpleName(), "page:" + page);

                    // Page 1 hides the footer and replaces the list. An empty first page shows the
                    // no-data text, and a non-empty one leaves its visibility unchanged.
                    if (page == 1) {
                        if (array.length() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        adapter.setLikes(array);
                        adapter.setFooterState(false, "");
                    } else {
                        // For example, page 3 with 10 entries appends them and keeps the loading
                        // footer, while an empty page 4 switches the footer to the end-of-list
                        // text.
                        if (array.length() != 0) {
                            adapter.appendLikes(array);
                            adapter.setFooterState(true, "加载中...");
                        } else {
                            adapter.setFooterState(true, "我是有底线的");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Applies to every page, page 1 included: the listener is notified and the footer
            // shows the failure text.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                scrollListener.onLoadFailed();
                adapter.setFooterState(true, "加载更多失败");
            }
        });
    }
}
