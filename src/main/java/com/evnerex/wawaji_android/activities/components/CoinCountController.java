/*
 * Keeps the catch totals of finished runs in a list shown through an inner RecyclerView adapter,
 * newest at index 0. addRecord is the only entry point: it inserts the total and then, if a
 * listener is set, tells it to clear the live count, reports whether the run caught anything and
 * asks the server for the new balance. Every row draws the current user's stored avatar and calls
 * back onStartGame when tapped. Records added before setOnEventListener update only the list.
 */
package com.evnerex.wawaji_android.activities.components;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.ApiClient;
import com.evnerex.wawaji_android.utils.ApiResponseHandler;
import com.evnerex.wawaji_android.utils.PreferenceHelper;
import com.loopj.android.http.RequestParams;
import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The records of finished time-limit runs, newest first, each with the user's avatar and the
 * run's catches. Recording a run clears the catch count, tells whether anything was caught, and
 * fetches the balance the run left; tapping a record starts another run.
 */
public class CoinCountController {
    private final Context context;
    private final RequestManager requestManager;
    /**
     * Catch totals, one per finished run; index 0 is the newest and matches adapter position 0.
     */
    private final List<Integer> counts = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private CoinCountListener listener;

    public interface CoinCountListener {
        void onCoinChanged(String coinCount);

        void onStartGame();

        void onCountCleared();

        void onResult(boolean equals);
    }

    public CoinCountController(Context context, RecyclerView recyclerView, RequestManager requestManager) {
        this.context = context;
        this.requestManager = requestManager;
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_item_coin_count, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // The user info is read from preferences on every bind, so all rows show the
                // user's present avatar; with no stored info the image is left untouched.
                JSONObject userInfo = PreferenceHelper.getJson(CoinCountController.this.context, "current_user_info");
                if (userInfo != null) {
                    CoinCountController.this.requestManager.load(userInfo.optString("avatar"))
                            .into((ImageView) holder.itemView.findViewById(R.id.thumbnail));
                }
                ((TextView) holder.itemView.findViewById(R.id.count)).setText("抓中" + counts.get(position) + "次");
                // A fresh click listener is set on every bind and reads the listener field at tap
                // time, so a listener set later still receives taps.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onStartGame();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return counts.size();
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    public void addRecord(String playId, int count) {
        // Inserting at index 0 keeps the newest first: runs with 2 and then 0 catches give the
        // list [0, 2].
        counts.add(0, count);
        adapter.notifyDataSetChanged();
        // Without a listener nothing beyond the list changes: no count clear, no result and no
        // balance request.
        if (listener == null) {
            return;
        }
        listener.onCountCleared();
        // Any catch counts as a win: a total of 1 reports true and a total of 0 reports false.
        listener.onResult(count > 0);
        // The request carries no parameters. The balance comes back in data.coin and is passed on
        // as text, and a reply without those keys is only logged.
        ApiClient.post("users/coin", new RequestParams(), new ApiResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    listener.onCoinChanged(response.getJSONObject("data").getString("coin"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setOnEventListener(CoinCountListener listener) {
        this.listener = listener;
    }
}
