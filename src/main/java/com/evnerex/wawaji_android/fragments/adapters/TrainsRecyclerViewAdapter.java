/*
 * Shows trains from a JSONArray, one JSONObject per row, and passes a tapped row to
 * TrainsListFragment.TrainClickListener.onTrainClick. createHolder inflates the row layout, and
 * TrainViewHolder looks up its views once. bindHolder then loads the thumbnail, sets the name,
 * online count and label, and attaches a click handler. The holder stores the bound entry, and the
 * handler reads it when the row is tapped.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.TrainsListFragment;
import com.evnerex.wawaji_android.listeners.ClickListener;
import com.evnerex.wawaji_android.utils.CornerTransformation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link JSONObject} and makes a call to the
 * specified {@link TrainsListFragment.TrainClickListener}.
 *
 */
public class TrainsRecyclerViewAdapter extends RecyclerView.Adapter<TrainsRecyclerViewAdapter.TrainViewHolder> {

    private final RequestManager requestManager;
    /**
     * May be null; taps are then ignored by the check in the click handler.
     */
    private TrainsListFragment.TrainClickListener listener;


    /**
     * Replaced by setItems; when it is null, getItemCount reports zero rows.
     */
    private JSONArray items;

    @Override
    public void onBindViewHolder(TrainViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public TrainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TrainsRecyclerViewAdapter(RequestManager manager, JSONArray items, TrainsListFragment.TrainClickListener listener) {
        this.requestManager = manager;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Keeps the new array by reference and calls notifyDataSetChanged, so every visible row is
     * rebound.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public TrainViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // rows itself.
        View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_train, parent, false);
        return new TrainViewHolder(view);
    }

    /**
     * A JSONException on a missing thumbnail, name or onplay key stops binding there and is only
     * logged, so the remaining views keep what an earlier bind set on this recycled holder.
     */
    public void bindHolder(final TrainViewHolder holder, int position) {
        try {
            holder.entry = items.getJSONObject(position);

            // The thumbnail path is appended to a fixed base URL and loaded into coverView through
            // CornerTransformation with dimension x12 and CornerType.TOP.
            requestManager.load("http://h5.app.example/" + holder.entry.getString("thumbnail"))
                    .apply(RequestOptions.bitmapTransform(new CornerTransformation(holder.coverView.getContext(), R.dimen.x12, CornerTransformation.CornerType.TOP)))
                    .into(holder.coverView);

            holder.nameView.setText(holder.entry.getString("name"));
            // getString coerces a numeric onplay, so a value of 12 becomes "12" before the fixed
            // suffix is appended.
            holder.onlineView.setText(holder.entry.getString("onplay") + "人在线");

            // "0" or a missing key hides the label and "1" to "5" show label_1 to label_5; any
            // other value leaves it unchanged.
            if (holder.entry.has("label")) {
                // A numeric label is coerced too, so 2 matches "2" and shows label_2.
                final String label = holder.entry.getString("label");
                if ("0".equals(label)) {
                    holder.labelView.setVisibility(View.INVISIBLE);
                } else if ("1".equals(label)) {
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setImageResource(R.mipmap.label_1);
                } else if ("2".equals(label)) {
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setImageResource(R.mipmap.label_2);
                } else if ("3".equals(label)) {
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setImageResource(R.mipmap.label_3);
                } else if ("4".equals(label)) {
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setImageResource(R.mipmap.label_4);
                } else if ("5".equals(label)) {
                    holder.labelView.setVisibility(View.VISIBLE);
                    holder.labelView.setImageResource(R.mipmap.label_5);
                }
            } else {
                holder.labelView.setVisibility(View.INVISIBLE);
            }

            // Set inside the try, so if binding fails before this point the handler from an
            // earlier bind stays. Either way it reads holder.entry at tap time, not at bind time.
            holder.rootView.setOnClickListener(new ClickListener() {
                @Override
                public void onViewClick(View v) {
                    if (null != listener) {
                        listener.onTrainClick(holder.entry);
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so the adapter can be created before data arrives.
        return items == null ? 0 : items.length();
    }

    /**
     * Looks up the cover and name through the room_image and room_name ids, the same ids the room
     * rows use.
     */
    static class TrainViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView coverView;
        public final TextView nameView;
        public final ImageView labelView;
        public final TextView onlineView;

        public JSONObject entry;

        public TrainViewHolder(View view) {
            super(view);

            this.rootView = view;
            this.coverView = view.findViewById(R.id.room_image);
            this.nameView = view.findViewById(R.id.room_name);
            this.labelView = view.findViewById(R.id.label);
            this.onlineView = view.findViewById(R.id.online);
        }
    }
}
