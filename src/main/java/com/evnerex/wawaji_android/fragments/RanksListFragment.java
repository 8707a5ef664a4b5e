/*
 * Shows a read-only rank list for one rank type. onCreateView picks a layout by type, attaches a
 * RecyclerView with MyRankRecyclerViewAdapter, posts "users/rank" with that type and fills the
 * adapter from the response's "data" array. Tapping a row opens HomepageActivity with that user's
 * uid, name, like value and avatar.
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.fragments.adapters.MyRankRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RanksListFragment extends BaseFragment {

    /**
     * Set from the "ranks_type" argument and used both to choose the layout and as the request's
     * "type" parameter.
     */
    private String ranksType;

    private RankListItemListener itemClickListener;
    private MyRankRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;
    private TextView noDataView;

    public static RanksListFragment newInstance(String type) {
        RanksListFragment fragment = new RanksListFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // Type "2" gets fragment_rank_month and every other type, including null, gets
        // fragment_rank_list. Both layouts must provide R.id.ranks_list and R.id.tv_no_data, since
        // the lookups below use the same ids.
        if ("2".equals(ranksType)) {
            rootView = inflater.inflate(R.layout.fragment_rank_month, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_rank_list, container, false);
        }

        recyclerView = (RecyclerView)rootView.findViewById(R.id.ranks_list);
        // All four extras are read from the row; a missing key throws, the JSONException is
        // caught, and no activity starts.
        itemClickListener = new RankListItemListener() {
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
        adapter = new MyRankRecyclerViewAdapter(Glide.with(this), new JSONArray(),
                itemClickListener);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);


        // The request is made inline on each view creation. An empty data array makes the no-data
        // text visible and is still passed to setItems. On a JSONException the raw body is logged
        // under the tag "ranksList".
        RequestParams params = new RequestParams();
        params.put("type", ranksType);
        ApiClient.post("users/rank", params, new ApiResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, JSONObject body) {
                super.onSuccess(i, headers, body);
                try {
                    JSONArray data = body.getJSONArray("data");
                    if (data.length() == 0) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                    adapter.setItems(data);
                } catch (JSONException e) {
                    Log.e("ranksList", body.toString());
                    e.printStackTrace();
                }
            }
        });

        noDataView = (TextView) rootView.findViewById(R.id.tv_no_data);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the row-click listener reference is cleared; the adapter still holds its own
        // reference.
        itemClickListener = null;
    }

    public interface RankListItemListener {
        void onItemClick(JSONObject item);
    }
}
