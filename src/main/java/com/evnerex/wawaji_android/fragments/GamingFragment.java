/*
 * Shows a horizontal row of popular rooms for a given room id, fetched from "rooms/more" when the
 * host calls loadPopularRooms. Clicking a room passes its "toyid" and "time_limit_enable" strings
 * to the host's listener. The adapter is created in onCreateView, so loadPopularRooms needs the
 * view to exist first, because its response writes into that adapter.
 */
package com.evnerex.wawaji_android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.RequestParams;
import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.fragments.adapters.GamingAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamingFragment extends BaseFragment {
    /**
     * Null until onCreateView runs; loadPopularRooms' success handler calls into it.
     */
    private GamingAdapter adapter;
    private OnRoomSelectListener listener;

    public static GamingFragment newInstance() {
        GamingFragment fragment = new GamingFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gaming, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Horizontal orientation makes the rooms scroll sideways in one row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty and shows nothing until loadPopularRooms gets a response.
        adapter = new GamingAdapter(new JSONArray(), Glide.with(this));
        recyclerView.setAdapter(adapter);
        setupAdapterListener();

        return rootView;
    }

    private void setupAdapterListener() {
        adapter.setOnEventListener(new GamingAdapter.GamingEventListener() {
            @Override
            public void onItemClick(JSONObject item) {
                try {
                    // "toyid" is read before the listener check, so an item without it throws and
                    // nothing is forwarded.
                    String roomId = item.getString("toyid");
                    if (listener != null) {
                        listener.onRoomSelected(roomId, item.getString("time_limit_enable"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each successful response replaces the adapter's whole data with "popular_rooms"; a response
     * without "data" or "popular_rooms" throws, and the old rows stay.
     */
    public void loadPopularRooms(String roomId) {
        RequestParams params = new RequestParams();
        params.put("toyid", roomId);
        ApiClient.post("rooms/more", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    JSONArray rooms = response.getJSONObject("data").getJSONArray("popular_rooms");
                    adapter.setData(rooms);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnEventListener(OnRoomSelectListener listener) {
        this.listener = listener;
    }

    public interface OnRoomSelectListener {
        /**
         * timeLimitEnable is passed as the raw string from the item, not parsed into a boolean.
         */
        void onRoomSelected(String roomId, String timeLimitEnable);
    }
}
