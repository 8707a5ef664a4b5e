/*
 * Loads each URL string of a JSONArray into the avatar image of a recycler_item_avatar row through
 * the RequestManager it is given. Glide ties those loads to the lifecycle of whatever owns that
 * manager.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;

/**
 * The avatars (image URLs) of the friends who cut the price, in a row.
 */
public class BargainAvatarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private JSONArray items;
    private final RequestManager requestManager;

    public BargainAvatarAdapter(JSONArray items, RequestManager requestManager) {
        this.items = items;
        this.requestManager = requestManager;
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
                .inflate(R.layout.recycler_item_avatar, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Glide replaces any load still pending on the same ImageView, so a recycled row ends up
        // showing its new avatar.
        requestManager.load(items.optString(position)).into((ImageView) holder.itemView.findViewById(R.id.avatar));
    }

    @Override
    public int getItemCount() {
        // A null array counts as an empty list, so the row stays empty until setItems is called.
        return items == null ? 0 : items.length();
    }
}
