/*
 * Shows a two-column grid of rooms of one type from rooms/showlist, and starts a game when an
 * enabled room is tapped. loadRooms sends the type with a refresh flag. The flag is 0 on each
 * onResume, and 1 from pull-to-refresh and from the floating refresh button. A scroll listener
 * reveals the refresh and scroll-to-top buttons as the user scrolls down. Each load that parses
 * jumps back to the top and hides them again. The progress view doubles as a lock, so a tap is
 * ignored while a room request is pending.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.MainActivity;
import com.evnerex.wawaji_android.fragments.adapters.MyRoomRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.evnerex.wawaji_android.views.CustomToast;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomsListFragment extends BaseFragment {
    private OnRoomClickListener listener;
    private RecyclerView roomList;
    private SwipeRefreshLayout refreshLayout;
    private MyRoomRecyclerViewAdapter roomAdapter;
    private ConstraintLayout noDataLayout;
    private View progressWrapper;
    /**
     * Taken from the "rooms_type" argument and sent as the type of every list request.
     */
    private String roomsType;
    private boolean firstLoad = true;
    private LinearLayout refreshWrapper;
    private LinearLayout scrollToTopWrapper;

    public RoomsListFragment() {
    }
    public static RoomsListFragment newInstance(String roomsType) {
        RoomsListFragment fragment = new RoomsListFragment();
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
        View view = inflater.inflate(R.layout.fragment_room_list, container, false);
        roomList = view.findViewById(R.id.room_list);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshWrapper = view.findViewById(R.id.refresh_wrapper);
        scrollToTopWrapper = view.findViewById(R.id.scroll_to_top_wrapper);
        noDataLayout = view.findViewById(R.id.hall_no_data);
        progressWrapper = view.findViewById(R.id.progress_wrapper);

        refreshWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating refresh button asks with refresh=1, like pull-to-refresh.
                loadRooms(1);
            }
        });

        scrollToTopWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roomList.smoothScrollToPosition(0);
            }
        });

        listener = new OnRoomClickListener() {
            @Override
            public void onItemClick(JSONObject room) {
                try {
                    // A room whose enable is "0" is refused with a maintenance toast. Any other
                    // value goes on, and a missing key throws and is caught below.
                    String enabled = room.getString("enable");
                    if (enabled.equals("0")) {
                        CustomToast.makeText(getContext(), "维护中，请稍后", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A visible progress view means a room request is already pending. Both the
                    // success and failure paths hide it again.
                    if (progressWrapper.getVisibility() == View.VISIBLE) return;
                    progressWrapper.setVisibility(View.VISIBLE);
                    RequestParams params = new RequestParams();
                    String roomid = room.getString("roomid");
                    params.put("roomid", roomid);
                    ApiClient.post("rooms/getinfo", params, new ApiResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // The room data is handed to MainActivity.startGame before the
                                // progress view is hidden.
                                MainActivity.startGame(data);
                                progressWrapper.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressWrapper.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                            super.onFailure(statusCode, headers, throwable, response);
                            progressWrapper.setVisibility(View.GONE);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        roomList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        roomAdapter = new MyRoomRecyclerViewAdapter(Glide.with(this), new JSONArray(), listener);
        roomList.setAdapter(roomAdapter);
        roomList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Checked only when scrolling stops. With 30 rooms, refresh appears once the first
                // visible index passes (int)(9.9) = 9. Scroll-to-top also appears once it passes
                // (int)(20.1) = 20. At index 9 or less, both are hidden.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                    int totalItems = roomAdapter.getItemCount();
                    LogUtils.logError(RoomsListFragment.class.getSimpleName(), "total:" + totalItems + "  first:" + firstVisibleIndex);
                    if (firstVisibleIndex > (int) (totalItems * 0.33)) {
                        refreshWrapper.setVisibility(View.VISIBLE);
                        if (firstVisibleIndex > (int) (totalItems * 0.67)) {
                            scrollToTopWrapper.setVisibility(View.VISIBLE);
                        } else {
                            scrollToTopWrapper.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        hideRefreshButtons();
                    }
                }
            }
        });
        setupRefresh();
        return view;
    }

    /**
     * Pull-to-refresh requests with refresh=1. The spinner is stopped in both the success and
     * failure paths of loadRooms.
     */
    private void setupRefresh() {
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                loadRooms(1);
            }
        });
    }

    private void hideRefreshButtons() {
        refreshWrapper.setVisibility(View.INVISIBLE);
        scrollToTopWrapper.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads with refresh=0 each time the fragment resumes, including the first display after
        // onCreateView.
        loadRooms(0);
    }

    /**
     * Replaces the grid's items with the response's data array. An empty array shows the no-data
     * layout. A response without a data array keeps the old items and logs the response.
     */
    private void loadRooms(int refresh) {
        LogUtils.logError(RoomsListFragment.class.getSimpleName(), "request=" + refresh);
        RequestParams params = new RequestParams();
        params.put("type", roomsType);
        params.put("refresh", refresh);
        ApiClient.post("rooms/showlist", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray data = response.getJSONArray("data");
                    if (data.length() <= 0) {
                        noDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        noDataLayout.setVisibility(View.GONE);
                    }
                    roomAdapter.setItems(data);
                    // New items send the list back to the top, so the floating buttons are hidden
                    // to match.
                    roomList.scrollToPosition(0);
                    hideRefreshButtons();
                } catch (JSONException e) {
                    LogUtils.logError("roomsList", response.toString());
                    e.printStackTrace();
                } finally {
                    // Runs in finally so the spinner also stops when the response fails to parse.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                super.onFailure(statusCode, headers, throwable, response);
                // A failed request only stops the spinner; the current items stay.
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
        listener = null;
    }

    public interface OnRoomClickListener {
        void onItemClick(JSONObject room);
    }
}
