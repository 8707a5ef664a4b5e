/*
 * Shows a room's catch log from a JSON array string given at creation, and opens a user's homepage
 * when a row is tapped. onCreate parses the "list_data" argument once. onCreateView builds the
 * list and shows the no-data view when the array is absent, unparsable or empty. setCatchLogs
 * later swaps in a new array and updates the adapter and that view, so it needs onCreateView to
 * have run first.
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
import com.evnerex.wawaji_android.fragments.adapters.MyCatchLogRecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomCatchLogFragment extends BaseFragment {

    private OnCatchLogItemClickListener listener;
    private MyCatchLogRecyclerViewAdapter catchLogAdapter;
    private JSONArray catchLogs;
    private View noDataView;

    public RoomCatchLogFragment() {
    }

    public static RoomCatchLogFragment newInstance(String catchLogData) {
        RoomCatchLogFragment fragment = new RoomCatchLogFragment();
        Bundle args = new Bundle();
        args.putString("list_data", catchLogData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String catchLogData = getArguments().getString("list_data");
            try {
                // A malformed string leaves catchLogs null, which the view shows as no data.
                catchLogs = new JSONArray(catchLogData);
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
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);

        // Each row's object must carry uid and a user object with name and avatar. Any missing key
        // throws before startActivity, so the tap opens nothing.
        listener = new OnCatchLogItemClickListener() {
            @Override
            public void onItemClick(JSONObject user) {
                try {
                    String uid = user.getString("uid");
                    Intent intent = new Intent(getActivity(), HomepageActivity.class);
                    intent.putExtra("uid", uid);
                    intent.putExtra("name", user.getJSONObject("user").getString("name"));
                    intent.putExtra("avatar", user.getJSONObject("user").getString("avatar"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // The adapter receives catchLogs as it stands, which may be null.
        catchLogAdapter = new MyCatchLogRecyclerViewAdapter(Glide.with(this),
                catchLogs, listener);
        recyclerView.setAdapter(catchLogAdapter);

        noDataView = view.findViewById(R.id.tv_no_data);
        if (catchLogs == null || catchLogs.length() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * A null or empty array is accepted and switches the no-data view on.
     */
    public void setCatchLogs(JSONArray logs) {
        catchLogs = logs;
        catchLogAdapter.setLogs(catchLogs);
        if (catchLogs != null && catchLogs.length() != 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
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

    public interface OnCatchLogItemClickListener {
        void onItemClick(JSONObject user);
    }
}
