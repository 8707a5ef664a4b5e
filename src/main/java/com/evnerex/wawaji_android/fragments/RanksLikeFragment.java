/*
 * Shows a rank list whose rows can be liked. onCreateView sets up a RecyclerView with
 * MyRankLikeRecyclerViewAdapter and posts "users/rank" with the type from the arguments, filling
 * the adapter from the response's "data" array. A row click opens HomepageActivity for that user.
 * A like click posts "likes/do" or "likes/undo" depending on the row's "like" value and updates
 * the adapter when the server reports success. The fragment is also registered on the default
 * EventBus from onCreate to onDestroy, so a LikeChangedEvent updates the same adapter.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.events.LikeChangedEvent;
import com.evnerex.wawaji_android.fragments.adapters.MyRankLikeRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.LogUtils;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RanksLikeFragment extends BaseFragment {

    /**
     * Set from the "ranks_type" argument written by newInstance and sent as the "type" request
     * parameter; it stays null if there are no arguments.
     */
    private String ranksType;

    private RankLikeItemListener itemClickListener;
    private LikeClickListener likeListener;
    /**
     * Created in onCreateView with an empty JSONArray and filled later by setItems; the network
     * callbacks and onEvent both update it.
     */
    private MyRankLikeRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;
    private TextView noDataView;

    public static RanksLikeFragment newInstance(String type) {
        RanksLikeFragment fragment = new RanksLikeFragment();
        Bundle args = new Bundle();
        args.putString("ranks_type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ranksType = getArguments().getString("ranks_type");
        }
        // Registration follows onCreate/onDestroy rather than the view, while onEvent needs
        // adapter, which exists only once onCreateView has run.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so the adapter is updated directly with the event's uid and
     * liked values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LikeChangedEvent actionEvent) {
        adapter.updateLike(actionEvent.uid, actionEvent.liked);
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rank_like_list, container, false);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.ranks_list);
        // Every extra comes from the clicked row. If uid, name, like or avatar is missing,
        // getString or getInt throws, the JSONException is caught and no activity starts.
        itemClickListener = new RankLikeItemListener() {
            @Override
            public void onItemClick(JSONObject item) {
                try {
                    String uid = item.getString("uid");
                    Intent homePageIntent = new Intent(getActivity(), HomepageActivity.class);
                    homePageIntent.putExtra("uid", uid);
                    homePageIntent.putExtra("name", item.getString("name"));
                    homePageIntent.putExtra("like", item.getInt("like"));
                    homePageIntent.putExtra("avatar", item.getString("avatar"));
                    startActivity(homePageIntent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        likeListener = new LikeClickListener() {
            @Override
            public void onLikeClick(JSONObject item) {
                toggleLike(item);
            }
        };
        // Glide.with(this) ties image loading to this fragment's lifecycle.
        adapter = new MyRankLikeRecyclerViewAdapter(Glide.with(this), new JSONArray(),
                itemClickListener, likeListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        noDataView = (TextView)rootView.findViewById(R.id.tv_no_data);

        // The list is requested again every time the view is created.
        loadRankList();

        return rootView;
    }

    /**
     * Picks the endpoint from the row's current "like" value: 0 posts likes/do and marks the row
     * liked, 1 posts likes/undo and clears it, and any other value sends nothing. For example,
     * like=0 for uid "42" posts likes/do with like_uid=42, and a response whose data.result is 1
     * leads to adapter.updateLike("42", true).
     */
    private void toggleLike(JSONObject item) {
        try {
            RequestParams params = new RequestParams();
            // final so the anonymous response handlers below can use it.
            final String uid = item.getString("uid");
            params.put("like_uid", uid);

            int likeStatus = item.getInt("like");

            if (likeStatus == 0) {
                ApiClient.post("likes/do", params, new ApiResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject body) {
                        super.onSuccess(i, headers, body);
                        try {
                            JSONObject data = body.getJSONObject("data");
                            // Only result == 1 counts as success; any other result, or a body
                            // without data.result, leaves the row unchanged.
                            if (data.getInt("result") == 1) {
                                adapter.updateLike(uid, true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else if (likeStatus == 1) {
                ApiClient.post("likes/undo", params, new ApiResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject body) {
                        super.onSuccess(i, headers, body);
                        try {
                            JSONObject data = body.getJSONObject("data");
                            if (data.getInt("result") == 1) {
                                adapter.updateLike(uid, false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the rank request for ranksType. On success an empty data array makes the no-data text
     * visible, and the array is passed to setItems either way. A body without a data array is only
     * printed.
     */
    private void loadRankList() {
        RequestParams params = new RequestParams();
        params.put("type", ranksType);
        ApiClient.post("users/rank", params, new ApiResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject body) {
                super.onSuccess(i, headers, body);
                try {
                    // Logs the whole response body at error level under this class's simple name.
                    LogUtils.logError(RanksLikeFragment.class.getSimpleName(),
                            body.toString());
                    JSONArray data = body.getJSONArray("data");
                    if (data.length() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                    adapter.setItems(data);
                } catch (JSONException e) {
                    e.printStackTrace();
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
        // Drops the row-click listener when the fragment leaves its host; likeListener is kept.
        itemClickListener = null;
    }

    public interface RankLikeItemListener {
        void onItemClick(JSONObject item);
    }

    public interface LikeClickListener {
        void onLikeClick(JSONObject item);
    }
}
