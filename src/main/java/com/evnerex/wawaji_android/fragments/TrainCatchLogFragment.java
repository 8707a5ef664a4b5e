/*
 * Shows a list of catch log entries that arrives as a JSON array string in the arguments. onCreate
 * parses the string, and onCreateView hands the array to the adapter along with a Glide request
 * manager and a click listener that opens HomepageActivity for the tapped entry's user. An
 * empty-state view is shown whenever the list is null or has no entries. updateLogs replaces the
 * list later and relies on the adapter and the empty view that onCreateView creates.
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

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.HomepageActivity;
import com.evnerex.wawaji_android.fragments.adapters.TrainCatchLogRecyclerViewAdapter;
import com.evnerex.wawaji_android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainCatchLogFragment extends BaseFragment {
    private TrainCatchLogRecyclerViewAdapter adapter;
    private JSONArray logs;

    private UserClickListener userClickListener;

    private View emptyView;

    public TrainCatchLogFragment() {
        // Required empty public constructor
    }

    public static TrainCatchLogFragment newInstance(String logs) {
        TrainCatchLogFragment fragment = new TrainCatchLogFragment();
        Bundle args = new Bundle();
        args.putString("list_data", logs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                // When the string is not valid JSON, the exception is printed and logs stays null,
                // so the empty-state view is shown.
                logs = new JSONArray(getArguments().getString("list_data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catchlog_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        userClickListener = new UserClickListener() {
            @Override
            public void onItemClick(JSONObject item) {
                try {
                    String uid = item.getString("uid");
                    Intent intent = new Intent(getActivity(), HomepageActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("name", item.getJSONObject("user").getString("name"));
                    intent.putExtra("avatar", item.getJSONObject("user").getString("avatar"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        adapter = new TrainCatchLogRecyclerViewAdapter(Glide.with(this),
                logs, userClickListener);
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(R.id.tv_no_data);
        // A null or zero-length array shows the "no data" text over the list.
        if (logs != null && logs.length() != 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Must be called after onCreateView; it passes the new array to the adapter and applies the
     * same empty-state rule as onCreateView.
     */
    public void updateLogs(JSONArray logs) {
        this.logs = logs;
        adapter.setItems(logs);
        LogUtils.logError(TrainCatchLogFragment.class.getSimpleName(),"update");
        if (logs != null && logs.length() != 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        userClickListener = null;
    }

    public interface UserClickListener {
        void onItemClick(JSONObject model);
    }
}
