/*
 * Shows a JSONArray of catch records as rows, each with a circular avatar, a user name and a time.
 * The adapter binds straight from the JSON objects without building model classes. updateCatchLogs
 * swaps in a new array and redraws everything, and a null array shows no rows.
 */
package com.evnerex.wawaji_android.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.evnerex.wawaji_android.R;
import com.evnerex.wawaji_android.activities.GameActivity;
import com.evnerex.wawaji_android.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCatchLogRecyclerViewAdapter extends RecyclerView.Adapter<MyCatchLogRecyclerViewAdapter.ViewHolder> {

    /**
     * Each element is expected to have a nested user object with avatar and name, plus a time
     * string.
     */
    private JSONArray catchLogs;
    private final RoomCatchLogFragment.OnCatchLogItemClickListener listener;

    public MyCatchLogRecyclerViewAdapter(JSONArray items, RoomCatchLogFragment.OnCatchLogItemClickListener listener) {
        this.catchLogs = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_catchlog, parent, false);
        return new ViewHolder(view);
    }

    public void updateCatchLogs(JSONArray catchLogs) {
        this.catchLogs = catchLogs;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        try {
            // Keeps the record on the holder so it stays tied to the row currently bound.
            holder.catchLog = this.catchLogs.getJSONObject(position);
            JSONObject user = holder.catchLog.getJSONObject("user");
            // The Glide request is tied to the avatar view's context, and CircleCrop crops the
            // picture to a circle.
            Glide.with(holder.avatar.getContext())
                    .load(user.getString("avatar"))
                    .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                    .into(holder.avatar);
            // Logs the avatar URL under the GameActivity tag.
            LogUtils.logInfo(GameActivity.class.getSimpleName(), user.getString("avatar"));

            holder.nameText.setText(user.getString("name"));
            // If a key is missing, the catch below stops binding. Views not yet set keep whatever
            // the recycled row showed before.
            holder.timeText.setText(holder.catchLog.getString("time"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so nothing is bound.
        return catchLogs == null ? 0 : catchLogs.length();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final ImageView avatar;
        public final TextView nameText;
        public final TextView timeText;
        public JSONObject catchLog;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
            this.avatar = view.findViewById(R.id.catch_log_avatar);
            this.nameText = view.findViewById(R.id.catch_log_name);
            this.timeText = view.findViewById(R.id.catch_log_time);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }
}
