/*
 * Lists entry rows from a JSON array, each with an icon, a name and a red dot shown when reddot is
 * 1. A tap passes the row's record to ExtendEventListener if one was set with setOnEventListener.
 * setData swaps the whole array and redraws all rows.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdapter extends RecyclerView.Adapter {
    private JSONArray dataArray;
    private ExtendEventListener listener;
    private RequestManager glide;

    public MyAdapter(JSONArray dataArray, RequestManager glide) {
        this.dataArray = dataArray;
        this.glide = glide;
    }

    public void setData(JSONArray dataArray) {
        this.dataArray = dataArray;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        final View view = inflater.inflate(R.layout.recycler_extend, viewGroup, false);

        return new ExtendViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ExtendViewHolder holder = (ExtendViewHolder) viewHolder;

        try {
            // Stored on the holder so the click handler reads the record bound to this row at
            // click time.
            holder.item = dataArray.getJSONObject(i);

            holder.nameText.setText(holder.item.getString("name"));
            glide.load(holder.item.getString("icon")).into(holder.iconView);

            // Any reddot value other than 1, such as 0 or 2, hides the dot. A missing or
            // non-numeric reddot throws, and the click handler is not set for this bind.
            if (holder.item.getInt("reddot") == 1) {
                holder.redDot.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the dot's space in the layout and hides a dot left by a recycled
                // row.
                holder.redDot.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(holder.item);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array shows no rows.
        return dataArray == null ? 0 : dataArray.length();
    }

    /**
     * Replaces any earlier listener. Passing null stops the callbacks, because the click handler
     * checks for null.
     */
    public void setOnEventListener(ExtendEventListener listener) {
        this.listener = listener;
    }

    public interface ExtendEventListener {
        void onItemClick(JSONObject item);
    }

    static class ExtendViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        JSONObject item;
        ImageView iconView;
        ImageView redDot;
        TextView nameText;

        public ExtendViewHolder(View view) {
            super(view);

            this.itemView = view;
            iconView = view.findViewById(R.id.entry_icon);
            redDot = view.findViewById(R.id.extend_dot);
            nameText = view.findViewById(R.id.entry_text);
        }
    }
}
