/*
 * Shows a two-column grid of trains for one room type, fetched by posting to "trains/showlist".
 * onResume loads the list with refresh 0, and the pull-to-refresh gesture and the floating refresh
 * button load it with refresh 1. Each successful response replaces the adapter's items, toggles
 * the no-data layout, scrolls back to the top and hides the floating buttons. A scroll listener
 * shows those buttons again as the user moves down the list. Tapping a train starts
 * TrainGameActivity with that train's id and cost.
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
import com.evnerex.wawaji_android.fragments.adapters.TrainsRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainsListFragment extends BaseFragment {

    /**
     * Sent as the "type" parameter on every load; it stays null when the fragment has no
     * arguments.
     */
    private String roomsType;
    private TrainsRecyclerViewAdapter adapter;

    private TrainClickListener trainClickListener;
    private ConstraintLayout noDataLayout;

    private RecyclerView roomList;
    private SwipeRefreshLayout refreshLayout;

    private LinearLayout refreshWrapper, scrollToTopWrapper;
    private View progressWrapper;

    /**
     * Set to true here and not read or changed anywhere in this class.
     */
    private boolean firstLoad = true;

    public TrainsListFragment() {
        // Required empty public constructor
    }

    public static TrainsListFragment newInstance(String roomsType) {
        TrainsListFragment fragment = new TrainsListFragment();
        Bundle args = new Bundle();
        args.putString("rooms_type", roomsType);
        fragment.setArguments(args);
        return fragment;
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
        View v = inflater.inflate(R.layout.fragment_room_list, container, false);

        roomList = v.findViewById(R.id.room_list);
        refreshLayout = v.findViewById(R.id.refresh_layout);
        refreshWrapper = v.findViewById(R.id.refresh_wrapper);
        scrollToTopWrapper = v.findViewById(R.id.scroll_to_top_wrapper);
        noDataLayout = v.findViewById(R.id.hall_no_data);
        progressWrapper = v.findViewById(R.id.progress_wrapper);

        refreshWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTrains(1);
            }
        });

        scrollToTopWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomList.smoothScrollToPosition(0);
            }
        });

        trainClickListener = new TrainClickListener() {
            @Override
            public void onTrainClick(JSONObject model) {
                // A visible progress view makes further taps return early; the view is shown
                // before the activity starts and hidden once startActivity has been called.
                if (progressWrapper.getVisibility() == View.VISIBLE) {
                    return;
                }
                progressWrapper.setVisibility(View.VISIBLE);
                try {
                    Intent intent = new Intent(getContext(), TrainGameActivity.class);
                    // Both "trainid" and "cost" must be present; if either is missing, the
                    // exception is printed and no activity starts.
                    intent.putExtra("trainid", model.getString("trainid"));
                    intent.putExtra("cost", model.getString("cost"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                progressWrapper.setVisibility(View.GONE);
            }
        };
        roomList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // The adapter starts with an empty array and receives its items from loadTrains.
        adapter = new TrainsRecyclerViewAdapter(Glide.with(this), new JSONArray(),
                trainClickListener);
        roomList.setAdapter(adapter);

        roomList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Button visibility is only recomputed when scrolling stops, not on every scrolled
                // frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager linearLayoutManager =
                            (GridLayoutManager) recyclerView.getLayoutManager();
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    int totalItem = adapter.getItemCount();
                    LogUtils.logError(TrainsListFragment.class.getSimpleName(),
                            "total:" + totalItem + "  first:" + firstVisibleItem);
                    // Thresholds are fractions of the item count: with 30 items, a first visible
                    // position of 10 or more (above 9.9) shows the refresh button, and 21 or more
                    // (above 20.1) also shows scroll-to-top. An empty list reports position -1,
                    // which is never above 0, so both buttons are hidden.
                    if (firstVisibleItem > totalItem * 0.33) {
                        refreshWrapper.setVisibility(View.VISIBLE);
                        if (firstVisibleItem > totalItem * 0.67) {
                            scrollToTopWrapper.setVisibility(View.VISIBLE);
                        } else {
                            scrollToTopWrapper.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        hideButtons();
                    }
                }
            }
        });

        setupRefresh();

        return v;
    }

    private void setupRefresh() {
        refreshLayout.setColorSchemeResources(R.color.colorAccent);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared by loadTrains' success handler, in its finally block, or
                // by its failure handler.
                refreshLayout.setRefreshing(true);
                loadTrains(1);
            }
        });
    }

    private void hideButtons() {
        refreshWrapper.setVisibility(View.INVISIBLE);
        scrollToTopWrapper.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        // The list reloads every time the fragment resumes, including on return from the game
        // screen, and passes refresh 0 rather than 1.
        super.onResume();
        loadTrains(0);
    }

    /**
     * isRefresh is sent unchanged as the "refresh" parameter: 0 from onResume, 1 from the refresh
     * button and the pull gesture.
     */
    private void loadTrains(int isRefresh) {
        RequestParams params = new RequestParams();
        params.put("type", roomsType);
        params.put("refresh", isRefresh);

        ApiClient.post("trains/showlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray trains = response.getJSONArray("data");
                    // An empty array shows the no-data layout, and the adapter still receives the
                    // empty list. A list with trains hides it again.
                    if (trains.length() <= 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }
                    adapter.setItems(trains);
                    // The new list is shown from its first item, so the floating buttons are
                    // hidden to match that position.
                    roomList.scrollToPosition(0);
                    hideButtons();
                } catch (JSONException e) {
                    // A response without a "data" array is logged in full, and the current list
                    // and no-data state stay as they are.
                    LogUtils.logError("roomsList", response.toString());
                    e.printStackTrace();
                } finally {
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject
                    errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // On failure only the spinner is cleared; the grid and the no-data layout keep
                // their previous state.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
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
        trainClickListener = null;
    }

    public interface TrainClickListener {
        void onTrainClick(JSONObject model);
    }
}
