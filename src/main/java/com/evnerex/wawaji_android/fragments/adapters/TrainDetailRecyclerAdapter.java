/*
 * Lists training-detail entries from a JSONArray. Each row shows the entry's "name" text and a
 * thumbnail whose "thumbnail" value is appended to a fixed base address before Glide loads it with
 * the project's RoundedCornersTransformation. Items can only be supplied through the constructor,
 * as the class has no setItems. Row taps hand the bound JSONObject to an optional OnEventListener.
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
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainDetailRecyclerAdapter extends RecyclerView.Adapter<TrainDetailRecyclerAdapter.TrainDetailViewHolder> {
    private JSONArray items;
    private RequestManager requestManager;
    private OnEventListener onEventListener;

    /**
     * The argument order is RequestManager then array, the reverse of SimilarAdapter and
     * TopicAdapter.
     */
    public TrainDetailRecyclerAdapter(RequestManager requestManager, JSONArray items) {
        this.requestManager = requestManager;
        this.items = items;
    }

    @NonNull
    @Override
    public TrainDetailViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View inflate = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_item_train_detail, viewGroup, false);
        TrainDetailViewHolder holder = new TrainDetailViewHolder(inflate);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TrainDetailViewHolder trainDetailViewHolder, int i) {
        try {
            trainDetailViewHolder.item = items.getJSONObject(i);
            // The name is set before the image; if "name" is missing, the thumbnail and click
            // listener are not bound for this row.
            trainDetailViewHolder.nameView.setText(trainDetailViewHolder.item.getString("name"));
            // The x12 dimension in pixels becomes the first transformation argument, with 0 as the
            // second.
            int triangleHalf = trainDetailViewHolder.thumbnail.getContext().getResources().getDimensionPixelSize(R.dimen.x12);
            // The base ends in a slash, so a stored value like "img/a.png" is appended directly; a
            // value that already starts with a slash would produce a double slash.
            requestManager.load("http://h5.app.example/"+trainDetailViewHolder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new com.evnerex.wawaji_android.utils.RoundedCornersTransformation(triangleHalf, 0)))
                    .into(trainDetailViewHolder.thumbnail);
            // The listener reads trainDetailViewHolder.item at tap time, so it reports whichever
            // object this holder currently shows.
            trainDetailViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEventListener != null) onEventListener.onItemClick(trainDetailViewHolder.item);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array yields zero rows.
        return (items == null) ? 0 : items.length();
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    public interface OnEventListener {
        void onItemClick(JSONObject item);
    }

    static class TrainDetailViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView thumbnail;
        JSONObject item;
        TextView nameView;

        public TrainDetailViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = itemView.findViewById(R.id.thumbnail);
            nameView = itemView.findViewById(R.id.name);
        }
    }
}
