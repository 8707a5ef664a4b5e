/*
 * Binds a JSONArray of cut records to plain recycler_item_bargain rows through an anonymous
 * ViewHolder, looking up the name and price views again on each bind. setItems swaps the array and
 * redraws the whole list.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The friends who cut the price: one row per element {name, price} of orders/cutinfo's detail.
 */
public class BargainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private JSONArray items;

    public BargainAdapter(JSONArray items) {
        this.items = items;
    }

    /**
     * Replaces the whole array and redraws every row; no per-item change notices are sent.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_bargain, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each element is read as an object; optString turns a missing name or price into empty
        // text rather than throwing.
        JSONObject item = items.optJSONObject(position);
        ((TextView) holder.itemView.findViewById(R.id.name)).setText(item.optString("name"));
        ((TextView) holder.itemView.findViewById(R.id.price)).setText("砍掉" + item.optString("price") + "元");
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list, so the adapter can be built before any data
        // arrives.
        return items == null ? 0 : items.length();
    }
}
