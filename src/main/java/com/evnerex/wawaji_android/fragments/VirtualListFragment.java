/*
 * Lists virtual games using VTListFragment's grid, scroll buttons, pull-to-refresh and empty view.
 * Only two parts are replaced: setupAdapter sets a tap handler that opens TrainGameActivity with
 * the item's trainid and cost, and loadData asks "virtual/showlist" instead of the train list.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.activities.TrainGameActivity;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.fragments.adapters.TrainsRecyclerViewAdapter;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualListFragment extends VTListFragment {

    public VirtualListFragment() {
        // Required empty public constructor
    }

    /**
     * Passes rooms_type the same way as the parent, which reads it in onCreate as the request
     * type.
     */
    public static VirtualListFragment newInstance(String roomsType) {
        Bundle args = new Bundle();
        args.putString("rooms_type", roomsType);
        VirtualListFragment fragment = new VirtualListFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void setupAdapter() {
        // Called by the parent's onCreateView after recyclerView is bound, so adapter and listener
        // exist before the scroll listener and loadData use them.
        itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JSONObject item) {
                // Taps made while the progress view is visible are ignored.
                if (progressWrapper.getVisibility() == View.VISIBLE)
                    return;
                progressWrapper.setVisibility(View.VISIBLE);

                try {
                    // 虚拟游戏界面
                    Intent intent = new Intent(getContext(), TrainGameActivity.class);
                    // A missing "trainid" or "cost" throws, is caught, and nothing is launched.
                    intent.putExtra("trainid", item.getString("trainid"));
                    intent.putExtra("cost", item.getString("cost"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressWrapper.setVisibility(View.GONE);
            }
        };

        // The adapter gets the listener object through this method reference as it is now.
        adapter = new TrainsRecyclerViewAdapter(Glide.with(this), new JSONArray(), itemClickListener::onItemClick);
        recyclerView.setAdapter(adapter);
    }

    // type:1,更新;0,不更新
    @Override
    protected void loadData(int type) {
        RequestParams requestParams = new RequestParams();
        requestParams.put("type", roomsType);
        requestParams.put("refresh", type);
        // Same request and response handling as the parent, but posted to the virtual list
        // endpoint with type and refresh flags.
        ApiClient.post("virtual/showlist", requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);

                try {
                    JSONArray array = res.getJSONArray("data");
                    // Shows the empty layout for a zero-length array and still hands it to the
                    // adapter so old items are cleared.
                    if (array.length() <= 0)
                        noDataLayout.setVisibility(View.VISIBLE);
                    else
                        noDataLayout.setVisibility(View.GONE);
                    adapter.setItems(array);
                    recyclerView.scrollToPosition(0);
                    // Jumps to the top and hides both floating buttons, since the old scroll
                    // position no longer applies.
                    hideFloatingButtons();
                } catch (JSONException e) {
                    LogUtils.logInfo("roomsList", res.toString());
                    e.printStackTrace();
                } finally {
                    // Stops the spinner whether parsing succeeded or threw.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request only stops the spinner; the current items stay.
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });
    }
}
