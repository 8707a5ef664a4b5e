/*
 * Shows catch log rows from a JSON array. Each entry's nested "user" object supplies a
 * circle-cropped avatar and a name, and the entry's own "time" fills the time field. setLogs swaps
 * the array and redraws all rows. A row click passes that row's whole JSON entry to the optional
 * RoomCatchLogFragment.OnCatchLogItemClickListener.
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
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.fragments.RoomCatchLogFragment;
import com.evnerex.wawaji_android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link RecyclerView.Adapter} showing catch log entries, reporting clicks to a
 * {@link RoomCatchLogFragment.OnCatchLogItemClickListener}.
 */
public class MyCatchLogRecyclerViewAdapter extends RecyclerView.Adapter<MyCatchLogRecyclerViewAdapter.ViewHolder> {

    /**
     * May be null; getItemCount treats null as an empty list.
     */
    private JSONArray logs;
    private final RoomCatchLogFragment.OnCatchLogItemClickListener listener;
    private final RequestManager imageLoader;

    public MyCatchLogRecyclerViewAdapter(RequestManager imageLoader,
            JSONArray logs, RoomCatchLogFragment.OnCatchLogItemClickListener listener) {
        this.logs = logs;
        this.listener = listener;
        this.imageLoader = imageLoader;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_catchlog, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Rebinds every visible row through notifyDataSetChanged; each bind reads the new array by
     * position.
     */
    public void setLogs(JSONArray logs) {
        this.logs = logs;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        try {
            // Stored on the holder so the click listener reports the entry bound to this row at
            // click time, even after recycling.
            holder.item = logs.getJSONObject(position);
            // Throws JSONException when an entry has no "user" object, which skips the rest of the
            // binding for that row.
            JSONObject user = holder.item.getJSONObject("user");
            imageLoader.load(user.getString("avatar")).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(holder.avatar);
            // Writes the avatar URL through LogUtils.logError under the GameActivity simple class
            // name as its tag.
            LogUtils.logError(GameActivity.class.getSimpleName(), user.getString("avatar"));
            holder.name.setText(user.getString("name"));
            holder.time.setText(holder.item.getString("time"));
            // Attached on every bind; setOnClickListener replaces the earlier listener, so a
            // recycled row never fires for two entries.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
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
        if (logs == null) {
            return 0;
        }
        return logs.length();
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the enclosing adapter; it caches
     * the row views and the JSON entry last bound.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView avatar;
        public final TextView name;
        public final TextView time;
        public JSONObject item;

        public ViewHolder(View root) {
            super(root);

            this.root = root;
            avatar = root.findViewById(R.id.catch_log_avatar);
            name = root.findViewById(R.id.catch_log_name);
            time = root.findViewById(R.id.catch_log_time);
        }

        /**
         * Returns the default ViewHolder description unchanged.
         */
        @Override
        public String toString() {
            return super.toString();
        }
    }
}
