/*
 * Shows homepage rows from a JSON array, one row per element with no footer. Each row shows the
 * toy thumbnail with rounded corners, the count prefixed with "X", the toy name and the time.
 * setItems swaps the array and redraws everything.
 */
package com.evnerex.wawaji_android.activities.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.utils.RoundedCornersTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomepageRecyclerViewAdapter extends RecyclerView.Adapter<HomepageRecyclerViewAdapter.HomepageViewHolder> {
    private final RequestManager glideRequests;
    private JSONArray items;

    public HomepageRecyclerViewAdapter(RequestManager glideRequests, JSONArray items) {
        this.glideRequests = glideRequests;
        this.items = items;
    }

    public void setItems(JSONArray items) {
        // A null array gives zero rows.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public HomepageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_homepage, parent, false);
        return new HomepageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final HomepageViewHolder holder, int position) {
        try {
            // The corner radius and margin come from dimension resources, already converted to
            // pixels, and are passed to the rounded-corner transformation.
            int radius = holder.thumbnail.getContext().getResources().getDimensionPixelSize(R.dimen.x12);
            int margin = holder.thumbnail.getContext().getResources().getDimensionPixelSize(R.dimen.x2);
            // A missing toy, thumbnail, count, name or time makes a getter throw, and binding for
            // that row stops at the catch.
            holder.item = items.getJSONObject(position);
            glideRequests.load("http://media.example/" + holder.item.getJSONObject("toy").getString("thumbnail")).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, margin))).into(holder.thumbnail);
            // For example, a count of "3" is shown as "X3".
            holder.countText.setText("X" + holder.item.getString("count"));
            holder.nameText.setText(holder.item.getJSONObject("toy").getString("name"));
            holder.timeText.setText(holder.item.getString("time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length();
    }

    static class HomepageViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView countText;
        public TextView nameText;
        public TextView timeText;
        public JSONObject item;
        public final View itemView;

        public HomepageViewHolder(View view) {
            super(view);
            itemView = view;
            thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            countText = (TextView) view.findViewById(R.id.count);
            nameText = (TextView) view.findViewById(R.id.name);
            timeText = (TextView) view.findViewById(R.id.time);
        }
    }
}
