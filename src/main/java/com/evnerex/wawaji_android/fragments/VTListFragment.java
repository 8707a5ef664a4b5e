/*
 * Shows a two-column grid of trains from "trains/showlist". It has pull-to-refresh, a refresh
 * button and a scroll-to-top button that appear based on scroll position, and an empty-state
 * layout. onCreate reads rooms_type. onCreateView binds the views, calls the overridable
 * setupAdapter, adds the scroll listener and calls setupRefresh. onResume calls loadData(0), and
 * each refresh action calls loadData(1). Subclasses override setupAdapter and loadData to change
 * the tap target or the endpoint, and share the protected fields.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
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

public class VTListFragment extends BaseFragment {
    /**
     * Shown while a tap is being handled and used as a busy flag, so taps are ignored while it is
     * visible.
     */
    protected View progressWrapper;
    protected String roomsType;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected TrainsRecyclerViewAdapter adapter;
    protected LinearLayout refreshWrapper;          // 刷新按钮
    protected LinearLayout scrollToTopWrapper;      // 滚动到顶端按钮
    protected ItemClickListener itemClickListener;
    protected ConstraintLayout noDataLayout;
    protected boolean autoRefresh = true;

    public interface ItemClickListener {
        void onItemClick(JSONObject item);
    }

    public VTListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            roomsType = getArguments().getString("rooms_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_room_list, container, false);
        recyclerView = view.findViewById(R.id.room_list);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshWrapper = view.findViewById(R.id.refresh_wrapper);
        scrollToTopWrapper = view.findViewById(R.id.scroll_to_top_wrapper);
        noDataLayout = view.findViewById(R.id.hall_no_data);
        progressWrapper = view.findViewById(R.id.progress_wrapper);

        // 右下角开始更新按钮
        refreshWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1：表示刷新
                loadData(1);
            }
        });
        // 右下角滚动到顶部按钮
        scrollToTopWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        // 设置网格布局
        int spanCount = 2;
        GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
        recyclerView.setLayoutManager(manager);
        // Must run after recyclerView is bound and before the scroll listener, which reads
        // adapter.
        setupAdapter();

        // 监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    // Buttons change only when scrolling stops. Example with 30 items: the
                    // thresholds are (int)9.9 = 9 and (int)20.1 = 20. At a first visible position
                    // of 10, only the refresh button shows; at 21, both show; at 9 or less, both
                    // are hidden.
                    int firstVis = gridLayoutManager.findFirstVisibleItemPosition();
                    int itemCount = adapter.getItemCount();
                    LogUtils.logInfo(VTListFragment.class.getSimpleName(), "total:" + itemCount + "  first:" + firstVis);
                    if (firstVis > (int) (itemCount * .33)) {   // 滚动过当前列表1/3
                        refreshWrapper.setVisibility(View.VISIBLE);

                        if (firstVis > (int) (itemCount * .67)) {   // 如果当前看到的是底部2/3位置了，显示滚动到顶部按钮
                            scrollToTopWrapper.setVisibility(View.VISIBLE);
                        } else {
                            scrollToTopWrapper.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        hideFloatingButtons();
                    }
                }
            }
        });

        // 下拉刷新
        setupRefresh();

        return view;
    }

    /**
     * 重写
     */
    protected void setupAdapter() {
        itemClickListener = new ItemClickListener() {
            @Override
            public void onItemClick(JSONObject item) {
                // A second tap while the progress view is visible is dropped.
                if (progressWrapper.getVisibility() == View.VISIBLE)
                    return;
                progressWrapper.setVisibility(View.VISIBLE);

                try {
                    // 进入游戏
                    Intent intent = new Intent(getContext(), TrainGameActivity.class);
                    // An item missing "trainid" or "cost" throws, is caught, and starts no game.
                    intent.putExtra("trainid", item.getString("trainid"));
                    intent.putExtra("cost", item.getString("cost"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressWrapper.setVisibility(View.GONE);
            }
        };
        // The method reference captures the listener object now, so nulling the field later does
        // not change what the adapter calls.
        adapter = new TrainsRecyclerViewAdapter(Glide.with(this), new JSONArray(), itemClickListener::onItemClick);
        recyclerView.setAdapter(adapter);
    }

    // 下拉刷新
    private void setupRefresh() {
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing until loadData's callback turns it off.
                refreshLayout.setRefreshing(true);
                // 1：表示刷新
                loadData(1);
            }
        });
    }

    /**
     * 隐藏悬浮按钮
     */
    protected void hideFloatingButtons() {
        refreshWrapper.setVisibility(View.INVISIBLE);
        scrollToTopWrapper.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // 0：表示不需要刷新
        loadData(0);
    }

    // type:1,更新;0,不更新
    protected void loadData(int type) {
        RequestParams requestParams = new RequestParams();
        // roomsType is null when the fragment was created without arguments.
        requestParams.put("type", roomsType);
        requestParams.put("refresh", type);
        ApiClient.post("trains/showlist", requestParams, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                super.onSuccess(statusCode, headers, res);

                try {
                    JSONArray array = res.getJSONArray("data");
                    // An empty array shows the no-data layout but is still given to the adapter,
                    // so old items are cleared.
                    if (array.length() <= 0)
                        noDataLayout.setVisibility(View.VISIBLE);
                    else
                        noDataLayout.setVisibility(View.GONE);
                    adapter.setItems(array);
                    // After the items are replaced, the list jumps to the top and both buttons are
                    // hidden to match the reset position.
                    recyclerView.scrollToPosition(0);
                    hideFloatingButtons();
                } catch (JSONException e) {
                    LogUtils.logInfo("roomsList", res.toString());
                    e.printStackTrace();
                } finally {
                    // Runs after both a good parse and a JSONException, so the spinner always
                    // stops on a successful response.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request also stops the spinner, and the old items stay.
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the field on detach; the adapter keeps the listener object it captured.
        itemClickListener = null;
    }
}
