/*
 * Shows other rooms for the same toy in a horizontal list, above counts of free rooms and of rooms
 * of the same kind. onCreateView builds the views and an empty SimilarAdapter. loadRooms posts the
 * toy id to "rooms/more" and, on success, fills both counts and replaces the adapter items. Item
 * taps are handed to the EventListener given through setOnEventListener. loadRooms writes to the
 * views, so it relies on onCreateView having run first.
 */
package com.evnerex.wawaji_android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.fragments.adapters.SimilarAdapter;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 显示当前房间玩法其他房间
 * <p>
 * Use the {@link SimilarRoomFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SimilarRoomFragment extends BaseFragment {
    /**
     * Optional; while null, item taps are read but go nowhere.
     */
    private EventListener eventListener;
    private SimilarAdapter adapter;
    private TextView freeCountView;         // 空闲房间数
    private TextView similarCountView;      // 同玩法房间数
    private RecyclerView recyclerView;

    public SimilarRoomFragment() {
        // Required empty public constructor
    }

    public static SimilarRoomFragment newInstance() {
        SimilarRoomFragment fragment = new SimilarRoomFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_similar_room, container, false);

        freeCountView = view.findViewById(R.id.free_count);
        similarCountView = view.findViewById(R.id.similar_count);
        recyclerView = view.findViewById(R.id.recycler);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The list starts empty and is filled only when loadRooms gets a response.
        adapter = new SimilarAdapter(new JSONArray(), Glide.with(this));
        recyclerView.setAdapter(adapter);

        setupAdapterListener();

        return view;
    }

    private void setupAdapterListener() {
        adapter.setOnEventListener(new SimilarAdapter.OnEventListener() {
            @Override
            public void onItemClick(JSONObject item) {
                try {
                    // If the item lacks "toyid" or "time_limit_enable", the JSONException is
                    // caught and the listener is not called.
                    String id = item.getString("toyid");
                    if (eventListener != null)
                        eventListener.onEvent(id, item.getString("time_limit_enable"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void loadRooms(String toyid) {
        RequestParams params = new RequestParams();
        params.put("toyid", toyid);
        // The request is asynchronous; the views are updated only in the success callback.
        ApiClient.post("rooms/more", params, new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // Expects data with free_count, same_count and same_rooms. The counts are set
                    // before the array is read, so a response without same_rooms updates the
                    // counts but leaves the old list.
                    JSONObject data = response.getJSONObject("data");
                    String freeCount = data.getString("free_count");
                    String sameCount = data.getString("same_count");
                    freeCountView.setText(freeCount);
                    similarCountView.setText(sameCount);
                    JSONArray array = data.getJSONArray("same_rooms");
                    adapter.setItems(array);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stored only and read on each click, so it can be set before or after the view exists.
     */
    public void setOnEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Receives the tapped room's toyid and its time_limit_enable value, both as strings.
     */
    public interface EventListener {
        void onEvent(String id, String timeLimitEnable);
    }
}
