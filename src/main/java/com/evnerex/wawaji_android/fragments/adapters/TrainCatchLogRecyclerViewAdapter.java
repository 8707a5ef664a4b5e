/*
 * Shows a log of catches from a JSONArray. Each entry holds a nested user object plus toyname and
 * time strings, and a tapped row goes to a TrainCatchLogFragment.UserClickListener. RecyclerView's
 * create and bind callbacks hand off to createHolder and bindHolder. Binding loads the user's
 * avatar with a circle crop and fills in the name, message and time views. The holder stores the
 * bound entry so the click handler can pass it on.
 */
package com.evnerex.wawaji_android.fragments.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.fragments.TrainCatchLogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} that can display a {@link JSONObject} and makes a call to the
 * specified {@link TrainCatchLogFragment.UserClickListener}.
 *
 */
public class TrainCatchLogRecyclerViewAdapter extends RecyclerView.Adapter<TrainCatchLogRecyclerViewAdapter.CatchLogViewHolder> {

    private final RequestManager requestManager;
    private final TrainCatchLogFragment.UserClickListener listener;

    /**
     * Replaced by setItems; when it is null, getItemCount reports zero rows.
     */
    private JSONArray items;

    @Override
    public void onBindViewHolder(CatchLogViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public CatchLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public TrainCatchLogRecyclerViewAdapter(RequestManager manager, JSONArray items, TrainCatchLogFragment.UserClickListener listener) {
        this.requestManager = manager;
        this.listener = listener;
        this.items = items;
    }

    /**
     * Holds the new array by reference and rebinds every visible row.
     */
    public void setItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public CatchLogViewHolder createHolder(ViewGroup parent, int viewType) {
        final View view =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_train_catchlog, parent, false);
        return new CatchLogViewHolder(view);
    }

    /**
     * The click handler is set inside the try, so a JSONException on a missing user, avatar, name,
     * toyname or time key leaves the handler from an earlier bind in place. Because that handler
     * reads holder.entry, and entry is assigned first, a tap still sends the entry at this
     * position unless getJSONObject itself failed.
     */
    public void bindHolder(final CatchLogViewHolder holder, int position) {
        try {
            holder.entry = items.getJSONObject(position);

            final JSONObject user = holder.entry.getJSONObject("user");
            // The avatar string is loaded exactly as given, with no base path added, unlike the
            // room and train images.
            requestManager.load(user.getString("avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(holder.avatarView);
            holder.nameView.setText(user.getString("name"));
            // The message is a fixed prefix followed by the toy name.
            holder.messageView.setText("抓中了" + holder.entry.getString("toyname"));
            holder.timeView.setText(holder.entry.getString("time"));

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onItemClick(holder.entry);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.length();
    }

    /**
     * Static, so holders keep no reference to the adapter; entry is written only by bindHolder.
     */
    static class CatchLogViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView avatarView;
        public final TextView nameView;
        public final TextView timeView;
        public final TextView messageView;

        public JSONObject entry;

        public CatchLogViewHolder(View view) {
            super(view);

            this.rootView = view;
            this.avatarView = view.findViewById(R.id.catch_log_avatar);
            this.nameView = view.findViewById(R.id.catch_log_name);
            this.timeView = view.findViewById(R.id.catch_log_time);
            this.messageView = view.findViewById(R.id.message);
        }
    }
}
