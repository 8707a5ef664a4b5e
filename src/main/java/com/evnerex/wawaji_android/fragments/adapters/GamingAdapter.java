/*
 * Lists entries from a JSON array as rows, each with a rounded thumbnail and a name. A tapped
 * row's record goes to a GamingEventListener. The listener is optional and is set after
 * construction with setOnEventListener, and taps do nothing until it is set. setData swaps the
 * whole array and redraws every row.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamingAdapter extends RecyclerView.Adapter {
    private JSONArray dataArray;
    private GamingEventListener listener;
    private RequestManager glide;

    public GamingAdapter(JSONArray data, RequestManager glide) {
        this.dataArray = data;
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
        final View view = inflater.inflate(R.layout.recycler_gaming, viewGroup, false);

        return new GamingAdapter.GamingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        GamingViewHolder holder = (GamingViewHolder) viewHolder;

        try {
            // Stored on the holder so the click handler reads the record now bound. A missing name
            // or thumbnail throws and leaves the click handler unset for this bind.
            holder.item = dataArray.getJSONObject(i);

            holder.nameText.setText(holder.item.getString("name"));
            // Glide's RoundedCorners takes a radius in pixels. Here it is the x12 dimension
            // converted for this device.
            glide.load(holder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(
                            holder.thumbnail.getContext().getResources().
                                    getDimensionPixelSize(R.dimen.x12))))
                    .into(holder.thumbnail);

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
    public void setOnEventListener(GamingEventListener listener) {
        this.listener = listener;
    }

    public interface GamingEventListener {
        void onItemClick(JSONObject item);
    }

    static class GamingViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        JSONObject item;
        ImageView thumbnail;
        TextView nameText;

        public GamingViewHolder(View view) {
            super(view);

            this.itemView = view;
            thumbnail = view.findViewById(R.id.thumbnail);
            nameText = view.findViewById(R.id.name);
        }
    }
}
