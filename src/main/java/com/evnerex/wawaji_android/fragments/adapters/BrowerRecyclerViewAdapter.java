/*
 * Binds each object of a JSON array to one inflated list row. Each row shows the object's title,
 * its "resume" text and a thumbnail with rounded corners, loaded through the supplied Glide
 * RequestManager. The array is held by reference, and setItems replaces it and redraws every row.
 * A row click goes to the optional BrowserFragment.ItemClickListener, together with the row's
 * current adapter position.
 */
package com.evnerex.wawaji_android.fragments.adapters;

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
import com.evnerex.wawaji_android.fragments.BrowserFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} showing browser list entries with thumbnail, title and summary.
 */
public class BrowerRecyclerViewAdapter extends RecyclerView.Adapter<BrowerRecyclerViewAdapter.BrowserItemViewHolder> {

    /**
     * Glide request manager supplied by the caller; the thumbnail loads started in
     * onBindViewHolder run under its lifecycle.
     */
    private final RequestManager imageLoader;
    /**
     * Backing array read by position in onBindViewHolder. getItemCount calls length() on it
     * directly, so it has to hold an array before the list is laid out.
     */
    private JSONArray items;

    private BrowserFragment.ItemClickListener listener;

    public BrowerRecyclerViewAdapter(RequestManager imageLoader,
            JSONArray items, BrowserFragment.ItemClickListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.items = items;
    }

    /**
     * Swaps the backing array and calls notifyDataSetChanged, so every visible row rebinds instead
     * of animating single changes.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public BrowserItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_browser_list, parent, false);
        return new BrowserItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BrowserItemViewHolder holder, int position) {

        try {
            // Stored on the holder so the click listener below reports the object bound to this
            // row at click time, even after the row is recycled.
            holder.item = items.getJSONObject(position);
            holder.title.setText(holder.item.getString("title"));
            // The "resume" value is shown in the view held as time.
            holder.time.setText(holder.item.getString("resume"));
            String thumbnailUrl = holder.item.getString("thumbnail");
            // RoundedCorners(12) rounds the bitmap corners with a 12-pixel radius before the image
            // is set into the thumbnail view.
            imageLoader.load(thumbnailUrl) .apply(RequestOptions.bitmapTransform(new RoundedCorners(12))) .into(holder.thumbnail);
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read at click time, so it follows later inserts or
                        // moves; it can be RecyclerView.NO_POSITION (-1) while the row is being
                        // removed.
                        listener.onItemClick(holder.item, holder.getAdapterPosition());
                    }
                }
            });
        } catch (JSONException e) {
            // A missing key stops binding at that key, so fields after it in a recycled row keep
            // the previous object's values.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * Caches the row's views once, when the row is created, so binds avoid repeated findViewById
     * lookups; item holds the object last bound.
     */
    static class BrowserItemViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnail;
        public TextView title;
        public TextView time;
        public final View root;
        public JSONObject item;

        public BrowserItemViewHolder(View root) {
            super(root);
            this.thumbnail = root.findViewById(R.id.thumbnail);
            this.title = root.findViewById(R.id.title);
            this.time = root.findViewById(R.id.time);

            this.root = root;
        }
    }
}
