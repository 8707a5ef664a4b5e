/*
 * Lists the user's coin-change history from "users/coinchangelist", one page per request. Page 1
 * is loaded once in onCreate and replaces the adapter's rows. Later pages are requested by the
 * endless-scroll listener and appended, with the footer showing loading, end-of-list or failure
 * text.
 */
package com.evnerex.wawaji_android.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.adapters.CoinChangeRecyclerViewAdapter;
import com.evnerex.wawaji_android.decorations.MyDividerItemDecoration;
import com.evnerex.wawaji_android.listeners.EndlessRecyclerOnScrollListener;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinChangeListActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private CoinChangeRecyclerViewAdapter adapter;
    private EndlessRecyclerOnScrollListener scrollListener;
    private TextView noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_change_list);

        TextView header = findViewById(R.id.header);
        header.setText("我的娃娃币");
        ImageView backArrow = findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        noDataView = findViewById(R.id.tv_no_data);

        recyclerView = findViewById(R.id.recycler);
        // Starts empty until the first page arrives.
        adapter = new CoinChangeRecyclerViewAdapter(new JSONArray());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new EndlessRecyclerOnScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int nextPage) {
                loadPage(nextPage);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Rows are separated by dividers indented by the x30 dimension resource, with no divider
        // after the last row.
        MyDividerItemDecoration decoration = new MyDividerItemDecoration(this);
        decoration.setLeftMargin(R.dimen.x30);
        decoration.setShowLastDivider(false);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        // Only onCreate loads page 1, so the list is not refreshed when the screen returns from
        // another activity.
        loadPage(1);
    }

    private void loadPage(final int page) {
        RequestParams params = new RequestParams();
        params.put("page", page);
        ApiClient.post("users/coinchangelist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The page's rows are the top-level data array; a response without it is
                    // caught and changes nothing.
                    JSONArray array = response.getJSONArray("data");
                    if (page == 1) {
                        // An empty first page reveals the no-data text; on page 1 the footer is
                        // hidden either way.
                        if (array.length() == 0) {
                            noDataView.setVisibility(View.VISIBLE);
                        }
                        adapter.setData(array);
                        adapter.setFooterState(false, "");
                    } else {
                        // An empty later page marks the end of the list; a non-empty one is
                        // appended and keeps the loading footer.
                        if (array.length() == 0) {
                            adapter.setFooterState(true, "我是有底线的");
                        } else {
                            adapter.appendData(array);
                            adapter.setFooterState(true, "加载中...");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The failure is reported to the scroll listener and shown in the footer, for page
                // 1 as well.
                super.onFailure(statusCode, headers, throwable, errorResponse);
                scrollListener.onLoadFailed();
                adapter.setFooterState(true, "加载更多失败");
            }
        });
    }
}
