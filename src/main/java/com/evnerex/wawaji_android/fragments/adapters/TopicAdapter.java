/*
 * Shows a JSONArray of topic objects as thumbnail-only rows. Each bind loads the object's
 * "thumbnail" value through Glide with rounded corners and applies a right margin held by the
 * adapter. setItems replaces the array and the margin together and refreshes all rows. Taps
 * forward the holder's current JSONObject to an optional OnEventListener.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
    private JSONArray items;
    private OnEventListener onEventListener;
    private RequestManager requestManager;
    /**
     * Right margin in pixels for each row's thumbnail, reapplied on every bind.
     */
    private int itemMargin;

    public TopicAdapter(JSONArray items, RequestManager requestManager, int itemMargin) {
        this.items = items;
        this.requestManager = requestManager;
        this.itemMargin = itemMargin;
    }

    public void setItems(JSONArray items, int itemMargin) {
        this.items = items;
        this.itemMargin = itemMargin;
        // Needed so that already bound rows pick up both the new array and the new margin.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.recycler_topic, viewGroup, false);
        TopicViewHolder holder = new TopicViewHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TopicViewHolder topicViewHolder, int i) {
        try {
            // A missing index or "thumbnail" key throws here or below, and the margin and click
            // steps for this row are then skipped.
            topicViewHolder.item = items.getJSONObject(i);

            int cornerRadius = topicViewHolder.thumbnail
                    .getContext()
                    .getResources()
                    .getDimensionPixelSize(R.dimen.x12);
            requestManager.load(topicViewHolder.item.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(cornerRadius)))
                    .into(topicViewHolder.thumbnail);
            // The cast holds only while the thumbnail is the row's root view, whose params come
            // from the RecyclerView; otherwise it throws ClassCastException, which the
            // JSONException catch does not handle.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) topicViewHolder.thumbnail.getLayoutParams();
            // This is set on every bind rather than once per holder, so a margin changed by
            // setItems also reaches recycled rows.
            layoutParams.rightMargin = itemMargin;
            topicViewHolder.thumbnail.setLayoutParams(layoutParams);

            // The listener reads topicViewHolder.item at tap time, so it always reports the object
            // last bound to this holder.
            topicViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEventListener != null) onEventListener.onItemClick(topicViewHolder.item);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.length();
    }

    public void setOnEventListener(OnEventListener onEventListener) {
        this.onEventListener = onEventListener;
    }

    static class TopicViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        View rootView;
        JSONObject item;

        public TopicViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            thumbnail = itemView.findViewById(R.id.thumbnail);
        }
    }

    public static interface OnEventListener {
        void onItemClick(JSONObject roomInfo);
    }
}
