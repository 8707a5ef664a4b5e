/*
 * Shows a ranking list in a RecyclerView backed by LimitRankAdapter, with a "no data" label over
 * it. The rows arrive from outside through setData, which may be called before or after the view
 * exists. Tapping a row opens HomepageActivity for that row's "uid".
 */
package com.evnerex.wawaji_android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.fragments.adapters.LimitRankAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LimitRankFragment extends BaseFragment {
    private LimitRankAdapter adapter;
    private View emptyView;

    public static LimitRankFragment newInstance() {
        LimitRankFragment fragment = new LimitRankFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_catchlog_list, container, false);
        // Set the adapter
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts with an empty array, so the list shows no rows until setData supplies
        // some.
        adapter = new LimitRankAdapter(new JSONArray(), Glide.with(this));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.tv_no_data);
        // The label starts visible because the adapter starts empty; setData hides it once rows
        // arrive.
        emptyView.setVisibility(View.VISIBLE);

        adapter.setOnEventListener(new LimitRankAdapter.LimitRankEventListener() {
            @Override
            public void onItemClick(JSONObject jsonObject) {
                try {
                    // If the row has no "uid", getString throws, so nothing opens and only the
                    // stack trace is printed.
                    String uid = jsonObject.getString("uid");
                    Intent intent = new Intent(getActivity(), HomepageActivity.class);
                    intent.putExtra("uid", uid);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Before onCreateView has run, both adapter and emptyView are null, so the ranks are not
     * stored and the call has no effect.
     */
    public void setData(JSONArray ranks) {
        if (adapter != null) {
            adapter.setData(ranks);
        }

        if (emptyView == null) {
            return;
        }
        // Null and empty arrays both show the label. INVISIBLE, unlike GONE, keeps the label's
        // space in the layout.
        if (ranks == null || ranks.length() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
        } else {
            this.emptyView.setVisibility(View.INVISIBLE);
        }
    }
}
